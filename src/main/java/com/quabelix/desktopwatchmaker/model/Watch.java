/*
 * XML-bound root of a watch definition. Every setting is a string attribute, and the layers are
 * child Layer elements. Features are kept as a single comma-separated string: getFeaturesAsList
 * splits it, and addFeature appends only names not already present. cloneWatch makes a copy that
 * can change its layer list independently of the original.
 */
package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Watch root data */
@XmlRootElement(name = "Watch")
@XmlAccessorType(XmlAccessType.FIELD)
@NoObfuscation
public class Watch implements Serializable, Cloneable {
	
	@XmlAttribute
	private String name;
	/**
	 * Description, tags and background colour start as empty strings, so they are not null when a
	 * new Watch is created or when XML omits them; the other attributes stay null.
	 */
	@XmlAttribute
	private String description = "";
	@XmlAttribute
	private String tags = "";
	@XmlAttribute
	private String features;
	@XmlAttribute
	private String shape;
	@XmlAttribute
	private String author;
	@XmlAttribute(name = "web_link")
	private String webLink;
	@XmlAttribute(name = "bg_color")
	private String backgroundColor = "";
	@XmlAttribute(name = "ucolor_default")
	private String userColorDefault;
	@XmlAttribute(name = "transition_bright")
	private String transitionBright;
	@XmlAttribute(name = "transition_dim")
	private String transitionDim;
	@XmlAttribute(name = "mode_3d")
	private String mode3D;
	@XmlAttribute(name = "ind_loc")
	private String indicatorLocation;
	@XmlAttribute(name = "ind_bg")
	private String indicatorBackground;
	@XmlAttribute(name = "hotword_loc")
	private String hotwordLocation;
	@XmlAttribute(name = "hotword_bg")
	private String hotwordBackground;
	@XmlAttribute
	private String protection;
	@XmlAttribute(name = "export_protected")
	private String exportProtected;
	
	/**
	 * Each Layer element is created as an ExtendedLayer, so its extra attributes are read along
	 * with the base ones.
	 */
	@XmlElement(name = "Layer", type = ExtendedLayer.class)
	private List<Layer> layers = new ArrayList<>();
	
	public Watch() {}
	
	public String getName() { return name; }
	/**
	 * The name must not be null because trim is called on it; surrounding spaces are dropped, so "
	 * Big " becomes "Big".
	 */
	public void setName(String name) { this.name = name.trim(); }

	public String getDescription() { return description; }
	public void setDescription(String description) {this.description = description; }
	
	public String getTags() { return tags; }
	public void setTags(String tags) {this.tags = tags; }

	public String getFeatures() { return features; }
	/**
	 * Null features give an empty list. Otherwise the string is split on commas without trimming,
	 * so "a, b" yields "a" and " b". The list returned for a non-null value is fixed-size.
	 */
	public List<String> getFeaturesAsList() {
		if (features == null) {
			return Collections.emptyList();
		}
		return Arrays.asList(features.split(","));
	}
	public void setFeatures(String features) { this.features = features; }
	/**
	 * Matching is exact and case-sensitive. Starting from null, adding "x" gives "x", then adding
	 * "y" gives "x,y", and adding "x" again changes nothing.
	 */
	public void addFeature(String feature) { 
		if (!getFeaturesAsList().contains(feature)) {
			if (this.features == null) {
				this.features = feature;
			} else {
				this.features += "," + feature;
			}
		}
	}

	public String getShape() { return shape; }
	public void setShape(String shape) { this.shape = shape; }

	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	
	public String getWebLink() { return webLink; }
	public void setWebLink(String webLink) { this.webLink = webLink; }
	
	public String getUserColorDefault() { return userColorDefault; }
	public void setUserColorDefault(String userColorDefault) { this.userColorDefault = userColorDefault; }

	public String getBackgroundColor() { return backgroundColor; }
	public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
	
	public String getTransitionBright() { return transitionBright; }
	public void setTransitionBright(String transitionBright) { this.transitionBright = transitionBright; }

	public String getTransitionDim() { return transitionDim; }
	public void setTransitionDim(String transitionDim) { this.transitionDim = transitionDim; }
	
	public String getMode3D() { return mode3D; }
	public void setMode3D(String mode3D) { this.mode3D = mode3D; }
	
	public String getIndicatorLocation() { return indicatorLocation; }
	public void setIndicatorLocation(String indicatorLocation) { this.indicatorLocation = indicatorLocation; }

	public String getIndicatorBackground() { return indicatorBackground; }
	public void setIndicatorBackground(String indicatorBackground) { this.indicatorBackground = indicatorBackground; }
	
	public String getHotwordLocation() { return hotwordLocation; }
	public void setHotwordLocation(String hotwordLocation) { this.hotwordLocation = hotwordLocation; }

	public String getHotwordBackground() { return hotwordBackground; }
	public void setHotwordBackground(String hotwordBackground) { this.hotwordBackground = hotwordBackground; }
	
	public String getProtection() { return protection; }
	public void setProtection(String protection) { this.protection = protection; }
	
	public String getExportProtected() { return exportProtected; }
	public void setExportProtected(String exportProtected) { this.exportProtected = exportProtected; }

	public List<Layer> getLayers() { return layers; }
	/**
	 * Keeps the given list object; addLayer then appends to that same list.
	 */
	public void setLayers(List<Layer> layers) { this.layers = layers; }
	public void addLayer(Layer layer) { this.layers.add(layer); }

	/** Clone a watch with its own copy of the layer list */
	public Watch cloneWatch() {
		try {
			// super.clone copies every field shallowly, so the clone shares the original's strings
			// and its layer list until that list is replaced.
			Watch clone = (Watch) super.clone();
			// A new ArrayList lets either watch add or remove layers without affecting the other,
			// but the Layer objects are still shared, so editing one layer shows in both.
			clone.setLayers(new ArrayList<>(layers));
			return clone;
		} catch (CloneNotSupportedException ex) {
			// Watch implements Cloneable, so super.clone does not throw here; the catch only wraps
			// the checked exception as an unchecked one.
			throw new RuntimeException("Not cloneable: " + ex.getMessage());
		}
	}
	
}
