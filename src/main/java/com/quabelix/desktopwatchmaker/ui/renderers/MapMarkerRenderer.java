package com.quabelix.desktopwatchmaker.ui.renderers;

import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * A map or a 3D model needs a device service that a desktop does not have: a plain map pin of
 * the layer's width and height, in its colour, is drawn in their place
 */
public final class MapMarkerRenderer extends SizedLayerRenderer {

    @Override
    protected final void drawShape(Graphics2D g2d) {
        // A round head over the upper part, narrowing to the point at the bottom centre
        int head = Math.min(width, height * 2 / 3);
        // head is at most width, so left is never negative and the head is centred.
        int left = (width - head) / 2;
        g2d.fillOval(left, 0, head, head);
        // The triangle begins three quarters down the head, inside the circle, so head and point
        // join without a gap.
        g2d.fill(new Polygon(new int[]{left + head / 8, width / 2, left + head - head / 8}, new int[]{head * 3 / 4, height, head * 3 / 4}, 3));
    }
}
