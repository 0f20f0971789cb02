package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Render image layers, keeping the decoded files so that the redraw of every second does not read
 * them again
 */
public final class CachedFileRenderer extends PathImageRenderer {
    /**
     * Decoded files by watch location, load time and path: a reloaded watch reads its files again
     */
    private static Map<String, BufferedImage> fileCache = new ConcurrentHashMap<>();

    @Override
    protected final BufferedImage loadImage(String path, WatchData watchData) throws IOException {
        // Location, load time and path together form the key, so the same path in two watches, or
        // in one watch after a reload, is read on its own.
        String key = watchData.getLocation() + "@" + watchData.getLoadedTime() + "/" + path;
        BufferedImage image = fileCache.get(key);
        if (image == null) {
            // A failed read throws before the put, so nothing is cached for that key and the next
            // redraw reads the file again.
            image = super.loadImage(path, watchData);
            fileCache.put(key, image);
        }
        return image;
    }
}
