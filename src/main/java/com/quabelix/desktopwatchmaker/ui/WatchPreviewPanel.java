/*
 * Shows the preview.jpg stored inside a selected .watch zip archive, reacting to property change
 * events named after JFileChooser's single- and multi-file selection properties. When several
 * files are selected, the last one is previewed. Large previews are scaled to 256x256, and a lock
 * badge is stamped on them when the archive contains watch.pxml. Anything else, or an unreadable
 * archive, clears the panel.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.io.LogManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

/**
 * This panel shows the preview of a watch file
 */
public final class WatchPreviewPanel extends JPanel implements PropertyChangeListener {
	private Image previewImage;
	private Image lockIcon;

	public WatchPreviewPanel() {
		setPreferredSize(new Dimension(256, 256));
		// The 32-pixel lock is drawn once here and reused for every preview.
		lockIcon = IconFontSwing.buildImage(GoogleMaterialDesignIcons.LOCK_OUTLINE, 32, Color.LIGHT_GRAY);
		
		addPropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		try {
			if (evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
				File selectedFile = (File) evt.getNewValue();
				if (selectedFile != null && selectedFile.isFile()) {
					loadPreview(selectedFile);
				}
			}
			if (evt.getPropertyName().equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY)) {
				File[] selectedFiles = (File[]) evt.getNewValue();
				// A selection whose last item is not a file leaves the current preview in place.
				if (selectedFiles != null && selectedFiles.length > 0 && selectedFiles[selectedFiles.length - 1].isFile()) {
					loadPreview(selectedFiles[selectedFiles.length - 1]);
				}

			}
		} catch (IOException ex) {
			LogManager.logError(ex);
		}
	}

	private void loadPreview(File watchFile) throws IOException {
		if (watchFile.getName().toLowerCase().endsWith(".watch") && !watchFile.isDirectory()) {
			try (ZipFile watchZip = new ZipFile(watchFile)) {
				// A missing preview.jpg or an image ImageIO cannot decode ends in the catch below,
				// which clears the preview.
				try (InputStream is = watchZip.getInputStream(watchZip.getEntry("preview.jpg"))) {
					previewImage = ImageIO.read(is);
					// Resize image if bigger than 300,300
					if (previewImage.getWidth(null) > 300) {
						BufferedImage scaledImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
						scaledImage.getGraphics().drawImage(previewImage, 0, 0, 256, 256, null);
						previewImage = scaledImage;
						ZipEntry lockEntry = watchZip.getEntry("watch.pxml");
						if (lockEntry != null) {
							// Put a lock on it
							previewImage.getGraphics().drawImage(lockIcon, previewImage.getWidth(null) - 36, previewImage.getHeight(null) - 36, null);
						}
					}
				}
			} catch (Exception ex) {
				LogManager.logInfo("# Invalid watch file: " + watchFile.getAbsolutePath());
				previewImage = null;
			}
			repaint();
		} else {
			previewImage = null;
			repaint();
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		// The panel is cleared first so a smaller or absent preview leaves no trace of the
		// previous one; the image is drawn unscaled at the top left.
		g.clearRect(0, 0, getWidth(), getHeight());
		if (previewImage != null) {
			g.drawImage(previewImage, 0, 0, null);
		}
	}
}
