package com.quabelix.ui;

import java.awt.Font;

import javax.swing.JComponent;

/** Stand-in for the com.quabelix library: font helpers. */
public final class FontUtils {

	public static void makeBold(JComponent component) {
		component.setFont(component.getFont().deriveFont(Font.BOLD));
	}

	public static void resizeFont(JComponent component, float factor) {
		component.setFont(component.getFont().deriveFont(component.getFont().getSize2D() * factor));
	}
}
