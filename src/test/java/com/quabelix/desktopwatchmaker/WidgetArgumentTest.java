package com.quabelix.desktopwatchmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop clock started on the watch that its File argument names */
class WidgetArgumentTest {

	@TempDir
	static Path home;

	@Test
	void showsTheWatchFolderOfTheFileArgument() throws Exception {
		System.setProperty("user.home", home.toString());
		WidgetTest.face(home, "Green", "00ff00");
		DesktopWatchmakerWidget.main(new String[]{"File=" + home.resolve("sources/Green")});
		Thread.sleep(1500);
		Dialogs.settle();
		assertEquals(WidgetTest.GREEN, WidgetTest.centre());
		assertTrue(Files.notExists(home.resolve("My Watches/Desktop Watch Widget.watch")));
	}
}
