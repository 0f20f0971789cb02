package com.quabelix.desktopwatchmaker.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The watch model: watch.xml, .watch files, time tags, Lua values and view options */
class WatchModelTest {

	static final Path DESKTOP_WATCH = Paths.get("src/main/bundle/My Watches/watches/Desktop Watch");

	@TempDir
	Path dir;

	@Test
	void savedWatchLoadsBackWithExtendedAttributesAndNewLayers() throws Exception {
		Files.writeString(dir.resolve("watch.xml"), "<Watch name=\"Shapes\"><Layer type=\"shape\" shape=\"Trapezoid\" top_width=\"20\""
				+ " hide_occurrence=\"0,3\" width=\"60\" height=\"30\"/></Watch>");
		Watch watch = WatchIO.loadWatch(dir);
		ExtendedLayer loaded = assertInstanceOf(ExtendedLayer.class, watch.getLayers().get(0));
		assertEquals("20", loaded.getTopWidth());
		// The editor makes its new layers as extended ones, as they are loaded
		Layer added = new ExtendedLayer();
		added.setType("text");
		added.setText("{dhz}");
		watch.addLayer(added);
		WatchIO.saveWatch(watch, dir);

		String xml = Files.readString(dir.resolve("watch.xml"));
		assertFalse(xml.contains("xsi:type"), xml);
		List<Layer> layers = WatchIO.loadWatch(dir).getLayers();
		assertEquals("0,3", ((ExtendedLayer) layers.get(0)).getHideOccurrence());
		assertEquals("{dhz}", layers.get(1).getText());
		assertEquals("cc", layers.get(1).getAlignment());
	}

	@Test
	void featuresComeFromTheLayers() throws Exception {
		Watch watch = WatchIO.loadWatch(DESKTOP_WATCH);
		assertEquals(List.of("Digital", "Date", "Analog", "Tap Actions"), WatchIO.getFeatureFromLayers(watch));
		Layer smooth = new Layer();
		smooth.setRotation("{drss}");
		watch.setLayers(new ArrayList<>(List.of(smooth)));
		assertEquals(List.of("Analog", "Smooth Seconds"), WatchIO.getFeatureFromLayers(watch));
	}

	@Test
	void builtWatchIsExtractedImportedAndLoaded() throws Exception {
		Path watchFile = dir.resolve("copy.watch");
		WatchIO.createWatch(WatchIO.loadWatchData(DESKTOP_WATCH), watchFile);
		assertFalse(WatchIO.isProtected(watchFile));
		assertEquals("Desktop Watch", WatchIO.extractWatchName(watchFile));

		WatchInfo info = new WatchInfo();
		info.setName("Imported");
		WatchIO.importWatch(watchFile, dir, info);
		assertTrue(Files.exists(dir.resolve("Imported/scripts/script.txt")));
		assertEquals("analog,digital,desktop", WatchIO.loadWatchInfo(dir.resolve("Imported")).getTags());

		WatchData fromFile = WatchIO.loadWatchDataFromFile(watchFile);
		assertEquals(8, fromFile.getWatch().getLayers().size());
		try (InputStream in = fromFile.getViewOptions().toInputStream("scripts/script.txt")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("toggle_date"));
		}
		assertThrows(NoSuchFileException.class, () -> fromFile.getViewOptions().toInputStream("images/none.png"));
	}

	@Test
	void protectedBrokenAndEmptyFilesAreRefused() throws Exception {
		Path locked = zip("locked.watch", "watch.pxml");
		assertTrue(WatchIO.isProtected(locked));
		assertThrows(IllegalArgumentException.class, () -> WatchIO.extractWatchName(locked));
		assertThrows(IllegalArgumentException.class, () -> WatchIO.loadWatchDataFromFile(locked));
		// A file that is no watch is an IOException, not taken for a protected watch
		assertThrows(IOException.class, () -> WatchIO.extractWatchName(zip("empty.watch", "preview.jpg")));
		Path broken = Files.writeString(dir.resolve("broken.watch"), "not a zip");
		assertFalse(WatchIO.isProtected(broken));
		assertThrows(IOException.class, () -> WatchIO.extractWatchName(broken));
	}

	@Test
	void newWatchAndItsInfo() throws Exception {
		Path folder = dir.resolve("Fresh");
		WatchIO.newWatch(folder);
		WatchData watchData = WatchIO.loadWatchData(folder);
		assertEquals("Fresh", watchData.getWatch().getName());
		assertEquals(512, watchData.getInfo().getWidth());
		watchData.getInfo().setWidth(640);
		WatchIO.saveWatchData(watchData);
		assertEquals(640, WatchIO.loadWatchInfo(folder).getWidth());
	}

	@Test
	void userSettingsWinOverTheLibraryOnes() throws Exception {
		Path lib = Files.createDirectories(dir.resolve("lib"));
		Files.writeString(lib.resolve("app.properties"), "Size=1\nColor=red");
		Files.writeString(dir.resolve("app.properties"), "Size=2");
		Properties props = WatchFiles.loadProperties(lib, dir, "app.properties");
		assertEquals(List.of("2", "red"), List.of(props.getProperty("Size"), props.getProperty("Color")));
	}

	@Test
	void timeTagsAndLuaValues() throws Exception {
		ViewOptions options = WatchIO.loadWatchData(DESKTOP_WATCH).getViewOptions();
		options.changeDefaultValues(LocalDateTime.of(2026, 3, 4, 22, 15, 30));
		assertEquals("10:15 22 04.03.2026", options.toText("{dhz}:{dmz} {dh23} {ddz}.{dnz}.{dy}"));
		assertEquals(307, options.toInt("{drh}"));
		assertEquals(93, options.toInt("{drm}"));
		assertEquals(180, options.toInt("{drs}"));
		assertEquals(-30, options.toInt("-{dm}*2"));
		assertEquals("sun", options.toString("{dh23} > 12 and 'sun' or 'moon'"));
		assertEquals("plain", options.toString("plain"));
		assertEquals("22 \\ $", options.toString("'{dh23} \\\\ $'"));
		assertEquals(Color.RED, options.toColor("ff0000"));
		assertEquals(Color.WHITE, options.toColor(null));
		assertEquals(0, options.toInt("1 +* 2"));
		assertTrue(options.getLuaScript().getErrors().contains("1 +* 2"));
		options.changeDefaultValues(LocalDateTime.of(2026, 3, 4, 0, 5));
		assertEquals("12", options.toText("{dh}"));
	}

	@Test
	void tapActionScriptAndTweens() throws Exception {
		ViewOptions options = WatchIO.loadWatchData(DESKTOP_WATCH).getViewOptions();
		assertEquals(100, options.toInt("var_show_date * 100"));
		options.getLuaScript().eval("toggle_date()");
		// The script runs again with every new time, and keeps the value that the tap set
		options.changeDefaultValues(LocalDateTime.now());
		assertEquals(0, options.toInt("var_show_date * 100"));
		options.getLuaScript().eval("script:wm_schedule{action='tween', tween='zoom', from=1, to=3}");
		options.getLuaScript().eval("script:wm_vibrate(1) wm_sfx('tick') wm_action('m_task')");
		assertEquals(6, options.toInt("2*tweens.zoom"));
	}

	@Test
	void viewFlagsRepaintAndEditsMarkModified() throws Exception {
		ViewOptions options = WatchIO.loadWatchData(DESKTOP_WATCH).getViewOptions();
		List<String> events = new ArrayList<>();
		options.getWatchChanges().addPropertyChangeListener(evt -> events.add(evt.getPropertyName()));
		Layer bright = new Layer();
		bright.setDisplay("b");
		Layer dim = new Layer();
		dim.setDisplay("d");
		Layer both = new Layer();
		assertTrue(options.shouldRender(bright) && !options.shouldRender(dim) && options.shouldRender(both));
		options.setDimView(true);
		assertTrue(!options.shouldRender(bright) && options.shouldRender(dim));
		assertEquals(List.of("fullRepaint"), events);

		options.setSelectedLayers(List.of(both));
		options.setHideSelectedLayers(true);
		assertFalse(options.shouldRender(both));
		options.setHideSelectedLayers(false);
		options.setShowOnlySelectedLayers(true);
		assertTrue(options.shouldRender(both) && !options.shouldRender(dim));

		assertFalse(options.isModified());
		options.getWatchChanges().firePropertyChange("layerDataChanged", false, true);
		assertTrue(options.isModified());
	}

	private Path zip(String name, String entry) throws Exception {
		Path file = dir.resolve(name);
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(1);
			zip.closeEntry();
		}
		return file;
	}
}
