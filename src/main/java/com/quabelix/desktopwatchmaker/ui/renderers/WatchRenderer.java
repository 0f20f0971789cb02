/*
 * Combines a watch's layers into one image, each drawn by a renderer chosen from the layer type
 * and centered at the layer's offset from the watch center. Layer images and renderers are cached
 * per layer in insertion order. The event passed to createWatchImage decides which cached images
 * are rebuilt: all of them after "fullRepaint", or only the time-dependent ones after
 * "timeChanged". The merged image can be clipped to a centered circle or outlined for selected
 * layers. Static helpers estimate canvas size and origin from layer positions without rendering.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchInfo;
import com.quabelix.desktopwatchmaker.ui.utils.GraphicsSetup;
import com.quabelix.io.LogManager;
import com.quabelix.ui.GraphicsUtils;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;

/**
 * Render a watch as an image
 */
@NoObfuscation
public class WatchRenderer {

   private WatchData watchData;
   // Layer images
   private Map<Layer, BufferedImage> layersImages = new LinkedHashMap<>();
   // Layer renderers
   private Map<Layer, AbstractRenderer> layersRenderers = new LinkedHashMap<>();
   // The merged watch image
   private BufferedImage watchImage;

   /**
    * Nothing is rendered here; getWatchImage returns null until the first createWatchImage call.
    */
   public WatchRenderer(WatchData watchData) {
      this.watchData = watchData;
   }

   /**
    * Create the image of the watch without re-creating everything
    *
    * @param event the event to trigger the upgrade in the create method
    * @return the image of the watch
    */
   public synchronized BufferedImage createWatchImage(String event) throws Exception {
      WatchInfo info = watchData.getInfo();
      ViewOptions viewOptions = watchData.getViewOptions();
      // Clearing the image cache makes addLayer render every layer again.
      if (event.equals("fullRepaint")) {
         // Full watch repaint
         layersImages.clear();
      }
      // A pure selection change reuses the merged image and only redraws outlines, unless no image
      // exists yet or the selection also hides or isolates layers.
      if (!event.equals("layerSelectionChanged") || watchImage == null
              || viewOptions.isHideSelectedLayers() || viewOptions.isShowOnlySelectedLayers()) {
         // Recreate the watch image
         watchImage = GraphicsUtils.createImage(info.getWidth(), info.getHeight(), viewOptions.isTransparentBackground());
         Graphics2D graphics = (Graphics2D) watchImage.getGraphics();
         GraphicsSetup.setRenderingHints(graphics);
         // The clip is set before the background fill and before any layer drawing, so everything
         // painted afterwards stays inside the circle.
         if (viewOptions.isCropCircle()) {
            cropCircle(watchImage, graphics);
         }
         String backgroundColor = watchData.getWatch().getBackgroundColor();
         if (!backgroundColor.isEmpty()) {
            graphics.setColor(viewOptions.toColor(backgroundColor));
            if (viewOptions.isCropCircle()) {
               graphics.fillOval(0, 0, info.getWidth(), info.getHeight());
            } else {
               graphics.fillRect(0, 0, info.getWidth(), info.getHeight());
            }
         }
         List<Layer> layers = List.copyOf(watchData.getWatch().getLayers()); // Copy list to prevent ConcurrentModification
         for (Layer layer : layers) {
            if (viewOptions.shouldRender(layer)) {
               addLayer(layer, graphics, event);
            }
         }
         graphics.dispose();
      }
      // With no selection the cached image itself, or a cropped view of it, is returned. A
      // selection instead yields a fresh copy, so the red outlines never end up in the cached
      // watchImage.
      if (viewOptions.getSelectedLayers().isEmpty()) {
         if (viewOptions.isCropCircle()) {
            Rectangle bounds = getCropCircleBounds(watchImage);
            // BufferedImage.getSubimage shares pixel data with watchImage rather than copying it.
            return watchImage.getSubimage(bounds.x, bounds.y, bounds.width, bounds.height);
         } else {
            return watchImage;
         }
      } else {
         // Draw selected layers
         BufferedImage mergedImage = GraphicsUtils.createImage(info.getWidth(), info.getHeight());
         Graphics2D graphics = (Graphics2D) mergedImage.getGraphics();
         GraphicsSetup.setRenderingHints(graphics);
         graphics.drawImage(watchImage, 0, 0, null);
         renderLayerSelection(graphics);
         graphics.dispose();
         return mergedImage;
      }
   }

   private void addLayer(Layer layer, Graphics2D g2d, String event) {
      List<Layer> selLayers = watchData.getViewOptions().getSelectedLayers();
      BufferedImage layerImage = layersImages.get(layer);
      // A layer is re-rendered when it has no cached image, when its data changed while it is
      // selected, or on a time tick if its text contains time tokens.
      if (layerImage == null || (event.equals("layerDataChanged") && selLayers.contains(layer)) || (event.equals("timeChanged") && hasTimeValues(layer))) {
         try {
            layerImage = createLayerImage(layer);
            layersImages.put(layer, layerImage);
         } catch (NoSuchFileException | FileNotFoundException ex) {
            String name = layer.getName() == null ? "" : layer.getName();
            LogManager.logInfo("File not found in layer " + name + ":" + layer.getType() + ": " + ex.getMessage());
         } catch (IIOException ex) { // Failing when trying to load image from source
            LogManager.logInfo(ex.getClass().getSimpleName() + " in " + layer + ": " + ex.getMessage());
            if (ex.getCause() != null) {
               LogManager.logInfo("Cause: " + ex.getCause().getMessage());
            }
         } catch (Exception ex) {
            LogManager.logInfo("Error in " + layer);
            LogManager.logError(ex);
         }
      }
      if (layerImage != null) {
         Point location = getTopLeftLocation(layer, layerImage);
         g2d.drawImage(layerImage, location.x, location.y, null);
      }
   }

   /**
    * Hit-tests only layers that have a cached image and a tap action, in insertion order, and
    * returns the first match or null. The test includes the right and bottom edges.
    */
   public Layer getTapActionLayer(Point point) {
      // Clone map to prevent ConcurrentModification
      Map<Layer, BufferedImage> layers = new LinkedHashMap<>();
      layers.putAll(layersImages);
      for (var entry : layers.entrySet()) {
         Layer layer = entry.getKey();
         BufferedImage layerImage = entry.getValue();
         if (layer.getTapAction() != null && !layer.getTapAction().isEmpty()) {
            Point location = getTopLeftLocation(layer, layerImage);
            if (point.x >= location.x && point.x <= location.x + layerImage.getWidth()
                    && point.y >= location.y && point.y <= location.y + layerImage.getHeight()) {
               return layer;
            }
         }
      }
      return null;
   }

   /**
    * Layer x and y are offsets from the watch center, and the image is centered on that point. For
    * example, on a 400 by 400 watch, a 50 by 30 image at (10, -20) gets its top left at (185,
    * 165).
    */
   private Point getTopLeftLocation(Layer layer, BufferedImage layerImage) {
      WatchInfo info = watchData.getInfo();
      int x = watchData.getViewOptions().toInt(layer.getX());
      int y = watchData.getViewOptions().toInt(layer.getY());
      x = info.getWidth() / 2 + x - layerImage.getWidth() / 2;
      y = info.getHeight() / 2 + y - layerImage.getHeight() / 2;
      return new Point(x, y);
   }

   /**
    * The renderer is kept per layer so its image cache survives between frames, and each new
    * result is handed back to it through cacheImage.
    */
   public BufferedImage createLayerImage(Layer layer) throws Exception {
      AbstractRenderer typeRenderer = getRenderer(layer);
      if (!layersRenderers.containsKey(layer)) {
         layersRenderers.put(layer, typeRenderer);
      }
      BufferedImage buffered = typeRenderer.renderLayer(layer, watchData);
      typeRenderer.cacheImage(buffered);
      return buffered;
   }

   private AbstractRenderer getRenderer(Layer layer) {
      if (layersRenderers.containsKey(layer)) {
         return layersRenderers.get(layer);
      }
      // Raw types pass through the view options before matching; an unknown type throws, which
      // addLayer logs without stopping the other layers.
      String type = watchData.getViewOptions().toString(layer.getType());
      return switch (type) {
         case "text" -> new TextRenderer();
         case "shape" -> new ShapeRenderer();
         case "image" -> new CachedFileRenderer();
         case "image_cond" -> new SpriteSheetRenderer();
         case "3d_text" -> new TextRenderer();
         case "text_curved" -> new CurvedTextRenderer();
         case "text_ring" -> new TextRingRenderer();
         case "image_ring" -> new RadialMarkerRenderer();
         case "image_gif" -> new PathImageRenderer();
         case "ring" -> new RingRenderer();
         case "rounded" -> new RoundRectRenderer();
         case "progress" -> new ProgressBarRenderer();
         case "chart" -> new LineRenderer();
         case "complication" -> new CircleRenderer();
         case "series" -> new BlankRenderer();
         case "tachy" -> new ClearRenderer();
         case "map" -> new MapMarkerRenderer();
         case "3d_model" -> new MapMarkerRenderer();
         case "markers" -> new MarkerRenderer();
         case "markers_hm" -> new TickRenderer();
         case "calendar" -> new CalendarRenderer();
         case "video" -> new PlaceholderRenderer();
         case "camera" -> new PlaceholderRenderer();
         case "light_dir" -> new PlaceholderRenderer();
         default -> throw new IllegalArgumentException("Unknown type: " + type);
      };
   }

   /**
    * The outline is the layer image's bounds in red, drawn only for selected layers that already
    * have a cached image.
    */
   private void renderLayerSelection(Graphics2D g2d) {
      List<Layer> selLayers = watchData.getViewOptions().getSelectedLayers();
      g2d.setColor(Color.RED);
      for (Layer layer : layersImages.keySet()) {
         if (selLayers.contains(layer)) {
            BufferedImage layerImage = layersImages.get(layer);
            Point location = getTopLeftLocation(layer, layerImage);
            g2d.drawRect(location.x, location.y, layerImage.getWidth(), layerImage.getHeight());
         }
      }
   }

   public void cropCircle(BufferedImage watchImage, Graphics2D g2d) {
      Rectangle bounds = getCropCircleBounds(watchImage);
      g2d.setClip(new Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height));
   }

   /**
    * Gives a centered square no larger than 512. For example, a 600 by 400 image gives side 400 at
    * (100, 0), and a 1024 by 1024 image gives side 512 at (256, 256).
    */
   private Rectangle getCropCircleBounds(BufferedImage watchImage) {
      int minSide = Math.min(watchImage.getWidth(), watchImage.getHeight());
      int side = Math.min(minSide, 512);
      int hdiff = watchImage.getWidth() / 2 - side / 2;
      int vdiff = watchImage.getHeight() / 2 - side / 2;
      return new Rectangle(hdiff, vdiff, side, side);
   }

   public BufferedImage getWatchImage() {
      return watchImage;
   }

   /**
    * Return the bounds of a watch for an even image
    *
    * @param watchData the watch data
    * @return the render dimension of the watch
    */
   public static Dimension getWatchDimension(WatchData watchData) {
      // Each layer's estimated size is grown by twice its offset so it would fit when centered.
      // Sizes over 1024 are ignored, and the result is at least the larger of the watch's width,
      // its height and 512. For example, a 100 by 100 layer at (50, -30) needs 200 by 160, which
      // on a 400 by 400 watch yields 512 by 512.
      Dimension bounds = new Dimension(0, 0);
      ViewOptions vo = watchData.getViewOptions();
      for (Layer layer : watchData.getWatch().getLayers()) {
         int x = vo.toInt(layer.getX());
         int y = vo.toInt(layer.getY());
         Dimension layerDimension = getLayerDimension(layer, vo);
         layerDimension.setSize(layerDimension.width + 2 * Math.abs(x), layerDimension.height + 2 * Math.abs(y));
         if (layerDimension.width > bounds.width && layerDimension.width <= 1024) {
            bounds.width = layerDimension.width;
         }
         if (layerDimension.height > bounds.height && layerDimension.height <= 1024) {
            bounds.height = layerDimension.height;
         }
      }
      int max = Math.max(watchData.getInfo().getWidth(), watchData.getInfo().getHeight());
      int minSize = Math.max(max, 512);
      bounds.width = Math.max(bounds.width, minSize);
      bounds.height = Math.max(bounds.height, minSize);
      return bounds;
   }

   /**
    * Return the "origin" of the watch for an even image
    *
    * @param watchData the watch data
    * @return the "origin" of the watch for an even image
    */
   public static Point getWatchOrigin(WatchData watchData) {
      // Takes the smallest top-left corner over all layers, treating each layer as centered on its
      // offset; returns null when the watch has no layers.
      Point origin = null;
      ViewOptions vo = watchData.getViewOptions();
      for (Layer layer : watchData.getWatch().getLayers()) {
         int x = vo.toInt(layer.getX());
         int y = vo.toInt(layer.getY());
         Dimension layerDimension = getLayerDimension(layer, vo);
         x = x - layerDimension.width / 2;
         y = y - layerDimension.height / 2;
         if (origin == null) {
            origin = new Point(x, y);
         } else {
            if (origin.x > x) {
               origin = new Point(x, origin.y);
            }
            if (origin.y > y) {
               origin = new Point(origin.x, y);
            }
         }
      }
      return origin;
   }

   /**
    * Return the estimated dimension of a layer
    *
    * @param layer the layer
    * @param vo the view options
    * @return the estimated dimension of the layer
    */
   private static Dimension getLayerDimension(Layer layer, ViewOptions vo) {
      int width = 0;
      int height = 0;
      String type = layer.getType();
      // Only image and shape types use their width and height; plain text is estimated as 0 by 0,
      // and every other type as a square of twice the radius plus the text size, so radius 100 and
      // text size 20 give 220 by 220.
      if (StringUtils.equalsAny(type, "image", "shape", "image_cond")) {
         width = vo.toInt(layer.getWidth());
         height = vo.toInt(layer.getHeight());
         // A non-centered alignment doubles the size on that axis, so the estimate still covers a
         // layer anchored at its edge rather than its center.
         if (!layer.getAlignment().endsWith("c")) {
            width = width << 1;
         }
         if (!layer.getAlignment().startsWith("c")) {
            height = height << 1;
         }
         // Hack for width because of rotation
         if (!"0".equals(layer.getRotation())) {
            // Any rotation other than "0" makes both sides equal to the larger one.
            width = Math.max(width, height);
            height = Math.max(width, height);
         }
      } else if (!type.equals("text")) {
         width = 2 * vo.toInt(layer.getRadius()) + vo.toInt(layer.getTextSize());
         height = width;
      }
      return new Dimension(width, height);
   }

   private boolean hasTimeValues(Layer layer) {
      // Default true when layer is null
      try {
         // Tests the layer's string form for time tokens; any failure, including a null layer,
         // counts as time-dependent so the layer is redrawn on every tick.
         String string = layer.toString();
         String[] timeValues = new String[]{"{d", "{sw", "var_"};
         return StringUtils.containsAny(string, timeValues);
      } catch (Exception ex) {
         return true;
      }
   }
}
