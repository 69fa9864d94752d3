/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the image drawing call GameCanvas
 * uses, with the flip and rotation manipulations it passes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
