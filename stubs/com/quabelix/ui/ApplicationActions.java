package com.quabelix.ui;

import com.quabelix.actions.QuickAction;
import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import jiconfont.swing.IconFactory;

/**
 * Stand-in for the com.quabelix library: the actions of a model, the menus and tool bar made of
 * them, and the built-in Help, About, Settings and Exit actions.
 */
public class ApplicationActions {

	private final Model model;
	private final ActionMap actionMap = new ActionMap();

	public ApplicationActions(Model model) {
		this.model = model;
	}

	public ActionMap getActionMap() {
		return actionMap;
	}

	public void addAction(String name, Action action) {
		actionMap.put(name, action);
	}

	/** The action of that name, the built-in ones made when first asked for */
	public Action getAction(String name) {
		Action action = actionMap.get(name);
		if (action != null) {
			return action;
		}
		return switch (name) {
			case "Help" -> new QuickAction(model, name, () -> browse(model.getRscString("Help.url")));
			case "About" -> new QuickAction(model, name, this::showAbout);
			case "Settings" -> new QuickAction(model, name, this::showSettings);
			case "Exit" -> new QuickAction(model, name, () -> model.getApp().exit());
			default -> null;
		};
	}

	/** An action opening the address of the string name.url */
	public Action getBrowseAction(String name) {
		return new QuickAction(model, name, () -> browse(model.getRscString(name + ".url")));
	}

	/** The File menu: the items, "" between groups, then Exit */
	public JMenu createFileMenu(String[] names) {
		JMenu menu = createMenu("File", names);
		menu.addSeparator();
		menu.add(getAction("Exit"));
		return menu;
	}

	public JMenu createMenu(String title, String[] names) {
		JMenu menu = new JMenu(title);
		for (String name : names) {
			Action action = name.isEmpty() ? null : getAction(name);
			if (name.isEmpty()) {
				menu.addSeparator();
			} else if (action != null) {
				menu.add(createMenuItem(action));
			}
		}
		return menu;
	}

	/** The menu item of an action: a check box for a toggle action */
	public static JMenuItem createMenuItem(Action action) {
		return action.getValue(Action.SELECTED_KEY) != null ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
	}

	/** The Help menu: the items, then Help and About */
	public JMenu createHelpMenu(String[] names) {
		JMenu menu = createMenu("Help", names);
		menu.add(getAction("Help"));
		menu.add(getAction("About"));
		return menu;
	}

	public JToolBar createToolBar(Object[] names) {
		JToolBar bar = new JToolBar();
		for (Object name : names) {
			Action action = getAction((String) name);
			if (action != null) {
				bar.add(action);
			}
		}
		return bar;
	}

	private boolean browse(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception ex) {
			LogManager.logError(ex);
		}
		JOptionPane.showMessageDialog(model.getApp().getMainFrame(), url);
		return true;
	}

	private boolean showAbout() {
		String about = model.getApp().getName() + " " + model.getRscString("Application.version");
		JOptionPane.showMessageDialog(model.getApp().getMainFrame(), about, "About", JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	/** Licence key settings: a key is kept only when the licence manager accepts it */
	private boolean showSettings() {
		JPanel panel = new JPanel();
		panel.setName("Settings");
		panel.putClientProperty("Window.Title", "Settings");
		JTextField keyField = new JTextField(model.getParam("Application.LicenseKey"), 30);
		JButton applyButton = new JButton(IconFactory.buildFontIcon(model.getRscString("Settings.License.ApplyKey.icon")));
		applyButton.addActionListener(event -> applyKey(keyField.getText().trim()));
		panel.add(new JLabel("License key"));
		panel.add(keyField);
		panel.add(applyButton);
		if (WindowUtils.showDialog(model, panel)) {
			applyKey(keyField.getText().trim());
		}
		return true;
	}

	private void applyKey(String key) {
		if (LicenseManager.getLicenseManager(model).isLicenseKeyValid(key)) {
			model.setParam("Application.LicenseKey", key);
		} else {
			JOptionPane.showMessageDialog(model.getApp().getMainFrame(), "Invalid license key", "Settings", JOptionPane.WARNING_MESSAGE);
		}
	}
}
