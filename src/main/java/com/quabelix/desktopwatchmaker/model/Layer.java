/*
 * Maps one layer element of watch.xml onto String fields, one per attribute, through JAXB field
 * access. An attribute that is absent keeps the field's initial value, or null. The renderers turn
 * these strings into numbers and colours through ViewOptions each time they draw. AbstractRenderer
 * keys its image cache on the layer object, several of these values and the revision count, which
 * only invalidate() raises. toString lists the String fields by reflection, and WatchIO matches
 * time tags in that text to find the features a watch uses.
 */
package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/** A layer of the watch: every value is kept as written in watch.xml, may be a Lua expression */
@XmlAccessorType(XmlAccessType.FIELD)
@NoObfuscation
public class Layer implements Serializable, Cloneable {
	
	@XmlAttribute
	private String type;
	@XmlAttribute
	private String name;
	/**
	 * Both coordinates default to "0", so toString lists x and y even when watch.xml omits them.
	 */
	@XmlAttribute
	private String x = "0";
	@XmlAttribute
	private String y = "0";
	/**
	 * transformImage reads this through ViewOptions.toInt as whole degrees, clockwise: at 3:30
	 * changeDefaultValues sets {drh} to 105.0 (3 * 30 + 30 * 0.5). A value holding {drh}, {drm} or
	 * a {drs tag marks the watch as Analog.
	 */
	@XmlAttribute
	private String rotation;
	/**
	 * Percent of the height: transformImage shears by -skewX / 100 before scaling and rotating, so
	 * "20" shifts each pixel left by 0.2 times its distance from the top.
	 */
	@XmlAttribute(name = "skew_x")
	private String skewX;
	/**
	 * applyPaint clamps the parsed value to 0..100 and divides it by 100, so "150" draws fully
	 * opaque and "-5" draws nothing.
	 */
	@XmlAttribute
	private String opacity = "100";
	/**
	 * The first letter gives the vertical place and the second the horizontal one. For "tl" on a
	 * 40x20 image, alignImage makes an 80x40 image with the picture drawn at (40, 20). Only 'c',
	 * 't' and 'l' are told apart: any other letter draws the picture in the top or left half.
	 */
	@XmlAttribute
	private String alignment = "cc";
	/**
	 * shouldRender hides "b" in dim view and "d" outside it. Null, "bd" or any other value is
	 * drawn in both views.
	 */
	@XmlAttribute
	private String display;
	/**
	 * ViewOptions.toColor reads hex rrggbb with an optional '#', so "#ff8000" is orange. Null or
	 * an empty result gives white.
	 */
	@XmlAttribute
	private String color;
	@XmlAttribute(name = "color_2")
	private String color2;
	@XmlAttribute(name = "color_3")
	private String color3;
	@XmlAttribute(name = "color_4")
	private String color4;
	/**
	 * Any non-empty value marks the watch as using Tap Actions.
	 */
	@XmlAttribute(name = "tap_action")
	private String tapAction;
	@XmlAttribute
	private String path;
	@XmlAttribute
	private String width;
	@XmlAttribute
	private String height;
	/**
	 * A text holding {dh, {dm or {ds marks the watch as Digital.
	 */
	@XmlAttribute
	private String text;
	@XmlAttribute(name = "text_size")
	private String textSize;
	@XmlAttribute
	private String font;
	@XmlAttribute(name = "font_2")
	private String font2;
	@XmlAttribute
	private String transform;
	@XmlAttribute
	private String radius;
	@XmlAttribute(name = "radius_inner")
	private String radiusInner;
	@XmlAttribute(name = "radius_outer")
	private String radiusOuter;
	@XmlAttribute
	private String margin;
	@XmlAttribute(name = "pct_complete")
	private String pctComplete;
	/**
	 * With rotation and skew at 0, the default "100" for both scales leaves the transform the
	 * identity, so transformImage returns the aligned image unchanged. "50" halves the width.
	 */
	@XmlAttribute(name = "anim_scale_x")
	private String animScaleX = "100";
	@XmlAttribute(name = "anim_scale_y")
	private String animScaleY = "100";
	@XmlAttribute(name = "m_width")
	private String markerWidth;
	@XmlAttribute(name = "m_height")
	private String markerHeight;
	@XmlAttribute(name = "m_count")
	private String markerCount;
	@XmlAttribute
	private String shape;
	@XmlAttribute
	private String squarify;
	@XmlAttribute(name = "marker_hour")
	private String markerHour;
	@XmlAttribute(name = "marker_minute")
	private String markerMinute;
	@XmlAttribute(name = "ring_type")
	private String ringType;
	@XmlAttribute(name = "show_every")
	private String showEvery;
	@XmlAttribute(name = "hide_text")
	private String hideText;
	@XmlAttribute(name = "rotated_text")
	private String rotatedText;
	@XmlAttribute(name = "angle_start")
	private String angleStart;
	@XmlAttribute(name = "angle_end")
	private String angleEnd;
	@XmlAttribute(name = "cond_value")
	private String condValue;
	@XmlAttribute(name = "cond_grid")
	private String condGrid;

	/** Counts the edits that invalidate the renderers' cached images; not saved */
	@XmlTransient
	private int revision;

	/**
	 * JAXB creates each layer through this constructor while reading watch.xml, then sets only the
	 * attributes that are present, so the initial values above act as defaults.
	 */
	public Layer() {}

	public String getType() { return type; }
	/**
	 * None of the setters calls invalidate(), so the revision changes only through that method.
	 */
	public void setType(String type) { this.type = type; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getX() { return x; }
	public void setX(String x) { this.x = x; }

	public String getY() { return y; }
	public void setY(String y) { this.y = y; }

	public String getRotation() { return rotation; }
	public void setRotation(String rotation) { this.rotation = rotation; }

	public String getSkewX() { return skewX; }
	public void setSkewX(String skewX) { this.skewX = skewX; }

	public String getOpacity() { return opacity; }
	public void setOpacity(String opacity) { this.opacity = opacity; }

	public String getAlignment() { return alignment; }
	public void setAlignment(String alignment) { this.alignment = alignment; }

	public String getDisplay() { return display; }
	public void setDisplay(String display) { this.display = display; }

	public String getColor() { return color; }
	public void setColor(String color) { this.color = color; }

	public String getColor2() { return color2; }
	public void setColor2(String color2) { this.color2 = color2; }

	public String getColor3() { return color3; }
	public void setColor3(String color3) { this.color3 = color3; }

	public String getColor4() { return color4; }
	public void setColor4(String color4) { this.color4 = color4; }

	public String getTapAction() { return tapAction; }
	public void setTapAction(String tapAction) { this.tapAction = tapAction; }

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }

	public String getWidth() { return width; }
	public void setWidth(String width) { this.width = width; }

	public String getHeight() { return height; }
	public void setHeight(String height) { this.height = height; }

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public String getTextSize() { return textSize; }
	public void setTextSize(String textSize) { this.textSize = textSize; }

	public String getFont() { return font; }
	public void setFont(String font) { this.font = font; }

	public String getFont2() { return font2; }
	public void setFont2(String font2) { this.font2 = font2; }

	public String getTransform() { return transform; }
	public void setTransform(String transform) { this.transform = transform; }

	public String getRadius() { return radius; }
	public void setRadius(String radius) { this.radius = radius; }

	public String getRadiusInner() { return radiusInner; }
	public void setRadiusInner(String radiusInner) { this.radiusInner = radiusInner; }

	public String getRadiusOuter() { return radiusOuter; }
	public void setRadiusOuter(String radiusOuter) { this.radiusOuter = radiusOuter; }

	public String getMargin() { return margin; }
	public void setMargin(String margin) { this.margin = margin; }

	public String getPctComplete() { return pctComplete; }
	public void setPctComplete(String pctComplete) { this.pctComplete = pctComplete; }

	public String getAnimScaleX() { return animScaleX; }
	public void setAnimScaleX(String animScaleX) { this.animScaleX = animScaleX; }

	public String getAnimScaleY() { return animScaleY; }
	public void setAnimScaleY(String animScaleY) { this.animScaleY = animScaleY; }

	public String getMarkerWidth() { return markerWidth; }
	public void setMarkerWidth(String markerWidth) { this.markerWidth = markerWidth; }

	public String getMarkerHeight() { return markerHeight; }
	public void setMarkerHeight(String markerHeight) { this.markerHeight = markerHeight; }

	public String getMarkerCount() { return markerCount; }
	public void setMarkerCount(String markerCount) { this.markerCount = markerCount; }

	public String getShape() { return shape; }
	public void setShape(String shape) { this.shape = shape; }

	public String getSquarify() { return squarify; }
	public void setSquarify(String squarify) { this.squarify = squarify; }

	public String getMarkerHour() { return markerHour; }
	public void setMarkerHour(String markerHour) { this.markerHour = markerHour; }

	public String getMarkerMinute() { return markerMinute; }
	public void setMarkerMinute(String markerMinute) { this.markerMinute = markerMinute; }

	public String getRingType() { return ringType; }
	public void setRingType(String ringType) { this.ringType = ringType; }

	public String getShowEvery() { return showEvery; }
	public void setShowEvery(String showEvery) { this.showEvery = showEvery; }

	public String getHideText() { return hideText; }
	public void setHideText(String hideText) { this.hideText = hideText; }

	public String getRotatedText() { return rotatedText; }
	public void setRotatedText(String rotatedText) { this.rotatedText = rotatedText; }

	public String getAngleStart() { return angleStart; }
	public void setAngleStart(String angleStart) { this.angleStart = angleStart; }

	public String getAngleEnd() { return angleEnd; }
	public void setAngleEnd(String angleEnd) { this.angleEnd = angleEnd; }

	public String getCondValue() { return condValue; }
	public void setCondValue(String condValue) { this.condValue = condValue; }

	public String getCondGrid() { return condGrid; }
	public void setCondGrid(String condGrid) { this.condGrid = condGrid; }

	/**
	 * getCachedImage puts this count among its keys, so after invalidate() the kept keys no longer
	 * match and the layer is drawn afresh.
	 */
	public int getRevision() { return revision; }
	/** The next render of this layer is not taken from a renderer's cache */
	public void invalidate() { revision++; }

	/** A copy with its own identity */
	public Layer cloneLayer() {
		try {
			// Object.clone copies every field, so the copy shares the String values and starts at
			// the same revision. The renderer caches compare layers by identity, so the copy is
			// never served the original's image.
			return (Layer) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Layer implements Cloneable, so a Layer or a subclass does not reach this branch; the
			// checked exception becomes unchecked so callers need no catch.
			throw new RuntimeException("Not cloneable: " + ex.getMessage());
		}
	}

	/** The type and every value that is set, e.g. "text[text={dhz}, x=0]" */
	@Override
	public String toString() {
		// String.valueOf writes "null" when the type is unset, and the type is listed again among
		// the fields as type=.
		StringBuilder text = new StringBuilder(String.valueOf(type)).append('[');
		// Fields declared by a subclass such as HandPart come before those of Layer.
		for (Class<?> layerClass = getClass(); layerClass != Object.class; layerClass = layerClass.getSuperclass()) {
			for (Field field : layerClass.getDeclaredFields()) {
				try {
					field.setAccessible(true);
					// The int revision, static fields and unset attributes are left out; a field
					// set to "" is still listed as name=.
					if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers()) && field.get(this) != null) {
						// The Java field name is written, not the XML attribute name, e.g.
						// skewX=15 rather than skew_x. WatchIO searches this text for tags such as
						// {drss} and {dd.
						text.append(field.getName()).append('=').append(field.get(this)).append(", ");
					}
				} catch (IllegalAccessException ex) {
					// The layer classes are in the program's own unnamed module, so all are readable
				}
			}
		}
		return text.append(']').toString();
	}

}
