/*
 * Makes the game's resources under src/main/resources/res/: texts.bin from src/main/texts/texts.txt,
 * the bitmap fonts num.fnt, rus.fnt and eng.fnt drawn from a system font, the placeholder pictures
 * (one flat colour each, sized as the code cuts them) and the tank map aqua_map.dat; and the
 * picture strip of the game server stand-in, stubs/server/pictures.png.
 * Run from the project's root: java tools/MakeResources.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class MakeResources {

	static final File RES = new File("src/main/resources/res");

	public static void main(String[] args) throws IOException {
		// Headless mode lets the fonts and images be drawn with no display.
		System.setProperty("java.awt.headless", "true");
		RES.mkdirs();
		texts();
		StringBuilder ascii = new StringBuilder();
		for (char c = '!'; c <= '~'; c++) {
			// ^ marks a line break in texts, so it gets no glyph.
			if (c != '^') {
				ascii.append(c);
			}
		}
		StringBuilder cyrillic = new StringBuilder();
		// А to я is 64 letters, one byte each in Windows-1251, so the byte count written matches
		// the char count.
		for (char c = '\u0410'; c <= '\u044f'; c++) {
			cyrillic.append(c);
		}
		font("num.fnt", "0123456789$.,+-:/%()");
		font("rus.fnt", cyrillic.toString());
		font("eng.fnt", ascii.toString());
		pictures();
		// The map is 20 x 15 = 300 bytes, every one 0.
		Files.write(new File(RES, "aqua_map.dat").toPath(), new byte[20 * 15]);
	}

	/** A short count, then for each text a short length and its chars. */
	static void texts() throws IOException {
		TreeMap<Integer, String> texts = new TreeMap<>();
		List<String> lines = Files.readAllLines(new File("src/main/texts/texts.txt").toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			int tab = line.indexOf('\t');
			// A line without a tab throws, and a number given twice keeps its last text.
			texts.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1));
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(RES, "texts.bin")));
		// Numbers missing below the highest are written as empty texts, so a text's place in the
		// file is its number.
		int count = texts.lastKey() + 1;
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			String s = texts.getOrDefault(i, "");
			out.writeShort(s.length());
			// writeChars writes two bytes per char, while the length before it counts chars.
			out.writeChars(s);
		}
		out.close();
	}

	/**
	 * A byte char count, the chars (Cyrillic as Windows-1251), a short x and width for each glyph
	 * in the strip, then the strip's PNG with a short length. White glyphs with a dark shadow.
	 */
	static void font(String name, String chars) throws IOException {
		Font font = new Font("DejaVu Sans", Font.PLAIN, 11);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(font);
		int height = fm.getAscent() + fm.getDescent();
		int[] x = new int[chars.length()];
		int[] w = new int[chars.length()];
		int width = 0;
		for (int i = 0; i < chars.length(); i++) {
			x[i] = width;
			// One pixel more per glyph leaves room for the shadow drawn one pixel to the right.
			w[i] = fm.charWidth(chars.charAt(i)) + 1;
			width += w[i];
		}
		BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = strip.createGraphics();
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int i = 0; i < chars.length(); i++) {
			String c = chars.substring(i, i + 1);
			g.setColor(new Color(0, 0, 0, 200));
			g.drawString(c, x[i] + 1, fm.getAscent() + 1);
			g.setColor(Color.WHITE);
			g.drawString(c, x[i], fm.getAscent());
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(strip, "png", png);

		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(RES, name)));
		// The count is one byte, so a font holds at most 255 chars; eng has 93.
		out.writeByte(chars.length());
		out.write(chars.getBytes(Charset.forName("windows-1251")));
		for (int i = 0; i < chars.length(); i++) {
			out.writeShort(x[i]);
			out.writeShort(w[i]);
		}
		// Above 65535 bytes, the length would keep only its low 16 bits.
		out.writeShort(png.size());
		png.writeTo(out);
		out.close();
	}

	static void pictures() throws IOException {
		// Fish sheets: ten cells of Aquarium.spriteWidths x spriteHeights, in fishImageNames order
		String[] fish = { "cloun", "cardinal", "chromis", "damselfish", "dispar", "lo", "pseudochromis", "pseudochromis2", "tang_yellow", "tang" };
		int[] fishW = { 26, 19, 20, 20, 24, 41, 19, 20, 52, 69 };
		int[] fishH = { 14, 15, 10, 10, 11, 23, 7, 8, 47, 41 };
		int[] fishColour = { 0xff8000, 0xd04040, 0x40c0a0, 0x4060ff, 0xff60c0, 0xe0e040, 0xa040e0, 0xc0a0ff, 0xffd000, 0x2080ff };
		for (int i = 0; i < fish.length; i++) {
			// For example, cloun is 260x14.
			png(fish[i], 10 * fishW[i], fishH[i], fishColour[i]);
		}
		png("malek", 10 * 8, 5, 0xffa060);
		png("aqua_ts", 16, 16, 0x104070);
		png("aquarium", 240, 320, 0x104070);
		png("actions", 6 * 34, 32, 0x30a030);
		png("pictograms", 13 * 17, 17, 0x40b0ff);
		png("bar_mono", 80, 10, 0x40c0ff);
		png("bar_grad", 80, 10, 0x40e040);
		png("box", 24, 14, 0xa06030);
		png("food", 3, 3, 0xc08040);
		png("cursor", 4 * 13, 9, 0xffff40);
		png("arrow", 4 * 15, 15, 0xffff40);
		png("arrows", 2 * 6, 9, 0xffff40);
		png("bubble_big", 7, 7, 0xc0e0ff);
		png("bubble_middle", 5, 5, 0xc0e0ff);
		png("bubble_small", 3, 3, 0xc0e0ff);
		// The net is tiled over the tank behind the menus, so it lets the tank show through.
		png("net", 16, 16, 0xb0001830);

		// The game server stand-in's picture strip: 16x16 cells, each of one flat colour
		BufferedImage strip = new BufferedImage(8 * 16, 2 * 16, BufferedImage.TYPE_INT_RGB);
		// The strip is 8 x 2 cells of 16, so 128x32. GameServer counts (128/16) * (32/16) = 16
		// pictures.
		Graphics2D g = strip.createGraphics();
		for (int i = 0; i < 16; i++) {
			g.setColor(Color.getHSBColor(i / 16f, 0.7f, 0.9f));
			// Cell i sits at column i % 8, row i / 8, so cell 9 is at (16, 16).
			g.fillRect(i % 8 * 16, i / 8 * 16, 16, 16);
		}
		ImageIO.write(strip, "png", new File("stubs/server/pictures.png"));
	}

	static void png(String name, int width, int height, int argb) throws IOException {
		// A colour with no alpha byte is taken as opaque, so full transparency cannot be asked
		// for. The net's 0xb0 alpha is kept.
		if ((argb >>> 24) == 0) {
			argb |= 0xff000000;
		}
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ImageIO.write(img, "png", new File(RES, name + ".png"));
	}
}
