package com.quabelix.desktopwatchmaker.ui.renderers;

import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Draw a rectangle shape with rounded corners along x and y axis
 */
public final class RoundRectRenderer extends SizedLayerRenderer {

    @Override
    protected final void drawShape(Graphics2D g2d) {
        int radius = viewOptions.toInt(layer.getRadius());
        // Integer arithmetic: height 30, radius 85 gives 15 * 5 = 75.
        int cornerArc = height / 2 * (90 - radius);
        RoundRectangle2D shape = new RoundRectangle2D.Double(0, 0, width, height, cornerArc, cornerArc);
        g2d.fill(shape);
    }
}
