/*
 * Holds one link of a programme, read from an element of its "urls" array.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramURL implements Serializable {
    public String url;
    public String type;

    public ProgramURL(JSONObject jsonObject) throws JSONException {
        url = ModelHelper.getCorrectStringValueFromJson(jsonObject, "url");
        // ProgramModel.urlWithType compares this text ignoring case, and a null type never
        // matches.
        type = ModelHelper.getCorrectStringValueFromJson(jsonObject, "type");
    }
}
