package com.quabelix.ui.components;

import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.ApplicationActions;
import com.quabelix.ui.EventUtils;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Stand-in for the com.quabelix library: the right-click menu of a component, made of the actions
 * of a node (null is a separator, a toggle action a check box).
 */
public class PopupMenu extends JPopupMenu {

	public PopupMenu(Model model, JComponent component, Node node) {
		for (Object element : node.getElements()) {
			if (element == null) {
				addSeparator();
			} else {
				add(ApplicationActions.createMenuItem((Action) element));
			}
		}
		EventUtils.onPopupTrigger(component, event -> show(component, event.getX(), event.getY()));
	}
}
