package forum.account;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    public final Map<Long, ForumAccount> forums = new HashMap<Long, ForumAccount>();
    public volatile String session;
    public volatile long currentModuleId;
    public final Gson gson = new Gson();

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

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
        ForumInfo info = gson.fromJson(request(moduleId, "GET", "/info", null), ForumInfo.class);
        getForum(moduleId).forumInfo = info;
    }

    public boolean hasSession() {
        return session != null;
    }

    public boolean login(String userName, String password) throws IOException {
        if (isEmpty(userName) || isEmpty(password))
            return false;
        Map<String, String> body = new HashMap<String, String>();
        body.put("userName", userName);
        body.put("password", password);
        try {
            Map<String, String> reply = gson.fromJson(request(currentModuleId, "POST", "/login", body),
                    new TypeToken<Map<String, String>>() {}.getType());
            session = reply.get("token");
            return session != null;
        } catch (StatusException ex) {
            if (ex.status >= 500)
                throw ex;
            return false;
        }
    }

    public void loadUser(long moduleId) throws IOException {
        ForumAccount account = getForum(moduleId);
        if (session == null) {
            account.user = null;
            return;
        }
        try {
            account.user = gson.fromJson(request(moduleId, "GET", "/user", null), ForumUser.class);
        } catch (StatusException ex) {
            if (ex.status != 401)
                throw ex;
            session = null;
            account.user = null;
        }
    }

    public boolean signOut(long moduleId) {
        if (session == null)
            return false;
        try {
            request(moduleId, "POST", "/logout", new HashMap<String, String>());
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public void clearSession() {
        session = null;
    }

    public boolean register(long moduleId, String userName, String password, String email) throws IOException {
        if (isEmpty(userName) || isEmpty(password))
            return false;
        Map<String, String> body = new HashMap<String, String>();
        body.put("userName", userName);
        body.put("password", password);
        body.put("email", email);
        try {
            request(moduleId, "POST", "/register", body);
            return true;
        } catch (StatusException ex) {
            if (ex.status >= 500)
                throw ex;
            return false;
        }
    }

    public List<Map<String, String>> list(long moduleId, String what, String... args) throws IOException {
        StringBuilder path = new StringBuilder("/list/").append(what);
        for (int i = 0; i + 1 < args.length; i += 2) {
            path.append(i == 0 ? '?' : '&').append(URLEncoder.encode(args[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(args[i + 1] == null ? "" : args[i + 1], "UTF-8"));
        }
        return gson.fromJson(request(moduleId, "GET", path.toString(), null),
                new TypeToken<List<Map<String, String>>>() {}.getType());
    }

    public String getForumUrl(long moduleId) throws IOException {
        if (context.metadata != null && context.metadata.MetadataModules != null) {
            for (MetadataModule module : context.metadata.MetadataModules) {
                if (module.Id == moduleId && !isEmpty(module.Link))
                    return module.Link.endsWith("/") ? module.Link.substring(0, module.Link.length() - 1) : module.Link;
            }
        }
        throw new IOException("No forum address for module " + moduleId);
    }

    public String request(long moduleId, String method, String path, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getForumUrl(moduleId) + path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            String token = session;
            if (token != null)
                connection.setRequestProperty(SESSION_HEADER, token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(gson.toJson(body).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new StatusException(status, method + " " + path);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static class StatusException extends IOException {
        public final int status;

        public StatusException(int status, String call) {
            super("HTTP " + status + " for " + call);
            this.status = status;
        }
    }
}
