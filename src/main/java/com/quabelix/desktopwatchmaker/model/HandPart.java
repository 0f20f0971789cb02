package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

/** A layer of a hand */
@NoObfuscation
public class HandPart extends Layer {

}
