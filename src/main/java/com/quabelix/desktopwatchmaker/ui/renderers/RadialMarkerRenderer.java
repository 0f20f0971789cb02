/*
 * Draws an image as a ring of markers around a centre. The layer's path, marker count, marker
 * size, radius, start and end angles and squarify are read through ViewOptions, and a cached image
 * is returned when getCachedImage has one for those values. Otherwise the file under images/ is
 * read and drawn once per marker on a square canvas of twice the radius, with the graphics turned
 * about the centre between markers. The finished ring goes through transformImage like the other
 * layers.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Render image rings: the image at the layer's path drawn m_count times around the radius, each
 * m_width x m_height, placed as the markers are
 */
public final class RadialMarkerRenderer extends MarkerRenderer {

    @Override
    public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        String path = viewOptions.toString(layer.getPath());
        int nb = viewOptions.toInt(layer.getMarkerCount());
        Dimension size = new Dimension(viewOptions.toInt(layer.getMarkerWidth()), viewOptions.toInt(layer.getMarkerHeight()));
        int radius = viewOptions.toInt(layer.getRadius());
        int angleStart = viewOptions.toInt(layer.getAngleStart());
        // Without an angle_end the ring covers one full turn from the start: a start of 30 gives
        // an end of 390.
        int angleEnd = layer.getAngleEnd() == null ? angleStart + 360 : viewOptions.toInt(layer.getAngleEnd());
        int squarify = viewOptions.toInt(layer.getSquarify());
        // Every value that changes the drawing is part of the cache lookup, so changing any one of
        // them draws a new ring.
        BufferedImage cachedImage = getCachedImage(layer, viewOptions, path, nb, size, radius, angleStart, angleEnd, squarify);
        if (cachedImage != null) {
            return cachedImage;
        }
        BufferedImage marker;
        try (InputStream in = viewOptions.toInputStream("images/" + path)) {
            marker = ImageIO.read(in);
        }
        // The centre of the canvas is (radius, radius): a radius of 100 gives a 200 x 200 image.
        BufferedImage image = createImage(radius << 1, radius << 1);
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);
        double angle = Math.toRadians(angleStart);
        // The arc is split into equal steps, one per marker. For example, 12 markers over 0..360
        // give 30 degrees each; 3 markers over 0..90 also give 30, so the last one sits at 60 and
        // not at the end of the arc.
        double step = Math.toRadians((angleEnd - angleStart) / (double) nb);
        // Marker i is drawn at a total rotation of angleStart + i * step about the centre. angle
        // follows the same absolute value so that markerBounds gets it together with squarify.
        g2d.rotate(angle, radius, radius);
        for (int i = 0; i < nb; i++) {
            Rectangle bounds = markerBounds(size, angle, radius, squarify);
            g2d.drawImage(marker, bounds.x, bounds.y, bounds.width, bounds.height, null);
            g2d.rotate(step, radius, radius);
            angle += step;
        }
        g2d.dispose();
        return transformImage(image, layer, watchData);
    }
}
