/*
 * Starts the whole editor through DesktopWatchmaker.main, with user.home pointing at a temporary
 * folder, and drives it the way its menus do. Each test runs named actions from the model's action
 * context on the event thread, then settles. Dialogs answers the modal dialogs those actions open,
 * from answers queued just before. Results are checked on the Swing components and on the watch
 * folders read back with WatchIO. One application serves the whole class, so most tests work on a
 * watch of their own name, and tests that need a given watch open it first.
 */
package com.quabelix.desktopwatchmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.Watch;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchIO;
import com.quabelix.desktopwatchmaker.model.WatchInfo;
import com.quabelix.desktopwatchmaker.ui.WatchEditorPanel;
import com.quabelix.desktopwatchmaker.ui.WatchWidgetPanel;
import com.quabelix.desktopwatchmaker.ui.utils.WatchInfoListPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.Application;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor as it is started, driven through its actions */
class EditorTest {

	/**
	 * JUnit creates one folder for the whole class; the program builds its "My Watches" folder
	 * inside it.
	 */
	@TempDir
	static Path home;
	static Path watches;
	static String startName;
	static int startLayers;
	static String startAuthor;

	@BeforeAll
	static void start() throws Exception {
		// This must be set before main runs, so that the program finds its folders under the
		// temporary home.
		System.setProperty("user.home", home.toString());
		// Calling Dialogs first loads that class, whose static block queues the answering timer.
		// settle waits until the timer has started, so dialogs opened during start-up are answered
		// too.
		Dialogs.settle();
		DesktopWatchmaker.main(new String[0]);
		watches = home.resolve("My Watches/watches");
		// Waits until the first picture of the watch is shown, so the values below are read from a
		// loaded watch.
		Dialogs.waitFor(() -> imageLabel().getIcon() != null);
		// Taken once, before any test changes the open watch or the bundled watch, whose layer
		// count grows by one when layers are exported to it.
		startName = panel().getWatchData().getWatch().getName();
		startLayers = layerList().getModel().getSize();
		// The author text is the first component of the panel's third child.
		startAuthor = ((JLabel) ((JPanel) panel().getComponent(2)).getComponent(0)).getText();
	}

	@BeforeEach
	void noAnswerLeft() {
		// An answer left unused by an earlier test would otherwise be taken by this test's first
		// dialog.
		Dialogs.ANSWERS.clear();
	}

	@Test
	void startsOnTheBundledWatchWithItsMenusAndToolBar() throws Exception {
		assertEquals("Desktop Watch", startName);
		assertEquals(8, startLayers);
		assertEquals("Author: The Desktop Watchmaker", startAuthor);
		JMenuBar menuBar = app().getMainFrame().getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			menus.add(menuBar.getMenu(i).getText());
		}
		assertEquals(List.of("File", "View", "Layer", "Help"), menus);
		// The tool bar has four components, the watch image is 512 pixels wide, and the fonts part
		// was copied into My Watches on first start.
		assertEquals(4, app().getToolBar().getComponentCount());
		assertEquals(512, watchImage().getWidth());
		assertTrue(Files.exists(home.resolve("My Watches/parts/fonts/DejaVuSansMono.ttf")));
	}

	@Test
	void newWatchIsCreatedAndOpenedAndAnExistingNameRefused() throws Exception {
		Dialogs.answer("Created");
		act("NewWatch");
		assertEquals("Created", panel().getWatchData().getWatch().getName());
		assertTrue(Files.exists(watches.resolve("Created/watch.xml")));
		// The same name again: the input box takes "Created", and the refusal box gets no answer,
		// so its first button is pressed and its message is recorded.
		Dialogs.answer("Created");
		act("NewWatch");
		assertTrue(Dialogs.MESSAGES.contains("A watch with this name already exists."));
	}

	@Test
	void pickerSortsAndSearchesTags() throws Exception {
		tagged("Beta", "Sport,Red");
		tagged("Alpha", "sport,blue");
		// A month older than the other watches: more milliseconds apart than an int holds
		Files.setLastModifiedTime(watches.resolve("Alpha"), FileTime.fromMillis(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
		// One snapshot per step: sorted by name, then searched for "sport, blue", then "red|blue",
		// then for nothing.
		List<List<String>> seen = new ArrayList<>();
		List<String> byDate = new ArrayList<>();
		// The whole picker session runs inside this consumer, on the event thread, while the
		// picker is open. perform is therefore called directly, because act's invokeAndWait cannot
		// be called from that thread. The timer is not coalesced, so each nested box is answered
		// from the queue as it opens.
		Dialogs.answer((Consumer<Window>) picker -> {
			JList<?> list = Dialogs.find(picker, WatchInfoListPanel.class).getList();
			perform("SortByDate");
			byDate.addAll(names(list));
			perform("SortByName");
			seen.add(names(list));
			Dialogs.answer("sport, blue");
			perform("SearchTags");
			seen.add(names(list));
			Dialogs.answer("red|blue");
			perform("SearchTags");
			seen.add(names(list));
			Dialogs.answer("");
			perform("SearchTags");
			seen.add(names(list));
			// The watch selected when the consumer returns is the one OpenWatch opens, as the last
			// check shows.
			list.setSelectedIndex(names(list).indexOf("Alpha"));
		});
		act("OpenWatch");
		// Alpha's folder was dated a month back, so it comes first in date order.
		assertEquals("Alpha", byDate.get(0));
		assertEquals(seen.get(0).stream().sorted().toList(), seen.get(0));
		// Beta has Sport and Red but not blue, so "sport, blue" only finds a watch having both
		// tags. "red|blue" finds either, matching Beta's "Red" regardless of case. An empty search
		// lists every watch again.
		assertEquals(List.of("Alpha"), seen.get(1));
		assertEquals(List.of("Alpha", "Beta"), seen.get(2).stream().sorted().toList());
		assertTrue(seen.get(3).containsAll(List.of("Alpha", "Beta", "Desktop Watch")));
		assertEquals("Alpha", panel().getWatchData().getWatch().getName());
	}

	@Test
	void reloadAndAutoReloadFollowTheFilesOnDisk() throws Exception {
		tagged("Reloaded", "");
		open("Reloaded");
		addLayerOnDisk("Reloaded");
		// The reload reads the file as it is now on disk: the one shape layer added there.
		act("ReloadWatch");
		assertEquals(1, layerList().getModel().getSize());
		act("AutoReload");
		// Gives auto reload time to start, so the next write is a change it sees.
		Thread.sleep(500);
		addLayerOnDisk("Reloaded");
		// Polls for up to five seconds for the second layer to appear on its own.
		for (int i = 0; i < 50 && layerList().getModel().getSize() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, layerList().getModel().getSize());
	}

	@Test
	void importFromFileAsksBeforeOverwritingAndRefusesProtectedWatches() throws Exception {
		Path watchFile = watchFile("Imported");
		// The chooser gets the file, and the dialog that follows the import is closed.
		Dialogs.answer(new File[]{watchFile.toFile()}, (Consumer<Window>) Window::dispose);
		act("ImportWatchFromFile");
		assertTrue(Files.exists(watches.resolve("Imported/watch.xml")));
		// With the folder still there but its watch.xml gone, the next imports must ask before
		// overwriting. NO and closing the box both leave the file absent; YES writes it.
		Files.delete(watches.resolve("Imported/watch.xml"));
		Dialogs.answer(new File[]{watchFile.toFile()}, JOptionPane.NO_OPTION);
		act("ImportWatchFromFile");
		assertFalse(Files.exists(watches.resolve("Imported/watch.xml")));
		Dialogs.answer(new File[]{watchFile.toFile()}, JOptionPane.CLOSED_OPTION);
		act("ImportWatchFromFile");
		assertFalse(Files.exists(watches.resolve("Imported/watch.xml")));
		Dialogs.answer(new File[]{watchFile.toFile()}, JOptionPane.YES_OPTION, (Consumer<Window>) Window::dispose);
		act("ImportWatchFromFile");
		assertTrue(Files.exists(watches.resolve("Imported/watch.xml")));

		Path locked = watchFile.resolveSibling("locked.watch");
		Files.copy(watchFile, locked);
		// Writes a watch.pxml entry into the copied zip. Closing the zip file system writes the
		// archive back before the import reads it.
		try (var zip = java.nio.file.FileSystems.newFileSystem(locked)) {
			Files.writeString(zip.getPath("watch.pxml"), "encrypted");
		}
		Dialogs.answer(new File[]{locked.toFile()});
		act("ImportWatchFromFile");
		assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).contains("protected"), Dialogs.MESSAGES.toString());
		// A text file with a .watch name must be refused by its content.
		Path notes = Files.writeString(watchFile.resolveSibling("notes.watch"), "no watch");
		Dialogs.answer(new File[]{notes.toFile()});
		act("ImportWatchFromFile");
		assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).contains("notes.watch is not a watch"), Dialogs.MESSAGES.toString());
	}

	@Test
	void importFromUrlDownloadsTheWatchAndRefusesOtherAddresses() throws Exception {
		byte[] data = Files.readAllBytes(watchFile("Downloaded"));
		// Port 0 lets the system pick a free port, read back below. Every path is answered with
		// the same bytes, so the refusal of page.html comes from the address and not from the
		// reply.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort();
			// The input box takes the address, and the dialog shown after the download is closed.
			Dialogs.answer(address + "/files/downloaded.watch", (Consumer<Window>) Window::dispose);
			act("ImportWatchFromURL");
			assertTrue(Files.exists(watches.resolve("Downloaded/watch.xml")));
			Dialogs.answer(address + "/page.html");
			act("ImportWatchFromURL");
			assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).contains("Not a .watch file"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void saveAddsFeaturesAndCreditOnceSaveAsCopiesAndRenameMoves() throws Exception {
		Dialogs.answer("Saved");
		act("NewWatch");
		Layer hand = new Layer();
		hand.setType("shape");
		// A hand turned by {drm} is what the save records as the "Analog" feature.
		hand.setRotation("{drm}");
		panel().getWatchData().getWatch().addLayer(hand);
		act("SaveWatch");
		// Saved twice, to check that the credit line is added only once.
		act("SaveWatch");
		Watch saved = WatchIO.loadWatch(watches.resolve("Saved"));
		assertEquals("Analog", saved.getFeatures());
		// split with -1 keeps a trailing empty piece, so the count is right even when the credit
		// ends the text: one occurrence gives 2 pieces, hence 1.
		assertEquals(1, saved.getDescription().split("Created with the help of The Desktop Watchmaker", -1).length - 1);

		Dialogs.answer("Saved Copy");
		act("SaveWatchAs");
		// Save As moves the editor to the copy, and the original folder stays.
		assertEquals(watches.resolve("Saved Copy"), panel().getWatchData().getLocation());
		assertTrue(Files.exists(watches.resolve("Saved/watch.xml")));
		assertEquals("Saved Copy", WatchIO.loadWatch(watches.resolve("Saved Copy")).getName());

		// Rename Watch is in the File menu, after Save As
		JMenu fileMenu = app().getMainFrame().getJMenuBar().getMenu(0);
		List<String> fileItems = new ArrayList<>();
		for (int i = 0; i < fileMenu.getItemCount(); i++) {
			// JMenu.getItem gives null for a separator, shown here as "-" so the indexes still
			// match the menu.
			fileItems.add(fileMenu.getItem(i) == null ? "-" : fileMenu.getItem(i).getText());
		}
		JMenuItem rename = fileMenu.getItem(fileItems.indexOf("Save Watch As...") + 1);
		Dialogs.answer("Renamed");
		Dialogs.onEdt(rename::doClick);
		Dialogs.settle();
		assertFalse(Files.exists(watches.resolve("Saved Copy")));
		assertEquals("Renamed", WatchIO.loadWatch(watches.resolve("Renamed")).getName());
		// After a rename, the new name is stored as the last opened watch.
		assertEquals("Renamed", Model.FIRST_MODEL.getParam("LastOpenedWatch"));
	}

	@Test
	void savedImageIsAJpegOrATransparentPngCroppedToACircle() throws Exception {
		open("Desktop Watch");
		File jpeg = home.resolve("face.jpg").toFile();
		// Known content, to tell whether a cancelled save touched the file.
		Files.writeString(jpeg.toPath(), "kept");
		// Cancel writes nothing, even on a file picked in the list
		Dialogs.answer((Consumer<Window>) dialog -> {
			JFileChooser chooser = Dialogs.find(dialog, JFileChooser.class);
			chooser.setSelectedFile(jpeg);
			chooser.cancelSelection();
		});
		act("SaveImage");
		assertEquals("kept", Files.readString(jpeg.toPath()));
		File png = home.resolve("face.png").toFile();
		Dialogs.answer(png);
		act("SaveImage");
		BufferedImage image = ImageIO.read(png);
		// The top bit shift leaves the alpha: the corner of the PNG is fully transparent and its
		// centre opaque, which is the circular crop.
		assertEquals(0, image.getRGB(2, 2) >>> 24);
		assertEquals(0xff, image.getRGB(256, 256) >>> 24);
		// The JPEG after the PNG is the plain, uncropped picture of the watch
		Dialogs.answer(jpeg);
		act("SaveImage");
		image = ImageIO.read(jpeg);
		assertEquals(512, image.getWidth());
		Color corner = new Color(image.getRGB(2, 2));
		// The corner must be within a summed difference of 12 from 0x1a2233, leaving room for JPEG
		// loss.
		assertTrue(Math.abs(corner.getRed() - 0x1a) + Math.abs(corner.getGreen() - 0x22) + Math.abs(corner.getBlue() - 0x33) < 12, corner.toString());
	}

	@Test
	void buildWritesAWatchFileWithItsPreview() throws Exception {
		tagged("Built", "");
		open("Built");
		Path built = home.resolve("out/built.watch");
		Files.createDirectories(built.getParent());
		Dialogs.answer(built.toFile());
		act("BuildWatch");
		// A built .watch is a zip holding the watch and a preview picture, and its name can be
		// read back from the file.
		try (ZipFile zip = new ZipFile(built.toFile())) {
			assertNotNull(zip.getEntry("watch.xml"));
			assertNotNull(zip.getEntry("preview.jpg"));
		}
		assertEquals("Built", WatchIO.extractWatchName(built));
	}

	@Test
	void watchInfoEditsAreSavedWithTheWatch() throws Exception {
		tagged("Info", "");
		open("Info");
		Dialogs.answer((Consumer<Window>) dialog -> {
			Dialogs.find(dialog, JTextArea.class).setText("A described watch");
			// The author field is the first editable text field; read-only fields come before it
			// in the dialog.
			authorField(dialog).setText("Someone");
			Dialogs.find(dialog, JComboBox.class).setSelectedItem("640");
			Dialogs.clickOk(dialog);
		});
		act("ShowWatchInfo");
		// The size is written as soon as OK is pressed; the author and the description are only
		// checked after the save below.
		assertEquals(640, WatchIO.loadWatchInfo(watches.resolve("Info")).getWidth());
		act("SaveWatch");
		Watch saved = WatchIO.loadWatch(watches.resolve("Info"));
		assertEquals("Someone", saved.getAuthor());
		assertTrue(saved.getDescription().startsWith("A described watch"));
	}

	@Test
	void viewInWindowAsksForAKeyThatTheLicenceRefuses() throws Exception {
		open("Desktop Watch");
		// The key dialog gets no answer, so it is closed, and no widget window opens.
		act("ViewInWindow");
		assertTrue(widgetWindows().isEmpty());
		Dialogs.answer((Consumer<Window>) dialog -> {
			Dialogs.find(dialog, JTextField.class).setText("ANY-KEY-1234");
			Dialogs.clickOk(dialog);
		});
		act("ViewInWindow");
		List<Window> widgets = widgetWindows();
		assertEquals(1, widgets.size());
		// A typed key still opens the window, but the licence key parameter stays empty.
		assertEquals("", Model.FIRST_MODEL.getParam("Application.LicenseKey"));
		Dialogs.onEdt(() -> widgets.get(0).dispose());
	}

	@Test
	void viewFlagsAndATapOnTheWatch() throws Exception {
		open("Desktop Watch");
		WatchData watchData = panel().getWatchData();
		// Index 7 is the last of the bundled watch's eight layers.
		Dialogs.onEdt(() -> layerList().setSelectedIndex(7));
		act("HideSelected");
		assertTrue(watchData.getViewOptions().isHideSelectedLayers());
		act("ShowSelected");
		assertTrue(watchData.getViewOptions().isShowOnlySelectedLayers());
		act("ShowDim");
		assertTrue(watchData.getViewOptions().isDimView());
		// One listener, however many watches were opened
		assertEquals(1, Model.FIRST_MODEL.getChangeListener().getPropertyChangeListeners("ShowDim").length);
		act("ShowAllLayers");
		act("RepaintWatch");
		assertFalse(watchData.getViewOptions().isDimView() || watchData.getViewOptions().isHideSelectedLayers());

		// A click on the centre runs its tap action, which hides the date
		assertEquals(100, watchData.getViewOptions().toInt("var_show_date * 100"));
		JLabel imageLabel = imageLabel();
		// The label centres the 512 pixel image vertically, so its middle is at top + 256.
		int top = (imageLabel.getHeight() - 512) / 2;
		Dialogs.onEdt(() -> imageLabel.dispatchEvent(new MouseEvent(imageLabel, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
				256, top + 256, 1, false, MouseEvent.BUTTON1)));
		// The expression is scaled by 100 to read the flag as an int: 100 before the tap and 0
		// after.
		assertEquals(0, watchData.getViewOptions().toInt("var_show_date * 100"));
	}

	@Test
	void scriptErrorsAreShown() throws Exception {
		open("Desktop Watch");
		// A failing expression gives the script error list one entry to show.
		panel().getWatchData().getViewOptions().getLuaScript().eval("nil + 1");
		List<String> shown = new ArrayList<>();
		Dialogs.answer((Consumer<Window>) dialog -> {
			shown.add(Dialogs.find(dialog, JTextArea.class).getText());
			dialog.dispose();
		});
		act("ShowScriptErrors");
		assertTrue(shown.get(0).contains("nil + 1"), shown.get(0));
	}

	@Test
	void layersAreAddedDuplicatedShiftedExportedAndDeleted() throws Exception {
		Dialogs.answer("Layered");
		act("NewWatch");
		Path folder = watches.resolve("Layered");
		Dialogs.answer("shape");
		act("AddLayer");
		// The type box takes "text"; the font dialog then gets its first font picked and OK
		// pressed.
		Dialogs.answer("text", (Consumer<Window>) chooser -> {
			Dialogs.find(chooser, JList.class).setSelectedIndex(0);
			Dialogs.clickOk(chooser);
		});
		act("AddLayer");
		List<Layer> layers = panel().getWatchData().getWatch().getLayers();
		assertEquals("DejaVuSansMono", layers.get(1).getFont());
		// Choosing a font copies its file into the watch's own fonts folder.
		assertTrue(Files.exists(folder.resolve("fonts/DejaVuSansMono.ttf")));
		addPart("background");
		addPart("widgets");
		assertEquals(4, layers.size());
		assertTrue(Files.exists(folder.resolve("images/sunburst.png")));
		assertTrue(Files.readString(folder.resolve("scripts/script.txt")).contains("switch_light"));

		Dialogs.onEdt(() -> layerList().setSelectedIndex(0));
		// The copy goes right after the selected layer, at index 1.
		act("DuplicateLayer");
		assertEquals(5, layers.size());
		assertEquals("shape", layers.get(1).getType());
		Layer text = layers.get(2);
		Dialogs.onEdt(() -> layerList().setSelectedIndex(2));
		act("ShiftUp");
		// The text layer, at 2 after the duplicate, moves up to 1 and then down twice to 3.
		assertEquals(text, layers.get(1));
		act("ShiftDown");
		act("ShiftDown");
		assertEquals(text, layers.get(3));
		assertEquals(layers, listed());

		Dialogs.onEdt(() -> layerList().setSelectedIndex(3));
		Dialogs.answer("Desktop Watch");
		act("ExportLayers");
		// The one selected layer is appended to the bundled watch: 8 + 1 = 9.
		assertEquals(9, WatchIO.loadWatch(watches.resolve("Desktop Watch")).getLayers().size());

		Layer sunburst = layers.get(2);
		assertEquals("sunburst.png", sunburst.getPath());
		Dialogs.onEdt(() -> layerList().setSelectedIndex(2));
		act("Delete");
		assertFalse(layers.contains(sunburst));
		// Deleting the layer also removes its image from the watch folder, and marks the watch as
		// modified.
		assertFalse(Files.exists(folder.resolve("images/sunburst.png")));
		assertTrue(panel().getWatchData().getViewOptions().isModified());
		act("BulkEditing");
		assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).contains("Bulk Editing"));

		// OK with no part picked is told to the user
		Dialogs.answer(Boolean.TRUE);
		// The program's own dialog gets OK with no part picked, and a message box then reports it.
		act("AddLayers");
		assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).contains("Nothing selected"), Dialogs.MESSAGES.toString());

		// An image file named as an hour hand turns with the hours; the layer has the type chosen.
		// A file that is no image is told, and neither copied nor added.
		File picture = Files.createDirectories(home.resolve("pictures")).resolve("clock_hand.png").toFile();
		// A 10 x 40 picture whose name makes the new layer turn with the hours; the width and
		// height are taken from the file.
		ImageIO.write(new BufferedImage(10, 40, BufferedImage.TYPE_INT_ARGB), "png", picture);
		File broken = Files.writeString(home.resolve("pictures/broken.png"), "no image").toFile();
		// With nothing selected, the new layer is looked for at the end of the list.
		Dialogs.onEdt(() -> layerList().clearSelection());
		// The type box takes "image_cond" and the chooser gets both files. The broken one comes
		// first, and its message box gets no answer, so OK is pressed.
		Dialogs.answer("image_cond", new File[]{broken, picture});
		act("AddLayer");
		assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).contains("broken.png is not a readable image"), Dialogs.MESSAGES.toString());
		assertFalse(Files.exists(folder.resolve("images/broken.png")));
		Layer image = layers.get(layers.size() - 1);
		assertEquals(List.of("image_cond", "clock_hand.png", "10", "40", "{drh}"),
				List.of(image.getType(), image.getPath(), image.getWidth(), image.getHeight(), image.getRotation()));
		assertTrue(Files.exists(folder.resolve("images/clock_hand.png")));

		// A drag of the first layer below the third, with the mouse, reorders the watch and its file
		List<Layer> before = listed();
		// Dropping row 0 onto the gap above row 3 gives before[1], before[2], before[0].
		dragRow(0, 3);
		List<Layer> after = panel().getWatchData().getWatch().getLayers();
		assertEquals(List.of(before.get(1), before.get(2), before.get(0)), after.subList(0, 3));
		assertEquals(after, listed());
		act("SaveWatch");
		// The saved file keeps the new order.
		assertEquals(after.stream().map(Layer::getType).toList(), WatchIO.loadWatch(folder).getLayers().stream().map(Layer::getType).toList());

		// A selected block at the top, or at the bottom, stays where it is and selected; the others move
		List<Layer> order = listed();
		// Layers 0 and 1 are already at the top and stay; 3 goes above 2, giving o0, o1, o3, o2,
		// o4, with the same three layers still selected.
		Dialogs.onEdt(() -> layerList().setSelectedIndices(new int[]{0, 1, 3}));
		act("ShiftUp");
		assertEquals(List.of(order.get(0), order.get(1), order.get(3), order.get(2), order.get(4)), listed());
		assertEquals(List.of(order.get(0), order.get(1), order.get(3)), layerList().getSelectedValuesList());
		// Indexes refer to the list as it is now: 0, 3 and 4 are o0, o2 and o4. o2 and o4 are at
		// the bottom and stay, while o0 moves below o1.
		Dialogs.onEdt(() -> layerList().setSelectedIndices(new int[]{0, 3, 4}));
		act("ShiftDown");
		assertEquals(List.of(order.get(1), order.get(0), order.get(3), order.get(2), order.get(4)), listed());
		assertEquals(List.of(order.get(0), order.get(2), order.get(4)), layerList().getSelectedValuesList());
		assertEquals(listed(), panel().getWatchData().getWatch().getLayers());
	}

	@Test
	void selectedLayersAreMovedResizedScaledAndEditedInTheTable() throws Exception {
		Dialogs.answer("Moved");
		act("NewWatch");
		Dialogs.answer("shape");
		act("AddLayer");
		Layer shape = panel().getWatchData().getWatch().getLayers().get(0);
		Dialogs.onEdt(() -> layerList().setSelectedIndex(0));
		act("Move Right");
		act("Fast Move Up");
		act("Higher");
		act("Scale Higher");
		// Move Right adds 1 to x, Fast Move Up takes 10 from y, Higher adds 1 to the height, and
		// Scale Higher adds 1 to the y scale.
		assertEquals(List.of("1", "-10", "101", "101"), List.of(shape.getX(), shape.getY(), shape.getHeight(), shape.getAnimScaleY()));
		JTable table = Dialogs.find(panel(), JTable.class);
		int widthRow = -1;
		for (int row = 0; row < table.getRowCount(); row++) {
			widthRow = "width".equals(table.getValueAt(row, 0)) ? row : widthRow;
		}
		// Copied into a local that is never reassigned, so the lambda below can use it.
		int row = widthRow;
		// The current icon is kept so that the wait below sees the new render and not the old one.
		Object shown = imageLabel().getIcon();
		Dialogs.onEdt(() -> table.setValueAt("55", row, 1));
		assertEquals("55", shape.getWidth());
		Dialogs.waitFor(() -> imageLabel().getIcon() != shown);
		// The new width is drawn round the moved centre (257, 246)
		assertEquals(0xffffffff, watchImage().getRGB(257 + 25, 246));
		// 25 pixels right of the centre is inside the shape, which is 55 wide; 35 is outside it,
		// on the black face.
		assertEquals(0xff000000, watchImage().getRGB(257 + 35, 246));
	}

	@Test
	void helpAboutAndExitAskingToSave() throws Exception {
		act("About");
		assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).contains("DesktopWatchmaker 1.0"));
		if (!Desktop.isDesktopSupported()) {
			act("Help");
			// Without desktop browsing, Help shows its address in a message box.
			assertTrue(Dialogs.MESSAGES.get(Dialogs.MESSAGES.size() - 1).startsWith("https://"));
		}
		// Marks the watch as changed, so opening another watch and exiting both ask to save.
		panel().getWatchData().getViewOptions().getWatchChanges().firePropertyChange("layerDataChanged", false, true);
		// Closing the save prompt keeps the watch and its changes, as Cancel does
		WatchData current = panel().getWatchData();
		// The picker selects a watch, then the save prompt is closed.
		Dialogs.answer((Consumer<Window>) picker -> Dialogs.find(picker, WatchInfoListPanel.class).getList().setSelectedIndex(0), JOptionPane.CLOSED_OPTION);
		act("OpenWatch");
		assertSame(current, panel().getWatchData());
		// The first exit answers Cancel and the second closes the prompt; both must return false
		// and leave the frame shown.
		Dialogs.answer(JOptionPane.CANCEL_OPTION, JOptionPane.CLOSED_OPTION);
		boolean[] exited = {true, true};
		Dialogs.onEdt(() -> exited[0] = app().exit());
		Dialogs.onEdt(() -> exited[1] = app().exit());
		assertFalse(exited[0] || exited[1]);
		assertTrue(Dialogs.MESSAGES.contains("Save before exit?"));
		assertTrue(app().getMainFrame().isShowing());
	}

	private static Application app() {
		return Model.FIRST_MODEL.getApp();
	}

	private static WatchEditorPanel panel() {
		return (WatchEditorPanel) app().getUserInterface();
	}

	@SuppressWarnings("unchecked")
	private static JList<Layer> layerList() {
		return panel().getLayerList().getLayerList();
	}

	private static List<Layer> listed() {
		List<Layer> layers = new ArrayList<>();
		for (int i = 0; i < layerList().getModel().getSize(); i++) {
			layers.add(layerList().getModel().getElementAt(i));
		}
		return layers;
	}

	/** Drag a row of the layer list onto the gap above another row, as a user does */
	private static void dragRow(int from, int to) throws Exception {
		// Filled on the event thread and read by the robot on this thread.
		Point[] points = new Point[2];
		// The window is moved to a known place, so that its place on the screen is up to date
		Dialogs.onEdt(() -> app().getMainFrame().setLocation(20, 20));
		Dialogs.settle();
		Dialogs.onEdt(() -> {
			Point origin = layerList().getLocationOnScreen();
			// The press starts at the centre of the source row; the drop is 2 pixels below the top
			// of the target row, the gap above it.
			points[0] = new Point(origin.x + 20, origin.y + (int) layerList().getCellBounds(from, from).getCenterY());
			points[1] = new Point(origin.x + 20, origin.y + layerList().getCellBounds(to, to).y + 2);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		// Waiting for idle between robot steps lets Swing handle each event before the next.
		robot.setAutoWaitForIdle(true);
		robot.mouseMove(points[0].x, points[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Moving 2 pixels at a time lets the list see a drag and not a jump.
		for (int y = points[0].y; y <= points[1].y; y += 2) {
			robot.mouseMove(points[0].x, y);
		}
		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Dialogs.settle();
	}

	/** The label showing the watch */
	private static JLabel imageLabel() {
		// The watch image is the panel's first component.
		return (JLabel) panel().getComponent(0);
	}

	private static BufferedImage watchImage() {
		return (BufferedImage) ((ImageIcon) imageLabel().getIcon()).getImage();
	}

	/** Run the action as its menu item does */
	static void act(String name) throws Exception {
		Dialogs.onEdt(() -> perform(name));
		// invokeAndWait returns only after the action, nested dialogs included; settle then lets
		// renders that were queued in the background finish.
		Dialogs.settle();
	}

	private static void perform(String name) {
		Model.FIRST_MODEL.getActionContext().getAction(name).actionPerformed(new ActionEvent(panel(), ActionEvent.ACTION_PERFORMED, name));
	}

	/** Open the watch with File > Open Watch, leaving the changes of the current one */
	private static void open(String name) throws Exception {
		Dialogs.answer((Consumer<Window>) picker -> {
			JList<?> list = Dialogs.find(picker, WatchInfoListPanel.class).getList();
			list.setSelectedIndex(names(list).indexOf(name));
		});
		if (panel().getWatchData().getViewOptions().isModified()) {
			// The save prompt comes after the picker, so its NO is queued after the picker's
			// answer.
			Dialogs.answer(JOptionPane.NO_OPTION);
		}
		Object shown = imageLabel().getIcon();
		act("OpenWatch");
		assertEquals(name, panel().getWatchData().getWatch().getName());
		// Waits for the picture of the watch just opened.
		Dialogs.waitFor(() -> imageLabel().getIcon() != shown);
	}

	private static void addPart(String type) throws Exception {
		Dialogs.answer((Consumer<Window>) dialog -> {
			// The part type is picked in the combo, and the first part of that type is selected.
			Dialogs.find(dialog, JComboBox.class).setSelectedItem(type);
			Dialogs.find(dialog, JList.class).setSelectedIndex(0);
			Dialogs.clickOk(dialog);
		});
		act("AddLayers");
	}

	private static JTextField authorField(Window dialog) {
		List<JTextField> fields = new ArrayList<>();
		collect(dialog, fields);
		// orElseThrow fails the test when the dialog has no editable field.
		return fields.stream().filter(JTextField::isEditable).findFirst().orElseThrow();
	}

	private static void collect(java.awt.Container container, List<JTextField> fields) {
		for (java.awt.Component component : container.getComponents()) {
			if (component instanceof JTextField) {
				fields.add((JTextField) component);
			} else if (component instanceof java.awt.Container) {
				collect((java.awt.Container) component, fields);
			}
		}
	}

	private static List<Window> widgetWindows() {
		List<Window> widgets = new ArrayList<>();
		for (Window window : Window.getWindows()) {
			// A widget window is a showing window that holds a WatchWidgetPanel.
			if (window.isShowing() && Dialogs.find(window, WatchWidgetPanel.class) != null) {
				widgets.add(window);
			}
		}
		return widgets;
	}

	private static List<String> names(JList<?> list) {
		List<String> names = new ArrayList<>();
		ListModel<?> model = list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			names.add(((WatchInfo) model.getElementAt(i)).getName());
		}
		return names;
	}

	/** A watch folder with those tags */
	private static void tagged(String name, String tags) throws Exception {
		WatchIO.newWatch(watches.resolve(name));
		Watch watch = WatchIO.loadWatch(watches.resolve(name));
		watch.setTags(tags);
		// A new watch is saved with the tags, so the picker can search them.
		WatchIO.saveWatch(watch, watches.resolve(name));
	}

	/**
	 * Changes only the file on disk, so reload and auto reload are what must bring the layer into
	 * the editor.
	 */
	private static void addLayerOnDisk(String name) throws Exception {
		Watch watch = WatchIO.loadWatch(watches.resolve(name));
		Layer layer = new Layer();
		layer.setType("shape");
		watch.addLayer(layer);
		WatchIO.saveWatch(watch, watches.resolve(name));
	}

	/** A .watch file of a new watch of that name */
	private static Path watchFile(String name) throws Exception {
		// Built under sources and not under watches, so the import is what brings it into My
		// Watches.
		Path folder = home.resolve("sources").resolve(name);
		WatchIO.newWatch(folder);
		Path file = home.resolve("sources").resolve(name + ".watch");
		// Packs the folder into name.watch.
		WatchIO.createWatch(WatchIO.loadWatchData(folder), file);
		return file;
	}
}
