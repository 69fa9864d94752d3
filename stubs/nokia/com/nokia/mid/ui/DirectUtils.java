/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): hands out a DirectGraphics that draws
 * through MIDP 2's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
			}
		};
	}

	/**
	 * Maps a Nokia manipulation to a MIDP 2 transform; values below 8 already are one.
	 */
	static int transform(int manipulation) {
		switch (manipulation) {
		case DirectGraphics.FLIP_HORIZONTAL:
			return Sprite.TRANS_MIRROR;
		case DirectGraphics.FLIP_VERTICAL:
			return Sprite.TRANS_MIRROR_ROT180;
		case DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90:
			return Sprite.TRANS_MIRROR_ROT90;
		// Unlike Nokia, a plain rotation reaches drawRegion unmapped and throws.
		default:
			return manipulation;
		}
	}
}
