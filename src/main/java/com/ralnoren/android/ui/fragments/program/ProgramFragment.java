/*
 * Shows one broadcast's detail page. newInstance stores the requested program, onCreateView wires
 * the reminder, follow, share and series controls, and onResume calls refreshData, which fetches
 * program info and broadcasts in parallel and merges both into the program field. Each data path
 * ends in updateUI, which fills titles, description, cast, ratings, times and image and then calls
 * recalculateEndAndProgress. A minute-aligned Timer also calls recalculateEndAndProgress through a
 * main-thread Handler to move the progress bar and end-time text until onPause cancels it. The
 * reminder and follow controls write choices through ApiUserFacade and NotificationsHelper, and
 * updateReminderButton and updateFollowButton mirror that state back.
 */
package com.ralnoren.android.ui.fragments.program;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramPerson;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.model.broadcast.program.ProgramURL;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.ui.util.ProgramHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.LoadingImageView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ProgramFragment extends AbstractBaseFragment {

    /**
     * Milliseconds for expanding the recurring-reminder options; collapsing uses UiHelper's own
     * timing.
     */
    private static final int EXPAND_ANIMATION_DURATION = 150;

    /**
     * Callback for a host that wants the merged program once the program-info response has been
     * applied; it is not called from the error path or the broadcasts response.
     */
    public interface ProgramUpdateListener {
        void programPageUpdated(ProgramModel program);
    }

    /**
     * The program the page was opened with; it supplies fallback values for anything the server
     * responses leave empty or zero.
     */
    private ProgramModel         requestedProgram;
    /**
     * The merged model that drives the UI; it stays null until a response arrives or, when the
     * request has no id, until refreshData copies requestedProgram into it.
     */
    private ProgramModel         program;
    private LoadingImageView     programImage;
    private View                 fragmentView;
    private Timer                liveUiTaskTimer;
    private RadioButton          remindersNew;
    private RadioButton          remindersAll;
    /**
     * True when the reminder icon shows as active; toggleReminderDialog reads it to choose between
     * removing the reminder and offering to add one.
     */
    private boolean              programHasAlert;
    private ImageButton          seriesButton;
    private ToggleButton         followButton;
    /**
     * Display width in pixels, used both as the progress bar's travel distance and to derive its
     * off-screen start.
     */
    private int                  screenWidth;
    /**
     * X offset where the next progress animation begins; it holds the last stop point so each
     * minute's animation continues from where the previous one ended.
     */
    private int                  progressStartPoint;
    private ImageButton          reminderButton;
    private View                 recurringReminderArea;
    private Switch               recurringReminderSwitch;
    private View                 recurringReminderOptions;
    /**
     * Set by the host; null means no one is told about updates.
     */
    public ProgramUpdateListener programUpdateListener;

    public ProgramFragment() {
    }

    /**
     * The program goes into the arguments Bundle as a Serializable so a fragment recreated by the
     * system can read it back in onCreate; the direct field assignment only covers the freshly
     * built instance.
     */
    public static ProgramFragment newInstance(ProgramModel requestedProgram) {
        ProgramFragment fragment = new ProgramFragment();
        Bundle          args = new Bundle();

        args.putSerializable("program_request", requestedProgram);
        fragment.setArguments(args);
        fragment.requestedProgram = requestedProgram;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        // Only measured when not yet set, so a width already held by this instance is kept.
        if (screenWidth <= 0) {
            screenWidth = resources.getDisplayMetrics().widthPixels;
        }
        // Negative full width places the bar completely off-screen to the left, meaning zero
        // progress; with a width of 1080 the start is -1080.
        progressStartPoint = -1 * screenWidth;

        // Re-read from the arguments so a recreated fragment has its program even though the
        // static factory was not called again.
        requestedProgram = (ProgramModel)getArguments().getSerializable("program_request");
        // A missing program or id is only logged; refreshData later dereferences requestedProgram,
        // so callers must pass a program.
        if (null == requestedProgram || null == requestedProgram.programId) {
            Logger.e("ProgramFragment :: onCreate :: ", new NullPointerException(
                    "requestedProgram or programId should not be null!"));
        }
        else {
            Logger.i("ProgramFragment :: onCreate :: " + requestedProgram.programId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent there is nothing to show, so no view or controls are created.
        if (null == container) {
            return null;
        }
        fragmentView = inflater.inflate(R.layout.fragment_program, container, false);
        // A new view has a hidden bar, so the next animation starts from the left again.
        progressStartPoint = -1 * screenWidth;
        programImage = fragmentView.findViewById(R.id.program_image);
        View reminderText = fragmentView.findViewById(R.id.program_reminders_text);
        recurringReminderArea = fragmentView.findViewById(R.id.program_reminders_area);
        recurringReminderOptions = fragmentView.findViewById(R.id.program_reminders_options);
        recurringReminderSwitch = fragmentView.findViewById(R.id.program_reminders_switch);
        remindersAll = fragmentView.findViewById(R.id.program_reminders_all);
        remindersNew = fragmentView.findViewById(R.id.program_reminders_new);

        // The recurring-reminder area stays hidden until updateUI decides the series is followable
        // and no rating is shown.
        recurringReminderArea.setVisibility(View.GONE);
        // Tapping the label flips the switch itself and then runs the same logic as the switch's
        // own click handler below.
        reminderText.setOnClickListener(view -> {
            recurringReminderSwitch.setChecked(!recurringReminderSwitch.isChecked());
            if (recurringReminderSwitch.isChecked()) {
                // Turning reminders on defaults to reminders for new episodes, which also implies
                // following, so the follow button and the "new" radio are checked to match.
                ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_ON);
                followButton.setChecked(true);
                remindersNew.setChecked(true);
                remindersAll.setChecked(false);
                UiHelper.expand(recurringReminderOptions, EXPAND_ANIMATION_DURATION);
            } else {
                // Turning reminders off stores ALL_OFF rather than unfollowing, so the series
                // stays followed without reminders.
                ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.ALL_OFF);
                UiHelper.collapse(recurringReminderOptions);
            }
        });
        // A Switch click listener runs after the checked state has changed, so isChecked already
        // reports the new value here.
        recurringReminderSwitch.setOnClickListener(view -> {
            if (recurringReminderSwitch.isChecked()) {
                ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_ON);
                followButton.setChecked(true);
                remindersNew.setChecked(true);
                remindersAll.setChecked(false);
                UiHelper.expand(recurringReminderOptions, EXPAND_ANIMATION_DURATION);
            } else {
                ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.ALL_OFF);
                UiHelper.collapse(recurringReminderOptions);
            }
        });
        fragmentView.findViewById(R.id.program_btn_share).setOnClickListener(view -> {
            if (program != null) {
                // The shared text is the program's permalink URL; nothing is sent while the
                // program is still loading.
                ProgramURL url = program.urlWithType("permalink");
                Intent shareIntent = new Intent();

                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, url.url);
                shareIntent.setType("text/plain");
                // A chooser with a null title lets the user pick which app receives the text.
                startActivity(Intent.createChooser(shareIntent, null));
            }
        });
        
        reminderButton = fragmentView.findViewById(R.id.program_btn_reminder);
        Resources resources = getResources();
        // Clicks before any data has loaded are ignored; toggleReminderDialog also guards against
        // a null program.
        reminderButton.setOnClickListener(view -> {
            if (program != null) {
                toggleReminderDialog();
            }
        });

        followButton = fragmentView.findViewById(R.id.program_btn_follow);
        followButton.setOnClickListener(view -> {
            // The button has already toggled when this runs; checking it follows the series with
            // reminders off (NEW_OFF).
            if (followButton.isChecked()) {
                ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_OFF);
            } else {
                // Unfollowing removes the series entry, so the reminder icon falls back to whether
                // this single broadcast still has a local notification, and the recurring switch
                // and options are reset.
                ApiUserFacade.getInstance().user.removeSeriesFromFollowed(program.programSeriesId);
                if (NotificationsHelper.broadcastHasAlert(getActivity().getApplicationContext(), program.programId,
                                                          program.programStart)) {
                    reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));
                } else {
                    reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark));
                }
                recurringReminderSwitch.setChecked(false);
                UiHelper.collapse(recurringReminderOptions);
            }
        });

        // Radio clicks only act on the button that became checked, storing reminders for new
        // episodes only.
        remindersNew.setOnClickListener( view -> {
            if (remindersNew.isChecked()) {
                ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_ON);
            }
        });

        // Selecting "all" stores reminders for every episode of the series (ALL_ON).
        remindersAll.setOnClickListener( view -> {
            if (remindersAll.isChecked()) {
                ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.ALL_ON);
            }
        });

        seriesButton = fragmentView.findViewById(R.id.program_btn_series);
        // Opens the series page for the current program's series id, pushed onto the fragment
        // stack through the host's change listener.
        seriesButton.setOnClickListener(view -> {
            SeriesPageFragment seriesPage = new SeriesPageFragment();
            Bundle             info = new Bundle();

            info.putLong("series_id", program.programSeriesId);
            seriesPage.initWithBundle(info);
            getOnFragmentChangeListener().pushFragment(seriesPage, null, true);
        });

        // Restores the active icon when the view is rebuilt while an alert is already known,
        // before updateUI recomputes it.
        if (programHasAlert) {
            reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));
        }

        // The shorter screen side is used so the image keeps the same size in portrait and
        // landscape.
        int programImageWidth  = Math.min(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
        // Integer division happens first, so the height is a 16:9 ratio rounded down in steps of
        // 9; a width of 1080 gives 1080/16 = 67, then 9 × 67 = 603 pixels.
        int programImageHeight = 9 * (programImageWidth / 16);

        programImage.getLayoutParams().height = programImageHeight;
        // The loading animation runs until ProgramHelper or updateUI places an image.
        programImage.startLoadingAnimation();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A resume after the fragment was detached must not start requests or a timer.
        if (!isAdded()) return;

        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer's thread would otherwise keep posting UI updates to a paused page.
        if (null != liveUiTaskTimer) {
            liveUiTaskTimer.cancel();
        }
        liveUiTaskTimer = null;
    }

    protected void refreshData() {
        // Requests run only on the first load; once program is set, a resume just redraws from the
        // model it already has.
        if (null == program) {
            if (requestedProgram.programId != null) {
                // Requests full program info; on success the response is merged with
                // requestedProgram as the fallback for blank fields.
                ApiFacade.getInstance().program.getProgramInfo(requestedProgram, new Response.Listener<ProgramModel> () {
                    @Override
                    public void onResponse(ProgramModel program) {
                        // Check if the fragment is added to the MainActivity
                        if (!isAdded()) return;

                        // When the broadcasts response arrived first it already created a model
                        // holding channels, end and duration, so the info is merged into it
                        // instead of replacing it.
                        if (null == ProgramFragment.this.program) {
                            ProgramFragment.this.program = program;
                        }
                        else {
                            ProgramFragment.this.program.addDataFromProgramModel(program);
                        }
                        // These fallbacks run in order on the merged model, so each field the
                        // server left empty, zero or false takes the requested program's value;
                        // for example a programEnd of 0 becomes the requested end.
                        if (ProgramFragment.this.program.channels.size() == 0) {
                            // We got no channel reference from broadcast.info, copy from old program...
                            ProgramFragment.this.program.channels.addAll(requestedProgram.channels);
                        }
                        if (ProgramFragment.this.program.programTitle == null || ProgramFragment.this.program.programTitle.length() == 0) {
                            ProgramFragment.this.program.programTitle = requestedProgram.programTitle;
                        }
                        if (ProgramFragment.this.program.programStart == 0) {
                            ProgramFragment.this.program.programStart = requestedProgram.programStart;
                        }
                        if (ProgramFragment.this.program.programEnd == 0) {
                            ProgramFragment.this.program.programEnd = requestedProgram.programEnd;
                        }
                        if (ProgramFragment.this.program.programDuration == 0) {
                            ProgramFragment.this.program.programDuration = requestedProgram.programDuration;
                        }
                        if (ProgramFragment.this.program.programIsLive == false) {
                            ProgramFragment.this.program.programIsLive = requestedProgram.programIsLive;
                        }
                        if (ProgramFragment.this.program.programIsNew == false) {
                            ProgramFragment.this.program.programIsNew = requestedProgram.programIsNew;
                        }
                        if (ProgramFragment.this.program.programType == 0) {
                            ProgramFragment.this.program.programType = requestedProgram.programType;
                        }
                        // Channel name and number overrides are always taken from the request,
                        // whatever the server sent.
                        ProgramFragment.this.program.channelNameOverride   = requestedProgram.channelNameOverride;
                        ProgramFragment.this.program.channelNumberOverride = requestedProgram.channelNumberOverride;
                        // The host hears about the merged model before the page redraws.
                        if (null != ProgramFragment.this.programUpdateListener) {
                            ProgramFragment.this.programUpdateListener.programPageUpdated(ProgramFragment.this.program);
                        }
                        updateUI();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;

                        // Without the program info the page shows the program it was opened with,
                        // added to what the broadcasts response brought.
                        if (null == program) {
                            program = new ProgramModel();
                        }
                        // The requested program is merged into the current model, which is either
                        // new or the one the broadcasts response created.
                        program.addDataFromProgramModel(requestedProgram);
                        updateUI();
                    }
                });

                // Runs in parallel with the info request and fetches every broadcast of this
                // program to pick the channels and timing of the airing that was opened.
                ApiFacade.getInstance().broadcast.getProgramBroadcasts(requestedProgram.programId,
                                                                       new Response.Listener<ArrayList<ProgramModel>>() {
                    @Override
                    public void onResponse(ArrayList<ProgramModel> programs) {
                        // Check if the fragment is added to the MainActivity
                        if (!isAdded()) return;

                        // An empty or null list leaves program untouched, so the page keeps
                        // whatever the info request provides.
                        if (getActivity() != null && null != programs && programs.size() > 0) {
                            boolean reloadUi = true;

                            // Both requests run in parallel. If this response arrives first, it
                            // creates an empty model to hold channels, end and duration. The UI is
                            // not redrawn from it because it has no title yet; the info response,
                            // or its error, later merges into it.
                            if (null == program) {
                                program = new ProgramModel();
                                reloadUi = false;
                            }
                            ArrayList<ProgramChannel> selectedChannels = new ArrayList<>();
                            // Only broadcasts with exactly the requested start time count; from
                            // those, channels in the user's channel selection are collected, and
                            // end and duration fill in only if still zero.
                            for (ProgramModel broadcast : programs) {
                                if (broadcast.programStart == requestedProgram.programStart) {
                                    for (ProgramChannel pc : broadcast.channels) {
                                        if (ApiUserFacade.getInstance().getUser().getChannelSelection()
                                                .contains(pc.channelId)) {
                                            selectedChannels.add(pc);
                                        }
                                    }
                                    if (program.programEnd == 0) {
                                        program.programEnd = broadcast.programEnd;
                                    }
                                    if (program.programDuration == 0) {
                                        program.programDuration = broadcast.programDuration;
                                    }
                                }
                            }
                            // The selected channels replace any channel list the model already
                            // had, including one set by the info response.
                            program.channels = selectedChannels;
                            if (program.channels.size() == 0) {
                                // No selected channel carries this broadcast, copy from old program...
                                program.channels.addAll(requestedProgram.channels);
                            }
                            // Redraws only when an existing model was updated; a model created
                            // here waits for the info response or its error handler to draw it.
                            if (reloadUi) {
                                updateUI();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            } else {
                // Without an id nothing can be fetched, so the requested program is shown as it
                // is.
                program = requestedProgram;
                updateUI();
            }
        }
        else {
            updateUI();
        }

        // Initialize live program UI update tasks.
        final Handler liveUiHandler = new Handler();
        // Each refresh replaces the previous timer, so only one minute ticker runs at a time.
        if (null != liveUiTaskTimer) {
            liveUiTaskTimer.cancel();
        }
        long updateStart = System.currentTimeMillis();
        // Rounds down to the current minute and adds one; for example a time 20 s into a minute
        // becomes the start of the next minute, so the end-time text changes exactly at minute
        // boundaries.
        updateStart = (updateStart / TimeHelper.MIN_IN_MS) * TimeHelper.MIN_IN_MS + TimeHelper.MIN_IN_MS; // Start on next full minute
        liveUiTaskTimer = new Timer();
        liveUiTaskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the update is handed to the
                // main-thread handler; zero duration makes the bar jump instead of animate.
                liveUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recalculateEndAndProgress(0);
                    }
                });
            }
        }, new Date(updateStart), TimeHelper.MIN_IN_MS);
    }

    /**
     * Adds or removes the reminder for this single broadcast, depending on programHasAlert.
     */
    private void toggleReminderDialog() {
        if (null == program) {
            Logger.w("Clicked reminder button for program that was not loaded yet...");
            return;
        }
        // The notification item is built from the merged program; the first channel, when present,
        // provides its label, id and icon.
        NotificationItem item = new NotificationItem();

        item.programId = program.programId;
        item.title = program.programTitle;
        item.type = program.programType;
        if (program.channels.size() > 0) {
            ProgramChannel pc = program.channels.get(0);
            item.channel = pc.channelName;
            // Channel numbers are joined with commas and appended in brackets; a channel with
            // numbers 5 and 105 gives a label like "Name (5, 105)", and without numbers the name
            // stays alone.
            String numbers = TextUtils.join(", ", pc.channelNumbers);
            if (!numbers.equals("")) {
                item.channel = String.format("%s (%s)", item.channel, numbers);
            }
            item.channelId = pc.channelId;
            if (pc.channelIconId != null) {
                item.channelIconId = pc.channelIconId;
            } else {
                // Without a dedicated icon id the channel id is used to look up the icon.
                item.channelIconId = pc.channelId;
            }
        }
        item.timeOfProgramStart = program.programStart;
        item.timeOfProgramEnd = program.programEnd;
        // The notification is set for five minutes before the start; the watchlist entry below
        // uses the same offset.
        item.minutesToNotifyBeforeStart = 5;

        if (programHasAlert) {
            // Removes both the local notification and the server watchlist entry, which is keyed
            // by start time in seconds.
            NotificationsHelper.removeNotifications(getActivity().getApplicationContext(), item);
            ApiUserFacade.getInstance().user.removeFromWatchlist(item.programId,
                                                                 item.timeOfProgramStart / 1000);
            reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark));
            programHasAlert = false;
        }
        else {
            // The active icon, analytics event, watchlist entry and flag are only set in the
            // dialog callback.
            NotificationsHelper.showRemindersDialog(getActivity(), item, dialog -> {
                reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));
                AnalyticsHelper.trackEvent(getActivity(), "UserAddedToReminders", "FromProgramPage",
                                           String.format("%s (%s)", item.title, item.programId), null);
                // Times are sent in seconds; a start of 3,600,000 ms gives 3600 s, and the notify
                // time is (3,600,000 − 5 × 60,000) / 1000 = 3300 s.
                ApiUserFacade.getInstance().user.addToWatchlist(item.programId, item.timeOfProgramStart / 1000,
                                                                (item.timeOfProgramStart -
                                                                 (item.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS)) / 1000,
                                                                ApiUserFacade.getInstance().
                                                                getUser().getCurrentDeviceId(),
                                                                -1);
                programHasAlert = true;
            });
        }
    }

    /**
     * A reminder counts as set when either the user's server-side watchlist or a local
     * notification knows about this broadcast.
     */
    private void updateReminderButton() {
        if (shouldUpdateUI()) {
            programHasAlert = ApiUserFacade.getInstance().user.
                              programHasAlert(program.programId, program.programStart) ||
                              NotificationsHelper.broadcastHasAlert(getActivity().getApplicationContext(),
                                                                    program.programId, program.programStart);
            if (programHasAlert) {
                reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));
            } else {
                reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark));
            }
        }
    }

    /**
     * Maps the series' follow mode onto the controls: NOT_FOLLOWED unchecks follow, NEW_OFF and
     * ALL_OFF keep follow checked with the switch off and options hidden, and ALL_ON or NEW_ON
     * turn the switch on, show the options and check the matching radio.
     */
    private void updateFollowButton() {
        if (shouldUpdateUI()) {
            FollowMode followMode = ApiUserFacade.getInstance().user.getFollowModeForSeries(program.programSeriesId);
            followButton.setChecked(followMode != FollowMode.NOT_FOLLOWED);
            recurringReminderSwitch.setChecked(followMode == FollowMode.ALL_ON || followMode == FollowMode.NEW_ON);
            if (followMode == FollowMode.ALL_ON) {
                recurringReminderOptions.setVisibility(View.VISIBLE);
                remindersAll.setChecked(true);
                remindersNew.setChecked(false);
            } else if (followMode == FollowMode.NEW_ON) {
                recurringReminderOptions.setVisibility(View.VISIBLE);
                remindersAll.setChecked(false);
                remindersNew.setChecked(true);
            } else {
                recurringReminderOptions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the progress bar and rewrites the end-time label from the current clock; the duration
     * argument is 500 ms from updateUI and 0 from the minute timer.
     */
    private void recalculateEndAndProgress(int animationTime) {
        if (shouldUpdateUI() && fragmentView != null) {
            double elapsedMs = System.currentTimeMillis() - program.programStart;
            // Fraction of the broadcast already aired; for a 20:00 to 21:00 show at 20:15 it is
            // 0.25, negative before the start, and capped at 1 after the end.
            double progress = elapsedMs / (program.programEnd - program.programStart);

            if (progress > 1) {
                progress = 1;
            }

            View progressBar = fragmentView.findViewById(R.id.progress_bar);
            if (progressBar != null) {
                // Before the start the bar is left untouched, so it stays at its off-screen start
                // point.
                if (progress > 0) {
                    progressBar.setBackgroundResource(UiHelper.getProgramTypeColor(program.programType));
                    // The stop point is the negative of the unaired width; with a width of 1080
                    // and progress 0.25 it is -(1080 − 270) = -810, so the bar slides from -1080
                    // to -810.
                    int progressStopPoint = screenWidth - (int)(screenWidth * progress);

                    progressStopPoint = progressStopPoint * -1;
                    // Keeps the stop point at most 0, the fully aired position, and then places
                    // the bar without animating.
                    if (progressStopPoint > 0) {
                        progressStopPoint  = 0;
                        animationTime = 0;
                    }
                    TranslateAnimation animation = new TranslateAnimation(progressStartPoint, progressStopPoint, 0, 0);
                    animation.setDuration(animationTime);
                    // Fill-after keeps the bar at its end position after the animation, since the
                    // view itself is not moved.
                    animation.setFillAfter(true);
                    animation.setStartOffset(200);

                    // An unchanged position skips the animation so the minute tick does not
                    // restart it.
                    if (progressStartPoint != progressStopPoint) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.startAnimation(animation);
                    }
                    progressStartPoint = progressStopPoint;
                }
            }

            TextView endTime = fragmentView.findViewById(R.id.program_end);
            if (endTime != null) {
                if (program.programEnd != 0) {
                    String endTimeDisplay = TimeHelper.format(program.programEnd, TimeHelper.Format.ONLY_TIME);
                    // Not started yet: only the end time is shown.
                    if (progress <= 0) {
                        endTime.setText(String.format(getResources().getString(R.string.program_ends), endTimeDisplay));
                    }
                    else if (progress > 0 && progress < 1) {
                        // Make sure we show one minute if less than one minute...
                        int minutesLeft = (int)((program.programEnd - System.currentTimeMillis() + 59 * 1000) / TimeHelper.MIN_IN_MS);
                        // Over an hour uses hours and minutes; 125 minutes shows 2 h 5 min, 120
                        // shows only 2 h, and exactly 60 still falls through to the minutes text.
                        if (minutesLeft > 60) {
                            int minutes = minutesLeft % 60;
                            if (minutes != 0) {
                                endTime.setText(String.format(getResources().getString(R.string.program_ends_hm), endTimeDisplay, (minutesLeft / 60), minutes));
                            }
                            else {
                                endTime.setText(String.format(getResources().getString(R.string.program_ends_h), endTimeDisplay, (minutesLeft / 60)));
                            }
                        }
                        else {
                            // Zero remaining can only occur at the very end, so it falls back to
                            // the plain end-time text.
                            if (minutesLeft == 0) {
                                endTime.setText(String.format(getResources().getString(R.string.program_ends), endTimeDisplay));
                            }
                            else {
                                endTime.setText(String.format(getResources().getString(R.string.program_ends_m), endTimeDisplay, minutesLeft));
                            }
                        }
                    }
                    else {
                        // Progress of 1 or more means the broadcast is over, so the ended text is
                        // shown.
                        endTime.setText(String.format(getResources().getString(R.string.program_ended), endTimeDisplay));
                    }
                    endTime.setVisibility(View.VISIBLE);
                }
                else {
                    // Without an end time the label is hidden.
                    endTime.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Gate for every UI update: the fragment must be attached and a program model must exist;
     * fragmentView is checked separately only in recalculateEndAndProgress.
     */
    protected boolean shouldUpdateUI() {
        return (getActivity() != null && isAdded() && program != null);
    }

    /**
     * Fills the whole page from program; it can run several times, once per response or resume, so
     * each section sets both its shown and hidden states.
     */
    protected void updateUI() {
        if (!shouldUpdateUI()) return;

        updateReminderButton();

        // Set title
        TextView title = fragmentView.findViewById(R.id.program_title);
        title.setText(program.programTitle);
        title.setVisibility(View.VISIBLE);

        // Set info - season, episodes
        TextView subTitle = fragmentView.findViewById(R.id.program_episode_info);
        String   subtitleText = null;

        // Builds a line such as "Season 2 - Episode 3" plus the connector and total, with each
        // word taken from string resources; an episode with no season starts the line itself.
        if (program.programSeasonNumber != 0 || program.programEpisodeNumber != 0 ||
            program.programEpisodesTotal != 0) {
            Resources resources = getActivity().getResources();

            if (program.programSeasonNumber != 0) {
                subtitleText = resources.getString(R.string.list_rows_season) + " " + program.programSeasonNumber;
            }

            if (program.programEpisodeNumber != 0) {
                if ((subtitleText == null) || subtitleText.equals("")) {
                    subtitleText = resources.getString(R.string.list_rows_episode) + " " +
                                   program.programEpisodeNumber;
                } else {
                    subtitleText += " - " + resources.getString(R.string.list_rows_episode) + " " +
                                    program.programEpisodeNumber;
                }

                if (program.programEpisodesTotal != 0) {
                    subtitleText += " " + resources.getString(R.string.list_rows_episode_connector) +
                                    " " + program.programEpisodesTotal;
                }
            }
        }
        if ((subtitleText != null) && !subtitleText.equals("")) {
            subTitle.setText(subtitleText);
            subTitle.setVisibility(View.VISIBLE);
        } else {
            subTitle.setVisibility(View.GONE);
        }

        // Set info - episode title
        TextView episodeTitle = fragmentView.findViewById(R.id.program_episode_title);

        // The episode title is shown only when it adds something, meaning it differs from both the
        // season line and the description intro.
        if ((program.programEpisodeTitle != null) && !program.programEpisodeTitle.equals("") &&
            !program.programEpisodeTitle.equals(subtitleText) && !program.programEpisodeTitle.equals(program.programDescriptionIntro)) {
            episodeTitle.setText(program.programEpisodeTitle);
            episodeTitle.setVisibility(View.VISIBLE);
        } else {
            episodeTitle.setVisibility(View.GONE);
        }

        // With no season line, the description intro takes the subtitle slot.
        if (((subtitleText == null) || subtitleText.equals("")) && program.programDescriptionIntro != null && !program.programDescriptionIntro.equals("")) {
            subTitle.setText(program.programDescriptionIntro);
            subTitle.setVisibility(View.VISIBLE);
        }

        // If the subtitle is still empty but an episode title is shown, the episode title moves up
        // into the subtitle position.
        if (subTitle.getVisibility() == View.GONE && episodeTitle.getVisibility() == View.VISIBLE) {
            subTitle.setText(episodeTitle.getText());
            subTitle.setVisibility(View.VISIBLE);
            episodeTitle.setVisibility(View.GONE);
        }

        // Set description
        String description = (program.programDescriptionShort == null) ? "" : program.programDescriptionShort;
        description = (program.programDescriptionLong == null) ? description : program.programDescriptionLong;
        Resources resources = getResources();
        // For type 100 the alternative title is appended as a sentence from the program_org_title
        // resource.
        if (program.programType == 100 && program.programAlternativeTitle != null && !program.programAlternativeTitle.equals("")) {
            if (!description.trim().equals("")) {
                description += " ";
            }
            description += " " + resources.getString(R.string.program_org_title) + " " + program.programAlternativeTitle + ".";
        }
        if (program.programGameTime != 0)  {
            String paragraphBreak = "<br><br>";
            // Game time is in seconds and is compared with the start converted from milliseconds;
            // a game time at or after the broadcast start shows its clock time, an earlier one
            // shows the month it was played.
            if (program.programGameTime >= (program.programStart/1000)) { // The game has not yet been played.
                String gameStart = TimeHelper.format(program.programGameTime * 1000, TimeHelper.Format.ONLY_TIME);
                // The HTML line breaks separate the game note from existing text as a new
                // paragraph, and Html.fromHtml below renders them.
                description += (((description.length() > 0)) ? paragraphBreak : "") + String.format(getString(R.string.program_game_time), gameStart);
            } else { // The game has been played, give the month it was played
                String gameStart = TimeHelper.format(program.programGameTime * 1000, TimeHelper.Format.LOCAL_MONTH);
                description += (((description.length() > 0)) ? paragraphBreak : "") + String.format(getString(R.string.program_game_played), gameStart);
            }
        }
        TextView descriptionView = fragmentView.findViewById(R.id.program_description);
        if (!description.trim().equals("")) {
            descriptionView.setText(Html.fromHtml(description));
            descriptionView.setVisibility(View.VISIBLE);
        }
        else {
            descriptionView.setVisibility(View.GONE);
        }

        if (subTitle.getVisibility() == View.GONE && episodeTitle.getVisibility() == View.GONE) {
            fragmentView.findViewById(R.id.program_description_padding).setVisibility(View.GONE);
        }

        // Set times
        TextView time = fragmentView.findViewById(R.id.program_time);
        String   timeText = TimeHelper.format(program.programStart, TimeHelper.Format.ONLY_TIME);
        // A 12-hour time such as "8:30 PM" has its last two characters, the AM/PM marker, drawn as
        // a smaller top-aligned superscript.
        if (timeText.toLowerCase().endsWith("am") || timeText.toLowerCase().endsWith("pm")) {
            SpannableString ts = new SpannableString(timeText);
            ts.setSpan(new TopAlignSuperscriptSpan(1.35f, 0.22f), timeText.length() - 2, timeText.length(),  0);
            time.setText(ts);
        }
        else {
            time.setText(timeText);
        }
        time.setVisibility(View.VISIBLE);

        // Set meta
        TextView channels = fragmentView.findViewById(R.id.program_meta);
        String   channelText = program.channelNames();
        if ((channelText != null) && (channelText.length() > 0)) {
            channels.setText(channelText);
            channels.setVisibility(View.VISIBLE);
        } else {
            channels.setVisibility(View.GONE);
        }
        // Set cast info
        LinearLayout castContainer = fragmentView.findViewById(R.id.program_cast_container);
        // Rows are cleared before being inflated again, so repeated updateUI calls do not
        // duplicate the cast list.
        if (!program.actors.isEmpty()) {
            LinearLayout castList = fragmentView.findViewById(R.id.program_cast_list);
            castList.removeAllViews();
            TextView castTitleText = fragmentView.findViewById(R.id.program_cast_title);
            // Type 100 titles the list as cast; every other type calls it participants.
            if (program.programType == 100) {
                castTitleText.setText(resources.getString(R.string.program_page_cast));
            }
            else {
                castTitleText.setText(resources.getString(R.string.program_page_participants));
            }
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            for (final ProgramPerson person : program.actors) {
                View castView = inflater.inflate(R.layout.included_cast_row, castList, false);
                TextView viewName = castView.findViewById(R.id.cast_name);
                viewName.setText(person.name);

                // The role falls back to the function; the generic actor labels are hidden because
                // every row in this list would repeat them.
                String role = (person.role != null) ? person.role : person.function;
                TextView roleView = castView.findViewById(R.id.cast_role);
                if ((role != null) && !role.equals("") && !role.equals("Actor") && !role.equals("Skådespelare")) {
                    roleView.setText(role);
                    roleView.setVisibility(View.VISIBLE);
                } else {
                    roleView.setVisibility(View.GONE);
                }
                // Tapping a person starts an app search for their name.
                castView.setOnClickListener(view -> performSearch(person.name));
                castList.addView(castView);
            }
            castContainer.setVisibility(View.VISIBLE);
        } else {
            castContainer.setVisibility(View.GONE);
        }

        // Lets see if we got any directors also...
        LinearLayout directorContainer = fragmentView.findViewById(R.id.program_director_container);
        // Hidden first and shown only if at least one crew member has a director role.
        directorContainer.setVisibility(View.GONE);

        if (!program.crew.isEmpty()) {
            LinearLayout directorList = fragmentView.findViewById(R.id.program_directors_list);
            directorList.removeAllViews();
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            boolean hasDirectors = false;
            for (final ProgramPerson person : program.crew) {
                String role = (person.role != null) ? person.role : person.function;
                // Only the two director labels, in either case, qualify; other crew members are
                // not listed.
                if (role != null &&
                    (role.equalsIgnoreCase("director") || role.equalsIgnoreCase("regissör"))) {
                    View viewCrew = inflater.inflate(R.layout.included_cast_row, directorList, false);
                    TextView viewName = viewCrew.findViewById(R.id.cast_name);

                    viewName.setText(person.name);
                    TextView roleView = viewCrew.findViewById(R.id.cast_role);
                    roleView.setText(role);
                    directorList.addView(viewCrew);
                    viewCrew.setOnClickListener(view -> performSearch(person.name));
                    hasDirectors = true;
                }
            }
            if (hasDirectors) {
                directorContainer.setVisibility(View.VISIBLE);
            }
        }

        // The series controls are reset hidden on every update and come back below only when no
        // rating is shown and the series can be followed.
        recurringReminderArea.setVisibility(View.GONE);
        followButton.setVisibility(View.GONE);
        recurringReminderOptions.setVisibility(View.GONE);
        seriesButton.setVisibility(View.GONE);

        boolean hasRating = false;
        final ProgramRating rating = program.ratingWithSource(ProgramRating.RatingType.IMDB);
        View imdb = fragmentView.findViewById(R.id.program_ratings_imdb);
        if ((null != rating) && (rating.ratingScore > 0.0)) {
            imdb.setVisibility(View.VISIBLE);
            // The click opens the IMDb title page in the in-app web view, only when the rating
            // carries an id.
            imdb.setOnClickListener(view ->  {
                if (null != rating.ratingId && !rating.ratingId.equals("")) {
                    AnalyticsHelper.trackScreenView(getActivity(), String.format("IMDb / %s (%s)",
                                                                                 program.programTitle,
                                                                                 program.programId));
                    Bundle              args = new Bundle();
                    WebViewFragment     webViewFragment = new WebViewFragment();

                    args.putSerializable("url", "http://www.imdb.com/title/" + rating.ratingId);
                    args.putSerializable("title", program.programTitle);
                    webViewFragment.initWithBundle(args);
                    getOnFragmentChangeListener().pushFragment(webViewFragment);
                }
            });

            TextView ratingView = fragmentView.findViewById(R.id.program_ratings_imdb_rating);
            ratingView.setText(Double.toString(rating.ratingScore));
            hasRating = true;
        }
        else {
            imdb.setVisibility(View.GONE);
        }

        final ProgramRating rottenTomatoRating = program.ratingWithSource(ProgramRating.RatingType.ROTTEN_TOMATOES);
        View rottenTomato = fragmentView.findViewById(R.id.program_ratings_rt);
        if ((null != rottenTomatoRating) && (rottenTomatoRating.criticsRating > 0.0)) {
            rottenTomato.setVisibility(View.VISIBLE);
            rottenTomato.setOnClickListener(view ->  {
                if (null != rottenTomatoRating.link && !rottenTomatoRating.link.equals("")) {
                    AnalyticsHelper.trackScreenView(getActivity(), String.format("RottenTomatoes / %s (%s)",
                                                                                 program.programTitle,
                                                                                 program.programId));
                    Bundle args = new Bundle();
                    WebViewFragment webViewFragment = new WebViewFragment();
                    args.putSerializable("url", rottenTomatoRating.link);
                    args.putSerializable("title", program.programTitle);
                    webViewFragment.initWithBundle(args);
                    getOnFragmentChangeListener().pushFragment(webViewFragment);
                }
            });

            TextView ratingView = fragmentView.findViewById(R.id.program_ratings_rt_rating);
            // Whole percentages lose their ".0" and gain a percent sign, so a critics score of
            // 87.0 shows as "87%", while 87.5 stays unchanged.
            ratingView.setText(Double.toString(rottenTomatoRating.criticsRating).replaceAll("\\.0", "%"));
            hasRating = true;
        }
        else {
            rottenTomato.setVisibility(View.GONE);
        }

        if (hasRating) {
            fragmentView.findViewById(R.id.program_rating_area).setVisibility(View.VISIBLE);
        }
        else {
            fragmentView.findViewById(R.id.program_rating_area).setVisibility(View.GONE);

            // Series id 0 means no series, so follow, series and reminder controls need both an id
            // and the followable flag.
            if (program.programSeriesId != 0 && program.programSeriesFollowable) {
                seriesButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.VISIBLE);
                recurringReminderArea.setVisibility(View.VISIBLE);
                if (recurringReminderSwitch.isChecked()) {
                    recurringReminderOptions.setVisibility(View.VISIBLE);
                }
                updateFollowButton();
            }
        }

        TextView duration    = fragmentView.findViewById(R.id.program_duration);
        TextView prodyear    = fragmentView.findViewById(R.id.program_prodyear);
        TextView category    = fragmentView.findViewById(R.id.program_category);

        // The duration value goes into the program_duration resource format; zero or negative
        // hides the label.
        if (program.programDuration > 0) {
            duration.setText(String.format(resources.getString(R.string.program_duration), program.programDuration));
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }

        if ((program.programReleaseYear != null) && !program.programReleaseYear.equals("")) {
            prodyear.setText(program.programReleaseYear);
            prodyear.setVisibility(View.VISIBLE);
        } else {
            prodyear.setVisibility(View.GONE);
        }

        // The category label always shows, derived from the numeric program type.
        category.setText(UiHelper.getProgramTypeString(resources, program.programType));
        category.setVisibility(View.VISIBLE);

        fragmentView.findViewById(R.id.program_live).setVisibility(program.programIsLive
                                                                    ? View.VISIBLE : View.GONE);
        fragmentView.findViewById(R.id.program_new).setVisibility(program.programIsNew ? View.VISIBLE : View.GONE);

        ProgramMedia media = program.mediaWithType(ProgramMedia.MediaType.FANART);
        if (null != media) {
            // The tag records what the image already holds, 1 for fanart and 2 for the type
            // placeholder, so repeated updates do not reload it, while a later fanart still
            // replaces an earlier placeholder.
            if ((programImage.getTag() == null) || ((int)programImage.getTag() != 1)) {
                int programImageWidth  = Math.min(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
                int programImageHeight = 9 * (programImageWidth / 16);
                programImage.setTag(1);
                ProgramHelper.setProgramImage(media.mediaUrl, programImage, programImageWidth,
                                              programImageHeight, getActivity().getApplicationContext());
            }
        }
        else {
            if ((programImage.getTag() == null) || ((int)programImage.getTag() != 2)) {
                programImage.setTag(2);
                programImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The placeholder is drawn from requestedProgram's type, not the merged model's.
                programImage.setImageDrawable(ProgramHelper.createProgramFormatImage(resources, requestedProgram.programType));
                programImage.fadeInImage();
            }
        }

        // Runs last so the bar and end label use the merged start and end times, animating over
        // half a second.
        recalculateEndAndProgress(500);
    }

    /**
     * Hands the query to MainActivity as a standard search intent, which starts the search there.
     */
    private void performSearch(String searchQuery) {
        Intent searchIntent = new Intent(getActivity(), MainActivity.class);

        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, searchQuery);
        getActivity().startActivity(searchIntent);
    }
}
