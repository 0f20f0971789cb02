package com.quabelix.io;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.TransferHandler;

/** Stand-in for the com.quabelix library: drag and drop of files and the clipboard. */
public final class TransferableUtils {

	/** A handler taking dropped files that end with one of the extensions (".watch") */
	public static TransferHandler createFileTransferHandler(Consumer<Object> consumer, boolean multipleFiles, String[] extensions) {
		GenericFileFilter filter = new GenericFileFilter(false, "", extensions);
		return new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean importData(TransferSupport support) {
				try {
					List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					boolean imported = false;
					for (File file : files) {
						if (filter.accept(file) && (multipleFiles || !imported)) {
							consumer.accept(file);
							imported = true;
						}
					}
					return imported;
				} catch (Exception ex) {
					LogManager.logError(ex);
					return false;
				}
			}
		};
	}

	public static void copyToClipboard(Image image) {
		Transferable transferable = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DataFlavor.imageFlavor};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return image;
			}
		};
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	}
}
