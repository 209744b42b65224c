/*
 * Builds DeviceModel from small JSON objects and checks that the type maps ignoring case, that an
 * unknown or missing type becomes UNKNOWN, and that token and id are read.
 */
package com.ralnoren.android.api.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    /**
     * org.json accepts single-quoted keys and values, which keeps the JSON literals short.
     */
    private static DeviceModel device(String json) throws Exception {
        return new DeviceModel(new JSONObject(json));
    }

    /** Devices: the type maps ignoring case, anything else (or none) is UNKNOWN; token and id are read. */
    @Test
    public void parsesDevicesAndMapsTypes() throws Exception {
        // The numeric device_id 42 must be read as the text "42".
        DeviceModel android = device("{'type':'Android','device_token':'tok-1','device_id':42}");
        assertEquals(DeviceModel.DeviceType.ANDROID, android.type);
        assertEquals("tok-1", android.deviceToken);
        assertEquals("42", android.deviceId);
        assertEquals(DeviceModel.DeviceType.IPHONE, device("{'type':'IPHONE'}").type);
        assertEquals(DeviceModel.DeviceType.IPAD, device("{'type':'ipad'}").type);
        assertEquals(DeviceModel.DeviceType.UNKNOWN, device("{'type':'watch'}").type);
        assertEquals(DeviceModel.DeviceType.UNKNOWN, device("{'device_token':'tok-2'}").type);
    }
}
