/*
 * Ignores both the layer and the watch data and hands back the shared transparent 1x1 EMPTY image,
 * without drawing or consulting the image cache.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.image.BufferedImage;

/**
 * Renderer that draws nothing. Returns empty image.
 */
public final class BlankRenderer extends AbstractRenderer {

    @Override
    public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        return EmptyImage.EMPTY;
    }
}
