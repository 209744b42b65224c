package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramRating implements Serializable {

    public enum RatingType {
        IMDB,
        ROTTEN_TOMATOES;

        /**
         * Matching ignores case. A null or unknown source gives null.
         */
        public static RatingType fromString(String string) {
            for (RatingType type : values()) {
                if (type.toString().equalsIgnoreCase(string)) return type;
            }
            return null;
        }
    }

    public RatingType ratingType;
    /**
     * IMDb score out of 10; 0 when there is none.
     */
    public double ratingScore;
    public String ratingId;
    /**
     * Rotten Tomatoes critics score in percent; 0 when there is none.
     */
    public double criticsRating;
    public String link;

    public ProgramRating(JSONObject jsonObject) throws JSONException {
        ratingType = RatingType.fromString(ModelHelper.getCorrectStringValueFromJson(jsonObject, "source"));
        ratingScore = ModelHelper.getCorrectDoubleValueFromJson(jsonObject, "score");
        ratingId = ModelHelper.getCorrectStringValueFromJson(jsonObject, "id");
        criticsRating = ModelHelper.getCorrectDoubleValueFromJson(jsonObject, "critics_rating");
        link = ModelHelper.getCorrectStringValueFromJson(jsonObject, "link");
    }

    /**
     * The score with one decimal, e.g. "7.0".
     */
    public String getRatingScore() {
        return String.format(Locale.UK, "%.1f", ratingScore);
    }
}
