/*
 * Builds the game, its canvas and the key handler in the constructor, then runs the main loop on
 * its own thread: settings load, the game starts, and each frame updates the game and repaints,
 * padded to about 30 ms. While paused the loop only sleeps, and the canvas draws nothing. Static
 * helpers decode images from "/res", cache the images named in Config.graphNames one per call so a
 * loading screen can show progress, and report errors by switching the game to state 11. Other
 * classes share state through the static fields rather than the instance.
 */
package phone;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.Game;
import unnamed.KeyHandler;
import unnamed.ServerSync;

public class Midlet extends MIDlet implements Runnable {

	/**
	 * Cleared by stop() or destroyApp to end the loop in run().
	 */
	public static boolean running = true;
    /**
     * Set and cleared only through pause() and resume(), so the key clearing in pause() happens
     * once per transition.
     */
    public static boolean paused = false;

    private static Game game = null;

    private static Thread thread = null;
    public static GameCanvas canvas = null;

    /**
     * Time in ms at which the current frame began; Menu paces its cursor animation by it.
     */
    public static long frameStart;

    public static Midlet instance = null;

	/**
	 * Keyed by graph name; created on the first call to cacheNextImage.
	 */
	private static Hashtable imageCache = null;
    /**
     * Next position in Config.graphNames to cache; it also gives the loading percentage.
     */
    public static int cacheIndex = 0;
    /**
     * Estimate of decoded image memory at 2 bytes per pixel, e.g. a 176x208 PNG adds 73216; JPG
     * fallbacks are not counted.
     */
    public static long imageBytes = 0;

    /**
     * Last message passed to showError, kept for the error state to display.
     */
    public static String errorMessage = null;

	/**
	 * The canvas is made current before resuming, so the first unpaused frame has a visible
	 * target.
	 */
	public void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
        resume();
    }

    public void pauseApp() {
        pause();
        notifyPaused();
    }

    public static void resume() {
        if(paused) {
        	paused = false;
        }
    }

    /**
     * Releases held keys so no movement flag stays set through the pause.
     */
    public static void pause() {
        if(!paused) {
        	paused = true;
        	KeyHandler.clearKeys();
        	Game.resume();
        }
    }

    public void destroyApp(boolean unconditional) {
        // Saves state before the display is dropped and the MIDlet reports itself destroyed. When
        // the platform destroys the MIDlet directly, the loop ends too, without destroying it again.
        running = false;
        thread = null;
        ServerSync.save(false);
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Game comes before the canvas that draws it, and the canvas before KeyHandler, which needs it
     * for getGameAction; the thread starts last so the loop sees all of them built.
     */
    public Midlet() {
        instance = this;
        game = new Game();
        canvas = new GameCanvas(game);
        KeyHandler.setCanvas(canvas);

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Loads settings and runs the main loop
     */
    public void run() {
        // Settings must be loaded before start, since screen size, key codes and graphNames all
        // come from Config.
        Config.load();
        Game.start();
        while (running) {
            long time = 0;
            if (paused) {
                try {
                    Thread.sleep(500);
                    continue;
                } catch (Exception e) {
                }
            } else {
                // Frame budget of 30 ms: if update and repaint take 12 ms the thread sleeps 18, at
                // 30 ms or more it only yields.
                frameStart = System.currentTimeMillis();
                game.update();
                refresh();
                time = System.currentTimeMillis() - frameStart;
                // With test_jvm_freeze set, a frame taking over 3000 ms calls Game.resume().
                if(Config.testJvmFreeze && time > 3000) {
                    Game.resume();
                }
                if (time < 30) {
                    try {
                        Thread.sleep(30 - time);
                    } catch (Exception e2) {
                    }
                } else {
                    Thread.yield();
                }
            }
        }
        // thread is still set only when the loop ended through stop(); after destroyApp it is
        // null, so destroyApp runs once.
        if (thread != null) {
            destroyApp(false);
        }
    }

    public static void stop() {
        running = false;
    }

    /**
     * The flag is raised before repaint and cleared in the canvas paint's finally block; the
     * manual mode spins on it, otherwise serviceRepaints blocks until the paint is done.
     */
    public static void refresh() {
        GameCanvas.repaintPending = true;
        canvas.repaint();
        if (Config.manualRepaintWait) {
            while (GameCanvas.repaintPending) {
                // short yields - don't block long
                Thread.yield();
            }
        } else {
            canvas.serviceRepaints();
        }
    }

    /**
     * Loads a PNG image, falls back to JPG unless disabled in settings
     */
    public static Image loadImage(String name, boolean errNotify) {
        // Collects garbage before each decode to free room; returns null when both formats fail,
        // and only then reports if errNotify is set.
        Image im = null;
        try {
            System.gc();
            im = Image.createImage("/res/"+name+".png");
            imageBytes += im.getWidth()*im.getHeight()*2;
        } catch (Exception e) {
            try {
                if(!Config.fatalOnJpgLoad) {
                    im = Image.createImage("/res/"+name+".jpg");
                }
            } catch (Exception e2) {}
        }
        if(im == null && errNotify) {
            showError("Not loaded: "+name);
        }
        return im;
    }

	/**
	 * Decodes the whole buffer; on failure it reports the byte count and returns null.
	 */
	public static Image createImage(byte buf[]) {
		Image im = null;
        try {
            System.gc();
            im = Image.createImage(buf, 0, buf.length);
            imageBytes += im.getWidth()*im.getHeight()*2;
        } catch (Exception e) {
			showError("Not created: "+buf.length+" bytes");
        }
        return im;
	}

    /**
     * Caches next picture and returns the loading progress in percent
     */
    public static short cacheNextImage()  {
        // Checked before the lazy setup, so once all names are cached each call returns 100
        // without work.
        if(cacheIndex >= Config.graphNames.length) {
            return 100;
        }
        if(imageCache == null) {
            imageCache = new Hashtable();
            cacheIndex = 0;
        }
        try {
            System.out.print("Caching '"+Config.graphNames[cacheIndex]+"'... ");
            System.gc();
            Image im = Image.createImage("/res/"+
                    Config.graphNames[cacheIndex]+".png");
            imageBytes += im.getWidth()*im.getHeight()*2;
            imageCache.put(Config.graphNames[cacheIndex], im);
            ++cacheIndex;
            System.out.println("ok");
        } catch (Exception e) {
            showError("Not cached: "+Config.graphNames[cacheIndex]);
            // A failure returns 100 and leaves cacheIndex on the failing name.
            return 100;
        }
        // Integer percentage, e.g. the 5th image of 25 gives 100*5/25 = 20.
        return (short) (100*cacheIndex/Config.graphNames.length);
    }

    public static Image getImage(String key) {
        return (Image) imageCache.get(key);
    }

    /**
     * Needs instance set by the constructor; a leading '/' resolves from the root of the
     * application's resources.
     */
    public static final InputStream openResource(String file) {
        return Midlet.instance.getClass().getResourceAsStream(file);
    }

    /**
     * Notify error to user
     */
    public static void showError(String msg) {
        System.out.println(msg);
        errorMessage = msg;
        // Repaints at once so the error state shows even if the caller blocks afterwards.
        Game.changeState((byte) 11, null);
        refresh();
    }

    /**
     * Collects garbage first; values are whole KB, e.g. total 1048576 and free 262144 bytes give
     * "U:768/F:256/T:1024 KB".
     */
    public static String memoryInfo() {
        System.gc();
        Runtime rt = Runtime.getRuntime();
        long free = rt.freeMemory();
        long total = rt.totalMemory();
        return "U:"+((total-free)/1024)+"/F:"+(free/1024)+"/T:"+(total/1024)+" KB";
    }
}
