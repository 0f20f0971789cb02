package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Draws the 60 minute ticks of a dial, the ticks on the hour being larger.
 */
public final class TickRenderer extends MarkerRenderer {

    /**
     * Every tick is drawn at the top and the canvas rotated instead; the tick's angle is passed to
     * markerBounds for the squarify offset only.
     */
    @Override
    public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        int radius = viewOptions.toInt(layer.getRadius());
        final String markerHour = viewOptions.toString(layer.getMarkerHour());
        final String markerMinute = viewOptions.toString(layer.getMarkerMinute());
        final Color hourColor = viewOptions.toColor(layer.getColor());
        final Color minColor = viewOptions.toColor(layer.getColor2());
        int squarify = viewOptions.toInt(layer.getSquarify());

        // All values that change the drawing form the cache key; a new input added above must also
        // be passed here or stale images are returned.
        BufferedImage cachedImage = getCachedImage(layer, viewOptions, radius, markerHour, markerMinute, hourColor, minColor, squarify);
        if (cachedImage != null) {
            return cachedImage;
        }

        // The image is a square of side twice the radius, e.g. radius 100 gives 200x200, centred
        // on the dial.
        BufferedImage image = createImage(radius << 1, radius << 1);
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);

        // From 12 o'clock - start 180 degrees lower than the 0 position
        final double start = Math.PI;
        // one tick per minute
        final int nbTicks = 60;
        // One sixtieth of a turn, about 0.1047 radians (6 degrees) per tick.
        final double step = Math.PI * 2 / nbTicks;
        // The angle of the tick being drawn, turned with the canvas
        double angle = -start;

        // Rotating by -PI about the centre turns the top of the image to the bottom, where the
        // first tick is drawn.
        g2d.rotate(-start, image.getWidth() / 2D, image.getHeight() / 2D);

        for (int i = 0; i < nbTicks; i++) {
            // hour or minute
            boolean hour = i % 5 == 0;
            // marker of an hour or a minute tick
            String marker = hour ? markerHour : markerMinute;
            final Dimension sizeMarker;
            // Every fifth tick (i = 0, 5, ..., 55) is an hour tick and is 1.5 times larger; Normal
            // gives 6x18 instead of 4x12.
            final double factor = hour ? 1.5 : 1;
            switch (marker) {
                case "None":
                    // 0,0
                    sizeMarker = new Dimension(0, 0);
                    break;
                case "Tiny":
                    sizeMarker = new Dimension((int) (1 * factor), (int) (4 * factor));
                    break;
                case "Small":
                    sizeMarker = new Dimension((int) (2 * factor), (int) (8 * factor));
                    break;
                // Unknown marker names fall through to the Normal size; a null marker throws from
                // the switch.
                default:
                case "Normal":
                    sizeMarker = new Dimension((int) (4 * factor), (int) (12 * factor));
                    break;
                case "Large":
                    sizeMarker = new Dimension((int) (6 * factor), (int) (16 * factor));
                    break;
                case "XLarge":
                    sizeMarker = new Dimension((int) (8 * factor), (int) (24 * factor));
                    break;
            }

            // draw shape
            g2d.setColor(hour ? hourColor : minColor);
            // With squarify the ticks are pushed in toward the square's sides.
            Rectangle pos = markerBounds(sizeMarker, angle, radius, squarify);
            drawMarker(pos, "Square", g2d);

            // move to the next tick
            g2d.rotate(step, image.getWidth() / 2D, image.getHeight() / 2D);
            angle += step;
        }
        g2d.dispose();

        return transformImage(image, layer, watchData);
    }
}
