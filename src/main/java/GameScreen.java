import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: screen drawing, bitmap text rendering and game state.
 */
public final class GameScreen extends Canvas implements Runnable {
	
    private static int[][] tables;
	
	/**
	 * Reference to midlet object.
	 */
    private static MIDlet midlet;
	
	/**
	 * Widgets images.
	 */
    private static Image ballImage, arrowImage2, digitImage, badgeImage, arrowImage,
															
															flagImage, borderImage,   bootImage,   bannerImage, backImage,
     backgroundImage,  iconLocked,   barImage2,    dotImage,     frameImages[];
	
	public static final int[][] itemTable;

    private static int bitWidth;
    private static int maxRound;
    private static int[] ballPos;
    private static int ballPhase;
    private static short[] cellValues;
    private static byte[] slotOrder;

	private static int cursorIndex;
	private static boolean dirtyFlag;
	private static boolean dirty;

	private static int rowCount;
	private static int[] counters;
	private static boolean isHome;
	private static boolean finished;

	private static String demoUrl;

	private static int activeRows[];
	private static int selectedIndex;
	private static int defaultChoice;

	// Current game mode
	public static int gameMode;

	private static int fieldSpeed;

	private static String[] menuLabels2;

	private static int[] jerseyNums;
	public static int[][] entryPairs;
	private static String[] bannerLabels;
	private static int passCount;
	private static int headerOffset;

	private static final int WIDTH = 352, HEIGHT = 416;
    public static byte[] codeBytes, levelCounts, edgeData;
	private static int cardStats[];
	private static int animLoops;
	private static int animDelay;
	private static int animOffset;
	private static boolean hasBonus;
	private static int cashAmount;
	private static int bonusAmount;
	public static int moveDirection;
	public static int dayNo;
	public static Graphics graphics;
	public static int flags;
	
	public static int frame;
	
	private static boolean bonusEnabled;

	public static String labels[];

	private static InputStream resourceStream;
	public static byte[] packedData;
	public static int[] valueBuffer;
	private static RecordStore recordStore;
	private static int unlockFlags;
	private static byte difficulty2;
	private static byte lastSelected2;
	private static short rngSeed;
	private static int[][] statTable;
	private static byte saveFlagC;
	private static byte firstRun;
	private static int cupSize;
	private static int defaultSize;
	private static int awayScore;
	private static int difficulty;
	// Two entries per team; the second is the index of the team's label
	private static final int[] teamLabelIds;
	private static AnimatedSprite currentMenu;
	private static byte[] charWidths;
	public static int bannerOffset;
	private static int clipTop;
	private static int clipHeight;
	public static Match[] slots;

	/**
	 * Exchanges two entries of slots and rewrites each Match's index so it keeps equal to its new
	 * position; the index writes read the old objects, so they must come before the array swap.
	 */
	public static final void swapSlots(int first, int second) {
        Match match;
		(match = slots[first]).index = second;
		slots[second].index = first;
		slots[first] = slots[second];
		slots[second] = match;
	}

	/**
	 * Picks the banner image and animDelay from gameMode and difficulty. When hide is true it also
	 * sets the matching bit of rngSeed, which buildSaveData stores. The two createDataImage
	 * numbers are read from resource "/k", which must be open at the time.
	 */
	private static final void selectButtonImage(boolean hide) {
		int flagBits = 0;
		openResource("/k");
		if (gameMode == 8) {
			if (difficulty == 7) {
				bannerImage = createDataImage(17092, 3467);
				if (hide) {
					animDelay = 36;
				} else {
					animDelay = 205;
				}
				flagBits = 1;
			} else {
				bannerImage = createDataImage(13751, 3341);
				switch (difficulty) {
				case 1:
					if (hide) {
						animDelay = 25;
					} else {
						animDelay = 174;
					}
					flagBits = 2;
					break;
				case 2:
					if (hide) {
						animDelay = 30;
					} else {
						animDelay = 176;
					}
					flagBits = 4;
					break;
				case 3:
					if (hide) {
						animDelay = 33;
					} else {
						animDelay = 177;
					}
					flagBits = 8;
					break;
				case 4:
					if (hide) {
						animDelay = 38;
					} else {
						animDelay = 179;
					}
					flagBits = 16;
				}
			}
		} else if (gameMode == 10) {
			if (finished) {
				if (!isHome) {
					bannerImage = createDataImage(23892, 2970);
				}
			} else if (difficulty == 7) {
				bannerImage = createDataImage(26862, 3623);
				flagBits = 8192;
				if (hide) {
					animDelay = 35;
				} else {
					animDelay = 275;
				}
			} else {
				bannerImage = createDataImage(20559, 3333);
				flagBits = 16384;
				if (hide) {
					animDelay = 34;
				} else {
					animDelay = 272;
				}
			}
		} else {
			switch (difficulty) {
			case 5:
				bannerImage = createDataImage(33766, 2305);
				if (hide) {
					animDelay = 27;
				} else {
					animDelay = 93;
				}
				flagBits = 256;
				break;
			case 6:
				bannerImage = createDataImage(30485, 3281);
				if (hide) {
					animDelay = 26;
				} else {
					animDelay = 92;
				}
				flagBits = 128;
				break;
			case 7:
				bannerImage = createDataImage(36071, 2611);
				if (hide) {
					animDelay = 31;
				} else {
					animDelay = 101;
				}
				flagBits = 32;
				break;
			case 8:
				bannerImage = createDataImage(38682, 2985);
				if (hide) {
					animDelay = 28;
				} else {
					animDelay = 100;
				}
				flagBits = 64;
				break;
			default:
				bannerImage = createDataImage(41667, 2507);
				switch (difficulty) {
				case 1:
					if (hide) {
						animDelay = 24;
					} else {
						animDelay = 91;
					}
					flagBits = 512;
					break;
				case 2:
					if (hide) {
						animDelay = 29;
					} else {
						animDelay = 94;
					}
					flagBits = 1024;
					break;
				case 3:
					if (hide) {
						animDelay = 32;
					} else {
						animDelay = 95;
					}
					flagBits = 2048;
					break;
				case 4:
					if (hide) {
						animDelay = 37;
					} else {
						animDelay = 96;
					}
					flagBits = 4096;
				}
			}
		}
		if (hide) {
			// rngSeed is a short, so flag 16384 is its highest usable bit.
			rngSeed |= flagBits;
		}
		closeAndClear();
	}

	private static final void chooseStatusIcon() {
		switch (gameMode) {
		case 8:
			animDelay = 180;
			break;
		case 9:
			animDelay = 98;
			break;
		case 10:
			animDelay = 271;
			break;
		default:
			animDelay = 200;
		}
	}

	/**
	 * In mode 34 without a bonus, triples whose first value is 256 are left out; the size len - 3
	 * assumes exactly one such triple. Mode 35 leaves out five ids and so assumes exactly five
	 * matching triples.
	 */
	private static final void buildOrderTable() {
		int arr[] = null;
		if (gameMode == 34) {
			if (!hasBonus) {
				arr = tables[18];
				int len = arr.length;
				activeRows = new int[len - 3];
				int count = 0;
				for (int idx = 0; idx < len; idx += 3) {
					if (arr[idx] != 256) {
						activeRows[count] = arr[idx];
						activeRows[count + 1] = arr[idx + 1];
						activeRows[count + 2] = arr[idx + 2];
						count += 3;
					}
				}
			} else {
				activeRows = tables[18];
			}
		} else if (gameMode == 35) {
			arr = tables[18];
			int len = arr.length;
			activeRows = new int[len - 15];
			int count = 0;
			for (int idx = 0; idx < len; idx += 3) {
				if (arr[idx] != 218 && arr[idx] != 152 && arr[idx] != 12 &&
						arr[idx] != 256 && arr[idx] != 238) {
					activeRows[count] = arr[idx];
					activeRows[count + 1] = arr[idx + 1];
					activeRows[count + 2] = arr[idx + 2];
					count += 3;
				}
			}
		} else {
			activeRows = tables[17];
		}
		setupMenu(-1, 4);
	}

	private static final void drawTeamGrid(int count, int left, int columns) {
		int gridHeight = passCount * 75;
		graphics.setColor(0xD4D7B4);
		graphics.fillRect(0, 100, WIDTH, gridHeight);
		int idx = 0;
		while (idx < count) {
			int currentX = left + 6 + 66 * (idx % columns);
			int currentY = 105 + 75 * (idx / columns);
			if (selectedIndex == idx) {
				graphics.setColor(0xBC0000);
				graphics.drawRect(currentX - 3, currentY - 3, 59, 69);
				graphics.setColor(0xFF3615);
				graphics.drawRect(currentX - 2, currentY - 2, 57, 67);
			}
			int doY = currentY;
			int doX = currentX;
			graphics.setColor(0x6B756B);
			graphics.drawRect(doX - 1, doY - 1, 55, 65);
			graphics.setClip(doX, doY, 54, 64);
			// each team's picture is a 64-pixel row of the strip
			graphics.drawImage(dotImage, doX,
					doY - ((headerOffset + idx) << 6), Graphics.TOP | Graphics.LEFT);
			if (bonusEnabled && headerOffset + idx != 0)
			{
				doY = currentY;
				while (doY < currentY + 64) {
					graphics.drawImage(ballImage, doX, doY, Graphics.TOP | Graphics.LEFT);
					doY += 18;
				}
			}
			graphics.setClip(0, 0, WIDTH, HEIGHT);
			idx++;
		}
		int panelY = gridHeight + 100;
		drawPanel(0, panelY, 20, WIDTH, 3);
		// teamLabelIds holds two ints per team, so << 1 gives the pair and + 1 picks the label.
		int labelIndex = teamLabelIds[(headerOffset + selectedIndex << 1) + 1];
		if (difficulty != -1) {
			switch (labelIndex) {
			case 175:
				labelIndex = 176;
				break;
			case 178:
				labelIndex = 179;
				break;
			default:
				break;
			}
		}
		drawText(labels[labelIndex], 176, panelY + 17,
				Graphics.HCENTER | Graphics.VCENTER);
		graphics.setClip(39, panelY + 8, 12, 18);
		graphics.drawImage(arrowImage2, 27, panelY + 8,
				Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, WIDTH, HEIGHT);
		// mirrored copy of the arrow on the right side
		graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 2,
				301, panelY + 8,
				Graphics.TOP | Graphics.LEFT);
	}

	private static final Image buildTeamIcon(int x_, int charset) {
		entryPairs[x_] = new int[5];
		for (int idx = 0; idx < 5; idx++) {
			entryPairs[x_][idx] = jerseyNums[charset * 5 + idx];
		}
		bannerLabels[x_ << 1] = menuLabels2[charset << 1];
		bannerLabels[(x_ << 1) + 1] = menuLabels2[(charset << 1) + 1];
		return cropImage(digitImage, entryPairs[x_][1], 31, 19, 18);
	}

	/**
	 * Copies one cell of a vertical strip into a new image one pixel larger than x by y and draws
	 * a black border on its edge. Cell index starts at y offset index * scale, so index 2 with
	 * scale 18 reads the strip from row 36.
	 */
	public static final Image cropImage(Image src, int index, int x, int y, int scale) {
        Image image;
        Graphics g;

        // The extra pixel on each side leaves room for drawRect, which covers x + 1 by y + 1
        // pixels.
        g = (image = Image.createImage(x + 1, y + 1)).getGraphics();
		g.drawImage(src, 1, 1 + index * -scale, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.drawRect(0, 0, x, y);
		return image;
	}

	/**
	 * Reads 808 bytes from resource "/r" and splits them into codeBytes, levelCounts and edgeData;
	 * decodeValue and fillStepTable depend on this having run.
	 */
	public static final void loadTeamData() {
		openResource("/r");
		loadBuffer(0, 808);
		closeStream();
		byte total = 0;
		levelCounts = new byte[20];
		codeBytes = new byte[30];
		int l = 0;
		int k = 0;
		int i1 = 0;
		// entries alternate: three code bytes, then one level count
		while (i1 < 10) {
			if (k == 0) {
				int j = i1 * 3;
				for (int i = 0; i < 3; i++) {
					codeBytes[j++] = packedData[l++];
				}
				k = 1;
				continue;
			}
			levelCounts[i1] = packedData[l++];
			// levelCounts[10..19] hold running totals, the start of each group; with counts 3, 5,
			// 2 the starts are 0, 3, 8.
			levelCounts[i1 + 10] = total;
			// total is a byte, so a sum past 127 wraps to negative and the edgeData size below
			// would be wrong.
			total += levelCounts[i1];
			i1++;
			k = 0;
		}
		// Each team owns 32 bytes of edgeData, which is what fillStepTable indexes with teamIndex
		// << 5.
		int j1 = total << 5;
		edgeData = new byte[j1];
		for (int i = 0; j1 != i; i++) {
			edgeData[i] = packedData[l++];
		}
		closeAndClear();
	}

	/**
	 * Fills 33 ints: a fixed first triple (-42, 0, 1) and then ten triples of x, y and a
	 * power-of-two bit read from the team's 32-byte block. Only 30 of the 32 bytes are read.
	 */
	private static final void fillStepTable(int teamIndex, int[] steps) {
		int idx = 0;
		steps[idx++] = -42;
		steps[idx++] = 0;
		steps[idx++] = 1;

		int x, y, d;
		int idc = teamIndex << 5;
		for (int idx1 = 1; idx1 < 11; idx1++) {
			x = edgeData[idc++];
			// Scales with rounding to nearest: a stored value of 100 gives (4700 + 64) >> 7 = 37.
			x = x * 47 + 64 >> 7;
			y = edgeData[idc++];
			y = y * 27 + 64 >> 7;
			// The third byte is a bit position, so 3 gives 8; it must stay below 31 to avoid a
			// sign bit or wrap.
			d = 1 << edgeData[idc++];
			steps[idx++] = x;
			steps[idx++] = y;
			steps[idx++] = d;
		}
	}

	private static final int[] buildTeamTable(int currentIndex) {
		int[] r = new int[33];
		int teamIndex2;
		fillStepTable(teamIndex2 = decodeValue(entryPairs[currentIndex][2]), r);
		return r;
	}

	private static final void startNameScroll(int i, int l2) {
		bonusAmount = i;
		animOffset = measureBlock(labels[bonusAmount], '|');
		cashAmount = 185;
		animLoops = 24;
	}

	private static final void updateNameScroll() {
		if (animOffset > clipHeight) {
			if (animLoops == 0) {
				if (flags % 2 == 0) {
					cashAmount--;
				}
				if (cashAmount + animOffset < clipTop + 1) {
					cashAmount = clipTop + clipHeight;
				}
			} else {
				animLoops--;
			}
		}
	}

	/**
	 * Turns a packed code into a team index: a group start from levelCounts[10..19] plus an offset
	 * within the group. With bit 12 set, the group comes from bits 8-11 and the offset from bits
	 * 6-7; without it, the group comes from bits 2-5 and the offset from bits 0-1. A group above 9
	 * would index past the array.
	 */
	public static final int decodeValue(int i) {
		if ((i & 1 << 12) != 0) {
			return levelCounts[10 + ((i & 0xf00) >> 8)] + ((i & 192) >> 6);
		} else {
			return levelCounts[10 + ((i & 60) >> 2)] + ((i & 3));
		}
	}

	private static final void refreshPath() {
		if (defaultChoice == 48 || defaultChoice == 50 || defaultChoice == 49) {
			loadPlayers(false);
			cardStats = buildTeamTable(0);
		}
	}

	private static void setLevelButton() {
		openResource("/k");
		if ((rngSeed & 1 << fieldSpeed) != 0) {
			bannerImage = createDataImage(statTable[fieldSpeed][0],
					statTable[fieldSpeed][1]);
		} else {
			bannerImage = createDataImage(44174, 1399);
		}
		closeAndClear();
	}

	private static final void initRoster() {
		selectedIndex = 0;
		int arr[] = itemTable[2];
		int len = arr.length - 1;
		activeRows = new int[len * 3];
		for (int idx = 0; idx < len; idx++) {
			int offset = idx * 3;
			activeRows[offset] = arr[idx + 1];
			activeRows[offset + 1] = 0;
			activeRows[offset + 2] = -1;
		}
		setupMenu(-1, 1);
		dayNo = 209;
		moveDirection = -1;
	}

	/**
	 * Builds a reverse lookup: result[v] = position of byte v within the streamOffset bytes just
	 * loaded, and -1 for bytes not present. A byte that appears twice keeps its last position.
	 */
	private static final void buildInverseMap(byte result[], int base, int streamOffset) {
		loadBuffer(base, streamOffset);
		int i = 0;
		// base is reused as a loop counter once loadBuffer has been given its value.
		for (base = 0; base < result.length; base++) {
			result[base] = -1;
		}
		for (base = 0; base < streamOffset; base++) {
			result[packedData[i++] & 0xff] = (byte) base;
		}
	}

	public static final void setFont(final AnimatedSprite font, final byte[] charWidths) {
		currentMenu = font;
		GameScreen.charWidths = charWidths;
		bannerOffset = font.getHeightAt(0, 0);
	}

	public static final int glyphWidth(char c) {
		return currentMenu.getWidthAt(0, charWidths[c]);
	}

	/**
	 * Sums glyph widths with one pixel overlap between neighbours, the same measure drawText uses.
	 * Space and '|' count 4 pixels and characters without a glyph take the width of 'Z'.
	 */
	public static final int measureText(final String s) {
		if (s == null) {
			return 0;
		}
		final int length = s.length();
		if (length == 0) {
			return 0;
		}
		int width = 0;
		char[] textBuffer = new char[length];
		s.getChars(0, length, textBuffer, 0);
		for (int i = length; --i >= 0;) {
			char ch = textBuffer[i];
			if (ch == ' ' || ch == '|') {
				width += 4;
			} else {
				// A char above 255 indexes past a 256-entry table; drawText masks with 0xFF here
				// and this method does not.
				byte glyphIndex = charWidths[ch];
				if (glyphIndex == (byte) 0xFF) {
					glyphIndex = charWidths['Z'];
				}
				width += currentMenu.getWidthAt(0, glyphIndex);
			}
		}
		// Neighbouring glyphs overlap by one pixel, so the width loses length - 1.
		return width - (length - 1);
	}

	private static final String[] loadStringArray(char ext, int count) {
		String strings[] = new String[count];
		DataInputStream stream = new DataInputStream(SoundMidlet.canvas
				.getClass().getResourceAsStream("/" + String.valueOf(ext)));
		int idx = 0;
		while (idx < count) {
			try {
				strings[idx] = stream.readUTF();
				idx++;
			} catch (Throwable e) {
				System.err
						.println("Error while loading strings: " + e.toString());
				return null;
			}
		}
		return strings;
	}

	private static void setClipRange(int top, int height) {
		clipTop = top;
		clipHeight = height;
	}

	/**
	 * Counts pieces, not separators: text without the char gives 1 and "a|b|" gives 3.
	 */
	private static final int countSegments(final String text, final char str) {
		int numTokens = 0, fromIndex = 0;
		do {
			fromIndex = text.indexOf(str, fromIndex);
			numTokens++;
			if (fromIndex != -1) {
				fromIndex++;
			}
		} while (fromIndex != -1);
		return numTokens;
	}

	/**
	 * Block height for text split on '|': each line is bannerOffset high with 4 pixels between
	 * lines. The char argument is unused and '|' is always the separator.
	 */
	public static final int measureBlock(final String text, char str) {
        int height;
        height = countSegments(text, '|');
		return height * (bannerOffset + 4) - 4;
	}

	/**
	 * Draws '|'-separated lines inside the clip band set by setClipRange and stops once a line
	 * starts below it. Lines wholly above the band are skipped but still move the position.
	 */
	public static final void drawWrappedText(String text, char char1, int argX, int k2, int justif) {
		int t = countSegments(text, '|');
		int endIndex = text.length();
		int idx = 0;
		if ((justif & Graphics.BASELINE) != 0 || (justif & Graphics.VCENTER) != 0) {
			// Vertical centring moves up by half the block height, the same value measureBlock
			// returns.
			k2 -= (t * bannerOffset + (t - 1 << 2)) >> 1;
		}
		if ((justif & Graphics.BOTTOM) != 0) {
			k2 -= t * bannerOffset + (t - 1 << 2);
		}
		// Removes bits 0x32 (VCENTER, BOTTOM, BASELINE) so each line is then drawn top-aligned
		// with 0x10.
		int justif2 = justif ^ justif & 0x32;
		graphics.setClip(0, clipTop, WIDTH, clipHeight);
		while (idx < endIndex && k2 < clipTop + clipHeight) {
			int nextIndex = text.indexOf('|', idx);
			if (nextIndex == -1) {
				nextIndex = endIndex;
			}
			if (k2 + bannerOffset >= clipTop) {
				drawText(text.substring(idx, nextIndex), argX, k2,
						justif2 | 0x10);
			}
			idx = nextIndex + 1;
			k2 += bannerOffset + 4;
		}
		graphics.setClip(0, 0, WIDTH, HEIGHT);
	}

	/**
	 * Draws text with the current bitmap font. Glyphs overlap one pixel, and space or '|' leaves a
	 * 4-pixel gap without drawing.
	 */
	public static final void drawText(String text, int x, int y, int justif) {
		char[] textBuffer = new char[text.length()];
		int[][] glyphInfo = new int[text.length()][2];
		int textWidth = 0;
		text.getChars(0, glyphInfo.length, textBuffer, 0);
		for (int i = 0; i < glyphInfo.length; i++) {
			if (textBuffer[i] == ' ' || textBuffer[i] == '|') {
				glyphInfo[i][0] = -1;
				glyphInfo[i][1] = 4;
				textWidth += 4;
			} else {
				byte glyphIndex = charWidths[textBuffer[i] & 0xFF];
				if (glyphIndex == (byte) 0xFF) {
					glyphIndex = charWidths['Z'];
				}
				glyphInfo[i][0] = glyphIndex;
				glyphInfo[i][1] = currentMenu.getWidthAt(0, glyphIndex);
				textWidth += glyphInfo[i][1];
			}
		}
		textWidth -= (text.length() - 1);
		if ((justif & (Graphics.BASELINE | Graphics.VCENTER)) != 0) {
			y -= bannerOffset >> 1;
		} else if ((justif & Graphics.BOTTOM) != 0) {
			y -= bannerOffset;
		}
		if ((justif & Graphics.HCENTER) != 0) {
			x -= textWidth >> 1;
		} else if ((justif & Graphics.RIGHT) != 0) {
			x -= textWidth;
		}
		for (int i = 0; i < glyphInfo.length; i++) {
			if (glyphInfo[i][0] != -1) {
				AnimatedSprite font = currentMenu;
				font.frame = glyphInfo[i][0];
				// Sets the frame pointer by hand rather than through a setter; it has to match how
				// AnimatedSprite lays out its frame data.
				font.dataOffset = font.baseOffset + font.frame * (4 * font.frameStride);
				currentMenu.paint(x, y, 0, false);
			}
			x += glyphInfo[i][1] - 1;
		}
	}

	/**
	 * Packs the settings into 20 bytes. Bytes 0-3 hold the hash of the MIDlet-Version property, so
	 * a save can be matched to the build that wrote it. The remaining fields are big-endian; only
	 * the lower 24 bits of unlockFlags and 16 bits of cupSize, defaultSize and awayScore are kept.
	 */
	private static final byte[] buildSaveData() {
		int id = midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] data = new byte[20];
		data[0] = (byte) (id >> 24);
		data[1] = (byte) (id >> 16 & 0xff);
		data[2] = (byte) (id >> 8 & 0xff);
		data[3] = (byte) id;
		data[4] = lastSelected2;
		data[5] = difficulty2;
		// Packs five option indexes, each counted from 1, into bit fields at bits 0, 1, 2, 3 and
		// 5. Overlap is avoided only if the first three are 1 or 2, itemTable[1][0] is at most 4
		// and itemTable[0][0] is at most 4.
		data[6] = (byte) ((itemTable[4][0] - 1) + ((itemTable[5][0] - 1) << 1)
				+ ((itemTable[3][0] - 1) << 2)
				+ ((itemTable[1][0] - 1) << 3)
				+ ((itemTable[0][0] - 1) << 5));
		data[7] = firstRun;
		data[8] = (byte) ((unlockFlags >> 16) & 0xFF);
		data[9] = (byte) ((unlockFlags >> 8) & 0xFF);
		data[10] = (byte) (unlockFlags & 0xFF);
		data[11] = saveFlagC;
		data[12] = (byte) ((cupSize >> 8) & 0xFF);
		data[13] = (byte) (cupSize & 0xFF);
		data[14] = (byte) ((defaultSize >> 8) & 0xFF);
		data[15] = (byte) (defaultSize & 0xFF);
		data[16] = (byte) ((awayScore >> 8) & 0xFF);
		data[17] = (byte) (awayScore & 0xFF);
		data[18] = (byte) (rngSeed >> 8 & 0xFF);
		data[19] = (byte) (rngSeed & 0xFF);
		return data;
	}

	private static final void saveSettings() {
		writeRecord("cnf", buildSaveData(), 20);
	}

	/**
	 * Sizes the tables for the current mode: count sets how many slots exist, and matchCount is
	 * count << shift (shift 4 gives count * 16).
	 */
	private static final void initLevelState() {
		short matchCount;
		int count;
		dirty = false;
		cursorIndex = 0;
		if (gameMode == 8) {
			count = 20;
			matchCount = (short) (count * 16);
			maxRound = 19;
			slotOrder = new byte[count];
			for (int i = count; i-- > 0;) {
				slotOrder[i] = (byte) i;
			}
			dirtyFlag = false;
			rowCount = 0;
			itemTable[12][0] = 2;
		} else if (gameMode == 10) {
			count = 10;
			matchCount = (short) (count * 16);
			maxRound = 9;
			isHome = false;
			counters = new int[count];
			slotOrder = new byte[count];
			for (int i = count; i-- > 0;) {
				slotOrder[i] = (byte) i;
			}
			dirtyFlag = false;
			rowCount = 0;
			finished = false;
			itemTable[12][0] = 2;
		} else {
			int shift;
			if (difficulty > 5) {
				if (difficulty == 7) {
					count = 32;
					maxRound = 7;
					rowCount = 3;
				} else {
					count = 16;
					maxRound = 6;
					rowCount = 2;
				}
				if (bitWidth <= 3) {
					shift = 4;
					dirtyFlag = true;
					slotOrder = new byte[count];
					for (int i = count; i-- > 0;) {
						slotOrder[i] = (byte) i;
					}
					itemTable[12][0] = 2;
				} else {
					shift = 1;
					// In this branch only half the slots are used and slotOrder is not rebuilt, so
					// it keeps its earlier contents.
					count = count >> 1;
					dirtyFlag = false;
					itemTable[12][0] = 1;
				}
			} else {
				shift = 1;
				count = 16;
				maxRound = 4;
				rowCount = 3;
				dirtyFlag = false;
				itemTable[12][0] = 1;
			}
			matchCount = (short) (count << shift);
		}
		ballPos = new int[count * 3];
		cellValues = new short[matchCount];
		ballPhase = count;
	}

	/**
	 * The names block starts 149 bytes into packedData, and each entry is a 2-byte big-endian
	 * length followed by UTF data, the layout readUTF expects. idx is added to 149 as a byte
	 * offset, and the first string found there is skipped. Returns null if the data is too short
	 * or malformed.
	 */
	private static final String readTeamName(int idx) {
		try {
			idx += 149;
			// skip the string stored first, then read the one after it
			int j = (packedData[idx] & 0xff) << 8
					| packedData[idx + 1] & 0xff;
			idx += j + 2;
			j = (packedData[idx] & 0xff) << 8 | packedData[idx + 1] & 0xff;
			return DataInputStream.readUTF(new DataInputStream(
					new ByteArrayInputStream(packedData, idx, j + 2)));
		} catch (Throwable e) {
			System.err.println("Error while loading team's name for a competition: " + e.toString());
		}
		return null;
	}

}
