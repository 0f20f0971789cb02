package com.quabelix.desktopwatchmaker;

import com.quabelix.desktopwatchmaker.ui.WatchWidgetPanel;
import com.quabelix.ui.Application;

import javax.swing.JPanel;

/**
 * Desktop clock application: shows one watch, given as the File argument, redrawn every second.
 */
public final class DesktopWatchmakerWidget extends Application {

	private WatchWidgetPanel widgetPanel;

	@Override
	protected final JPanel createUserInterface() {
		// Kept in a field because getUserInterface returns it; it stays null until
		// createUserInterface has run.
		this.widgetPanel = new WatchWidgetPanel(getModel());
		return widgetPanel;
	}

	@Override
	public final JPanel getUserInterface() {
		return widgetPanel;
	}

	public static void main(String[] args) {
		startUpApplication(args);
	}

}
