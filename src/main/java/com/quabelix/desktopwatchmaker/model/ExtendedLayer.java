/*
 * Layer subtype that adds the XML attributes top_width and hide_occurrence as raw strings. Watch
 * binds its Layer elements to this class, so both attributes are read from XML.
 */
package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

import javax.xml.bind.annotation.XmlAttribute;

@NoObfuscation
public class ExtendedLayer extends Layer {
	
	@XmlAttribute(name = "top_width")
	private String topWidth;

	@XmlAttribute(name = "hide_occurrence")
	private String hideOccurrence;
	
	public String getTopWidth() { return topWidth;	}
	public void setTopWidth(String topWidth) { this.topWidth = topWidth; }

	public String getHideOccurrence() { return hideOccurrence;	}
	public void setHideOccurrence(String hideOccurrence) { this.hideOccurrence = hideOccurrence; }

}
