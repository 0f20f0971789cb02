package com.quabelix.desktopwatchmaker.ui.renderers;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * A camera, a video or a light needs a device that a desktop does not have: a frame of the
 * layer's width and height with its type written in it is drawn in their place
 */
public final class PlaceholderRenderer extends SizedLayerRenderer {

    @Override
    protected final void drawShape(Graphics2D g2d) {
        // width - 1 and height - 1 keep the right and bottom edges of the frame inside the image.
        g2d.drawRect(0, 0, width - 1, height - 1);
        FontMetrics metrics = g2d.getFontMetrics();
        String type = layer.getType();
        // The baseline at (height + ascent) / 2 puts the middle of the letters about mid-height.
        g2d.drawString(type, (width - metrics.stringWidth(type)) / 2, (height + metrics.getAscent()) / 2);
    }
}
