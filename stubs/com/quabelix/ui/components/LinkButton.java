package com.quabelix.ui.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;

/** Stand-in for the com.quabelix library: a button drawn as a web link. */
public class LinkButton extends JButton {

	public LinkButton(Action action) {
		super(action);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void setAlwaysUnderlined(boolean underlined) {
		setFont(getFont().deriveFont(Map.of(TextAttribute.UNDERLINE, underlined ? TextAttribute.UNDERLINE_ON : -1)));
	}
}
