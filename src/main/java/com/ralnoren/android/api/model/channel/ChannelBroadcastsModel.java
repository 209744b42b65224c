/*
 * Parses a channel's broadcast list and flattens each element into a Broadcast that keeps only the
 * fields the list needs. Each Broadcast first parses its element as a full ProgramModel and then
 * copies from it. It can report whether it has ended or is airing by the current clock, and it can
 * build a reminder item from its first channel.
 */
package com.ralnoren.android.api.model.channel;

import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The broadcasts of one channel in a time window, in start order.
 */
public class ChannelBroadcastsModel {
    public ArrayList<Broadcast> broadcasts;

    public ChannelBroadcastsModel(JSONObject json) throws JSONException {
        // A missing "broadcasts" key gives an empty list; a single bad element throws, and no
        // model is built.
        broadcasts = ProgramModel.readList(json, "broadcasts", Broadcast::new);
    }

    public static class Broadcast {
        public RowType rowType = RowType.NORMAL;
        public String programId;
        public String programTitle;
        public int programType;
        public long programStartTimeInMs;
        public long programEndTimeInMs;
        public int programDurationInMinutes;
        /**
         * The start as the list shows it, in the device's clock format.
         */
        public String programStartTimeForDisplay;
        public boolean isLive;
        public boolean isNew;
        public String programDescriptionIntro;
        public String programDescriptionShort;
        public String programEpisodeTitle;
        /**
         * Empty when the broadcast is no episode.
         */
        public String programEpisodeNumber;
        public Double imdbRating;
        public ArrayList<ProgramChannel> channels = new ArrayList<>();

        public Broadcast() {
        }

        public Broadcast(JSONObject json) throws JSONException {
            // Parsing through ProgramModel keeps key names and number handling the same as
            // elsewhere. Any field not copied below is dropped along with the ProgramModel.
            ProgramModel program = new ProgramModel(json);
            programId = program.programId;
            programTitle = program.programTitle;
            programType = program.programType;
            programStartTimeInMs = program.programStart;
            programEndTimeInMs = program.programEnd;
            programDurationInMinutes = program.programDuration;
            // Computed once here. The no-argument constructor leaves it null.
            programStartTimeForDisplay = TimeHelper.format(programStartTimeInMs, TimeHelper.Format.ONLY_TIME);
            isLive = program.programIsLive;
            isNew = program.programIsNew;
            programDescriptionIntro = program.programDescriptionIntro;
            programDescriptionShort = program.programDescriptionShort;
            programEpisodeTitle = program.programEpisodeTitle;
            // Episode 5 gives "5"; 0 or a negative number gives "".
            programEpisodeNumber = program.programEpisodeNumber > 0 ? Integer.toString(program.programEpisodeNumber) : "";
            ProgramRating rating = program.ratingWithSource(ProgramRating.RatingType.IMDB);
            // A rating with a score of 0 still gives 0.0, not null.
            imdbRating = rating != null ? rating.ratingScore : null;
            // The list object itself is taken over, not copied.
            channels = program.channels;
        }

        public boolean hasBroadcastEnded() {
            // An end equal to the current time counts as ended.
            return programEndTimeInMs <= System.currentTimeMillis();
        }

        public boolean isBroadcastAiringNow() {
            long now = System.currentTimeMillis();
            // Start is inclusive and end is exclusive. With start 100, end 200 and now at 200, the
            // broadcast is ended but not airing; before the start, both checks are false.
            return programStartTimeInMs <= now && now < programEndTimeInMs;
        }

        /**
         * A reminder for this broadcast on its channel; the minutes before start are left for the
         * reminder dialog.
         */
        public NotificationItem getNotificationItem() {
            NotificationItem item = new NotificationItem();
            item.programId = programId;
            item.title = programTitle;
            item.type = programType;
            // Only the first channel is used. With no channels, the item's channel fields keep
            // their defaults.
            if (!channels.isEmpty()) channels.get(0).applyTo(item);
            item.timeOfProgramStart = programStartTimeInMs;
            item.timeOfProgramEnd = programEndTimeInMs;
            return item;
        }
    }
}
