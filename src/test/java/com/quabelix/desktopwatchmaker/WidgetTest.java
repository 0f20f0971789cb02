package com.quabelix.desktopwatchmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.desktopwatchmaker.model.Watch;
import com.quabelix.desktopwatchmaker.model.WatchIO;
import com.quabelix.desktopwatchmaker.ui.WatchWidgetPanel;
import com.quabelix.model.Model;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop clock as it is started without a File argument, driven through its menu */
class WidgetTest {

	static final int RED = 0xff0000;
	static final int GREEN = 0x00ff00;

	@TempDir
	static Path home;
	static File red;
	static File green;
	static BufferedImage startImage;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		Path faces = Files.createDirectories(home.resolve("faces"));
		red = face(faces, "A red", "ff0000");
		protectedFace(faces.resolve("B locked.watch"));
		green = face(faces, "C green", "00ff00");
		Dialogs.settle();
		DesktopWatchmakerWidget.main(new String[0]);
		Thread.sleep(1500);
		Dialogs.settle();
		startImage = (BufferedImage) shownImage();
	}

	@BeforeEach
	void noAnswerLeft() {
		Dialogs.ANSWERS.clear();
	}

	@Test
	void showsTheBundledWatchRedrawnEverySecond() throws Exception {
		assertTrue(Files.exists(home.resolve("My Watches/Desktop Watch Widget.watch")));
		assertEquals(0x1a2233, startImage.getRGB(2, 2) & 0xffffff, "the Desktop Watch's background");
		Image shown = shownImage();
		Thread.sleep(1200);
		assertNotSame(shown, shownImage());
	}

	@Test
	void loadThenNextAndPreviousSkipTheProtectedWatch() throws Exception {
		Dialogs.answer(red);
		act("LoadWatch");
		assertEquals(red.getAbsolutePath(), Model.FIRST_MODEL.getParam("WidgetWatch"));
		assertEquals(RED, centre());
		act("NextWatch");
		assertEquals(GREEN, centre());
		assertEquals(green.getAbsolutePath(), Model.FIRST_MODEL.getParam("WidgetWatch"));
		act("NextWatch");
		assertEquals(GREEN, centre());
		act("PreviousWatch");
		assertEquals(RED, centre());
	}

	@Test
	void cropCircleCopyAndDrop() throws Exception {
		Image square = shownImage();
		act("CropCircle");
		assertTrue(Model.FIRST_MODEL.getBoolParam("CropCircle"));
		// The next redraw of every second crops the watch
		Dialogs.waitFor(() -> shownImage() != square);
		assertEquals(0, ((BufferedImage) shownImage()).getRGB(2, 2) >>> 24);
		act("CropCircle");

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
		act("CopyToClipboard");
		assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));

		// A file that is no watch is told in the label; a protected watch in a message
		File notes = home.resolve("notes.watch").toFile();
		Files.writeString(notes.toPath(), "no watch");
		drop(notes);
		assertTrue(label().getText().contains("notes.watch is not a watch"), label().getText());
		drop(home.resolve("faces/B locked.watch").toFile());
		assertEquals("This watch is protected: it can't be opened.", Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1));
		drop(green);
		assertEquals(GREEN, centre());
		// Previous starts from the watch shown
		act("PreviousWatch");
		assertEquals(RED, centre());
	}

	private static void drop(File file) throws Exception {
		Transferable dropped = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DataFlavor.javaFileListFlavor};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				return List.of(file);
			}
		};
		Dialogs.onEdt(() -> panel().getTransferHandler().importData(new TransferHandler.TransferSupport(panel(), dropped)));
		Dialogs.settle();
	}

	@Test
	void rightClickMenuShortcutsAndSettings() throws Exception {
		JLabel label = label();
		Dialogs.onEdt(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		List<String> items = new ArrayList<>();
		Dialogs.onEdt(() -> {
			for (Window window : Window.getWindows()) {
				JPopupMenu popup = Dialogs.find(window, JPopupMenu.class);
				for (int i = 0; popup != null && popup.isVisible() && i < popup.getComponentCount(); i++) {
					items.add(popup.getComponent(i) instanceof JMenuItem ? ((JMenuItem) popup.getComponent(i)).getText() : "-");
				}
				if (popup != null) {
					popup.setVisible(false);
				}
			}
		});
		assertEquals(List.of("Load Watch...", "Next Watch", "Previous Watch", "Crop Circle", "Copy to Clipboard", "-",
				"Help", "About", "Settings...", "Exit"), items);
		assertEquals("false", Model.FIRST_MODEL.getParam("ShowMenuTooltip"));
		assertEquals("LoadWatch", label.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("control O")));

		act("About");
		assertTrue(Dialogs.MESSAGES.contains("DesktopWatchmakerWidget 1.0"));
		Dialogs.answer((Consumer<Window>) settings -> {
			Dialogs.find(settings, JTextField.class).setText("SOME-KEY");
			Dialogs.clickOk(settings);
		});
		act("Settings");
		assertEquals("Invalid license key", Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1));
		assertEquals("", Model.FIRST_MODEL.getParam("Application.LicenseKey"));
	}

	static WatchWidgetPanel panel() {
		return (WatchWidgetPanel) Model.FIRST_MODEL.getApp().getUserInterface();
	}

	static JLabel label() {
		return (JLabel) panel().getComponent(0);
	}

	static Image shownImage() {
		ImageIcon icon = (ImageIcon) label().getIcon();
		assertNotNull(icon);
		return icon.getImage();
	}

	/** The colour at the centre of the watch shown */
	static int centre() {
		BufferedImage image = (BufferedImage) shownImage();
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff;
	}

	static void act(String name) throws Exception {
		Dialogs.onEdt(() -> Model.FIRST_MODEL.getActionContext().getAction(name)
				.actionPerformed(new ActionEvent(label(), ActionEvent.ACTION_PERFORMED, name)));
		Dialogs.settle();
	}

	/** A .watch file of a watch of one background colour */
	static File face(Path folder, String name, String color) throws Exception {
		Path watchFolder = folder.resolve("sources").resolve(name);
		WatchIO.newWatch(watchFolder);
		Watch watch = WatchIO.loadWatch(watchFolder);
		watch.setBackgroundColor(color);
		WatchIO.saveWatch(watch, watchFolder);
		Path file = folder.resolve(name + ".watch");
		WatchIO.createWatch(WatchIO.loadWatchData(watchFolder), file);
		return file.toFile();
	}

	static void protectedFace(Path file) throws Exception {
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("watch.pxml"));
			zip.write(new byte[]{1, 2, 3});
			zip.closeEntry();
		}
	}
}
