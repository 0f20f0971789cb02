package com.quabelix.desktopwatchmaker.ui.renderers;

import java.awt.image.BufferedImage;

/**
 * <p>
 * Transparent 1x1 image returned when a layer has nothing to render.
 * </p>
 */
public final class EmptyImage {
    /**
     * One transparent pixel so callers always get an image rather than null.
     */
    public static final BufferedImage EMPTY = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
}
