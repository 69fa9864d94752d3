/*
 * Measures and draws text either with the platform's small proportional system font or, once
 * loadFonts has run, with bitmap fonts whose glyphs are cut from image strips. In system mode a
 * StyledText keeps its string; in bitmap mode each char becomes a code locating its glyph in the
 * tables loadFonts fills. wrap counts the lines needed for a width and records lineCount and
 * maxLineWidth. draw walks the words the same way and paints each one through drawCodes as a
 * temporary StyledText. The mode flag is static and shared, so a StyledText built before loadFonts
 * keeps only its string and its codes stay null.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class StyledText {

    /**
     * Created lazily by initFont and used only in system mode.
     */
    private static Font font = null;
    /**
     * Number of bitmap fonts, set from the file count in loadFonts.
     */
    private static byte fontCount = 0;
    /**
     * One glyph strip per font; a glyph is the column slice given by charMetrics.
     */
    private static Image[] images = null;

    /**
     * Per font, the chars in glyph order; a char's position here is the char index stored in its
     * code.
     */
    private static String[] fontChars = null;
    /**
     * Per font, a pair for each char: x offset in the strip at 2k and glyph width at 2k+1.
     */
    private static short[][] charMetrics = null;

    /**
     * Taken from the system font, or from the first bitmap font once fonts load.
     */
    public static short fontHeight;
    public static short lineHeight;
    public static short spaceWidth;
    /**
     * Set once the system font has been put on some Graphics; drawCodes also compares the
     * Graphics' own font.
     */
    private static boolean fontReady = false;

    // Each code holds the font index in the high byte and the char index in the low byte
    public short[] codes = null;
    /**
     * Total advance width in pixels: measureString in system mode, measureCodes in bitmap mode.
     */
    public short width = 0;
    /**
     * Cleared by loadFonts and never set back.
     */
    private static boolean useSystemFont = true;

    private String text = null;

    /**
     * Only ever raised by wrap, so it keeps the widest line seen across calls.
     */
    public int maxLineWidth;
    public int lineCount;

    // Code for a space or a char missing from every font
    private static final short CODE_SPACE = -1;

    // Code for the '^' line break
    private static final short CODE_NEWLINE = -2;

    private static void applyFont(Graphics g) {
        initFont();
        g.setFont(font);
        fontReady = true;
    }

    /**
     * spaceWidth is half the height, so a font 13 pixels high gives a space of 6.
     */
    private static void initFont() {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontHeight = (short) font.getHeight();
            lineHeight = (short) font.getHeight();
            spaceWidth = (short) (fontHeight >> 1);
        }
    }

    /**
     * For example, a char found at position 5 in font 1 gets code 5 + (1 << 8) = 261.
     */
    public StyledText(String s) {
        if (useSystemFont) {
            text = s;
            width = measureString(text);
        } else {
            codes = new short[s.length()];

            nextChar:
            for (int i = 0, n = codes.length; i < n; i++) {
                char c = s.charAt(i);
                if (c == '^') {
                    codes[i] = CODE_NEWLINE;
                    continue;
                }
                codes[i] = CODE_SPACE;
                // Fonts are searched from the last loaded to the first, so a char present in two
                // fonts takes the later one.
                for (int j = fontCount; --j >= 0;) {
                    int k = fontChars[j].indexOf(c);
                    if (k != -1) {
                        codes[i] = (short) (k + (j << 8));
                        continue nextChar;
                    }
                }
            }

            width = measureCodes(codes);
        }
    }

    /**
     * Builds the per-word pieces in wrap and draw; in system mode it leaves codes null and width
     * 0.
     */
    private StyledText(short[] codes) {
        if (!useSystemFont) {
            this.codes = codes;
            width = measureCodes(codes);
        }
    }

    /**
     * Each resource holds an unsigned byte count, that many char bytes, a pair of shorts per char,
     * a short image length and the image bytes; a font that fails shows an error, leaves its slot
     * null and loading moves on.
     */
    public static void loadFonts(String[] fontFiles) {
        System.out.println("Initing fonts:");

        useSystemFont = false;

        fontCount = (byte) fontFiles.length;
        images = new Image[fontCount];
        fontChars = new String[fontCount];
        charMetrics = new short[fontCount][];
        for (int i = 0; i < fontCount; i++) {
            try {
                System.out.print("Font: " + fontFiles[i] + "... ");

                DataInputStream din = new DataInputStream(Midlet.openResource("/res/" + fontFiles[i]));

                int charCount = din.readUnsignedByte();

                StringBuffer sb = new StringBuffer();
                int c;
                // Stops early if the stream ends before charCount chars.
                for (int j = 0; j < charCount && (c = din.read()) != -1; j++) {
                    // maps Windows-1251 Cyrillic bytes to Unicode
                    sb.append((char) (c >= 0xc0 && c <= 0xff ? 0x0350 + c : c));
                }
                fontChars[i] = sb.toString();
                System.gc();

                // Two shorts per char, so charCount chars need charCount << 1 entries.
                charMetrics[i] = new short[charCount << 1];
                for (int j = 0; j < charCount; j++) {
                    charMetrics[i][j << 1] = din.readShort();
                    charMetrics[i][(j << 1) + 1] = din.readShort();
                }

                short bytesPerImage = din.readShort();
                byte[] imgData = new byte[bytesPerImage];
                din.readFully(imgData);
                images[i] = Midlet.createImage(imgData);
                // Only the first font sets the shared metrics, with a 2 pixel gap added between
                // lines.
                if (i == 0) {
                    fontHeight = (short) images[0].getHeight();
                    lineHeight = (short) (fontHeight + 2);
                    spaceWidth = (short) (fontHeight >> 1);
                }
                din.close();

                System.gc();

                System.out.println("done.");
            } catch (Exception e) {
                Midlet.showError("'" + fontFiles[i] + "': " + e);
            }
        }
    }

    /**
     * Returns 0 in bitmap mode, where measureCodes gives the width.
     */
    private static short measureString(String s) {
        if (useSystemFont) {
            initFont();
            return (short) font.stringWidth(s);
        }
        return 0;
    }

    /**
     * Code 261 reads its width from charMetrics[1][(5 << 1) + 1], which is charMetrics[1][11];
     * space and newline codes add spaceWidth.
     */
    public static short measureCodes(short[] codes) {
        if (!useSystemFont) {
            short width = 0;

            for (short code : codes) {
                width += (code == CODE_SPACE || code == CODE_NEWLINE ? spaceWidth : charMetrics[(byte) (code >> 8)][((short) (code & 0xff) << 1) + 1]);
            }

            return width;
        }
        return 0;
    }

    /**
     * Counts the lines needed to fit the text into the given width.
     */
    public final int wrap(int width) {
        // Lines are counted from 1; wordCount is the number of words placed on the current line.
        int charI = 0, lineWidth = 0, wordCount = 0, lineCount = 1;
        StyledText word = null;
        int N = (useSystemFont ? text.length() : codes.length);

        // In system mode words are split only at spaces and '^' gets no special handling.
        do {
            int next;
            if (useSystemFont) {
                next = text.indexOf(' ', charI);
                if (next == -1) {
                    next = text.length();
                }
                word = new StyledText(text.substring(charI, next));
            } else {
                // A newline starts a new line with wordCount 1, so an overwide word right after it
                // is handled as a second word and counts a further line.
                if (charI < N && codes[charI] == CODE_NEWLINE) {
                    lineCount++;
                    lineWidth = 0;
                    wordCount = 1;
                    charI++;
                    continue;
                } else {
                    next = indexOfCode(CODE_SPACE, charI);
                }
                // With no space left, the word runs to the end of the text.
                next = (next != -1 ? next : codes.length);
                word = new StyledText(subCodes(charI, next));
            }
            // Steps past the space that ended the word.
            charI = next + 1;

            final short w = word.width;
            wordCount++;

            // A word fits only when the sum stays strictly below width; each placed word adds its
            // width plus a gap of spaceWidth - 1. With width 100 and spaceWidth 6, a 40 pixel word
            // gives 45, then a 50 pixel word gives 100, and any further word starts a new line.
            if (lineWidth + w < width) {
                lineWidth += w + (spaceWidth - 1);
            } else {
                // maxLineWidth is raised only when a line breaks, so the last line is never
                // measured here; the check after the loop falls back to the full width.
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                // A single word that is already too wide at the start of a line is not pushed to a
                // new line; it fills its line, as draw does, and a word after it starts a new one.
                if (wordCount == 1) {
                    lineWidth = wordCount = 0;
                    // A new line is counted only if text remains after the overwide word.
                    if (charI < N) {
                        lineCount++;
                    }
                    continue;
                }
                lineWidth = w + (spaceWidth - 1);
                wordCount = 1;
                lineCount++;
            }
        } while (charI < N);

        if (maxLineWidth == 0) {
            maxLineWidth = this.width;
        }

        this.lineCount = lineCount;

        return lineCount;
    }

    public final void draw(Graphics g, int x, int y, int width) {
        draw(g, x, y, width, 0, 0);
    }

    /**
     * Draws the text wrapped to the given width; with non-zero fromLine and nLines
     * only those lines are drawn.
     */
    public final void draw(Graphics g, int x, int y, int width, int fromLine, int nLines) {
        // Steps through words exactly as wrap does, so lineCount here matches the lines wrap
        // counted and fromLine is 1-based.
        int charI = 0, lineWidth = 0, x0 = x, wordCount = 0, lineCount = 1;
        int N = (useSystemFont ? text.length() : codes.length);
        StyledText word = null;

        do {
            int next;
            if (useSystemFont) {
                next = text.indexOf(' ', charI);
                if (next == -1) {
                    next = text.length();
                }
                word = new StyledText(text.substring(charI, next));
            } else {
                if (charI < N && codes[charI] == CODE_NEWLINE) {
                    x = x0;
                    // y advances only for lines inside the window, so the first drawn line lands
                    // at the given y.
                    if (fromLine == 0 || nLines == 0 || (lineCount >= fromLine && lineCount < fromLine + nLines)) {
                        y += lineHeight;
                    }
                    lineCount++;
                    lineWidth = 0;
                    wordCount = 1;
                    charI++;
                    continue;
                } else {
                    next = indexOfCode(CODE_SPACE, charI);
                }

                next = (next != -1 ? next : codes.length);
                word = new StyledText(subCodes(charI, next));
            }
            charI = next + 1;

            final short w = word.width;
            wordCount++;

            if (lineWidth + w < width) {
                lineWidth += w + (spaceWidth - 1);
                if (fromLine == 0 || nLines == 0 || (lineCount >= fromLine && lineCount < fromLine + nLines)) {
                    // With wrapped set, drawCodes stops a word once it reaches the given width.
                    word.drawCodes(g, x, y, width, true);
                }
                x += w + (spaceWidth - 1);
            } else {
                if (wordCount == 1) {
                    lineWidth = wordCount = 0;
                    if (fromLine == 0 || nLines == 0 || (lineCount >= fromLine && lineCount < fromLine + nLines)) {
                        word.drawCodes(g, x, y, width, true);
                    }
                    if (fromLine == 0 || nLines == 0 || (lineCount >= fromLine && lineCount < fromLine + nLines)) {
                        y += lineHeight;
                    }
                    lineCount++;
                    continue;
                }

                // The y step belongs to the line being left, and lineCount rises before the moved
                // word is tested against the window.
                x = x0;
                if (fromLine == 0 || nLines == 0 || (lineCount >= fromLine && lineCount < fromLine + nLines)) {
                    y += lineHeight;
                }
                lineCount++;
                if (fromLine == 0 || nLines == 0 || (lineCount >= fromLine && lineCount < fromLine + nLines)) {
                    word.drawCodes(g, x, y, width, true);
                }
                x += w + (spaceWidth - 1);
                lineWidth = w + (spaceWidth - 1);
                wordCount = 1;
            }
        } while (charI < N);
    }

    /**
     * Draws without clipping and returns the x just past the text.
     */
    public final int drawAt(Graphics g, int x, int y) {
        return drawCodes(g, x, y, 0, false);
    }

    private int drawCodes(Graphics g, int x, int y, final int maxW, final boolean wrapped) {
        if (useSystemFont) {
            // Each paint hands in a Graphics with the default font, so the system font is set
            // again whenever the Graphics does not hold it.
            if (!fontReady || g.getFont() != font) {
                applyFont(g);
            }
            g.setColor(0xffffff);
            g.drawString(text, x, y, 0);
            return x + width;
        } else {
            final int x0 = x;
            final int N = codes.length;
            for (int i = 0; i < N; i++) {
                final short code, w;

                // Both CODE_SPACE and CODE_NEWLINE only advance x by spaceWidth and draw nothing.
                if ((code = codes[i]) != CODE_SPACE && code != CODE_NEWLINE) {
                    final short charIndex = (short) (code & 0xFF);
                    final byte fontN = (byte) (code >> 8);
                    // colX is the glyph's left edge in its font's strip; the whole font height is
                    // copied.
                    final short colX = charMetrics[fontN][charIndex << 1];
                    w = charMetrics[fontN][(charIndex << 1) + 1];
                    GameCanvas.drawImageAligned(g, images[fontN], colX, 0, w, fontHeight, 0, x, y);
                } else {
                    w = spaceWidth;
                }

                x += w;

                // Clipping is measured from this word's own start, not from the line's start.
                if (wrapped && x - x0 >= maxW) {
                    break;
                }
            }

            return x;
        }
    }

    /**
     * In bitmap mode a temporary StyledText is built for each call.
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        if (useSystemFont) {
            if (!fontReady || g.getFont() != font) {
                applyFont(g);
            }
            g.setColor(0xffffff);
            g.drawString(text, x, y, 0);
        } else {
            final StyledText sText = new StyledText(text);
            sText.drawAt(g, x, y);
        }
    }

    /**
     * Copies codes from i inclusive to j exclusive.
     */
    private short[] subCodes(int i, final int j) {
        short[] newCodes = new short[j - i];
        System.arraycopy(codes, i, newCodes, 0, j - i);
        return newCodes;
    }

    /**
     * Scans from index 0 but accepts only matches at or after i; returns -1 when none is found.
     */
    private int indexOfCode(final short code, final int i) {
        final int N = codes.length;
        for (int j = 0; j < N; j++) {
            if (codes[j] == code && j >= i) {
                return j;
            }
        }
        return -1;
    }
}
