/*
 * Builds one TV provider from an entry of the providers answer. ModelHelper keeps each field as
 * text, so a numeric id is still read, and a missing or null key leaves null.
 */
package com.ralnoren.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TV provider. channelCount is a label such as "12 channels".
 */
public class ProviderModel {
    public String id;
    public String name;
    public String channelCount;

    public ProviderModel(JSONObject jsonObject) throws JSONException {
        id = ModelHelper.getCorrectStringValueFromJson(jsonObject, "id");
        name = ModelHelper.getCorrectStringValueFromJson(jsonObject, "name");
        channelCount = ModelHelper.getCorrectStringValueFromJson(jsonObject, "channels_count");
    }
}
