package com.quabelix.actions;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import jiconfont.swing.IconFactory;

/**
 * Stand-in for the com.quabelix library: an action made from a lambda. Made with a model, it is
 * registered in the model's action context under its name and takes its text, shortcut and icon
 * from the strings (name.text, name.shortcut, name.icon).
 */
public class QuickAction extends AbstractAction {

	private final ActionListener listener;

	public QuickAction(Model model, String name, ActionListener listener) {
		this(name, listener);
		register(this, model, name);
	}

	public QuickAction(Model model, String name, BooleanSupplier action) {
		this(model, name, event -> action.getAsBoolean());
	}

	public QuickAction(String name, ActionListener listener) {
		super(name);
		this.listener = listener;
		putValue(ACTION_COMMAND_KEY, name);
	}

	/** Runs the action; an exception that it throws is shown to the user */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			listener.actionPerformed(event);
		} catch (RuntimeException ex) {
			LogManager.showError(ex);
		}
	}

	static void register(AbstractAction action, Model model, String name) {
		String text = model.getRscString(name + ".text");
		if (!text.isEmpty()) {
			action.putValue(NAME, text);
		}
		String tooltip = model.getRscString(name + ".tooltip");
		if (!tooltip.isEmpty()) {
			action.putValue(SHORT_DESCRIPTION, tooltip);
		}
		String shortcut = model.getRscString(name + ".shortcut");
		if (!shortcut.isEmpty()) {
			action.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcut));
		}
		String icon = model.getRscString(name + ".icon");
		if (!icon.isEmpty()) {
			action.putValue(SMALL_ICON, IconFactory.buildFontIcon(icon));
		}
		model.getActionContext().addAction(name, action);
	}
}
