/*
 * Registers the editor's named watch and layer actions in the model, plus keyboard shortcuts that
 * move, resize or scale selected layers. Every handler looks up its target through currentWindow
 * when it fires, so actions created once follow the app if it replaces its user interface. It also
 * builds sort and tag-search actions for a watch list panel. registerShortcuts runs last because
 * it scans the action map for the IJKL shortcuts added just before and binds them to the window.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.actions.PropertyAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.desktopwatchmaker.DesktopWatchmaker;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchIO;
import com.quabelix.desktopwatchmaker.model.WatchInfo;
import com.quabelix.desktopwatchmaker.ui.utils.WatchInfoListPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * All applications actions associated with a watch
 */
public final class WatchActions {
	/**
	 * Last known editor panel; currentWindow swaps it for the app's current interface whenever
	 * that differs.
	 */
	private WatchEditorPanel mainWindow;

	public WatchActions(WatchEditorPanel window) {
		mainWindow = window;
		Model model = mainWindow.getModel();

		// Actions working on the watch file
		new QuickAction(model, "NewWatch", event -> currentWindow().createWatch());
		new QuickAction(model, "ImportWatchFromFile", event -> currentWindow().importWatches());
		new QuickAction(model, "ImportWatchFromURL", event -> currentWindow().importWatchFromUrl());
		new QuickAction(model, "ViewInWindow", () -> currentWindow().openWidget());
		new QuickAction(model, "RepaintWatch", () -> currentWindow().applyChange("fullRepaint"));
		new QuickAction(model, "ReloadWatch", event -> currentWindow().reloadWatch());
		new QuickAction(model, "OpenWatch", event -> currentWindow().openWatchFromDialog());
		new QuickAction(model, "SaveWatch", event -> currentWindow().saveWatch());
		new QuickAction(model, "SaveWatchAs", event -> currentWindow().saveWatchAs());
		new QuickAction(model, "SaveImage", event -> currentWindow().exportImage());
		new QuickAction(model, "BuildWatch", event -> currentWindow().exportWatch());
		new QuickAction(model, "RenameWatch", event -> currentWindow().renameWatch());
		new QuickAction(model, "ShowWatchInfo", () -> showWatchInfo());
		new QuickAction(model, "AutoReload", event -> currentWindow().watchFileChanges());
		new QuickAction(model, "ShowSelected", event -> currentWindow().showOnlySelectedLayers());
		new QuickAction(model, "HideSelected", event -> currentWindow().hideSelectedLayers());
		new QuickAction(model, "ShowAllLayers", event -> currentWindow().resetViewOptions());
		// ShowDim is registered by name alone, with no handler supplied here.
		new PropertyAction(model, "ShowDim");
		new QuickAction(model, "ShowScriptErrors", event -> currentWindow().showScriptErrors());
		// LaunchWatch is created only when the app reports the pro edition.
		if (model.getApp().isPro()) {
			new QuickAction(model, "LaunchWatch", event -> currentWindow().launchWatch());
		}

		// Actions working on the layer
		new QuickAction(model, "BulkEditing", event -> layerEditor().showBulkEditingHelp());
		// Layer actions reach the layer editor through currentWindow as well, so they act on the
		// newest panel.
		new QuickAction(model, "ShiftUp", event -> layerEditor().moveSelectedLayersUp());
		new QuickAction(model, "ShiftDown", event -> layerEditor().moveSelectedLayersDown());
		new QuickAction(model, "Delete", event -> layerEditor().deleteSelectedLayers());
		new QuickAction(model, "AddLayer", event -> layerEditor().addLayer());
		new QuickAction(model, "AddLayers", event -> layerEditor().addPart());
		new QuickAction(model, "DuplicateLayer", event -> layerEditor().duplicateSelectedLayers());
		new QuickAction(model, "ExportLayers", event -> layerEditor().exportSelectedLayers());

		registerShortcuts();
	}

	private WatchEditorPanel currentWindow() {
		// The app's interface is cast to WatchEditorPanel; a null interface keeps the previous
		// panel.
		WatchEditorPanel window = (WatchEditorPanel) mainWindow.getModel().getApp().getUserInterface();
		if (window != null && window != mainWindow) {
			// Replace current window with the latest UI
			mainWindow = window;
		}
		return mainWindow;
	}

	private LayerEditor layerEditor() {
		return currentWindow().getLayerList().getLayerEditor();
	}

	/**
	 * Shows the info dialog; on confirm, copies the fields into the watch info and writes it
	 * beside the watch. A write failure is shown to the user, but the method still returns true
	 * because the dialog was confirmed.
	 */
	public boolean showWatchInfo() {
		WatchData watchData = currentWindow().getWatchData();
		WatchInfoPanel infoPanel = new WatchInfoPanel(watchData, true);

		boolean confirmed = WindowUtils.showDialog(mainWindow.getModel(), infoPanel);
		if (confirmed) {
			try {
				// Take all values from fields and set them to watch info 
				infoPanel.applyChanges();
				WatchIO.saveInfo(watchData.getInfo(), watchData.getLocation());
			} catch (IOException ex) {
				LogManager.showError(ex);
			}
		}
		return confirmed;
	}

	/**
	 * Each action is bound to the given list panel: the two sorts reorder its current items, and
	 * the tag search filters the current window's watch list model.
	 */
	public Action[] createListActions(WatchInfoListPanel listPanel) {
		Model model = mainWindow.getModel();
		return new Action[]{
			new QuickAction(model, "SortByName",
					() -> sortWatchList(listPanel, (WatchInfo w1, WatchInfo w2) -> w1.getName().compareTo(w2.getName()))),
			new QuickAction(model, "SortByDate",
					() -> sortWatchList(listPanel, (WatchInfo w1, WatchInfo w2) -> Long.compare(w1.getFileTimestamp(), w2.getFileTimestamp()))),
			new QuickAction(model, "SearchTags",
					() -> {
						DefaultListModel<WatchInfo> watchListModel = currentWindow().watchListModel();
						return filterByTags(listPanel, watchListModel);
					})
		};
	}

	private static boolean sortWatchList(WatchInfoListPanel listPanel, Comparator<WatchInfo> comparator) {
		// The list must hold a DefaultListModel; items are copied out, sorted, and handed back
		// through setItems.
		DefaultListModel<WatchInfo> model = (DefaultListModel<WatchInfo>) listPanel.getList().getModel();
		List<WatchInfo> watchInfos = new ArrayList(Arrays.asList(model.toArray()));
		Collections.sort(watchInfos, comparator);
		listPanel.setItems(watchInfos);
		return true;
	}

	/**
	 * Asks for a query. Cancel (null) changes nothing, and an empty answer installs the given
	 * model unchanged. Otherwise non-matching watches are removed from that model in place, and it
	 * is then set on the list.
	 */
	private static boolean filterByTags(WatchInfoListPanel listPanel, DefaultListModel<WatchInfo> model) {
		String tags = JOptionPane.showInputDialog(listPanel,
				"Enter tags :\n(comma separated, leave empty for all watches)", "Search tags", JOptionPane.QUESTION_MESSAGE);
		if ("".equals(tags)) {
			// Reset the list model
			listPanel.getList().setModel(model);
		} else if (tags != null) {
			// Iterating from the end keeps removeElementAt from shifting entries not yet visited.
			for (int i = model.getSize() - 1; i >= 0; i--) {
				WatchInfo watchInfo = model.getElementAt(i);
				try {
					String name = watchInfo.getName();
					// Read the info again
					WatchInfo watchInfoTags = WatchIO.loadWatchInfo(DesktopWatchmaker.getWatchesPath().resolve(name));
					// A watch named "Blue_Sport" matches on "blue", "sport" and "blue_sport",
					// besides its stored tags.
					List<String> watchTerms = splitTerms(name, "[ _\\.]");
					watchTerms.add(name.trim().toLowerCase());
					// A "|" anywhere selects OR mode: "blue|red" keeps a watch matching either
					// term. Otherwise the query splits on commas and is AND: "blue, sport" removes
					// a watch at the first term it lacks. Query terms are lowercased but stored
					// tags are compared as stored.
					if (tags.contains("|")) {
						// OR
						boolean remove = true;
						for (String tag : splitTerms(tags, "\\|")) {
							if (watchInfoTags.getTags().contains(tag) || watchTerms.contains(tag)) {
								remove = false;
							}
						}
						if (remove) {
							model.removeElementAt(i);
						}
					} else {
						// AND (default)
						for (String tag : splitTerms(tags, ",")) {
							if (!watchInfoTags.getTags().contains(tag) && !watchTerms.contains(tag)) {
								model.removeElementAt(i);
								break;
							}
						}
					}
				} catch(IOException ex) {
					// A watch whose info cannot be read is logged and stays in the list.
					LogManager.logInfo("Error search tag for " + watchInfo.getName() + ": ");
					LogManager.logError(ex);
				}
			}
			listPanel.getList().setModel(model);
		}
		return true;
	}

	/**
	 * Lowercases and trims each piece, so "Blue , Sport" split on "," gives "blue" and "sport";
	 * trailing empty pieces are dropped by split.
	 */
	private static List<String> splitTerms(String text, String regex) {
		List<String> list = Arrays.asList(text.split(regex));
		return list.stream()
				.map(String::toLowerCase)
				.map(String::trim)
				.collect(Collectors.toList());
	}

	/**
	 * Index i ties key, direction and names together: I, K, J, L give (0,-1), (0,1), (-1,0),
	 * (1,0). Each key gets six shortcuts: Ctrl moves by one and Ctrl+Shift by ten, Alt resizes by
	 * one and Alt+Shift by ten, and Ctrl+Alt scales by one and Ctrl+Alt+Shift by ten. Resize and
	 * scale negate y, so I (0,-1) becomes (0,1), "Higher".
	 */
	private void registerShortcuts() {
		List<String> names = Arrays.asList("Move Up", "Move Down", "Move Left", "Move Right");
		List<String> sizeNames = Arrays.asList("Higher", "Smaller", "Wider", "Narrower");
		List<Point> points = Arrays.asList(new Point(0, -1), new Point(0, 1), new Point(-1, 0), new Point(1, 0));
		int[] keys = new int[]{KeyEvent.VK_I, KeyEvent.VK_K, KeyEvent.VK_J, KeyEvent.VK_L};
		for (int i = 0; i < keys.length; i++) {
			String name = names.get(i);
			String sizeName = sizeNames.get(i);
			Point point = points.get(i);
			int key = keys[i];
			// Each lambda captures its own iteration's point, so a key's handlers keep that key's
			// direction.
			addShortcut(name, event -> layerEditor().moveSelectedLayers(point.x, point.y), KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK));
			addShortcut("Fast " + name, event -> layerEditor().moveSelectedLayers(point.x * 10, point.y * 10), KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK));
			addShortcut(sizeName, event -> layerEditor().resizeSelectedLayers(point.x, -point.y), KeyStroke.getKeyStroke(key, KeyEvent.ALT_DOWN_MASK));
			addShortcut("Fast " + sizeName, event -> layerEditor().resizeSelectedLayers(point.x * 10, -point.y * 10), KeyStroke.getKeyStroke(key, KeyEvent.ALT_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK));
			addShortcut("Scale " + sizeName, event -> layerEditor().scaleSelectedLayers(point.x, -point.y), KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK + KeyEvent.ALT_DOWN_MASK));
			addShortcut("Fast Scale " + sizeName, event -> layerEditor().scaleSelectedLayers(point.x * 10, -point.y * 10), KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK + KeyEvent.ALT_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK));
		}

		// Register the shortcuts for the move/resize layer shortcuts to work even when not focus on the layer list (if they are using IJKL)
		ActionMap actionMap = mainWindow.getModel().getActionContext().getActionMap();
		// Every action in the map is checked, not only those added above; any accelerator on I, J,
		// K or L is bound on the panel with WHEN_IN_FOCUSED_WINDOW.
		for (Object key : actionMap.allKeys()) {
			Action action = actionMap.get(key);
			KeyStroke keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
			if (keyStroke != null) {
				int keyCode = keyStroke.getKeyCode();
				if (keyCode == KeyEvent.VK_I
						|| keyCode == KeyEvent.VK_K
						|| keyCode == KeyEvent.VK_J
						|| keyCode == KeyEvent.VK_L) {
					currentWindow().registerKeyboardAction(action, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
				}
			}
		}
	}

	private void addShortcut(String name, ActionListener action, KeyStroke keyStroke) {
		// The display name doubles as the action-map key, so a repeated name replaces the earlier
		// action.
		QuickAction quickAction = new QuickAction(name, action);
		quickAction.putValue(QuickAction.ACCELERATOR_KEY, keyStroke);
		mainWindow.getModel().getActionContext().addAction(name, quickAction);
	}
}
