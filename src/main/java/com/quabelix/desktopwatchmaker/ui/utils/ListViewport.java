/*
 * A JViewport that paints its own background in the view's colour. When the view is not a JList,
 * or its model is empty, it also draws a dashed rounded frame and centred message lines. Lines
 * wider than the viewport are split at a space. setView makes the view transparent so this
 * painting shows through.
 */
package com.quabelix.desktopwatchmaker.ui.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JViewport;

/**
 * A JViewport with list content. It displays a message when the list is empty.
 *
 */
@SuppressWarnings("serial")
public final class ListViewport extends JViewport {

	private String[] messages;

	public final void setMessages(String... messages) {
		this.messages = messages;
	}

	@Override
	public final void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g2d = (Graphics2D) graphics;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Paint and stroke are saved and restored because the Graphics object continues to be used
		// after this method.
		Paint currentPaint = g2d.getPaint();
		Stroke currentStroke = g2d.getStroke();

		// The view is transparent, so the viewport supplies its background colour here.
		g2d.setPaint(getView().getBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());

		if (!(getView() instanceof JList) || ((JList)getView()).getModel().getSize() == 0) {
			g2d.setPaint(Color.GRAY);
			float dashArray[] = {10f, 10f};
			g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, dashArray, 0f));
			g2d.drawRoundRect(5, 5, getWidth() - 10, getHeight() - 10, 10, 10);
			g2d.setStroke(currentStroke);
			// setMessages must have been called before an empty list is painted, since drawMessage
			// reads the array's length.
			drawMessage(g2d, messages);
		}

		g2d.setPaint(currentPaint);
	}

	private void drawMessage(Graphics2D g, String[] messages) {
		String[] currentMessages = messages;
		boolean done = false;
		while (!done) {
			done = true;
			for (int i=0;i<currentMessages.length;i++) {
				String message = currentMessages[i];
				Rectangle2D rect = g.getFontMetrics().getStringBounds(message, g);
				if (rect.getWidth() > getWidth()) {
					// A too-wide line is split at the first space at or after its midpoint, and
					// the scan restarts. "Drop files here to start" becomes "Drop files here" and
					// "to start". A too-wide line without such a space is left whole.
					String[] newMessages = new String[currentMessages.length + 1];
					if (i > 0) {
						System.arraycopy(currentMessages, 0, newMessages, 0, i);
					}
					// Split the long line with spaces....
					int spaceIndex = message.indexOf(" ", message.length() / 2);
					if (spaceIndex == -1) {
						continue; // Too complicated with no space
					}
					done = false;
					newMessages[i] = message.substring(0, spaceIndex);
					newMessages[i + 1] = message.substring(spaceIndex + 1);
					if (i < currentMessages.length - 1) {
						System.arraycopy(currentMessages, i + 1, newMessages, i + 2, currentMessages.length - i - 1);
					}
					currentMessages = newMessages;
					break;
				}
			}
		}
		int lh = g.getFontMetrics().getHeight();
		int offsetY = getHeight() / 2 + lh / 2;
		for (int i=0;i<currentMessages.length;i++) {
			String message = currentMessages[i];
			Rectangle2D rect = g.getFontMetrics().getStringBounds(message, g);
			// Lines are stacked around the vertical centre, one line height apart: three lines sit
			// at offsets -1, 0 and 1.
			int y = offsetY + (i - currentMessages.length / 2) * lh;
			// x never goes below 10, even for lines still wider than the viewport.
			g.drawString(message, (int)Math.max(10, (getWidth() / 2 - rect.getWidth() / 2)), y);
		}
	}

	@Override
	public final void setView(Component view) {
		((JComponent)view).setOpaque(false);
		super.setView(view);
	}
}
