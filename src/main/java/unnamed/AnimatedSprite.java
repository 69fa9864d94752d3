/*
 * Draws the current animation frame of a sprite and steps through a sequence of frame numbers.
 * Frames come from separate images when no sheet is set, otherwise from piece layouts, explicit
 * regions or equal grid cells, checked in that order in paint. The constructor slices the sheet
 * into cells and installs a sequence listing every cell in order. nextFrame advances and wraps the
 * index, and paint subtracts the origin from the position and hands the chosen rectangle to
 * GameCanvas.drawImageAligned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    private Image[] frameImages = null;
    private Image sheet = null;
    public short cellWidth;
    public short cellHeight;
    public short[][] frameRegions = null;
    public byte[][] pieceRegions = null;
    public byte[][][] pieceLayouts = null;
    private byte frameCount;
    public byte frameIndex;
    public byte[] sequence = null;
    public short originX;
    public short originY;
    public short posX;
    public short posY;
    public byte transform;
    public boolean mirrored = false;
    public boolean multiRow = false;
    public byte columns;

    private void reset() {
        this.cellWidth = 0;
        this.cellHeight = 0;
        this.frameCount = 0;
        this.originX = 0;
        this.originY = 0;
        this.posX = 0;
        this.posY = 0;
        this.frameIndex = 0;
        this.transform = 0;
    }

    private AnimatedSprite() {
    }

    public AnimatedSprite(Image atlas, short width, short height) {
        this.reset();
        this.sheet = atlas;
        this.cellWidth = width;
        this.cellHeight = height;
        // The grid counts rows only when the sheet is taller than one cell; a 64x32 sheet with
        // 16x16 cells gives 4 columns, 2 rows and 8 frames.
        this.multiRow = this.sheet.getHeight() > this.cellHeight;
        if (this.multiRow) {
            this.columns = (byte)(atlas.getWidth() / width);
            byte rows = (byte)(atlas.getHeight() / height);
            this.frameCount = (byte)(this.columns * rows);
        } else {
            this.frameCount = (byte)(atlas.getWidth() / width);
        }

        byte[] seq = new byte[this.frameCount];

        for(int i = 0; i < this.frameCount; ++i) {
            seq[i] = (byte)i;
        }

        // The default sequence is 0 to frameCount-1, so every cell plays once in sheet order.
        this.setSequence(seq);
    }

    public final void setOrigin(short x, short y) {
        this.originX = x;
        this.originY = y;
        if (this.transform == 2) {
            // Under transform 2 the x origin is measured from the right edge, so a 16-wide cell
            // with x 4 stores 12; without a sheet the width comes from the current frame image, so
            // a sequence must already be set.
            this.originX = (short)((this.sheet != null ? this.cellWidth : this.frameImages[this.sequence[this.frameIndex]].getWidth()) - x);
        }

    }

    public final void setImage(Image atlas, short width, short height) {
        this.reset();
        this.sheet = atlas;
        this.cellWidth = width;
        this.cellHeight = height;
        // Unlike the constructor, this counts frames from the width alone and leaves multiRow,
        // columns and the sequence unchanged.
        this.frameCount = (byte)(atlas.getWidth() / width);
    }

    public final void setPosition(short x, short y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setSequence(byte[] seq) {
        this.sequence = seq;
        this.frameIndex = 0;
    }

    /**
     * Returns true on the step that wraps back to index 0, marking one full pass of the sequence.
     */
    public final boolean nextFrame() {
        ++this.frameIndex;
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 0;
            return true;
        } else {
            return false;
        }
    }

    public final void paint(Graphics g) {
        short ox;
        short oy;
        if (this.mirrored) {
            // When mirrored, the origin axes swap: x uses cellHeight minus originY and y uses
            // originX.
            ox = (short)(this.cellHeight - this.originY);
            oy = this.originX;
        } else {
            ox = this.originX;
            oy = this.originY;
        }

        short dx = (short)(this.posX - ox);
        short dy = (short)(this.posY - oy);
        int sx = 0;
        int sy = 0;
        int sw = 0;
        int sh = 0;
        byte mode = 0;
        Image img = null;
        if (this.sheet == null) {
            img = this.frameImages[this.sequence[this.frameIndex]];
            sw = img.getWidth();
            sh = img.getHeight();
            mode = this.transform;
        } else {
            int i;
            if (this.pieceRegions != null) {
                // Composite frame drawn piece by piece from the sheet
                byte[][] piece = this.pieceLayouts[this.sequence[this.frameIndex]];

                // Each layout entry holds a region index and x, y offsets; each region holds x, y,
                // width and height. The loop stops before a layout's last entry.
                for(i = 0; i < piece.length - 1; ++i) {
                    byte[] slot = this.pieceRegions[piece[i][0]];
                    GameCanvas.drawImageAligned(g, this.sheet, slot[0], slot[1], slot[2], slot[3], this.transform, dx + piece[i][1], dy + piece[i][2]);
                }

                return;
            }

            if (this.frameRegions != null) {
                short[] clip = this.frameRegions[this.sequence[this.frameIndex]];
                sx = clip[0];
                sy = clip[1];
                sw = clip[2];
                sh = clip[3];
                mode = this.transform;
                img = this.sheet;
            } else {
                // Adjust the transform for the mirrored state
                if (this.mirrored) {
                    // Mirroring maps transforms 0, 2 and 1 to 5, 7 and 4; any other transform
                    // leaves mode 0.
                    if (this.transform == 0) {
                        mode = 5;
                    } else if (this.transform == 2) {
                        mode = 7;
                    } else if (this.transform == 1) {
                        mode = 4;
                    }
                } else {
                    mode = this.transform;
                }

                // Past the end of the sequence, the raw frame index is used as the cell number.
                i = this.frameIndex < this.sequence.length ? this.sequence[this.frameIndex] : this.frameIndex;
                if (this.multiRow) {
                    // With 4 columns of 16x16 cells, cell 6 starts at x 32, y 16.
                    sx = i % this.columns * this.cellWidth;
                    sy = i / this.columns * this.cellHeight;
                } else {
                    sx = i * this.cellWidth;
                }

                sw = this.cellWidth;
                sh = this.cellHeight;
                img = this.sheet;
            }
        }

        GameCanvas.drawImageAligned(g, img, sx, sy, sw, sh, mode, dx, dy);
    }
}
