package com.ralnoren.android.io;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnoren.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Class that holds logic for the cache functionality.
 *
 * @see {@link HashMap}
 *      {@link Bitmap}
 */
public class DataCache {
    /**
     * Shared by all callers for the life of the process. HashMap rounds the capacity of 700 up to
     * 1024 slots, and with load factor 0.5 it resizes only after 512 entries.
     */
    private static final HashMap<String, Bitmap> staticImageCache = new HashMap<>(700, 0.5f);


    /**
     * Reads the image with the fileName.
     *
     * @param fileName     Name of the file from where to read.
     * @param assetManager Asset manager of the application.
     * @return Bitmap of the image.
     */
    public static Bitmap getStaticImage(String fileName, AssetManager assetManager) {
        // A null name returns null without touching the cache.
        if (fileName == null) return null;

        Bitmap b;

        // containsKey is used instead of a null check on get, so a cached null for a missing asset
        // counts as a hit.
        if (staticImageCache.containsKey(fileName)) {
            b = staticImageCache.get(fileName);
        } else {
            try (InputStream is = assetManager.open(fileName)) {
                b = BitmapFactory.decodeStream(is);
                staticImageCache.put(fileName, b);
            } catch (IOException ex) {
                b = null;
                // Put the null image in the cache just to stop looking for it in the
                // asset file every time
                staticImageCache.put(fileName, null);
            } catch (Exception ex) {
                // Unlike IOException, other failures are not cached, so the next call tries the
                // asset again.
                b = null;
                ex.printStackTrace();
            }
        }

        return b;
    }


    /**
     * Clears all caches.
     */
    public static void clearCaches() {
        Logger.w("DataCache :: clearCaches");
        staticImageCache.clear();
    }

}
