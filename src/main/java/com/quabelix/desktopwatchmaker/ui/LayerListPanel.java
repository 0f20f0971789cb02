/*
 * Shows a watch's layers in a Swing list and lets the user reorder them by dragging within the
 * list. setWatch fills the list model from the watch's layers and stores the watch as the list's
 * "watch" client property, which the listener and the transfer handler read back. Adding, removing
 * or changing list entries fires "layerStructureChanged" on the watch's change support. A move
 * takes two steps: importData inserts the dragged items at the drop index, then exportDone removes
 * the originals and writes the list order back into the watch's layers.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Panel to display the list of all the layers and the edit panel
 */
public final class LayerListPanel {

    private JList layerList = new JList();
    private LayerEditor layerEditor;
    private LayerListListener listListener = new LayerListListener();

    public LayerListPanel(Model model) {
        layerEditor = new LayerEditor(model, layerList);
        layerList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        layerList.setCellRenderer(new LayerCellRenderer());
        layerList.setModel(new DefaultListModel<Layer>());
        // The prototype value lets the list size every row from this one sample layer instead of
        // measuring each layer.
        Layer prototype = new Layer();
        prototype.setType("markers");
        prototype.setShape("Triangle");
        prototype.setMarkerWidth("15");
        prototype.setMarkerHeight("45");
        prototype.setMarkerCount("4");
        prototype.setRadius("240");
        layerList.setPrototypeCellValue(prototype);
        layerList.setDragEnabled(true);
        layerList.setDropMode(DropMode.INSERT);
        layerList.setTransferHandler(new LayerTransferHandler());
    }

    public JList getLayerList() {
        return layerList;
    }

    public LayerEditor getLayerEditor() {
        return layerEditor;
    }

    public void setWatch(WatchData watchData) {
        // Avoid updating when change at the same time as setting the watch data
        ((DefaultListModel) layerList.getModel()).removeListDataListener(listListener);
        layerList.putClientProperty("watch", watchData);
        // At least 30 rows are shown, more when the watch has more layers: 12 layers gives 30, 45
        // layers gives 45.
        layerList.setVisibleRowCount(Math.max(watchData.getWatch().getLayers().size(), 30));
        DefaultListModel listModel = (DefaultListModel) layerList.getModel();
        listModel.clear();
        for (Layer layer : watchData.getWatch().getLayers()) {
            listModel.addElement(layer);
        }
        layerEditor.setWatchData(watchData);
        ((DefaultListModel) layerList.getModel()).addListDataListener(listListener);
    }

    /**
     * Reads the watch stored by setWatch, so setWatch must have run before any list change reaches
     * this method.
     */
    private void fireLayerStructureChanged() {
        WatchData watch = (WatchData) layerList.getClientProperty("watch");
        watch.getViewOptions().getWatchChanges().firePropertyChange("layerStructureChanged", false, true);
    }

    /**
     * Registered at the end of setWatch, so edits made by drag and drop, unlike the refill itself,
     * announce a structure change.
     */
    final class LayerListListener implements ListDataListener {

        @Override
        public void intervalAdded(ListDataEvent e) {
            fireLayerStructureChanged();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            fireLayerStructureChanged();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            fireLayerStructureChanged();
        }
    }

    /**
     * The fields carry state from createTransferable and importData to exportDone, which is why a
     * drop only works inside the same list.
     */
    final class LayerTransferHandler extends TransferHandler {

        private final DataFlavor layerFlavor;
        private Object[] draggedItems = null;
        private int[] draggedIndices = null;
        private int dropIndex = -1;
        private int insertedCount = 0;

        public LayerTransferHandler() {
            // This MIME type passes the selected objects by reference inside the running JVM.
            layerFlavor = new ActivationDataFlavor(
                    Object[].class,
                    "application/x-java-jvm-local-objectref",
                    "Array of items");
        }

        protected Transferable createTransferable(JComponent c) {
            JList list = (JList) c;
            // The selected indices are saved now because exportDone removes the originals at these
            // positions after the drop.
            draggedIndices = list.getSelectedIndices();
            draggedItems = list.getSelectedValues();
            return new DataHandler(draggedItems, layerFlavor.getMimeType());
        }

        public boolean canImport(TransferHandler.TransferSupport info) {
            if (info.isDrop() && info.isDataFlavorSupported(layerFlavor)) {
                return true;
            }
            return false;
        }

        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @SuppressWarnings("unchecked")
        public boolean importData(TransferHandler.TransferSupport info) {
            if (!canImport(info)) {
                return false;
            }
            JList target = (JList) info.getComponent();
            JList.DropLocation dl = (JList.DropLocation) info.getDropLocation();
            DefaultListModel model = (DefaultListModel) target.getModel();
            int index = dl.getIndex();
            int max = model.getSize();
            // A drop index outside 0 to size appends the items at the end.
            if (index < 0 || index > max) {
                index = max;
            }
            dropIndex = index;
            try {
                Object[] values = (Object[]) info.getTransferable().getTransferData(layerFlavor);
                insertedCount = values.length;
                // Items go to consecutive positions from the drop index and stay selected there.
                for (Object item : values) {
                    int insertIndex = index++;
                    model.add(insertIndex, item);
                    target.addSelectionInterval(insertIndex, insertIndex);
                }
                return true;
            } catch (UnsupportedFlavorException | IOException ex) {
                LogManager.logError(ex);
            }
            return false;
        }

        /**
         * Example: A B C D with A and B dragged to index 3 becomes A B C A B D after import; no
         * saved index is 3 or more, so removing 1 then 0 leaves C A B D. Dragging D to index 0
         * gives D A B C D; its index 3 shifts by 1 to 4 and removing it leaves D A B C.
         */
        @SuppressWarnings("unchecked")
        protected void exportDone(JComponent c, Transferable data, int action) {
            if ((action == MOVE) && (this.draggedIndices != null)) {
                JList source = (JList) c;
                DefaultListModel model = (DefaultListModel) source.getModel();
                if (insertedCount > 0) {
                    for (int i = 0; i < this.draggedIndices.length; ++i) {
                        if (this.draggedIndices[i] >= dropIndex) {
                            this.draggedIndices[i] = this.draggedIndices[i] + insertedCount;
                        }
                    }
                }
                // Removing from the highest index down keeps the lower indices still valid after
                // each removal.
                for (int i = this.draggedIndices.length - 1; i >= 0; --i) {
                    model.remove(this.draggedIndices[i]);
                }
                // The watch's layers take the order of the list, so the drawing and the saved
                // watch follow the move
                WatchData watch = (WatchData) source.getClientProperty("watch");
                watch.getWatch().setLayers(new ArrayList<>(Collections.list(model.elements())));
            }
            // The drag state is cleared even when the action was not a move, so the next drag
            // starts fresh.
            this.draggedIndices = null;
            this.insertedCount = 0;
            this.dropIndex = -1;
            fireLayerStructureChanged();
        }
    }
}
