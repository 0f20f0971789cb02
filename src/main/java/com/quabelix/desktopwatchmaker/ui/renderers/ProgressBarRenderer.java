/*
 * Draws a three-part progress bar into the width-by-height image that SizedLayerRenderer prepares.
 * An outer rounded rectangle is filled in color4, then an inset one in color3 shrunk by the margin
 * on every side, then a partial fill in the main color whose width follows the completion
 * percentage.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Draw progress bar (background, border, progress)
 */
public final class ProgressBarRenderer extends SizedLayerRenderer {

    @Override
    protected final void drawShape(Graphics2D g2d) {
        int radius = viewOptions.toInt(layer.getRadius());
        // Integer division runs first, so height 20 and radius 80 give 10 * 10 = 100 for both arc
        // sizes.
        int cornerArc = height / 2 * (90 - radius);
        RoundRectangle2D background = new RoundRectangle2D.Double(0, 0, width, height, cornerArc, cornerArc);

        int margin = viewOptions.toInt(layer.getMargin());
        // Clamped at zero; width 100 and margin 5 give 90.
        int borderWidth = Math.max(0, width - (margin << 1));
        int borderHeight = Math.max(0, height - (margin << 1));
        cornerArc = borderHeight / 2 * (90 - radius);
        RoundRectangle2D border = new RoundRectangle2D.Double(margin, margin, borderWidth, borderHeight, cornerArc, cornerArc);

        // draw the complete progress bar (background and border)
        g2d.setColor(viewOptions.toColor(layer.getColor4()));
        g2d.fill(background);
        g2d.setColor(viewOptions.toColor(layer.getColor3()));
        g2d.fill(border);

        // draw progress according the % of completion
        int pctComplete = viewOptions.toInt(layer.getPctComplete());
        // Kept in double so fractions survive: 90 * 33 / 100 = 29.7.
        RoundRectangle2D progress = new RoundRectangle2D.Double(margin, margin, borderWidth * pctComplete / 100d, borderHeight, cornerArc, cornerArc);
        g2d.setColor(viewOptions.toColor(layer.getColor()));
        g2d.fill(progress);

        g2d.dispose();
    }
}
