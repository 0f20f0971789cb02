package com.quabelix.io;

import com.quabelix.model.Model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Stand-in for the com.quabelix library: saves an image in the format of the file's extension. */
public final class IOImage {

	public static void saveImage(Model model, BufferedImage image, File file) throws IOException {
		String format = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
		if (!ImageIO.write(image, format, file)) {
			throw new IOException("No writer for " + format + " images");
		}
	}
}
