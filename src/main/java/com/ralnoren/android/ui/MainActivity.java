/*
 * Builds the left navigation drawer once, then turns taps on its entries into fragments through
 * clickedMenu and the inherited openFragment. tagForFragment maps a shown fragment back to its
 * drawer entry, so tapping the entry already on screen only closes the drawer. On first creation
 * it roots the What's On fragment and places the user area in the right drawer container. Incoming
 * intents can carry a search query, a program to open or a deep-link event; the last two are
 * handled one second later on a Timer and posted back to the UI thread. onResume either relaunches
 * the app or refreshes user data and the messaging token.
 */
package com.ralnoren.android.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.model.DialogData;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.billing.BillingManager;
import com.ralnoren.android.io.event.Event;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.fragments.filter.DocsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.EntertainmentFilterFragment;
import com.ralnoren.android.ui.fragments.filter.KidsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.MoviesFilterFragment;
import com.ralnoren.android.ui.fragments.filter.RealityFilterFragment;
import com.ralnoren.android.ui.fragments.filter.SeriesFilterFragment;
import com.ralnoren.android.ui.fragments.filter.SportsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.TopListFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.fragments.program.SearchResultsFragment;
import com.ralnoren.android.ui.fragments.settings.SettingsFragment;
import com.ralnoren.android.ui.fragments.subscription.SubscribeFragment;
import com.ralnoren.android.ui.fragments.userprofile.MemberFragment;
import com.ralnoren.android.ui.fragments.userprofile.UserAreaParentFragment;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.EventHelper;
import com.ralnoren.android.util.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * drawerAdapter, navigationList, drawerLayout, toolbar, actionBarDrawerToggle and the fragment
 * helpers used here are not declared in this class, so they are inherited; this class fills the
 * drawer and wires its callbacks.
 */
public class MainActivity extends FragmentManagerActivity {

    // Info about program page to open. Data is bundled to Intent.
    public static final String INTENT_PROGRAM_DATA = "program";
    // Info about dialog to show. Data is bundled to Intent.
    public static final String BUNDLE_OPEN_WITH_DIALOG = "openWithDialog";
    // Info about event to execute. Data is bundled to Intent.
    public static final String INTENT_EVENT_DATA = "event";


    /**
     * Static, so it is shared by every instance of this activity and outlives a recreation within
     * the same process. onResume clears it the first time it sees it set, so it skips the session
     * check exactly once.
     */
    public static boolean resumedFromExternalActivity = false;

    /**
     * -----------------------------------------
     * Lifecycle stuff
     * -----------------------------------------
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();

        // Setup left-side menu - this is done only once during the lifecycle of this activity
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.WHATSON, res.getString(R.string.menu_whatson), android.R.color.transparent));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SETTINGS, res.getString(R.string.menu_settings), android.R.color.transparent));
        // With billing available, the Subscribe entry appears exactly once: here near the top with
        // the inactive label while ads are enabled, or in the billing block further down with the
        // active label when they are not.
        if (Settings.isBillingAvailable() && AdsManager.getInstance().areAdsEnabled()) {
            drawerAdapter.add(new NavigationDrawerItem());
            drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SUBSCRIBE, res.getString(R.string.subscription_menu_inactive_item),
                    android.R.color.transparent));
        }
        drawerAdapter.add(new NavigationDrawerItem());
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.MOVIES, res.getString(R.string.menu_movies), R.color.bar_movies));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SPORTS, res.getString(R.string.menu_sports), R.color.bar_sports));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SERIES, res.getString(R.string.menu_series), R.color.bar_series));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.REALITY, res.getString(R.string.menu_reality), R.color.bar_reality));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.ENTERTAINMENT, res.getString(R.string.menu_entertainment), R.color.bar_entertainment));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.DOCUMENTARIES, res.getString(R.string.menu_docs), R.color.bar_docs));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.KIDS, res.getString(R.string.menu_kids), R.color.bar_kids));
        drawerAdapter.add(new NavigationDrawerItem());
        // The title is computed once now from the user type (Login unless REGISTERED, otherwise
        // Logout) and again by the callback on each login or register event. The adapter refresh
        // goes through runOnUiThread so it reaches the main thread whatever thread delivers the
        // event.
        drawerAdapter.add(new DynamicNavigationDrawerItem(getApplicationContext(), (event, target) -> {
            if (UserEvent.isLoginEvent(event) || UserEvent.isRegisterEvent(event)) {
                target.title = ApiUserFacade.getInstance().getUser().getType() != UserType.REGISTERED ? getResources().getString(R.string.login) :
                        getResources().getString(R.string.logout);

                runOnUiThread(() -> drawerAdapter.notifyDataSetChanged());
            }

        }, LeftMenuItem.LOGIN,
                ApiUserFacade.getInstance().getUser().getType() != UserType.REGISTERED ? res.getString(R.string.login) : res.getString(R.string.logout),
                android.R.color.transparent)
        );
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.PRIVACY, res.getString(R.string.menu_privacy), android.R.color.transparent));
        if (Settings.isBillingAvailable()) {
            if (!AdsManager.getInstance().areAdsEnabled()) {
                drawerAdapter.add(new NavigationDrawerItem());
                drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SUBSCRIBE, res.getString(R.string.subscription_menu_active_item),
                        android.R.color.transparent));
            }

            // The billing connection is only started when billing is available for this build.
            BillingManager.getInstance(this).startConnection();
        }

        // Drawer taps: a null item only closes the drawer, a blank line is ignored, the entry
        // already shown only closes the drawer, and anything else goes to clickedMenu.
        navigationList.setOnItemClickListener((parent, view, position, id) -> {
            DrawerItem drawerItem = drawerAdapter.getItem(position);
            if (drawerItem != null) {
                LeftMenuItem currentListedItem = LeftMenuItem.NONE;
                String previousTag = previousFragmentTag();
                // The current fragment's tag is the enum name produced by tagForFragment, for
                // example MOVIES for MoviesFilterFragment. Other tags, such as search, make
                // valueOf throw IllegalArgumentException, and the current entry stays NONE.
                if (previousTag != null) try {
                    currentListedItem = LeftMenuItem.valueOf(previousTag);
                } catch (IllegalArgumentException e) {
                    // Do nothing
                }

                if (drawerItem instanceof NavigationDrawerItem) {
                    // Don't handle blank lines at all
                    if (((NavigationDrawerItem) drawerItem).isBlankLine) {
                        // Returning here also skips the closeDrawer at the end, so the drawer
                        // stays open when a separator is tapped.
                        return;
                    }
                }
                // Login is left out: on the member page a registered user's entry logs out.
                if (drawerItem.id == currentListedItem && drawerItem.id != LeftMenuItem.WHATSON
                        && drawerItem.id != LeftMenuItem.LOGIN) {
                    // Close left drawer if the same menu has been pressed
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // Example: with the movies filter on screen the tag parses to MOVIES, so
                    // tapping Movies again closes the drawer and pushes no second copy.
                    return;
                }

                clickedMenu(drawerItem.id);
            }

            // Runs after clickedMenu or for a null item; a LOGIN logout has already finished the
            // activity by the time this runs.
            drawerLayout.closeDrawer(Gravity.LEFT);
        });

        // Any drawer view other than navigationList is treated as the right drawer. Each open or
        // close sends a local broadcast on the internal-broadcast action, with the matching
        // INTERNAL_EVENT name in the internal-event extra, before calling didOpenMenu or
        // didCloseMenu.
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                toolbar, /* nav drawer image to replace 'Up' caret */
                R.string.menu_contact,  /* "open drawer" description for accessibility */
                R.string.menu_docs  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                if (view == navigationList) {
                    Intent broadcast = new Intent("internal-broadcast");
                    broadcast.putExtra("internal-event", AbstractBaseFragment.INTERNAL_EVENT.LEFT_MENU_CLOSED.toString());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent("internal-broadcast");
                    broadcast.putExtra("internal-event", AbstractBaseFragment.INTERNAL_EVENT.RIGHT_MENU_CLOSED.toString());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                }

                didCloseMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                if (view == navigationList) {
                    Intent broadcast = new Intent("internal-broadcast");
                    broadcast.putExtra("internal-event", AbstractBaseFragment.INTERNAL_EVENT.LEFT_MENU_OPENED.toString());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent("internal-broadcast");
                    broadcast.putExtra("internal-event", AbstractBaseFragment.INTERNAL_EVENT.RIGHT_MENU_OPENED.toString());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                }

                didOpenMenu();
            }

            // When an item reaches this toggle, openRightNavigationDrawer(false) is called first
            // and the toggle's own handling then decides the return value.
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                openRightNavigationDrawer(false);
                return super.onOptionsItemSelected(item);
            }
        };
        // Without this registration the open and close broadcasts above are never sent.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        if (getIntent() != null) {
            if (getIntent().hasExtra(BUNDLE_OPEN_WITH_DIALOG)) {
                // The dialog extra is read as a serialized DialogData, and the dialog is shown
                // before any fragment is added.
                DialogData data = (DialogData) getIntent().getSerializableExtra(BUNDLE_OPEN_WITH_DIALOG);
                if (data != null) {
                    // Open dialog
                    showDialog(data);
                }
            }
        }

        FragmentManager manager = getSupportFragmentManager();
        // savedInstanceState is null only on a fresh start. After a recreation the FragmentManager
        // restores its fragments, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            WhatsOnFragment whatsOnFragment = new WhatsOnFragment();
            whatsOnFragment.onAnimationEnded();
            addRootFragment(whatsOnFragment);

            UserAreaParentFragment root = new UserAreaParentFragment();
            root.onAnimationEnded();
            // The user area replaces whatever sits in the right drawer container and is recorded
            // on the back stack under the name root. After this, onCreate tries a program reminder
            // first, falls back to a deep-link event, then checks for a search.
            manager.beginTransaction().replace(R.id.right_navigation_view, root, null).addToBackStack("root").commit();
        }

        // Open required program
        if (!showReminderFromIntent(getIntent())) showEventFromIntent(getIntent());

        // Search
        handleSearchIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Search intents go only to the search handler. Any other intent tries the program
        // reminder first, and only if none is found the deep-link event.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) handleSearchIntent(intent);
        else if (!showReminderFromIntent(intent)) showEventFromIntent(intent);
    }

    /**
     * Null intents, non-search actions and null or empty queries are ignored. A second search
     * reuses the fragment tagged search: it gets the new bundle and refreshData, and is not pushed
     * again because it is already added.
     */
    private void handleSearchIntent(Intent intent) {
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Logger.w("Query " + query);
            if (query != null && !query.equals("")) {
                Bundle params = new Bundle();
                params.putString("query", query);
                // The tag looked up here is the same one pushFragment uses below, which is what
                // lets later queries find and reuse the fragment.
                SearchResultsFragment fragment = (SearchResultsFragment) getSupportFragmentManager().findFragmentByTag("search");

                if (fragment == null) {
                    fragment = new SearchResultsFragment();
                    fragment.initWithBundle(params);
                } else {
                    fragment.initWithBundle(params);
                    fragment.refreshData();
                }

                if (!fragment.isAdded()) pushFragment(fragment, "search");
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes the left drawer first, then the right one, and only with both closed does it
        // fall through to normal back navigation.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            // Normal behaviour
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The search view is bound to this component's searchable configuration, so submitted
        // queries come back as ACTION_SEARCH intents handled by onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    /**
     * -----------------------------------------
     * Lifecycle stuff
     * -----------------------------------------
     */

    @Override
    public void onResume() {
        super.onResume();

        // If resumed from an External Activity, then do not check for app being "too old"
        if (resumedFromExternalActivity) {
            resumedFromExternalActivity = false;
            return;
        }

        Context context = getApplicationContext();

        // Check if we should restart the whole user Session
        if (ApplicationProperties.shouldRestartUserSession(context)) {
            Logger.d("MainActivity :: Forcing restart on resume");

            ApplicationProperties.setAppLastUsed(context);
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                    getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // If not, simply update the user information
        else {
            ApplicationProperties.setAppLastUsed(context);

            // Potential update of user info
            ApiUserFacade.getInstance().refreshUserInfo(null, null);
            // User info, followed series and watchlist are refreshed with no callbacks; their
            // results are not awaited here.
            ApiUserFacade.getInstance().user.getFollowedSeries(true, null, null);
            ApiUserFacade.getInstance().user.getWatchlist(true, null, null);

            // FCM get the token
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A failed token fetch is only logged: nothing is saved and no device is
                        // added.
                        if (!task.isSuccessful()) {
                            Logger.e("Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        // On success the token is stored locally and then registered as a device
                        // for the current user.
                        ApplicationProperties.saveGcmToken(this, token);
                        ApiUserFacade.getInstance().user.addDevice(token,null, null);
                    });

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both drawers are closed on pause, so the activity always comes back with them shut.
        closeNavigationDrawers();
    }


    /**
     * -----------------------------------------
     * Activity-level methods
     * -----------------------------------------
     */

    public void clickedMenu(LeftMenuItem item) {
        // Entries that build no fragment, such as PRIVACY or any case the switch does not list,
        // reach openFragment with null.
        AbstractBaseFragment fragment = null;

        switch (item) {
            case WHATSON:
                fragment = new WhatsOnFragment();
                // Of all the entries, only What's On closes the left drawer from here; the click
                // listener closes it afterwards in every case.
                drawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case MOVIES:
                fragment = new MoviesFilterFragment();
                break;
            case MOVIES_TOPLIST:
                fragment = new TopListFragment();
                break;
            case SPORTS:
                fragment = new SportsFilterFragment();
                break;
            case SERIES:
                fragment = new SeriesFilterFragment();
                break;
            case ENTERTAINMENT:
                fragment = new EntertainmentFilterFragment();
                break;
            case KIDS:
                fragment = new KidsFilterFragment();
                break;
            case REALITY:
                fragment = new RealityFilterFragment();
                break;
            case DOCUMENTARIES:
                fragment = new DocsFilterFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case SUBSCRIBE:
                fragment = new SubscribeFragment();
                break;
            case LOGIN:
                // If currently logged in, logout
                if (ApiUserFacade.getInstance().getUser().getType() == UserType.REGISTERED) {
                    // A registered user logs out and restarts at LaunchActivity. This activity is
                    // finished, and the return skips openFragment.
                    ApiUserFacade.getInstance().logout();

                    startActivity(new Intent(this, LaunchActivity.class));
                    finish();
                    return;
                } else {
                    // Show login fragment
                    fragment = new MemberFragment();
                    // Anyone not registered gets the member fragment, which tagForFragment maps
                    // back to LOGIN.
                    break;
                }
            case PRIVACY:
                // The privacy link is opened with ACTION_VIEW in whatever app handles it, and no
                // fragment is built.
                String toLaunch = getResources().getString(R.string.privacy_policy_link);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(toLaunch));
                startActivity(i);
                break;
        }


        openFragment(fragment);
    }

    /**
     * Returns the LeftMenuItem name for drawer-backed fragments, otherwise null. The click
     * listener parses it back with valueOf, so each name must match an enum constant. What's On,
     * top list, subscribe and search fragments get null and count as NONE.
     */
    @Override
    protected String tagForFragment(AbstractBaseFragment fragment) {
        LeftMenuItem item = LeftMenuItem.NONE;

        if (fragment instanceof MoviesFilterFragment) item = LeftMenuItem.MOVIES;
        else if (fragment instanceof SportsFilterFragment) item = LeftMenuItem.SPORTS;
        else if (fragment instanceof SeriesFilterFragment) item = LeftMenuItem.SERIES;
        else if (fragment instanceof EntertainmentFilterFragment) item = LeftMenuItem.ENTERTAINMENT;
        else if (fragment instanceof KidsFilterFragment) item = LeftMenuItem.KIDS;
        else if (fragment instanceof RealityFilterFragment) item = LeftMenuItem.REALITY;
        else if (fragment instanceof DocsFilterFragment) item = LeftMenuItem.DOCUMENTARIES;
        else if (fragment instanceof SettingsFragment) item = LeftMenuItem.SETTINGS;
        else if (fragment instanceof MemberFragment) item = LeftMenuItem.LOGIN;

        return (item != LeftMenuItem.NONE ? item.toString() : null);
    }



    /**
     * -----------------------------------------
     * Dialog-related handling
     * -----------------------------------------
     */

    private void showDialog(DialogData data) {
        // If parent has finished already, just don't show anything
        if (isFinishing()) {
            return;
        }

        // Null fields are left out of the dialog. Buttons get no listener, so pressing one only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (data.title != null) builder.setTitle(data.title);
        if (data.message != null) builder.setMessage(data.message);
        if (data.positiveButton != null) builder.setPositiveButton(data.positiveButton, null);
        if (data.neutralButton != null) builder.setNeutralButton(data.neutralButton, null);
        if (data.negativeButton != null) builder.setNegativeButton(data.negativeButton, null);
        builder.create().show();
    }


    /**
     * -----------------------------------------
     * Handling of reminder-related things
     * -----------------------------------------
     */
    private boolean showReminderFromIntent(Intent data) {
        // Needs a ProgramModel extra with a non-empty programId; otherwise it returns false so the
        // caller tries a deep-link event. The page fragment receives a one-program list, opened at
        // index 0.
        ProgramModel program = (ProgramModel) data.getSerializableExtra(INTENT_PROGRAM_DATA);
        if (program != null && (program.programId != null && program.programId.length() > 0)) {
            ArrayList<ProgramModel> programs = new ArrayList<>();
            programs.add(program);

            ProgramPageFragment fragment = new ProgramPageFragment();
            Bundle params = new Bundle();
            params.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, 0);
            params.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programs);
            fragment.initWithBundle(params);

            drawerLayout.closeDrawer(Gravity.LEFT);
            // Each call starts a new Timer. After 1000 ms the push is posted with runOnUiThread,
            // because the timer task runs on the Timer's own thread and fragment transactions
            // belong on the main thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> pushFragment(fragment,null,true));
                }
            }, 1000);

            return true;
        } else return false;
    }

    /**
     * Handling of decoded events from deeplink
     */
    private void showEventFromIntent(Intent intent) {
        // A missing extra or a URL that EventHelper cannot read into an Event does nothing.
        String url = intent.getStringExtra(INTENT_EVENT_DATA);
        if (url != null) {
            Event event  = EventHelper.readUrl(url);
            if (event != null) {

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            //Linear way of iter the fragments to execute the event in the current one.
                            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                if (fragment != null && fragment.isVisible() && fragment instanceof AbstractBaseFragment) {
                                    event.executeWithContext((AbstractBaseFragment) fragment);
                                    break;
                                }
                            }

                        });
                    }
                }, 1000);
            }
        }
    }
}
