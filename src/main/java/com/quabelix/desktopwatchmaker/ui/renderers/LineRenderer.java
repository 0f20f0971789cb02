package com.quabelix.desktopwatchmaker.ui.renderers;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draw a chart as a diagonal line
 */
public final class LineRenderer extends SizedLayerRenderer {

   @Override
   protected final void drawShape(Graphics2D g2d) {
      // Colour is restored so later drawing on the same graphics is unaffected.
      Color color = g2d.getColor();
      g2d.drawLine(0, 0, width, height);
      g2d.setColor(color);
   }
}
