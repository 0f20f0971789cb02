package com.quabelix.io;

import com.quabelix.model.Model;

import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/** Stand-in for the com.quabelix library: file choosers owned by the main frame. */
public final class JFileChooserUtils {

	/** The chosen file, with its extension, or null when cancelled */
	public static File showSaveDialog(Model model, String[] extensions, String description, File file) {
		JFileChooser chooser = new JFileChooser(file.getParentFile());
		GenericFileFilter filter = new GenericFileFilter(description, extensions);
		chooser.setFileFilter(filter);
		chooser.setSelectedFile(file);
		if (chooser.showSaveDialog(model.getApp().getMainFrame()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return filter.fileWithExtension(chooser.getSelectedFile());
	}

	/** The approved chooser, or null when cancelled; the folder is remembered for the next time */
	public static JFileChooser showFileChooser(Model model, boolean open, boolean multiSelection, String[] extensions,
			String description, File startFolder, JComponent accessory) {
		String lastFolder = model.getParam("LastFolder");
		JFileChooser chooser = new JFileChooser(startFolder != null ? startFolder : lastFolder.isEmpty() ? null : new File(lastFolder));
		chooser.setFileFilter(new GenericFileFilter(description, extensions));
		chooser.setMultiSelectionEnabled(multiSelection);
		if (accessory != null) {
			chooser.setAccessory(accessory);
			if (accessory instanceof PropertyChangeListener) {
				chooser.addPropertyChangeListener((PropertyChangeListener) accessory);
			}
		}
		int result = open ? chooser.showOpenDialog(model.getApp().getMainFrame()) : chooser.showSaveDialog(model.getApp().getMainFrame());
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		model.setParam("LastFolder", chooser.getCurrentDirectory().getAbsolutePath());
		return chooser;
	}
}
