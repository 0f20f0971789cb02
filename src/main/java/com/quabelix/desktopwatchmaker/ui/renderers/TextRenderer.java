/*
 * Turns a layer's text into a tightly sized image. It applies the case transform and checks the
 * base renderer's cache, keyed by text, size, skew and font. It then loads and scales the font,
 * measures the text on a scratch canvas, and draws it on a new image of exactly that size before
 * the shared transform. Loaded fonts sit in a static map shared by every TextRenderer, so a font
 * path already in the map is not read again.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.util.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.UIManager;

/**
 * Text renderer
 */
public class TextRenderer extends AbstractRenderer {
    private static Map<String, Font> fontCache = new ConcurrentHashMap<>();

    @Override
    public BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        final String text = createText(layer, viewOptions);
        float initSize = viewOptions.toInt(layer.getTextSize());
        // Empty text returns the shared blank image before the cache is consulted.
        if (text == null || text.isEmpty()) {
            logOnce("No text specified " + layer.getText());
            return EmptyImage.EMPTY;
        }
        int skewX = viewOptions.toInt(layer.getSkewX());

        BufferedImage cachedImage = getCachedImage(layer, viewOptions, text, initSize, skewX, layer.getFont());
        if (cachedImage != null) {
            return cachedImage;
        }

        Font font = loadFont(layer.getFont(), watchData);
        // The font is drawn 20% larger than the layer size: size 20 gives 24 points, while
        // measureText falls back to 20.
        font = font.deriveFont(initSize * 1.2F);
        Dimension size = measureText(font, text, initSize, layer, watchData);

        BufferedImage image = createImage(size.width, size.height);
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);
        g2d.setFont(font);
        // With a descender, the baseline rises by the font descent so tails stay inside the image.
        float diff = hasDescender(text) ? g2d.getFontMetrics(font).getDescent() : 0;
        // skewX is a percent of the image height that shifts the start x: skew 10 on a 30 pixel
        // tall image starts at x 3.
        g2d.drawString(text, skewX * size.height / 100, size.height - diff);

        g2d.dispose();
        return transformImage(image, layer, watchData);
    }

    protected final Dimension measureText(Font font, String text, final float initSize, Layer layer, WatchData watchData) {
        // This scratch image only supplies a font render context for measuring and is then
        // discarded.
        BufferedImage image = createImage(watchData.getInfo().getWidth(), watchData.getInfo().getHeight());
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        applyPaint(g2d, layer, watchData.getViewOptions());
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        FontMetrics fontMetrics = g2d.getFontMetrics(font);
        int width = fontMetrics.stringWidth(text);

        LineMetrics lineMetrics = font.getLineMetrics(text, g2d.getFontRenderContext());
        // Text without g, j, p, q or y is measured by its ascent alone, leaving no blank strip
        // below the baseline.
        int height = Math.round(hasDescender(text) ? lineMetrics.getHeight() : lineMetrics.getAscent());
        if (height == 0) {
            logOnce("Unknown text height for " + text + " with font " + font);
            height = (int) initSize;
        }
        // One newline gives 2 lines and doubles the height.
        int lines = (int) text.chars().filter(c -> c == '\n').count() + 1;
        height = height * lines;

        return new Dimension(width, height);
    }

    protected final Font loadFont(String fontPath, WatchData watchData) throws Exception {
        Font font;
        // ConcurrentHashMap does not accept a null key
        if (fontPath != null && fontCache.containsKey(fontPath)) {
            return fontCache.get(fontPath);
        }
        if (fontPath == null || fontPath.isEmpty()) {
            logOnce("No font specified for this layer");
            font = UIManager.getDefaults().getFont("Label.font");
            // Null and empty paths share the empty-string entry.
            fontCache.put("", font);
            return font;
        }
        if (fontPath.startsWith("bm:")) {
            logOnce("BM fonts not supported");
            font = UIManager.getDefaults().getFont("Label.font");
            fontCache.put(fontPath, font);
            return font;
        }
        // Resolves to fonts/<path>.ttf. If createFont fails, the exception propagates and nothing
        // is cached.
        try (InputStream is = watchData.getViewOptions().toInputStream("fonts/" + fontPath + ".ttf")) {
            font = Font.createFont(Font.TRUETYPE_FONT, is);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(font);
        }
        fontCache.put(fontPath, font);
        return font;
    }

    protected static String createText(Layer layer, ViewOptions viewOptions) {
        String text =  viewOptions.toText(layer.getText());
        String transform = viewOptions.toString(layer.getTransform());

        // Text capitalization
        if ("lc".equals(transform)) {
            // Only lc and uc change case, using the default locale; any other value leaves the
            // text unchanged.
            text = text.toLowerCase();
        }
        if ("uc".equals(transform)) {
            text = text.toUpperCase();
        }
        return text;
    }

    private static boolean hasDescender(String text) {
        return StringUtils.containsAny(text, new String[]{"g", "j", "p", "q", "y"});
    }
}
