package com.quabelix.desktopwatchmaker.model;

import com.quabelix.io.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

/**
 * Load and save watches: a watch folder holds watch.xml, images/, fonts/, scripts/script.txt,
 * preview.jpg and the editor's info.xml; a .watch file is a zip of such a folder.
 */
public final class WatchIO {

	private static final String WATCH_XML = "watch.xml";
	/**
	 * A protected watch is recognised only by the presence of this entry; its content is never
	 * read.
	 */
	private static final String PROTECTED_XML = "watch.pxml";
	private static final String INFO_XML = "info.xml";

	public static Watch loadWatch(Path folder) throws IOException {
		return WatchFiles.readXml(folder.resolve(WATCH_XML).toFile(), Watch.class);
	}

	/**
	 * The saved info of the watch, else the default one, with the name of the folder and the tags
	 * of its watch.xml, lowercased as the tag search is
	 */
	public static WatchInfo loadWatchInfo(Path folder) throws IOException {
		Path infoFile = folder.resolve(INFO_XML);
		WatchInfo info = Files.exists(infoFile) ? WatchFiles.readXml(infoFile.toFile(), WatchInfo.class) : new WatchInfo();
		// The folder name replaces any saved name, so renaming the folder renames the watch.
		info.setName(folder.getFileName().toString());
		if (Files.exists(folder.resolve(WATCH_XML))) {
			String tags = loadWatch(folder).getTags();
			info.setTags(tags == null ? "" : tags.toLowerCase());
		}
		return info;
	}

	/** The watch of the folder, ready to render at the current time */
	public static WatchData loadWatchData(Path folder) throws IOException {
		WatchData watchData = new WatchData();
		watchData.setWatch(loadWatch(folder));
		watchData.setInfo(loadWatchInfo(folder));
		return prepare(watchData, folder);
	}

	/** The watch of a .watch file, ready to render at the current time */
	public static WatchData loadWatchDataFromFile(Path watchFile) throws IOException {
		WatchData watchData = new WatchData();
		watchData.setWatch(readWatchFile(watchFile));
		WatchInfo info = new WatchInfo();
		// No info.xml is read from the file: the name comes from watch.xml, and size and tags keep
		// their defaults.
		info.setName(watchData.getWatch().getName());
		watchData.setInfo(info);
		return prepare(watchData, watchFile);
	}

	private static WatchData prepare(WatchData watchData, Path location) {
		watchData.setLocation(location);
		watchData.setLoadedTime(System.currentTimeMillis());
		// The time tags are set before the first render, so tags are not shown as written.
		watchData.getViewOptions().changeDefaultValues(LocalDateTime.now());
		return watchData;
	}

	/** Whether the .watch file holds an encrypted watch.pxml */
	public static boolean isProtected(Path watchFile) {
		try (ZipFile zip = new ZipFile(watchFile.toFile())) {
			return zip.getEntry(PROTECTED_XML) != null;
		} catch (IOException ex) {
			// A file that can't be opened as a zip counts as not protected; readWatchFile then
			// reports it.
			return false;
		}
	}

	/**
	 * The name of the watch in a .watch file
	 *
	 * @throws IllegalArgumentException for a protected watch
	 * @throws IOException for a file that is no watch
	 */
	public static String extractWatchName(Path watchFile) throws IOException {
		return readWatchFile(watchFile).getName();
	}

	private static Watch readWatchFile(Path watchFile) throws IOException {
		try (ZipFile zip = new ZipFile(watchFile.toFile())) {
			// Checked before watch.xml, so a protected file gives IllegalArgumentException even if
			// it also holds a watch.xml.
			if (zip.getEntry(PROTECTED_XML) != null) {
				throw new IllegalArgumentException(watchFile.getFileName() + " is a protected watch: it can't be opened.");
			}
			ZipEntry entry = zip.getEntry(WATCH_XML);
			if (entry == null) {
				throw new IOException(watchFile.getFileName() + " is not a watch: it has no " + WATCH_XML + ".");
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return WatchFiles.readXmlStream(in, Watch.class);
			}
		} catch (ZipException ex) {
			// The ZipException is wrapped so that the message names the file.
			throw new IOException(watchFile.getFileName() + " is not a watch file: " + ex.getMessage(), ex);
		}
	}

	/** Unpack the .watch file into watchesFolder/name and save its info there */
	public static void importWatch(Path watchFile, Path watchesFolder, WatchInfo info) throws IOException {
		// The name of info picks the folder, so it must be set before the call.
		Path folder = watchesFolder.resolve(info.getName());
		WatchFiles.unzip(watchFile, folder);
		saveInfo(info, folder);
	}

	/** Create an empty watch named after its folder */
	public static void newWatch(Path folder) throws IOException {
		Files.createDirectories(folder);
		Watch watch = new Watch();
		watch.setName(folder.getFileName().toString());
		saveWatch(watch, folder);
	}

	public static void saveWatch(Watch watch, Path folder) throws IOException {
		WatchFiles.writeXml(folder.resolve(WATCH_XML).toFile(), watch);
	}

	public static void saveInfo(WatchInfo info, Path folder) throws IOException {
		WatchFiles.writeXml(folder.resolve(INFO_XML).toFile(), info);
	}

	public static void saveWatchData(WatchData watchData) throws IOException {
		saveWatch(watchData.getWatch(), watchData.getLocation());
		saveInfo(watchData.getInfo(), watchData.getLocation());
	}

	/** Write the watch folder as a .watch file, leaving out the .watch files it holds */
	public static void createWatch(WatchData watchData, Path target) throws IOException {
		// So that .watch files exported into the folder are not packed into the new one.
		WatchFiles.zipDirectory(watchData.getLocation(), target, path -> !path.toString().endsWith(".watch"));
	}

	/** The features that the layers use: Analog, Digital, Date, Smooth Seconds, Tap Actions */
	public static List<String> getFeatureFromLayers(Watch watch) {
		List<String> features = new ArrayList<>();
		for (Layer layer : watch.getLayers()) {
			String rotation = String.valueOf(layer.getRotation());
			String values = layer.toString();
			// "{drs" without the closing brace also matches {drss}.
			addFeature(features, "Analog", rotation.contains("{drh}") || rotation.contains("{drm}") || rotation.contains("{drs"));
			// Matches {dh}, {dm}, {ds} and their forms such as {dh23} or {dmz}; a null text
			// becomes "null" and doesn't match.
			addFeature(features, "Digital", String.valueOf(layer.getText()).matches(".*\\{d[hms].*"));
			// Searched in all values of the layer, e.g. {dd}, {dn} or {dy}.
			addFeature(features, "Date", values.matches(".*\\{d[dny].*"));
			addFeature(features, "Smooth Seconds", values.contains("{drss}"));
			addFeature(features, "Tap Actions", layer.getTapAction() != null && !layer.getTapAction().isEmpty());
		}
		return features;
	}

	private static void addFeature(List<String> features, String feature, boolean used) {
		if (used && !features.contains(feature)) {
			features.add(feature);
		}
	}

	/** A change to the files of the watch folder fires "fileChanged" on the event thread */
	public static void listenForFileChange(WatchData watchData) {
		Thread thread = new Thread(() -> {
			try (WatchService service = FileSystems.getDefault().newWatchService()) {
				Path folder = watchData.getLocation();
				for (Path path : List.of(folder, folder.resolve("images"), folder.resolve("fonts"), folder.resolve("scripts"))) {
					// WatchService is not recursive, so only these four folders are watched. A
					// folder missing now is skipped and is not watched when it appears later.
					if (Files.isDirectory(path)) {
						path.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
					}
				}
				while (true) {
					WatchKey key = service.take();
					// A save writes several events; they are told as one change
					Thread.sleep(200);
					// The events are drained but not looked at: any change counts. reset lets the
					// key report again.
					key.pollEvents();
					key.reset();
					SwingUtilities.invokeLater(() -> watchData.getViewOptions().getWatchChanges().firePropertyChange("fileChanged", false, true));
				}
			} catch (IOException ex) {
				LogManager.logError(ex);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}, "Watch file changes");
		// A daemon thread doesn't keep the program running; the loop ends only by interrupt or an
		// IOException.
		thread.setDaemon(true);
		thread.start();
	}
}
