package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

import java.awt.Color;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * How a watch is viewed: view flags, selected layers, time tags and the Lua values of its layers.
 * Watch changes are told on getWatchChanges().
 */
@NoObfuscation
public class ViewOptions {

	/**
	 * A tag is letters or digits in braces, e.g. {dhz} or {dh23}; {} and {d_h} don't match.
	 */
	private static final Pattern TAG = Pattern.compile("\\{([a-zA-Z0-9]+)\\}");

	private final WatchData watchData;
	private final PropertyChangeSupport watchChanges = new PropertyChangeSupport(this);
	private LuaScript luaScript;
	private Properties defaultValues = new Properties();
	private List<Layer> selectedLayers = new ArrayList<>();
	private boolean dimView;
	private boolean showOnlySelectedLayers;
	private boolean hideSelectedLayers;
	private boolean transparentBackground;
	private boolean cropCircle;
	private boolean modified;

	public ViewOptions(WatchData watchData) {
		this.watchData = watchData;
		// An edit of the layers marks the watch as modified, so that it is saved before it is left
		watchChanges.addPropertyChangeListener(evt -> {
			// fullRepaint and fileChanged leave the modified flag as it is.
			if (evt.getPropertyName().equals("layerDataChanged") || evt.getPropertyName().equals("layerStructureChanged")) {
				modified = true;
			}
		});
	}

	public PropertyChangeSupport getWatchChanges() { return watchChanges; }

	public boolean isDimView() { return dimView; }
	public void setDimView(boolean dimView) { this.dimView = dimView; fireRepaint(); }

	public boolean isShowOnlySelectedLayers() { return showOnlySelectedLayers; }
	public void setShowOnlySelectedLayers(boolean showOnlySelectedLayers) { this.showOnlySelectedLayers = showOnlySelectedLayers; fireRepaint(); }

	public boolean isHideSelectedLayers() { return hideSelectedLayers; }
	public void setHideSelectedLayers(boolean hideSelectedLayers) { this.hideSelectedLayers = hideSelectedLayers; fireRepaint(); }

	public boolean isTransparentBackground() { return transparentBackground; }
	public void setTransparentBackground(boolean transparentBackground) { this.transparentBackground = transparentBackground; fireRepaint(); }

	public boolean isCropCircle() { return cropCircle; }
	public void setCropCircle(boolean cropCircle) { this.cropCircle = cropCircle; fireRepaint(); }

	public boolean isModified() { return modified; }
	public void setModified(boolean modified) { this.modified = modified; }

	public List<Layer> getSelectedLayers() { return selectedLayers; }
	/**
	 * Null becomes an empty list so that shouldRender can call contains without a check. The given
	 * list is kept, not copied.
	 */
	public void setSelectedLayers(List<Layer> selectedLayers) { this.selectedLayers = selectedLayers == null ? new ArrayList<>() : selectedLayers; }

	/**
	 * Made on first use with the time tags set so far; changeDefaultValues passes on later ones.
	 */
	public LuaScript getLuaScript() {
		if (luaScript == null) {
			luaScript = new LuaScript(watchData);
			luaScript.setDefaultValues(defaultValues);
		}
		return luaScript;
	}

	private void fireRepaint() {
		watchChanges.firePropertyChange("fullRepaint", false, true);
	}

	/**
	 * Set the time tags to the given moment, e.g. {dh} 1-12, {drh} the hour hand angle
	 */
	public void changeDefaultValues(LocalDateTime time) {
		Properties values = new Properties();
		// Hours 0 and 12 both show as 12, e.g. 00:30 gives {dh} 12 and {dh23} 0.
		int hour12 = time.getHour() % 12 == 0 ? 12 : time.getHour() % 12;
		putTag(values, "dh", hour12);
		putTag(values, "dh23", time.getHour());
		putTag(values, "dm", time.getMinute());
		putTag(values, "ds", time.getSecond());
		putTag(values, "dd", time.getDayOfMonth());
		putTag(values, "dn", time.getMonthValue());
		// The year has no two digit form.
		values.setProperty("{dy}", String.valueOf(time.getYear()));
		double millis = time.getNano() / 1_000_000d;
		// 30 degrees per hour and 0.5 per minute, e.g. 3:30 and 15:30 both give 105.0.
		values.setProperty("{drh}", String.valueOf(time.getHour() % 12 * 30 + time.getMinute() * 0.5));
		// 6 degrees per minute and 0.1 per second, e.g. minute 10, second 20 gives 62.0.
		values.setProperty("{drm}", String.valueOf(time.getMinute() * 6 + time.getSecond() * 0.1));
		// Whole seconds only, so the hand steps; {drss} adds 0.006 degrees per millisecond, e.g.
		// 15.5 s gives about 93.
		values.setProperty("{drs}", String.valueOf(time.getSecond() * 6));
		values.setProperty("{drss}", String.valueOf(time.getSecond() * 6 + millis * 0.006));
		// Replaced whole, not merged, so all tags are of the same moment.
		defaultValues = values;
		getLuaScript().setDefaultValues(values);
	}

	/** A tag and its two digit form, e.g. {dm} 5 and {dmz} 05 */
	private static void putTag(Properties values, String tag, int value) {
		values.setProperty("{" + tag + "}", String.valueOf(value));
		values.setProperty("{" + tag + "z}", String.format("%02d", value));
	}

	/** The value as an int: a number, else the result of its Lua expression; 0 when none */
	public int toInt(String value) {
		// Fractions are cut toward zero, e.g. "12.9" gives 12 and "-0.5" gives 0.
		if (value == null || value.isEmpty()) {
			return 0;
		}
		try {
			return (int) Double.parseDouble(value);
		} catch (NumberFormatException ex) {
			try {
				// A Lua result that is no number gives 0 too.
				return (int) Double.parseDouble(getLuaScript().eval(value));
			} catch (NumberFormatException ex2) {
				return 0;
			}
		}
	}

	/** The value, or the result of its Lua expression when it holds a tag or a variable */
	public String toString(String value) {
		if (value == null) {
			return "";
		}
		// A value without a tag or var_ is returned as written, without a call to Lua.
		if (TAG.matcher(value).find() || value.contains("var_")) {
			return getLuaScript().eval(value);
		}
		return value;
	}

	/** The text with each tag replaced by its current value */
	public String toText(String text) {
		if (text == null) {
			return "";
		}
		Matcher matcher = TAG.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			// Tags are looked up lowercased, so {DH} gives the hour; an unknown tag stays as
			// written.
			String tagValue = defaultValues.getProperty(matcher.group().toLowerCase(), matcher.group());
			// quoteReplacement keeps a $ or \ in a value from being read as a group reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement(tagValue));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** The colour rrggbb of the value, white when empty */
	public Color toColor(String value) {
		String color = toString(value);
		if (color.isEmpty()) {
			return Color.WHITE;
		}
		// Only the # is removed, so "#ff0000" and "ff0000" are both red. A value that doesn't
		// parse as a hex int throws NumberFormatException.
		return new Color(Integer.parseInt(color.replace("#", ""), 16));
	}

	/** A file of the watch by its relative path, from the watch folder or its .watch file */
	public InputStream toInputStream(String path) throws IOException {
		Path location = watchData.getLocation();
		if (location == null) {
			throw new NoSuchFileException(path);
		}
		// A folder is read in place; the caller closes the stream.
		if (Files.isDirectory(location)) {
			Path file = location.resolve(path);
			if (Files.notExists(file)) {
				throw new NoSuchFileException(file.toString());
			}
			return Files.newInputStream(file);
		}
		try (ZipFile zip = new ZipFile(location.toFile())) {
			ZipEntry entry = zip.getEntry(path);
			if (entry == null) {
				throw new NoSuchFileException(location + "!" + path);
			}
			try (InputStream in = zip.getInputStream(entry)) {
				// The entry is read into memory so that the stream stays usable after the zip is
				// closed.
				return new ByteArrayInputStream(in.readAllBytes());
			}
		}
	}

	/** Whether the layer is drawn with the current view flags and its display (b, d or bd) */
	public boolean shouldRender(Layer layer) {
		boolean selected = selectedLayers.contains(layer);
		// With both flags set no layer is drawn.
		if (hideSelectedLayers && selected || showOnlySelectedLayers && !selected) {
			return false;
		}
		String display = layer.getDisplay() == null ? "" : layer.getDisplay();
		return !(dimView && display.equals("b") || !dimView && display.equals("d"));
	}

}
