/*
 * Renders each watch file Path in a list as its file name under a thumbnail. The thumbnail is
 * built by loading the watch data, rendering a full image, cropping it at the watch origin,
 * scaling it and drawing it over a checkerboard. The result is cached per path behind a soft
 * reference, so memory pressure can drop it and the next paint rebuilds it.
 */
package com.quabelix.desktopwatchmaker.ui.utils;

import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchIO;
import com.quabelix.desktopwatchmaker.ui.renderers.WatchRenderer;
import com.quabelix.io.LogManager;
import com.quabelix.ui.GraphicsUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.SwingConstants;

public final class WatchFileRenderer extends DefaultListCellRenderer {

	/** Cache for images */
	private Map<Path, SoftReference<BufferedImage>> imageCache = new HashMap<>();

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setHorizontalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		// Values must be Path instances; any other type fails here, outside the try, and a null
		// value fails at the next line.
		Path path = (Path) value;
		setText(path.getFileName().toString());
		BufferedImage img;
		try {
			SoftReference<BufferedImage> ref = imageCache.get(path);
			// A reference cleared by the garbage collector yields null and counts as a cache miss.
			img = ref != null? ref.get(): null;
			if (img == null) {
				WatchData watchData = WatchIO.loadWatchData(path);
				WatchRenderer renderer = new WatchRenderer(watchData);
				img = renderer.createWatchImage("fullRepaint");
				Point watchOrigin = WatchRenderer.getWatchOrigin(watchData);
				// The origin is an offset from the image centre, clamped at 0; only the left and
				// top edges are trimmed. Example: width 400 and origin.x -150 give originX 50 and
				// a crop 350 wide.
				int originX = Math.max(0, img.getWidth() / 2 + watchOrigin.x);
				int originY = Math.max(0, img.getHeight() / 2 + watchOrigin.y);
				img = img.getSubimage(originX, originY, img.getWidth() - originX, img.getHeight() - originY);
				int size = 64;
				img = GraphicsUtils.getSmartScaledInstance(img, size);
				// Draw a checkerboard background to show transparency
				BufferedImage tmpImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
				// Tiles are a quarter of the thumbnail, giving a 4x4 checkerboard. Shift binds
				// looser than multiply, so i * width << 1 is 2*i*width: with width 16 and i 1 the
				// block starts at 32.
				int width = img.getWidth() / 4;
				int height = img.getHeight() / 4;
				Graphics2D g2 = (Graphics2D) tmpImg.getGraphics();
				for (int i = 0 ; i < 2 ; i++) {
					for (int j = 0 ; j < 2 ; j++) {
						g2.setColor(Color.LIGHT_GRAY);
						g2.fillRect(i * width << 1, j * height << 1, width, height);
						g2.fillRect((i * width << 1) + width, (j * height << 1) + height, width, height);
						g2.setColor(new Color(220, 220, 220));
						g2.fillRect((i * width << 1) + width, j * height << 1, width, height);
						g2.fillRect(i * width << 1, (j * height << 1) + height, width, height);
					}
				}
				g2.drawImage(img, 0, 0, null);
				g2.dispose();
				img = tmpImg;
				// The composite is cached, so the checkerboard is drawn once per path.
				imageCache.put(path, new SoftReference<>(img));
			}
			ImageIcon imgIcon = new ImageIcon(img);
			setIcon(imgIcon);
		} catch (Exception e) {
			// Load, render or crop failures are not cached, so the next paint of this cell tries
			// again.
			LogManager.logInfo("Failed to render " + path + ". " + e.getMessage()); // ignore error
			LogManager.logError(e);
		}
		return this;
	}
}
