/*
 * A JAXB root element whose private fields are written to and read from info.xml as elements.
 * WatchIO overwrites name and tags after loading, and uses a fresh instance with these defaults
 * when the file is missing.
 */
package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** What the editor keeps of a watch beside its watch.xml: its name, size, preview and tags */
@XmlRootElement(name = "WatchInfo")
@XmlAccessorType(XmlAccessType.FIELD)
@NoObfuscation
public class WatchInfo {

	private String name;
	/**
	 * Width and height stay 512 when info.xml is absent or omits them.
	 */
	private int width = 512;
	private int height = 512;
	private String imageLink;
	private long fileTimestamp;
	/**
	 * WatchIO puts the tags of watch.xml here in lowercase, or "" when it has none.
	 */
	private String tags = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }

	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }

	public String getImageLink() { return imageLink; }
	public void setImageLink(String imageLink) { this.imageLink = imageLink; }

	public long getFileTimestamp() { return fileTimestamp; }
	public void setFileTimestamp(long fileTimestamp) { this.fileTimestamp = fileTimestamp; }

	public String getTags() { return tags; }
	public void setTags(String tags) { this.tags = tags; }

}
