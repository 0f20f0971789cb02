package com.quabelix.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Stand-in for the com.quabelix library: image helpers. */
public final class GraphicsUtils {

	/** A transparent image */
	public static BufferedImage createImage(int width, int height) {
		return createImage(width, height, true);
	}

	/** A transparent image, or an opaque one (that JPEG can write) */
	public static BufferedImage createImage(int width, int height, boolean transparent) {
		return new BufferedImage(width, height, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/** The image scaled so that its longer side is size, its ratio kept */
	public static BufferedImage getSmartScaledInstance(BufferedImage image, int size) {
		double ratio = (double) size / Math.max(image.getWidth(), image.getHeight());
		int width = Math.max(1, (int) Math.round(image.getWidth() * ratio));
		int height = Math.max(1, (int) Math.round(image.getHeight() * ratio));
		BufferedImage scaled = createImage(width, height);
		Graphics2D g2d = scaled.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.drawImage(image, 0, 0, width, height, null);
		g2d.dispose();
		return scaled;
	}
}
