/*
 * Swing panel that shows the rendered watch image beside a layer list and a property table, and
 * runs the editor's file and view commands on the watch currently loaded. Every open, reload or
 * new watch goes through loadWatch. It hands the WatchData to the layer list, the property table
 * and a fresh renderer, and subscribes applyChange to the watch's change events. From then on,
 * each edit fires an event that is re-rendered off the UI thread and shown in the image label.
 * Save, rename, export and import work on watch folders under the application's watches path. They
 * record the last opened or selected name in the model's parameters. Timers for widget and
 * launched-watch windows are kept in fields so stopTimers can halt them.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.desktopwatchmaker.DesktopWatchmaker;
import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchFiles;
import com.quabelix.desktopwatchmaker.model.WatchIO;
import com.quabelix.desktopwatchmaker.model.WatchInfo;
import com.quabelix.desktopwatchmaker.ui.renderers.WatchRenderer;
import com.quabelix.desktopwatchmaker.ui.utils.WatchInfoListPanel;
import com.quabelix.io.GenericFileFilter;
import com.quabelix.io.IOImage;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.GradientLabel;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Panel to view and edit a watch
 */
public final class WatchEditorPanel extends JPanel {

    private final Model model;
    /**
     * Replaced by loadWatch on every open, reload or create; the listeners below read this field
     * when they run, so they always act on the current watch.
     */
    private WatchData watchData;
    /**
     * Displays the rendered watch as its icon; single clicks on it are mapped to layers that carry
     * a tap action.
     */
    private JLabel imageLabel = new JLabel();
    /**
     * Rebuilt for each loaded watch; it renders both the on-screen image and the images used for
     * export and previews.
     */
    private WatchRenderer renderer;
    private LayerListPanel layerList;
    private LayerPropertyPanel propertyList = new LayerPropertyPanel();
    private JLabel authorLabel;
    private WatchActions watchActions;

    /**
     * Set the first time the credit message appears, so saving or reloading shows it at most once
     * per panel.
     */
    private boolean thanksShown;
    /**
     * Created only for a widget opened without a valid license key; held here so stopTimers can
     * cancel the pending close.
     */
    private Timer closeTimer;
    /**
     * Holds only the timer of the most recently launched watch window, and is cleared when that
     * window closes.
     */
    private Timer animationTimer;
    /**
     * Only the string "true" as the new value turns dim view on; any other value, including null,
     * turns it off.
     */
    private final PropertyChangeListener showDim = e -> watchData.getViewOptions().setDimView("true".equals(e.getNewValue()));

    /**
     * Builds the layout with the image on the left, the layer list and property table in a split
     * pane, and the author line at the bottom. It then opens the last watch or a fallback, and
     * wires up layer selection, image clicks and dropping watch files onto the main frame.
     */
    public WatchEditorPanel(Model model) {
        this.model = model;
        layerList = new LayerListPanel(model);
        imageLabel.setPreferredSize(new Dimension(512, 512));
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);
        watchActions = new WatchActions(this);
        setLayout(new BorderLayout());
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Layer list panel
        JScrollPane scrollPane = new JScrollPane(layerList.getLayerList());
        scrollPane.setPreferredSize(new Dimension(250, 512));
        splitPane.setLeftComponent(scrollPane);
        // Property table
        scrollPane = new JScrollPane(propertyList.getTable());
        scrollPane.setPreferredSize(new Dimension(250, 512));
        splitPane.setRightComponent(scrollPane);
        authorLabel = new JLabel();
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 2));
        bottomPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        bottomPanel.add(authorLabel);
        // The split pane is added with no constraint, so BorderLayout places it in the center and
        // it takes the remaining width.
        add(imageLabel, BorderLayout.WEST);
        add(splitPane);
        add(bottomPanel, BorderLayout.SOUTH);

        try {
            String watchName = model.getParam("LastOpenedWatch");
            // An empty or vanished LastOpenedWatch falls back to the folder named "Desktop Watch"
            // when present, otherwise to the first listed folder.
            if (watchName.isEmpty() || !Files.exists(DesktopWatchmaker.getWatchesPath().resolve(watchName))) {
                List<String> names = listWatchNames();
                if (names.contains("Desktop Watch")) {
                    watchName = "Desktop Watch";
                } else {
                    // With no watch folders at all, get(0) throws and the catch below reports the
                    // error.
                    watchName = names.get(0);
                }
            }
            // loadWatch assigns the field again itself; assigning here first keeps watchData set
            // even if loadWatch fails partway.
            watchData = WatchIO.loadWatchData(DesktopWatchmaker.getWatchesPath().resolve(watchName));
            loadWatch(watchData);
        } catch (Exception ex) {
            LogManager.showError(ex);
        }

        // Copies the selected layers into the view options and the property table, then fires an
        // event so the image is redrawn with the new selection.
        layerList.getLayerList().addListSelectionListener(e -> {
            List<Layer> layers = layerList.getLayerList().getSelectedValuesList();
            watchData.getViewOptions().setSelectedLayers(layers);
            propertyList.setLayers(layers);
            // Old and new values differ, so PropertyChangeSupport always delivers the event; the
            // listener added in loadWatch passes the name to applyChange.
            watchData.getViewOptions().getWatchChanges().firePropertyChange("layerSelectionChanged", false, true);
        });
        EventUtils.onSingleClick(imageLabel, e -> {
            Point point = ((MouseEvent) e).getPoint();
            // The icon is centered vertically, so the click is shifted up by half the gap; a
            // 600-pixel-high label with a 512-pixel icon gives -(88)/2 = -44.
            point.translate(0, -(imageLabel.getSize().height - imageLabel.getIcon().getIconHeight()) / 2);
            // A null result means no layer with a tap action lies under the point, and the click
            // does nothing.
            Layer actionLayer = renderer.getTapActionLayer(point);
            if (actionLayer != null) {
                // The layer's tap action is run as a Lua expression, and then a full repaint shows
                // whatever it changed.
                watchData.getViewOptions().getLuaScript().eval(actionLayer.getTapAction());
                watchData.getViewOptions().getWatchChanges().firePropertyChange("fullRepaint", false, true);
            }
        });
        // Files with the .watch extension dropped on the main frame are handed to importWatchFile
        // one at a time.
        TransferHandler transferHandler = TransferableUtils.createFileTransferHandler(o -> importWatchFile((File) o), true, new String[]{".watch"});
        this.model.getApp().getMainFrame().setTransferHandler(transferHandler);
    }

    /**
     * Set up the watch
     */
    private void loadWatch(WatchData watchData) {
        // The field is set first because clearing the selection below can fire the selection
        // listener, which writes the empty selection into this.watchData.
        this.watchData = watchData;
        propertyList.setWatchData(watchData);
        layerList.setWatch(watchData);
        layerList.getLayerList().clearSelection();
        // Each watch gets its own renderer, built from the newly loaded data.
        renderer = new WatchRenderer(watchData);
        // Only watches wider than 512 pixels resize the label, for example an 800x800 watch sets
        // it to 800x800; narrower ones keep the label's current size.
        if (watchData.getInfo().getWidth() > 512) {
            Dimension dm = new Dimension(watchData.getInfo().getWidth(), watchData.getInfo().getHeight());
            imageLabel.setPreferredSize(dm);
            imageLabel.setSize(dm);
        }
        // The one listener of the panel sets the dim flag on whatever watch is current at that
        // moment; it is taken off before it is added, so a reload does not register it again.
        model.getChangeListener().removePropertyChangeListener("ShowDim", showDim);
        model.getChangeListener().addPropertyChangeListener("ShowDim", showDim);
        // Every change event of this watch is forwarded by name to applyChange, which picks the
        // resize, reload or render path.
        watchData.getViewOptions().getWatchChanges().addPropertyChangeListener(evt -> applyChange(evt.getPropertyName()));
        // Renders the first image of the newly loaded watch.
        applyChange("fullRepaint");
        // A watch without an author shows "Author: Unknown".
        String name = watchData.getWatch().getAuthor() == null ? "Unknown" : watchData.getWatch().getAuthor();
        authorLabel.setText("Author: " + name);
    }

    /**
     * Open the current watch in a widget window
     *
     * @return false if the registration dialog was cancelled
     */
    public final boolean openWidget() {
        // The stored key is checked first; only when it is missing or invalid is the registration
        // dialog shown.
        LicenseManager licenseManager = LicenseManager.getLicenseManager(model);
        String licenceKey = model.getParam("Application.LicenseKey");
        boolean valid = licenceKey != null && licenseManager.isLicenseKeyValid(licenceKey);
        if (!valid) {
            RegisterPanel registerPanel = new RegisterPanel(model);
            boolean confirmed = WindowUtils.showDialog(model, registerPanel);
            if (!confirmed) {
                return false;
            }
            // The widget still opens after the dialog is confirmed, but if the entered key is not
            // valid it gets the one-minute close timer below.
            valid = licenseManager.isLicenseKeyValid(registerPanel.getKey());
        }
        // Stored as a parameter before the widget panel is created, so the new widget reads
        // crop-circle mode from the model.
        model.setParam("CropCircle", "true");
        WatchWidgetPanel panel = new WatchWidgetPanel(model);
        String title = watchData.getWatch().getName();
        panel.loadWatch(watchData.getLocation().toString());
        panel.putClientProperty("Window.Title", title);
        panel.putClientProperty("Window.Modal", false);
        panel.putClientProperty("Window.Transparent", true);
        // These window defaults apply only when the user has no saved value for the matching
        // widget parameter.
        if (StringUtils.isBlank(model.getParam("WatchWidget.Window.AlwaysOnTop"))) {
            panel.putClientProperty("Window.AlwaysOnTop", true);
        }
        if (StringUtils.isBlank(model.getParam("WatchWidget.Window.Transparency"))) {
            panel.putClientProperty("Window.Transparency", 20);
        }
        // The widget window starts at 128 by 128 pixels.
        panel.putClientProperty("Window.Size", "128_128");
        panel.putClientProperty("Window.OKCancelButtons", false);
        WindowUtils.showDialog(model, panel);
        // Only the timer created by the most recent unlicensed widget is kept in closeTimer; it
        // stops the widget's animation before disposing its window.
        if (!valid) {
            closeTimer = new Timer(60 * 1000, e -> {
                panel.stopAnimation();
                Window window = SwingUtilities.windowForComponent(panel);
                if (window != null) {
                    window.dispose();
                }
            });
            closeTimer.setRepeats(false); // Close the unlicensed widget after one minute
            closeTimer.start();
        }
        return true;
    }

    /**
     * Regenerate the image
     *
     * @param viewChange the event source to compute the change
     * @return true if the action was done
     */
    public final boolean applyChange(String viewChange) {
        try {
            // The label is resized to the watch's new dimensions, and the code then falls through
            // to the render branch, so "dimensionChanged" both resizes and redraws.
            if (viewChange.equals("dimensionChanged")) {
                invalidate();
                Dimension dm = new Dimension(watchData.getInfo().getWidth(), watchData.getInfo().getHeight());
                imageLabel.setPreferredSize(dm);
                imageLabel.setSize(dm);
                revalidate();
                repaint();
            }
            // "fileChanged" reloads the whole watch from disk instead of rendering, because the
            // loaded data itself is stale.
            if (viewChange.equals("fileChanged")) {
                reloadWatch();
            } else {
                // Rendering runs off the event thread, and the resulting image is set as the label
                // icon in the completion callback; the true result only means the job was started.
                AsyncUIUtils.processInBackground(() -> renderer.createWatchImage(viewChange),
                        image -> imageLabel.setIcon(new ImageIcon(image)));
            }
            return true;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Reload
     *
     * @return true if the action was done
     */
    public final boolean reloadWatch() {
        try {
            // The credit notice is shown before the reload, on the first reload or save only.
            showCreditMessage();
            // The watch is read again from its current folder, so in-memory edits are replaced by
            // what is on disk.
            loadWatch(WatchIO.loadWatchData(watchData.getLocation()));
            return true;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Watch the file changes
     *
     * @return true if the action was done
     */
    public final boolean watchFileChanges() {
        // Registration is delegated to WatchIO, and the method reports success without checking a
        // result.
        WatchIO.listenForFileChange(watchData);
        return true;
    }

    /**
     * Let the user pick a watch and open it
     *
     * @return true if a watch was picked
     */
    public final boolean openWatchFromDialog() {
        // A null result means the dialog closed without a selection.
        String selectedWatch = pickWatchName(this);
        if (selectedWatch != null) {
            openWatchByName(selectedWatch);
        }
        // True whenever a name was picked, even if openWatchByName then kept the current watch
        // after a cancelled save prompt.
        return selectedWatch != null;
    }

    /**
     * Show a dialog to pick one of the available watches
     */
    private String pickWatchName(JComponent owner) {
        // Builds one WatchInfo per watch folder for the picker list.
        WatchInfoListPanel selectWatch = new WatchInfoListPanel();
        Path watchesPath = DesktopWatchmaker.getWatchesPath();
        List<String> names = listWatchNames();
        for (String watchName : names) {
            WatchInfo info = new WatchInfo();
            info.setName(watchName);
            try {
                Path watchPath = watchesPath.resolve(watchName);
                Path previewImage = watchPath.resolve("preview.jpg");
                // The preview link is set whether or not preview.jpg exists.
                info.setImageLink(previewImage.toUri().toURL().toString());
                // Failures reading the path or timestamp leave that entry with only its name, and
                // it is still listed.
                info.setFileTimestamp(Files.getLastModifiedTime(watchPath).toMillis());
            } catch (Exception ex) {
                // Ignore
            }
            ((DefaultListModel<WatchInfo>) selectWatch.getList().getModel()).addElement(info);
        }
        // The list panel gets its item actions from WatchActions, built for this list.
        selectWatch.setActions(watchActions.createListActions(selectWatch));
        JDialog popup = new JDialog((JFrame) SwingUtilities.getWindowAncestor(owner), "Select Watch", true);
        // Choosing any item closes the modal dialog at once, which unblocks setVisible below.
        selectWatch.getList().addListSelectionListener(e -> popup.dispose());
        popup.getContentPane().add(selectWatch);
        popup.pack();
        // Blocks here until the dialog is closed, either by a selection or by the window's close
        // button.
        popup.setVisible(true);
        // Closing the dialog without choosing leaves the selection empty and returns null.
        if (selectWatch.getSelectedItems().isEmpty()) {
            return null;
        } else {
            return selectWatch.getSelectedItems().get(0).getName();
        }
    }

    /**
     * Open the watch with the given name
     */
    private void openWatchByName(String watchName) {
        try {
            // Unsaved changes prompt the user first. Choosing No drops them, and Cancel or closing
            // the prompt keeps the current watch open.
            if (watchData.getViewOptions().isModified()) {
                // Yes saves the current watch before switching; the result is compared against the
                // YES and NO constants.
                int confirmation = JOptionPane.showConfirmDialog(this, "Save current watch?", "Save watch",
                        JOptionPane.YES_NO_CANCEL_OPTION);
                if (confirmation == JOptionPane.YES_OPTION) {
                    WatchIO.saveWatchData(watchData);
                } else if (confirmation != JOptionPane.NO_OPTION) {
                    return; // Don't open the new watch
                }
            }
            // The name is resolved under the watches folder, and loadWatch replaces the panel's
            // watch with the one read from it.
            Path watchPath = DesktopWatchmaker.getWatchesPath().resolve(watchName);
            loadWatch(WatchIO.loadWatchData(watchPath));
            // Change window title (MainFrame)
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window != null && window instanceof JFrame) {
                ((JFrame) window).setTitle(watchName + " watch - The Desktop Watchmaker");
            }
            // Remembered so the constructor reopens this watch on the next start.
            model.setParam("LastOpenedWatch", watchName);
        } catch (Exception ex) {
            LogManager.showError(ex);
        }
    }

    /**
     * Save current watch in working folder
     *
     * @return true if the action was done
     */
    public final boolean saveWatch() {
        try {
            // The features string is recomputed from the layers on every save, joined by commas,
            // for example "date,battery".
            List<String> features = WatchIO.getFeatureFromLayers(watchData.getWatch());
            watchData.getWatch().setFeatures(String.join(",", features));
            String desc = watchData.getWatch().getDescription();
            // A description of "My dial" becomes "My dial" followed by a new line and the credit
            // sentence; descriptions already mentioning the tool in any letter case are left as
            // they are.
            if (!desc.toLowerCase().contains("the desktop watchmaker")) {
                watchData.getWatch().setDescription(desc + "\nCreated with the help of The Desktop Watchmaker.");
            }
            showCreditMessage();
            // The modified flag is cleared only after the write succeeds; an exception leaves it
            // set and reports the error.
            WatchIO.saveWatch(watchData.getWatch(), watchData.getLocation());
            watchData.getViewOptions().setModified(false);
            return true;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Shows the posting reminder once, the first time it is called on this panel.
     */
    private void showCreditMessage() {
        if (!thanksShown) {
            thanksShown = true;
            JOptionPane.showMessageDialog(this, "<html><body>Don't forget to mention<br><i>Created with the help of The Desktop Watchmaker.</i><br>when posting your watch.", "Thanks for using", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Save as new watch name
     *
     * @return true if the action was done
     */
    public final boolean saveWatchAs() {
        return saveOrRename("Save as", false);
    }

    /**
     * Rename current opened watch
     *
     * @return true if the action was done
     */
    public final boolean renameWatch() {
        return saveOrRename("Rename", true);
    }

    private boolean saveOrRename(String title, boolean rename) {
        try {
            Object input = JOptionPane.showInputDialog(this, "Watch name",
                    title, JOptionPane.QUESTION_MESSAGE, null, null, watchData.getWatch().getName());
            // A cancelled dialog gives null, which String.valueOf turns into "null"; the input !=
            // null test below stops that from being used as a name.
            String value = String.valueOf(input);
            Path oldPath = watchData.getLocation();
            // The new folder sits beside the current one, named after the entered text.
            Path newPath = oldPath.getParent().resolve(value);
            // Nothing happens and false is returned when the name is empty, unchanged, or already
            // used by an existing folder; for example, entering the current name returns false.
            if (input != null && !value.isEmpty() && !value.equals(watchData.getWatch().getName()) && !Files.exists(newPath)) {
                watchData.getWatch().setName(value);
                watchData.getInfo().setName(value);
                // Names and the modified flag are updated first, so the save below writes the new
                // name and leaves the watch marked as saved.
                watchData.getViewOptions().setModified(false);
                if (rename) {
                    // Rename saves in place and then moves the whole folder, after which the
                    // location points at the moved folder.
                    WatchIO.saveWatchData(watchData); // Save it in its original location
                    Files.move(oldPath, newPath);
                    watchData.setLocation(newPath);
                } else {
                    // Save as copies the folder first, then redirects the location and saves, so
                    // the current in-memory state lands only in the copy.
                    WatchFiles.copyDirectoryEntries(oldPath, newPath, true);
                    watchData.setLocation(newPath);
                    WatchIO.saveWatchData(watchData);
                }
                // Change window title (MainFrame)
                Window window = SwingUtilities.getWindowAncestor(this);
                if (window != null && window instanceof JFrame) {
                    ((JFrame) window).setTitle(value + " watch - The Desktop Watchmaker");
                }
                // The new name becomes the watch reopened at next start.
                model.setParam("LastOpenedWatch", value);
                return true;
            }
            return false;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Export image of current watch
     *
     * @return true if the action was done
     */
    public final boolean exportImage() {
        try {
            // The save dialog opens in the watch's own folder, with JPEG as the preselected filter
            // and PNG as an alternative.
            JFileChooser jfc = new JFileChooser(watchData.getLocation().toFile());
            FileFilter jpegFilter = new GenericFileFilter("JPEG Image", new String[]{"jpg", "jpeg"});
            jfc.setFileFilter(jpegFilter);
            jfc.addChoosableFileFilter(new GenericFileFilter("PNG Image", new String[]{"png"}));
            int answer = jfc.showSaveDialog(this);
            File selectedFile = jfc.getSelectedFile();
            if (answer != JFileChooser.APPROVE_OPTION || selectedFile == null) {
                return false;
            }
            // When one of the two filters is active, it is given the chosen file and may return a
            // different file, which is used from here on.
            if (jfc.getFileFilter() instanceof GenericFileFilter) {
                GenericFileFilter gff = (GenericFileFilter) jfc.getFileFilter();
                selectedFile = gff.fileWithExtension(selectedFile);
            }
            // The format is decided by the final file name: a .png name takes the PNG path, and
            // any other name is written as JPEG.
            if (selectedFile.getName().toLowerCase().endsWith(".png")) {
                // A PNG export is re-rendered with a transparent background and cropped to a
                // circle. The view options are set back afterwards, which redraws the view.
                boolean transparent = watchData.getViewOptions().isTransparentBackground();
                boolean cropCircle = watchData.getViewOptions().isCropCircle();
                watchData.getViewOptions().setTransparentBackground(true);
                watchData.getViewOptions().setCropCircle(true);
                try {
                    BufferedImage watchImage = renderer.createWatchImage("fullRepaint");
                    IOImage.saveImage(model, watchImage, selectedFile);
                } finally {
                    watchData.getViewOptions().setTransparentBackground(transparent);
                    watchData.getViewOptions().setCropCircle(cropCircle);
                }
            } else {
                // Writes the last rendered on-screen image rather than rendering a new one.
                ImageIO.write(renderer.getWatchImage(), "jpg", selectedFile);
            }
            return true;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Save the preview image in the watch folder
     */
    private boolean savePreviewImage() {
        try {
            // The preview is always written as preview.jpg inside the watch folder, from the last
            // rendered image.
            File selectedFile = watchData.getLocation().resolve("preview.jpg").toFile();
            ImageIO.write(renderer.getWatchImage(), "jpg", selectedFile);
            return true;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Export current watch as watch file
     *
     * @return true if the action was done
     */
    public final boolean exportWatch() {
        try {
            // The save dialog is offered a default file named after the watch, inside its folder.
            Path path = watchData.getLocation().resolve(watchData.getWatch().getName() + ".watch");
            File file = JFileChooserUtils.showSaveDialog(model, new String[]{"watch"}, "Watch files",
                    path.toFile());
            if (file == null) {
                return false;
            }
            // Unsaved edits are saved first, so the exported file matches the editor.
            if (watchData.getViewOptions().isModified()) {
                saveWatch(); // Avoid having changes not saved
            }
            // A preview is generated only when the folder lacks one; an existing preview is kept.
            if (!Files.exists(watchData.getLocation().resolve("preview.jpg"))) {
                savePreviewImage();
            }
            // Builds the .watch file at the chosen path from the watch's data and location.
            WatchIO.createWatch(watchData, file.toPath());
            return true;
        } catch (IOException ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Ask the user to choose one of the available watches
     */
    public static String chooseWatch(JComponent parent) {
        // Lists every watch folder and preselects the one chosen last time, read from the
        // application's first model.
        String name = (String) JOptionPane.showInputDialog(parent, "Choose watch", "Choose watch",
                JOptionPane.QUESTION_MESSAGE, null, listWatchNames().toArray(new String[0]),
                Model.FIRST_MODEL.getParam("LastSelectedWatch"));
        if (name != null) {
            // A cancelled dialog returns null and leaves the stored choice unchanged.
            Model.FIRST_MODEL.setParam("LastSelectedWatch", name);
        }
        return name;
    }

    /**
     * Get available list of watches
     */
    public static DefaultListModel<WatchInfo> watchListModel() {
        // Builds list entries for all watch folders, each with its name, preview link and folder
        // timestamp.
        DefaultListModel<WatchInfo> model = new DefaultListModel<>();
        Path watchesPath = DesktopWatchmaker.getWatchesPath();
        List<String> watchNames = listWatchNames();
        for (String watchName : watchNames) {
            WatchInfo info = new WatchInfo();
            info.setName(watchName);
            try {
                Path previewImage = watchesPath.resolve(watchName).resolve("preview.jpg");
                // The preview link is set only when preview.jpg exists, so entries without a
                // preview carry no image link.
                if (Files.exists(previewImage)) {
                    info.setImageLink(previewImage.toUri().toURL().toString());
                }
                info.setFileTimestamp(Files.getLastModifiedTime(watchesPath.resolve(watchName)).toMillis());
            } catch (Exception ex) {
                // Each error is shown, and the entry is still added with whatever fields were set
                // before the failure.
                LogManager.showError(ex);
            }
            model.addElement(info);
        }
        return model;
    }

    private static List<String> listWatchNames() {
        // Stays empty when listing fails, so callers get an empty list after the error is shown.
        List<String> names = new ArrayList<>();
        try {
            names = WatchFiles.listDirectoryNames(DesktopWatchmaker.getWatchesPath());
        } catch (IOException ex) {
            LogManager.showError(ex);
        }
        return names;
    }

    /**
     * Create a new watch
     *
     * @return true if the action was done
     */
    public final boolean createWatch() {
        String watchName = JOptionPane.showInputDialog(null, "", "New watch name", JOptionPane.QUESTION_MESSAGE);
        // An empty or cancelled name does nothing and returns false.
        if (watchName != null && !watchName.isEmpty()) {
            Path watch = DesktopWatchmaker.getWatchesPath().resolve(watchName);
            // An existing folder of that name is never overwritten; the user is told instead.
            if (!Files.exists(watch)) {
                try {
                    WatchIO.newWatch(watch);
                    // Opening goes through openWatchByName, which may first ask to save the
                    // current watch.
                    openWatchByName(watchName);
                    return true;
                } catch (Exception ex) {
                    LogManager.showError(ex);
                    return false;
                }
            } else {
                JOptionPane.showMessageDialog(null, "A watch with this name already exists.");
            }
        }
        return false;
    }

    /**
     * Import selected watches
     *
     * @return true if the action was done
     */
    public final boolean importWatches() {
        // The chooser allows several .watch files and shows a preview panel; a null result means
        // it was cancelled.
        JFileChooser jfc = JFileChooserUtils.showFileChooser(model, true, true, new String[]{"watch"},
                "Watch files", null, new WatchPreviewPanel());
        if (jfc != null) {
            File[] files = jfc.getSelectedFiles();
            boolean importDone = false;
            for (File file : files) {
                // The non-short-circuit |= imports every file even after one succeeds; with three
                // files where only the second fails, importDone ends up true.
                importDone |= importWatchFile(file);
            }
            if (importDone) {
                // After at least one import, the user picks which watch to open.
                return openWatchFromDialog();
            }
        }
        return false;
    }

    /**
     * Import watch using file
     *
     * @param file the file to transfer
     * @return true if import has been done
     */
    public final boolean importWatchFile(File file) {
        String name;
        try {
            // An IllegalArgumentException carries a message meant for the user and is shown as is;
            // any other failure goes to the error log dialog.
            name = WatchIO.extractWatchName(file.toPath());
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Failed to load " + file.getName(), JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
        Path watchesPath = DesktopWatchmaker.getWatchesPath();
        Path watch = watchesPath.resolve(name);
        // Rejects names that resolve outside the watches folder or to the folder itself.
        if (!isInsideFolder(watchesPath, watch)) {
            JOptionPane.showMessageDialog(this, "Invalid watch name: " + name, "Failed to load " + file.getName(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (Files.exists(watch)) {
            int confirmation = JOptionPane.showConfirmDialog(this,
                    "A watch with this name (\"" + name + "\") already exists. Overwrite?",
                    "Overwrite watch?", JOptionPane.YES_NO_OPTION);
            // Only an explicit Yes overwrites. Closing the dialog returns CLOSED_OPTION and skips
            // the import, as No does.
            if (confirmation != JOptionPane.YES_OPTION) {
                return false; // ignore this watch
            }
        }
        // The name is stored before the import runs, so it is kept as the last selection even if
        // the import then fails.
        model.setParam("LastSelectedWatch", name);
        WatchInfo info = new WatchInfo();
        info.setName(name);
        try {
            // The import writes into the watches folder under the name carried by the WatchInfo.
            WatchIO.importWatch(file.toPath(), DesktopWatchmaker.getWatchesPath(), info);
            return true;
        } catch (Exception ex) {
            LogManager.showError(ex);
            return false;
        }
    }

    /**
     * Both paths are made absolute and normalized first, so ".." segments are resolved before the
     * comparison.
     */
    private static boolean isInsideFolder(Path folder, Path target) {
        Path base = folder.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        // With folder /w, target /w/../x normalizes to /x and fails startsWith; target /w/. equals
        // the base and is also refused; /w/Dial passes.
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    /**
     * Import watch using URL
     *
     * @return true if the action was done
     */
    public final boolean importWatchFromUrl() {
        String url = JOptionPane.showInputDialog(null, "", "Import watch from URL", JOptionPane.QUESTION_MESSAGE);
        // A cancelled dialog returns null and nothing happens.
        if (url != null) {
            try {
                // The download goes to a local file, which is imported and then deleted whatever
                // the import decided.
                File file = WatchFiles.downloadWatch(model, url);
                importWatchFile(file);
                file.delete();
                // The picker opens and true is returned even when the import was declined or
                // failed.
                openWatchFromDialog();
                return true;
            } catch (Exception ex) {
                LogManager.showError(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Show only the selected layers
     *
     * @return true if the action was done
     */
    public final boolean showOnlySelectedLayers() {
        // Only the flag changes; showing the effect depends on the view options' own change
        // handling.
        watchData.getViewOptions().setShowOnlySelectedLayers(true);
        return true;
    }

    /**
     * Reset the dim and layer view options to default
     *
     * @return true if the action was done
     */
    public final boolean resetViewOptions() {
        // Clears dim view and both layer filters together.
        watchData.getViewOptions().setDimView(false);
        watchData.getViewOptions().setShowOnlySelectedLayers(false);
        watchData.getViewOptions().setHideSelectedLayers(false);
        return true;
    }

    /**
     * Hide the selected layers
     *
     * @return true if the action was done
     */
    public final boolean hideSelectedLayers() {
        // Sets the hide flag without touching the show-only flag; resetViewOptions clears both.
        watchData.getViewOptions().setHideSelectedLayers(true);
        return true;
    }

    /**
     * Show last script errors
     *
     * @return true if the action was done
     */
    public final boolean showScriptErrors() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        // The dialog shows the Lua script's last recorded errors in a read-only area, 8 rows by 80
        // columns, wrapping at word boundaries.
        panel.setName("ScriptErrors");
        panel.putClientProperty("Window.Title", "Script errors");
        panel.putClientProperty("Window.OKCancelButtons", false);
        panel.add(new JLabel("Script errors:"), BorderLayout.NORTH);
        String errors = watchData.getViewOptions().getLuaScript().getErrors();
        JTextArea textArea = new JTextArea(errors, 8, 80);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        WindowUtils.showDialog(model, panel);
        return true;
    }

    /**
     * Show the watch running with the current time, updated every second
     *
     * @return true if the action was done
     */
    public final boolean launchWatch() {
        GradientLabel label = new GradientLabel();
        // The window is non-modal, so showDialog returns at once and the timer below can start
        // updating the label.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setName("LaunchedWatch");
        panel.add(label, BorderLayout.CENTER);
        panel.putClientProperty("Window.Title", watchData.getWatch().getName());
        panel.putClientProperty("Window.Modal", false);
        panel.putClientProperty("Window.OKCancelButtons", false);
        WindowUtils.showDialog(model, panel);
        // Each tick moves the view's time values to the current time and renders a "timeChanged"
        // frame into the label.
        Timer timer = new Timer(1000, e -> {
            watchData.getViewOptions().changeDefaultValues(LocalDateTime.now());
            try {
                // A failing frame is skipped so the timer keeps running and the next second tries
                // again.
                BufferedImage image = renderer.createWatchImage("timeChanged");
                label.setIcon(new ImageIcon(image));
            } catch (Exception ex) {
                // Ignore gracefully
            }
        });
        // Zero initial delay draws the first frame immediately instead of after one second.
        timer.setInitialDelay(0);
        timer.start();
        // Replaces any earlier timer in the field; stopTimers acts on this latest one.
        animationTimer = timer;
        // The listener is attached to the dialog window that now holds the panel.
        SwingUtilities.windowForComponent(panel).addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                // Closing the window stops its own timer, and clears the field when that timer is
                // the last one launched, so stopTimers will not touch a finished timer.
                timer.stop();
                if (animationTimer == timer) {
                    animationTimer = null;
                }
            }
        });
        return true;
    }

    /**
     * Stops the current animation timer and any pending widget close timer.
     */
    public final void stopTimers() {
        if (animationTimer != null) {
            animationTimer.stop();
        }
        if (closeTimer != null) {
            closeTimer.stop();
        }
    }

    public final WatchData getWatchData() {
        return watchData;
    }

    public final LayerListPanel getLayerList() {
        return layerList;
    }

    public final Model getModel() {
        return model;
    }
}
