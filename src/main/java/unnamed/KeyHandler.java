/*
 * Turns canvas key events into static flags the game polls. GameCanvas calls setKeyState on each
 * press and release; it records the last key, feeds digit presses to a cheat-code detector, and
 * sets the flag for that key. While ServerSync.textEntry is on, digits leave the movement flags
 * unchanged and are turned into lastChar through ServerSync.nextKeyChar, and soft key 2, delete
 * and '#' set ServerSync.backspace. setCanvas must be called before any key outside the fixed
 * codes arrives, since those are resolved through the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler {

    public static Canvas canvas = null;

    public static boolean fire = false;
    public static boolean up = false;
    public static boolean down = false;
    public static boolean left = false;
    public static boolean right = false;
    public static boolean key1 = false;
    public static boolean key3 = false;
    public static boolean key7 = false;
    public static boolean key9 = false;
    public static boolean star = false;
    public static boolean hash = false;

    public static boolean softKey1 = false;
    public static boolean softKey2 = false;

    /**
	 * Phone specific back or space or backspace key
	 */
    public static boolean deleteKey = false;

	/**
	 * Any key pressed or hold
	 */
	public static boolean anyKey = false;

    /**
     * Last key pressed or hold
     */
    public static int lastKey = 0;

    /**
     * Completing a row toggles the cheatFlags entry of the same index; GameCanvas shows the frame
     * rate for entry 0 and memory use for entry 1.
     */
    private static final short[][] cheatSequences = {
        {Canvas.KEY_NUM9, Canvas.KEY_NUM1, Canvas.KEY_NUM1}, // FPS    911
        {Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM9}, // MEMORY 199
        {Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2}  // 222
    };
    public final static boolean[] cheatFlags = new boolean[KeyHandler.cheatSequences.length];
    /**
     * Keys of each sequence matched so far.
     */
    private final static byte[] cheatCounters = new byte[KeyHandler.cheatSequences.length];
    private final static int lastCheat = KeyHandler.cheatSequences.length-1;

    public static char lastChar = '\0';

    public static void setCanvas(Canvas canvas) {
        KeyHandler.canvas = canvas;
    }

    public static void setKeyState(int key, boolean state) {

        if(state) {
            lastKey = key;
			anyKey = true;
        }

        // Only digit presses reach the detector; releases and other keys leave the counters as
        // they are.
        if(state && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // cheat codes detector
            int i = lastCheat;
            // A mismatch resets to 0 without testing the key as a new start, e.g. 9,9,1,1 never
            // completes 9,1,1 since the second 9 resets it.
            while(i >= 0) {
                if(cheatSequences[i][cheatCounters[i]] == key) {
                    if(++cheatCounters[i] == cheatSequences[i].length) {
                        cheatCounters[i] = 0;
                        cheatFlags[i] = !cheatFlags[i];
                    }
                } else {
                    cheatCounters[i] = 0;
                }
                --i;
            }

        }

        // Digit to pass to text entry, with 0 given as 10; -1 means no character.
        int mapKey = -1;

        // currently used keys are:
        // NUMBER(s), UP, DOWN, LEFT, RIGHT, FIRE, NokiaSoft1, NokiaSoft2

        if(key == Canvas.KEY_NUM5) {
			// When ServerSync.textEntry is set, the digit keys act as text entry: movement flags
			// stay unchanged and only mapKey is recorded.
			if(!ServerSync.textEntry) {
	            fire = state;
			}
            if(state) {
                mapKey = 5;
            }
        } else if(key == Config.softKey1 || key == Config.softKey1Alt
					|| key == Config.softKey3) {
            softKey1 = state;
        } else if(key == Config.softKey2 || key == Config.softKey2Alt) {
            softKey2 = state;
			if(ServerSync.textEntry && state) {
				ServerSync.backspace = true;
			}
        } else if(key == Config.deleteKey) {
            deleteKey = state;
			if(ServerSync.textEntry && state) {
				ServerSync.backspace = true;
			}
        } else if(key == Canvas.KEY_NUM2) {
			if(!ServerSync.textEntry) {
            	up = state;
			}
            if(state) {
                mapKey = 2;
            }
        } else if(key == Canvas.KEY_NUM4) {
			if(!ServerSync.textEntry) {
            	left = state;
			}
            if(state) {
                mapKey = 4;
            }
        } else if(key == Canvas.KEY_NUM6) {
			if(state) {
                mapKey = 6;
			}
			if(!ServerSync.textEntry) {
				right = state;
			}
        } else if(key == Canvas.KEY_NUM8) {
			if(state) {
                mapKey = 8;
			}
			if(!ServerSync.textEntry) {
				down = state;
			}
        } else if(key == Canvas.KEY_NUM1) {
			if(!ServerSync.textEntry) {
            	key1 = state;
			}
            if(state) {
                mapKey = 1;
            }
        } else if(key == Canvas.KEY_NUM3) {
			if(!ServerSync.textEntry) {
            	key3 = state;
			}
            if(state) {
                mapKey = 3;
            }
        } else if(key == Canvas.KEY_NUM7) {
			if(!ServerSync.textEntry) {
            	key7 = state;
			}
            if(state) {
                mapKey = 7;
            }
        } else if(key == Canvas.KEY_NUM9) {
			if(!ServerSync.textEntry) {
            	key9 = state;
			}
            if(state) {
                mapKey = 9;
            }
        } else if(key == Canvas.KEY_NUM0) {
            if(state) {
                mapKey = 10;
            }
        } else if(key == Canvas.KEY_STAR) {
            star = state;
        } else if(key == Canvas.KEY_POUND) {
            hash = state;
			if(ServerSync.textEntry && state) {
				ServerSync.backspace = true;
			}
        } else {
            // mapped instead
            switch(canvas.getGameAction(key)) {
				case Canvas.FIRE:
					fire = state;
					break;
				case Canvas.UP:
					up = state;
					break;
				case Canvas.DOWN:
					down = state;
					break;
				case Canvas.LEFT:
					left = state;
					if(state) {
						--ServerSync.pendingOffset;
					}
					break;
				case Canvas.RIGHT:
					right = state;
					if(state) {
						++ServerSync.pendingOffset;
					}
					break;
            }
        }

		// Only presses of digit keys produce a character.
		if(mapKey != -1 && ServerSync.textEntry) {
			lastChar = ServerSync.nextKeyChar(mapKey);
		}

    }

    /**
     * Releases the last pressed key
     */
    public static void clearKeys() {
        // Only the last key is released; flags of other keys still held stay set. Releasing does
        // not change lastKey.
        anyKey = false;
        setKeyState(lastKey, false);
    }
}
