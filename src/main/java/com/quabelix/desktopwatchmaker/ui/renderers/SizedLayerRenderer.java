package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Generate the image of a layer of specific width and height. Then the image can be centered, moved, rotated.
 * For shapes and progress bars.
 */
public abstract class SizedLayerRenderer extends AbstractRenderer {
    /**
     * Frequent methods variables
     */
    protected int width;
    protected int height;
    /**
     * Frequent methods variables
     */
    protected Layer layer;
    /**
     * Frequent methods variables
     */
    protected ViewOptions viewOptions;

    /**
     * Stores layer, view options and size in fields for drawShape, so one instance must not render
     * two layers at once.
     */
    @Override
    public final BufferedImage renderLayer(final Layer layer, final WatchData watchData) throws Exception {
        this.layer = layer;
        viewOptions = watchData.getViewOptions();
        // Size used by shape and progress bar
        width = viewOptions.toInt(layer.getWidth());
        height = viewOptions.toInt(layer.getHeight());
        int radius = viewOptions.toInt(layer.getRadius());
        String shape = viewOptions.toString(layer.getShape());

        int margin = viewOptions.toInt(layer.getMargin());
        Color background = viewOptions.toColor(layer.getColor());
        Color border = viewOptions.toColor(layer.getColor3());
        Color progress = viewOptions.toColor(layer.getColor4());
        int pctComplete = viewOptions.toInt(layer.getPctComplete());

        // The colours and percentage used by progress bars are part of the key so a change
        // redraws.
        BufferedImage cachedImg = getCachedImage(layer, viewOptions, width, height, radius, shape, margin, background, border, progress, pctComplete);
        if (cachedImg != null) {
            return cachedImg;
        }

        // Zero or negative width or height yields the empty image instead of a failed image
        // creation.
        if (width > 0 && height > 0) {
            BufferedImage image = createImage(width, height);
            Graphics2D g2d = prepareGraphics(image, layer, viewOptions);

            drawShape(g2d);
            g2d.dispose();

            return transformImage(image, layer, watchData);
        } else {
            // There is no size defined for this shape
            return EmptyImage.EMPTY;
        }
    }

    /**
     * Draw shape in Graphics2D
     *
     * @param g2d Graphics2D of the shape layer to render
     */
    protected abstract void drawShape(final Graphics2D g2d) throws Exception;
}
