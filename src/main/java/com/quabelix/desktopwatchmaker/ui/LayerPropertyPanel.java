/*
 * Shows the properties of the selected layers as a two-column Name/Value table and writes edits
 * back to the layers. Row names come from layer-attributes.properties, where the first selected
 * layer's type maps to a comma-separated list of property names. Values are read and written
 * through the JavaBeans descriptors of Layer that have those names. An edit is written to every
 * layer passed to setLayers and then fires "layerDataChanged"; because setWatchData subscribes the
 * table to the same change support, that event and any other one, including those from
 * LayerEditor, refresh the table.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.io.LogManager;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Table of Layer properties
 * 
 */
public final class LayerPropertyPanel {

	private WatchData watchData;
	private JTable table;
	private DefaultTableModel tableModel;
	/**
	 * Descriptors of Layer keyed by display name, without "class"; the names in the properties
	 * file must match these keys.
	 */
	private Map<String, PropertyDescriptor> descriptors;
	/**
	 * Maps a layer type to its comma-separated property names.
	 */
	private Properties attributes;
	/**
	 * The layers an edit is written to, set by setLayers; the rows and shown values come from the
	 * watch's selected layers instead.
	 */
	private List<Layer> layers;

	/**
	 * Initialize layer property panel and table
	 */
	public LayerPropertyPanel() {
		table = new JTable() {
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {
				if (e instanceof KeyEvent) {
					int keyCode = ((KeyEvent)e).getKeyCode();
					// Function keys and modifiers should by pass table editing
					if ((keyCode >= KeyEvent.VK_F3 && keyCode <= KeyEvent.VK_F21) || ((KeyEvent)e).getModifiers() != 0) {
						return false;
					}
				}
				return super.editCellAt(row, column, e);
			}
		};
		table.setPreferredSize(new Dimension(240, 480));
		try {
			// Load properties description
			BeanInfo info = Introspector.getBeanInfo(Layer.class);
			PropertyDescriptor[] pds = info.getPropertyDescriptors();
			descriptors = new HashMap<String, PropertyDescriptor>();
			for (PropertyDescriptor pd : pds) {
				String name = pd.getDisplayName();
				if (!name.equals("class")) {
					descriptors.put(name, pd);
				}
			}
		} catch (IntrospectionException e) {
			LogManager.logError(e);
		}
		tableModel = new LayerTableModel();
		table.setModel(tableModel);
		attributes = new Properties();
		try {
			attributes.load(getClass().getResourceAsStream("/com/quabelix/desktopwatchmaker/model/layer-attributes.properties"));
		} catch (IOException e) {
			LogManager.logError(e);
		}
	}

	/**
	 * Return the table for this table model
	 * 
	 * @return table
	 */
	public final JTable getTable() {
		return this.table;
	}

	/**
	 * Set watch data to get layers from
	 * 
	 * @param watchData
	 *            Watch data
	 */
	public final void setWatchData(final WatchData watchData) {
		this.watchData = watchData;
		// Any change event of the watch makes the table reload all rows.
		this.watchData.getViewOptions().getWatchChanges().addPropertyChangeListener(e -> {
			tableModel.fireTableDataChanged();
		});
	}

	/**
	 * Set the layers to edit
	 * 
	 * @param layers
	 *            Layers to edit
	 */
	public final void setLayers(final List<Layer> layers) {
		this.layers = layers;
		tableModel.fireTableDataChanged();
	}

	/**
	 * Table model for layer properties
	 * 
	 */
	final class LayerTableModel extends DefaultTableModel {

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the Value column is editable.
			if (column == 1) {
				return true;
			}
			return false;
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "Name";
			}
			return "Value";
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			if (watchData == null) {
				return 0;
			}
			List<Layer> layers = watchData.getViewOptions().getSelectedLayers();
			if (!layers.isEmpty()) {
				String type = layers.get(0).getType();
				String props = attributes.getProperty(type); // Get props associated
				// Example: a type mapped to "type,x,y" gives three rows.
				return Arrays.asList(props.split(",")).size();
			}
			return 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			List<Layer> layers = watchData.getViewOptions().getSelectedLayers();
			if (!layers.isEmpty()) {
				String type = layers.get(0).getType();
				String props = attributes.getProperty(type); // Get props associated
				String field = Arrays.asList(props.split(",")).get(row);
				if (column == 0) {
					return field;
				}
				PropertyDescriptor pd = descriptors.get(field);
				Object value = null;
				try {
					// The value is read from the first selected layer only and shown as its string
					// form, or "" when it is null or the read fails.
					value = pd.getReadMethod().invoke(layers.get(0));
				} catch (Exception e) {
					LogManager.logInfo("Failed to read property " + field + " for layer type " + type);
					LogManager.logError(e);
				}
				return (value == null) ? "" : String.valueOf(value);
			}
			return "";
		}

		@Override
		public void setValueAt(final Object aValue, final int row, final int column) {
			String name = (String) tableModel.getValueAt(row, 0);
			PropertyDescriptor pd = descriptors.get(name);
			Method writeMethod = pd.getWriteMethod();
			for (Layer layer : layers) {
				try {
					layer.invalidate();
					// Values are passed as strings, e.g. 5 becomes "5", so every write method must
					// take a single String; a failure is logged and the other layers are still
					// written.
					writeMethod.invoke(layer, "" + aValue);
				} catch (Exception e) {
					LogManager.logInfo("Failed to set value " + aValue);
					LogManager.logError(e);
				}
			}
			watchData.getViewOptions().getWatchChanges().firePropertyChange("layerDataChanged", false, true);
		}
	}

}
