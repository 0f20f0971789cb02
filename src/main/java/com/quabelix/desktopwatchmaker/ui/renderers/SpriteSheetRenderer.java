package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;

import java.awt.image.BufferedImage;

/**
 * Render conditional images: the file is a sheet of frames in a grid of COLUMNSxROWS
 * (cond_grid), and the frame cond_value is drawn at the layer's width and height
 */
public final class SpriteSheetRenderer extends PathImageRenderer {

    @Override
    public final BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
        ViewOptions viewOptions = watchData.getViewOptions();
        String path = viewOptions.toString(layer.getPath());
        int width = viewOptions.toInt(layer.getWidth());
        int height = viewOptions.toInt(layer.getHeight());
        int frame = viewOptions.toInt(layer.getCondValue());
        String grid = viewOptions.toString(layer.getCondGrid());
        // The grid string is part of the key, so a changed grid makes a new image.
        BufferedImage cachedImage = getCachedImage(layer, viewOptions, path, width, height, frame, grid);
        if (cachedImage != null) {
            return cachedImage;
        }
        // Without a grid the sheet is one frame
        int columns = grid.contains("x") ? Integer.parseInt(grid.substring(0, grid.indexOf('x')).trim()) : 1;
        // For example "4x2" gives 4 columns and 2 rows; spaces around the numbers are trimmed.
        int rows = grid.contains("x") ? Integer.parseInt(grid.substring(grid.indexOf('x') + 1).trim()) : 1;
        BufferedImage sheet = loadImage(path, watchData);
        // Integer division: pixels left over at the right or bottom belong to no frame.
        int frameWidth = sheet.getWidth() / columns;
        int frameHeight = sheet.getHeight() / rows;
        // floorMod wraps negatives too: with 8 frames, 9 gives 1 and -1 gives 7.
        int index = Math.floorMod(frame, columns * rows);
        // Frames are counted across each row, then down: index 5 in a 4x2 grid is column 1, row 1.
        BufferedImage frameImage = sheet.getSubimage(index % columns * frameWidth, index / columns * frameHeight, frameWidth, frameHeight);
        return transformImage(drawImage(frameImage, width, height, layer, viewOptions), layer, watchData);
    }
}
