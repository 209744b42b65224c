/*
 * Tests DataCache.getStaticImage's caching of asset images: the same name gives back the very same
 * Bitmap, a missing asset gives null, and onLowMemory forces a fresh read.
 */
package com.ralnoren.android.io;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {

    /** The placeholder image is read from the assets once, kept, and dropped when the app is low on memory. */
    @Test
    public void keepsAssetImageUntilLowMemory() {
        Application app = RuntimeEnvironment.getApplication();
        String name = "covers/small_placeholder_program_image@2x.png";
        Bitmap image = DataCache.getStaticImage(name, app.getAssets());
        assertNotNull(image);
        // assertSame checks identity, which proves the cached object came back instead of a second
        // decode.
        assertSame(image, DataCache.getStaticImage(name, app.getAssets()));
        assertNull(DataCache.getStaticImage("covers/missing.png", app.getAssets()));

        // The application's low-memory callback is expected to empty the image cache.
        app.onLowMemory();
        Bitmap reread = DataCache.getStaticImage(name, app.getAssets());
        assertNotNull(reread);
        assertNotSame(image, reread);
    }
}
