/*
 * Renders a calendar layer as a fixed month grid: a weekday header in the main font above rows of
 * day numbers in the second font and second color. The grid is a constant 31-day layout and does
 * not follow the current date. Results come from the inherited cache when the size, color and
 * fonts match; otherwise the image is measured, drawn and passed through the layer's transform.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Render a calendar into an image
 */
public final class CalendarRenderer extends TextRenderer {

   @Override
   public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
      ViewOptions viewOptions = watchData.getViewOptions();
      float fontSize = viewOptions.toInt(layer.getTextSize());
      Color color = viewOptions.toColor(layer.getColor2());
      // The cache key covers size, color and both fonts, so changing any of these forces a redraw.
      BufferedImage cachedImage = getCachedImage(layer, viewOptions, fontSize, color, layer.getFont(), layer.getFont2());
      if (cachedImage != null) {
         return cachedImage;
      }
      Font font = loadFont(layer.getFont(), watchData);
      Font font2 = loadFont(layer.getFont2(), watchData);
      // Both fonts are 1.2 times the layer text size; for example, a text size of 20 gives 24
      // point fonts.
      Font mainFont = font.deriveFont(fontSize * 1.2f);
      Font dateFont = font2.deriveFont(fontSize * 1.2f);
      // Dummy calendar
      String calendar = "1 2 3 4 5 6 7 \n8 9 1011121314\n15161718192021\n22232425262728\n293031";
      Dimension daysSize = measureText(mainFont, "M T W T F S S", fontSize, layer, watchData);
      Dimension dateSize = measureText(dateFont, calendar, fontSize, layer, watchData);
      // The image width fits the wider of the header and the grid, and the height stacks the two
      // measured blocks.
      Dimension size = new Dimension(Math.max(daysSize.width, dateSize.width), daysSize.height + dateSize.height);
      BufferedImage image = createImage(size.width, size.height);
      Graphics2D g2d = prepareGraphics(image, layer, viewOptions);
      g2d.setFont(mainFont);
      // The header baseline sits one line height down so the letters are not cut off at the top.
      // It is drawn before the color change, in whatever color prepareGraphics left set.
      g2d.drawString("M T W T F S S", 0, g2d.getFontMetrics().getHeight());
      g2d.setColor(color);
      g2d.setFont(dateFont);
      int y = daysSize.height;
      for (var line : calendar.split("\n")) {
         // Each row moves down one line of the date font, starting below the header block, so the
         // first row's baseline lands one line under it.
         y += g2d.getFontMetrics().getHeight();
         g2d.drawString(line, 0, y);
      }
      g2d.dispose();
      return transformImage(image, layer, watchData);
   }
}
