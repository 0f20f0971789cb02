/*
 * Swing application shell for the watch editor. createUserInterface builds a WatchEditorPanel on
 * the shared model, and later calls reach the watch through that panel. Menus and the toolbar are
 * assembled from action names by the model's action context. exit asks to save a modified watch
 * before stopping the panel's timers. getWatchesPath resolves the watches folder and, once per
 * run, unpacks a bundled zip when the default watch is missing.
 */
package com.quabelix.desktopwatchmaker;

import com.quabelix.desktopwatchmaker.model.WatchFiles;
import com.quabelix.desktopwatchmaker.ui.WatchEditorPanel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.Application;
import com.quabelix.ui.ApplicationActions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public final class DesktopWatchmaker extends Application {
	
	/**
	 * Null until createUserInterface runs; getUserInterface returns it as is and exit checks it
	 * for null.
	 */
	private WatchEditorPanel watchPanel;

	/**
	 * Static, so it is shared by every instance and the extraction check happens at most once per
	 * JVM.
	 */
	private static boolean watchesExtracted = false;
	
	public DesktopWatchmaker() {
		isPro = false;
	}

	@Override
	protected final JPanel createUserInterface() {
		this.watchPanel = new WatchEditorPanel(getModel());
		return watchPanel;
	}

	@Override
	public final JPanel getUserInterface() {
		return watchPanel;
	}

	@Override
	public final JMenuBar getMenuBar() {
		// A menu bar already held in the inherited field is returned instead of building another.
		if (menuBar != null) {
			return menuBar;
		}
		ApplicationActions actions = getModel().getActionContext();

		JMenuBar newMenuBar = new JMenuBar();

		// AutoReload is listed in both the File and the View menu.
		String[] fileMenuItems = new String[] { "NewWatch", "OpenWatch", "ReloadWatch", "AutoReload", "", "ImportWatchFromFile", "ImportWatchFromURL", "", "SaveWatch", "SaveWatchAs", "RenameWatch", "SaveImage", "BuildWatch", "ShowWatchInfo" };
		newMenuBar.add(actions.createFileMenu(fileMenuItems));
		
		String[] viewMenuItems = new String[] { "ViewInWindow", "RepaintWatch", "ShowSelected", "HideSelected", "ShowAllLayers", "ShowDim", "AutoReload", "ShowScriptErrors"};
		newMenuBar.add(actions.createMenu("View", viewMenuItems));

		String[] layerMenuItems = new String[] { "BulkEditing", "ShiftUp", "ShiftDown", "Delete", "AddLayers", "AddLayer", "DuplicateLayer", "ExportLayers"};
		JMenu menuLayer = actions.createMenu("Layer", layerMenuItems);
		// Lets the Layer menu be opened from the keyboard with its second letter, a.
		menuLayer.setMnemonic('a');
		newMenuBar.add(menuLayer);
		
		// An empty array gives a help menu with no extra items.
		newMenuBar.add(actions.createHelpMenu(new String[]{}));
		
		return newMenuBar;
	}

	@Override
	public final JToolBar getToolBar() {
		if (toolBar != null) {
			return toolBar;
		}

		ApplicationActions actions = getModel().getActionContext();
		// The second button depends on isPro(): LaunchWatch when true, ImportWatchFromURL
		// otherwise.
		return actions.createToolBar(new Object[] { "OpenWatch", isPro() ? "LaunchWatch" : "ImportWatchFromURL", "SaveWatch", "BuildWatch"});
	}
	
	@Override
	public final boolean exit() {
		if (watchPanel != null && watchPanel.getWatchData() != null) {
			// The prompt only appears when a watch is loaded and its view options report changes.
			if (watchPanel.getWatchData().getViewOptions().isModified()) {
				int response = JOptionPane.showConfirmDialog(getMainFrame(), "Save before exit?", "Quit", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (response == JOptionPane.YES_OPTION) {
					watchPanel.saveWatch();
				}
				// Cancel, or closing the prompt, aborts the exit; Yes saves and then exits; No exits
				// without saving.
				if (response == JOptionPane.CANCEL_OPTION || response == JOptionPane.CLOSED_OPTION) {
					return false;
				}
			}
		}
		if (watchPanel != null) {
			// Timers are stopped only once the exit goes ahead; the superclass result decides
			// whether the app closes.
			watchPanel.stopTimers();
		}
		return super.exit();
	}
	
	/** Get the watches folder based on portable mode or the user home folder
	 * @return The Watches folder of the app */
	public static Path getWatchesPath() {
		// The Portable flag of the first model picks the base folder: the app directory or the
		// user's home.
		boolean isPortable = Model.FIRST_MODEL.getBoolParam("Portable");
		File baseFolder = null;
		if (isPortable) {
			baseFolder = IOUtils.getAppDirectory();
		} else {
			baseFolder = new File(System.getProperty("user.home"));
		}
		// For example, with a home of /home/u and Portable off, this gives /home/u/My
		// Watches/watches.
		Path watchesPath = baseFolder.toPath().resolve("My Watches").resolve("watches");
		if (!watchesExtracted) {
			// The flag is set before the check, so a failed extraction is not retried later in the
			// same run.
			watchesExtracted = true;
			// Check software watch
			Path desktopWatchXml = watchesPath.resolve("Desktop Watch").resolve("watch.xml");
			if (Files.notExists(desktopWatchXml)) {
				try (InputStream is = DesktopWatchmaker.class.getResourceAsStream("/MyWatches.zip")) {
					// The zip is unpacked into the base folder, not the watches path; an
					// IOException is logged and the path is still returned.
					WatchFiles.unzipStream(is, baseFolder.toPath(), false);
				} catch (IOException ex) {
					LogManager.logError(ex);
				}
			}
		}
		return watchesPath;
	}

	public static void main(String[] args) {
		startUpApplication(args);
	}

}
