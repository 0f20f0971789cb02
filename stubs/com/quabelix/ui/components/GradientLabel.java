package com.quabelix.ui.components;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Stand-in for the com.quabelix library: a centred label whose text is shown on a gradient; its
 * image icon is scaled to fit the label, on a transparent background.
 */
public class GradientLabel extends JLabel {

	public GradientLabel() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(false);
	}

	/** The size of the icon, else the size given to the label */
	@Override
	public Dimension getPreferredSize() {
		return getIcon() == null && getWidth() > 0 ? getSize() : super.getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		if (getIcon() instanceof ImageIcon) {
			ImageIcon icon = (ImageIcon) getIcon();
			double ratio = Math.min(1, Math.min((double) getWidth() / icon.getIconWidth(), (double) getHeight() / icon.getIconHeight()));
			int width = (int) (icon.getIconWidth() * ratio);
			int height = (int) (icon.getIconHeight() * ratio);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(icon.getImage(), (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null);
			return;
		}
		if (getIcon() == null) {
			g2d.setPaint(new GradientPaint(0, 0, getBackground().brighter(), 0, getHeight(), getBackground().darker()));
			g2d.fillRect(0, 0, getWidth(), getHeight());
		}
		super.paintComponent(g);
	}
}
