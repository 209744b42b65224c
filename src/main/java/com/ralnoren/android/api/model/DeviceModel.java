/*
 * Parses a device record from a JSON object into its platform type, push token and id, reading
 * each value through ModelHelper under the key constants declared here. The platform string is
 * turned into a DeviceType enum, not kept as text.
 */
package com.ralnoren.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModel {

    public static final String DEVICE_TYPE = "type";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String DEVICE_ID = "device_id";

    public enum DeviceType {
        UNKNOWN,
        ANDROID,
        IPHONE,
        IPAD;

        /**
         * Matches case-insensitively against the constant names, so "iphone" and "IPHONE" both
         * give IPHONE; null or any other text, such as "tablet", falls back to UNKNOWN.
         */
        public static DeviceType fromString(final String string){
            DeviceType type = UNKNOWN;

            if(string != null){

                if(string.equalsIgnoreCase(ANDROID.toString())){
                    type = ANDROID;
                } else if(string.equalsIgnoreCase(IPHONE.toString())){
                    type = IPHONE;
                } else if(string.equalsIgnoreCase(IPAD.toString())){
                    type = IPAD;
                }
            }

            return type;
        }
    }

    public DeviceType type;
    public String deviceToken;
    public String deviceId;

    public DeviceModel(JSONObject jsonObject) throws JSONException {
        //type
        this.type = DeviceType.fromString(ModelHelper.getCorrectStringValueFromJson(jsonObject, DEVICE_TYPE));
        
        //token
        deviceToken = ModelHelper.getCorrectStringValueFromJson(jsonObject, DEVICE_TOKEN);

        //uuid
        deviceId = ModelHelper.getCorrectStringValueFromJson(jsonObject, DEVICE_ID);
    }
}
