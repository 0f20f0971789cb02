/*
 * Renders each Layer in a JList as a 20-pixel thumbnail followed by a label built from its type
 * and whichever of path, text, shape and ring type are set. Thumbnails are drawn with
 * WatchRenderer from the WatchData held in the list's "watch" client property. They are cached per
 * layer behind soft references, so memory pressure can clear them and they are simply redrawn on a
 * later paint.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.ui.renderers.WatchRenderer;
import com.quabelix.ui.GraphicsUtils;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * A renderer for the layer list.
 * It uses a cache for the icons of the rendered layers.
 */
public final class LayerCellRenderer extends DefaultListCellRenderer {
	/**
	 * Cleared references are not removed from the map; the next render of that layer overwrites
	 * the entry.
	 */
	private Map<Layer, SoftReference<ImageIcon>> layerIcons = new HashMap<>();

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// An empty string is passed so the superclass never formats the layer itself; the real
		// text is set at the end.
		super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
		WatchData watchData = (WatchData) list.getClientProperty("watch");
		Layer layer = (Layer) value;
		SoftReference<ImageIcon> ref;
		ImageIcon cached;
		// A cache miss covers both cases: no entry yet, or an entry whose icon was reclaimed.
		if ((ref = layerIcons.get(layer)) == null || (cached = ref.get()) == null) {
			// create layer image
			try {
				WatchRenderer renderer = new WatchRenderer(watchData);
				BufferedImage image = renderer.createLayerImage(layer);
				image = GraphicsUtils.getSmartScaledInstance(image, 20);
				ImageIcon icon = new ImageIcon(image);
				setIcon(icon);
				layerIcons.put(layer, new SoftReference<>(icon));
			} catch (Exception ex) {
				// Put something else, ignore layer (text is handled below)
				BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
				// The blank 20x20 icon is not cached, so a failed layer is tried again on the next
				// paint.
				setIcon(new ImageIcon(image));
			}
		} else {
			setIcon(cached);
		}
		// Set a name
		String name = layer.getType() + " (";
		// Set fields are appended without separators, e.g. a layer with only a path "a.png"
		// becomes "<type> (a.png)", and one with none becomes "<type> ()".
		if (layer.getPath() != null) {
			name += layer.getPath();
		}
		if (layer.getText() != null) {
			name += layer.getText();
		}
		if (layer.getShape() != null) {
			name += layer.getShape();
		}
		if (layer.getRingType() != null) {
			name += layer.getRingType();
		}
		name += ")";
		setText(name);
		return this;
	}
}
