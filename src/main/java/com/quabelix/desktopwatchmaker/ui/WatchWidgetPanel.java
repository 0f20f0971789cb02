/*
 * Shows a live watch face in a label, redrawn once a second from a watch file on disk. The
 * constructor picks the file: the "File" argument first, then the saved "WidgetWatch" setting, and
 * otherwise a default watch copied from a bundled resource. It then builds the popup menu,
 * keyboard shortcuts and drag-and-drop, which all end in loadWatch. loadWatch replaces the shared
 * watchData and renderer and restarts the single timer, whose tick renders the current time into
 * the label icon. That icon is what the clipboard copy reads.
 */
package com.quabelix.desktopwatchmaker.ui;

import com.quabelix.actions.PropertyAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.desktopwatchmaker.DesktopWatchmakerWidget;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchIO;
import com.quabelix.desktopwatchmaker.ui.renderers.WatchRenderer;
import com.quabelix.io.GenericFileFilter;
import com.quabelix.io.IOUtils;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.components.GradientLabel;
import com.quabelix.ui.components.PopupMenu;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class WatchWidgetPanel extends JPanel {

   /**
    * Read by the popup actions, settings lookups and dialogs for the life of the panel.
    */
   private Model model;
   private GradientLabel label;
   /**
    * Replaced on each successful loadWatch and read by the crop listener and cycleWatch, so both
    * always act on the watch loaded last.
    */
   private WatchData watchData;
   private WatchRenderer renderer;
   /**
    * At most one timer drives the label, because loadWatch stops the old one before it starts a
    * new one.
    */
   private Timer timer;

   /**
    * Create a widget for the given model
    *
    * @param model the model
    */
   public WatchWidgetPanel(Model model) {
      this.model = model;
      setLayout(new BorderLayout());
      label = new GradientLabel();
      FontUtils.makeBold(label);
      FontUtils.resizeFont(label, 2.0f);
      add(label, BorderLayout.CENTER);
      String watchFile = model.getArguments().getParam("File");
      if (watchFile.isEmpty()) {
         // Use model instead of arguments
         watchFile = model.getParam("WidgetWatch");
      }
      // A path whose existence cannot be determined is still tried, because only a definite "does
      // not exist" from Files.notExists rejects it.
      if (!watchFile.isEmpty() && !Files.notExists(Paths.get(watchFile))) {
         loadWatch(watchFile);
      } else {
         File parent;
         if (model.getBoolParam("Portable")) {
            parent = IOUtils.getAppDirectory();
         } else {
            parent = new File(System.getProperty("user.home"));
         }
         // In portable mode the default lives under the application directory, so settings and
         // watches stay with the program, otherwise under the user's home folder.
         Path defaultWatch = parent.toPath().resolve("My Watches").resolve("Desktop Watch Widget.watch");
         if (Files.notExists(defaultWatch)) {
            try (InputStream in = DesktopWatchmakerWidget.class.getResourceAsStream("/Desktop Watch Widget.watch")) {
               IOUtils.copyStream(in, defaultWatch.toFile(), true);
            } catch (IOException ex) {
               LogManager.logError(ex);
               // If the copy fails the user picks a file; the default path is loaded only when
               // no watch was picked, and may show "not found".
               chooseWatch();
            }
         }
         // watchData is set here only if chooseWatch above loaded a file, so a picked watch is not
         // replaced by the default path.
         if (watchData == null) {
            loadWatch(defaultWatch.toString());
         }
         // This hint is overwritten below whenever ShowMenuTooltip is still true.
         label.setToolTipText("Right click for the menu");
      }
      // The listener reads the field, so it always affects the watch loaded
      // last, not the one loaded at construction; with no watch shown, loadWatch reads the
      // setting later.
      model.getChangeListener().addPropertyChangeListener("CropCircle", evt -> {
         String value = (String) evt.getNewValue();
         if (watchData != null) {
            watchData.getViewOptions().setCropCircle("true".equals(value));
         }
      });
      // Dropped files are limited to the ".watch" extension and are loaded directly, but unlike
      // chooseWatch the drop does not store the path in "WidgetWatch".
      setTransferHandler(TransferableUtils.createFileTransferHandler(file -> {
         loadWatch(((File) file).getAbsolutePath());
      }, false, new String[]{".watch"}));
      Node actions = new Node("WatchActions");
      actions.addElement(new QuickAction(model, "LoadWatch", this::chooseWatch));
      actions.addElement(new QuickAction(model, "NextWatch", this::nextWatch));
      actions.addElement(new QuickAction(model, "PreviousWatch", this::previousWatch));
      actions.addElement(new PropertyAction(model, "CropCircle"));
      actions.addElement(new QuickAction(model, "CopyToClipboard", this::copyImageToClipboard));
      // Run as the standalone widget app, the menu gets the app-wide Help, About, Settings and
      // Exit actions, and Exit only outside an applet. When embedded, the panel is named
      // "WatchWidget" and gets its own close action instead.
      if (model.getApp().getName().equals("DesktopWatchmakerWidget")) {
         actions.addElement(null);
         actions.addElement(model.getActionContext().getAction("Help"));
         actions.addElement(model.getActionContext().getAction("About"));
         actions.addElement(model.getActionContext().getAction("Settings"));
         if (!model.getApp().isApplet()) {
            actions.addElement(model.getActionContext().getAction("Exit"));
         }
      } else {
         setName("WatchWidget");
         actions.addElement(new QuickAction(model, "CloseWidget", this::closeWidget));
      }
      if (model.getBoolParam("ShowMenuTooltip", true)) {
         label.setToolTipText(model.getRscString("MenuTooltip.text"));
      }
      // The popup menu is attached to the label, not to the panel, so right clicks must land on
      // the watch image.
      new PopupMenu(model, label, actions);
      // The first popup trigger removes the hint and saves ShowMenuTooltip as false, so the check
      // above skips the tooltip on later starts.
      EventUtils.onPopupTrigger(label, e -> {
         label.setToolTipText(null);
         model.setParam("ShowMenuTooltip", "false");
      });
      if (model.getApp().getName().equals("DesktopWatchmakerWidget")) {
         EventUtils.addShortcuts(model, label, 2, new String[]{"LoadWatch", "NextWatch", "PreviousWatch", "CopyToClipboard", "Exit"});
      }
      // The size key is built from the panel name set above, so the standalone and embedded cases
      // look up different saved sizes. With none saved, the label starts at 64 by 64.
      if (model.getParam(StringUtils.appendNotEmpty(getName(), ".") + "Window.Size").isEmpty()) {
         label.setSize(64, 64);
      }
   }

   /**
    * The choice is saved to "WidgetWatch" before loading, so even a file that then fails to load
    * is remembered for the next start. Returns false when the dialog is cancelled.
    */
   public final boolean chooseWatch() {
      JFileChooser chooser = JFileChooserUtils.showFileChooser(model, true, false, new String[]{"watch"}, "Watch files", null, new WatchPreviewPanel());
      if (chooser != null) {
         String file = chooser.getSelectedFile().getAbsolutePath();
         model.setParam("WidgetWatch", file);
         return loadWatch(file);
      }
      return false;
   }

   public final boolean nextWatch() {
      return cycleWatch(true);
   }

   public final boolean previousWatch() {
      return cycleWatch(false);
   }

   /**
    * Steps through the ".watch" files in the current watch's folder, sorted by name, and skips
    * protected ones; it stops at either end without wrapping. For example, with a, b, c and d
    * where c is protected, next from b loads d, and next from d returns false.
    */
   private boolean cycleWatch(boolean next) {
      String file = watchData == null ? "" : watchData.getLocation().toAbsolutePath().toString();
      // The cycle starts from the watch shown; nothing to cycle from when none is shown or its
      // file is gone.
      if (file.isEmpty()) {
         return false;
      }
      File watchFile = new File(file);
      if (!watchFile.exists()) {
         return false;
      }
      File folder = watchFile.getParentFile();
      File[] files = folder.listFiles(new GenericFileFilter(false, "Watch Faces", new String[]{"watch"}));
      Arrays.sort(files, Comparator.comparing(File::getName));
      // Is -1 if the current file is missing from the listing; then "next" starts at the first
      // file, and "previous" starts at -2, so the loop never runs.
      int fileIndex = Arrays.asList(files).indexOf(watchFile);
      int indexIncr = next ? 1 : -1;
      for (int i = fileIndex + indexIncr; i >= 0 && i < files.length; i += indexIncr) {
         Path folderFile = files[i].toPath();
         if (!WatchIO.isProtected(folderFile)) {
            // Not protected, load it
            String newFile = files[i].getAbsolutePath();
            loadWatch(newFile);
            model.setParam("WidgetWatch", newFile);
            return true;
         }
      }
      return false;
   }

   /**
    * The argument may name a watch folder or a single watch file, and the right loader is chosen
    * below. On success the old timer is replaced and the first frame is drawn at once; on failure
    * false is returned.
    */
   public final boolean loadWatch(String folderPath) {
      Path folderFile = Paths.get(folderPath);
      try {
         if (!Files.exists(folderFile)) {
            // The label text and tooltip explain the missing file; watchData and the running timer
            // are left as they were.
            label.setText(folderFile.getFileName() + " not found");
            label.setToolTipText(folderFile + " does not exist, use control+O to open a file");
            label.setIcon(null);
            return false;
         }
         watchData = Files.isDirectory(folderFile) ? WatchIO.loadWatchData(folderFile) : WatchIO.loadWatchDataFromFile(folderFile);
         // The background is made transparent so the widget shows only the face; cropping follows
         // the saved "CropCircle" setting read at load time.
         watchData.getViewOptions().setTransparentBackground(true);
         watchData.getViewOptions().setCropCircle(model.getBoolParam("CropCircle"));
         renderer = new WatchRenderer(watchData);
         label.setText(null);
         ActionListener updateListener = e -> {
            LocalDateTime now = LocalDateTime.now();
            BufferedImage image = renderWatchImage(now);
            if (image != null) {
               label.setIcon(new ImageIcon(image));
            }
         };
         if (timer != null) {
            timer.stop();
         }
         // Ticks every 1000 ms, and an initial delay of 0 makes the first image appear right away
         // rather than after one second.
         timer = new Timer(1000, updateListener);
         timer.setInitialDelay(0);
         timer.start();
         return true;
      } catch (IllegalArgumentException ex) {
         LogManager.logInfo("Cannot open protected watch " + folderFile.getFileName());
         DialogUtils.showMessage(model, "ProtectedWatch");
         return false;
      } catch (IOException ex) {
         label.setText(ex.getMessage());
         label.setIcon(null);
         LogManager.logError(ex);
         return false;
      }
   }

   /**
    * Pushes the current time into the view options, then renders with "timeChanged" so only
    * time-dependent layers are redrawn. On any rendering error it logs and returns null, and the
    * label keeps its previous icon.
    */
   private BufferedImage renderWatchImage(LocalDateTime now) {
      watchData.getViewOptions().changeDefaultValues(now);
      try {
         return renderer.createWatchImage("timeChanged");
      } catch (Exception ex) {
         LogManager.logError(ex);
      }
      return null;
   }

   /**
    * After this, the label stays frozen on its last frame until loadWatch starts a new timer.
    */
   public final void stopAnimation() {
      if (timer != null) {
         timer.stop();
      }
      timer = null;
   }

   public final boolean copyImageToClipboard() {
      // Nothing to copy while no watch image is on the label.
      if (label.getIcon() == null) {
         return false;
      }
      // The cast holds because the icon is only ever set from an ImageIcon wrapping a rendered
      // BufferedImage.
      BufferedImage image = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
      TransferableUtils.copyToClipboard(image);
      return true;
   }

   public final boolean closeWidget() {
      // Disposing the enclosing window closes the widget along with any other content in that
      // window.
      Window window = SwingUtilities.windowForComponent(this);
      window.dispose();
      return true;
   }
}
