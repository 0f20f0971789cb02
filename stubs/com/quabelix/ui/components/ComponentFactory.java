package com.quabelix.ui.components;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Stand-in for the com.quabelix library: component helpers. */
public final class ComponentFactory {

	/** A read-only text that wraps its words like a label */
	public static JComponent createMultilineLabel(String text) {
		JTextArea label = new JTextArea(text, 0, 40);
		label.setLineWrap(true);
		label.setWrapStyleWord(true);
		label.setEditable(false);
		label.setOpaque(false);
		label.setFont(UIManager.getFont("Label.font"));
		return label;
	}
}
