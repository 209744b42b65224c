/*
 * Parses a provider's channel grid: each channel object becomes a Channel with its numbers and a
 * list of slim Broadcast entries, each parsed through ProgramModel. getFilteredAndSorted then
 * rearranges the parsed channels to follow the user's channel selection, which it reads from
 * ApiUserFacade on each call. The model's own channel list is left untouched.
 */
package com.ralnoren.android.api.model.channel;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.user.ApiUserFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All channels of a provider, each with the broadcast airing at the asked time and the next two.
 */
public class OverviewModel {
    public ArrayList<Channel> channels;

    public OverviewModel(JSONObject json) throws JSONException {
        // A missing "channels" key gives an empty list; one bad channel or broadcast element
        // throws, and no model is built.
        channels = ProgramModel.readList(json, "channels", Channel::new);
    }

    /**
     * Only the channels of the user's channel selection, in the selection's order. Selected ids
     * the provider lacks are skipped.
     */
    public ArrayList<Channel> getFilteredAndSorted() {
        // With duplicate channel ids, the later channel takes the map slot. The selection drives
        // the output: channels 1, 2 and 3 with selection [3, 9, 1] give [3, 1], and an id selected
        // twice adds its channel twice.
        Map<Integer, Channel> byId = new HashMap<>();
        for (Channel channel : channels) {
            byId.put(channel.channelId, channel);
        }
        ArrayList<Channel> result = new ArrayList<>();
        for (Integer channelId : ApiUserFacade.getInstance().getUser().getChannelSelection()) {
            Channel channel = byId.get(channelId);
            if (channel != null) result.add(channel);
        }
        return result;
    }

    public static class Channel {
        public RowType rowType = RowType.NORMAL;
        public int channelId;
        public String channelName;
        public String channelCallsign;
        public String channelIconUrl;
        public ArrayList<String> channelNumbers = new ArrayList<>();
        public ArrayList<Broadcast> broadcasts = new ArrayList<>();

        public Channel() {
        }

        public Channel(JSONObject json) throws JSONException {
            channelId = ModelHelper.getCorrectIntegerValueFromJson(json, "channel_id");
            channelName = ModelHelper.getCorrectStringValueFromJson(json, "channel_name");
            channelCallsign = ModelHelper.getCorrectStringValueFromJson(json, "callsign");
            channelIconUrl = ModelHelper.getCorrectStringValueFromJson(json, "icon_url");
            JSONArray numbers = json.optJSONArray("channel_numbers");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                channelNumbers.add(numbers.getString(i));
            }
            // A failing broadcast element aborts this Channel and, through readList, the whole
            // OverviewModel.
            broadcasts = ProgramModel.readList(json, "broadcasts", Broadcast::new);
        }

        /**
         * The numbers separated by commas, e.g. "1, 101".
         */
        public String channelNumbersStr() {
            // With no numbers this gives the empty string.
            return String.join(", ", channelNumbers);
        }
    }

    public static class Broadcast {
        public String programId;
        public String programTitle;
        public int programType;
        public long programStartTimeInMs;
        public long programEndTimeInMs;
        public boolean isLive;
        public boolean isNew;
        public String intro;
        /**
         * Null when the programme has no IMDb rating.
         */
        public Double imdbRating;

        /**
         * Only the fields below survive; the channels, the other descriptions and the other lists
         * of the programme are dropped.
         */
        public Broadcast(JSONObject json) throws JSONException {
            ProgramModel program = new ProgramModel(json);
            programId = program.programId;
            programTitle = program.programTitle;
            programType = program.programType;
            programStartTimeInMs = program.programStart;
            programEndTimeInMs = program.programEnd;
            isLive = program.programIsLive;
            isNew = program.programIsNew;
            intro = program.programDescriptionIntro;
            ProgramRating rating = program.ratingWithSource(ProgramRating.RatingType.IMDB);
            // A rating with a score of 0 still gives 0.0, not null.
            imdbRating = rating != null ? rating.ratingScore : null;
        }
    }
}
