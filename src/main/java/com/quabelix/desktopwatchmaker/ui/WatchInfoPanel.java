/*
 * Builds a form that shows a watch's name, author, description, location and size, and writes the
 * edited values back into the same WatchData. The two-argument constructor lays out the widgets
 * through initComponents, fills them from the WatchData's Watch and WatchInfo, and keeps a
 * reference to it. applyChanges later reads the widgets, copies the description, author and chosen
 * size into that Watch and WatchInfo, marks the view options modified and fires a dimensionChanged
 * event carrying the old and new size. The watchData field is the only state the two steps share,
 * so applyChanges needs the two-argument constructor to have run first.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.desktopwatchmaker.model.Watch;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Show watch info in editable format: description, author, size
 * 
 */
@SuppressWarnings("serial")
public final class WatchInfoPanel extends JPanel {

    /**
     * Model being edited; it is set only by the two-argument constructor and changed in place by
     * applyChanges, so it stays null after the no-argument constructor.
     */
    private WatchData watchData;
    private JScrollPane descriptionScroll;
    /**
     * Holds sizes as strings; applyChanges parses the selection back to an int, so every entry
     * must be a decimal number.
     */
    private JComboBox<String> sizeComboBox;
    private JLabel authorLabel;
    private JLabel descriptionLabel;
    private JLabel nameLabel;
    private JLabel sizeLabel;
    private JLabel locationLabel;
    private JTextArea descriptionArea;
    private JTextField authorField;
    private JTextField nameField;

    /**
     * Builds the widgets empty; calling applyChanges on a panel made this way fails because
     * watchData is null.
     */
    public WatchInfoPanel() {
	initComponents();
    }

    public WatchInfoPanel(WatchData wData, boolean editable) {
	initComponents();
	descriptionArea.setEditable(true);
	authorField.setEditable(true);
	watchData = wData;
	// Initialize data
	WatchInfo watchInfo = wData.getInfo();
	Watch watch = wData.getWatch();
	descriptionArea.setText(watch.getDescription());
	// A null author becomes an empty string so the field starts blank.
	authorField.setText(watch.getAuthor() != null ? watch.getAuthor() : "");
	nameField.setText(watch.getName());
	locationLabel.setText("Watch Location: " + wData.getLocation());
	// The width is matched as text against the fixed size list; because the combo box is not
	// editable, a width absent from the list, say 800, leaves the first entry 512 selected, and
	// applyChanges would then store 512.
	sizeComboBox.setSelectedItem(String.valueOf(watchInfo.getWidth()));
	setName("WatchInfoPanel");
	// Stores the title as a client property under the key Window.Title, where a containing window
	// can read it back with getClientProperty.
	this.putClientProperty("Window.Title", "Watch Info");
    }

    /**
     * Returns the same WatchData instance the panel was built with, now changed in place.
     */
    public final WatchData applyChanges() {
	WatchInfo watchInfo = watchData.getInfo();
	Watch watch = watchData.getWatch();
	watch.setDescription(descriptionArea.getText());
	watch.setAuthor(authorField.getText());
	// The old size is captured before the setters run, because they overwrite the values it reads.
	Dimension oldSize = new Dimension(watchInfo.getWidth(), watchInfo.getHeight());
	// Width and height both take the one chosen value; for example an old 640 by 480 with 768
	// selected becomes 768 by 768, and the event carries 640x480 as old and 768x768 as new.
	int newSize =Integer.parseInt((String) sizeComboBox.getSelectedItem());
	watchInfo.setWidth(newSize);
	watchInfo.setHeight(newSize);
	Dimension newDimension = new Dimension(newSize, newSize); // Always square
	// The modified flag is set on every call, even when no field changed.
	watchData.getViewOptions().setModified(true);
	watchData.getViewOptions().getWatchChanges().firePropertyChange("dimensionChanged",
		oldSize, newDimension);
	return watchData;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
	nameField = new JTextField();
	nameLabel = new JLabel();
	authorLabel = new JLabel();
	authorField = new JTextField();
	descriptionLabel = new JLabel();
	descriptionScroll = new JScrollPane();
	descriptionArea = new JTextArea();
	locationLabel = new JLabel();
	sizeLabel = new JLabel();
	sizeComboBox = new JComboBox<>();

	nameField.setEditable(false);
	nameField.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
	    }
	});

	nameLabel.setText("Name");

	authorLabel.setText("Author");

	authorField.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
	    }
	});

	descriptionLabel.setText("Description");

	// Word wrapping makes long descriptions flow down inside the scroll pane instead of widening
	// it; 20 columns and 5 rows only set its preferred size.
	descriptionArea.setColumns(20);
	descriptionArea.setLineWrap(true);
	descriptionArea.setRows(5);
	descriptionArea.setWrapStyleWord(true);
	descriptionScroll.setViewportView(descriptionArea);

	locationLabel.setText("Watch Location:");
	locationLabel.setToolTipText("");

	sizeLabel.setText("Size");

	// Fixed size choices; the constructor can select a watch width only when it matches one of
	// these strings exactly.
	sizeComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"512", "640", "768", "1024"}));

	// Every row starts at the left margin; the description scroll grows sideways from 477 and the
	// location label stretches full width, while the author and size rows keep fixed widths and a
	// trailing gap takes up the extra space.
	GroupLayout layout = new GroupLayout(this);
	this.setLayout(layout);
	layout.setHorizontalGroup(
		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
			.addContainerGap()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(locationLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
					.addComponent(nameLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(nameField))
				.addGroup(layout.createSequentialGroup()
					.addComponent(descriptionLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(descriptionScroll, GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE))
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
							.addComponent(authorLabel)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(authorField, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE))
						.addGroup(layout.createSequentialGroup()
							.addComponent(sizeLabel, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
							.addGap(18, 18, 18)
							.addComponent(sizeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addGap(0, 0, Short.MAX_VALUE)))
			.addContainerGap())
		);
	// Rows run name, author, description, location, size from top to bottom; only the description
	// scroll grows vertically, from 267, so any extra height goes to it.
	layout.setVerticalGroup(
		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
			.addContainerGap()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(nameLabel)
				.addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(authorLabel)
				.addComponent(authorField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(descriptionLabel)
				.addComponent(descriptionScroll, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE))
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(locationLabel, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(sizeLabel)
				.addComponent(sizeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addContainerGap())
		);
    }

}
