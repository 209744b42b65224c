/*
 * Holds the broadcasts of a filter answer and narrows them in place. The constructor reads the
 * "broadcasts" list through ProgramModel.readList, building each Broadcast by parsing a
 * ProgramModel and copying its fields. removeEndedBroadcasts, filterLiveSportsEvents and
 * filterNewEpisodes each remove entries from the same list, so calling several of them combines
 * their conditions. A Broadcast can also become a NotificationItem and look up its media, ratings,
 * channel names and genres.
 */
package com.ralnoren.android.api.model.broadcast;

import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.io.notifications.domain.NotificationItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The broadcasts of one programme type in a time window, in start order.
 */
public class FilterModel {
    public ArrayList<Broadcast> broadcasts;

    public FilterModel(JSONObject json) throws JSONException {
        // Each entry of the "broadcasts" array is handed to Broadcast(JSONObject).
        broadcasts = ProgramModel.readList(json, "broadcasts", Broadcast::new);
    }

    /**
     * Drops the broadcasts whose end is not after now.
     */
    public void removeEndedBroadcasts() {
        long now = System.currentTimeMillis();
        // now is read once, so every broadcast is compared to the same instant; a broadcast ending
        // exactly now is dropped too, because the test is <=.
        broadcasts.removeIf(broadcast -> broadcast.programEnd <= now);
    }

    /**
     * Keeps only the live broadcasts.
     */
    public void filterLiveSportsEvents() {
        broadcasts.removeIf(broadcast -> !broadcast.programIsLive);
    }

    /**
     * Keeps only the new episodes.
     */
    public void filterNewEpisodes() {
        broadcasts.removeIf(broadcast -> !broadcast.programIsNew);
    }

    public static class Broadcast {
        /**
         * The JSON constructor never changes this, so rows parsed from the API stay NORMAL.
         */
        public RowType rowType = RowType.NORMAL;
        public String programId;
        public String programTitle;
        public long programStart;
        public long programEnd;
        public boolean programIsLive;
        public boolean programIsNew;
        public int programEpisodeNumber;
        public int programEpisodeSeason;
        public ArrayList<ProgramMedia> media = new ArrayList<>();
        public ArrayList<ProgramChannel> channels = new ArrayList<>();
        public ArrayList<ProgramRating> ratings = new ArrayList<>();
        public ArrayList<String> genres = new ArrayList<>();

        public Broadcast() {
        }

        public Broadcast(JSONObject json) throws JSONException {
            // The broadcast reads the same keys as a programme because ProgramModel parses it; the
            // lists below are taken from that temporary model, not copied.
            ProgramModel program = new ProgramModel(json);
            programId = program.programId;
            programTitle = program.programTitle;
            programStart = program.programStart;
            programEnd = program.programEnd;
            programIsLive = program.programIsLive;
            programIsNew = program.programIsNew;
            programEpisodeNumber = program.programEpisodeNumber;
            // The names differ here: the season comes from programSeasonNumber.
            programEpisodeSeason = program.programSeasonNumber;
            media = program.media;
            channels = program.channels;
            ratings = program.ratings;
            genres = program.genre;
        }

        /**
         * A reminder for this broadcast on its first channel; the minutes before start are left
         * for the reminder dialog.
         */
        public NotificationItem getNotificationItem(int type) {
            NotificationItem item = new NotificationItem();
            item.programId = programId;
            item.title = programTitle;
            item.type = type;
            // With no channels, the item keeps the channel fields NotificationItem starts with.
            if (!channels.isEmpty()) channels.get(0).applyTo(item);
            item.timeOfProgramStart = programStart;
            item.timeOfProgramEnd = programEnd;
            return item;
        }

        public ProgramMedia getMediaByType(ProgramMedia.MediaType type) {
            for (ProgramMedia item : media) {
                // The first item of that type wins; null when none matches.
                if (item.mediaType == type) return item;
            }
            return null;
        }

        public ProgramRating getRatingBySource(ProgramRating.RatingType type) {
            for (ProgramRating rating : ratings) {
                if (rating.ratingType == type) return rating;
            }
            return null;
        }

        /**
         * The channel names, separated by commas.
         */
        public String getChannels() {
            ArrayList<String> names = new ArrayList<>();
            for (ProgramChannel channel : channels) {
                names.add(channel.channelName);
            }
            // Channels named A and B give "A, B"; no channels give "".
            return String.join(", ", names);
        }

        /**
         * The genres, separated by commas; "" when there are none.
         */
        public String genreNames() {
            return String.join(", ", genres);
        }
    }
}
