/*
 * Builds a ring of text labels for a watch layer and renders it into an image. renderLayer reads
 * every layer option through ViewOptions and builds the label list. The list is a fixed roman,
 * weekday or month list, or a numeric range stepped by showEvery. It blanks hidden labels and then
 * asks for a cached image keyed on all those settings plus the final list. On a cache miss it
 * sizes a new image from the radius and a sample text, draws through drawRingText, and passes the
 * result to transformImage.
 */
package com.quabelix.desktopwatchmaker.ui.renderers;

import com.quabelix.desktopwatchmaker.model.Layer;
import com.quabelix.desktopwatchmaker.model.ViewOptions;
import com.quabelix.desktopwatchmaker.model.WatchData;
import com.quabelix.util.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Render a ring of labels: numbers, roman numerals, days or months */
public class TextRingRenderer extends TextRenderer {

	@Override
	public BufferedImage renderLayer(Layer layer, WatchData watchData) throws Exception {
		ViewOptions viewOptions = watchData.getViewOptions();
		float fontSize = viewOptions.toInt(layer.getTextSize());
		String type = viewOptions.toString(layer.getRingType());
		int showEvery = viewOptions.toInt(layer.getShowEvery());
		String hideText = viewOptions.toString(layer.getHideText());
		String rotationOption = viewOptions.toString(layer.getRotatedText());
		int radius = viewOptions.toInt(layer.getRadius());
		int angleStart = viewOptions.toInt(layer.getAngleStart());
		int angleEnd = viewOptions.toInt(layer.getAngleEnd());
		// Without an end angle the ring spans a full circle starting at angleStart.
		if (layer.getAngleEnd() == null) {
			angleEnd = angleStart + 360;
		}
		int squarify = viewOptions.toInt(layer.getSquarify());
		List<String> hiddenTextList = Arrays.asList(hideText.split(","));
		int increment = showEvery;
		// A showEvery of 0 is treated as 1, so the numeric loop below still advances.
		if (increment == 0) {
			increment = 1;
		}
		List<String> ring;
		// Normalising " to " to "-" makes "1 to 12" and "1-12" select the same ring.
		String range = type.replace(" to ", "-");
		if (range.equals("I-XII")) {
			ring = new ArrayList<>(Arrays.asList("I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"));
		} else if (range.equals("Mo-Su")) {
			ring = new ArrayList<>(Arrays.asList("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"));
		} else if (range.equals("Mon-Sun")) {
			ring = new ArrayList<>(Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"));
		} else if (range.equals("Jan-Dec")) {
			ring = new ArrayList<>(Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"));
		} else {
			// indexOf("-", 1) skips position 0, so a negative start still parses: "-5-5" gives
			// start -5 and end 5. The first number is start + increment - 1, so "1-60" with
			// showEvery 5 yields 5, 10, ..., 60.
			int start = Integer.parseInt(range.substring(0, range.indexOf("-", 1)));
			int end = Integer.parseInt(range.substring(range.indexOf("-", 1) + 1));
			ring = new ArrayList<>();
			for (int i=start + increment - 1;i<=end;i+=increment) {
				ring.add(""+i);
			}
		}
		// Hidden labels are blanked rather than removed, so they still occupy their angular slot.
		for (int i=0;i<ring.size();i++) {
			if (hiddenTextList.contains(ring.get(i))) {
				ring.set(i, "");
			}
		}
		BufferedImage cachedImage = getCachedImage(layer, viewOptions, layer.getFont(), fontSize,
				type, showEvery, hideText, rotationOption, radius, angleStart, angleEnd, squarify, ring.toString());
		if (cachedImage == null) {
			Font font = loadFont(layer.getFont(), watchData);
			Font textFont = font.deriveFont(fontSize * 1.2f);
			// "VIII" serves as a sample label size, and it is added to the ring diameter so edge
			// labels fit. For example, radius 100 gives 200 plus that width by 200 plus that
			// height.
			Dimension size = measureText(textFont, "VIII", fontSize, layer, watchData);
			BufferedImage image = createImage((radius << 1) + size.width, (radius << 1) + size.height);
			Graphics2D g = prepareGraphics(image, layer, viewOptions);
			g.setFont(textFont);
			drawRingText(ring, angleStart, angleEnd, radius, squarify, rotationOption, textFont, fontSize, g, image, layer, watchData);
			g.dispose();
			cachedImage = transformImage(image, layer, watchData);
		}
		return cachedImage;
	}

	/**
	 * Draw text on a ring and depending of the rotation
	 * @param ring list of texts to draw in a ring
	 * @param startAngle where to start the ring (in degree)
	 * @param endAngle where to end the ring (in degree)
	 * @param outerRadius radius of the ring in pixel
	 * @param squarify how high in pixel will be the square if squarify. 0 for non squarify
	 * @param rotationOption rotation option
	 * @param font the font to draw
	 * @param fontSize the font size
	 */
	final void drawRingText(List<String> ring, int startAngle, int endAngle, int outerRadius, int squarify, String rotationOption, Font font,
							float fontSize, Graphics2D g, BufferedImage image, Layer layer, WatchData watchData) {
		// The span is divided evenly among all labels, blanks included: 12 labels over 0 to 360
		// degrees give 30 degrees each.
		double anglePerItem = (endAngle - startAngle) / (double)ring.size();
		double angleStep = Math.toRadians(anglePerItem);
		// With x = sin(angle) and y = cos(angle), angle PI is the top of the image, and decreasing
		// it moves clockwise. additionalAngle tracks the same position as clockwise degrees from
		// the top. Both step once before each draw, so with start 0 the first of 12 labels lands
		// at the 30-degree position.
		double angle = Math.PI - Math.toRadians(startAngle);
		double additionalAngle = Math.toRadians(startAngle);
		boolean up = true;
		if ("ri".equals(rotationOption)) {
			// Rotate once to write text upside down properly
			g.rotate(Math.PI, image.getWidth() / 2d, image.getHeight() / 2d);
		}
		for (String content : ring) {
			angle -= angleStep;
			additionalAngle += angleStep;
			// In rotated modes the context turns one step per label and accumulates. Text is then
			// drawn at the frame's top (angle -PI) or bottom (angle 0), so it stays tangent to the
			// ring.
			if (StringUtils.equalsAny(rotationOption, "y", "ri", "ru")) {
				g.rotate(angleStep, image.getWidth() / 2d, image.getHeight() / 2d);
				if ("ru".equals(rotationOption)) {
					// "ru" flips the frame half a turn when the position enters the band between
					// 90 and 270 degrees, and flips back past 270. Labels in the lower half are
					// drawn at the frame bottom and so still read upright.
					if (additionalAngle > Math.PI / 2 && additionalAngle < Math.PI * 3 / 2 && up || additionalAngle >= Math.PI * 3 / 2 && !up) {
						up = !up;
						g.rotate(Math.PI, image.getWidth() / 2d, image.getHeight() / 2d);
					}
					angle = up ? - Math.PI : 0;
				} else {
					// "y" draws at the top of the rotated frame. "ri" draws at the bottom, which
					// the initial half-turn makes the upper side.
					up = "y".equals(rotationOption);
					angle = up ? - Math.PI : 0;
				}
			}
			// Blank labels skip drawing but have already consumed their rotation step.
			if (!content.equals("")) {
				Dimension size = measureText(font, content, fontSize, layer, watchData);
				// The label is centred horizontally on its point. y adds half the height because
				// drawString positions the baseline.
				int x = (int) (Math.sin(angle) * outerRadius) - size.width / 2 + image.getWidth() / 2;
				int y = (int) (Math.cos(angle) * outerRadius) + size.height / 2 + image.getHeight() / 2;
				// Squarify only applies with "y" rotation, where y comes from angleOffset instead
				// of the circular position.
				if (squarify > 0 && "y".equals(rotationOption)) {
					y = angleOffset(additionalAngle, outerRadius, squarify) + size.height;
				}
				g.drawString(content, x, y);
			}
		}
	}
}
