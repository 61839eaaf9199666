package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stands in for the phone's Nokia UI API: a Canvas that takes the whole screen, so the soft keys
 * reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
