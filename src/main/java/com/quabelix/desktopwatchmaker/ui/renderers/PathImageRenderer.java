package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

/**
 * Render the image file at the layer's path (the first frame of a GIF), scaled to the layer's
 * width and height and tinted by its colour
 */
public class PathImageRenderer extends AbstractRenderer {

    @Override
    public BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        String path = viewOptions.toString(layer.getPath());
        int width = viewOptions.toInt(layer.getWidth());
        int height = viewOptions.toInt(layer.getHeight());
        // The cache is looked up before the file is read, so a hit skips the read.
        BufferedImage cachedImage = getCachedImage(layer, viewOptions, path, width, height);
        if (cachedImage != null) {
            return cachedImage;
        }
        BufferedImage image = drawImage(loadImage(path, watchData), width, height, layer, viewOptions);
        return transformImage(image, layer, watchData);
    }

    /** Read the file images/path of the watch */
    protected BufferedImage loadImage(String path, WatchData watchData) throws IOException {
        // The stream is closed even when reading fails.
        try (InputStream in = watchData.getViewOptions().toInputStream("images/" + path)) {
            BufferedImage image = ImageIO.read(in);
            // ImageIO.read returns null, not an exception, when no reader knows the format; this
            // turns it into an IOException.
            if (image == null) {
                throw new IIOException("Unknown image format of " + path);
            }
            return image;
        }
    }

    /**
     * Draw the source scaled to width x height (its own size when not set), tinted by the layer
     * colour: white leaves it as it is
     */
    protected final BufferedImage drawImage(BufferedImage source, int width, int height, Layer layer, ViewOptions viewOptions) {
        // A width or height of 0 or less keeps the source size on that axis.
        BufferedImage image = createImage(width > 0 ? width : source.getWidth(), height > 0 ? height : source.getHeight());
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);
        g2d.drawImage(source, 0, 0, image.getWidth(), image.getHeight(), null);
        g2d.dispose();
        Color color = viewOptions.toColor(layer.getColor());
        if (!Color.WHITE.equals(color)) {
            // Each channel is multiplied by the colour's share of 255, alpha by 1: red (255, 0, 0)
            // keeps red and blacks out green and blue.
            float[] scales = {color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, 1f};
            // Zero offsets leave only the scaling; filtering into null makes a new image.
            image = new RescaleOp(scales, new float[4], null).filter(image, null);
        }
        return image;
    }
}
