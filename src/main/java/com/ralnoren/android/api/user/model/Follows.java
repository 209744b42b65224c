package com.ralnoren.android.api.user.model;

import com.google.gson.annotations.SerializedName;

/**
 * A followed series, read by Gson. mode is a FollowMode name such as "NEW_ON"; title is the
 * series' title.
 */
public class Follows {
    @SerializedName("series_id")
    public long seriesId;
    public String mode;
    public String title;
}
