package com.quabelix.io;

import java.io.File;

/** Stand-in for the com.quabelix library: a file filter on extensions, for Swing and java.io. */
public class GenericFileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter {

	private final boolean acceptDirectories;
	private final String description;
	private final String[] extensions;

	public GenericFileFilter(String description, String[] extensions) {
		this(true, description, extensions);
	}

	public GenericFileFilter(boolean acceptDirectories, String description, String[] extensions) {
		this.acceptDirectories = acceptDirectories;
		this.description = description;
		// Extensions are given with or without their dot: "watch" or ".watch"
		this.extensions = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			this.extensions[i] = extensions[i].replaceFirst("^\\.", "");
		}
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return acceptDirectories;
		}
		String name = file.getName().toLowerCase();
		for (String extension : extensions) {
			if (name.endsWith("." + extension.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** The file, with the first extension added when its name has none */
	public File fileWithExtension(File file) {
		if (file.getName().contains(".")) {
			return file;
		}
		return new File(file.getParentFile(), file.getName() + "." + extensions[0]);
	}
}
