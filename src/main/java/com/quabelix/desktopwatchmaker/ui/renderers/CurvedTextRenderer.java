package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Render a text letter by letter along the circle of the layer's radius, from angle_start,
 * reading clockwise
 */
public final class CurvedTextRenderer extends TextRenderer {

    @Override
    public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        String text = createText(layer, viewOptions);
        float fontSize = viewOptions.toInt(layer.getTextSize());
        // At least 1, so the angle steps below, which divide by the radius, stay finite.
        int radius = Math.max(1, viewOptions.toInt(layer.getRadius()));
        int angleStart = viewOptions.toInt(layer.getAngleStart());
        // Checked before the cache and the font, so empty text neither loads a font nor makes an
        // image.
        if (text.isEmpty()) {
            logOnce("No text specified " + layer.getText());
            return EmptyImage.EMPTY;
        }
        BufferedImage cachedImage = getCachedImage(layer, viewOptions, text, fontSize, radius, angleStart, layer.getFont());
        if (cachedImage != null) {
            return cachedImage;
        }
        // The font is 1.2 times the text size, as in the ring renderer.
        Font font = loadFont(layer.getFont(), watchData).deriveFont(fontSize * 1.2f);
        // A 1 x 1 image only serves to measure the font before the real size is known.
        FontMetrics metrics = createImage(1, 1).createGraphics().getFontMetrics(font);
        // The letters stand on the circle, so the image holds the radius and one line above it
        int center = radius + metrics.getHeight();
        // center << 1 doubles it: radius 100 with a 20 pixel line height gives a 240 x 240 image.
        BufferedImage image = createImage(center << 1, center << 1);
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);
        g2d.setFont(font);
        double angle = Math.toRadians(angleStart);
        AffineTransform start = g2d.getTransform();
        for (char letter : text.toCharArray()) {
            int letterWidth = metrics.charWidth(letter);
            // Each letter is turned to the middle of the arc that it takes
            g2d.rotate(angle + letterWidth / 2d / radius, center, center);
            // Drawn upright at the top of the circle, centred on its x, with the baseline on the
            // circle; the rotation above carries it to its place.
            g2d.drawString(String.valueOf(letter), center - letterWidth / 2f, center - radius);
            // Reset so that each letter turns from the start and the rotations do not add up.
            g2d.setTransform(start);
            // The angle grows by arc length over radius: a 10 pixel letter on radius 100 adds 0.1
            // radian, about 5.7 degrees.
            angle += letterWidth / (double) radius;
        }
        g2d.dispose();
        return transformImage(image, layer, watchData);
    }
}
