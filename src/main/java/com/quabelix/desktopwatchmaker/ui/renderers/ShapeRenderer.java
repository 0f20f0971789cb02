/*
 * Builds one outline from the layer's shape name inside the width-by-height box supplied by
 * SizedLayerRenderer, then fills it with the graphics prepared there. Rectangle, ellipse,
 * triangle, trapezoid, regular polygons, a five-point star and a heart are each fitted to that
 * box. Any other name throws IllegalArgumentException out of renderLayer.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.ExtendedLayer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

/**
 * Render Layer shapes from square, circle, triangle, trapezoid, pentagon, hexagon, star, heart
 */
public final class ShapeRenderer extends SizedLayerRenderer {

    @Override
    protected final void drawShape(final Graphics2D g2d) throws Exception {
        int topWidth = 0;
        if (layer instanceof ExtendedLayer) {
            topWidth = viewOptions.toInt(((ExtendedLayer) layer).getTopWidth());
        }
        final String shape = viewOptions.toString(layer.getShape());

        int h = height;
        int w = width;

        // Define the shape
        Shape form;
        if (shape.equalsIgnoreCase("square")) {
            form = new Rectangle(w, h);

        } else if (shape.equalsIgnoreCase("circle")) {
            form = new Ellipse2D.Double(0, 0, w, h);

        } else if (shape.equalsIgnoreCase("triangle")) {
            Polygon triangle = new Polygon();
            form = triangle;
            // Straight triangle
            triangle.addPoint(w / 2, 0);
            triangle.addPoint(w, h);
            triangle.addPoint(0, h);
            triangle.addPoint(w / 2, 0);

        } else if (shape.equalsIgnoreCase("trapezoid")) {
            Polygon trapezoid = new Polygon();
            form = trapezoid;
            // Inversed trapezoid
            trapezoid.addPoint(w / 2 - topWidth / 2, 0);
            // The top edge spans topWidth centered in the box: width 100 and topWidth 40 give x
            // from 30 to 70. With topWidth 0, as for a plain Layer, both top corners meet at the
            // center.
            trapezoid.addPoint(w / 2 + topWidth / 2, 0);
            trapezoid.addPoint(w, h);
            trapezoid.addPoint(0, h);
            trapezoid.addPoint(w / 2 - topWidth / 2, 0);

        } else if (shape.endsWith("agon") || shape.equalsIgnoreCase("star")) { // Pentagon and star: 5 edges, Hexagon: 6, other polygons: 3
            Polygon polygon = new Polygon();
            form = polygon;
            double angle = -Math.PI / 2;
            int edges = 3;
            // These tests are case-sensitive, so only the exact spellings Pentagon and Hexagon
            // change the count; other names ending in agon keep 3.
            if ("Pentagon".equals(shape) || shape.equalsIgnoreCase("star")) {
                edges = 5;
            } else if ("Hexagon".equals(shape)) {
                edges = 6;
            }
            int x;
            int y;
            // The division is integer: 360 / 5 = 72 and 360 / 6 = 60 degrees between vertices,
            // starting straight up at -PI/2.
            double delta = Math.toRadians(360 / (edges));
            Point previous = null; // edge before start point
            // Running to edges inclusive revisits the start vertex and closes the outline.
            for (int i = 0; i <= edges; i++) {
                x = w / 2 + (int) (w / 2.0 * Math.cos(angle));
                y = h / 2 + (int) (h / 2.0 * Math.sin(angle));
                if (shape.equalsIgnoreCase("star") && previous != null) {
                    // Each star inner vertex is the midpoint of two outer points averaged with the
                    // box center, halving its distance from the center.
                    polygon.addPoint(((x + previous.x) / 2 + w / 2) / 2, ((y + previous.y) / 2 + h / 2) / 2);
                }
                polygon.addPoint(x, y);
                previous = new Point(x, y);
                angle += delta;
            }

        } else if (shape.endsWith("heart")) {
            float hF = h;
            float wF = w;
            float x = 0;
            float y = 0;
            // The heart starts at the bottom center. The second curve mirrors the first about the
            // vertical center line and rejoins it at 0.85 of the height above the bottom.
            float sx = x + wF / 2;
            float sy = y + hF;
            float c1x = wF * 0.968f;
            float c1y = hF * 0.672f;
            float c2x = wF * 0.281f;
            float c2y = hF * 1.295f;
            float c3y = hF * 0.850f;
            Path2D.Float heart = new Path2D.Float();
            form = heart;
            heart.moveTo(sx, sy);
            heart.curveTo(sx - c1x, sy - c1y, sx - c2x, sy - c2y, sx, sy - c3y);
            heart.curveTo(sx + c2x, sy - c2y, sx + c1x, sy - c1y, sx, sy);

        } else {
            throw new IllegalArgumentException("unsupported shape " + shape);
        }
        g2d.fill(form);
    }
}
