/*
 * Lists the ways a show can be followed, and builds one either from a stored name or from two
 * boolean preferences.
 */
package com.ralnoren.android.api.model;

public enum FollowMode {
    NOT_FOLLOWED,
    ALL_OFF,
    ALL_ON,
    NEW_OFF,
    NEW_ON ;

    /**
     * Case-insensitive name match; null, unknown text and "NOT_FOLLOWED" itself all return
     * NOT_FOLLOWED.
     */
    public static FollowMode fromString(final String string){
        FollowMode type = NOT_FOLLOWED;

        if(string != null){

            if(string.equalsIgnoreCase(ALL_OFF.toString())){
                type = ALL_OFF;
            } else if(string.equalsIgnoreCase(ALL_ON.toString())){
                type = ALL_ON;
            }else if(string.equalsIgnoreCase(NEW_OFF.toString())){
                type = NEW_OFF;
            }else if(string.equalsIgnoreCase(NEW_ON.toString())){
                type = NEW_ON;
            }
        }

        return type;
    }

    /**
     * The auto-add flag picks the ON or OFF half and the repeats flag picks ALL or NEW, e.g.
     * receiveRepeats=false with autoAddToWatchlist=true gives NEW_ON.
     */
    public static FollowMode fromRerunAndAutomaticReminders(boolean receiveRepeats, boolean autoAddToWatchlist){
        if (autoAddToWatchlist) {
            if (receiveRepeats) {
                return FollowMode.ALL_ON;
            } else {
                return FollowMode.NEW_ON;
            }
        } else {
            if (receiveRepeats) {
                return FollowMode.ALL_OFF;
            } else {
                return FollowMode.NEW_OFF;
            }
        }
    }
}
