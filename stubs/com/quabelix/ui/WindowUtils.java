package com.quabelix.ui;

import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Stand-in for the com.quabelix library: shows a component in a dialog set up by its client
 * properties (Window.Title, Window.Modal, Window.OKCancelButtons, Window.OKButtonText,
 * Window.DefaultFocus, Window.AlwaysOnTop, Window.Transparent, Window.Transparency,
 * Window.Size "W_H"); a named component's window settings are kept in the parameters
 * name.Window.setting.
 */
public final class WindowUtils {

	/** True when the dialog was confirmed; a non modal dialog returns at once */
	public static boolean showDialog(Model model, JComponent component) {
		String prefix = StringUtils.appendNotEmpty(component.getName(), ".") + "Window.";
		boolean modal = !Boolean.FALSE.equals(component.getClientProperty("Window.Modal"));
		JDialog dialog = new JDialog(model.getApp().getMainFrame(), Objects.toString(component.getClientProperty("Window.Title"), ""), modal);
		boolean[] confirmed = {false};
		dialog.add(component, BorderLayout.CENTER);
		if (!Boolean.FALSE.equals(component.getClientProperty("Window.OKCancelButtons"))) {
			Object okText = component.getClientProperty("Window.OKButtonText");
			JButton okButton = new JButton(okText == null ? "OK" : okText.toString());
			okButton.setName("OK");
			okButton.addActionListener(event -> {
				confirmed[0] = true;
				dialog.dispose();
			});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(event -> dialog.dispose());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			buttons.add(okButton);
			buttons.add(cancelButton);
			dialog.add(buttons, BorderLayout.SOUTH);
			dialog.getRootPane().setDefaultButton(okButton);
		}
		dialog.setAlwaysOnTop(Boolean.parseBoolean(setting(model, component, prefix, "AlwaysOnTop")));
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (Boolean.TRUE.equals(component.getClientProperty("Window.Transparent"))) {
			dialog.setUndecorated(true);
			if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
				dialog.setBackground(new Color(0, 0, 0, 0));
				component.setOpaque(false);
			}
		}
		String transparency = setting(model, component, prefix, "Transparency");
		if (!transparency.isEmpty() && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
			dialog.setOpacity(1 - Integer.parseInt(transparency) / 100f);
		}
		setSize(dialog, setting(model, component, prefix, "Size"));
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent event) {
				Object focus = component.getClientProperty("Window.DefaultFocus");
				if (focus instanceof JComponent) {
					((JComponent) focus).requestFocusInWindow();
				}
			}

			@Override
			public void windowClosed(WindowEvent event) {
				if (component.getName() != null) {
					model.setParam(prefix + "Size", dialog.getWidth() + "_" + dialog.getHeight());
				}
			}
		});
		dialog.setVisible(true);
		return !modal || confirmed[0];
	}

	/** Size the window as "W_H", else to its content */
	static void setSize(Window window, String size) {
		if (size.contains("_")) {
			window.setSize(Integer.parseInt(size.substring(0, size.indexOf('_'))), Integer.parseInt(size.substring(size.indexOf('_') + 1)));
		} else {
			window.pack();
		}
	}

	/** The saved setting of a named component, else its client property, else "" */
	private static String setting(Model model, JComponent component, String prefix, String name) {
		String value = component.getName() == null ? "" : model.getParam(prefix + name);
		Object property = component.getClientProperty("Window." + name);
		return !value.isEmpty() || property == null ? value : property.toString();
	}
}
