package com.quabelix.ui;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/** Stand-in for the com.quabelix library: shows the message of the strings key.title and key.text. */
public final class DialogUtils {

	public static void showMessage(Model model, String key) {
		String text = model.getRscString(key + ".text");
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logInfo(text);
		} else {
			JOptionPane.showMessageDialog(model.getApp().getMainFrame(), text, model.getRscString(key + ".title"), JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
