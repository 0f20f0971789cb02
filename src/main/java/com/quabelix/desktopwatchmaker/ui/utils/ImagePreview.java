/*
 * A file chooser accessory that shows a thumbnail of the selected image, scaled to fit 200 pixels,
 * with its source pixel dimensions. It listens to the chooser's property changes, reloads on each
 * selection change and repaints.
 */
package com.quabelix.desktopwatchmaker.ui.utils;

import com.quabelix.io.LogManager;
import com.quabelix.ui.GraphicsUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class ImagePreview extends JPanel implements PropertyChangeListener {

	private JFileChooser chooser;
	private Image image;
	private String sizeText;

	public ImagePreview(JFileChooser jfcImage) {
		this.chooser = jfcImage;
		setPreferredSize(new Dimension(200, 200));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		try {
			File file = chooser.getSelectedFile();
			// Only selected-file change events for regular files trigger a reload.
			if (file != null && file.isFile() && evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
				BufferedImage srcImage = ImageIO.read(file);
				if (srcImage == null) {
					return; // not a readable image
				}
				int width = srcImage.getWidth();
				int height = srcImage.getHeight();
				sizeText = width + " x " + height;
				// The longer side is scaled to 200. For 800 x 400 the ratio is 0.25, so newSize is
				// max(200, 100) = 200.
				double ratio = 200d / Math.max(width, height);
				int newSize = Math.max((int)(ratio * width), (int)(ratio * height));
				image = GraphicsUtils.getSmartScaledInstance(srcImage, newSize);
				repaint();
			}
		} catch (IOException ex) {
			LogManager.logError(ex);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		g.clearRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			g.drawImage(image, 0, 0, null);
			g.setColor(Color.black);
			// The size text is drawn black and then white one pixel up-left, giving a shadow near
			// the bottom of the 200-pixel area.
			g.drawString(sizeText, 81, 196);
			g.setColor(Color.white);
			g.drawString(sizeText, 80, 195);
		}
	}

	/**
	 * Standalone demo that opens a chooser with this preview attached.
	 */
	public static void main(String args[]) {
		JFileChooser chooser = new JFileChooser();
		ImagePreview preview = new ImagePreview(chooser);
		chooser.addPropertyChangeListener(preview);
		chooser.setAccessory(preview);
		chooser.showOpenDialog(null);
	}
}
