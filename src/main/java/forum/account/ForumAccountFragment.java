/*
 * Shows a forum module's account screen as two cards. One card holds account actions chosen by
 * sign-in state and the forum's enabled features, and the other holds forum tools. When the
 * activity is created, the fragment reads the module id, looks up its ForumAccount, hides both
 * cards and starts LoadAccountTask. That task loads forum info and, if no user is loaded, logs in
 * with stored credentials and loads the user, then rebuilds and shows both cards, rebuilds the
 * options menu and fades out the progress bar. The refresh item, and an activity result with
 * request code 111, rerun the same task.
 */
package forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.helper.BackgroundTask;
import app.core.helper.IconTinter;
import app.core.model.forum.ForumAccount;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

import kasal.photo.news.R;

/**
 * Acts as its own SearchView listener. The inner cards and tasks reach its fields through the
 * static accessors at the end of the class.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * The application context cast to ApplicationContext, set in onCreate. Theme, forum manager
     * and stored preferences are all read through it.
     */
    public ApplicationContext context;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated. It is passed to every activity
     * this screen starts and to each forumManager call.
     */
    public long moduleId;

    /**
     * Both card views are looked up and hidden in onActivityCreated, and only become visible when
     * LoadAccountTask finishes.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;

    /**
     * The most recently started load. The refresh item checks its status before starting another
     * one.
     */
    public LoadAccountTask loadTask;
    /**
     * The forum for moduleId, set in onActivityCreated. A null user on it means no user has been
     * loaded or the user signed out.
     */
    public ForumAccount account;

    public SearchView searchView;
    /**
     * Stays null until the options menu is created, which is why onQueryTextSubmit checks it.
     */
    public MenuItem searchItem = null;

    /**
     * setHasOptionsMenu(true) is required for onCreateOptionsMenu and onOptionsItemSelected to be
     * called for this fragment. The cast throws ClassCastException if the application object is
     * not an ApplicationContext.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * May run before account is set or before sign-in state is known. Any exception is logged and
     * leaves the menu as inflated. LoadAccountTask calls invalidateOptionsMenu when it finishes,
     * so this method runs again with the loaded state.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Because && binds tighter than ||, the item is hidden when neither guest search nor
            // sign-in applies, or when the host is not MainActivity. For example, a signed-out
            // user on a forum without guest search sees no search item, even inside MainActivity.
            if (!account.isGuestSearchAllowed() && !account.isSignedIn() || !(getActivity() instanceof MainActivity))
            {
                searchItem.setVisible(false);
            }
            else
            {
                searchItem.setVisible(true);

                // The SearchView comes from the menu item's action view, so initSearchView must
                // run only after this assignment.
                searchView = (SearchView) searchItem.getActionView();
                initSearchView();

                // tint the icons according to the action bar colour
                int actionBarContrastColor = ColorUtils.getContrastColor(context.themeManager.getThemeSettings().ActionBarBgColor);
                // A dark action bar gets white icons, a light one grey600. Both branches set the
                // same icons and differ only in tint.
                if (actionBarContrastColor == Color.WHITE) {
                    menuItemRefresh.setIcon(R.drawable.refresh);
                    IconTinter.tint(context, menuItemRefresh, R.color.white);

                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(context, searchItem, R.color.white);
                }
                else {
                    menuItemRefresh.setIcon(R.drawable.refresh);
                    IconTinter.tint(context, menuItemRefresh, R.color.grey600);

                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(context, searchItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Picks the dark or light layout from the theme. Both layouts must contain the card_account,
     * card_forum and progress ids that later code looks up. Inflating with a null parent means the
     * root gets no layout params from container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (context.themeManager.isDarkTheme())
        {
            root = inflater.inflate(R.layout.forum_account_dark, null);
        }
        else
        {
            root = inflater.inflate(R.layout.forum_account_light, null);
        }
        return root;
    }

    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again each time it resumes.
        setMenuVisibility(true);
    }

    /**
     * The order matters: account must be set before the load task runs, because the task and both
     * cards read it. If ARG_MODULE_ID is missing, getLong returns 0 and the lookup uses that id.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = context.forumManager.getForum(moduleId);

        // hide cards
        accountCard = getView().findViewById(R.id.card_account);
        // Both cards stay hidden until onPostExecute fills and shows them, so stale or empty cards
        // are never displayed.
        accountCard.setVisibility(View.GONE);
        forumCard = getView().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // Starts a load each time the activity is created, without checking loadTask's status.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload here. Any other result is ignored.
        if (requestCode == 111)
        {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_refresh) {
            // Starts a new load only when none exists or the last one has FINISHED, so repeated
            // taps don't run overlapping loads.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        // Returns the superclass result, so this fragment does not itself report the item as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    // Search view
    @Override
    public boolean onClose() {
        // Returning false lets SearchView run its default close behaviour, clearing the query and
        // iconifying.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hands the query to ForumSearchActivity along with the module id, then collapses the
        // expanded search box so it is closed on return. Returning true tells SearchView the query
        // was handled, so its default searchable intent is not fired.
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        if (searchItem != null && searchItem.isActionViewExpanded())
        {
            searchItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView's default handling. Nothing is searched
        // until the query is submitted.
        return false;
    }

    /** Hides the progress bar once its fade-out animation ends */
    public class HideProgressListener implements Animation.AnimationListener {
        /**
         * The bar to hide. It is captured when fadeOutProgress creates the listener.
         */
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A view animation does not change visibility by itself, so without this the bar would
            // reappear once the fade ends.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Expects searchView to have been set from the menu item. Searchable info comes from the
     * hosting activity's component and is applied only when SearchManager is available. Any
     * failure is logged, leaving the view partly configured.
     */
    public final void initSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo si = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(si);
            }
            // Registering this fragment routes submits to onQueryTextSubmit and closes to onClose.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Throws, then logs, if called before the view exists, because getView() is dereferenced
     * directly.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The account card, rebuilt from scratch on every load. E gives the row layout for the current
     * theme, N builds the header, O decides which actions appear, and V binds each row.
     */
    public class AccountCard extends i.a.a.a.f.a_2 {
        public List<i.a.a.a.f.a_2.d_2> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int E() {
            if (context.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * The header shows the user name and avatar only when signed in with a non-empty user
         * name. Otherwise it shows the generic account string, and the avatar falls back to the
         * theme's default image in AccountHeader.
         */
        @Override
        public i.a.a.a.e.d_2 N() {
            AccountHeader cardHeader = new AccountHeader(q());
            if (getAccount(ForumAccountFragment.this).isSignedIn() && !TextUtils.isEmpty(getAccount(ForumAccountFragment.this).user.userName)) {
                cardHeader.h(getAccount(ForumAccountFragment.this).user.userName);
                cardHeader.avatarUrl = getAccount(ForumAccountFragment.this).user.avatarUrl;
            } else {
                cardHeader.h(getString(R.string.account));
            }
            return cardHeader;
        }

        /**
         * Replaces items with a new list on each call. The additions below fix the row order. A
         * signed-out user on a forum with sign-up enabled gets Sign in, then Sign up. A signed-in
         * user with messages and conversations enabled gets Messages, Conversations, Profile, Sign
         * out. A signed-out user on a forum without sign-up gets only Sign in.
         */
        @Override
        public List<i.a.a.a.f.a_2.d_2> O() {
            items = new ArrayList<i.a.a.a.f.a_2.d_2>();

            // sign in
            if (!getAccount(ForumAccountFragment.this).isSignedIn()) {
                AccountItem itemSub = new AccountItem(this);
                itemSub.title = getString(R.string.sign_in);
                itemSub.action = "SIGNIN";
                itemSub.iconRes = R.drawable.account_outline;
                items.add(itemSub);
            }

            // sign up
            if (!getAccount(ForumAccountFragment.this).isSignedIn() && getAccount(ForumAccountFragment.this).isSignUpEnabled()) {
                AccountItem itemSub = new AccountItem(this);
                itemSub.title = getString(R.string.sign_up);
                itemSub.action = "SIGNUP";
                itemSub.iconRes = R.drawable.account_outline;
                items.add(itemSub);
            }

            // message
            if (getAccount(ForumAccountFragment.this).isSignedIn() && getAccount(ForumAccountFragment.this).isMessageEnabled()) {
                AccountItem itemSub = new AccountItem(this);
                itemSub.title = getString(R.string.messages);
                itemSub.action = "MESSAGE";
                itemSub.iconRes = R.drawable.message_text_outline;
                items.add(itemSub);
            }

            // conversation
            if (getAccount(ForumAccountFragment.this).isSignedIn() && getAccount(ForumAccountFragment.this).isConversationEnabled()) {
                AccountItem itemSub = new AccountItem(this);
                itemSub.title = getString(R.string.conversations);
                itemSub.action = "CONVERSATION";
                itemSub.iconRes = R.drawable.message_text_outline;
                items.add(itemSub);
            }

            // profile
            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                AccountItem itemSub = new AccountItem(this);
                itemSub.title = getString(R.string.profile);
                itemSub.action = "PROFILE";
                itemSub.iconRes = R.drawable.account_outline;
                items.add(itemSub);
            }

            // sign out
            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                AccountItem itemSub = new AccountItem(this);
                itemSub.title = getString(R.string.sign_out);
                itemSub.action = "SIGNOUT";
                itemSub.iconRes = R.drawable.logout_variant;
                items.add(itemSub);
            }

            return items;
        }

        /**
         * Assumes convertView is already inflated from the layout E returns and holds the
         * row_label, row_value and icon ids. Subtitle is never assigned here, so the value text is
         * set to null.
         */
        @Override
        public View V(int childPosition, i.a.a.a.f.a_2.d_2 object, View convertView, ViewGroup parent) {
            TextView textLabel = convertView.findViewById(R.id.row_label);
            TextView textValue = convertView.findViewById(R.id.row_value);
            ImageView imageIcon = convertView.findViewById(R.id.icon);
            AccountItem item = (AccountItem) object;
            textLabel.setText(item.title);
            textValue.setText(item.subtitle);
            imageIcon.setImageResource(item.iconRes);
            // Tinting the icon with the value text's colour keeps icons matched to the dark or
            // light row theme without separate tint resources.
            imageIcon.setColorFilter(textValue.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void M() {

        }

        /**
         * A row whose action string selects what a click does. The click listener is registered in
         * the constructor, so every item built with this constructor is clickable.
         */
        public class AccountItem extends i.a.a.a.f.a_2.b_2 {
            public String title;
            public String subtitle;
            public String action;
            public int iconRes;

            public AccountItem(i.a.a.a.e.a_2 parentCard) {
                super(parentCard);
                addClickListener();
            }

            public final void addClickListener() {
                // Dispatches on action, which is set for every item O builds. Most actions start
                // an activity carrying ARG_MODULE_ID. Sign-in and sign-up go through the hosting
                // activity with request codes 3 and 7. An action matching no branch does nothing.
                b(new i.a.a.a.f.a_2.e() {
                    @Override
                    public void a(LinearListView parent, View view, int position,
                                  i.a.a.a.f.a_2.d_2 card) {
                        AccountItem item = (AccountItem) card;
                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Sign-in state is checked again at click time, because user may have
                            // been cleared since the card was built, and user's fields are read
                            // below.
                            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", getAccount(ForumAccountFragment.this).user.userName);
                                intent.putExtra("ARG_USER_ID", getAccount(ForumAccountFragment.this).user.userId);
                                getActivity().startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Sign-out first asks for confirmation. The negative button has no
                            // listener, so "no" only dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // sign out
                                            getAccount(ForumAccountFragment.this).user = null;
                                            // The user is cleared and the stored user name and
                                            // password are nulled before the module reload. A
                                            // later LoadAccountTask then finds no user and no
                                            // stored credentials to log in with.
                                            context.preferences.setForumUserName(getAccount(ForumAccountFragment.this), null);
                                            context.preferences.setForumPassword(getAccount(ForumAccountFragment.this), null);
                                            // Runs the server sign-out in the background while
                                            // reloadModule is called immediately. The cast
                                            // requires the host activity to be MainActivity.
                                            new SignOutTask().execute();

                                            ((MainActivity)getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header for the account card. avatarUrl is set by N only for a signed-in user with a user
         * name.
         */
        public class AccountHeader extends i.a.a.a.e.d_2 {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void m(ViewGroup parent, View view) {

                if (view != null) {
                    // header avatar
                    SimpleDraweeView avatar = view.findViewById(R.id.card_header_ico);

                    if (avatar != null) {
                        try {
                            // An empty URL loads the theme's default avatar drawable. Otherwise
                            // the URL is parsed and fetched with Fresco. Passing the old
                            // controller lets Fresco reuse it, and animations are not auto-played.
                            // Failures are logged and leave the avatar unchanged.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (ForumAccountFragment.this.context.themeManager.isDarkTheme())
                                    avatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(avatar.getController()).build());
                                else
                                    avatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(avatar.getController()).build());
                            } else {
                                avatar.setController(Fresco.newDraweeControllerBuilder().setImageRequest(
                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(avatar.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView textTitle = view.findViewById(R.id.card_header_title);
                    if (textTitle != null) {
                        // header title inherited from the card header
                        textTitle.setText(f_4);

                        // set title color
                        if (context.themeManager.isDarkTheme())
                            textTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        else
                            textTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Signs out on the server. The dialog has already cleared local user state before this task
     * runs.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean succeeded;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // clearSession runs after signOut whatever signOut returns, so the local session is
            // dropped even when the server call reports failure. If signOut throws, clearSession
            // is not reached.
            succeeded = context.forumManager.signOut(moduleId);
            context.forumManager.clearSession();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Guards against the fragment having been detached by the module reload that runs
                // alongside this task.
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * The forum tools card, rebuilt each load like AccountCard. Its list is empty when neither
     * people nor statistics is enabled.
     */
    public class ForumToolsCard extends i.a.a.a.f.a_2 {
        public List<i.a.a.a.f.a_2.d_2> items;

        public ForumToolsCard(Context context) {
            super(context);
        }

        @Override
        public int E() {
            if (context.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public i.a.a.a.e.d_2 N() {
            ForumToolsHeader cardHeader = new ForumToolsHeader(q());
            cardHeader.h(getString(R.string.forum));
            return cardHeader;
        }

        /**
         * People is added before Statistics. Each is added only when the forum enables that
         * feature.
         */
        @Override
        public List<i.a.a.a.f.a_2.d_2> O() {
            items = new ArrayList<i.a.a.a.f.a_2.d_2>();

            // people
            if (getAccount(ForumAccountFragment.this).isPeopleEnabled()) {
                ForumToolItem itemSub = new ForumToolItem(this);
                itemSub.title = getString(R.string.people);
                itemSub.action = "PEOPLE";
                itemSub.iconRes = R.drawable.account_outline;
                items.add(itemSub);
            }

            // statistics
            if (getAccount(ForumAccountFragment.this).isStatisticsEnabled()) {
                ForumToolItem itemSub = new ForumToolItem(this);
                itemSub.title = getString(R.string.statistics);
                itemSub.action = "STATISTICS";
                itemSub.iconRes = R.drawable.label_variant_outline;
                items.add(itemSub);
            }

            return items;
        }

        /**
         * Binds rows the same way as AccountCard.V, tinting the icon with the value text colour.
         */
        @Override
        public View V(int childPosition, i.a.a.a.f.a_2.d_2 object, View convertView, ViewGroup parent) {
            TextView textLabel = convertView.findViewById(R.id.row_label);
            TextView textValue = convertView.findViewById(R.id.row_value);
            ImageView imageIcon = convertView.findViewById(R.id.icon);
            ForumToolItem item = (ForumToolItem) object;
            textLabel.setText(item.title);
            textValue.setText(item.subtitle);
            imageIcon.setImageResource(item.iconRes);
            imageIcon.setColorFilter(textValue.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void M() {

        }

        public class ForumToolItem extends i.a.a.a.f.a_2.b_2 {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            public ForumToolItem(i.a.a.a.e.a_2 parentCard) {
                super(parentCard);
                addClickListener();
            }

            /**
             * Handles only STATISTICS and PEOPLE. Each starts its activity with ARG_MODULE_ID.
             */
            public final void addClickListener() {
                b(new i.a.a.a.f.a_2.e() {
                    @Override
                    public void a(LinearListView parent, View view, int position,
                                  i.a.a.a.f.a_2.d_2 card) {
                        ForumToolItem item = (ForumToolItem) card;
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Same header layout as AccountHeader, but an empty avatarUrl hides the avatar instead of
         * showing a default image. Nothing in ForumToolsCard.N assigns avatarUrl.
         */
        public class ForumToolsHeader extends i.a.a.a.e.d_2 {
            public String avatarUrl;

            public ForumToolsHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void m(ViewGroup parent, View view) {

                if (view != null) {
                    // header avatar
                    SimpleDraweeView avatar = view.findViewById(R.id.card_header_ico);

                    if (avatar != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            avatar.setVisibility(View.GONE);
                        } else {
                            try {
                                avatar.setController(Fresco.newDraweeControllerBuilder().setImageRequest(
                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(avatar.getController()).build());

                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView textTitle = view.findViewById(R.id.card_header_title);
                    if (textTitle != null) {
                        // header title inherited from the card header
                        textTitle.setText(f_4);

                        // set title color
                        if (context.themeManager.isDarkTheme())
                            textTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        else
                            textTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Loads forum info and the signed-in user in the background, then rebuilds both cards on
     * completion. Returns false after logging any exception.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Runs before the background work, so the progress bar is visible while loading.
            showProgressBar(ForumAccountFragment.this);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // Forum info is fetched only once. Later loads reuse it unless something clears
                // forumInfo.
                if (getAccount(ForumAccountFragment.this).forumInfo == null) {
                    context.forumManager.loadForumInfo(moduleId);
                }

                // sign in
                if (getAccount(ForumAccountFragment.this).user == null) {
                    // A login is attempted only when there is neither a loaded user nor an
                    // existing session. It uses whatever user name and password are stored, which
                    // may be null after a sign-out. loadUser then runs whenever user was null,
                    // whether or not a login happened.
                    if (!context.forumManager.hasSession()) {
                        String userName = context.preferences.getForumUserName(getAccount(ForumAccountFragment.this));
                        String password = context.preferences.getForumPassword(getAccount(ForumAccountFragment.this));
                        context.forumManager.login(userName, password);
                    }
                    context.forumManager.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        /**
         * The cards are rebuilt from the current account state whether the result is true or
         * false.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // If the fragment was detached during the load, getActivity() and the card views may
            // be gone, so nothing is updated.
            if (!isAdded())
                return;
            // account card
            AccountCard cardAccount = new AccountCard(context);
            cardAccount.L();
            // The first load attaches the new card with setCard. Later loads hand the new card to
            // the existing view's m method instead.
            if (getAccountCard(ForumAccountFragment.this).getCard() == null)
                getAccountCard(ForumAccountFragment.this).setCard(cardAccount);
            else
                getAccountCard(ForumAccountFragment.this).m(cardAccount);
            getAccountCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            // forum card
            ForumToolsCard cardForumTools = new ForumToolsCard(context);
            cardForumTools.L();
            if (getForumCard(ForumAccountFragment.this).getCard() == null)
                getForumCard(ForumAccountFragment.this).setCard(cardForumTools);
            else
                getForumCard(ForumAccountFragment.this).m(cardForumTools);
            getForumCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);
            // Rebuilds the options menu, so search visibility in onCreateOptionsMenu reflects the
            // sign-in state just loaded.
            getActivity().invalidateOptionsMenu();

            // The bar is hidden by animation rather than directly. HideProgressListener sets it
            // GONE when the fade ends.
            fadeOutProgressBar(ForumAccountFragment.this);
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Static accessors used by the inner classes. Each returns the fragment's field or calls its
     * method directly, so callers see null until the field is set.
     */
    public static ForumAccount getAccount(ForumAccountFragment fragment) {
        return fragment.account;
    }

    public static void showProgressBar(ForumAccountFragment fragment) {
        fragment.showProgress();
    }

    public static void fadeOutProgressBar(ForumAccountFragment fragment) {
        fragment.fadeOutProgress();
    }

    public static CardViewNative getAccountCard(ForumAccountFragment fragment) {
        return fragment.accountCard;
    }

    public static CardViewNative getForumCard(ForumAccountFragment fragment) {
        return fragment.forumCard;
    }

    /**
     * Fade out animation
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
