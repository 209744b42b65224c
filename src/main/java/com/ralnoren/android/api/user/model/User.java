/*
 * Holds one user's account data: a fixed token plus profile, provider, location and ad-free
 * fields, filled from server JSON by updateWithJsonInfo either at construction or later. Latitude
 * and longitude are filled lazily, because reading either one may start an asynchronous lookup of
 * the zip code's position. Image URLs are rewritten to https on every read and write. Selected
 * channel ids live in an ordered set that is parsed from a comma-separated string and can be
 * written back to one.
 */
package com.ralnoren.android.api.user.model;

import android.location.Location;
import android.text.TextUtils;

import com.android.volley.Response;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.util.Logger;

import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Final, so each JSON update refills this same set in place and any reference returned by
     * getChannelSelection stays current.
     */
    private final ChannelSelection channelSelection = new ChannelSelection();
    private String userId;
    private String lastName;
    private String email;
    private UserType type = UserType.NONE;
    private String created;
    private String zipCode;
    private String providerId;
    private String providerName;
    private String providerChannelsLabel;
    private String firstName;
    private float longitude;
    private float latitude;
    private String imageUrl;
    private int currentDeviceId;
    /**
     * Expiry in Unix seconds as checked by isAdFree; 0 means there is no ad-free period.
     */
    private double adFreeUntil;
    private final String token;

    /**
     * userJson may be null, which leaves every field but type and token at its default; with JSON,
     * type is replaced by the parsed "type" value.
     */
    public User(UserType type, String token, JSONObject userJson) {
        this.token = token;
        this.type = type;
        if (userJson != null) {
            updateWithJsonInfo(userJson);
        }
    }
    public User(UserType userType, String token) {
        this(userType, token, null);
    }
    public String getToken() {
        return token;
    }

    public UserType getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getProviderId() {
        // "all" in any letter case maps to "0", so a stored "ALL" returns "0" while null returns
        // null.
        if (providerId != null && providerId.equalsIgnoreCase("all")) {
            return "0";
        } else {
            return providerId;
        }
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderChannelsLabel() {
        return providerChannelsLabel;
    }

    public void setProviderChannelsLabel(String providerChannelsLabel) {
        this.providerChannelsLabel = providerChannelsLabel;
    }

    /**
     * The value returned is whatever is stored now; a lookup started by initUserPosition only
     * updates the field later, in its listener.
     */
    public float getLongitude() {
        initUserPosition();
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        initUserPosition();
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    /*
     * Looks up the position from the zip code if no position has been set yet
     */
    private void initUserPosition() {
        // Looks up only while both coordinates are exactly 0 and the zip code is non-empty, not
        // "0" and not "glbl" in any case; each read before the answer arrives starts another
        // request.
        if (longitude == 0 && latitude == 0 && !TextUtils.isEmpty(zipCode) && zipCode.length() > 0 && !zipCode.equals("0") && !zipCode.equalsIgnoreCase("glbl")) {
            ApiFacade.getInstance().location.getLocationForZip(zipCode, new Response.Listener<Location>() {
                @Override
                public void onResponse(Location location) {
                    // No error listener is given, so a failed lookup leaves both coordinates at 0
                    // and the next read tries again.
                    if (location != null) {
                        setLongitude((float) location.getLongitude());
                        setLatitude((float) location.getLatitude());
                    }
                }
            }, null);
        }
    }

    public int getCurrentDeviceId() {
        return currentDeviceId;
    }

    public void setCurrentDeviceId(int currentDeviceId) {
        this.currentDeviceId = currentDeviceId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImageUrl() {
        // Stores the rewritten value, so a URL assigned directly in updateWithJsonInfo is
        // normalised here as well.
        if (imageUrl != null) {
            imageUrl = ModelHelper.correctHttpToHttps(imageUrl);
        }
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        // Correct http to https
        this.imageUrl = imageUrl != null ? ModelHelper.correctHttpToHttps(imageUrl) : imageUrl;
    }

    public ChannelSelection getChannelSelection() {
        return channelSelection;
    }

    /**
     * Reads every top-level value first and assigns those fields only after the profile and
     * channel steps, so a JSONException from the profile leaves all of them unchanged.
     */
    public void updateWithJsonInfo(JSONObject json) {
        try {
            String newUserId = ModelHelper.getCorrectStringValueFromJson(json, "usr_id");
            UserType newType = UserType.fromString(ModelHelper.getCorrectStringValueFromJson(json, "type"));
            String newCreated = ModelHelper.getCorrectStringValueFromJson(json, "created");
            String newZipCode = ModelHelper.getCorrectStringValueFromJson(json, "zip_code");
            String newProviderId = ModelHelper.getCorrectStringValueFromJson(json, "provider_id");
            String newProviderName = ModelHelper.getCorrectStringValueFromJson(json, "p_label");
            String newProviderChannelsLabel = ModelHelper.getCorrectStringValueFromJson(json, "p_channels_count");
            String selectedChannelsCSVString = ModelHelper.getCorrectStringValueFromJson(json, "selected_channels");

            // Populate profile if it exist
            if (json.has("profile")) {
                JSONObject profile = json.getJSONObject("profile");
                String newFirstName = ModelHelper.getCorrectStringValueFromJson(profile, "first_name");
                String newLastName = ModelHelper.getCorrectStringValueFromJson(profile, "last_name");
                String newEmail = ModelHelper.getCorrectStringValueFromJson(profile, "email");
                String newImageUrl = ModelHelper.getCorrectStringValueFromJson(profile, "image");
                newImageUrl = ModelHelper.correctHttpToHttps(newImageUrl);

                firstName = newFirstName;
                lastName = newLastName;
                email = newEmail;
                imageUrl = newImageUrl;

                // ad free info
                adFreeUntil = ModelHelper.getCorrectDoubleValueFromJson(profile, "ad_free_until");
            } else {
                // Without a profile the expiry is reset to 0, making isAdFree false, while name,
                // email and image keep their previous values.
                adFreeUntil = 0d;
            }

            // A missing "selected_channels" keeps the current selection; a present one replaces it
            // completely.
            if (selectedChannelsCSVString != null) {
                channelSelection.initWithStringArray(selectedChannelsCSVString.split(","));
            }

            // start replacing info...
            userId = newUserId;
            // fromString yields NONE for a missing or unknown value, so JSON without "type" turns
            // a REGISTERED user into NONE.
            type = newType;
            created = newCreated;
            zipCode = newZipCode;
            providerId = newProviderId;
            providerName = newProviderName;
            providerChannelsLabel = newProviderChannelsLabel;
        } catch (JSONException e) {
            Logger.e("Failed to read user from json", e);
        }
    }

    public boolean isAdFree() {
        // Compares seconds with milliseconds divided by 1000; an expiry 100 seconds ahead gives
        // true, and 0 or a past value gives false.
        return (adFreeUntil > 0 && adFreeUntil > (System.currentTimeMillis()/1000));
    }

    public String getAdFreeUntil() {
        // Plain double-to-string conversion, so 1700000000 becomes "1.7E9", a form setAdFreeUntil
        // parses back.
        return adFreeUntil + "";
    }

    public void setAdFreeUntil(String date) {
        try {
            // Null or unparseable input throws and is caught below, resetting the expiry to 0.
            adFreeUntil = Double.parseDouble(date);
        } catch (Exception e) {
            adFreeUntil = 0;
        }
    }

    /**
     * Insertion-ordered, so duplicate ids collapse and each keeps the position of its first
     * appearance.
     */
    public static class ChannelSelection extends LinkedHashSet<Integer> {

        public void initWithStringArray(String[] channelIds) {
            // Clearing first makes this a replacement rather than a merge.
            clear();

            for (String channelIdString : channelIds) {
                // Null or blank entries are skipped and the others trimmed, so {"5", " 12", "",
                // "7"} becomes [5, 12, 7].
                if (channelIdString != null && !channelIdString.trim().isEmpty()) {
                    add(Integer.parseInt(channelIdString.trim()));
                }
            }
        }

        public String toCommaSeparatedString() {
            // Joins in insertion order without spaces, so [5, 12, 7] gives "5,12,7" and an empty
            // set gives "".
            return TextUtils.join(",", this);
        }
    }
}
