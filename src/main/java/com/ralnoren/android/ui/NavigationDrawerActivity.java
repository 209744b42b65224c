/*
 * Provides a base activity that sets up a toolbar and a drawer layout whose list subclasses fill
 * through drawerAdapter. onCreate inflates the layout, binds the adapter and installs the toolbar
 * as the action bar. The lifecycle and menu callbacks then forward to actionBarDrawerToggle, which
 * subclasses must assign before onPostCreate runs, since it is dereferenced there. The adapter
 * draws plain and dynamic items in one recycled row layout and treats blank items as disabled
 * spacers. Dynamic items register a local broadcast receiver when built and pass each user event
 * to a listener; onDestroy unregisters the ones still in the adapter.
 */
package com.ralnoren.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.widget.ViewCache;

public abstract class NavigationDrawerActivity extends AppCompatActivity {
    protected ListView navigationList;
    protected DrawerLayout drawerLayout;
    public Toolbar toolbar;
    protected ActionBarDrawerToggle actionBarDrawerToggle;

    protected NavigationDrawerAdapter drawerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);

        drawerAdapter = new NavigationDrawerAdapter(this);
        navigationList = findViewById(R.id.left_navigation_list);
        navigationList.setAdapter(drawerAdapter);

        drawerLayout = findViewById(R.id.drawer_layout);


        toolbar = findViewById(R.id.actionbar_toolbar);
        // The action bar calls below configure the bar that this toolbar now backs, so they must
        // come after this line.
        setSupportActionBar(toolbar);
        ActionBarHelper.setActionBarShowTitle(getSupportActionBar(), true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dynamic items' receivers go with the drawer.
        for (int i = 0; i < drawerAdapter.getCount(); i++) {
            if (drawerAdapter.getItem(i) instanceof DynamicNavigationDrawerItem) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(((DynamicNavigationDrawerItem) drawerAdapter.getItem(i)).broadcastReceiver);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Aligns the toggle's indicator with the drawer's open state after any restored state has
        // been applied.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; any other item
        // gets the default handling.
        return actionBarDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void openRightNavigationDrawer(boolean openRightNavigation) {
        if (openRightNavigation) {
            drawerLayout.openDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    public void toggleRightNavigationDrawer() {
        // Both branches also close the left drawer, so after a toggle at most the right drawer is
        // open.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            openRightNavigationDrawer(false);
            closeLeftNavigationDrawer();
        } else {
            openRightNavigationDrawer(true);
            closeLeftNavigationDrawer();
        }
    }

    private void closeLeftNavigationDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void closeNavigationDrawers() {
        drawerLayout.closeDrawers();
    }

    /**
     * Identifiers carried in DrawerItem.id; blank spacer items carry null here rather than NONE.
     */
    public enum LeftMenuItem {
        NONE,
        WHATSON,
        MOVIES,
        MOVIES_TOPLIST,
        SPORTS,
        SERIES,
        ENTERTAINMENT,
        KIDS,
        REALITY,
        DOCUMENTARIES,
        SETTINGS,
        LOGIN,
        SUBSCRIBE,
        CONTACTUS,
        PRIVACY
    }

    protected class NavigationDrawerAdapter extends ArrayAdapter<DrawerItem> {

        private final LayoutInflater layoutInflater;

        public NavigationDrawerAdapter(Context context) {
            super(context, R.layout.sliding_menu_row);
            // Calls the enclosing activity's getLayoutInflater, since this is an inner class.
            layoutInflater = getLayoutInflater();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns type 0 for NavigationDrawerItem and its dynamic subclass and type 1 for
            // anything else, including a null item. Keeping the types apart means a recycled view
            // handed to a type 0 row came from the inflating branch below and so carries a
            // ViewCache tag.
            DrawerItem item = getItem(position);
            if (item instanceof NavigationDrawerActivity.NavigationDrawerItem) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            DrawerItem item = getItem(position);
            if (item != null && item instanceof NavigationDrawerItem) {
                NavigationDrawerItem nav = (NavigationDrawerItem) item;
                ViewCache cache;
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.sliding_menu_row, parent, false);
                    cache = new ViewCache(view);
                    view.setTag(cache);
                } else {
                    view = convertView;
                    cache = (ViewCache) view.getTag();
                }

                ImageView empty = cache.getById(R.id.row_empty);
                ImageView colorbar = cache.getById(R.id.row_color_bar);
                TextView text = cache.getById(R.id.row_title);

                // All three visibilities are set on every bind because a recycled row may last
                // have shown the other kind of item; for example, a spacer bound onto a titled row
                // must hide its bar and text.
                if (nav.isBlankLine) {
                    empty.setVisibility(View.VISIBLE);
                    colorbar.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                } else {
                    colorbar.setBackgroundResource(nav.colorBarRes);
                    text.setText(nav.title);

                    empty.setVisibility(View.GONE);
                    colorbar.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                // Items of any other type get the recycled view back unchanged.
                view = convertView;
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            DrawerItem item = getItem(position);
            // Spacer rows cannot be clicked, and every other item, including ones that are not
            // navigation items, is enabled.
            return item instanceof NavigationDrawerItem ? !((NavigationDrawerItem) item).isBlankLine : true;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns, 0 and 1.
            return 2;
        }
    }

    public static class DrawerItem {
        public LeftMenuItem id;


        public DrawerItem(LeftMenuItem id) {
            this.id = id;
        }
    }

    protected static class NavigationDrawerItem extends DrawerItem {
        protected String title;
        protected int colorBarRes;
        protected boolean isBlankLine;

        /**
         * A blank spacer line has a null id and no title or colour bar.
         */
        public NavigationDrawerItem() {
            super(null);
            isBlankLine = true;
        }

        public NavigationDrawerItem(LeftMenuItem id, String title, int colorBarRes) {
            super(id);
            this.title = title;
            this.colorBarRes = colorBarRes;
            isBlankLine = false;
        }
    }

    protected static class DynamicNavigationDrawerItem extends NavigationDrawerItem {

        private final DynamicNavigationListener listener;

        /**
         * Runs for each broadcast matching the filter set in the constructor, but acts only when
         * the general user key is present and a listener was given. Enum.valueOf throws
         * IllegalArgumentException if the extra names no UserEvent constant, and
         * NullPointerException if its value is null.
         */
        private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL) && listener != null) {
                    listener.onSocialEvent(UserEvent.valueOf(intent.getStringExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL)),
                            DynamicNavigationDrawerItem.this);
                }
            }
        };

        public DynamicNavigationDrawerItem(Context context, DynamicNavigationListener listener,
                                           LeftMenuItem id, String title, int colorBarRes) {
            super(id, title, colorBarRes);
            this.listener = listener;

            // Each instance registers its own receiver for "social-broadcast" as soon as it is
            // built, so every item created gets these events until its activity is destroyed.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
                    new IntentFilter(ApiUserFacade.USER_INTENT_BROADCAST));
        }

        public interface DynamicNavigationListener {
            /**
             * Receives the parsed event together with the item whose receiver caught it, so one
             * listener can serve several items.
             */
            void onSocialEvent(UserEvent event, NavigationDrawerItem item);
        }

    }
}
