/*
 * Applies quality-oriented rendering hints to a Graphics2D: antialiasing for text and shapes,
 * quality alpha interpolation and rendering, and bilinear interpolation.
 */
package com.quabelix.desktopwatchmaker.ui.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Global graphics setup
 *
 */
public final class GraphicsSetup {

	/**
	 * Prepare Graphics with high quality rendering hints
	 */
	public static void setRenderingHints(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		// Bilinear interpolation takes effect when images are scaled or transformed while drawing.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}

}
