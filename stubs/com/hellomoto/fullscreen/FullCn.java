/*
 * Stand-in for the Motorola device class com.hellomoto.fullscreen.FullCn, which only the phone
 * provides: a plain full-screen MIDP Canvas.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
