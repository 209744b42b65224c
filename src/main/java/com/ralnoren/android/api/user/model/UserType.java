/*
 * Maps the server's user type string onto one of three kinds, falling back to NONE.
 */
package com.ralnoren.android.api.user.model;

public enum UserType {
    NONE,
    ANONYMOUS,
    REGISTERED;

    public static UserType fromString(String type) {
        UserType userType = UserType.NONE;
        if (type != null) {
            // Matching ignores case: "registered" or "user" give REGISTERED, "anonymous" gives
            // ANONYMOUS, and null or anything else gives NONE.
            if (type.equalsIgnoreCase(REGISTERED.toString()) || type.equalsIgnoreCase("user")) {
                userType = REGISTERED;
            } else if (type.equalsIgnoreCase(ANONYMOUS.toString())) {
                userType = ANONYMOUS;
            }
        }
        return userType;
    }
}
