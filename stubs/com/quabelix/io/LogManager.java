package com.quabelix.io;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Stand-in for the com.quabelix library: logs to java.util.logging and shows errors. */
public final class LogManager {

	private static final Logger LOGGER = Logger.getLogger("com.quabelix");

	public static void logInfo(String message) {
		LOGGER.info(message);
	}

	public static void logError(Throwable error) {
		LOGGER.log(Level.WARNING, String.valueOf(error.getMessage()), error);
	}

	/** Logs the error and shows it in a dialog, except when there is no display */
	public static void showError(Throwable error) {
		logError(error);
		if (!GraphicsEnvironment.isHeadless()) {
			String message = error.getClass().getSimpleName() + ": " + error.getMessage();
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE));
		}
	}
}
