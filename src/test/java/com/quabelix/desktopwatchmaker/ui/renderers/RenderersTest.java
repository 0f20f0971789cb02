/*
 * Tests WatchRenderer by writing a watch.xml of Layer elements into a fresh temporary folder,
 * loading it with WatchIO and probing the ARGB pixels of the images that createLayerImage and
 * createWatchImage return. Before each test, images() writes small PNG and GIF files into an
 * images folder next to watch.xml, and the layers' path attributes name these files. Tests whose
 * layers depend on the clock set it first with changeDefaultValues on the view options. The cache
 * test compares the identity of the returned images, not their pixels.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.desktopwatchmaker.model.WatchIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The layer renderers, each drawing from the layer's own values, and their cache */
class RenderersTest {

	/**
	 * Fully opaque ARGB values, the form getRGB returns, so they can be compared with pixels
	 * directly.
	 */
	private static final int RED = 0xffff0000;
	private static final int GREEN = 0xff00ff00;
	private static final int BLUE = 0xff0000ff;

	/**
	 * JUnit gives each test its own empty folder, so watch.xml and the images never carry over
	 * between tests.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void images() throws Exception {
		// The layers name only the file, such as white.png, so the files must sit in this images
		// folder beside watch.xml.
		Files.createDirectories(dir.resolve("images"));
		BufferedImage white = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		fill(white, 0, 10, 0xffffffff);
		ImageIO.write(white, "png", dir.resolve("images/white.png").toFile());
		// The same white image as a GIF, for the image_gif layer.
		ImageIO.write(white, "gif", dir.resolve("images/white.gif").toFile());
		// Two frames side by side: red, then green
		BufferedImage sheet = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		// Columns 0 to 9 are red and 10 to 19 are green, so cond_grid='2x1' cuts the sheet into
		// frame 0 (red) and frame 1 (green).
		fill(sheet, 0, 10, RED);
		fill(sheet, 10, 20, GREEN);
		ImageIO.write(sheet, "png", dir.resolve("images/sheet.png").toFile());
	}

	@Test
	void everyLayerTypeIsRendered() throws Exception {
		// A 60 x 40 box and a colour give each area layer something visible to draw.
		String sized = "width='60' height='40' color='ff0000'";
		WatchData watchData = load(
				"<Layer type='text' text='{dhz}:{dmz}' text_size='20' color='00ff00'/>",
				"<Layer type='3d_text' text='3D' text_size='20'/>",
				"<Layer type='text_curved' text='CURVED' text_size='20' radius='100'/>",
				"<Layer type='text_ring' ring_type='1-12' text_size='20' radius='100'/>",
				"<Layer type='shape' shape='Circle' " + sized + "/>",
				"<Layer type='image' path='white.png' " + sized + "/>",
				"<Layer type='image_gif' path='white.gif' " + sized + "/>",
				"<Layer type='image_cond' path='sheet.png' cond_grid='2x1' cond_value='1' " + sized + "/>",
				"<Layer type='image_ring' path='white.png' radius='80' m_count='8' m_width='10' m_height='20'/>",
				"<Layer type='ring' radius_inner='40' radius_outer='60'/>",
				"<Layer type='rounded' radius='80' " + sized + "/>",
				"<Layer type='progress' pct_complete='50' color_3='0000ff' color_4='00ff00' " + sized + "/>",
				"<Layer type='chart' " + sized + "/>",
				"<Layer type='complication' " + sized + "/>",
				"<Layer type='map' " + sized + "/>",
				"<Layer type='3d_model' " + sized + "/>",
				"<Layer type='markers' shape='Triangle' radius='100' m_count='12' m_width='10' m_height='30'/>",
				"<Layer type='markers_hm' radius='100' marker_hour='Large' marker_minute='Small'/>",
				"<Layer type='calendar' text_size='12' color_2='ff0000'/>",
				"<Layer type='video' " + sized + "/>",
				"<Layer type='camera' " + sized + "/>",
				"<Layer type='light_dir' " + sized + "/>",
				"<Layer type='series'/>",
				"<Layer type='tachy' radius='50'/>");
		WatchRenderer renderer = new WatchRenderer(watchData);
		for (Layer layer : watchData.getWatch().getLayers()) {
			BufferedImage image = renderer.createLayerImage(layer);
			// Only series and tachy are expected to draw nothing; every other type needs at least
			// one pixel with nonzero alpha, and the message names the failing type.
			boolean blank = layer.getType().equals("series") || layer.getType().equals("tachy");
			assertEquals(!blank, countColored(image) > 0, layer.getType());
		}
	}

	@Test
	void shapeIsAlignedTurnedAndScaled() throws Exception {
		// A hand of 20 x 100 whose bottom is on the layer's point, turned to three o'clock
		WatchData watchData = load("<Layer type='shape' shape='Square' width='20' height='100' alignment='bc' rotation='90' color='ff0000'/>",
				"<Layer type='shape' shape='Square' width='20' height='10' anim_scale_x='200' color='00ff00' opacity='50'/>");
		WatchRenderer renderer = new WatchRenderer(watchData);
		BufferedImage hand = renderer.createLayerImage(watchData.getWatch().getLayers().get(0));
		// A 100 long hand turned 90 degrees about its bottom centre reaches 100 pixels each way
		// from that point, so the image is 200 wide and 20 high, with the hand in the right half
		// only.
		assertEquals(200, hand.getWidth());
		assertEquals(20, hand.getHeight());
		assertEquals(RED, hand.getRGB(190, 10));
		assertEquals(0, hand.getRGB(10, 10));
		BufferedImage wide = renderer.createLayerImage(watchData.getWatch().getLayers().get(1));
		assertEquals(40, wide.getWidth());
		// anim_scale_x='200' doubles the width from 20 to 40, and opacity 50 gives an alpha of 255
		// x 0.5 = 127.5, so 0x7f is accepted within a delta of 1.
		assertEquals(0x7f, wide.getRGB(20, 5) >>> 24, 1);
	}

	@Test
	void textIsDrawnInItsColourSizeAndTime() throws Exception {
		WatchData watchData = load("<Layer type='text' text='{dhz}:{dmz}' text_size='20' color='00ff00'/>",
				"<Layer type='text_curved' text='AB' text_size='20' radius='100' color='00ff00'/>",
				"<Layer type='text_ring' ring_type='1-12' angle_start='90' text_size='20' radius='100' color='00ff00'/>");
		watchData.getViewOptions().changeDefaultValues(LocalDateTime.of(2026, 1, 1, 9, 5));
		WatchRenderer renderer = new WatchRenderer(watchData);
		Layer text = watchData.getWatch().getLayers().get(0);
		BufferedImage small = renderer.createLayerImage(text);
		assertTrue(countColor(small, GREEN) > 0);
		text.setTextSize("40");
		BufferedImage large = renderer.createLayerImage(text);
		// Integer division, so any height ratio from 2 up to just under 3 passes after the size
		// goes from 20 to 40.
		assertEquals(2, large.getHeight() / small.getHeight());
		watchData.getViewOptions().changeDefaultValues(LocalDateTime.of(2026, 1, 1, 9, 6));
		// Moving the clock by a minute must give a new image, not the cached one.
		assertNotSame(large, renderer.createLayerImage(text));
		// The letters stand on the circle: from twelve o'clock clockwise, in the upper right
		BufferedImage curved = renderer.createLayerImage(watchData.getWatch().getLayers().get(1));
		// The upper right quarter must hold green, and the whole left half none.
		int half = curved.getWidth() / 2;
		assertTrue(countColor(curved.getSubimage(half, 0, half, half), GREEN) > 0);
		assertEquals(0, countColor(curved.getSubimage(0, 0, half, curved.getHeight()), GREEN));
		// A ring started at three o'clock with no end goes all round: its last label, 12, is at three
		BufferedImage ring = renderer.createLayerImage(watchData.getWatch().getLayers().get(2));
		// A box 46 wide and 22 high from (200, 100) must hold some green.
		assertTrue(countColor(ring.getSubimage(200, 100, 46, 22), GREEN) > 0);
	}

	@Test
	void imagesAreScaledTintedAndFramed() throws Exception {
		WatchData watchData = load("<Layer type='image' path='white.png' width='40' height='20' color='0000ff'/>",
				"<Layer type='image_cond' path='sheet.png' cond_grid='2x1' cond_value='{ds} % 2' width='30' height='30'/>",
				"<Layer type='image' path='missing.png' width='40' height='20'/>");
		watchData.getViewOptions().changeDefaultValues(LocalDateTime.of(2026, 1, 1, 0, 0, 1));
		WatchRenderer renderer = new WatchRenderer(watchData);
		List<Layer> layers = watchData.getWatch().getLayers();
		BufferedImage tinted = renderer.createLayerImage(layers.get(0));
		assertEquals(40, tinted.getWidth());
		// The white image is tinted to the layer colour and stretched to 40 x 20, so (35, 15) near
		// its corner is pure blue.
		assertEquals(BLUE, tinted.getRGB(35, 15));
		// At 00:00:01 the cond_value expression gives frame 1, the green half of the sheet.
		assertEquals(GREEN, renderer.createLayerImage(layers.get(1)).getRGB(15, 15));
		// A missing file leaves the layer out of the watch, the rest is drawn
		BufferedImage watch = renderer.createWatchImage("fullRepaint");
		// (238, 256) falls on the blue image, so the missing file has not stopped the other layers
		// from being drawn.
		assertEquals(BLUE, watch.getRGB(238, 256));
	}

	@Test
	void markersFollowTheCircleOrTheSquare() throws Exception {
		WatchData watchData = load("<Layer type='markers' shape='Square' radius='100' m_count='4' m_width='10' m_height='20' color='ff0000'/>",
				"<Layer type='markers' shape='Square' radius='100' m_count='8' m_width='4' m_height='4' squarify='50' color='ff0000'/>",
				"<Layer type='markers' shape='Square' radius='100' m_count='7' angle_end='90' m_width='4' m_height='20' color='ff0000'/>",
				"<Layer type='markers_hm' radius='100' squarify='50' color_2='00ff00'/>");
		WatchRenderer renderer = new WatchRenderer(watchData);
		BufferedImage round = renderer.createLayerImage(watchData.getWatch().getLayers().get(0));
		// With the centre at (100, 100), the marker at twelve covers (100, 5), the one at three
		// covers (195, 100), and the middle stays empty.
		assertEquals(RED, round.getRGB(100, 5));
		assertEquals(RED, round.getRGB(195, 100));
		assertEquals(0, round.getRGB(100, 100));
		// At 45 degrees the mark moves in from the circle to the corner of the square of half-side 50
		BufferedImage square = renderer.createLayerImage(watchData.getWatch().getLayers().get(1));
		// At 45 degrees the offset (49, -49) from the centre is the corner of the square of
		// half-side 50, while (171, 29), at offset (71, -71), is where a mark on the circle of
		// radius 100 would be (100 / sqrt 2 = 70.7), and it stays empty.
		assertEquals(RED, square.getRGB(149, 51));
		assertEquals(0, square.getRGB(171, 29));
		// Seven markers over a quarter are 12.86 degrees apart: the last one stands at 77.14 degrees
		assertEquals(RED, renderer.createLayerImage(watchData.getWatch().getLayers().get(2)).getRGB(187, 80));
		// The minute ticks follow the square too: the one at 228 degrees stands 62 pixels out
		assertEquals(GREEN, renderer.createLayerImage(watchData.getWatch().getLayers().get(3)).getRGB(54, 141));
	}

	@Test
	void cachedImageIsKeptUntilAValueChangesOrTheLayerIsInvalidated() throws Exception {
		WatchData watchData = load("<Layer type='shape' shape='Circle' width='50' height='50' rotation='{ds}*6' color='ff0000'/>");
		Layer layer = watchData.getWatch().getLayers().get(0);
		WatchRenderer renderer = new WatchRenderer(watchData);
		BufferedImage first = renderer.createLayerImage(layer);
		// Nothing has changed, so the very same image object comes back.
		assertSame(first, renderer.createLayerImage(layer));
		watchData.getViewOptions().changeDefaultValues(LocalDateTime.now().plusSeconds(1));
		// The rotation follows the seconds, so one second later the cached image is stale.
		BufferedImage turned = renderer.createLayerImage(layer);
		assertNotSame(first, turned);
		layer.setColor("00ff00");
		BufferedImage green = renderer.createLayerImage(layer);
		assertNotSame(turned, green);
		// invalidate forces a new image even when no value has changed.
		layer.invalidate();
		assertNotSame(green, renderer.createLayerImage(layer));
	}

	@Test
	void watchIsDrawnOnItsBackgroundOrCroppedToACircle() throws Exception {
		// The bundled watch is read from a path relative to the working folder, so the test must
		// run from the project root.
		WatchData watchData = WatchIO.loadWatchData(Paths.get("src/main/bundle/My Watches/watches/Desktop Watch"));
		// At 10:09 no hand covers the points looked at
		watchData.getViewOptions().changeDefaultValues(LocalDateTime.of(2026, 8, 1, 10, 9, 36));
		WatchRenderer renderer = new WatchRenderer(watchData);
		BufferedImage image = renderer.createWatchImage("fullRepaint");
		// new Color(int) drops the alpha, so only the RGB values are compared.
		assertEquals(new Color(0x1a2233), new Color(image.getRGB(2, 2)));
		assertEquals(new Color(0xff4433), new Color(image.getRGB(256, 256)));
		watchData.getViewOptions().setTransparentBackground(true);
		watchData.getViewOptions().setCropCircle(true);
		image = renderer.createWatchImage("fullRepaint");
		// With a transparent background and the crop, the corner is fully transparent black (0),
		// while (60, 256) inside the circle still shows the background colour.
		assertEquals(0, image.getRGB(2, 2));
		assertEquals(new Color(0x1a2233), new Color(image.getRGB(60, 256)));
	}

	private WatchData load(String... layers) throws Exception {
		// Each call overwrites watch.xml, so a test's watch holds only the layers given here.
		Files.writeString(dir.resolve("watch.xml"), "<Watch name='Test'>" + String.join("", layers) + "</Watch>");
		return WatchIO.loadWatchData(dir);
	}

	private static void fill(BufferedImage image, int fromX, int toX, int argb) {
		Graphics2D g2d = image.createGraphics();
		// The second argument keeps the alpha of argb; without it the colour would be made opaque.
		g2d.setColor(new Color(argb, true));
		// Fills the columns fromX up to, but not including, toX over the full height.
		g2d.fillRect(fromX, 0, toX - fromX, image.getHeight());
		g2d.dispose();
	}

	private static int countColor(BufferedImage image, int argb) {
		// The match must be exact, so antialiased edge pixels with blended colour or partial alpha
		// are not counted.
		return count(image, pixel -> pixel == argb);
	}

	private static int countColored(BufferedImage image) {
		// Any pixel that is not fully transparent counts, whatever its colour.
		return count(image, pixel -> (pixel >>> 24) > 0);
	}

	private static int count(BufferedImage image, IntPredicate pixels) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				count += pixels.test(image.getRGB(x, y)) ? 1 : 0;
			}
		}
		return count;
	}
}
