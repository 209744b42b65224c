/*
 * Displays one channel's broadcasts for a single day chosen from the list's time picker, fetched
 * through ApiFacade and drawn by the inner ArrayAdapter. Channel identity and a clicked time
 * arrive through initWithBundle, from the caller or from saved state, and the clicked time decides
 * both the day and which row is scrolled to. onResume and each day switch call refreshData, whose
 * callbacks store the model and call updateUI, which refills the adapter and may insert one inline
 * ad placeholder after layout. Tapping a row opens a program page over all non-ad rows. A long
 * press offers a reminder dialog whose callback adds the program to the user's watchlist.
 */
package com.ralnoren.android.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.TimePickerListView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

/**
 * Shows the broadcasts of a single channel for a chosen day.
 */
public class ChannelPageFragment
        extends AbstractListViewFragment<TimePickerListView, ChannelPageFragment.ChannelPageDataAdapter>
{

    /**
     * Fragment Bundle ID - Channel ID.
     */
    public static final String CHANNEL_ID = "channel_id";
    /**
     * Fragment Bundle ID - Channel CallSign.
     */
    public static final String CHANNEL_CALLSIGN = "callsign";
    /**
     * Fragment Bundle ID - Channel name.
     */
    public static final String CHANNEL_DISPLAY_NAME = "channel_display_name";
    /**
     * Fragment Bundle ID - Channel number.
     */
    public static final String CHANNEL_NUMBER = "channel_number";
    /**
     * Fragment Bundle ID - Time clicked.
     */
    public static final String CHANNEL_TIME = "channel_time";

    /**
     * Tag icons drawn at the right of a title; live takes priority over new when a broadcast is
     * both.
     */
    private Drawable iconNew;
    private Drawable iconLive;

    /**
     * Top padding for rows between the first and the last; marginBaseline pads the outer edge of
     * the first and last rows.
     */
    private int marginHalf;
    private int marginBaseline;

    /**
     * Pixel sizes passed with COMPLEX_UNIT_PX: the header size is for the running broadcast, the
     * large size for all other rows.
     */
    private int textSizeHeader;
    private int textSizeLarge;

    /**
     * Row text colours by state: ended, running, future, and a meta colour shared by running and
     * future rows.
     */
    private int textColorEnded;
    private int textColorActive;
    private int textColorFuture;
    private int textColorMeta;

    /**
     * Moment that picks the marked row in updateUI. It is saved in onSaveInstanceState so a
     * restored page returns to the same day and row.
     */
    private long clickedStartTimeInMs;

    /**
     * Stores the current selected date in number of days from today.
     */
    private long chosenDateInDaysFromToday = 0;

    /**
     * ID of the selected channel.
     */
    private Integer channelId;
    /**
     * Kept only to be written back in onSaveInstanceState.
     */
    private String channelCallsign;
    private String channelDisplayName;
    /**
     * Null or empty means no number, so no subtitle and no override on opened programs.
     */
    private String channelNumber;

    /**
     * Latest response from refreshData. It is null before the first answer, after an error and
     * after onPause, and updateUI shows the error view while it is null.
     */
    private ChannelBroadcastsModel model = null;

    /**
     * Full width of the progress bar of the running row, set in onCreateView and scaled by the
     * elapsed fraction in getView.
     */
    private int maxWidthProgress;
    private int widthTimeFor12hDisplay;

    /**
     * Single ad view shared by every inline ad row, created on the first ad row and refreshed
     * again on resume and on day changes.
     */
    private View adRow;

    /**
     * Reads the channel arguments from the given bundle.
     */
    public void initWithBundle(Bundle bundle)
    {
        // Check for extras
        if (bundle != null)
        {
            // Bundle.getInt returns 0 when the key is absent, so a non-null bundle always leaves
            // channelId non-null.
            channelId = bundle.getInt(CHANNEL_ID);
            channelCallsign = bundle.getString(CHANNEL_CALLSIGN);
            channelDisplayName = bundle.getString(CHANNEL_DISPLAY_NAME);
            channelNumber = bundle.getString(CHANNEL_NUMBER);

            clickedStartTimeInMs = bundle.getLong(CHANNEL_TIME);
            // The day offset is derived from the clicked time, so one value fixes both the page's
            // day and the marked row.
            chosenDateInDaysFromToday = TimeHelper.getDayOfTimeInMs(clickedStartTimeInMs);
            if (chosenDateInDaysFromToday < 0)
            {
                // A past day falls back to today and now, which marks the running broadcast.
                clickedStartTimeInMs = System.currentTimeMillis();
                chosenDateInDaysFromToday = 0;
            }

            // A channel number of "0" is treated as no number
            if (channelNumber != null && channelNumber.equals("0"))
            {
                // A null number also hides the subtitle in onResume and skips the number override
                // on opened programs.
                channelNumber = null;
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Caller arguments are set through initWithBundle before the fragment is added; a saved
        // state read here replaces them.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            initWithBundle(savedInstanceState);
        }

        // Get all of the different sizes from resources
        Resources r = this.getResources();
        // Cached once so getView can style rows without a resource lookup per row.
        marginHalf = r.getDimensionPixelSize(R.dimen.margin_half);
        marginBaseline = r.getDimensionPixelSize(R.dimen.margin_baseline);
        textSizeHeader = r.getDimensionPixelSize(R.dimen.text_size_header);
        textSizeLarge = r.getDimensionPixelSize(R.dimen.text_size_large);
        // getContext is used here, so this expects the fragment to be attached, which holds during
        // onCreate.
        textColorEnded = ContextCompat.getColor(getContext(), R.color.text_vlight);
        textColorActive = ContextCompat.getColor(getContext(), R.color.text_black);
        textColorFuture = ContextCompat.getColor(getContext(), R.color.text_medium);
        textColorMeta = ContextCompat.getColor(getContext(), R.color.text_light);

        // Special time width on 12h clock devices for pm/am text
        widthTimeFor12hDisplay = getResources().
                getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width_wide);

        // Shared Drawable instances set on every tagged title.
        iconNew = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_tag_new);
        iconLive = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_tag_live);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create from super
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_channel);

        // Initialize
        initWithBundle(savedInstanceState);

        // Create and assign local list adapter
        setDataAdapter(new ChannelPageDataAdapter(getActivity()));

        // Get window width for the view progress background element
        Resources res = getResources();
        // The progress bar spans the screen minus both medium margins and the time column, e.g.
        // 1080 − 2·32 − 160 = 856 px.
        DisplayMetrics metrics = res.getDisplayMetrics();
        int marginMedium = res.getDimensionPixelSize(R.dimen.margin_medium);
        int timeColumnWidth = res.getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width);
        maxWidthProgress = metrics.widthPixels - (marginMedium * 2) - timeColumnWidth;

        // Check for simple parameter error
        if (channelId == null)
        {
            // The activity is closed, but this method still carries on and returns its view.
            Logger.e(ChannelPageFragment.class.getSimpleName() + " :: onCreateView :: ", new NullPointerException("Channel ID was null - this is not allowed"));

            getActivity().finish();
        }

        // Switch to the day of the clicked time picker button
        listView.setOnClickListener((View v) ->
        {
            // Each time picker button carries its day offset as a Long tag; the comparison unboxes
            // it against the stored day.
            Long selectedValue = (Long) v.getTag();

            if (selectedValue != chosenDateInDaysFromToday)
            {
                chosenDateInDaysFromToday = selectedValue.intValue();
                // Switching day resets the clicked time to now on today's page, which marks the
                // running broadcast, and to the day's start on other days, so the list starts at
                // the top and the saved time keeps the day.
                clickedStartTimeInMs = chosenDateInDaysFromToday == 0 ? System.currentTimeMillis() : TimeHelper.getStartOfDayInMs((int) chosenDateInDaysFromToday);

                // Loads the newly chosen day; updateUI then marks the row that holds the new
                // clicked time.
                refreshData();

                AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
            }

        });
        // Highlights the button of the day loaded on creation, including a day restored from saved
        // state.
        listView.setSelectedTimeIndex((int) chosenDateInDaysFromToday);

        // Open the program page for the clicked broadcast
        listView.setOnItemClickListener((AdapterView<?> adapterView, View clickView, int position, long clickRowId) ->
        {
            // Get Broadcast information
            ChannelBroadcastsModel.Broadcast rowProgram = (ChannelBroadcastsModel.Broadcast) adapterView.getItemAtPosition(position);

            // getItemAtPosition can return null, for example for a position outside the adapter's
            // items.
            if (rowProgram == null)
            {
                return;
            }

            if (rowProgram.rowType == RowType.INLINE_AD)
            {
                Logger.i(ChannelPageFragment.class.getSimpleName() + " :: onItemClick :: clicked on a ad.");
                return;
            }

            // The program page gets the whole day, not only the clicked row, so it can page
            // between broadcasts.
            ArrayList<ProgramModel> programList = new ArrayList<>();
            int currentProgramIndex = 0;

            // Build a program list from all rows that are not ads
            ChannelBroadcastsModel.Broadcast r;
            ProgramModel p;
            for (int i = 0, j = dataAdapter.getCount(); i < j; i++)
            {
                r = dataAdapter.getItem(i);

                // Ad placeholders are skipped, so indexes in programList can differ from adapter
                // indexes.
                if (r != null && r.rowType == RowType.INLINE_AD)
                {
                    continue;
                }

                // Create local model - this is used by ProgramPageFragment
                p = new ProgramModel();

                // Overrides are set only for non-empty values, so empty strings leave the program
                // page's own channel data in place.
                if (channelDisplayName != null && !channelDisplayName.equals(""))
                {
                    p.channelNameOverride = channelDisplayName;
                }
                if (channelNumber != null && !channelNumber.equals(""))
                {
                    p.channelNumberOverride = channelNumber;
                }

                p.programId = r.programId;
                p.programTitle = r.programTitle;
                p.programType = r.programType;

                p.programStart = r.programStartTimeInMs;
                p.programEnd = r.programEndTimeInMs;
                p.programDuration = r.programDurationInMinutes;
                ProgramChannel channel = new ProgramChannel();
                channel.channelId = channelId;
                channel.channelName = channelDisplayName;
                // Each program carries exactly one channel entry built from this page's id and
                // display name.
                p.channels.add(channel);

                p.programIsLive = r.isLive;
                p.programIsNew = r.isNew;

                programList.add(p);
            }

            // Stored so updateUI marks and scrolls to this broadcast when the page is shown again.
            clickedStartTimeInMs = rowProgram.programStartTimeInMs;

            // Finds the clicked broadcast by start time. The first match wins, and when no match
            // is found the index stays 0, the day's first program.
            for (int i = 0, j = programList.size(); i < j; i++)
            {
                if (programList.get(i).programStart == rowProgram.programStartTimeInMs)
                {
                    currentProgramIndex = i;
                    break;
                }
            }

            // Arguments are applied through initWithBundle before pushing, the same way this
            // fragment receives its own.
            ProgramPageFragment pageFragment = new ProgramPageFragment();

            Bundle args = new Bundle();
            args.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, currentProgramIndex);
            args.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programList);

            pageFragment.initWithBundle(args);
            // Pushed through the activity's fragment change listener; the true flag is passed as
            // the listener expects.
            getOnFragmentChangeListener().pushFragment(pageFragment, null, true);

        });

        // Enable the options menu
        setHasOptionsMenu(true);

        // Make sure action bar has the proper title
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);

        // Update actionbar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(channelDisplayName);

        // Long press offers adding a reminder
        listView.setOnCreateContextMenuListener((ContextMenu menu, View v,
                                                 ContextMenu.ContextMenuInfo menuInfo) ->
        {
            // Group ordinal and item id 0 are the pair that onContextItemSelected checks.
            menu.add(AbstractBaseFragment.CONTEXT_MENU.CHANNEL_PAGE.ordinal(), 0, 0, R.string.activity_context_reminder);
        });

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        // Runs on each return to the page, so the data is fetched again every time it becomes
        // visible.
        super.onResume();

        // The subtitle is cleared when there is no number, so a previous page's subtitle does not
        // remain.
        if (channelNumber != null && channelNumber.length() > 0)
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(channelNumber);
        }
        else
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        }

        // Rebuilds the day buttons before loading, since the days they cover are counted from
        // today.
        listView.recreateTimePickerButtons();

        refreshData();

        // Screen name combines display name and channel id, e.g. "Channel / News (12)".
        AnalyticsHelper.trackScreenView(getActivity(), String.format("Channel / %s (%s)", channelDisplayName, channelId));

        // Refreshes the shared ad view, which may still be null if no ad row has been drawn yet.
        AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        // The model is dropped here and fetched again in onResume.
        super.onPause();

        // Until the new response arrives, model is null, so an updateUI call in that gap shows the
        // error view.
        this.model = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Single values
        outState.putInt(CHANNEL_ID, channelId);
        // channelId is unboxed by putInt, so this expects it to have been set by initWithBundle.
        outState.putString(CHANNEL_CALLSIGN, channelCallsign);
        outState.putString(CHANNEL_DISPLAY_NAME, channelDisplayName);
        outState.putString(CHANNEL_NUMBER, channelNumber);
        // Only the clicked time is saved; the day offset is derived from it again in
        // initWithBundle on restore.
        outState.putLong(CHANNEL_TIME, clickedStartTimeInMs);

        // Values are written before the superclass call; the superclass then adds its own state to
        // the same bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Shares the generic fragment menu, then enables the items this page uses.
        inflater.inflate(R.menu.menu_fragment, menu);

        // Show the search item
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null)
        {
            // The search item is shown only when the menu resource contains it.
            searchItem.setVisible(true);
        }

        // Assign listener to the menu items
        MenuItem profileItem = menu.findItem(R.id.menu_profile);
        // The profile item is looked up without a null check, so the menu resource must contain
        // it.
        profileItem.setOnMenuItemClickListener((MenuItem item) ->
        {
            // Returning true marks the click as handled, so no other menu handling runs.
            getOnFragmentChangeListener().toggleRightNavigationDrawer();
            return true;
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Reminders
        if (item.getGroupId() == AbstractBaseFragment.CONTEXT_MENU.CHANNEL_PAGE.ordinal() && item.getItemId() == 0)
        {
            // The position comes from the list's context menu info for the long-pressed row.
            int clickedPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;

            // The adapter item is read one before the context menu position.
            ChannelBroadcastsModel.Broadcast broadcast = dataAdapter.getItem(clickedPosition - 1);

            // Ad placeholders have no program to remind of, so they are skipped, but the menu
            // event still counts as handled.
            if (broadcast != null && broadcast.rowType != RowType.INLINE_AD)
            {
                // Built from the broadcast row; it carries the title, program id, start time and
                // lead time used below.
                NotificationItem notificationItem = broadcast.getNotificationItem();

                // Pass notificationItem and see if the reminder should be added or removed.
                NotificationsHelper.showRemindersDialog(getActivity(), notificationItem, (View dialogView) ->
                {
                    AnalyticsHelper.trackEvent(getActivity(), "UserAddedToReminders", "LongPressFilterPage",
                            String.format("%s (%s)", notificationItem.title, notificationItem.programId), null);
                    // Times go to the API in seconds: the start, and the notify time, which is the
                    // start minus the lead minutes converted with MIN_IN_MS.
                    ApiUserFacade.getInstance().user.addToWatchlist(notificationItem.programId, (notificationItem.timeOfProgramStart / 1000L),
                            ((notificationItem.timeOfProgramStart - notificationItem.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS) / 1000L),
                            ApiUserFacade.getInstance().getUser().getCurrentDeviceId(), -1);

                });
            }

            // Returns true for this page's item even when no reminder was shown.
            return true;
        }
        else
        {
            // Other groups and items go to the base fragment.
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Define the required refresh process when the data needs updating for this fragment.
     */
    @Override
    protected void refreshData()
    {
        // The loading view stays until one of the callbacks calls updateUI.
        showLoadingView();

        // Pending broadcast requests are cancelled before the new day's request is sent.
        ApiFacade.getInstance().broadcast.cancelAll();
        // Day bounds come from the day offset, so the request covers exactly one calendar day.
        ApiFacade.getInstance().broadcast.getChannelBroadcasts(getActivity(), channelId,
                TimeHelper.getStartOfDayInMs((int) (chosenDateInDaysFromToday)),
                TimeHelper.getEndOfDayInMs((int) (chosenDateInDaysFromToday)), (model) ->
        {
            // Check that the fragment is currently active and able to update the UI
            if (!isAdded())
            {
                // The response can arrive after the fragment is detached, when UI and context
                // calls would fail.
                Logger.w("Return due to fragment not being added");
                return;
            }

            // A successful call can still hand back a null model, which updateUI then shows as an
            // error.
            Logger.i("Response model is null = " + (model == null));

            // Store model
            this.model = model;

            // Ask for update
            didTryToDownload = true;
            // didTryToDownload is set in both callbacks before updateUI, so the fragment counts as
            // having tried even on failure.
            updateUI();

        }, (e) ->
        {
            // Logged before the attached check, so errors are recorded even for a detached
            // fragment.
            Logger.e("Error when fetching data ", e);

            // Check that the fragment is currently active and able to update the UI
            if (!isAdded())
            {
                return;
            }

            // Ask for update
            model = null;
            didTryToDownload = true;
            updateUI();
        });
    }

    /**
     * Define the required update process for the UI for this fragment.
     */
    @Override
    protected void updateUI()
    {
        // Don't do if fragment is no longer valid
        if (!shouldUpdateUI())
        {
            // shouldUpdateUI decides whether the views can still be touched.
            return;
        }

        // The model has broadcast data
        if (model != null)
        {
            // An empty list hides all views and leaves the old adapter rows in place.
            if (!model.broadcasts.isEmpty())
            {
                // Ranges are half-open, so a time equal to one broadcast's end marks the next:
                // with a clicked 21:00, 20:00–21:00 is skipped and 21:00–22:00 is marked.
                ChannelBroadcastsModel.Broadcast r;

                // Reset
                dataAdapter.clear();

                // Stays 0, the top row, when no broadcast contains the clicked time; with
                // overlapping ranges the last match wins.
                int markPosition = 0;
                for (int i = 0, j = model.broadcasts.size(); i < j; i++)
                {
                    r = model.broadcasts.get(i);

                    if (clickedStartTimeInMs >= r.programStartTimeInMs
                            && clickedStartTimeInMs < r.programEndTimeInMs)
                    {
                        markPosition = i;
                    }

                    dataAdapter.add(r);
                }

                showContentView();
                // Scrolls so the marked broadcast is the first visible row.
                listView.setSelection(markPosition);

                // A clicked time of 0 or less, or disabled ads, means no ad row is inserted.
                if (clickedStartTimeInMs > 0 && AdsManager.getInstance().areAdsEnabled())
                {
                    // Copied into a final local so the posted lambda can read it.
                    final int finalMarkPosition = markPosition;

                    // Insert an inline ad row once the list has been laid out
                    listView.post(() ->
                    {
                        // Default is three rows after the selected position
                        int position = finalMarkPosition + 3;

                        // Once rows are visible, place it three rows below the first visible one
                        if (listView.getLastVisiblePosition() > 1)
                        {
                            // E.g. a mark at 5 gives 8, but with rows 4 to 9 visible the ad goes
                            // at 7.
                            position = listView.getFirstVisiblePosition() + 3;
                        }

                        // Never place it above the fourth row
                        if (position < 3)
                        {
                            // Clamped so the ad never sits among the first three rows.
                            position = 3;
                        }

                        ChannelBroadcastsModel.Broadcast adPlaceholder = new ChannelBroadcastsModel.Broadcast();
                        adPlaceholder.rowType = RowType.INLINE_AD;

                        // Appends when the position is past the end; e.g. two broadcasts give
                        // position 3 > count 2, so the ad becomes the last row.
                        if (position > dataAdapter.getCount())
                        {
                            dataAdapter.add(adPlaceholder);
                        }
                        else
                        {
                            // Inserting shifts later rows down by one, which is why row clicks and
                            // the program list skip ad rows.
                            dataAdapter.insert(adPlaceholder, position);
                        }
                    });
                }
            }
            else
            {
                // Nothing is shown when the channel has no broadcasts for the day.
                hideAllViews();
            }
        }
        // No model was received
        else
        {
            Logger.w("Showing error view");
            // Reached both after a failed request and after a response that carried no model.
            showErrorView();
        }
    }

    /**
     * Holds the views of a channel row.
     */
    private class ViewHolder
    {
        /**
         * Row views looked up once per inflated row and reused through the view tag.
         */
        private final TextView time;
        private final TextView title;
        private final TextView meta;
        private final TextView imdb;
        private final TextView description;

        private final View typeColorBar;
        private final View progressBackground;

        ViewHolder(View v)
        {
            time = v.findViewById(R.id.channel_row_time);
            title = v.findViewById(R.id.channel_row_title);
            meta = v.findViewById(R.id.channel_row_meta);
            imdb = v.findViewById(R.id.channel_row_imdb);
            description = v.findViewById(R.id.channel_row_description);

            typeColorBar = v.findViewById(R.id.channel_row_bar);
            progressBackground = v.findViewById(R.id.channel_row_progress);

            // On a 12-hour clock the time column is widened and right-aligned so times with an am
            // or pm suffix fit and line up.
            if (!TimeHelper.isUsing24HourClock())
            {

                time.setLayoutParams(new RelativeLayout.LayoutParams(widthTimeFor12hDisplay, RelativeLayout.LayoutParams.WRAP_CONTENT));
                time.setGravity(Gravity.RIGHT);
            }
        }
    }

    /**
     * Custom {@link ArrayAdapter} for {@link ChannelBroadcastsModel.Broadcast} elements.
     */
    public class ChannelPageDataAdapter extends ArrayAdapter<ChannelBroadcastsModel.Broadcast>
    {
        /**
         * Taken from the hosting activity rather than from the constructor's context.
         */
        private final LayoutInflater layoutInflater;
        /**
         * Prefix placed before episode numbers in the meta line.
         */
        private final String labelEpisode;

        /**
         * @param context context used by the adapter
         */
        public ChannelPageDataAdapter(Context context)
        {
            // The layout id is passed to the superclass, but getView inflates rows itself.
            super(context, R.layout.list_channel_page_row);

            // Store objects
            layoutInflater = getActivity().getLayoutInflater();

            // Resources
            labelEpisode = getResources().getString(R.string.list_rows_episode);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getViewTypeCount()
        {
            // One view type per RowType, so every ordinal returned by getItemViewType is in range.
            return RowType.values().length;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemViewType(int position)
        {
            // Lets the list recycle ad and broadcast views separately.
            return getItem(position).rowType.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Ad placeholders carry only their row type, so they are handled before any program
            // field is read.
            ChannelBroadcastsModel.Broadcast r = getItem(position);

            // Check for ad-row option
            if (r.rowType == RowType.INLINE_AD)
            {
                // Created once and reused for every ad row, so the ad is requested only when the
                // view is first made.
                if (adRow == null)
                {
                    adRow = layoutInflater.inflate(R.layout.ad_panorama, parent, false);
                    AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
                }

                return adRow;
            }

            // Create fresh views
            View v;
            ViewHolder vh;

            // Views without a ViewHolder tag, such as the untagged ad view, are never reused as
            // broadcast rows.
            if (convertView == null || convertView.getTag() == null)
            {
                v = layoutInflater.inflate(R.layout.list_channel_page_row, parent, false);

                vh = new ViewHolder(v);

                v.setTag(vh);
            }
            else
            {
                v = convertView;
                vh = (ViewHolder) v.getTag();
            }

            // Set title
            vh.title.setText(r.programTitle.trim());

            // Tag live and new broadcasts
            if (r.isLive)
            {
                // Every branch sets all four drawables, clearing a tag left on a recycled view.
                vh.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconLive, null);
            }
            else if (r.isNew)
            {
                vh.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconNew, null);
            }
            else
            {
                vh.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // Manage meta
            String labelDescriptionIntro = r.programDescriptionIntro != null ? r.programDescriptionIntro : "";

            // The episode title is added only when it differs from the intro, so the same text is
            // not shown twice.
            if (r.programEpisodeTitle != null && !r.programEpisodeTitle.equals("") && !r.programEpisodeTitle.equals(r.programDescriptionIntro))
            {
                // The prefixes stack: an episode title "Pilot", number "3" and intro "A story"
                // give the episode label, then "3 / Pilot / A story".
                labelDescriptionIntro = r.programEpisodeTitle + " / " + labelDescriptionIntro;
            }

            if (r.programEpisodeNumber != null && !r.programEpisodeNumber.equals(""))
            {
                labelDescriptionIntro = labelEpisode + " " + r.programEpisodeNumber + " / " + labelDescriptionIntro;
            }

            // All three parts may be empty, which leaves an empty meta line.
            vh.meta.setText(labelDescriptionIntro);

            // Manage description
            vh.description.setText(r.programDescriptionShort);

            // Manage time
            String timeText = r.programStartTimeForDisplay;
            // The check ignores case, so "9:30PM" and "9:30pm" both match.
            if (timeText.toLowerCase().endsWith("am") || timeText.toLowerCase().endsWith("pm"))
            {
                SpannableString t = new SpannableString(timeText);
                // The span covers the last two characters: in "9:30pm" (length 6) characters 4 to
                // 6, the "pm", are raised and scaled.
                t.setSpan(new TopAlignSuperscriptSpan(1.35f, 0.22f), timeText.length() - 2, timeText.length(), 0);
                vh.time.setText(t);
            }
            else
            {
                vh.time.setText(timeText);
            }

            // Broadcast has ended
            if (r.hasBroadcastEnded())
            {
                vh.description.setVisibility(View.GONE);
                vh.time.setTextColor(textColorEnded);
                vh.title.setTextColor(textColorEnded);
                vh.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                vh.title.setTypeface(null, Typeface.NORMAL);
                vh.meta.setTextColor(textColorEnded);
                // Ended rows use a fixed type colour instead of the program's own, so they look
                // greyed out.
                vh.typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(900));
                vh.progressBackground.setVisibility(View.GONE);
            }
            // Broadcast is currently running
            else if (r.isBroadcastAiringNow())
            {
                // Did we pick up a valid description text?
                if (r.programDescriptionShort == null || r.programDescriptionShort.trim().equals(""))
                {
                    vh.description.setVisibility(View.GONE);
                }
                else
                {
                    vh.description.setVisibility(View.VISIBLE);
                }

                vh.time.setTextColor(textColorActive);
                vh.title.setTextColor(textColorActive);
                vh.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHeader);
                vh.title.setTypeface(null, Typeface.BOLD);
                vh.meta.setTextColor(textColorMeta);
                vh.typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(r.programType));

                // Set width for the background progress element - first we calculate the needed width
                long currentProgramDuration = r.programEndTimeInMs - r.programStartTimeInMs;
                long currentProgramDurationTimePassed = System.currentTimeMillis() - r.programStartTimeInMs;
                double currentProgramProgress = (double) currentProgramDurationTimePassed / currentProgramDuration;

                // Clamp progress to the range 0..1
                if (currentProgramProgress > 1)
                {
                    currentProgramProgress = 1;
                }
                else if (currentProgramProgress < 0)
                {
                    currentProgramProgress = 0;
                }

                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) vh.progressBackground.getLayoutParams();
                p.width = (int) (maxWidthProgress * currentProgramProgress);
                vh.progressBackground.setLayoutParams(p);
                vh.progressBackground.setVisibility(View.VISIBLE);

                // The bar's background is tinted in a light shade of the program's type colour.
                GradientDrawable shape = (GradientDrawable) vh.progressBackground.getBackground();
                shape.setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramTypeColorLight(r.programType)));
            }
            // Future broadcast
            else
            {
                // Future rows hide the description and the progress bar, which a recycled running
                // row may have shown.
                vh.description.setVisibility(View.GONE);
                vh.time.setTextColor(textColorFuture);
                vh.title.setTextColor(textColorFuture);
                vh.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                vh.title.setTypeface(null, Typeface.NORMAL);
                vh.meta.setTextColor(textColorMeta);
                vh.typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(r.programType));
                vh.progressBackground.setVisibility(View.GONE);
            }

            // Show the IMDb rating when there is one
            if (r.imdbRating != null && r.imdbRating > 0)
            {
                vh.imdb.setText(r.imdbRating.toString());
                vh.imdb.setVisibility(View.VISIBLE);
            }
            else
            {
                vh.imdb.setVisibility(View.GONE);
            }

            // Row padding depends on the position in the list
            if (position == (getCount() - 1))
            {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), marginBaseline);
            }
            else if (position == 0)
            {
                // The first row gets the wider top padding and no bottom padding.
                v.setPadding(v.getPaddingLeft(), marginBaseline, v.getPaddingRight(), 0);
            }
            else
            {
                // Middle rows get half-margin top padding; the bottom padding is reset to 0 after
                // a recycled last row.
                v.setPadding(v.getPaddingLeft(), marginHalf, v.getPaddingRight(), 0);
            }

            // Return the created view
            return v;
        }
    }
}
