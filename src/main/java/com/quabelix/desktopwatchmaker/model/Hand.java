/*
 * XML-bound hand that holds an ordered list of parts, each stored as a hand_part element under a
 * Hand root.
 */
package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Hand of the watch, made of hand parts */
@XmlRootElement(name = "Hand")
@XmlAccessorType(XmlAccessType.FIELD)
@NoObfuscation
public class Hand implements Serializable {
	
	/**
	 * Starts empty, not null. setHandParts keeps the caller's list itself, so addHandPart then
	 * appends to that list.
	 */
	@XmlElement(name = "hand_part")
	private List<HandPart> handParts = new ArrayList<>();
	
	public Hand() {}
	
	public List<HandPart> getHandParts() { return handParts; }
	public void setHandParts(List<HandPart> handParts) { this.handParts = handParts; }
	public void addHandPart(HandPart handPart) { this.handParts.add(handPart); }

}
