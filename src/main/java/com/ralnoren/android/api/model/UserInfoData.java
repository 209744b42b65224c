package com.ralnoren.android.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * User information sent to the server. Only the fields that are set are sent.
 */
public class UserInfoData {
    public String zip;
    public String providerId;
    public String selectedChannels;

    public Map<String, String> toParametersMap() {
        Map<String, String> params = new HashMap<>();
        if (zip != null) params.put("zip_code", zip);
        if (providerId != null) params.put("provider_id", providerId);
        if (selectedChannels != null) params.put("selected_channels", selectedChannels);
        return params;
    }
}
