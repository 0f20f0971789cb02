package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * Stand-in for the com.quabelix library: a toggle whose state is a boolean parameter of the
 * model; toggling it sets the parameter, so the parameter's listeners hear it.
 */
public class PropertyAction extends AbstractAction {

	private final Model model;
	private final String param;

	public PropertyAction(Model model, String param) {
		super(param);
		this.model = model;
		this.param = param;
		putValue(SELECTED_KEY, model.getBoolParam(param));
		QuickAction.register(this, model, param);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		boolean selected = event.getSource() instanceof AbstractButton
				? ((AbstractButton) event.getSource()).isSelected() : !model.getBoolParam(param);
		putValue(SELECTED_KEY, selected);
		model.setParam(param, String.valueOf(selected));
	}
}
