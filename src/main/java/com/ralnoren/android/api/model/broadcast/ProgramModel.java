/*
 * Parses one programme object from the API into public fields and typed child lists. The channel
 * models in this code reuse it by parsing each element as a ProgramModel and copying the parts
 * they need. readList turns any JSON array of objects into a list through a Reader, usually a
 * constructor reference. The lookup helpers return the first matching child in list order.
 * channelNames builds the channel label, addDataFromProgramModel fills gaps from a second copy of
 * the same programme, and equality and hashing rest on programId and programStart only.
 */
package com.ralnoren.android.api.model.broadcast;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramPerson;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.model.broadcast.program.ProgramURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A programme, or one broadcast of it when start, end and channels are set. Times are in
 * milliseconds except programGameTime, which is in seconds.
 */
public class ProgramModel implements Serializable {

    /**
     * Reads one element of a JSON array.
     */
    public interface Reader<T> {
        /**
         * Declared to throw JSONException so that child constructors with the same signature, such
         * as ProgramChannel::new, can be passed in directly.
         */
        T read(JSONObject jsonObject) throws JSONException;
    }

    public String programId;
    public String programTitle;
    public int programType;
    public long programStart;
    public long programEnd;
    public int programDuration;
    public boolean programIsLive;
    public boolean programIsNew;
    public long programSeriesId;
    public boolean programSeriesFollowable;
    public int programSeasonNumber;
    public int programEpisodeNumber;
    public int programEpisodesTotal;
    public String programEpisodeTitle;
    public String programDescriptionIntro;
    public String programDescriptionShort;
    public String programDescriptionLong;
    public String programAlternativeTitle;
    public long programGameTime;
    public String programReleaseYear;
    public String channelNameOverride;
    public String channelNumberOverride;
    /**
     * Each list starts empty, so a model from the no-argument constructor can be iterated without
     * null checks and merged into through the isEmpty checks in addDataFromProgramModel.
     */
    public ArrayList<ProgramChannel> channels = new ArrayList<>();
    public ArrayList<ProgramPerson> actors = new ArrayList<>();
    public ArrayList<ProgramPerson> crew = new ArrayList<>();
    public ArrayList<ProgramMedia> media = new ArrayList<>();
    public ArrayList<ProgramRating> ratings = new ArrayList<>();
    public ArrayList<ProgramURL> urls = new ArrayList<>();
    public ArrayList<String> genre = new ArrayList<>();

    public ProgramModel() {
    }

    /**
     * A JSONException from any child reader or from an array element that is not an object
     * propagates, and no model is produced.
     */
    public ProgramModel(JSONObject json) throws JSONException {
        programId = ModelHelper.getCorrectStringValueFromJson(json, "program_id");
        programTitle = ModelHelper.getCorrectStringValueFromJson(json, "title");
        // Numbers are read as double and cast, which truncates toward zero, so 2.9 gives 2.
        // Millisecond times stay exact because a double holds whole numbers exactly up to 2^53.
        programType = (int) ModelHelper.getCorrectDoubleValueFromJson(json, "type");
        programStart = (long) ModelHelper.getCorrectDoubleValueFromJson(json, "start");
        programEnd = (long) ModelHelper.getCorrectDoubleValueFromJson(json, "end");
        programDuration = (int) ModelHelper.getCorrectDoubleValueFromJson(json, "duration");
        // parseBoolean gives true only for "true" in any case; null or any other text gives false.
        programIsLive = Boolean.parseBoolean(ModelHelper.getCorrectStringValueFromJson(json, "is_live"));
        programIsNew = Boolean.parseBoolean(ModelHelper.getCorrectStringValueFromJson(json, "is_new"));
        programSeriesId = (long) ModelHelper.getCorrectDoubleValueFromJson(json, "series_id");
        programSeriesFollowable = Boolean.parseBoolean(ModelHelper.getCorrectStringValueFromJson(json, "series_followable"));
        programSeasonNumber = (int) ModelHelper.getCorrectDoubleValueFromJson(json, "season");
        programEpisodeNumber = (int) ModelHelper.getCorrectDoubleValueFromJson(json, "episode");
        programEpisodesTotal = (int) ModelHelper.getCorrectDoubleValueFromJson(json, "episodes_total");
        programEpisodeTitle = ModelHelper.getCorrectStringValueFromJson(json, "episode_title");
        programDescriptionIntro = ModelHelper.getCorrectStringValueFromJson(json, "description_intro");
        programDescriptionShort = ModelHelper.getCorrectStringValueFromJson(json, "description_short");
        programDescriptionLong = ModelHelper.getCorrectStringValueFromJson(json, "description_long");
        programAlternativeTitle = ModelHelper.getCorrectStringValueFromJson(json, "alternative_title");
        programGameTime = (long) ModelHelper.getCorrectDoubleValueFromJson(json, "game_time");
        programReleaseYear = ModelHelper.getCorrectStringValueFromJson(json, "release_year");
        // readList never returns null, so each of these lists ends up empty, not null, when its
        // key is missing.
        channels = readList(json, "channels", ProgramChannel::new);
        actors = readList(json, "actors", ProgramPerson::new);
        crew = readList(json, "crew", ProgramPerson::new);
        media = readList(json, "media", ProgramMedia::new);
        ratings = readList(json, "ratings", ProgramRating::new);
        urls = readList(json, "urls", ProgramURL::new);
        // The null test sits in the loop condition, so a missing "genres" key leaves genre as the
        // empty list it started as.
        JSONArray genres = json.optJSONArray("genres");
        for (int i = 0; genres != null && i < genres.length(); i++) {
            genre.add(genres.getString(i));
        }
    }

    /**
     * The objects of the array under key; a missing key gives an empty list.
     */
    public static <T> ArrayList<T> readList(JSONObject json, String key, Reader<T> reader) throws JSONException {
        ArrayList<T> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // getJSONObject throws for an element that is not an object, and a failing reader also
        // throws, so one bad element fails the whole list. For example, [{...},{...}] gives two
        // items in array order.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(reader.read(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * The first link of the given type ("permalink", ...), ignoring case; null if there is none.
     */
    public ProgramURL urlWithType(String type) {
        for (ProgramURL url : urls) {
            // type is the receiver, so it must not be null; a link whose own type is null simply
            // fails the comparison. For example, "PERMALINK" matches a link of type "permalink".
            if (type.equalsIgnoreCase(url.type)) return url;
        }
        return null;
    }

    /**
     * Compares enum constants by identity. A rating whose source was not recognised holds a null
     * ratingType, so passing null returns the first of those.
     */
    public ProgramRating ratingWithSource(ProgramRating.RatingType type) {
        for (ProgramRating rating : ratings) {
            if (rating.ratingType == type) return rating;
        }
        return null;
    }

    /**
     * Returns the first media item of that type in list order, or null if no item matches.
     */
    public ProgramMedia mediaWithType(ProgramMedia.MediaType type) {
        for (ProgramMedia item : media) {
            if (item.mediaType == type) return item;
        }
        return null;
    }

    /**
     * The overrides when set, e.g. "One TV (101)"; otherwise every channel with its numbers,
     * separated by commas.
     */
    public String channelNames() {
        // The number override only counts together with the name override; a number override on
        // its own is ignored and the channel list is used instead.
        if (channelNameOverride != null) {
            return channelNumberOverride == null ? channelNameOverride : String.format("%s (%s)", channelNameOverride, channelNumberOverride);
        }
        ArrayList<String> names = new ArrayList<>();
        for (ProgramChannel channel : channels) {
            names.add(channel.nameWithNumbers());
        }
        // With no channels this gives the empty string; two channels give, for example, "One TV
        // (1), Two (2)".
        return String.join(", ", names);
    }

    /**
     * Fills every field this model lacks (null or empty text, zero, false, empty list) from other.
     * Fields already set are kept.
     */
    public void addDataFromProgramModel(ProgramModel other) {
        // Zero counts as missing for numbers, so a real value of 0 is replaced: a season of 0 here
        // and 3 in other gives 3.
        programId = or(programId, other.programId);
        programTitle = or(programTitle, other.programTitle);
        if (programType == 0) programType = other.programType;
        if (programStart == 0) programStart = other.programStart;
        if (programEnd == 0) programEnd = other.programEnd;
        if (programDuration == 0) programDuration = other.programDuration;
        // Booleans can only go from false to true: the result is true when either model has true.
        programIsLive |= other.programIsLive;
        programIsNew |= other.programIsNew;
        if (programSeriesId == 0) programSeriesId = other.programSeriesId;
        programSeriesFollowable |= other.programSeriesFollowable;
        if (programSeasonNumber == 0) programSeasonNumber = other.programSeasonNumber;
        if (programEpisodeNumber == 0) programEpisodeNumber = other.programEpisodeNumber;
        if (programEpisodesTotal == 0) programEpisodesTotal = other.programEpisodesTotal;
        programEpisodeTitle = or(programEpisodeTitle, other.programEpisodeTitle);
        programDescriptionIntro = or(programDescriptionIntro, other.programDescriptionIntro);
        programDescriptionShort = or(programDescriptionShort, other.programDescriptionShort);
        programDescriptionLong = or(programDescriptionLong, other.programDescriptionLong);
        programAlternativeTitle = or(programAlternativeTitle, other.programAlternativeTitle);
        if (programGameTime == 0) programGameTime = other.programGameTime;
        programReleaseYear = or(programReleaseYear, other.programReleaseYear);
        channelNameOverride = or(channelNameOverride, other.channelNameOverride);
        channelNumberOverride = or(channelNumberOverride, other.channelNumberOverride);
        // A non-empty list is kept whole and never merged item by item. addAll puts other's
        // element objects into this model's own list, so both models then share those elements.
        if (channels.isEmpty()) channels.addAll(other.channels);
        if (actors.isEmpty()) actors.addAll(other.actors);
        if (crew.isEmpty()) crew.addAll(other.crew);
        if (media.isEmpty()) media.addAll(other.media);
        if (ratings.isEmpty()) ratings.addAll(other.ratings);
        if (urls.isEmpty()) urls.addAll(other.urls);
        if (genre.isEmpty()) genre.addAll(other.genre);
    }

    /**
     * Empty text counts as missing, the same as null. When both values are missing the fallback is
     * returned, so "" can become null.
     */
    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Two models are the same broadcast when programId and programStart match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProgramModel)) return false;
        ProgramModel other = (ProgramModel) o;
        // Two models with null ids and the same start are equal.
        return programStart == other.programStart && Objects.equals(programId, other.programId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal models hash alike. Changing either field
        // while the model is a key in a hash set or map makes it unreachable there.
        return Objects.hash(programId, programStart);
    }
}
