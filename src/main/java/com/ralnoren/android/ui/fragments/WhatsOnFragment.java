/*
 * Shows a list of channels, each with its next few broadcasts, starting at a chosen time, with one
 * inline ad row and a trailing edit-channels row. onCreateView caches sizes, colours and icons,
 * then wires the time picker and row clicks. Every path that needs new data (onResume, a new
 * picker time) calls refreshData, whose request callbacks store the model and call updateUI to
 * rebuild the adapter. A channel id saved on a row click or in onPause is read and cleared by the
 * next updateUI, which places the ad just after that channel. WhatsOnDataAdapter binds each
 * channel row through a ChannelsViewHolder holding three Program views.
 */
package com.ralnoren.android.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.settings.SettingsFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.TimePickerListView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

public class WhatsOnFragment extends AbstractListViewFragment<TimePickerListView, WhatsOnFragment.WhatsOnDataAdapter> {

    /**
     * Lowest list index for the ad when it isn't placed after a remembered visible channel, and
     * the fixed index when forceScrollToTop is set.
     */
    private static final int ROWS_BEFORE_FIRST_AD_POSITION = 3;

    /**
     * Null before the first load and after a failed request; updateUI then shows the error view.
     */
    private OverviewModel model = null;
    private int marginHalf;
    private int marginBaseline;
    private int lastProgramBottomPadding;
    private int maxWidthProgress;
    private int widthTimeFor12hDisplay;
    /**
     * Channel to place the ad after on the next rebuild; -1 means none. Set by a channel row click
     * or by onPause, and reset to -1 by updateUI once the channels are added.
     */
    private int scrollDownToChannelId = -1;

    /**
     * Static, so it is shared by every instance; the next updateUI that has channels places the ad
     * at index 3, selects row 0 and clears it.
     */
    public static boolean forceScrollToTop = false;
    /**
     * One ad view, inflated lazily by getView and returned for every INLINE_AD row; it is null
     * until the first ad row is drawn, yet it is still passed to requestOrRefreshMrec.
     */
    private View adRow;

    /**
     * Resolved once in onCreateView so bindData can style each recycled row without further
     * resource lookups.
     */
    private int textColorEndedProgram;
    private int textColorActiveProgram;
    private int textColorFutureProgram;
    private int textSizeActiveProgram;
    private int textSizeInactiveProgram;

    private Drawable iconNew;
    private Drawable iconLive;

    /**
     * Start of the requested overview in ms. It starts at 0, so the first refreshData replaces it
     * with the current minute.
     */
    private long activeTimeInMs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_whatson);
        Resources res = getResources();

        // Margins
        marginHalf = res.getDimensionPixelSize(R.dimen.margin_half);
        marginBaseline = res.getDimensionPixelSize(R.dimen.margin_baseline);
        // Used twice: subtracted from the progress width in 12-hour mode, and set as the time
        // column width in Program.
        widthTimeFor12hDisplay = getResources().getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width_wide);
        lastProgramBottomPadding = res.getDimensionPixelSize(R.dimen.margin_baseline);

        final Context context = getContext();

        // Widest progress bar: screen width minus two medium margins, minus the time column, minus
        // the baseline margin. For example 1080 − 2×32 = 1016, minus a 120 px time column = 896,
        // minus a 16 px baseline = 880 px.
        maxWidthProgress = context.getResources().getDisplayMetrics().widthPixels - res.getDimensionPixelSize(R.dimen.margin_medium) * 2;
        if (TimeHelper.isUsing24HourClock()) {
            maxWidthProgress = maxWidthProgress - res.getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width);
        } else {
            maxWidthProgress = maxWidthProgress - widthTimeFor12hDisplay;
        }
        maxWidthProgress = maxWidthProgress - marginBaseline;

        // Caching some data
        textColorEndedProgram = ContextCompat.getColor(context, R.color.text_vlight);
        textColorActiveProgram = ContextCompat.getColor(context, R.color.text_black);
        textColorFutureProgram = ContextCompat.getColor(context, R.color.text_medium);
        textSizeActiveProgram = res.getDimensionPixelSize(R.dimen.text_size_large);
        textSizeInactiveProgram = res.getDimensionPixelSize(R.dimen.text_size_medium);
        iconNew               = ContextCompat.getDrawable(context, R.drawable.ic_tag_new);
        iconLive              = ContextCompat.getDrawable(context, R.drawable.ic_tag_live);

        setDataAdapter(new WhatsOnDataAdapter(getActivity()));
        // The picker button's tag must be a Long start time. Only a different time updates
        // activeTimeInMs, refreshes the ad and reloads, so clicking the current time does nothing.
        listView.setOnClickListener(v1 -> {
            Logger.v("Clicked time picker " + v1.getTag());
            long newActiveTimeInMs = (long) v1.getTag();
            if (newActiveTimeInMs != activeTimeInMs) {
                activeTimeInMs = newActiveTimeInMs;
                AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
                refreshData();
            }
        });
        // Marks the button for the current activeTimeInMs, which is still 0 before the first
        // refreshData.
        listView.setSelectedTimePickerButton(activeTimeInMs);
        // Rows with a null item and ad rows do nothing, and the edit row opens settings. A channel
        // row saves its id so the ad lands after it on return, then opens the channel page at its
        // first broadcast's start, or at now if it has no broadcasts.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            OverviewModel.Channel ch = (OverviewModel.Channel) parent.getItemAtPosition(position);
            if (ch == null) {
                return;
            }
            if (ch.rowType == RowType.INLINE_AD) {
                Logger.i("WhatsOnFragment :: onItemClick :: clicked on a ad.");
                return;
            }
            if (ch.rowType == RowType.EDIT_BUTTON) {
                getOnFragmentChangeListener().pushFragment(new SettingsFragment());
                return;
            }

            view.setSelected(true);
            scrollDownToChannelId = ch.channelId;

            Bundle b = new Bundle();
            b.putInt(ChannelPageFragment.CHANNEL_ID, ch.channelId);
            b.putString(ChannelPageFragment.CHANNEL_DISPLAY_NAME, ch.channelName);
            b.putString(ChannelPageFragment.CHANNEL_CALLSIGN, ch.channelCallsign);
            b.putString(ChannelPageFragment.CHANNEL_NUMBER, ch.channelNumbersStr());
            if (!ch.broadcasts.isEmpty()) {
                b.putLong(ChannelPageFragment.CHANNEL_TIME, ch.broadcasts.get(0).programStartTimeInMs);
            } else {
                b.putLong(ChannelPageFragment.CHANNEL_TIME, System.currentTimeMillis());
            }
            ChannelPageFragment fragment = new ChannelPageFragment();
            fragment.initWithBundle(b);
            getOnFragmentChangeListener().pushFragment(fragment);
        });
        // Empties the container in the freshly inflated layout before the view is returned.
        ViewGroup adContainer = v.findViewById(R.id.fragment_container);
        adContainer.removeAllViews();

        setHasOptionsMenu(true);

        ActionBarHelper.setActionBarTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), R.string.title_whats_on, null);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshData rounds activeTimeInMs synchronously before the picker buttons are rebuilt on
        // the next line, even though the data arrives later.
        refreshData();
        listView.recreateTimePickerButtons();
        AnalyticsHelper.trackScreenView(getActivity(), "WhatsOn");
        AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending overview requests so no callback arrives while paused; the callbacks also
        // check isAdded.
        ApiFacade.getInstance().broadcast.cancelAll();

        // A position already saved by a row click wins. Otherwise the first visible channel is
        // remembered so the ad returns to the same spot.
        if (model == null || scrollDownToChannelId != -1) return;

        ArrayList<OverviewModel.Channel> chs = model.getFilteredAndSorted();
        if (chs.isEmpty()) return;

        // The first visible position minus one is clamped to the channel range. First visible 5
        // gives index 4; first visible 0 gives −1, clamped to 0; a position past the end gives the
        // last channel.
        int childPos = listView.getFirstVisiblePosition() - 1;
        if (childPos < 0) {
            childPos = 0;
        } else if (childPos > chs.size() - 1) {
            childPos = chs.size() - 1;
        }

        try {
            scrollDownToChannelId = chs.get(childPos).channelId;
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Forces the search item visible and makes the profile item toggle the right navigation
        // drawer.
        inflater.inflate(R.menu.menu_fragment, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            searchItem.setVisible(true);
        }
        MenuItem profileItem = menu.findItem(R.id.menu_profile);
        profileItem.setOnMenuItemClickListener(item -> {
            getOnFragmentChangeListener().toggleRightNavigationDrawer();
            return true;
        });
    }

    @Override
    protected void refreshData() {
        // Any time in the past, including the initial 0, becomes now rounded down by integer
        // division. For example 12:34:56.789 becomes 12:34:00.000.
        if (activeTimeInMs < System.currentTimeMillis()) {
            // Round down to the whole minute
            activeTimeInMs = System.currentTimeMillis() / TimeHelper.MIN_IN_MS * TimeHelper.MIN_IN_MS;
        }
        showLoadingView();

        // Cancels earlier requests so a slower, older response can't overwrite the model for the
        // newly chosen time.
        ApiFacade.getInstance().broadcast.cancelAll();
        ApiFacade.getInstance().broadcast.getOverview(activeTimeInMs, ApiUserFacade.getInstance().getUser().getProviderId(), model -> {
            // The callback may run after the fragment is detached; touching views or the listener
            // then would fail.
            if (!isAdded()) return;

            this.model = model;
            didTryToDownload = true;
            updateUI();
        }, error -> {
            if (!isAdded()) return;

            model = null;
            didTryToDownload = true;
            // A 404 is treated as an unknown provider id: it is logged and settings are opened so
            // a provider can be chosen. Any error still clears the model and leads to the error
            // view.
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                Logger.d("Selected Provider Id :: " + ApiUserFacade.getInstance().getUser().getProviderId());
                Logger.e("WhatsOnFragment :: Provider Error", new RuntimeException("Loaded what's on with non-existing provider"));
                getOnFragmentChangeListener().pushFragment(new SettingsFragment());
            }
            updateUI();
        });

    }

    @Override
    protected void updateUI() {
        if (!shouldUpdateUI()) {
            return;
        }

        if (model != null) {
            // Row order is the channels, then at most one inserted ad row, then the edit button
            // last. An empty channel list hides every view, and a null model shows the error view.
            final ArrayList<OverviewModel.Channel> channels = model.getFilteredAndSorted();
            if (!channels.isEmpty()) {
                dataAdapter.clear();
                int adPosition = -1;
                // The channel data
                for (int i = 0; i < channels.size(); i++) {
                    OverviewModel.Channel ch = channels.get(i);
                    dataAdapter.add(ch);
                    // The ad goes right after the first channel matching the saved id; a channel
                    // at index 7 gives adPosition 8.
                    if (adPosition == -1 && scrollDownToChannelId > -1 && scrollDownToChannelId == ch.channelId) {
                        adPosition = i+1; //(Pos after this item)
                    }
                }
                scrollDownToChannelId = -1;

                if (AdsManager.getInstance().areAdsEnabled()) {
                    // The saved spot is kept only if it lies between one row above the first
                    // visible row and the last visible row.
                    boolean isTargetVisible = adPosition > 0 && adPosition >= listView.getFirstVisiblePosition() - 1 && adPosition <= listView.getLastVisiblePosition();

                    if (!isTargetVisible) {
                        // Otherwise the first visible row is used once the list has at least three
                        // laid-out rows. The result is then raised to at least 3. A fresh list
                        // with no saved id goes from −1 to 3, and a list scrolled to row 10 gives
                        // 10.
                        if (listView.getLastVisiblePosition() > 1) {
                            adPosition = listView.getFirstVisiblePosition();
                        }

                        if (adPosition < ROWS_BEFORE_FIRST_AD_POSITION) {
                            adPosition = ROWS_BEFORE_FIRST_AD_POSITION;
                        }
                    }

                    if (forceScrollToTop) {
                        adPosition = ROWS_BEFORE_FIRST_AD_POSITION;
                    }

                    OverviewModel.Channel ch = new OverviewModel.Channel();
                    ch.rowType = RowType.INLINE_AD;

                    // ArrayAdapter.insert rejects an index past the end, so a short list appends
                    // instead; two channels with adPosition 3 get the ad appended after them.
                    if (adPosition > dataAdapter.getCount()) {
                        dataAdapter.add(ch);
                    } else {
                        dataAdapter.insert(ch, adPosition);
                    }
                }

                // Added after any ad, so the edit button is always the final row.
                OverviewModel.Channel ch = new OverviewModel.Channel();
                ch.rowType = RowType.EDIT_BUTTON;
                dataAdapter.add(ch);

                dataAdapter.notifyDataSetChanged();
                // Scrolls only after notifyDataSetChanged so the selection applies to the new
                // rows, then clears the one-shot flag.
                if (forceScrollToTop) {
                    listView.setSelection(0);
                    forceScrollToTop = false;
                }

                showContentView();
            } else {
                hideAllViews();
            }
        } else {
            showErrorView();
        }
    }

    /**
     * Shows channel rows, the shared ad view and the edit button from one list of
     * OverviewModel.Channel items, chosen by rowType.
     */
    class WhatsOnDataAdapter extends ArrayAdapter<OverviewModel.Channel> {

        private final LayoutInflater layoutInflater;

        WhatsOnDataAdapter(Context context) {
            super(context, R.layout.list_channel_three_items);
            this.layoutInflater = getActivity().getLayoutInflater();
        }

        /**
         * One view type per RowType, with the ordinal as the type id, so ListView hands getView
         * only recycled views of the same row type.
         */
        @Override
        public int getViewTypeCount() {
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).rowType.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OverviewModel.Channel item = getItem(position);
            if (item == null) {
                return convertView;
            }

            // Returns the same adRow each time and requests the ad only when the view is first
            // created.
            if (item.rowType == RowType.INLINE_AD) {
                if (adRow == null) {
                    adRow = layoutInflater.inflate(R.layout.ad_panorama, parent, false);
                    AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
                }
                Logger.v("Showing INLINE_AD");
                return adRow;
            }
            // Inflated anew on each call; convertView is not reused for this row.
            if (item.rowType == RowType.EDIT_BUTTON) {
                return layoutInflater.inflate(R.layout.list_row_edit_channels_btn, parent, false);
            }

            ChannelsViewHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = layoutInflater.inflate(R.layout.list_channel_three_items, parent, false);
                holder = new ChannelsViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChannelsViewHolder) convertView.getTag();
            }

            Picasso.get().load(item.channelIconUrl).error(R.drawable.ic_channel_default).into(holder.channelIcon);
            // The number label is hidden when the first number is missing, empty or "0".
            if (item.channelNumbers.isEmpty() || item.channelNumbers.get(0).equals("") || item.channelNumbers.get(0).equals("0")) {
                holder.channelNumber.setVisibility(View.GONE);
            } else {
                holder.channelNumber.setText(item.channelNumbers.get(0));
                holder.channelNumber.setVisibility(View.VISIBLE);
            }

            // Up to three broadcasts are bound; any beyond the third are not shown.
            boolean hasFirstRow = item.broadcasts.size() >= 1;
            if (hasFirstRow) {
                holder.firstRow.bindData(item.broadcasts.get(0));
            }

            boolean hasSecondRow = item.broadcasts.size() >= 2;
            if (hasSecondRow) {
                holder.secondRow.bindData(item.broadcasts.get(1));
            }

            boolean hasThirdRow = item.broadcasts.size() >= 3;
            if (hasThirdRow) {
                holder.thirdRow.bindData(item.broadcasts.get(2));
            }

            // Recycled views keep earlier padding and visibility, so all three rows are reset here.
            // Only the last shown program gets the bottom padding.
            holder.firstRow.programContainer.setVisibility(hasFirstRow ? View.VISIBLE : View.GONE);
            if (hasThirdRow) {
                holder.firstRow.programContainer.setPadding(holder.firstRow.programContainer.getPaddingLeft(), holder.firstRow.programContainer.getPaddingTop(), holder.firstRow.programContainer.getPaddingRight(), 0);
                holder.secondRow.programContainer.setPadding(holder.secondRow.programContainer.getPaddingLeft(), holder.secondRow.programContainer.getPaddingTop(), holder.secondRow.programContainer.getPaddingRight(), 0);
                holder.thirdRow.programContainer.setPadding(holder.thirdRow.programContainer.getPaddingLeft(), holder.thirdRow.programContainer.getPaddingTop(), holder.thirdRow.programContainer.getPaddingRight(), lastProgramBottomPadding);

                holder.secondRow.programContainer.setVisibility(View.VISIBLE);
                holder.thirdRow.programContainer.setVisibility(View.VISIBLE);
            } else if (hasSecondRow) {
                holder.firstRow.programContainer.setPadding(holder.firstRow.programContainer.getPaddingLeft(), holder.firstRow.programContainer.getPaddingTop(), holder.firstRow.programContainer.getPaddingRight(), 0);
                holder.secondRow.programContainer.setPadding(holder.secondRow.programContainer.getPaddingLeft(), holder.secondRow.programContainer.getPaddingTop(), holder.secondRow.programContainer.getPaddingRight(), lastProgramBottomPadding);

                holder.secondRow.programContainer.setVisibility(View.VISIBLE);
                holder.thirdRow.programContainer.setVisibility(View.GONE);
            } else {
                holder.firstRow.programContainer.setPadding(holder.firstRow.programContainer.getPaddingLeft(), holder.firstRow.programContainer.getPaddingTop(), holder.firstRow.programContainer.getPaddingRight(), lastProgramBottomPadding);
                holder.secondRow.programContainer.setVisibility(View.GONE);
                holder.thirdRow.programContainer.setVisibility(View.GONE);
            }

            // The last position gets baseline bottom padding, the first gets baseline top padding
            // and the rest half-margin top padding. A single-row list takes the last-position
            // case.
            if (position == getCount() - 1) {
                convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), marginBaseline);
            } else if (position == 0) {
                convertView.setPadding(convertView.getPaddingLeft(), marginBaseline, convertView.getPaddingRight(), 0);
            } else {
                convertView.setPadding(convertView.getPaddingLeft(), marginHalf, convertView.getPaddingRight(), 0);
            }

            return convertView;
        }
    }

    /**
     * Built once per inflated channel row and stored as its tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ChannelsViewHolder {
        public ImageView channelIcon;
        public TextView channelNumber;
        public Program firstRow;
        public Program secondRow;
        public Program thirdRow;

        public ChannelsViewHolder(View view) {
            channelIcon = view.findViewById(R.id.channel_icon);
            channelNumber = view.findViewById(R.id.channel_container_name);

            firstRow = new Program(view.findViewById(R.id.overview_row_1));
            secondRow = new Program(view.findViewById(R.id.overview_row_2));
            thirdRow = new Program(view.findViewById(R.id.overview_row_3));
        }

    }

    /**
     * Wraps one broadcast line of a channel row. bindData restyles every field on each call
     * because the views are recycled.
     */
    private class Program {
        public View programContainer;
        public TextView time;
        public TextView title;
        public View progressBackground;
        public View typeColorBar;
        public TextView meta;
        public TextView imdb;

        public Program(View programContainer) {
            this.programContainer = programContainer;
            time = programContainer.findViewById(R.id.overview_row_time);
            // In 12-hour mode the time column is widened to fit the am/pm suffix and
            // right-aligned, matching the width taken from maxWidthProgress.
            if (!TimeHelper.isUsing24HourClock()) {
                time.setLayoutParams(new RelativeLayout.LayoutParams(widthTimeFor12hDisplay, ViewGroup.LayoutParams.WRAP_CONTENT));
                time.setGravity(Gravity.RIGHT);
            }
            title = programContainer.findViewById(R.id.overview_row_title);
            title.setCompoundDrawablePadding(marginHalf);
            progressBackground = programContainer.findViewById(R.id.overview_row_progress);
            typeColorBar = programContainer.findViewById(R.id.overview_row_bar);
            meta = programContainer.findViewById(R.id.overview_row_meta);
            imdb = programContainer.findViewById(R.id.overview_row_imdb);
        } //endof Constructor

        void bindData(OverviewModel.Broadcast broadcast) {

            String timeStr = TimeHelper.format(broadcast.programStartTimeInMs, TimeHelper.Format.ONLY_TIME);

            // A trailing am/pm is drawn top-aligned and scaled through the span over its last two
            // characters. For "9:30 PM" the span covers indices 5 to 7; a 24-hour string is set as
            // plain text.
            if (timeStr.toLowerCase().endsWith("am") || timeStr.toLowerCase().endsWith("pm")) {
                SpannableString styledTime = new SpannableString(timeStr);
                styledTime.setSpan(new TopAlignSuperscriptSpan(1.35f, 0.22f), timeStr.length()-2, timeStr.length(), 0); // length()-2 is the start of the suffix am|pm
                time.setText(styledTime);
            } else {
                time.setText(timeStr);
            }
            title.setText(broadcast.programTitle);

            typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(broadcast.programType));

            // isNew, isLive
            if (broadcast.isLive) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconLive, null);
            } else if (broadcast.isNew) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconNew, null);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // intro
            if (broadcast.intro != null && !broadcast.intro.isEmpty()) {
                meta.setText(broadcast.intro);
                meta.setVisibility(View.VISIBLE);
            } else {
                meta.setVisibility(View.GONE);
            }

            // imdbRating
            if (broadcast.imdbRating != null && broadcast.imdbRating > 0) {
                imdb.setText(broadcast.imdbRating.toString());
                imdb.setVisibility(View.VISIBLE);
            } else {
                imdb.setVisibility(View.GONE);
            }

            // Style if broadcast has started or not
            long refTime = System.currentTimeMillis();
            // Three states: started (start < now < end), ended (end < now) and upcoming. A
            // broadcast starting or ending exactly now falls through to the upcoming styling.
            if (broadcast.programStartTimeInMs < refTime && broadcast.programEndTimeInMs > refTime) {
                // Has started
                time.setTextColor(textColorActiveProgram);
                time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeActiveProgram);
                title.setTextColor(textColorActiveProgram);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeActiveProgram);
                title.setTypeface(null, Typeface.BOLD);

                // In this branch end > start, so totalMs is positive. The elapsed fraction is
                // clamped to 0..1 and scales maxWidthProgress. For example, 15 minutes into a
                // 60-minute show gives 0.25, and 0.25 × 880 = 220 px.
                long totalMs = broadcast.programEndTimeInMs - broadcast.programStartTimeInMs;
                long currentMs = refTime - broadcast.programStartTimeInMs;
                double progressOfTotal = currentMs / (totalMs * 1.0);
                if (progressOfTotal > 1) {
                    progressOfTotal = 1;
                } else if (progressOfTotal < 0) {
                    progressOfTotal = 0;
                }
                // Before the bar is tinted with the light type colour, mutate() gives this view
                // its own drawable state, so the colour doesn't spread to other rows sharing the
                // drawable.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBackground.getLayoutParams();
                params.width = (int) (maxWidthProgress * progressOfTotal);
                progressBackground.setLayoutParams(params);
                progressBackground.setVisibility(View.VISIBLE);
                ((GradientDrawable) progressBackground.getBackground().mutate()).setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramTypeColorLight(broadcast.programType)));
            } else if (broadcast.programEndTimeInMs < refTime) {
                // Ended and upcoming rows reset size, weight and progress bar visibility, which a
                // recycled row may still carry from an active broadcast.
                time.setTextColor(textColorEndedProgram);
                time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);
                title.setTextColor(textColorEndedProgram);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);
                title.setTypeface(null, Typeface.NORMAL);
                progressBackground.setVisibility(View.GONE);
            } else {
                time.setTextColor(textColorFutureProgram);
                time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);
                title.setTextColor(textColorFutureProgram);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);
                title.setTypeface(null, Typeface.NORMAL);
                progressBackground.setVisibility(View.GONE);
            }

        }
    }

}
