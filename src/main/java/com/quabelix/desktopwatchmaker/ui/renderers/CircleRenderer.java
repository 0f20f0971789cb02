/*
 * Outlines the inherited width by height area with a light gray oval, then restores the caller's
 * drawing color.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draw a complication style circle
 */
public final class CircleRenderer extends SizedLayerRenderer {

   @Override
   protected final void drawShape(Graphics2D g2d) {
      Color color = g2d.getColor();
      // Draw a border
      g2d.setColor(Color.LIGHT_GRAY);
      g2d.drawOval(0, 0, width, height);
      g2d.setColor(color);
   }
}
