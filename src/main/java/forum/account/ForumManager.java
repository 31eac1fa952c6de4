/*
 * Talks to a forum's JSON web API over HttpURLConnection and caches one ForumAccount per module
 * id. Every call goes through request, which resolves the module's base address from the app
 * metadata and attaches the shared session token. It sends an optional Gson-encoded body and
 * decodes a 2xx reply into the requested type; any other status becomes a StatusException. login
 * stores the token that later calls send, and loadUser drops it on a 401. getForum must run before
 * login, because login uses the module id that getForum last recorded.
 */
package forum.account;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.model.forum.ForumAccount;
import app.core.model.forum.ForumInfo;
import app.core.model.forum.ForumUser;
import app.core.util.ErrorLogger;

public class ForumManager {
    public static final String SESSION_HEADER = "X-Forum-Session";

    public ApplicationContext context;
    public final Map<Long, ForumAccount> forums = new HashMap<>();
    /**
     * One token is shared by all modules, and null means signed out. While it is set, every
     * request sends it as the SESSION_HEADER value.
     */
    public volatile String session;
    /**
     * Set by each getForum call and read only by login, which takes no module id of its own.
     */
    public volatile long currentModuleId;
    public final Gson gson = new Gson();

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Returns the cached account for a known id. An unknown id gets an empty account, which is
     * stored so that later calls share it.
     */
    public synchronized ForumAccount getForum(long moduleId) {
        currentModuleId = moduleId;
        ForumAccount account = forums.get(moduleId);
        if (account == null) {
            account = new ForumAccount();
            account.moduleId = moduleId;
            forums.put(moduleId, account);
        }
        return account;
    }

    public void loadForumInfo(long moduleId) throws IOException {
        ForumInfo info = request(moduleId, "GET", "/info", null, ForumInfo.class);
        getForum(moduleId).forumInfo = info;
    }

    public boolean hasSession() {
        return session != null;
    }

    /**
     * Returns false without any request when either field is empty. It also returns false on a 4xx
     * reply or a reply with no token. A 5xx status and connection failures propagate as
     * exceptions.
     */
    public boolean login(String userName, String password) throws IOException {
        if (isEmpty(userName) || isEmpty(password))
            return false;
        try {
            Map<String, String> reply = request(currentModuleId, "POST", "/login", credentials(userName, password),
                    new TypeToken<Map<String, String>>() {}.getType());
            session = reply.get("token");
            return session != null;
        } catch (StatusException ex) {
            if (ex.status >= HttpURLConnection.HTTP_INTERNAL_ERROR)
                throw ex;
            return false;
        }
    }

    public void loadUser(long moduleId) throws IOException {
        ForumAccount account = getForum(moduleId);
        // With no session there is no user to fetch, so any earlier user is dropped without a
        // request.
        if (session == null) {
            account.user = null;
            return;
        }
        try {
            account.user = request(moduleId, "GET", "/user", null, ForumUser.class);
        } catch (StatusException ex) {
            // Any status other than 401 propagates. A 401 means the stored token is no longer
            // accepted, so the token is cleared and the account is treated as signed out.
            if (ex.status != HttpURLConnection.HTTP_UNAUTHORIZED)
                throw ex;
            session = null;
            account.user = null;
        }
    }

    /**
     * The session is left set here; clearSession clears it. Any failure, including a non-2xx
     * status, is logged and reported as false.
     */
    public boolean signOut(long moduleId) {
        if (session == null)
            return false;
        try {
            // The empty map is still a non-null body, so it is sent as JSON with a Content-Type
            // header.
            request(moduleId, "POST", "/logout", new HashMap<>(), Map.class);
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public void clearSession() {
        session = null;
    }

    /**
     * Uses the same outcome rules as login: a 4xx reply gives false and a 5xx is rethrown. A
     * successful call does not set a session.
     */
    public boolean register(long moduleId, String userName, String password, String email) throws IOException {
        if (isEmpty(userName) || isEmpty(password))
            return false;
        Map<String, String> body = credentials(userName, password);
        body.put("email", email);
        try {
            request(moduleId, "POST", "/register", body, Map.class);
            return true;
        } catch (StatusException ex) {
            if (ex.status >= HttpURLConnection.HTTP_INTERNAL_ERROR)
                throw ex;
            return false;
        }
    }

    public List<Map<String, String>> list(long moduleId, String what, String... args) throws IOException {
        StringBuilder path = new StringBuilder("/list/").append(what);
        // Reads args as name/value pairs, ignores a trailing odd one and turns a null value into
        // an empty one. Example: what "messages" with args "q", "a b" gives /list/messages?q=a+b.
        for (int i = 0; i + 1 < args.length; i += 2) {
            path.append(i == 0 ? '?' : '&').append(URLEncoder.encode(args[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(args[i + 1] == null ? "" : args[i + 1], "UTF-8"));
        }
        return request(moduleId, "GET", path.toString(), null, new TypeToken<List<Map<String, String>>>() {}.getType());
    }

    public String getForumUrl(long moduleId) throws IOException {
        for (MetadataModule module : context.metadata.MetadataModules) {
            // Only the first module with this id and a non-empty Link counts. One trailing slash
            // is stripped so that paths starting with '/' append without doubling it.
            if (module.Id == moduleId && !isEmpty(module.Link))
                return module.Link.endsWith("/") ? module.Link.substring(0, module.Link.length() - 1) : module.Link;
        }
        throw new IOException("No forum address for module " + moduleId);
    }

    public Map<String, String> credentials(String userName, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        return body;
    }

    public <T> T request(long moduleId, String method, String path, Object body, Type type) throws IOException {
        // The base address is looked up on every call, so a missing module or Link fails here with
        // an IOException before any connection is made.
        HttpURLConnection connection = (HttpURLConnection) new URL(getForumUrl(moduleId) + path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            // The volatile field is read once, so the header carries the token that was in effect
            // when the call started.
            String token = session;
            if (token != null)
                connection.setRequestProperty(SESSION_HEADER, token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes("UTF-8"));
                }
            }
            // Reads the status before any body, so an error status is reported without parsing its
            // reply.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new StatusException(status, method + " " + path);
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return gson.fromJson(in, type);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Carries the HTTP status so callers can tell client errors, which they turn into false, from
     * server errors, which they rethrow, and a 401 from the rest.
     */
    public static class StatusException extends IOException {
        public final int status;

        public StatusException(int status, String call) {
            super("HTTP " + status + " for " + call);
            this.status = status;
        }
    }
}
