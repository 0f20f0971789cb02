package com.quabelix.ui;

import com.quabelix.model.Model;

import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Stand-in for the com.quabelix library: listeners made from lambdas. */
public final class EventUtils {

	public static void onSingleClick(JComponent component, Consumer<MouseEvent> consumer) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(event)) {
					consumer.accept(event);
				}
			}
		});
	}

	/** Tells the consumer the item selected in the combo box */
	public static void onSelect(JComboBox<?> comboBox, Consumer<Object> consumer) {
		comboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				consumer.accept(event.getItem());
			}
		});
	}

	public static void onPopupTrigger(JComponent component, Consumer<MouseEvent> consumer) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				mouseReleased(event);
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					consumer.accept(event);
				}
			}
		});
	}

	/** Binds the accelerator keys of the named actions on the component */
	public static void addShortcuts(Model model, JComponent component, int condition, String[] names) {
		for (String name : names) {
			Action action = model.getActionContext().getAction(name);
			if (action != null && action.getValue(Action.ACCELERATOR_KEY) != null) {
				component.getInputMap(condition).put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), name);
				component.getActionMap().put(name, action);
			}
		}
	}
}
