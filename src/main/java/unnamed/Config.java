/*
 * Holds global settings as static fields with built-in defaults; load() replaces them with values
 * read from config.ini through PropertyFile, passing the same defaults for missing keys. load()
 * must run before screen size, key codes or graphNames are read, and graphNames stays null until
 * it does. It also picks which image list the loader walks and, on tall screens, swaps the first
 * entry of the full list.
 */
package unnamed;

public final class Config {

    /**
     * The canvas constructor overwrites these with the real canvas size, and load() then sets them
     * from scr_width and scr_height.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    // defaults for Nokia-like models
    public static int softKey1 = -6;
    public static int softKey1Alt = 0;
    public static int softKey2 = -7;
    public static int softKey2Alt = 0;
    public static int softKey3 = 0;


    public static int deleteKey = -8;

    /**
     * Draw animated background
     */
    public static boolean drawLiveBack = true;

    /**
     * Settings that are off unless the file holds exactly 1.
     */
    public static boolean testJvmFreeze = false;
    public static boolean manualRepaintWait = false;
    public static boolean fatalOnJpgLoad = false;

    public static boolean redrawSplash = false;

    private static PropertyFile props = null;

    /**
     * Read from kind_count, default 10.
     */
    public static int kindCount = 10;

    /**
     * Points at one of the two arrays below, not a copy, so edits to that array show through here.
     */
    public static String[] graphNames;
    public static boolean graphLim255;

    public static String[] allGraphNames = {
		"aqua_ts",
		"actions",
		"pictograms",
		"bar_mono",
		"bar_grad",
		"tang",
		"tang_yellow",
		"lo",
		"cloun",
		"cardinal",
		"dispar",
		"damselfish",
		"chromis",
		"pseudochromis2",
		"pseudochromis",
		"box",
		"cursor",
		"malek",
		"net",
		"arrows",
		"arrow",
		"bubble_big",
		"bubble_middle",
		"bubble_small",
    	"food"
    };

    /**
     * The full list without "tang" and "malek": 23 names instead of 25.
     */
    public static String[] cutGraphNames = {
		"aqua_ts",
		"actions",
		"pictograms",
		"bar_mono",
		"bar_grad",
		"tang_yellow",
		"lo",
		"cloun",
		"cardinal",
		"dispar",
		"damselfish",
		"chromis",
		"pseudochromis2",
		"pseudochromis",
		"box",
		"cursor",
		"net",
		"arrows",
		"arrow",
		"bubble_big",
		"bubble_middle",
		"bubble_small",
    	"food"
    };

    public static void load() {
        System.out.print("Loading settings... ");
        props = new PropertyFile("config.ini");

        softKey1 = props.lookupInt("softkey1", -6);
        softKey1Alt = props.lookupInt("softkey11", 0);
        softKey2 = props.lookupInt("softkey2", -7);
        softKey2Alt = props.lookupInt("softkey22", 0);
        softKey3 = props.lookupInt("softkey3", 0);
        deleteKey = props.lookupInt("deletekey", -8);
        screenWidth = props.lookupInt("scr_width", 176);
        screenHeight = props.lookupInt("scr_height", 208);

        // Only the full list is changed; with cut_graph the first cut entry stays as it is.
        if(screenHeight >= 320) {
            Config.allGraphNames[0] = "aquarium";
        }

        testJvmFreeze = props.lookupInt("test_jvm_freeze", 0) == 1;
        manualRepaintWait = props.lookupInt("use_manual_repaint_wait", 0) == 1;
        props.lookupInt("use_backbuf", 0);
        fatalOnJpgLoad = props.lookupInt("fatal_err_on_jpg_load", 0) == 1;
        redrawSplash = props.lookupInt("redraw_splash", 0) == 1;

        drawLiveBack = props.lookupInt("draw_live_back", 1) == 1;

        kindCount = props.lookupInt("kind_count", 10);

        boolean cutImages = props.lookupInt("cut_graph", 0) == 1;
        graphNames = cutImages ? cutGraphNames : allGraphNames;

        graphLim255 = props.lookupInt("graph_lim_255", 0) == 1;

        // Dropped once read so the file contents can be collected.
        props = null;
        System.gc();
        System.out.println("done.");
    }
}
