package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An actor or crew member. role is the part played (or a crew role), function the kind of work.
 */
public class ProgramPerson implements Serializable {
    public String name;
    public String role;
    public String function;

    public ProgramPerson(JSONObject jsonObject) throws JSONException {
        name = ModelHelper.getCorrectStringValueFromJson(jsonObject, "name");
        role = ModelHelper.getCorrectStringValueFromJson(jsonObject, "role");
        function = ModelHelper.getCorrectStringValueFromJson(jsonObject, "function");
    }
}
