/*
 * Parses a hand-built geocoding response and checks which results LocationsModel keeps and how it
 * splits each kept address into postcode, prefix, country and city.
 */
package com.ralnoren.android.api.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationsModelTest {

    /**
     * Builds one result whose types text is inserted as given, so an empty string gives a result
     * with no top-level types; the country code goes into the country's short_name.
     */
    private static String result(String types, String code, String country) {
        return "{" + types + "'address_components':[{'long_name':'" + code + "','short_name':'x','types':['postal_code']},"
                + "{'long_name':'Soho','short_name':'Soho','types':['sublocality']},"
                + "{'long_name':'Land','short_name':'" + country + "','types':['country','political']}]}";
    }

    /** Geocoding answers: only GB full postcodes are kept, postal_code_prefix results dropped, the prefix split off. */
    @Test
    public void keepsGbPostcodesOnly() throws Exception {
        String postal = "'types':['postal_code'],";
        LocationsModel model = LocationsModel.fromJSONObject(new JSONObject("{'results':["
                + result(postal, "W1D 3QF", "GB") + "," + result(postal, "EC1A1BB", "gb") + ","
                + result("'types':['postal_code','postal_code_prefix'],", "W1D", "GB") + ","
                + result(postal, "75001", "FR") + "," + result("", "W1D 4QF", "GB") + "]}"));
        // Of five results only two survive: the GB ones typed postal_code alone, the country code
        // matched ignoring case; the prefix result, the non-GB one and the untyped one are
        // dropped.
        assertEquals(2, model.locations.size());
        LocationsModel.Location first = model.locations.get(0), second = model.locations.get(1);
        assertEquals("W1D 3QF", first.postalCode);
        // The prefix is the part before the space, so a postcode written without a space gets
        // none.
        assertEquals("W1D", first.postalCodePrefix);
        assertEquals("GB", first.country);
        assertEquals("Soho", first.city);
        assertEquals("EC1A1BB", second.postalCode);
        assertNull(second.postalCodePrefix);
    }
}
