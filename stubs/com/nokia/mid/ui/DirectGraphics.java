package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stands in for the phone's Nokia UI API: draws an image through MIDP 2.0, mirrored for
 * FLIP_HORIZONTAL.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform = Sprite.TRANS_NONE;
		if ((manipulation & FLIP_HORIZONTAL) != 0)
			transform = Sprite.TRANS_MIRROR;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
