/*
 * Turns a JSON response of address results into a list of locations that carry a full postal code
 * in country GB. fromJSONObject walks the "results" array and keeps entries whose "types" include
 * postal_code but not postal_code_prefix. Each kept entry is parsed into a Location from its
 * address components and added only when that Location found both a postal code and the country
 * code GB. Location fills its fields by matching each component's type tags, so parsing stays
 * apart from the filtering done by the outer class.
 */
package com.ralnoren.android.api.model.broadcast;

import com.ralnoren.android.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for the json wrapper containing all locations
 * <wrapper>
 *     <results>
 *         <location>
 *     </results>
 * </wrapper>
 */
public class LocationsModel {
    /**
     * Starts empty and is filled only by fromJSONObject; a response with no matching results
     * yields an empty list, not null.
     */
    public ArrayList<Location> locations = new ArrayList<>();

    public static LocationsModel fromJSONObject(JSONObject jsonContent) throws JSONException {
        LocationsModel model = new LocationsModel();

        // getJSONArray throws JSONException when "results" is missing, and that goes to the caller
        // instead of producing an empty model.
        JSONArray results = jsonContent.getJSONArray("results");

        for (int i = 0; i < results.length(); i++) {
            JSONObject curLocation = results.getJSONObject(i);

            if (curLocation.has("types")) {
                boolean hasPostalCode = JSONArrayContainsString(curLocation.getJSONArray("types"), "postal_code");
                // Drops results tagged as a postcode prefix even when they also carry postal_code,
                // so only full codes pass.
                hasPostalCode = hasPostalCode && JSONArrayContainsString(curLocation.getJSONArray("types"), "postal_code_prefix") == false;
                if (hasPostalCode) {
                    Location newLoc = new Location(curLocation);

                    // Country is compared case-insensitively, so "gb" also passes; a result with
                    // no postal_code component leaves postalCode null and is dropped.
                    if (newLoc.postalCode != null && newLoc.country != null && newLoc.country.equalsIgnoreCase("GB")) {
                        model.locations.add(newLoc);
                    }
                }
            }
        }

        return model;
    }

    /**
     * Case-sensitive exact match that stops at the first hit; a null array or null string returns
     * false, and entries whose getString throws are skipped.
     */
    private static boolean JSONArrayContainsString(JSONArray jsonArray, String compareStr) {
        boolean hit = false;
        if (jsonArray == null || compareStr == null) {
            return hit;
        }

        for (int i = 0; i < jsonArray.length() && hit == false; i++) {
            try {
                hit = jsonArray.getString(i).equals(compareStr);
            } catch (JSONException jE) {

            }
        }

        return hit;
    }

    /**
     *
     * <location>
     *     <address_components>
     *          <address_component>
     *              <long_name/>
     *              <short_name/>
     *              <type>country</type>
     *              <type>political</type>
     *          </address_component>
     *          <address_component>
     *              <long_name/>
     *              <short_name/>
     *              <type>administrative_area_level_1</type>
     *              <type>political</type>
     *          </address_component>
     *          <address_component>
     *              <long_name/>
     *              <type>postal_code</type>
     *          </address_component>
     *    </address_components>
     * </location>
     */

    public static class Location {
        public String postalCode = null;
        public String postalCodePrefix = null;
        public String country = null;

        public String city = null;
        public String route = null;
        public String streetNumber = null;

        /**
         * Each component's types are checked one by one, so a component tagged both postal_code
         * and political sets only postalCode, and a later component of the same type overwrites an
         * earlier one. A JSON error is logged and ends parsing, leaving fields found so far set
         * and the rest null.
         */
        public Location(JSONObject jsonLoc) {
            /**
             <address_component>
             <long_name/>
             <short_name/>
             <type>country</type>
             <type>political</type>
             </address_component>
             */

            try {
                JSONArray jsonComponents = jsonLoc.getJSONArray("address_components");

                // loop over the items
                for (int i = 0; i < jsonComponents.length(); i++) {
                    JSONObject curItem = jsonComponents.getJSONObject(i);
                    JSONArray curTypes = curItem.getJSONArray("types");

                    for (int typeI = 0; typeI < curTypes.length(); typeI++) {
                        final String curType = curTypes.getString(typeI);

                        if (curType.equals("postal_code")) {
                            this.postalCode = curItem.getString("long_name");

                            // The prefix is the text before the first space, e.g. "AB1 2CD" gives
                            // "AB1"; a code with no space leaves postalCodePrefix null.
                            if (this.postalCode.contains(" ")) {
                                String[] parts = this.postalCode.split(" ");
                                this.postalCodePrefix = parts[0];
                            }
                        } else if (curType.equals("country")) {
                            this.country = curItem.getString("short_name");
                        } else if (curType.equals("sublocality")) {
                            this.city = curItem.getString("long_name");
                        } else if (curType.equals("route")) {
                            this.route = curItem.getString("long_name");
                        } else if (curType.equals("street_number")) {
                            this.streetNumber = curItem.getString("long_name");
                        }
                    }
                }
            } catch (JSONException jE) {
                Logger.e("LocationsModel.Location :: Failed to parse json ", jE);
            }
        }
    }
}
