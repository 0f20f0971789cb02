package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.ExtendedLayer;
import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

/**
 * Renders markers placed around a circle with optional squarify
 */
public class MarkerRenderer extends AbstractRenderer {

    /**
     * Places nb markers evenly from angleStart to angleEnd degrees, rotating the canvas between
     * them.
     */
    @Override
    public BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        int nb = viewOptions.toInt(layer.getMarkerCount());
        int width = viewOptions.toInt(layer.getMarkerWidth());
        int height = viewOptions.toInt(layer.getMarkerHeight());
        int radius = viewOptions.toInt(layer.getRadius());
        final String shape = viewOptions.toString(layer.getShape());
        int angleStart = viewOptions.toInt(layer.getAngleStart());
        int angleEnd = viewOptions.toInt(layer.getAngleEnd());
        // A missing end angle means a full circle of 360 degrees from the start angle.
        if (layer.getAngleEnd() == null) {
            angleEnd = angleStart + 360;
        }
        int squarify = viewOptions.toInt(layer.getSquarify());
        String hideOccurrence = (layer instanceof ExtendedLayer) ? viewOptions.toString(((ExtendedLayer) layer).getHideOccurrence()) : "";
        // Hidden indexes are a comma separated list such as "0,3,6"; an empty value yields [""],
        // which matches no index.
        List<String> hideOccurrenceList = Arrays.asList(viewOptions.toString(hideOccurrence).split(","));

        BufferedImage cachedImage = getCachedImage(layer, viewOptions, nb, width, height, radius, shape, angleStart, angleEnd, squarify, hideOccurrence);
        if (cachedImage != null) {
            return cachedImage;
        }

        BufferedImage image = createImage(radius << 1, radius << 1);
        Graphics2D g2d = prepareGraphics(image, layer, viewOptions);

        Dimension size = new Dimension(width, height);
        double angle = Math.toRadians(angleStart);
        // 360 degrees over 7 markers gives 51.43 each; a marker count of 0 draws none.
        double step = Math.toRadians((angleEnd - angleStart) / (double) nb);

        // We place the graphic drawing at the top of the image
        g2d.rotate(angle, image.getWidth() / 2D, image.getHeight() / 2D);

        for (int i = 0; i < nb; i++) {
            // Draw shape only if its index isn't hidden
            if (!hideOccurrenceList.contains(String.valueOf(i))) {
                Rectangle bounds = markerBounds(size, angle, radius, squarify);
                drawMarker(bounds, shape, g2d);
            }
            // Move to next shape: we rotate from the previous location
            g2d.rotate(step, image.getWidth() / 2D, image.getHeight() / 2D);
            // The angle is tracked alongside the rotation only for the squarify offset in
            // markerBounds.
            angle = angle + step;
        }
        g2d.dispose();

        return transformImage(image, layer, watchData);
    }

    /**
     * @param bounds rectangle of the marker to draw
     * @param shape  Shape name
     * @param g2d    Graphics2D
     */
    protected static void drawMarker(Rectangle bounds, String shape, Graphics2D g2d) {
        // Unknown shape names draw nothing.
        if (shape.equalsIgnoreCase("square")) {
            g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        } else if (shape.equalsIgnoreCase("circle")) {
            g2d.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);

        } else if (shape.equalsIgnoreCase("triangle")) {
            int[] xPoints = {bounds.x, bounds.x + bounds.width, bounds.x + bounds.width / 2};
            int[] yPoints = {bounds.y, bounds.y, bounds.y + bounds.height};
            int nbPoints = 3;
            g2d.fillPolygon(xPoints, yPoints, nbPoints);

        } else if (shape.equalsIgnoreCase("trapezoid")) {
            // The bottom edge spans the middle half of the width, narrower than the top.
            int[] xPoints = {bounds.x, bounds.x + bounds.width, bounds.x + 3 * bounds.width / 4, bounds.x + bounds.width / 4};
            int[] yPoints = {bounds.y, bounds.y, bounds.y + bounds.height, bounds.y + bounds.height};
            int nbPoints = 4;
            g2d.fillPolygon(xPoints, yPoints, nbPoints);

        } else if (shape.equalsIgnoreCase("roundrectangle")) {
            // Corner arcs are a tenth of the width and height.
            g2d.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, bounds.width / 10, bounds.height / 10);

        } else if (shape.equalsIgnoreCase("3Drectangle")) {
            g2d.fill3DRect(bounds.x, bounds.y, bounds.width, bounds.height, true);
        }
    }

    /**
     * Calculates the bounds of the given shape size in the image following the given angle and radius
     */
    public final Rectangle markerBounds(Dimension size, double angle, final int radius, int squarify) {
        // Centres the marker horizontally on the vertical axis; y is 0 at the top edge unless
        // squarify pushes it inward.
        final int x = radius - size.width / 2;
        int y = 0;
        if (squarify > 0) {
            y = angleOffset(angle, radius, squarify);
        }
        return new Rectangle(new Point(x, y), size);
    }
}
