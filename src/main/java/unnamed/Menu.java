/*
 * Draws a vertical menu of StyledText items centered across the screen, with an optional wrapped
 * text block above them and an animated cursor beside the current item. The constructor computes
 * each item's x position and the list height; select() adds the text block, next() and previous()
 * move the index with wrap-around, skipping disabled items, and paint() lays out text then items.
 * The cursor is static and shared by all menus, so setCursor must be called before any paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class Menu {

	private StyledText selected = null;
	public static int itemSpacing = 10;

	private StyledText[] items = null;
	private boolean[] enabled = null;
	private short[] itemX = null;

	public short index;
	public short offsetX;
	public short offsetY;

	/**
	 * Computed once when the class loads, from the screen width at that time.
	 */
	public static int itemWidth = Config.screenWidth - 20;
	private int maxItemWidth = 0;
	private int listHeight = 0;
	private int selectedHeight = 0;

	private static AnimatedSprite cursor = null;
	/**
	 * Static, so shared by all menus; each new menu resets it.
	 */
	private static long lastRedraw;

	public Menu(StyledText[] items) {
		this.items = items;
		enabled = new boolean[this.items.length];
		itemX = new short[this.items.length];
		index = 0;

		listHeight = this.items.length * StyledText.lineHeight;

		int width = 0;
		int i = this.items.length;
		while(--i >= 0) {
			width = this.items[i] == null ? 0 : this.items[i].width;
			// Shift binds after subtraction, so width 100 on a 176 screen gives x 38; a null item
			// counts as width 0.
			itemX[i] = (short)(Config.screenWidth-width >> 1);
			enabled[i] = true;
			if(maxItemWidth < width) {
				maxItemWidth = width;
			}
		}

		lastRedraw = 0;
	}

	public static void setCursor(AnimatedSprite cursor) {
		Menu.cursor = cursor;
		// Origin at the cursor's right edge, so it sits just left of the item text.
		Menu.cursor.setOrigin((short)(Menu.cursor.cellWidth-1), (short)0);
	}

	/**
	 * Wraps to itemWidth only if no line width is known yet, then again at the widest line; the
	 * height follows the resulting line count.
	 */
	public final void select(StyledText item) {
		selected = item;
		if(selected.maxLineWidth == 0) {
			selected.wrap(itemWidth);
		}
		selected.wrap(selected.maxLineWidth);
		selectedHeight = selected.lineCount * StyledText.lineHeight;
	}

	public final void setItemOffset(int index, int width) {
		itemX[index] = (short)((Config.screenWidth-width) >> 1);
		if(maxItemWidth < width) {
			maxItemWidth = width;
		}
	}

	public final int height() {
		// E.g. 5 items of line height 14 and a 2-line selection give 70+28+10 = 108.
		return listHeight + selectedHeight + (selected != null ? itemSpacing : 0);
	}

	public final void setIndex(int i) {
		// Out-of-range values wrap: -1 becomes the last item, items.length becomes 0.
		this.index = (short)i;
		if(this.index < 0) {
			this.index = (short)(items.length-1);
		} else if(this.index >= items.length) {
			this.index = 0;
		}
	}

    public final void setEnabled(int i, boolean value) {
    	enabled[i] = value;
    }

	public final void next() {
		// Repeats until an enabled item is reached, so at least one item must be enabled.
		do {
			setIndex(this.index + 1);
		} while(!enabled[index]);
	}


    public final void previous() {
        do {
            setIndex(this.index - 1);
        } while(!enabled[index]);
    }

    public final void setOffset(int x, int y) {
        offsetX = (short)(x == -1 ? 0 : x);
        offsetY = (short) y;
    }

    public final void paint(Graphics g) {
        int x, y;

        // -2 asks for vertical centering; the result is stored, so later size changes are not
        // recentered.
        if(offsetY == -2) {
        	// center vertically
        	offsetY = (short) (Config.screenHeight-height() >> 1);
        }

        int yOffset = 0;
        if(selected != null) {
            x = Config.screenWidth-selected.maxLineWidth >> 1;
            selected.draw(g, x, offsetY, selected.maxLineWidth);
            yOffset = selectedHeight + itemSpacing;
        }

        int i = items.length;
        while(--i >= 0) {
            x = offsetX + itemX[i];
            y = offsetY  + i * StyledText.lineHeight + yOffset;

            if(i == index) {
                // 5 px left of the item, centered on the font height, e.g. font 12 and cursor 8
                // high give y+2.
                cursor.setPosition((short)(x-5),
                		(short)(y + (StyledText.fontHeight-cursor.cellHeight >>1)));
            	cursor.paint(g);
            }

            if(items[i] != null) {
                items[i].drawAt(g, x, y);
            }
        }

        // Advances the cursor animation at most once per 200 ms, whatever the frame rate.
        if(Midlet.frameStart-lastRedraw > 200) {
        	lastRedraw = Midlet.frameStart;
        	cursor.nextFrame();
        }
    }

}
