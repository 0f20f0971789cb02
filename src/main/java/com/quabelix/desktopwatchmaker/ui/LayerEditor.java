/*
 * Edits the layer list of one watch and keeps three things in step: the watch's layer list,
 * reached through the watch data, the Swing list model shown in the JList, and that list's
 * selection. Reordering, deleting, inserting and duplicating change both lists at the same index
 * and then adjust the selection. Adding layers or parts prompts with dialogs, copies the needed
 * image, font and script files into the watch folder and passes the result to insertLayers.
 * Nudging, scaling and resizing rewrite numeric layer fields through offsetValue and then fire
 * "layerDataChanged" on the watch changes. setWatchData must be called before any editing method,
 * because every one of them reaches the layers through that field.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.desktopwatchmaker.DesktopWatchmaker;
import com.quabelix.desktopwatchmaker.model.ExtendedLayer;
import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchFiles;
import com.quabelix.desktopwatchmaker.model.WatchIO;
import com.quabelix.desktopwatchmaker.ui.utils.FontChooser;
import com.quabelix.desktopwatchmaker.ui.utils.ImagePreview;
import com.quabelix.desktopwatchmaker.ui.utils.WatchFileRenderer;
import com.quabelix.io.GenericFileFilter;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Functions to edit layers of a watch
 * 
 */
public final class LayerEditor {

	/**
	 * Handed to WindowUtils.showDialog when the font chooser and the part picker are shown.
	 */
	private Model model;
	/**
	 * Shows the watch's layers index for index; its model is cast to DefaultListModel for every
	 * change, so it has to be one.
	 */
	private JList list;
	/**
	 * Holds the layer list and the watch folder whose images, fonts and scripts subfolders receive
	 * copied files; null until setWatchData is called.
	 */
	private WatchData watchData;

	/**
	 * Initialize layer editor
	 * 
	 * @param model Model that contains the watch data
	 * @param jList List containing the all layers
	 */
	public LayerEditor(final Model model, final JList jList) {
		this.model = model;
		list = jList;
	}

	/**
	 * Set the watch data to edit
	 * @param watchData
	 */
	public final void setWatchData(WatchData watchData) {
		this.watchData = watchData;
	}

	/**
	 * Display help on bulk editing
	 * 
	 * @return true always
	 */
	public final boolean showBulkEditingHelp() {
		// Built as HTML so the option pane shows a heading and a bullet list.
		StringBuilder help = new StringBuilder();
		help.append("<html><body>");
		help.append("<h3>Bulk Editing</h3>");
		help.append("      <ul>");
		help.append("        <li>For properties, select the layers that you want to edit, change the property that would want. All selected layers will be updated.</li>");
		help.append("        <li><strong>Ctrl + J K L I</strong> to move the selected layers left, down, right, up.</li>");
		help.append("        <li><strong>Shift + Ctrl + J K L I</strong> to move them faster.</li>");
		help.append("        <li><strong>Alt + J K L I</strong> to change width and height of the selected layers. (Hold Shift to make it faster)</li>");
		help.append("        <li><strong>Ctrl + Alt + J K L I</strong> to change zoom of the layers. (Hold Shift to make it faster)</li>");
		help.append("        <li>Shift multiple layers at once by using drag'n drop with the mouse in the list of layers</li>");
		help.append("      </ul>");
		help.append("</body></html>");

		JOptionPane.showMessageDialog(list, help.toString(), "Bulk Editing", JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	/**
	 * Move up all selected layers
	 * 
	 * @return true always
	 */
	public final boolean moveSelectedLayersUp() {
		// Selected indices come in ascending order, so a block of adjacent layers moves up as one
		// without overtaking itself. A layer already at index 0 stays, and so does a block of
		// selected layers right below it; the other selected layers still move.
		int blocked = 0;
		for (int p : list.getSelectedIndices()) {
			if (p == blocked) {
				blocked++;
			} else {
				// The watch list and the list model are swapped the same way so they stay
				// index-aligned, and the selection follows the layer from p to p - 1; e.g.
				// selection [0,1,3] in five layers leaves 0 and 1 in place, swaps 3 with 2 and
				// ends as [0,1,2].
				Collections.swap(getLayers(), p, p - 1);
				((DefaultListModel) list.getModel()).setElementAt(getLayers().get(p - 1), p - 1);
				((DefaultListModel) list.getModel()).setElementAt(getLayers().get(p), p);
				list.getSelectionModel().addSelectionInterval(p - 1, p - 1);
				list.getSelectionModel().removeSelectionInterval(p, p);
			}
		}
		return true;
	}

	/**
	 * Move down all selected layers
	 * 
	 * @return true always
	 */
	public final boolean moveSelectedLayersDown() {
		// Mirror of moveSelectedLayersUp: indices are walked from the highest down, and a selected
		// last layer plus any selected block directly above it stays put. Example: in five layers,
		// [2,3,4] does not move at all, while [1,3] swaps 3 with 4, then 1 with 2, ending as
		// [2,4].
		int[] selectedIndices = list.getSelectedIndices();
		int blocked = list.getModel().getSize() - 1;
		for (int i = selectedIndices.length - 1; i >= 0; i--) {
			int p = selectedIndices[i];
			if (p == blocked) {
				blocked--;
			} else {
				Collections.swap(getLayers(), p + 1, p);
				((DefaultListModel) list.getModel()).setElementAt(getLayers().get(p), p);
				((DefaultListModel) list.getModel()).setElementAt(getLayers().get(p + 1), p + 1);
				list.getSelectionModel().removeSelectionInterval(p, p);
				list.getSelectionModel().addSelectionInterval(p + 1, p + 1);
			}
		}
		return true;
	}

	/**
	 * Delete all selected layers
	 * 
	 * @return true if something was deleted
	 */
	public final boolean deleteSelectedLayers() {
		int[] selectedIndices = list.getSelectedIndices();
		// Walking from the highest index down keeps the lower indices still to be removed valid
		// after each removal.
		for (int i = selectedIndices.length - 1; i >= 0; i--) {
			int index = selectedIndices[i];
			Layer oldLayer = getLayers().remove(index);
			try {
				// Cleanup layers resources
				List<String> usedFonts = CollectionUtils.convert(getLayers(), Layer::getFont);
				usedFonts.addAll(CollectionUtils.convert(getLayers(), Layer::getFont2));
				if (StringUtils.isNotBlank(oldLayer.getFont()) && !usedFonts.contains(oldLayer.getFont())) {
					Files.deleteIfExists(watchData.getLocation().resolve("fonts").resolve(oldLayer.getFont() + ".ttf"));
				}
				if (StringUtils.isNotBlank(oldLayer.getFont2()) && !usedFonts.contains(oldLayer.getFont2())) {
					Files.deleteIfExists(watchData.getLocation().resolve("fonts").resolve(oldLayer.getFont2() + ".ttf"));
				}
				List<String> usedImages = CollectionUtils.convert(getLayers(), Layer::getPath);
				if (StringUtils.isNotBlank(oldLayer.getPath()) && !usedImages.contains(oldLayer.getPath())) {
					Files.deleteIfExists(watchData.getLocation().resolve("images").resolve(oldLayer.getPath()));
				}
			} catch (Exception e) {
				LogManager.logError(e);
			}
			
			((DefaultListModel) list.getModel()).removeElementAt(index);
		}
		// False only when nothing was selected.
		return (selectedIndices.length > 0);
	}

	/**
	 * Add a new layer
	 * 
	 * @return true always
	 */
	public final boolean addLayer() {
		// Cancelling the type dialog yields an empty list, which insertLayers accepts without
		// changing anything.
		List<Layer> newLayers = promptNewLayers();
		return insertLayers(newLayers);
	}

	/**
	 * Asks for a layer type and builds the new layers. Image types go through a file chooser and
	 * can give several layers; every other type gives one ExtendedLayer with type-specific
	 * defaults. An empty list means the user cancelled or the font step failed.
	 */
	private List<Layer> promptNewLayers() {
		String[] values = { "image", "text", "markers", "markers_hm", "text_ring", "shape", "image_cond", "text_curved", "rounded", "image_gif", "map", "tachy", 
				"series", "complication", "chart", "ring", "progress", "calendar"};
		String selection = (String) JOptionPane.showInputDialog(list, "Add Layer", "Choose the layer type",
				JOptionPane.QUESTION_MESSAGE, null, values, values[0]);
		if (selection == null) {
			return Collections.emptyList(); // no selection
		}
		if (selection.equals("image") || selection.equals("image_cond")) {
			return chooseImageLayers(selection);
		} else {
			Layer layer = new ExtendedLayer();
			if (StringUtils.equalsAny(selection, "text", "text_ring", "text_curved")) {
				try {
					// Fonts are offered from the parts/fonts folder beside the watches folder, and
					// the chosen one is copied into this watch's fonts folder as name plus ".ttf",
					// the same name deleteSelectedLayers and exportSelectedLayers use.
					Path fonts = DesktopWatchmaker.getWatchesPath().getParent().resolve("parts").resolve("fonts");
					FontChooser chooser = new FontChooser(fonts);
					if (WindowUtils.showDialog(model, chooser)) {
						layer.setFont(chooser.getFontName());
						layer.setTextSize(String.valueOf(chooser.getFontSize()));
						Path srcFont = fonts.resolve(layer.getFont() + ".ttf");
						Path targetFont = watchData.getLocation().resolve("fonts").resolve(layer.getFont() + ".ttf");
						WatchFiles.copyFile(srcFont, targetFont, true);
					} else {
						return Collections.emptyList(); // no selection
					}
				} catch (IOException e) {
					LogManager.showError(e);
					return Collections.emptyList();
				}
			}
			layer.setType(selection);
			if (selection.equals("text")) {
				layer.setText("{dhz}:{dmz}");
			}
			if (selection.equals("shape")) {
				layer.setWidth("100");
				layer.setHeight("100");
				layer.setShape("Square");
			}
			// Ring and marker types start with a radius of 256.
			if (StringUtils.equalsAny(selection, "markers", "markers_hm", "text_curved", "text_ring")) {
				layer.setRadius("256");
			}
			if (selection.equals("text_ring")) {
				layer.setRingType("1-12");
			}
			if (selection.equals("markers")) {
				layer.setShape("Square");
				layer.setMarkerWidth("4");
				layer.setMarkerHeight("20");
				layer.setMarkerCount("12");
			}
			if (selection.equals("markers_hm")) {
				layer.setMarkerHour("Medium");
				layer.setMarkerMinute("Small");
				layer.setColor("555555");
				layer.setColor2("aaaaaa");
			}
			return Arrays.asList(layer);
		}
	}

	/**
	 * Add/copy parts to the current watch
	 * 
	 * @return part added or not
	 */
	public final boolean addPart() {
		// Part categories; each one is a subfolder of the parts folder that loadParts lists.
		String[] values = { "background", "dial", "hands", "date", "text", "widgets" };
		JPanel panel = new JPanel(new BorderLayout());
		panel.setName("AddParts");
		JPanel pathPanel = new JPanel(new FlowLayout());
		JComboBox partTypeCombo = new JComboBox<>(values);
		pathPanel.add(partTypeCombo);
		panel.add(pathPanel, BorderLayout.NORTH);
		JList<Path> partList = new JList<>();
		// A fixed cell size, horizontal wrap and a visible row count of -1 lay the parts out as a
		// grid that wraps to the width of the dialog.
		partList.setFixedCellWidth(84);
		partList.setFixedCellHeight(94);
		partList.setCellRenderer(new WatchFileRenderer());
		partList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		partList.setVisibleRowCount(-1);
		panel.add(new JScrollPane(partList), BorderLayout.CENTER);
		// Picking another category reloads the list; the first load matches values[0].
		EventUtils.onSelect(partTypeCombo, selectedType -> loadParts((String) selectedType, partList));
		loadParts("background", partList);
		panel.putClientProperty("Window.Title", "Choose new part");
		boolean partSelected = WindowUtils.showDialog(model, panel);
		if (partSelected) {
			Path part = partList.getSelectedValue();
			if (part == null) {
				// Confirming the dialog with no part chosen ends in this exception.
				throw new IllegalArgumentException("Nothing selected");
			}
			try {
				// The part's images and fonts folders are copied into the matching folders of this
				// watch.
				if (Files.exists(part.resolve("images"))) {
					WatchFiles.copyDirectory(part.resolve("images"), watchData.getLocation().resolve("images"));
				}
				if (Files.exists(part.resolve("fonts"))) {
					WatchFiles.copyDirectory(part.resolve("fonts"), watchData.getLocation().resolve("fonts"));
				}
				if (Files.exists(part.resolve("scripts"))) {
					Path currentScript = watchData.getLocation().resolve("scripts").resolve("script.txt");
					Path newScript = part.resolve("scripts").resolve("script.txt");
					// The part's script is evaluated first, then appended line by line to this
					// watch's script.txt, or copied whole when the watch has none yet.
					watchData.getViewOptions().getLuaScript().evalScriptFile(newScript);
					if (Files.exists(currentScript)) {
						Files.write(currentScript, Files.readAllLines(newScript), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
					} else {
						WatchFiles.copyFile(newScript, currentScript, true);
					}
				}
				// The part folder is read as a watch, and its layers go in after the current
				// selection just like newly added layers.
				List<Layer> newLayers = WatchIO.loadWatch(part).getLayers();
				insertLayers(newLayers);
			} catch (IOException e) {
				LogManager.showError(e);
			}
		}
		// Reports whether the dialog was confirmed, even if copying failed afterwards.
		return partSelected;
	}

	/**
	 * Fills partList with the subfolders of one category; when listing fails, the failure and
	 * whether both folders exist are logged and the list shows empty.
	 */
	private static void loadParts(final String partType, JList<Path> partList) {
		Path partsDir = DesktopWatchmaker.getWatchesPath().getParent().resolve("parts");
		Path selectedPartDir = partsDir.resolve(partType);
		List<Path> parts = new ArrayList<>();
		try {
			parts = WatchFiles.listDirectories(selectedPartDir);
		} catch (IOException e) {
			LogManager.logInfo("Failed to list subdirs of " + selectedPartDir + ". exists?" + Files.exists(selectedPartDir) + "; part " + Files.exists(partsDir));
		}
		DefaultListModel<Path> partListModel = new DefaultListModel<>();
		for (Path part : parts) {
			partListModel.addElement(part);
		}
		partList.setModel(partListModel);
	}			

	/**
	 * Inserts after the selected row, or after the last layer when nothing is selected. Walking
	 * the given layers backwards at one index keeps their order: with row 2 selected and layers
	 * [A,B], B goes in at 3, then A at 3 pushes B to 4. In an empty watch the index is -1 and
	 * insertion happens at 0. Each inserted row is added to the selection.
	 */
	private boolean insertLayers(final List<Layer> layers) {
		int selectedIndex = list.getSelectedIndex();
		if (selectedIndex == -1) {
			selectedIndex = getLayers().size() - 1;
		}
		if (!layers.isEmpty()) {
			// The selection is cleared only when something will be inserted, so a cancelled add
			// keeps the old selection.
			list.clearSelection();
		}
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);
			getLayers().add(selectedIndex + 1, layer);
			((DefaultListModel) list.getModel()).add(selectedIndex + 1, layer);
			list.getSelectionModel().addSelectionInterval(selectedIndex + 1, selectedIndex + 1);
		}
		return true;
	}

	/**
	 * Duplicate all selected layers and add them after the selection
	 * 
	 * @return true always
	 */
	public final boolean duplicateSelectedLayers() {
		int[] selectedIndices = list.getSelectedIndices();
		if (selectedIndices.length == 0) {
			return false;
		}
		// Find the last selected layer
		int lastSelectedIndex = selectedIndices[selectedIndices.length - 1];
		// Clones go in after the last selected row, in selection order. Every original sits at or
		// before that row, so its index stays valid while clones are added; e.g. selection [1,3]
		// puts the clone of 1 at 4 and the clone of 3 at 5.
		for (int i = 0; i < selectedIndices.length; i++) {
			int index = selectedIndices[i];
			Layer oldLayer = getLayers().get(index);
			Layer clone = oldLayer.cloneLayer();
			getLayers().add(lastSelectedIndex + i + 1, clone);
			((DefaultListModel) list.getModel()).add(lastSelectedIndex + i + 1, clone);
		}
		return true;
	}

	/**
	 * Lets the user pick image files and turns each readable one into a layer of the given type,
	 * sized to the image in pixels, after copying the file into the watch's images folder under
	 * its own name. The folder of the first picked file is stored in user preferences as the start
	 * folder for the next time.
	 */
	private List<Layer> chooseImageLayers(String type) {
		List<Layer> newLayers = new ArrayList<>();
		Preferences prefs = Preferences.userNodeForPackage(DesktopWatchmaker.class);
		final String KEY = "lastImageDirectory";
		JFileChooser fc = new JFileChooser(prefs.get(KEY, System.getProperty("user.home")));
		ImagePreview preview = new ImagePreview(fc);
		fc.addPropertyChangeListener(preview);
		fc.setAccessory(preview);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(true);
		String[] extensions = {"jpg", "jpeg", "gif", "png"};
		fc.setFileFilter(new GenericFileFilter("Images", extensions));
		int returnVal = fc.showOpenDialog(list);
		// The preview listener and accessory are detached once the dialog has closed.
		fc.removePropertyChangeListener(preview);
		fc.setAccessory(new JLabel());
		// A cancelled dialog leaves this empty, so no layers are returned.
		List<File> files = Collections.emptyList();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			files = Arrays.asList(fc.getSelectedFiles());
			if (files.size() > 0) {
				File file = files.get(0);
				prefs.put(KEY, file.getParentFile().getAbsolutePath());
			}
		}
		// Add layer for each file
		for (File file : files) {
			try {
				// ImageIO.read returns null for unreadable formats: that file is told and not added.
				BufferedImage img = ImageIO.read(file);
				if (img == null) {
					throw new IOException(file.getName() + " is not a readable image");
				}
				String imageFile = file.getName();
				Path imgTarget = watchData.getLocation().resolve("images").resolve(imageFile);
				WatchFiles.copyFile(file.toPath(), imgTarget, true);
				Layer layer = new ExtendedLayer();
				layer.setType(type);
				layer.setColor("ffffff");
				layer.setPath(imageFile);
				layer.setWidth(String.valueOf(img.getWidth()));
				layer.setHeight(String.valueOf(img.getHeight()));
				// Names containing "_hand.", "_minute." or "_second." get a rotation expression,
				// and only the first match counts; e.g. "big_hand.png" gets "{drh}".
				if (imageFile.contains("_hand.")) {
					layer.setRotation("{drh}");
				}
				else if (imageFile.contains("_minute.")) {
					layer.setRotation("{drm}");
				}
				else if (imageFile.contains("_second.")) {
					layer.setRotation("{drs}"); 
				}
				newLayers.add(layer);
			} catch (IOException e) {
				// A failing file is reported and skipped; the other files are still added.
				LogManager.showError(e);
			}
		}
		return newLayers;
	}

	/**
	 * Export all selected layers to a another watch
	 * 
	 * @return true if export was successful
	 */
	public final boolean exportSelectedLayers() {
		// Appends the selected layer objects to another watch chosen by the user, copies their
		// image and font files into the target's folders and saves the target. An empty selection
		// or a cancelled choice returns false, and so does any failure, after it is shown.
		List<Layer> selectedLayers = list.getSelectedValuesList();
		if (selectedLayers.isEmpty()) {
			return false;
		}
		try {
			String targetWatch = WatchEditorPanel.chooseWatch(list);
			if (targetWatch == null) {
				return false;
			}
			Path targetWatchPath = DesktopWatchmaker.getWatchesPath().resolve(targetWatch);
			// This local watchData is the target watch; this.watchData below still refers to the
			// source.
			WatchData watchData = WatchIO.loadWatchData(targetWatchPath);
			List<Layer> layers = watchData.getWatch().getLayers();
			for (Layer l : selectedLayers) {
				layers.add(l);
				// Add associated files
				if (l.getPath() != null) {
					Path imgSrc = this.watchData.getLocation().resolve("images").resolve(l.getPath());
					Path imgTarget = targetWatchPath.resolve("images").resolve(l.getPath());
					WatchFiles.copyFile(imgSrc, imgTarget, true);
				}
				if (l.getFont() != null) {
					Path fontSrc = this.watchData.getLocation().resolve("fonts").resolve(l.getFont() + ".ttf");
					Path fontTarget = targetWatchPath.resolve("fonts").resolve(l.getFont() + ".ttf");
					WatchFiles.copyFile(fontSrc, fontTarget, true);
				}
				if (l.getFont2() != null) {
					Path fontSrc = this.watchData.getLocation().resolve("fonts").resolve(l.getFont2() + ".ttf");
					Path fontTarget = targetWatchPath.resolve("fonts").resolve(l.getFont2() + ".ttf");
					WatchFiles.copyFile(fontSrc, fontTarget, true);
				}
			}
			WatchIO.saveWatch(watchData.getWatch(), watchData.getLocation());
			return true;
		} catch (Exception e) {
			LogManager.showError(e);
		}
		return false;
	}

	/**
	 * Move all selected layers by x and y 
	 * 
	 * @param x Number of pixels to move in x direction (left or right)
	 * @param y Number of pixels to move in y direction (up or down)
	 */
	public final void moveSelectedLayers(final int x, final int y) {
		// Each layer is invalidated before its position changes; the event afterwards makes
		// listeners refresh, such as the table in LayerPropertyPanel.
		List<Layer> selectedLayers = this.list.getSelectedValuesList();
		for (Layer layer : selectedLayers) {
			layer.invalidate();
			layer.setX(offsetValue(layer.getX(), x));
			layer.setY(offsetValue(layer.getY(), y));
		}
		watchData.getViewOptions().getWatchChanges().firePropertyChange("layerDataChanged", false, true);
	}

	/**
	 * Change zoom of all selected layers
	 * 
	 * @param x Number of pixels to add to zoom x (widen)
	 * @param y Number of pixels to add to zoom y (heighten)
	 */
	public final void scaleSelectedLayers(final int x, final int y) {
		// Values in a form that offsetValue does not handle stay unchanged.
		List<Layer> selectedLayers = this.list.getSelectedValuesList();
		for (Layer layer : selectedLayers) {
			layer.invalidate();
			layer.setAnimScaleX(offsetValue(layer.getAnimScaleX(), x));
			layer.setAnimScaleY(offsetValue(layer.getAnimScaleY(), y));
		}
		watchData.getViewOptions().getWatchChanges().firePropertyChange("layerDataChanged", false, true);
	}

	/**
	 * Change size of all selected layers
	 * 
	 * @param x Number of pixels to add to horizontal size
	 * @param y Number of pixels to add to vertical size
	 */
	public final void resizeSelectedLayers(final int x, final int y) {
		// The meaning of size depends on the type: width and height for image, image_cond and
		// shape; the radius, changed by x + y, for ring and marker types; the text size, also by x
		// + y, for text. Example: x = 2 and y = -2 leave a radius unchanged. Other types are only
		// invalidated.
		List<Layer> selectedLayers = this.list.getSelectedValuesList();
		for (Layer layer : selectedLayers) {
			layer.invalidate();
			String type = layer.getType();
			if (StringUtils.equalsAny(type, "image", "image_cond", "shape")) {
				layer.setWidth(offsetValue(layer.getWidth(), x));
				layer.setHeight(offsetValue(layer.getHeight(), y));
			}
			if (StringUtils.equalsAny(type, "text_curved", "markers", "markers_hm", "text_ring", "image_ring")) {
				layer.setRadius(offsetValue(layer.getRadius(), x + y));
			}
			if (type.equals("text")) {
				layer.setTextSize(offsetValue(layer.getTextSize(), x + y));
			}
		}
		watchData.getViewOptions().getWatchChanges().firePropertyChange("layerDataChanged", false, true);
	}

	/**
	 * Adds offset to a number stored as a string, also inside the forms N*tweens.zoom and
	 * tweens.zoom*N. Examples: "10" by 5 gives "15", "3*tweens.zoom" by 2 gives "5*tweens.zoom",
	 * and "tweens.zoom*-4" by 1 gives "tweens.zoom*-3". Any other text comes back unchanged, and
	 * an offset of 0 returns s without parsing it.
	 */
	private static String offsetValue(final String s, final int offset) {
		if (offset == 0) {
			return s;
		}
		try {
			int i = Integer.parseInt(s);
			i += offset;
			return String.valueOf(i);
		} catch (Exception e) {
			if (s.matches("^-?\\d+\\*tweens\\.zoom")) {
				int i = Integer.parseInt(s.substring(0, s.indexOf("*")));
				i += offset;
				return i + "*tweens.zoom";
			}
			if (s.matches("^tweens\\.zoom\\*-?\\d+")) {
				int i = Integer.parseInt(s.substring(s.indexOf("*") + 1));
				i += offset;
				return "tweens.zoom*" + i;
			}
			return s;
		}
	}

	/**
	 * Returns the watch's own live list, so every change made through it is a change to the watch.
	 */
	private List<Layer> getLayers() {
		return watchData.getWatch().getLayers();
	}
}
