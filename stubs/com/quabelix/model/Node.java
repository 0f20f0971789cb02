package com.quabelix.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the com.quabelix library: a named list of actions, null being a separator. */
public class Node {

	private final String name;
	private final List<Object> elements = new ArrayList<>();

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addElement(Object element) {
		elements.add(element);
	}

	public List<Object> getElements() {
		return elements;
	}
}
