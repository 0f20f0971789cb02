package com.quabelix.desktopwatchmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.model.Model;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop clock started on a protected watch, which it refuses: its menu still works */
class WidgetProtectedArgumentTest {

	@TempDir
	static Path home;

	@Test
	void cropCircleAndCopyWithNoWatchShown() throws Exception {
		System.setProperty("user.home", home.toString());
		Path locked = home.resolve("locked.watch");
		WidgetTest.protectedFace(locked);
		Dialogs.settle();
		DesktopWatchmakerWidget.main(new String[]{"File=" + locked});
		Dialogs.settle();
		WidgetTest.act("CropCircle");
		WidgetTest.act("CopyToClipboard");
		assertTrue(Model.FIRST_MODEL.getBoolParam("CropCircle"));
		assertEquals(List.of("This watch is protected: it can't be opened."), Dialogs.MESSAGES);
	}
}
