/*
 * Draws a filled ring on a square image twice the outer radius wide, caching by both radii. The
 * outer circle fills the whole image and the inner circle is centered inside it. Subtracting the
 * inner area from the outer leaves only the band between them, which is filled before the shared
 * transform is applied.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

/**
 * Render ring layers only
 */
public final class RingRenderer extends AbstractRenderer {

    @Override
    public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        int radiusInner = viewOptions.toInt(layer.getRadiusInner());
        int radiusOuter = viewOptions.toInt(layer.getRadiusOuter());

        BufferedImage cachedImage = getCachedImage(layer, viewOptions, radiusInner, radiusOuter);
        if (cachedImage != null) {
            return cachedImage;
        }

        BufferedImage image = createImage(radiusOuter << 1, radiusOuter << 1);
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);

        // both circles share the center of the image
        Shape circle1 = new Ellipse2D.Double(0, 0, radiusOuter << 1, radiusOuter << 1);
        // Offsetting by the radius difference centers the inner circle: outer 100 and inner 80
        // place a 160-wide circle at (20, 20).
        Shape circle2 = new Ellipse2D.Double(radiusOuter - radiusInner, radiusOuter - radiusInner, radiusInner << 1, radiusInner << 1);

        Area area1 = new Area(circle1);
        Area area2 = new Area(circle2);
        area1.subtract(area2);
        g2d.fill(area1);

        g2d.dispose();

        return transformImage(image, layer, watchData);
    }
}
