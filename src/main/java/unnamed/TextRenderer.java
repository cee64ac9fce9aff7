/*
 * Lays out and draws book text on a MIDP canvas, in a system font or in a bitmap font cut from a
 * PNG strip. loadFont reads a font header and per-code widths and builds glyph positions; setText
 * and initCharTables prepare a byte buffer and the width tables. layoutLine then fills lineBuf and
 * lineOffsets with one line and advances offset, and drawLines justifies and draws that line. The
 * static fields hold screen geometry, margins and rotation, which every draw helper uses to map
 * logical coordinates to the screen. The order is loadFont, then setText, then layoutLine followed
 * by drawLines for each line.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextRenderer {
	/**
	 * Byte index in text of the next unread character; layoutLine moves it past each line it
	 * builds.
	 */
	public int offset;
	Font font;
	// font header (0: system font flag, 1: size, 2: style, 3: rotation, 4-6: text color, 7-9: background, 10: line gap), then widths
	public byte[]			charWidths	=		new byte[256];

	/**
	 * Maps a byte code to the char that the system font draws for it.
	 */
	public static char[]	charMap		=		new char[256];

	public static char[]	fontChars;
	/**
	 * Widths by byte code once initCharTables has loaded them; a value of -1 in slot 0 means they
	 * are not loaded, and layoutLine then uses charWidths with charMap.
	 */
	private static byte[]	activeWidths =		new byte[256];
	/**
	 * Codes that a break in alignMode 3 must not come right before; after loading they hold
	 * indices into fontChars, not letters.
	 */
	private static String	noBreakChars;
	/**
	 * Codes that alignMode 3 counts as break points; a break before one of them needs a breakable
	 * code before it too.
	 */
	private static String	breakChars;
	/**
	 * For bitmap fonts, maps a byte code to its slot in charMap, or 63 when fontChars holds a char
	 * missing from charMap.
	 */
	private static byte[]	charIndex	=		new byte[256];

	/**
	 * True when text holds two bytes per character, low byte first.
	 */
	private       boolean	wideChars;
	/**
	 * 0 copies without measuring, 1 cuts at the first character that overflows, 2 moves an
	 * overflowing word to the next line, 3 hyphenates by letter sets, 4 hyphenates keeping at
	 * least minSplit letters on each side.
	 */
	public        int		alignMode;
	/**
	 * Smallest letter count allowed on either side of a break in alignMode 4.
	 */
	public        int		minSplit;
	public        boolean	hyphenate;
	/**
	 * When false, whitespace is copied as is and the line is drawn as one run; when true, runs of
	 * whitespace collapse into one space and word positions are kept for justification.
	 */
	public        boolean	indentWrapped;

	/**
	 * Background color, also used to fill boxes in drawTextBox.
	 */
	public        int		frameColor;
	public        int		textColor;

	/**
	 * Byte code that ends a line at once and sets hitTerminator.
	 */
	public static int		stopChar;

	public byte[]			text;
	/**
	 * Output of layoutLine: byte codes for bitmap fonts, chars for system fonts.
	 */
	char[]					lineBuf = new char[500];
	// [0] word count, [1..] word x positions, second half: word start indices
	short[]					lineOffsets	= new short[80];
	/**
	 * Exclusive end of the text range that setText set.
	 */
	private int textEnd;

	/**
	 * Rotation 0 to 3 comes from font header byte 3; rotatedWidth and rotatedHeight are the text
	 * area as seen after rotation.
	 */
	public       static int	rotation,
							screenWidth, screenHeight,
							marginLeft, marginRight, marginTop, marginBottom, marginEnd,
							offsetY, offsetX,
							textWidth, textHeight,
							rotatedWidth, rotatedHeight;

	public static boolean	enabled	=		true;

	/**
	 * Paragraph indent in pixels, or -1 when indenting is off.
	 */
	private       static int	paraIndent;
	/**
	 * Set by layoutLine and read by drawLines, so each drawLines call must follow the layoutLine
	 * of the same line.
	 */
	private static boolean	atParaStart;

	public static boolean	hitTerminator;

	/**
	 * Starts at -1 so the first loadFont counts as a font change and loads the image.
	 */
	public int		fontIndex	=	-1;
	private Image	fontImage;
	/**
	 * An x,y pair for each of the 224 glyphs of codes 32 to 255, read by drawGlyphs.
	 */
	public short[]	glyphPos			=	new short[448];
	/**
	 * Height of one glyph cell, or of the system font.
	 */
	int glyphHeight;
	/**
	 * Pixels from one line top to the next: the header line gap plus glyph height.
	 */
	int lineSpacing;

	public static void initMetrics(Canvas canvas) {
		// Runs only the first time; later calls keep the measured size and margins.
		if (screenWidth == 0) {
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			// Margins count only when the showmargins property exists; otherwise the text fills
			// the screen.
			if (BookReaderMidlet.findProp("showmargins") == null) {
				marginBottom = 0;
				marginTop = 0;
				marginRight = 0;
				marginLeft = 0;
			} else {
				marginLeft = BookReaderMidlet.getPropInt("mgleft", 0);
				marginRight = BookReaderMidlet.getPropInt("mgright", 0);
				marginTop = BookReaderMidlet.getPropInt("mgtop", 0);
				marginBottom = BookReaderMidlet.getPropInt("mgbottom", 0);
			}
			textWidth = screenWidth - marginLeft - marginRight;
			textHeight = screenHeight - marginTop - marginBottom;
		}
	}
	public static void updateOrientation() {
		// Picks which screen margin becomes the logical left, top and trailing edge for each
		// rotation.
		if (rotation == 0) {
			marginEnd = marginRight;
			offsetY = marginTop;
			offsetX = marginLeft;
		} else if (rotation == 1) {
			offsetY = marginRight;
			marginEnd = marginBottom;
			offsetX = marginTop;
		} else if (rotation == 2) {
			marginEnd = marginTop;
			offsetY = marginLeft;
			offsetX = marginBottom;
		} else if (rotation == 3) {
			marginEnd = marginLeft;
			offsetX = marginRight;
			offsetY = marginBottom;
		}
		// Rotations 1 and 2 swap the text area's width and height.
		if (rotation == 0 || rotation == 3) {
			rotatedWidth = textWidth;
			rotatedHeight = textHeight;
		} else {
			rotatedWidth = textHeight;
			rotatedHeight = textWidth;
		}
	}
	public static void drawBox(Graphics g, int x, int y, int w, int h, int flags) {
		int x1 = x + offsetX;
		int y1 = y + offsetY;
		int b;
		// Rotations 1 and 2 rotate the box about the screen: for rotation 1, logical (x1, y1) goes
		// to (screenWidth - y1 - h, x1), and the sides swap.
		if (rotation == 1 || rotation == 2) {
			if (rotation == 1) {
				b = x1;
				x1 = screenWidth - y1 - h;
				y1 = b;
			} else {
				b = y1;
				y1 = screenHeight - x1 - w;
				x1 = b;
			}
			b = h;
			h = w;
			w = b;
		}
		// 1 fills; 2 draws an outline without its four corner pixels; 4 draws a plain rectangle; 8
		// draws one diagonal, a one-pixel line when w or h is 1.
		if (flags == 1) {
			g.fillRect(x1, y1, w, h);
		} else if (flags == 2) {
			g.drawLine(x1 + 1, y1, x1 + w - 2, y1);
			g.drawLine(x1 + 1, y1 + h - 1, x1 + w - 2, y1 + h - 1);
			g.drawLine(x1, y1 + 1, x1, y1 + h - 2);
			g.drawLine(x1 + w - 1, y1 + 1, x1 + w - 1, y1 + h - 2);
		} else if (flags == 4) {
			g.drawRect(x1, y1, w - 1, h - 1);
		} else if (flags == 8) {
			g.drawLine(x1, y1, x1 + w - 1, y1 + h - 1);
		}
	}

	public static void drawProgress(Graphics g, int x, int y, int w, int h, int pos, int size) {
		drawBox(g, x, y, w, h, 2);
		int wd;
		// size must be non-zero. The fill spans (w-2)*pos/size pixels; with w=102, pos=50 and
		// size=100 that is 50, drawn as 49 pixels from x+1. A full bar gets one more pixel so it
		// meets the border.
		if ((wd = (w - 2) * pos / size) > 0) {
			if (pos == size) {
				wd++;
			}
			if (wd > 1) {
				drawBox(g, x + 1, y + 2, wd - 1, h - 3, 1);
			}
		}
	}

	public static void drawTile(Graphics g, Image img, int cell, int x, int y) {
		int x1 = x + offsetX;
		int y1 = y + offsetY;
		int w = img.getWidth();
		if (rotation == 0) {
			// img is a vertical strip of square cells of side img.getWidth(); the clip shows one
			// cell, and shifting the image up by cell*w brings that cell into view.
			g.setClip(x1, y1, w, w);
			g.drawImage(img, x1, y1 - cell * w, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 1) {
			// Rotated cases cut the cell with drawRegion and place it with the same mapping
			// drawBox uses.
			g.drawRegion(img, 0, w * cell, w, w, Sprite.TRANS_ROT90, screenWidth - y1 - w, x1, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 2) {
			g.drawRegion(img, 0, w * cell, w, w, Sprite.TRANS_ROT270, y1, screenHeight - x1 - w, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawImageRotated(Graphics g, Image img, int x, int y) {
		int w = img.getWidth();
		int h = img.getHeight();
		if (rotation == 0) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 1) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT90, rotatedHeight - y - h, x, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 2) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT270, y, rotatedWidth - x - w, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void initCharTables(boolean loadWidths, boolean forceWide) {
		wideChars = forceWide;
		// Marks the loaded tables unused until the load below finishes.
		activeWidths[0] = -1;
		noBreakChars = "éÉüÜúÚ";
		breakChars = "àîèåóîýþÿÀÎÈÅÓÎÝÞßûÛ";
		// Without loadWidths, the letter sets stay as literal chars and layoutLine keeps
		// charWidths with charMap.
		if (loadWidths && fontChars != null) {
			char[] charset = new char[noBreakChars.length() + breakChars.length()];
			String set = new String(fontChars);
			char c;
			for (int i = 0; i < charset.length; ++i) {
				if (i < noBreakChars.length()) {
					c = noBreakChars.charAt(i);
				} else {
					c = breakChars.charAt(i - noBreakChars.length());
				}
				// Turns each letter into the index in fontChars of its charMap char, so the sets
				// match raw byte codes in the text.
				charset[i] = (char) set.indexOf(charMap[c]);
			}
			noBreakChars = new String(charset, 0, noBreakChars.length());
			breakChars = new String(charset, noBreakChars.length(), charset.length - noBreakChars.length());
			// Slots 0 to 31 copy the font header; this also overwrites the -1 marker, which turns
			// the tables on.
			System.arraycopy(charWidths, 0, activeWidths, 0, 32);
			if (font != null) {
				// System font: widths of each code are measured from the char fontChars gives it.
				for (int i = 32; i < 0x100; ++i) {
					activeWidths[i] = (byte) font.charWidth(fontChars[i]);
				}
			} else {
				String map = new String(charMap);
				int index;
				for (int i = 0; i < 0x100; ++i) {
					// Bitmap font: each code is sent to the charMap slot whose glyph draws its
					// char, and takes that slot's width.
					if ((index = map.indexOf(fontChars[i])) == -1) {
						index = 63;
					}
					charIndex[i] = (byte) index;
				}
				for (int i = 32; i < 0x100; ++i) {
					activeWidths[i] = charWidths[charIndex[i] & 0xFF];
				}
			}
		}
	}

	public final void setText(byte[] data, int offset, int end, boolean updateTables, boolean wideText, int stop) {
		stopChar = stop;
		text = data;
		// Clamps end so reads stay inside data.
		if (end > text.length) {
			end = text.length;
		}
		this.offset = offset;
		textEnd = end;
		// Wide text cannot use alignMode 3, whose break search scans single bytes, so it falls
		// back to moving whole words.
		if (wideText && alignMode == 3) {
			alignMode = 2;
		}
		initCharTables(updateTables, wideText);
		// The indent scales with line spacing: paraleft=20 gives one lineSpacing, and paraleft=10
		// with lineSpacing 16 gives 8 pixels. lineSpacing comes from loadFont, which must run
		// first.
		paraIndent = updateTables && BookReaderMidlet.findProp("paraleft_use") != null ? BookReaderMidlet.getPropInt("paraleft", 20) * lineSpacing / 20 : -1;
	}

	public final int layoutLine(int availableWidth) {
		// -1 tells the caller no text is left.
		if (offset >= textEnd) {
			return -1;
		}
		boolean wide = wideChars;
		// Codes are turned into chars only for system fonts; bitmap and wide text keep raw codes.
		boolean mapping = !wide && fontImage == null;
		byte[] widths = charWidths;
		char[] charSet = charMap;
		if (activeWidths[0] != -1) {
			charSet = fontChars;
			widths = activeWidths;
		}
		byte[] data = text;
		int length = data.length;
		char[] chars = lineBuf;
		// lineOffsets is split into halves: x positions from slot 1, lineBuf start indices from
		// the middle.
		int coordinatesOffset = lineOffsets.length >> 1;
		int lineOffset = 1;
		int maxLength = chars.length;
		int pos = 0;
		int j = this.offset;
		int i = 0;
		boolean gap = false;
		Font font = this.font == null ? Font.getDefaultFont() : this.font;
		int spacing = (wide ? font.charWidth(' ') : widths[' ']);
		int prevPos = 0, runStart = -1, wordX = 0, stop = stopChar;
		atParaStart = false;
		hitTerminator = false;
		// The line starts a paragraph when only whitespace lies between it and a line break or the
		// start of data; leading whitespace is then skipped and the width cut by the indent.
		if (paraIndent != -1)
		{
			int step = wide ? 2 : 1;
			int pEnd;
			// look back to see whether the line starts a paragraph
			for (pEnd = j - step; pEnd >= 0; pEnd -= step) {
				int c = data[pEnd] & 0xFF;
				if (wide) {
					c |= (data[pEnd + 1] & 0xFF) << 8;
				}
				if (c == '\n' || c == '\r') {
					atParaStart = true;
					break;
				}
				if (c > ' ') {
					atParaStart = false;
					break;
				}
			}
			if (pEnd < 0) {
				atParaStart = true;
			}
			j = this.offset;
			if (atParaStart)
			{
				for (; j < textEnd; j += step) {
					int c = data[j] & 0xFF;
					if (wide) {
						c |= (data[j + 1] & 0xFF) << 8;
					}
					if (c > ' ' || c == '\r' || c == '\n') {
						break;
					}
				}
				availableWidth -= paraIndent;
			}
		}
		// Each pass reads one character, one or two bytes, and either takes it into the line or
		// steps back and stops.
		while (j < textEnd) {
			int c = data[j++] & 0xFF;
			if (wide) {
				c |= (data[j++] & 0xFF) << 8;
			}
			// A stop code ends the line without justification or hyphenation.
			if (c == stop) {
				lineOffset = 1;
				runStart = -1;
				hitTerminator = true;
				break;
			}
			char curr = (char) (mapping ? charSet[c] : c);
			// alignMode 0 takes every code up to the stop code or textEnd, without measuring,
			// dropping those past lineBuf's capacity.
			if (alignMode == 0)
			{
				if (i < maxLength) {
					chars[i++] = curr;
				}
				continue;
			}
			// Any code up to space counts as whitespace and only sets gap; with indentWrapped the
			// single space is written before the next visible character.
			if (c <= ' ')
			{
				if (!indentWrapped)
				{
					chars[i++] = ' ';
					pos += spacing;
				}
				gap = true;
				continue;
			}
			int charX = pos;
			// The pending space is written before the width test, so a character that does not fit
			// may still leave a trailing space.
			if (gap && indentWrapped)
			{
				charX += spacing;
				chars[i++] = ' ';
			}
			chars[i] = curr;
			int charEnd;
			// A character fits only if it starts inside the width and its right edge is within it.
			if (charX < availableWidth &&
					(charEnd = charX + (wide ? font.charWidth((char) c) : widths[c])) <= availableWidth) {
				// Records the start x and lineBuf index of each word, and of a first character
				// that follows no gap.
				if (gap || i == 0) {
					lineOffsets[lineOffset++] = (short) charX;
					lineOffsets[coordinatesOffset++] = (short) i;
				}
				if (gap) {
					gap = false;
					runStart = -1;
				}
				// runStart marks the start of the current run of codes from 0x41 up, the part that may
				// be split by hyphenation.
				boolean isBreak =
						c >= 0x41;
				if (runStart >= 0) {
					if (!isBreak) {
						runStart = -1;
					}
				} else if (isBreak) {
					prevPos = pos;
					runStart = i;
					wordX = charX;
				}
				++i;
				pos = charEnd;
				continue;
			}
			// A pending gap, or a code below 0x41 outside the listed punctuation, means the line
			// ends between words, so nothing is hyphenated.
			if (gap || c < 0x41 && c != '.' && c != ',' && c != '-' && c != ';' && c != ':' && c != '!' && c != '?') {
				runStart = -1;
			}
			// Steps back over the character that did not fit so the next line starts with it.
			--j;
			if (wide) {
				--j;
			}
			break;
		}
		// The last line of the text is never justified.
		if (j >= textEnd) {
			lineOffset = 1;
		}
		if (alignMode != 0)
		{
			// Runs only when the line was cut inside a run of codes from 0x41 up; splitCoords
			// starts at runStart, which moves the whole word to the next line.
			if (alignMode != 1 && runStart >= 0) {
				int hyphenWidth;
				if (!hyphenate) {
					hyphenWidth = 0;
				} else {
					hyphenWidth = wide ? font.charWidth('-') : widths['-'];
				}
				int splitCoords = runStart;
				boolean broken = false;
				if (alignMode == 3 && i - runStart >= 2) {
					String noBreak = noBreakChars;
					String breakable = breakChars;
					int k;
					// Byte index where the cut word starts; valid because alignMode 3 is only used
					// with single-byte text.
					int wordStart = k = j - (i - runStart);
					int startChar = -1;
					int lastChar = -1;
					int pEnd;
					if ((pEnd = j + 20) > length) {
						pEnd = length;
					}
					int ch;
					// find the vowel range inside the word being broken
					for (; k < pEnd && (ch = data[k] & 0xFF) >= 0x41; k++) {
						boolean currBreakable = breakable.indexOf(ch) >= 0;
						if (startChar < 0 && k >= j) {
							break;
						}
						if (currBreakable)
						{
							if (startChar < 0) {
								startChar = k;
							}
							lastChar = k;
						}
					}
					// A break needs at least two breakable codes in the word.
					if (startChar >= 0 && lastChar > startChar)
					{
						int cutLimit;
						// Cuts stay before j, at least two codes before the word's end, and before
						// the last breakable code.
						if ((cutLimit = j < k - 2 ? j : k - 2) > lastChar) {
							cutLimit = lastChar;
						}
						int cutPos = wordStart;
						int bestCut = -1;
						int bestPos = 0;
						int first = data[cutPos] & 0xFF;
						int w = wordX + hyphenWidth + widths[first];
						boolean currBreakable = breakable.indexOf(first) >= 0;
						// w is the line width up to and including cutPos plus the hyphen; the last
						// cut that fits wins.
						for (; cutPos < cutLimit; cutPos++)
						{
							int nextChar = data[cutPos + 1] & 0xFF;
							boolean nextBreakable = breakable.indexOf(nextChar) >= 0;
							// No cut after the first code; before a breakable code only when the
							// current code is breakable too; before other codes only when they are
							// not in noBreakChars.
							if (cutPos > wordStart && (nextBreakable ? currBreakable : noBreak.indexOf(nextChar) < 0) && w <= availableWidth) {
								bestPos = w;
								bestCut = cutPos;
							}
							w += widths[nextChar];
							currBreakable = nextBreakable;
						}
						if (bestCut >= 0) {
							// splitCoords turns the byte index back into a lineBuf index counted
							// from the word start runStart.
							splitCoords = bestCut + 1 - wordStart + runStart;
							// With runStart=10, wordStart=200 and bestCut=203, splitCoords is 14,
							// keeping four codes of the word.
							broken = true;
							pos = bestPos;
						}
					}
				} else if (alignMode == 4)
				{
					// Both parts must hold at least minSplit letters; the head already does when i
					// - runStart is large enough.
					int minSegment = minSplit;
					if (i - runStart >= minSegment)
					{
						int k = j;
						int wordEnd = i;
						int pEnd = i + minSegment;
						// count the letters left in the word after the line end
						for (; wordEnd < pEnd && k < length && ((data[k++] & 0xFF) >= 0x41 || wide && data[k] != 0); ++wordEnd) {
							if (wide) {
								++k;
							}
						}
						// Tries cuts from the line end backward, removing each code's width, until
						// the tail has minSplit letters and the line plus hyphen fits. With
						// minSplit=3 and two letters left, the cut moves back one code.
						int width = pos + hyphenWidth;
						int cut = i;
						int minCut = runStart + minSegment;
						// The walk stops before cut goes below runStart + minSplit.
						while (true) {
							if (wordEnd - cut >= minSegment && width <= availableWidth) {
								splitCoords = cut;
								broken = true;
								pos = width;
								break;
							}
							if (--cut < minCut) {
								break;
							}
							char ch = chars[cut];
							width -= !wide && !mapping ? widths[ch] : font.charWidth(ch);
						}
					}
				}
				// A word at index 0 cannot move back, so it stays split where it overflowed.
				if (splitCoords != 0 && splitCoords != i) {
					// The whole word moves, so the width falls back to where the word began.
					if (splitCoords == runStart) {
						pos = prevPos;
					}
					// Codes given back are reread by the next call.
					int givenBack = i - splitCoords;
					i = splitCoords;
					j -= givenBack;
					if (wide) {
						j -= givenBack;
					}
				}
				// The hyphen's width was already counted in pos.
				if (broken && hyphenate) {
					chars[i++] = '-';
				}
			}
			if (!indentWrapped) {
				lineOffset = 1;
			} else if (lineOffset > 1 && lineOffsets[lineOffset - 1] >= pos) {
				--lineOffset;
			}
		}
		// Slot 0 gets the number of word starts, and the slot after the last start gets the line's
		// natural width.
		lineOffsets[0] = (short) (lineOffset - 1);
		lineOffsets[lineOffset] = (short) pos;
		this.offset = j;
		// Bitmap fonts with loaded tables draw by charMap slot, so codes are turned into slot
		// indices here.
		if (this.font == null && charSet != charMap) {
			for (int n = 0; n < i; ++n) {
				chars[n] = (char) (charIndex[chars[n]] & 0xFF);
			}
		}
		return i;
	}

	public final void selectFont(int n, boolean isDirect) {
		// Font 0 requested directly uses the ucfont slot; the first time, it takes the next free
		// number past fontnum and raises fontnum.
		if (n == 0 && isDirect)
		{
			int fontNumber = BookReaderMidlet.getPropInt("ucfont", -1);
			if (fontNumber == -1)
			{
				fontNumber = BookReaderMidlet.getPropInt("fontnum", 0);
				BookReaderMidlet.storeProp("ucfont", "" + fontNumber);
				BookReaderMidlet.storeProp("fontnum", "" + (fontNumber + 1));
			}
			loadFont(fontNumber);
			return;
		}
		int startIndex;
		if (!isDirect) {
			loadFont(fontIndex + n);
		} else {
			startIndex = fontIndex;
			// Steps on, skipping fonts that load as bitmap fonts, until a system font loads or the
			// index comes back to where it began.
			do {
				loadFont(fontIndex + n);
			}
			while (startIndex != fontIndex && charWidths[0] == 0);
		}
	}

	public final synchronized void loadFont(int newIndex)
	{
		try {
			// Defaults before reading: system font flag set, no rotation, text color 0, background
			// bytes -1, which unpack to 0xFF each, line gap 0.
			charWidths[0] = 1;
			this.charWidths[10]    = this.charWidths[6]     = this.charWidths[5]     = this.charWidths[4]     = this.charWidths[3]     = this.charWidths[2]     = this.charWidths[1]  = 0;
			this.charWidths[9]     = this.charWidths[8]     = this.charWidths[7]     = -1;
			int fontCount = BookReaderMidlet.getPropInt("fontnum", 0);
			// Wraps the index: -1 becomes the last font, and fontCount becomes 0.
			newIndex = newIndex < 0 ? fontCount - 1 : (newIndex >= fontCount ? 0 : newIndex);
			boolean changedFont = fontIndex != newIndex;
			fontIndex = newIndex;
			InputStream in;
			// A single read fills as much of the header and width table as the stream returns; a
			// missing file keeps the defaults.
			if ((in = getClass().getResourceAsStream("/font" + fontIndex + ".fd")) != null)
			{
				in.read(charWidths);
				in.close();
			}
			this.charWidths[10] += BookReaderMidlet.getPropInt("f_intlin." + fontIndex, 0);
			// A font change drops the old glyph image; a bitmap font also clears the reader's page
			// image, then asks for garbage collection.
			if (changedFont)
			{
				fontImage = null;
				if (charWidths[0] == 0) {
					BookReaderMidlet.instance.reader.pageImage = null;
				}
				System.gc();
			}
			font = null;
			lineSpacing = charWidths[10];
			// Header byte 0 of 0 asks for a bitmap font; if its PNG cannot be loaded, it falls
			// back to a system font.
			if (charWidths[0] == 0)
			{
				if (changedFont) {
					fontImage = BookReaderMidlet.tryLoadImage("/font" + fontIndex + ".png");
				}
				if (fontImage == null) {
					charWidths[0] = 1;
				}
				else {
					int imageWidth = fontImage.getWidth();
					int h = fontImage.getHeight();
					byte flags;
					// Rotation 1 and 2 images are stored turned, so their sides swap before rows
					// are measured.
					if ((flags = charWidths[3]) == 1 || flags == 2) {
						int l = imageWidth;
						imageWidth = h;
						h = l;
					}
					// 16 glyphs per row, 14 rows
					int glyphLineSpacing = glyphHeight = h /
							14;
					this.lineSpacing += glyphLineSpacing;
					int x = 0, y = 0;
					int charIndex = 0;
					// Glyphs are packed 16 to a row from left to right, each as wide as its width
					// byte; after codes 47 and 63 the next row starts.
					for (int i = 0; i < 448; ) {
						int x1 = x;
						int y1 = y;
						// For rotated images the logical glyph corner maps into the turned image,
						// as drawBox maps boxes.
						if (flags == 1)
						{
							x1 = h - y1 - glyphLineSpacing;
							y1 = x;
						} else if (flags == 2) {
							x1 = y1;
							y1 = imageWidth - x - charWidths[charIndex + 32];
						}
						glyphPos[i++] = (short) x1;
						glyphPos[i++] = (short) y1;
						x += charWidths[charIndex + 32];
						char check = (char) charIndex;
						if ((check & 0xF) == 15) {
							x = 0;
							y += glyphLineSpacing;
						}
						++charIndex;
					}
				}
			}
			// Colors come from header bytes 4 to 6 and 7 to 9 as RGB; properties may then use the
			// display's colors, swap the two, or add italic or bold.
			textColor = (charWidths[4] & 0xFF) << 16 | (charWidths[5] & 0xFF) <<
					8 | (charWidths[6] & 0xFF);
			frameColor = (charWidths[7] & 0xFF) << 16 | (charWidths[8] & 0xFF) <<
					8 | (charWidths[9] & 0xFF);
			{
				{
					if (BookReaderMidlet.findProp("f_uicol." + fontIndex) != null) {
						textColor = BookReaderMidlet.display.getColor(Display.COLOR_FOREGROUND);
						frameColor = BookReaderMidlet.display.getColor(Display.COLOR_BACKGROUND);
					}
					if (BookReaderMidlet.findProp("f_invcol." + fontIndex) != null) {
						int color = textColor;
						textColor = frameColor;
						frameColor = color;
					}
					if (BookReaderMidlet.findProp("f_ital." + fontIndex) != null) {
						charWidths[2] |= Font.STYLE_ITALIC;
					}
					if (BookReaderMidlet.findProp("f_bold." + fontIndex) != null) {
						charWidths[2] |= Font.STYLE_BOLD;
					}
				}
				// System fonts take their size from f_size or header byte 1, and widths for codes
				// 32 to 255 are measured from charMap.
				if (charWidths[0] != 0)
				{
					font = Font.getFont(Font.FACE_SYSTEM, charWidths[2], BookReaderMidlet.getPropInt("f_size." + fontIndex, charWidths[1]));
					glyphHeight = font.getHeight();
					lineSpacing += glyphHeight;
					for (int i = 32; i < 256; ++i) {
						charWidths[i] = (byte) font.charWidth(charMap[i]);
					}
				}
			}
		}
		catch (IOException e) {
		}
		// Set even after a read error, so the rotation of the font header last read stays in
		// effect.
		rotation = (int) charWidths[3];
	}

	public final int drawLines(Graphics g, int length, int y, int width, int lineHeight, boolean isRTL)
	{
		// Raw codes go through drawGlyphs only for single-byte text with a loaded glyph image.
		boolean isGraphicFont = !wideChars && fontImage != null;
		char[] chars = lineBuf;
		short[] availableLines = lineOffsets;
		// numSpaces starts as the word count; when the first word sits at x 0, there is one gap
		// fewer.
		int pos, j = 0, numSpaces = availableLines[0];
		short totalLength = availableLines[numSpaces + 1];
		int k = numSpaces;
		if (availableLines[1] == 0) {
			--numSpaces;
		}
		// Rotation 1 shifts glyphs by the difference between glyph and line height.
		if (rotation == 1) {
			pos = glyphHeight - lineHeight;
		} else {
			pos = 0;
		}
		// Indents only the first line of a paragraph, as decided in layoutLine.
		if (atParaStart)
		{
			width -= paraIndent;
			j = paraIndent;
		}
		// Right-aligns the line; unjustified bitmap lines also have Latin and digit runs reversed
		// before the whole line is reversed.
		if (isRTL)
		{
			j += rotatedWidth - totalLength;
			if (k == 0 && isGraphicFont) {
				reorderRuns(chars, length);
				reverseRange(chars, 0, length);
			}
		}
		// No gaps to spread, so the line is drawn as one run at its natural spacing.
		if (numSpaces <= 0)
		{
			if (isGraphicFont) {
				drawGlyphs(g, chars, 0, length, j, y, width, lineHeight, pos);
			} else {
				g.drawChars(chars, 0, length, j, y, Graphics.TOP | Graphics.LEFT);
			}
		} else
		{
			// justify: spread the free width over the gaps between words
			int wordIndex = 1;
			// Second half of lineOffsets: the lineBuf index where each word starts.
			int start = availableLines.length / 2;
			int end = availableLines[start];
			short cs = 0;
			// Spreads width - totalLength over the gaps, with the remainder given one pixel at a
			// time by carry: width 100, totalLength 93 and 3 gaps give 2, 2 and 3 extra pixels.
			int remander = width - totalLength;
			int incSpaces = remander / numSpaces;
			remander = remander % numSpaces;
			int carry = 0;
			int l = numSpaces;
			while (k-- > 0) {
				short cp;
				// Each word's x moves by the natural distance from the last word plus the gap's
				// extra pixels.
				if ((cp = availableLines[wordIndex++]) > cs)
				{
					j += cp - cs + incSpaces;
					if ((carry += remander) >= l) {
						carry -= l;
						++j;
					}
				}
				cs = cp;
				int i = end;
				// Each word is drawn up to the next word's start; the last word goes to length.
				if (k == 0) {
					end = length;
				} else {
					end = availableLines[++start];
				}
				if (isGraphicFont) {
					drawGlyphs(g, chars, i, end - i, j, y, width, lineHeight, pos);
				} else {
					g.drawChars(chars, i, end - i, j, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		return this.lineSpacing;
	}

	public static void resetClip(Graphics g) {
		// Undoes the clips drawGlyphs and drawTile leave.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Flags: 8 draws a shadow line on the right and bottom edges, 4 a frame, 1 fills with
	 * frameColor; each drawn border shrinks the area inside it.
	 */
	public final void drawTextBox(Graphics g, char[] chars, int start, int length, int clipX, int clipY, int clipWidth, int clipHeight, int flags) {
		g.setColor(textColor);
		// 8: shadow, 4: frame, 1: filled background
		if ((flags & 8) == 8)
		{
			drawBox(g, clipX + clipWidth - 1, clipY + 1, 1, clipHeight - 1, 8);
			drawBox(g, clipX + 1, clipY + clipHeight - 1, clipWidth - 1, 1, 8);
			--clipWidth;
			--clipHeight;
		}
		if ((flags & 4) == 4)
		{
			drawBox(g, clipX, clipY, clipWidth, clipHeight, 4);
			++clipX;
			++clipY;
			--clipWidth;
			--clipHeight;
		}
		if ((flags & 1) == 1) {
			g.setColor(frameColor);
			drawBox(g, clipX, clipY, clipWidth - 1, clipHeight - 1, 1);
			g.setColor(textColor);
		}
		if (chars != null && length > 0)
		{
			drawChars(g, chars, start, length, clipX, clipY);
		}
	}

	public final void drawChars(Graphics g, char[] chars, int start, int length, int x, int y) {
		// Header byte 0 of 1 draws with the system font; any other value draws glyphs from the
		// image.
		if (charWidths[0] == 1) {
			g.drawChars(chars, start, length, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
		} else {
			drawCharsRotated(g, chars, start, length, x, y);
		}
	}

	private void drawCharsRotated(Graphics g, char[] chars, int startPos, int length, int x, int y) {
		if (rotation == 0) {
			x += offsetX;
			y += offsetY;
		} else if (rotation == 1) {
			x += offsetX;
			// Rotation 1 measures y from the far screen edge, minus a line.
			y = screenWidth - offsetY - y - lineSpacing;
		} else if (rotation == 2) {
			y += offsetY;
		}
		// The clip width passed here is the span used to mirror x for rotation 2.
		drawGlyphs(g, chars, startPos, length, x, y, rotatedWidth + marginEnd, glyphHeight, 0);
	}

	/**
	 * Draws count codes as image glyphs, each clipped to its cell, and returns their summed width;
	 * progress shifts the image origin left.
	 */
	private int drawGlyphs(Graphics g, char[] chars, int start, int count, int x, int y, int clipWidth,
						   int clipHeight, int progress) {
		int sx = 0, orient;
		int clip1 = clipHeight;
		int ix;
		// For rotated text, x and y swap, and rotation 2 mirrors the position within clipWidth.
		if ((orient = rotation) > 0) {
			int t = x;
			x = y;
			y = orient == 1 ? t : clipWidth - t;
		}
		ix = x - progress;
		// A start left of 0 shrinks the clip so nothing draws off screen.
		if (x < 0) {
			clip1 += x;
			x = 0;
		}
		while (count-- > 0) {
			int i = chars[start++];
			byte cx = charWidths[i];
			sx += cx;
			// Rotation 2 runs upward, so y moves before drawing.
			if (orient == 2) {
				y -= cx;
			}
			i -= 32;
			// Codes up to 32 advance without drawing; code 33 reads glyphPos[2] and [3].
			if (i > 0) {
				i <<= 1;
				if (orient == 0) {
					clip1 = cx;
				} else {
					clipHeight = cx;
				}
				// Clipping to one cell and offsetting the image by the glyph's stored corner shows
				// only that glyph.
				g.setClip(x, y, clip1, clipHeight);
				g.drawImage(fontImage, ix - glyphPos[i], y - glyphPos[i + 1],
						Graphics.TOP | Graphics.LEFT);
			}
			if (orient == 0) {
				x += cx;
				ix += cx;
				continue;
			}
			if (orient == 1) {
				y += cx;
			}
		}
		return sx;
	}

	/**
	 * Sums charWidths by code when no system font is set, so chars must hold codes below 256.
	 */
	public final int measureChars(char[] chars, int offset, int length) {
		if (font != null) {
			return font.charsWidth(chars, offset, length);
		}
		int width = 0;
		for (int i = 0; i < length; ++i) {
			width += charWidths[chars[i + offset]];
		}
		return width;
	}

	public final Image loadTagImage(String path) {
		Image img = null;
		// Only acts when the last laid-out line starts with the marker checked here; otherwise it
		// returns null.
		if (lineBuf[0] == '[' && lineBuf[1] == 't' && lineBuf[2] == 'c' && lineBuf[3] == 'b' && lineBuf[4] == 'r' && lineBuf[5] == 'i' && lineBuf[6] == 'm' && lineBuf[7] == 'g') {
			// Appends ten chars of lineBuf from index 5 to "/" and path.
			img = BookReaderMidlet.loadImage((new StringBuffer().append("/")).append(path).append(lineBuf, 5, 10).toString());
		}
		return img;
	}

	/**
	 * Reverses chars from start up to end, exclusive: for "abcd" with 0 and 4, the result is
	 * "dcba".
	 */
	private static void reverseRange
			(final char[] chars, int start, int end) {
		--end;
		char c;
		for (; start < end; ++start, --end) {
			c = chars[start];
			chars[start] = chars[end];
			chars[end] = c;
		}
	}

	// reverses runs of Latin text and digits so they read left to right inside a reversed line
	private static void reorderRuns(char[] chars, int len) {
		char ch;
		int i, type = 0, runStart = 0;
		// Type 0 is neutral, 1 a digit run, 2 codes 0x41 to 0x7F, 3 codes from 0x80; at len the
		// type resets to 0 so the last run is handled.
		for (i = 0; i <= len; ++i) {
			int t = type;
			if (i == len) {
				t = 0;
			} else {
				ch = chars[i];
				// Each branch checks only the current type, so a digit run starts only after a
				// code from 0x80 up.
				if (type == 0 || type == 1) {
					if (ch >= 0x41) {
						if (ch < 0x80) {
							t = 2;
						} else {
							t = 3;
						}
					}
				} else if (type == 0 || type == 2) {
					if (ch >= 0x80) {
						t = 3;
					}
				} else if (type == 0 || type == 3) {
					if (ch >= 0x30 && ch < 0x3A) {
						t = 1;
					} else if (ch >= 0x41 && ch < 0x80) {
						t = 2;
					}
				}
			}
			// A run is handled when its type ends; runs of type 0 and 3 stay as they are.
			if (t != type) {
				if (i > runStart) {
					// Latin runs are reversed without their trailing spaces, tabs, commas or
					// periods, which keep their places.
					if (type == 2) {
						int j = i - 1;
						for (; j > runStart && " \t,.".indexOf(chars[j]) >= 0; --j) {
						}
						reverseRange(chars, runStart, j + 1);
					} else if (type == 1) {
						int run = runStart;
						boolean neutrals = false;
						for (int j = runStart; j <= i; j++) {
							ch = chars[j];
							if (!neutrals) {
								if (j < i && ch >= 0x30 && ch <= 0x39) {
									run = j;
									neutrals = true;
								}
							} else if (j != i && ((ch >= 0x30 && ch <= 0x39) || ch == ':')) {
								continue;
							} else {
								neutrals = false;
								reverseRange(chars, run, j);
							}
						}
					}
					runStart = i;
				}
				type = t;
			}
		}
	}

}
