/*
 * Helpers to find the code's folder, read a stream as UTF-8 text, make an exit-deleted temp file
 * and copy streams to files.
 */
package com.quabelix.io;

import com.quabelix.model.Model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for the com.quabelix library: file and stream helpers. */
public final class IOUtils {

	/** The folder holding the application's jar or classes */
	public static File getAppDirectory() {
		try {
			File location = new File(IOUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return location.isFile() ? location.getParentFile() : location;
		} catch (URISyntaxException ex) {
			return new File(System.getProperty("user.dir"));
		}
	}

	public static String readFully(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static File createTempFile(Model model, String name, String extension) throws IOException {
		File file = File.createTempFile(name + "-", "." + extension);
		file.deleteOnExit();
		return file;
	}

	/** Copy the stream to the file, creating its folders */
	public static void copyStream(InputStream in, File file, boolean closeStream) throws IOException {
		try {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			if (closeStream) {
				in.close();
			}
		}
	}
}
