package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends FullCanvas {

    private static Game game;

	public static boolean repaintPending = false;
	private static int fpsFrames = -1;
	private static long start = 0;
	private static String fps = "fps: ?";

    public GameCanvas(Game game) {
		super();

		// The real canvas size replaces the defaults here, but Config.load later overwrites it
		// with scr_width and scr_height.
		Config.screenWidth = getWidth();
		Config.screenHeight = getHeight();
		System.out.println("Auto Screen: "+Config.screenWidth+"x"+Config.screenHeight+" pixels");

        this.game = game;
	}

	/**
	 * Game machine drawing dispatcher
	 */
	public final void paint(Graphics g) {
		try {
			// Nothing is drawn while paused or before start; the finally block still releases
			// refresh.
			if(Midlet.paused || !Game.started) {
				return;
			}

			game.paint(g);
			g.setClip(0, 0, getWidth(), getHeight());

			// Toggled by key sequences in KeyHandler. Both overlays draw at the same spot.
			if(KeyHandler.cheatFlags[0]) {
				String f = updateFps();
				g.setColor(0x000000);
				g.drawString(f, 1, 1, 0);
				g.setColor(0xFFFFFF);
				g.drawString(f, 1, 1, 0);
			}

			if(KeyHandler.cheatFlags[1]) {
				String m = Midlet.memoryInfo();
				// draw memory status
				g.setColor(0x000000);
				g.drawString(m, 1, 1, 0);
				g.setColor(0xFFFFFF);
				g.drawString(m, 1, 1, 0);
			}
        } finally {
        	// Must always run, or refresh spins forever under manualRepaintWait.
        	repaintPending = false;
        }
	}

	/**
	 * Draws a clipped part of the image, optionally flipped or rotated.
	 */
	public static void drawImageAligned(Graphics g, Image im, int ssx, int ssy,
			int imgWidth, int imgHeight, int align, int x, int y) {

		// Align codes 1, 2 and 7 are mapped to platform transform values and the source offset is
		// mirrored. For example, a 20 pixel cell at ssx 0 in a 100 pixel image becomes ssx 80.
		if(align == 2) { // horizontal flip
			ssx = im.getWidth()-ssx-imgWidth;
			align = DirectGraphics.FLIP_HORIZONTAL;
		} else if(align == 1) { // vertical flip
			ssy = im.getHeight()-ssy-imgHeight;
			align = DirectGraphics.FLIP_VERTICAL;
		} else if(align == 7) { // horizontal flip with 90 degree rotation
			int x0 = ssx;
			ssx = im.getHeight()-ssy-imgHeight;
			ssy = im.getWidth()-x0-imgWidth;
			align = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
		} else if(align == 5) { // 90 degree rotation
			int x0 = ssx;
			ssx = im.getHeight()-ssy-imgHeight;
			ssy = x0;
		} else if(align == 4) { // 90 degree rotation of the vertical flip
			int x0 = ssx;
			ssx = ssy;
			ssy = x0;
		}
		// A quarter turn lays the cell across: it is drawn imgHeight wide and imgWidth tall.
		if(align == 5 || align == 4 || align == DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90) {
			int w = imgWidth;
			imgWidth = imgHeight;
			imgHeight = w;
		}

		g.setClip(x, y, imgWidth, imgHeight);
		g.clipRect(x, y, imgWidth, imgHeight);

		if(align != 0) {
			DirectUtils.getDirectGraphics(g).drawImage(im,
					x-ssx, y-ssy, 0, align);
        } else {
        	g.drawImage(im, x-ssx, y-ssy, 0); // no rotation
        }
	}

	public final void keyPressed(int keyCode) {
		KeyHandler.setKeyState(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		KeyHandler.setKeyState(keyCode, false);
	}

	/**
	 * Hiding the canvas pauses the game just like pauseApp does.
	 */
	public final void hideNotify() {
		Midlet.pause();
	}

	public final void showNotify() {
		Midlet.resume();
	}

	private static String updateFps() {
        // Counts frames from the first call. After at least 1000 ms it publishes the count and
        // restarts; between reports the old text is returned.
        if (fpsFrames == -1) {
            start = System.currentTimeMillis();
            fpsFrames = 1;
        } else {
            fpsFrames++;
            long speed = System.currentTimeMillis() - start;

            if (speed >= 1000) {
    			fps = "fps: "+fpsFrames;
                fpsFrames = -1;
            }
        }

        return fps;
	}
}
