/*
 * Hosts the app's single content frame and fills the navigation drawer with modules from the
 * repository. Choosing a drawer entry, opening the first module at start, and reloading after a
 * forum activity returns all go through openModule, which picks a fragment and hands it to
 * showFragment. The drawer is rebuilt at start, on each back-stack change, and on each broadcast
 * of the app's download action while the activity is resumed. Items opened from a feed list are
 * passed by their link to an external viewer.
 */
package com.appyet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.feed.core.ListConstants.DisplayType;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.ListItemHelper;
import forum.account.ForumAccountFragment;
import kasal.photo.news.R;

/** The app's one screen: a toolbar, the navigation drawer of modules, and the module's fragment in main_content_frame. */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnItemOpenListener {
    public ApplicationContext appContext;
    public DrawerLayout drawer;
    public NavigationView navigation;
    public AppBarLayout appBarLayout;
    public View footer;
    public ListItemHelper listItemHelper;
    public Fragment currentFragment;
    public Long currentModuleId;
    /**
     * Mirrors the last hideToolbar or showToolbar call; isToolbarVisible returns this flag rather
     * than asking the app bar.
     */
    public boolean toolbarVisible = true;
    /** A finished sync or a download change updates the drawer's counts. */
    public final BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNavigation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // The media manager keeps a reference to this activity, set before any fragment is shown.
        appContext.mediaManager.activity = this;
        listItemHelper = new ListItemHelper(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigation = findViewById(R.id.navigation);
        appBarLayout = findViewById(R.id.appBarLayout);
        footer = findViewById(R.id.footer);
        // Menu item ids are module ids narrowed to int in refreshNavigation and widened back here,
        // so module ids must fit in an int for the lookup to find the same module.
        navigation.setNavigationItemSelectedListener(item -> {
            Module module = appContext.repository.getModule((long) item.getItemId());
            drawer.closeDrawers();
            openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            return true;
        });
        refreshNavigation();
        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshNavigation);
        // On recreation the fragment manager restores the content fragment itself, so a new one is
        // added only on a first start.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A VIEW intent with data opens a preview list of that link, titled by the intent's
            // EXTRA_TITLE, without a back-stack entry.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                Bundle args = new Bundle();
                args.putString("DisplayType", "Preview");
                args.putString("PreviewLink", intent.getDataString());
                args.putString("PreviewTitle", intent.getStringExtra(Intent.EXTRA_TITLE));
                showFragment(new FeedArticleListFragment(), args, false);
            } else {
                List<Module> modules = appContext.repository.getModules();
                // With no modules the frame stays empty.
                if (!modules.isEmpty()) {
                    Module first = modules.get(0);
                    openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause; the two calls must stay paired,
        // since unregistering a receiver that is not registered throws.
        registerReceiver(navigationReceiver, new IntentFilter(appContext.downloadAction));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(navigationReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /** Shows the module's list, or its forum account screen. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // The module must exist in the repository, since its name is read here without a null
        // check.
        currentModuleId = moduleId;
        setToolbarTitle(appContext.repository.getModule(moduleId).getName());
        Bundle args = new Bundle();
        // Forum modules get the account screen with only the module id; every other type gets the
        // article list.
        if (type.equals("Forum")) {
            args.putLong("ARG_MODULE_ID", moduleId);
            showFragment(new ForumAccountFragment(), args, addToBackStack);
            return;
        }
        // All passes empty arguments, so the list gets no DisplayType or ModuleId; Feed maps to
        // the Module display type, and any other type string is passed on unchanged as its
        // DisplayType name.
        if (!type.equals("All")) {
            args.putString("DisplayType", type.equals("Feed") ? DisplayType.Module.name() : type);
            args.putLong("ModuleId", moduleId);
        }
        showFragment(new FeedArticleListFragment(), args, addToBackStack);
    }

    public void reloadModule(boolean animate, boolean addToBackStack, Long moduleId) {
        // Unlike openModule, this tolerates a missing module and simply leaves the screen as it
        // is.
        Module module = appContext.repository.getModule(moduleId);
        if (module != null) {
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, animate);
        }
    }

    private void showFragment(Fragment fragment, Bundle args, boolean addToBackStack) {
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replacing under one tag keeps a single content fragment in the frame; the back-stack
        // entry, when added, lets Back return to the previous module and triggers
        // refreshNavigation.
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: forum sign-in, 7: forum sign-up
        if ((requestCode == 3 || requestCode == 7) && currentModuleId != null) {
            reloadModule(false, false, currentModuleId);
        }
    }

    /** Lists the subscribed modules in the drawer, each with its count of unread articles. */
    public void refreshNavigation() {
        // The menu is cleared and rebuilt from scratch each time, so removed modules disappear and
        // counts stay current.
        Menu menu = navigation.getMenu();
        menu.clear();
        for (Module module : appContext.repository.getModules()) {
            int unread = appContext.repository.countUnread(module);
            // A negative unread count shows the bare name; otherwise a module named News with 4
            // unread shows as "News (4)".
            menu.add(0, module.getModuleId().intValue(), 0, unread < 0 ? module.getName() : module.getName() + " (" + unread + ")");
        }
    }

    @Override
    public void onOpenFeedItems(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        // An out-of-range position, such as 2 in a list of 2, or an item without a link opens
        // nothing.
        FeedItem item = position >= 0 && position < feedItems.size() ? feedItems.get(position) : null;
        if (item != null && item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public ListItemHelper getListItemHelper() {
        return listItemHelper;
    }

    /** The stand-in for the bottom bar's ad. */
    public void updateBottomBar() {
        footer.setVisibility(View.VISIBLE);
    }

    public void performHostAction() {
        drawer.openDrawer(GravityCompat.START);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void clearTabStrip() {
        ((TabLayout) findViewById(R.id.home_tab_pager_tab)).removeAllTabs();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(View view) {
        toolbarVisible = false;
        appBarLayout.setExpanded(false);
    }

    public void showToolbar(View view) {
        toolbarVisible = true;
        appBarLayout.setExpanded(true);
    }

    public boolean isFooterHidden() {
        // Both INVISIBLE and GONE count as hidden.
        return footer.getVisibility() != View.VISIBLE;
    }

    public void showFooter(View view, boolean animate) {
        footer.setVisibility(View.VISIBLE);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }
}
