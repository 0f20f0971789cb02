package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.ui.utils.GraphicsSetup;
import com.quabelix.io.LogManager;
import com.quabelix.ui.GraphicsUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the layer renderers: the image cache of one layer, and the paint and transformation
 * that every layer shares (colour, opacity, rotation, scale, skew, alignment).
 */
public abstract class AbstractRenderer {

    /**
     * Shared by all renderers and threads, so each message is logged once per run of the program.
     */
    private static final Set<String> LOGGED_MESSAGES = ConcurrentHashMap.newKeySet();

    /**
     * One image per renderer: a renderer that draws several layers keeps only the last one.
     */
    private Layer cachedLayer;
    private List<Object> cachedKeys;
    private BufferedImage cachedImage;
    private Layer askedLayer;
    private List<Object> askedKeys;

    public abstract BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception;

    /**
     * The image made for the layer with the same keys, unless the layer was invalidated since;
     * null otherwise. The values that transformImage applies are keys too.
     */
    protected final BufferedImage getCachedImage(Layer layer, ViewOptions viewOptions, Object... keys) {
        List<Object> allKeys = new ArrayList<>(Arrays.asList(keys));
        // The values are evaluated now, so a Lua expression that changes with time gives new keys
        // and a new image.
        allKeys.addAll(Arrays.asList(layer.getRevision(), viewOptions.toColor(layer.getColor()), viewOptions.toInt(layer.getOpacity()),
                viewOptions.toInt(layer.getRotation()), viewOptions.toInt(layer.getAnimScaleX()), viewOptions.toInt(layer.getAnimScaleY()),
                viewOptions.toInt(layer.getSkewX()), layer.getAlignment()));
        // Remembered for cacheImage, which must follow this call for the same layer.
        askedLayer = layer;
        askedKeys = allKeys;
        // Layer identity, not equality, picks the cached image.
        return layer == cachedLayer && allKeys.equals(cachedKeys) ? cachedImage : null;
    }

    /** Keep the image for the keys of the last getCachedImage */
    public final void cacheImage(BufferedImage image) {
        // Without a prior getCachedImage nothing is stored.
        if (askedKeys != null) {
            cachedLayer = askedLayer;
            cachedKeys = askedKeys;
            cachedImage = image;
        }
    }

    /** A transparent image */
    protected final BufferedImage createImage(int width, int height) {
        return GraphicsUtils.createImage(width, height);
    }

    /** The graphics of the image with quality hints and the layer's colour and opacity */
    protected final Graphics2D prepareGraphics(BufferedImage image, Layer layer, ViewOptions viewOptions) {
        Graphics2D g2d = image.createGraphics();
        GraphicsSetup.setRenderingHints(g2d);
        applyPaint(g2d, layer, viewOptions);
        return g2d;
    }

    protected final void applyPaint(Graphics2D g2d, Layer layer, ViewOptions viewOptions) {
        g2d.setColor(viewOptions.toColor(layer.getColor()));
        // Clamped to 0..100 percent, e.g. 150 gives 1.0 and -5 gives 0.
        float opacity = Math.max(0, Math.min(100, viewOptions.toInt(layer.getOpacity()))) / 100f;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
    }

    /**
     * The image aligned on the layer's point, then turned by its rotation (degrees, clockwise),
     * scaled by anim_scale_x/_y (percent) and skewed by skew_x (percent of the height)
     */
    protected final BufferedImage transformImage(BufferedImage image, Layer layer, WatchData watchData) {
        ViewOptions viewOptions = watchData.getViewOptions();
        BufferedImage aligned = alignImage(image, layer.getAlignment());
        double rotation = Math.toRadians(viewOptions.toInt(layer.getRotation()));
        double scaleX = viewOptions.toInt(layer.getAnimScaleX()) / 100d;
        double scaleY = viewOptions.toInt(layer.getAnimScaleY()) / 100d;
        double skew = viewOptions.toInt(layer.getSkewX()) / 100d;
        AffineTransform transform = new AffineTransform();
        // Points are transformed in reverse order: skew first, then scale, then rotation.
        transform.rotate(rotation);
        transform.scale(scaleX, scaleY);
        // Negative, so that a positive skew_x moves the top to the right of the bottom.
        transform.shear(-skew, 0);
        // Nothing to draw anew when all values are neutral: rotation 0, scales 100 and skew 0.
        if (transform.isIdentity()) {
            return aligned;
        }
        // The bounds of the turned image are centred on its turned centre, so the centre stays
        // on the layer's point
        Rectangle2D bounds = transform.createTransformedShape(new Rectangle(aligned.getWidth(), aligned.getHeight())).getBounds2D();
        // At least 1 pixel, since a scale of 0 gives empty bounds and an image can't be 0 wide.
        int width = Math.max(1, (int) Math.ceil(bounds.getWidth()));
        int height = Math.max(1, (int) Math.ceil(bounds.getHeight()));
        BufferedImage result = createImage(width, height);
        Graphics2D g2d = result.createGraphics();
        GraphicsSetup.setRenderingHints(g2d);
        // Moves the transformed image so that its bounds start at 0,0 of the result.
        g2d.translate(-bounds.getX(), -bounds.getY());
        g2d.transform(transform);
        g2d.drawImage(aligned, 0, 0, null);
        g2d.dispose();
        return result;
    }

    /**
     * Pad the image so that the aligned corner or edge is at its centre, e.g. "cl" puts the left
     * edge at the layer's point
     */
    private BufferedImage alignImage(BufferedImage image, String alignment) {
        // Anything but two letters is drawn centred.
        if (alignment == null || alignment.length() != 2 || alignment.equals("cc")) {
            return image;
        }
        char vertical = alignment.charAt(0);
        char horizontal = alignment.charAt(1);
        // Doubling the side and drawing into one half puts the aligned edge at the centre, e.g. a
        // 40 wide image with "cl" becomes 80 wide with the image in the right half.
        int width = image.getWidth() * (horizontal == 'c' ? 1 : 2);
        int height = image.getHeight() * (vertical == 'c' ? 1 : 2);
        BufferedImage aligned = createImage(width, height);
        Graphics2D g2d = aligned.createGraphics();
        g2d.drawImage(image, horizontal == 'l' ? image.getWidth() : 0, vertical == 't' ? image.getHeight() : 0, null);
        g2d.dispose();
        return aligned;
    }

    /** Log a message once */
    protected final void logOnce(String message) {
        if (LOGGED_MESSAGES.add(message)) {
            LogManager.logInfo(message);
        }
    }

    /**
     * The pixels by which a mark at the angle (radians from twelve) moves in from the circle of
     * the radius so that the marks follow a square of half-side squarify
     */
    protected final int angleOffset(double angle, int radius, int squarify) {
        // The larger of |cos| and |sin| stretches squarify out to the square's edge, e.g. at 45
        // degrees 100 / 0.707 is about 141.
        double side = Math.max(Math.abs(Math.cos(angle)), Math.abs(Math.sin(angle)));
        // Never negative: where the square lies outside the circle the mark stays on the circle,
        // e.g. radius 120 and squarify 100 give 20 at twelve and 0 at 45 degrees.
        return (int) Math.round(radius - Math.min(radius, squarify / side));
    }
}
