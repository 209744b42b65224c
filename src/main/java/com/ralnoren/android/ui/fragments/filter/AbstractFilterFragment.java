/*
 * Shows one day's broadcasts for a single program category in a list with a day picker, an inline
 * ad row and a per-row live progress bar. A subclass must set `type` before onCreateView runs,
 * which then sets up the action bar, the adapter, the day picker and the click handlers. On resume
 * and on each new day, refreshData cancels pending broadcast requests and fetches that day's
 * range; its callback narrows the model by filter type, stores it and calls updateUI. updateUI
 * drops ended programs, fills the adapter and inserts one ad row, which FilterDataAdapter renders.
 * A row click pushes a program pager and remembers the broadcast so the next load can place the ad
 * row just below it.
 */
package com.ralnoren.android.ui.fragments.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.DataCache;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.TimePickerListView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List fragment whose rows are FilterModel.Broadcast items; ad rows are Broadcast objects marked
 * RowType.INLINE_AD rather than a separate type.
 */
public class AbstractFilterFragment
    extends AbstractListViewFragment<TimePickerListView, AbstractFilterFragment.FilterDataAdapter> {

  /**
   * Lowest adapter index the ad row may take, so at least three broadcasts come before it when the
   * list is long enough.
   */
  private static final int ROWS_BEFORE_FIRST_AD_POSITION = 3;

  /**
   * Must be set by a subclass constructor; onCreateView throws IllegalStateException while it is
   * null.
   */
  protected FilterType type;
  /**
   * One shared ad view, inflated lazily by the adapter and returned for every ad row; it stays
   * null until the first ad row is drawn, and it is what requestOrRefreshMrec is handed.
   */
  protected View adRow;
  /**
   * Defaults to the filter page layout in the constructor; a subclass can replace it before
   * onCreateView reads it.
   */
  protected int layoutFile;
  /**
   * Latest fetched data; the error callback sets it to null, which makes updateUI show the error
   * view.
   */
  private FilterModel model = null;
  /**
   * Static because the static ViewHolder reads it; both margins are filled in onCreateView, so
   * rows must not be built before that.
   */
  private static int marginHalf;
  private static int marginBaseline;
  /**
   * Day offset from the day picker, cast to int for TimeHelper and setSelectedTimeIndex; 0 is the
   * day the picker starts on.
   */
  private long currentlySelectedDay = 0L;
  private View emptyView;
  private Drawable iconNew;
  private Drawable iconLive;
  /**
   * Broadcast last opened from the list, matched by programId and programStart on the next load to
   * position the ad row, then cleared.
   */
  private FilterModel.Broadcast scrollDownToItem;

  public AbstractFilterFragment() {
    layoutFile = R.layout.fragment_page_filter;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState, layoutFile);

    // The type check runs before the null-view check, so a missing type fails even when no view is
    // inflated.
    if (type == null) {
      throw new IllegalStateException("Type not set - are you setting type in the constructor?");
    }

    if (view == null)
      return null;

    // Set action bar title
    final Resources resources = getResources();
    final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setActionBarShowTitle(actionBar, true);
      actionBar.setTitle(UiHelper.getProgramTypeMenuString(resources, type));
      actionBar.setSubtitle(null);
    }

    // Set custom ListAdapter
    setDataAdapter(new FilterDataAdapter(getActivity().getApplicationContext()));

    // Margins
    marginHalf = resources.getDimensionPixelSize(R.dimen.margin_half);
    marginBaseline = resources.getDimensionPixelSize(R.dimen.margin_baseline);

    // Icons
    iconNew = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_new);
    iconLive = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_live);

    // Empty view
    emptyView = view.findViewById(R.id.empty_view);

    // Set context menu creator
    listView.setOnCreateContextMenuListener((menu, v, menuInfo) -> menu.add(CONTEXT_MENU.FILTER_PAGE.ordinal(), 0, 0,
                                                                            R.string.activity_context_reminder));
    // Set day picker onClick
    listView.setOnClickListener(v -> {
      // The tag must be a non-null Long; comparing it with the primitive long unboxes it, so this
      // is a numeric comparison and a null tag would throw.
      final Long pickedDay = (Long) v.getTag();
      if (pickedDay != currentlySelectedDay) {
        currentlySelectedDay = pickedDay;
        // Jumps back to the top before reloading so the new day does not open at the old scroll
        // offset; the ad is refreshed along with the data.
        listView.setSelection(0);
        refreshData();
        AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
      }
    });
    // Re-highlights the stored day when the view is recreated, for example after returning from a
    // pushed fragment.
    listView.setSelectedTimeIndex((int) currentlySelectedDay);

    // Set OnItemClick listener
    listView.setOnItemClickListener((parent, itemView, position, id) -> {
      FilterModel.Broadcast currentBroadcast = (FilterModel.Broadcast) parent.getItemAtPosition(position);
      if (currentBroadcast == null)
        return;

      // Ad rows open nothing; only the click is logged.
      if (currentBroadcast.rowType == RowType.INLINE_AD) {
        Logger.i("AbstractFilterFragment :: onItemClick :: clicked on a ad.");
        return;
      }

      // Rebuilds a ProgramModel for every broadcast row, skipping ads, so the pager can swipe
      // through the whole day. Duration is in whole minutes: a 5,400,000 ms span gives 90.
      ArrayList<ProgramModel> programs = new ArrayList<>();
      int clickedIndex = 0;
      final int count = dataAdapter.getCount();
      for (int i = 0; i < count; i++) {
        FilterModel.Broadcast broadcast = dataAdapter.getItem(i);
        if (broadcast == null || broadcast.rowType == RowType.INLINE_AD) {
          continue;
        }
        final ProgramModel program = new ProgramModel();
        program.programId = broadcast.programId;
        program.programType = type.getTypeInt();
        program.programStart = broadcast.programStart;
        program.programEnd = broadcast.programEnd;
        program.programDuration = (int) ((broadcast.programEnd - broadcast.programStart) / 1000.0 / 60.0);
        program.programIsLive = broadcast.programIsLive;
        program.programIsNew = broadcast.programIsNew;
        program.media.addAll(broadcast.media);
        program.channels.addAll(broadcast.channels);
        program.programTitle = broadcast.programTitle;
        program.genre = broadcast.genres;
        programs.add(program);
      }
      // Adapter positions include the ad row, so the clicked index is found again by start time
      // and id in the ad-free list; it stays 0 if nothing matches.
      for (int i = 0; i < programs.size(); i++) {
        ProgramModel program = programs.get(i);
        if (program.programStart == currentBroadcast.programStart && program.programId.equals(currentBroadcast.programId)) {
          clickedIndex = i;
          break;
        }
      }

      // Kept so that on return updateUI inserts the ad two rows below this program rather than at
      // the top.
      scrollDownToItem = currentBroadcast;

      ProgramPageFragment fragment = new ProgramPageFragment();

      Bundle bundle = new Bundle();
      bundle.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, clickedIndex);
      bundle.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programs);
      fragment.initWithBundle(bundle);

      getOnFragmentChangeListener().pushFragment(fragment, null, true);
    });

    setHasOptionsMenu(true);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Rebuilds the day buttons on every resume before reloading data and refreshing the ad.
    listView.recreateTimePickerButtons();

    refreshData();
    AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Matches the single item added by the context menu listener in onCreateView: the FILTER_PAGE
    // group and item id 0.
    if (item.getGroupId() == CONTEXT_MENU.FILTER_PAGE.ordinal() && item.getItemId() == 0) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // The list position is shifted down by one to get the adapter index, so the first adapter
      // item is expected at list position 1.
      FilterModel.Broadcast broadcast = dataAdapter.getItem(info.position - 1);
      if (broadcast != null && broadcast.rowType != RowType.INLINE_AD) {
        // The notification item carries the category's type int; the dialog callback runs only
        // when the user confirms a reminder.
        final NotificationItem notificationItem = broadcast.getNotificationItem(type.getTypeInt());
        NotificationsHelper.showRemindersDialog(getActivity(), notificationItem, v -> {
          // Track button click
          AnalyticsHelper.trackEvent(getActivity(),
                                     "UserAddedToReminders",
                                     "LongPressFilterPage",
                                     String.format("%s (%s)", notificationItem.title, notificationItem.programId), null
          );

          // Add program to watchlist in api
          ApiUserFacade.getInstance().user.addToWatchlist(
              notificationItem.programId,
              notificationItem.timeOfProgramStart / 1000L,
              (notificationItem.timeOfProgramStart - notificationItem.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS) / 1000L,
              ApiUserFacade.getInstance().getUser().getCurrentDeviceId(),
              -1
          );
        });
      }
      // The event counts as handled even when the row was an ad or missing and no dialog opened.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The shared fragment menu is inflated here; search is made visible and the profile item opens
    // the right navigation drawer.
    inflater.inflate(R.menu.menu_fragment, menu);

    MenuItem searchIcon = menu.findItem(R.id.menu_search);
    if (searchIcon != null) {
      searchIcon.setVisible(true);
    }

    MenuItem profileIcon = menu.findItem(R.id.menu_profile);
    profileIcon.setOnMenuItemClickListener(item -> {
      getOnFragmentChangeListener().toggleRightNavigationDrawer();
      return true;
    });
  }

  @Override
  protected void refreshData() {
    // Any earlier empty state is hidden while the loading view is shown.
    emptyView.setVisibility(View.GONE);
    showLoadingView();

    // Only the movie top list asks the API for "top"; every other type, including MOVIES, asks for
    // "all".
    final String displayType = type == FilterType.MOVIES_TOP_LIST ? "top" : "all";

    // Cancels every broadcast request in flight, so only the request for the current day is left
    // to deliver a response.
    ApiFacade.getInstance().broadcast.cancelAll();
    // The type int is sent as a string. The window runs from the start of the selected day to one
    // millisecond before the value getEndOfDayInMs returns.
    ApiFacade.getInstance().broadcast.getFilterBroadcasts(
        getActivity(),
        "" + type.getTypeInt(),
        displayType,
        ApiUserFacade.getInstance().getUser().getProviderId(),
        TimeHelper.getStartOfDayInMs((int) currentlySelectedDay),
        TimeHelper.getEndOfDayInMs((int) currentlySelectedDay) - 1,
        model -> {
          // The response can arrive after the fragment is detached, in which case it is dropped.
          if (!isAdded())
            return;

          // The three variant types share a type int with their base type and differ only in this
          // client-side narrowing.
          if (type == FilterType.MOVIES_TOP_LIST) {
            model.removeEndedBroadcasts();
          } else if (type == FilterType.SPORTS_ONLY_LIVE) {
            model.filterLiveSportsEvents();
          } else if (type == FilterType.SERIES_ONLY_NEW) {
            model.filterNewEpisodes();
          }

          // The model is stored and the attempt is marked done before updateUI, which reads both.
          this.model = model;
          this.didTryToDownload = true;
          updateUI();
        },
        volleyError -> {
          if (getActivity() == null)
            return;

          if (!isAdded())
            return;

          // A null model makes updateUI show the error view instead of content.
          model = null;
          this.didTryToDownload = true;
          updateUI();
        }
    );
  }

  @Override
  protected void updateUI() {
    // Returns early when the inherited check says the UI should not be updated now.
    if (!shouldUpdateUI())
      return;

    if (model != null) {
      emptyView.setVisibility(View.GONE);
      dataAdapter.clear();
      if (!model.broadcasts.isEmpty()) {
        // Delete ended programs
        final Iterator<FilterModel.Broadcast> iterator = model.broadcasts.iterator();
        final long currentTimeInMs = System.currentTimeMillis();
        while (iterator.hasNext()) {
          if (currentTimeInMs > iterator.next().programEnd) {
            iterator.remove();
          }
        }

        // Add items to adapter
        int scrollDownItemIndex = -1;
        int i = 0;
        final int size = model.broadcasts.size();
        for (; i < size; i++) {
          FilterModel.Broadcast item = model.broadcasts.get(i);
          if (scrollDownToItem != null && scrollDownToItem.programId.equals(item.programId)
              && scrollDownToItem.programStart == item.programStart) {
            scrollDownItemIndex = i;
          }
          dataAdapter.add(item);
        }
        scrollDownToItem = null;

        if (AdsManager.getInstance().areAdsEnabled()) {
          // Insert ad row (MREC) into list
          int adRowIndex = ROWS_BEFORE_FIRST_AD_POSITION;
          if (scrollDownItemIndex > -1) {
            adRowIndex = scrollDownItemIndex + 2;
          } else if (listView.getLastVisiblePosition() > 1) {
            adRowIndex = listView.getFirstVisiblePosition() + 2;
          }
          if (adRowIndex < ROWS_BEFORE_FIRST_AD_POSITION) {
            adRowIndex = ROWS_BEFORE_FIRST_AD_POSITION;
          }

          final FilterModel.Broadcast broadcast = new FilterModel.Broadcast();
          broadcast.rowType = RowType.INLINE_AD;
          // When the list is shorter than the chosen index the ad is appended; an index equal to
          // the count also lands at the end.
          if (adRowIndex > dataAdapter.getCount()) {
            dataAdapter.add(broadcast);
          } else {
            dataAdapter.insert(broadcast, adRowIndex);
          }
        }

        dataAdapter.notifyDataSetChanged();

        showContentView();
      } else {
        // All programs in this list may have ended
        // Dispatch a touch event to the list view
        try {
          // A synthetic ACTION_MOVE at (0,0) is sent to the list and any IndexOutOfBoundsException
          // it raises is ignored; all views are then hidden and only the empty view is shown.
          MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
          listView.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
        }
        hideAllViews();
        emptyView.setVisibility(View.VISIBLE);
      }
    } else {
      showErrorView();
    }
  }

  /**
   * 100 is the type int shared by MOVIES and MOVIES_TOP_LIST, so both show posters.
   */
  private boolean programTypeHasPosterImage() {
    return type.getTypeInt() == 100; // Movies
  }

  /**
   * These four types get extra bottom padding on the last row in getView.
   */
  private boolean hasFab() {
    return type == FilterType.SPORTS_ONLY_LIVE
        || type == FilterType.SPORTS
        || type == FilterType.SERIES_ONLY_NEW
        || type == FilterType.SERIES;
  }

  /**
   * Builds broadcast rows and the shared ad row. Labels, sizes, colours and the placeholder are
   * resolved once in the constructor.
   */
  public class FilterDataAdapter extends ArrayAdapter<FilterModel.Broadcast> {

    private final LayoutInflater layoutInflater;
    private final String labelEpisode;
    private final String labelSeason;
    private final String labelOn;
    private final int posterHeight;
    private final int fanartHeight;
    /**
     * Full width of the progress bar: screen width minus the baseline margin minus the poster
     * width. For example, 1080 − 48 − 240 gives 792 px.
     */
    private int maxWidthProgress;
    private final Bitmap placeholderBitmap;
    private final BitmapDrawable placeholderDrawable;
    private final int imdbDefaultColor;
    private final int imdbGoodMovieColor;

    FilterDataAdapter(Context context) {
      super(context, R.layout.list_filter_row);
      layoutInflater = getActivity().getLayoutInflater();

      Resources resources = getResources();

      labelEpisode = resources.getString(R.string.list_rows_episode);
      labelSeason = resources.getString(R.string.list_rows_season);
      labelOn = resources.getString(R.string.list_rows_connecting_word);

      posterHeight = resources.getDimensionPixelSize(R.dimen.filter_image_poster_height);
      fanartHeight = resources.getDimensionPixelSize(R.dimen.filter_image_fanart_height);

      DisplayMetrics displaymetrics = resources.getDisplayMetrics();
      maxWidthProgress = displaymetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.margin_baseline);
      maxWidthProgress -= resources.getDimensionPixelSize(R.dimen.filter_image_poster_width);

      // Placeholder image setup
      placeholderBitmap =
          DataCache.getStaticImage("covers/small_placeholder_program_image@2x.png", getActivity().getAssets());
      // Wraps the placeholder bitmap so Picasso can show it while a poster loads.
      placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);

      imdbDefaultColor = ContextCompat.getColor(getContext(), R.color.text_imdb_default);
      imdbGoodMovieColor = ContextCompat.getColor(getContext(), R.color.text_imdb_good_movie);
    }

    /**
     * One view type per RowType, so the ListView never hands a program row's recycled view to an
     * ad row or the reverse.
     */
    @Override
    public int getViewTypeCount() {
      return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
      // The ordinal is always below getViewTypeCount because that count is
      // RowType.values().length.
      return getItem(position).rowType.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Get current item
      FilterModel.Broadcast item = getItem(position);
      // Ad rows ignore convertView and always return the single adRow; an ad is only requested
      // when that view is first inflated.
      if (item == null || item.rowType == RowType.INLINE_AD) {
        if (adRow == null) {
          adRow = layoutInflater.inflate(R.layout.ad_panorama, null);
          AdsManager.getInstance().requestOrRefreshMrec(getActivity(), adRow);
        }
        return adRow;
      }

      // Get current row viewHolder
      ViewHolder rowViewHolder;
      View rowView;
      // A view without a ViewHolder tag is not reused, and a fresh row is inflated instead.
      if (convertView == null || convertView.getTag() == null) {
        rowView = layoutInflater.inflate(R.layout.list_filter_row, null);
        rowViewHolder = new ViewHolder(rowView);

        // Set color bar
        rowViewHolder.colorBar.setBackgroundResource(UiHelper.getProgramTypeColor(type.getTypeInt()));

        // Set progress bar color
        GradientDrawable shape = (GradientDrawable) rowViewHolder.colorProgress.getBackground();
        shape.setColor(ContextCompat.getColor(getContext(),
                                              UiHelper.getProgramTypeColorLight(type.getTypeInt())
        ));

        // View heights
        ViewGroup.LayoutParams layoutParamsColorBar = rowViewHolder.colorBar.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsColorProgress = rowViewHolder.colorProgress.getLayoutParams();
        if (programTypeHasPosterImage()) {
          layoutParamsColorBar.height = posterHeight;
          layoutParamsColorProgress.height = posterHeight;
        } else {
          layoutParamsColorBar.height = fanartHeight;
          layoutParamsColorProgress.height = fanartHeight;
        }
        rowViewHolder.colorBar.setLayoutParams(layoutParamsColorBar);
        rowViewHolder.colorProgress.setLayoutParams(layoutParamsColorProgress);

        rowView.setTag(rowViewHolder);

      } else {
        rowView = convertView;
        rowViewHolder = (ViewHolder) convertView.getTag();
      }

      // Color bar time
      long now = System.currentTimeMillis();
      // Only a program airing now shows the bars. Width is the elapsed share: 900,000 ms into a
      // 3,600,000 ms program gives 0.25, or 198 px of a 792 px maximum.
      if (item.programStart < now && item.programEnd > now) {
        rowViewHolder.colorBar.setVisibility(View.VISIBLE);
        rowViewHolder.colorProgress.setVisibility(View.VISIBLE);

        // Set color progress bar time
        final long duration = item.programEnd - item.programStart;
        final double elapsedFraction = (now - item.programStart) / (duration * 1.0);
        // Clamps the fraction to the 0–1 range.
        final double clampedFraction =
            elapsedFraction > 1.0 ? 1.0d : elapsedFraction < 0.0d ? 0.0d : elapsedFraction;

        RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams) rowViewHolder.colorProgress.getLayoutParams();
        layoutParams.width = (int) (maxWidthProgress * clampedFraction);
        rowViewHolder.colorProgress.setLayoutParams(layoutParams);
      } else {
        rowViewHolder.colorBar.setVisibility(View.INVISIBLE);
        rowViewHolder.colorProgress.setVisibility(View.INVISIBLE);
      }

      // Cover / poster
      rowViewHolder.programImagePoster.setVisibility(View.GONE);
      rowViewHolder.programImageArt.setVisibility(View.GONE);

      // Movies use a poster
      if (programTypeHasPosterImage()) {
        ProgramMedia mediaItem = item.getMediaByType(ProgramMedia.MediaType.POSTER);
        // With no usable URL, any pending load for this recycled view is cancelled so it cannot
        // overwrite the placeholder set next.
        if (mediaItem != null && mediaItem.mediaUrl != null && !mediaItem.mediaUrl.equals("")) {
          Picasso.get()
              .load(mediaItem.mediaUrl)
              .placeholder(placeholderDrawable)
              .into(rowViewHolder.programImagePoster);
        } else {
          Picasso.get().cancelRequest(rowViewHolder.programImagePoster);
          rowViewHolder.programImagePoster.setImageBitmap(placeholderBitmap);
        }
        rowViewHolder.programImagePoster.setVisibility(View.VISIBLE);
      } else {
        // All other programs use fanart
        ProgramMedia mediaItem = item.getMediaByType(ProgramMedia.MediaType.FANART);
        if (mediaItem != null && mediaItem.mediaUrl != null && !mediaItem.mediaUrl.equals("")) {
          // Fanart is resized to 120×120 and centre-cropped; a missing URL cancels any pending
          // load and clears the image.
          Picasso.get().load(mediaItem.mediaUrl).resize(120, 120).centerCrop().into(rowViewHolder.programImageArt);
        } else {
          Picasso.get().cancelRequest(rowViewHolder.programImageArt);
          rowViewHolder.programImageArt.setImageBitmap(null);
        }
        rowViewHolder.programImageArt.setVisibility(View.VISIBLE);
      }

      // Title
      rowViewHolder.title.setText(item.programTitle);

      // Live/new icons
      if (item.programIsLive) {
        rowViewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconLive, null);
      } else if (item.programIsNew) {
        rowViewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconNew, null);
      } else {
        rowViewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      }

      // Time & channel
      String startTime = TimeHelper.format(item.programStart, TimeHelper.Format.ONLY_TIME);
      String endTime = TimeHelper.format(item.programEnd, TimeHelper.Format.ONLY_TIME);
      // For 12-hour times, the last two characters (am/pm) of both start and end become
      // superscript. The end time is assumed to use the same format.
      if (startTime.toLowerCase().endsWith("am") || startTime.toLowerCase().endsWith("pm")) {
        final SpannableString start = new SpannableString(startTime);
        start.setSpan(new TopAlignSuperscriptSpan(1.35f, 0.22f), startTime.length() - 2, startTime.length(), 0);

        final SpannableString end = new SpannableString(endTime);
        end.setSpan(new TopAlignSuperscriptSpan(1.35f, 0.22f), endTime.length() - 2, endTime.length(), 0);

        rowViewHolder.time.setText(TextUtils.concat(start, " - ", end, " ", labelOn, " ", item.getChannels()));
      } else {
        final String timeString = String.format("%s - %s %s %s", startTime, endTime, labelOn, item.getChannels());
        rowViewHolder.time.setText(timeString);
      }

      // Meta
      rowViewHolder.meta.setText(item.genreNames());
      // The meta line is hidden when the genre text is empty; the rating or episode branch below
      // may show it again.
      if (rowViewHolder.meta.getText().equals("")) {
        rowViewHolder.meta.setVisibility(View.GONE);
      } else {
        rowViewHolder.meta.setVisibility(View.VISIBLE);
      }

      // IMDB rating
      rowViewHolder.imdbContainer.setVisibility(View.GONE);
      // A rating of 0 or none leaves the IMDb block hidden. Scores of 7.0 and above use the
      // good-movie colour, so 6.9 stays default.
      if (type.getTypeInt() == 100) { // Movies
        ProgramRating rating = item.getRatingBySource(ProgramRating.RatingType.IMDB);
        if (rating != null && rating.ratingScore > 0.0) {
          rowViewHolder.imdbRating.setText(rating.getRatingScore());
          rowViewHolder.imdbContainer.setVisibility(View.VISIBLE);

          if (rating.ratingScore >= 7.0) {
            rowViewHolder.imdbRating.setTextColor(imdbGoodMovieColor);
            rowViewHolder.imdbLabel.setBackgroundColor(imdbGoodMovieColor);
          } else {
            rowViewHolder.imdbRating.setTextColor(imdbDefaultColor);
            rowViewHolder.imdbLabel.setBackgroundColor(imdbDefaultColor);
          }
        }
      } else if (item.programEpisodeNumber > 0) { // TV series
        String metaString = labelEpisode + " " + item.programEpisodeNumber;
        if (item.programEpisodeSeason > 0) {
          metaString = labelSeason + " " + item.programEpisodeSeason + " - " + metaString;
        }
        rowViewHolder.meta.setText(metaString);
        rowViewHolder.meta.setVisibility(View.VISIBLE);
      }

      // List margins
      if (position == getCount() - 1) {
        rowView.setPadding(
            rowView.getPaddingLeft(),
            rowView.getPaddingTop(),
            rowView.getPaddingRight(),
            marginBaseline
        );
      } else if (position == 0) {
        rowView.setPadding(rowView.getPaddingLeft(), marginBaseline, rowView.getPaddingRight(), 0);
      } else {
        rowView.setPadding(rowView.getPaddingLeft(), marginHalf, rowView.getPaddingRight(), 0);
      }

      // Add bottom space for FAB
      if (hasFab() && position == getCount() - 1) {
        rowView.setPadding(
            rowView.getPaddingLeft(),
            rowView.getPaddingTop(),
            rowView.getPaddingRight(),
            marginBaseline * 10
        );
      }

      return rowView;
    }
  }

  /**
   * Caches the row's child views so a recycled row skips findViewById; it reads the static
   * marginHalf set in onCreateView.
   */
  private static class ViewHolder {
    ImageView programImagePoster;
    ImageView programImageArt;
    TextView title;
    TextView time;
    TextView meta;
    View colorBar;
    View colorProgress;
    View imdbContainer;
    TextView imdbRating;
    TextView imdbLabel;

    ViewHolder(View view) {
      programImagePoster = view.findViewById(R.id.program_image_poster);
      programImageArt = view.findViewById(R.id.program_image_art);

      title = view.findViewById(R.id.program_title);
      title.setCompoundDrawablePadding(marginHalf);

      time = view.findViewById(R.id.program_time);
      meta = view.findViewById(R.id.program_meta);
      colorBar = view.findViewById(R.id.program_row_bar);
      colorProgress = view.findViewById(R.id.program_row_progress);
      imdbContainer = view.findViewById(R.id.program_imdb_container);
      imdbRating = view.findViewById(R.id.program_imdb_rating);
      imdbLabel = view.findViewById(R.id.program_imdb_label);
    }
  }

  /**
   * Paired constants share a type int; MOVIES_TOP_LIST, SPORTS_ONLY_LIVE and SERIES_ONLY_NEW
   * change only the request display type or the client-side filtering in refreshData.
   */
  public enum FilterType {
    MOVIES(100),
    MOVIES_TOP_LIST(100),

    SPORTS(200),
    SPORTS_ONLY_LIVE(200),

    SERIES(300),
    SERIES_ONLY_NEW(300),

    REALITY(400),
    DOCS(500),
    ENTERTAINMENT(600),
    KIDS(700),
    ADULT(800),

    OTHER(900);

    /**
     * The numeric category sent to the API and used for colours, notification items and the movie
     * checks.
     */
    private final int typeAsInt;

    FilterType(int typeAsInt) {
      this.typeAsInt = typeAsInt;
    }

    public int getTypeInt() {
      return typeAsInt;
    }
  }
}
