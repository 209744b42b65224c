package com.ralnoren.android.api.user.model;

import com.google.gson.annotations.SerializedName;

/**
 * A watchlist entry, read by Gson. startTime is in seconds; notify is non-zero when a reminder is
 * set; title is the programme's title.
 */
public class Watchlist {
    @SerializedName("program_id")
    public String programId;
    @SerializedName("start")
    public long startTime;
    public int notify;
    public String title;
}
