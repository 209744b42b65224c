/*
 * Holds one channel a programme airs on, parsed from an element of the programme's "channels"
 * array, and turns it into a label and reminder fields. nameWithNumbers builds the label that both
 * applyTo and ProgramModel.channelNames use.
 */
package com.ralnoren.android.api.model.broadcast.program;

import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramChannel implements Serializable {
    public int channelId;
    public String channelName;
    public List<String> channelNumbers = new ArrayList<>();
    public Integer channelIconId;

    public ProgramChannel() {
    }

    public ProgramChannel(JSONObject jsonObject) throws JSONException {
        channelId = ModelHelper.getCorrectIntegerValueFromJson(jsonObject, "channel_id");
        channelName = ModelHelper.getCorrectStringValueFromJson(jsonObject, "channel_name");
        JSONArray numbers = jsonObject.optJSONArray("channel_numbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            channelNumbers.add(numbers.getString(i));
        }
        String iconId = ModelHelper.getCorrectStringValueFromJson(jsonObject, "channel_icon_id");
        // Text that is not a whole number, including empty text, makes Integer.valueOf throw
        // NumberFormatException out of the constructor. A null value leaves the icon id null.
        channelIconId = iconId != null ? Integer.valueOf(iconId) : null;
    }

    /**
     * The name followed by the numbers, e.g. "One TV (1, 101)"; just the name without numbers.
     */
    public String nameWithNumbers() {
        // When numbers exist, String.format prints a null name as "null".
        if (channelNumbers.isEmpty()) return channelName;
        return String.format("%s (%s)", channelName, String.join(", ", channelNumbers));
    }

    /**
     * Puts this channel into a reminder; without an icon id the channel id stands in for it.
     */
    public void applyTo(NotificationItem item) {
        item.channel = nameWithNumbers();
        item.channelId = channelId;
        // Overwrites the item's channel, channelId and channelIconId. For example, channelId 7
        // with no icon id sets channelIconId to 7.
        item.channelIconId = channelIconId != null ? channelIconId : channelId;
    }
}
