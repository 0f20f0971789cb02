/*
 * Builds a registration form: a description, a link button bound to the model's "RegisterWidget"
 * browse action, a key field and a button, stacked with MigLayout. The "Window.DefaultFocus" and
 * "Window.OKButtonText" client properties carry the initial focus target and the OK label for a
 * window that shows the panel, and getKey returns what was typed.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.model.Model;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.LinkButton;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jiconfont.swing.IconFactory;

import net.miginfocom.swing.MigLayout;

/**
 * This widget can be used to register the application
 */
public final class RegisterPanel extends JPanel {
	private Model model;
	private JTextField keyField;

	public RegisterPanel(Model model) {
		this.model = model;
		setName("RegisterWidget");

		// Create the components
		JComponent description = ComponentFactory.createMultilineLabel(model.getRscString("RegisterWidget.Description.text"));
		Action browseAction = model.getActionContext().getBrowseAction("RegisterWidget");
		LinkButton register = new LinkButton(browseAction);
		register.setAlwaysUnderlined(true);
		JLabel keyLabel = new JLabel(model.getRscString("RegisterWidget.EnterKey.text"));
		keyField = new JTextField(40);
		// Put the focus on the main field in case of dialog
		putClientProperty("Window.DefaultFocus", keyField);
		JButton getKeyButton = new JButton(model.getRscString("RegisterWidget.GetKey.text"));
		getKeyButton.setIcon(IconFactory.buildFontIcon(model.getRscString("Settings.License.ApplyKey.icon")));
		putClientProperty("Window.OKButtonText", model.getRscString("RegisterWidget.OK.text"));

		// Add them to the layout
		setLayout(new MigLayout());
		// "grow, push" lets the multiline description take the spare space, and each "wrap" ends a
		// row.
		add(description, "grow, push, wrap");
		add(register, "wrap");
		add(keyLabel, "wrap");
		// "split 2" shares this cell with the next component, putting the field and button on one
		// row.
		add(keyField, "split 2");
		add(getKeyButton, "wrap");
	}

	public String getKey() {
		// Surrounding whitespace is dropped, so an empty or blank field yields "".
		return keyField.getText().trim();
	}
}
