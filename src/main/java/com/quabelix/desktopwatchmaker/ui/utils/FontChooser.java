/*
 * A Swing panel for picking a TrueType font from one directory and a size, with a preview label in
 * the chosen font. The list holds each .ttf name found directly in the directory, without its
 * extension. Selecting a font or changing the size calls updatePreview. updatePreview reloads that
 * file, registers it with the local graphics environment, derives the chosen size and applies it
 * to the label. getFontName and getFontSize expose the current choice to the caller.
 */
package com.quabelix.desktopwatchmaker.ui.utils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class FontChooser extends JPanel {

	private Path fontDir;

	/**
	 * Create a panel to choose one of the TrueType fonts of the given directory and its size.
	 */
	public FontChooser(Path fontDir) throws IOException {
		// fontDir must be assigned before initComponents, which scans it for font files.
		this.fontDir = fontDir;
		setName("FontChooser"); // NOI18N
		putClientProperty("Window.Title", "Choose font"); // NOI18N

		initComponents();
	}

	/**
	 * Returns null while no font is selected.
	 */
	public String getFontName() {
		return fontList.getSelectedValue();
	}

	public int getFontSize() {
		// The spinner model holds Integer values, so this cast unboxes.
		return (int)sizeSpinner.getValue();
	}

	// Variables declaration - do not modify GEN-BEGIN:variables
	private javax.swing.JScrollPane fontScroll;
	private javax.swing.JLabel fontLabel;
	private javax.swing.JList<String> fontList;
	private javax.swing.JLabel previewLabel;
	private javax.swing.JLabel sizeLabel;
	private javax.swing.JSpinner sizeSpinner;
	// End of variables declaration//GEN-END:variables

	@SuppressWarnings("unchecked")
	private void initComponents() throws IOException {
		fontScroll = new JScrollPane();
		fontList = new JList<>();
		previewLabel = new JLabel();
		fontLabel = new JLabel();
		sizeLabel = new JLabel();
		sizeSpinner = new JSpinner();

		// This placeholder model is replaced by the scanned font list once the directory scan
		// below completes.
		fontList.setModel(new AbstractListModel<String>() {
			private String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

			@Override
			public int getSize() {
				return strings.length;
			}

			@Override
			public String getElementAt(int i) {
				return strings[i];
			}
		});
		fontList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				onFontChanged();
			}
		});
		fontScroll.setViewportView(fontList);

		previewLabel.setText("12:34 PM - Preview "); // NOI18N
		previewLabel.setBorder(BorderFactory.createEtchedBorder());

		fontLabel.setText("Font"); // NOI18N

		sizeLabel.setText("Size"); // NOI18N

		sizeSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				onSizeChanged();
			}
		});

		// Places the font list and size spinner side by side under their labels, with the preview
		// fixed at the list's width beneath them.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(fontScroll, GroupLayout.PREFERRED_SIZE, 307, GroupLayout.PREFERRED_SIZE)
							.addComponent(fontLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(sizeSpinner, GroupLayout.DEFAULT_SIZE, 58, Short.MAX_VALUE)
							.addComponent(sizeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
					.addGroup(layout.createSequentialGroup()
						.addComponent(previewLabel, GroupLayout.PREFERRED_SIZE, 307, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(fontLabel)
					.addComponent(sizeLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(sizeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(fontScroll, GroupLayout.PREFERRED_SIZE, 205, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(previewLabel, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
				.addContainerGap())
		);

		DefaultListModel<String> fontModel = new DefaultListModel<>();
		// Depth 1 limits the search to the directory and its direct children. The suffix test is
		// case-sensitive, so ".TTF" names are skipped. try-with-resources closes the directory
		// stream, and an IOException propagates to the constructor.
		try (Stream<Path> fonts = Files.find(fontDir, 1, (path, attr) -> path.getFileName().toString().endsWith(".ttf"))) {
			fonts.forEach(path -> {
				String name = path.getFileName().toString();
				// The extension is stripped for display, and updatePreview appends ".ttf" again to
				// locate the file. Entries keep the order the directory walk returns.
				fontModel.addElement(name.substring(0, name.lastIndexOf(".")));
			});
		}
		fontList.setModel(fontModel);
		// Default 20, range 4 to 110, step 2.
		sizeSpinner.setModel(new SpinnerNumberModel(20, 4, 110, 2));
	}

	private void updatePreview() {
		// Nothing to preview until a font is selected.
		if (fontList.getSelectedValue() == null) {
			return;
		}
		try {
			// The font is recreated from disk on every font or size change.
			Font font = Font.createFont(Font.TRUETYPE_FONT, fontDir.resolve(fontList.getSelectedValue() + ".ttf").toFile());
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			ge.registerFont(font);
			font = font.deriveFont(((Integer) sizeSpinner.getValue()).floatValue());
			previewLabel.setFont(font);
			previewLabel.repaint();
		} catch (IOException | FontFormatException ex) {
			return;
		}
	}

	private void onFontChanged() {
		updatePreview();
	}

	private void onSizeChanged() {
		updatePreview();
	}
}
