/*
 * Produces a transparent square image sized to the layer radius. It uses the base renderer's
 * cache, graphics setup and final transform, and draws nothing on the image.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Prepare a transparent image of the good size
 */
public final class ClearRenderer extends AbstractRenderer {

    @Override
    public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        int radius = viewOptions.toInt(layer.getRadius());

        BufferedImage cachedImage = getCachedImage(layer, viewOptions, radius);
        if (cachedImage != null) {
            return cachedImage;
        }

        // The diameter is the radius shifted left once, so a radius of 50 gives a 100x100 image.
        BufferedImage image = createImage(radius << 1, radius << 1);
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);
        g2d.dispose();
        return transformImage(image, layer, watchData);
    }
}
