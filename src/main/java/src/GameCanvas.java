import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int[][] chartPoints;
    private static final int[] levelKeys;
    private static final int LAYOUT_SEED;
    private static int[][] tables;
    public static final int[][] itemTable;
    public static int buttonMask;
    private static int colorMask;
    private static int frameTimer;
    private static int panelY;
    private static int lastKeyCode;

    public static Graphics graphics;

    private static boolean bonusEnabled;
    private static Image backgroundImage;
    private static Image bgImage;
    private static Image iconLocked;
    private static Image bootImage;
    private static Image barImage2;
    private static Image arrowImage;
    private static Image badgeImage;
    private static Image backImage;
    private static Image borderImage;
    private static Image flagImage;
    private static Image barImageD;
    private static Image barImageE;
    private static Image barImage3;
    private static Image arrowImage2;
    private static Image menuImage;
    private static Image compareRadarImage;
    private static Image blankImage;
    private static Image dotImage;
    private static Image digitImage;
    public static Image leftHudImage;
    public static Image checkedIcon;
    private static Image barImage;
    private static Image frameSheet;
    public static int[] crcTable;
    private static final int[] badgeColors;
    public static String[] labels;
    public static AnimatedSprite dialogBox;
    public static AnimatedSprite headerBar;
    public static final byte[] footerBytes;
    public static final byte[] cosTable;

    private static int cursorY;
    private static int entryCount;
    private static int labelX;
    private static int[] activeRows;
    private static int menuTop;
    private static int selectedIndex;
    private static int lastSelected;

    private static String[] menuLabels2;
    private static int[] jerseyNums;
    public static int[][] entryPairs;
    private static String[] bannerLabels;

    private static int cameraX;
    private static int cameraY;
    private static int highlightColor;
    private static int animOffset;

    public static int lastValue;
    public static Match[] slots;
    public static int flags;
    public static int dirtyFlags;

    private static final void drawHeaderBar(int y, int x, int y2) {
        graphics.drawImage(barImage2, y, x, 20);
        drawDivider(0, x + 28, 352);
        y += 76;
        graphics.setColor(7042411);
        graphics.fillRect(y, x, y2, 28);
        graphics.setColor(9016201);
        graphics.fillRect(y, x, y2, 1);
        graphics.drawRegion(barImage2, 0, 0, 76, 28, 2, y + y2, x, 20);
    }

    private static final void drawDivider(int y, int x, int width) {
        graphics.setColor(3819834);
        graphics.fillRect(y, x, width, 3);
        graphics.setColor(7042411);
        graphics.fillRect(y, x + 1, width, 1);
    }

    private static final void drawToggleRow(int y, int x, int width, boolean toggle) {
        int iconColor;
        int fillColor;
        int shadowColor;
        Image backImage2;
        Image borderImage2;
        if (!toggle) {
            iconColor = 6648165;
            backImage2 = backImage;
            borderImage2 = borderImage;
            fillColor = 10529952;
            shadowColor = 3883323;
        } else {
            iconColor = 3883323;
            backImage2 = flagImage;
            borderImage2 = barImageD;
            fillColor = 6447714;
            shadowColor = 2368548;
        }
        graphics.drawImage(backImage2, 0, x, 20);
        graphics.setColor(fillColor);
        graphics.fillRect(32, x, width, 22);
        graphics.setColor(iconColor);
        graphics.fillRect(32, x, width, 2);
        graphics.setColor(shadowColor);
        graphics.fillRect(32, x + 22 - 2, width, 2);
        graphics.drawImage(borderImage2, 32 + width, x, 20);
    }

    private static final void drawSelectedRow(int y, int x, int width) {
        // end caps swing in and out with the frame counter
        int i12 = MathUtil.abs(8 - (flags & 15));
        graphics.setClip(0, x, width, 22);
        graphics.setColor(15183396);
        graphics.fillRect(0, x, width, 22);
        graphics.setColor(13868052);
        graphics.fillRect(0, x, width, 2);
        graphics.setColor(11698179);
        graphics.fillRect(0, x + 22 - 2, width, 2);
        graphics.drawImage(barImageE, 0 - i12, x, 20);
        graphics.drawImage(barImage3, width + 0 + i12, x, 24);
        graphics.setClip(0, 0, 352, 416);
    }

    private static final void drawArrowButton(int y, int x, int y2, int y3) {
        int i3 = 0;
        // Frame 1 of the arrow strip marks the selected row; the left arrow is clipped out of the
        // strip and the right one is its mirror (transform 2).
        if (y == selectedIndex) i3 = 1;
        graphics.setClip(x, y3 - 9, 12, 18);
        graphics.drawImage(arrowImage2, x - i3 * 12, y3, 6);
        graphics.setClip(0, 0, 352, 416);
        graphics.drawRegion(arrowImage2, i3 * 12, 0, 12, 18, 2, y2, y3, 6);
    }

    private static final void drawBackground() {
        graphics.setColor(7375521);
        graphics.fillRect(0, 0, 352, 416);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 416, 36);
        }
    }

    private static final void drawTitleScreen() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 352, 416);
        graphics.drawRegion(backgroundImage, 0, 0, 352, 86, 3, 0, 0, 20);
        graphics.drawImage(backgroundImage, 0, 416, 36);
    }

    private static final void drawCenteredLabel(int y, int x) {
        graphics.setColor(0);
        graphics.fillRect(0, x - 2, 352, 1);
        graphics.fillRect(0, x + 2, 352, 1);
        setFont(headerBar, cosTable);
        // Switches to the header font for the label and restores the dialog font afterwards, since
        // later text expects it.
        drawText(labels[y], 176, x, 3);
        setFont(dialogBox, footerBytes);
    }

    private static final void drawPanelTitle(int y) {
        // The title sits one 28 px bar plus 3 px above the menu, raised further by animOffset.
        int i3 = menuTop - 28 - 3;
        int i4 = animOffset;
        int y2 = i3 - i4;
        drawPanel(0, y2, 20, 352, 2);
        setFont(headerBar, cosTable);
        drawText(labels[y], 176, y2 + 14, 3);
        setFont(dialogBox, footerBytes);
    }

    private static final void drawTopStrip(int y, int x) {
        graphics.setColor(3226161);
        graphics.fillRect(0, 86, 112, 4);
        graphics.setColor(7042411);
        graphics.fillRect(0, 80, 112, 6);
        graphics.setColor(9016201);
        graphics.fillRect(0, 78, 112, 2);
        y = 112;
        graphics.drawImage(iconLocked, 112, 90, 36);
        y += 75;
        for (int i4 = 0; i4 < 15; i4++) {
            graphics.drawImage(bootImage, y, 90, 36);
            y += 11;
        }
        if (bonusEnabled) {
            drawText(labels[133], 270, 75, 3);
        }
    }

    private static final void setupMenu(int top, int bits) {
        cursorY = bits;
        // activeRows holds three ints per entry: label index, type with bit 31 as the disabled
        // flag, and table index.
        entryCount = activeRows.length / 3;

        if (top == -1) {
            // Centers the list vertically when top is -1, e.g. 4 entries of 22 px give (416-88)/2
            // = 164.
            menuTop = (416 - (22 * entryCount)) >> 1;
        } else {
            menuTop = top;
        }
        // Bit 4 left-aligns labels at 25, bit 8 right-aligns at 327, otherwise they center at 176;
        // cursorY is also OR'd into the text anchor when drawing.
        if ((cursorY & 4) != 0)
            labelX = 25;
        else if ((cursorY & 8) != 0)
            labelX = 327;
        else
            labelX = 176;
        selectedIndex = 0;
        // skip disabled entries (high bit set)
        while (bonusEnabled && (activeRows[selectedIndex * 3 + 1] & 0x80000000) != 0)
            selectedIndex++;
        selectMenuItem(selectedIndex);
    }

    private static final void drawMenuList() {
        int y = menuTop;
        int idx = 0;
        for (int i = 0; i < entryCount; i = i + 1) {
            // Only the rows that changed selection are redrawn unless dirtyFlags asks for a full
            // repaint.
            if (dirtyFlags != 0 || i == selectedIndex || i == lastSelected) {
                if (i == selectedIndex) {
                    drawSelectedRow(0, y, 352);
                } else {
                    drawToggleRow(0, y, 288, (bonusEnabled && (activeRows[idx + 1] & 0x80000000) != 0));
                }
                drawText(labels[activeRows[idx]], labelX, y + 11, cursorY | 2);

                // Type 1 rows are value pickers; bit 31 is masked off so disabled pickers still
                // show their value.
                if ((activeRows[idx + 1] & 0x7fffffff) == 1) {

                    drawArrowButton(i, 174, 316, y + 11);
                    String s = null;
                    int tableIdx = activeRows[idx + 2];
                    // Table index 16 shows lastValue directly. Otherwise element 0 of the
                    // itemTable row is the chosen position, and the shown entry sits at that
                    // position. Table 0 holds numbers, the rest hold label indices.
                    if (tableIdx == 16) {
                        s = String.valueOf(lastValue);
                    } else {
                        int count = itemTable[tableIdx][0];
                        if (tableIdx == 0) {
                            s = String.valueOf(itemTable[tableIdx][count]) + ' ' + labels[202];
                        } else {
                            s = labels[itemTable[tableIdx][count]];
                        }
                    }
                    drawText(s, 251, y + 11, 3);
                }
            }
            y = y + 22;
            idx = idx + 3;
        }
        // y is already one row past the last entry, so the divider sits right under the list.
        drawDivider(0, y - 22 + 22, 352);
        lastSelected = selectedIndex;
    }

    private static final void drawIconBox(int y, int x, int y2) {
        graphics.setColor(0);
        graphics.drawRect(y, x, 31, 19);
        graphics.setClip(y + 1, x + 1, 30, 18);
        // digitImage is a vertical strip of 18 px cells; cell y2 is shifted into the clipped box.
        graphics.drawImage(digitImage, y + 1, (x + 1) - y2 * 18, 20);
        graphics.setClip(0, 0, 352, 416);
    }

    private static final void drawStatSlot(int y, int x, boolean y2, boolean y3) {

        int i5 = 0;
        int i6;
        int i7;
        int i8;
        Image img;
        int i9;
        if (y == 0) {
            i6 = 130;
            i7 = 16725525;
            i8 = 126;
            img = leftHudImage;
            i9 = 10;
        } else if (y == 1) {
            i6 = 191;
            i7 = 1955583;
            i8 = 226;
            img = checkedIcon;
            i9 = 6;
        } else {
            i6 = 111;
            i7 = 16725525;
            i8 = 146;
            img = leftHudImage;
            i9 = 6;
        }
        String s;
        if (y2) {
            drawIconBox(i6, x, jerseyNums[selectedIndex * 5 + 1]);
            s = menuLabels2[(selectedIndex << 1) + 1];
            i5 = jerseyNums[selectedIndex * 5 + 3];
        } else {
            // Without y2 the entry data comes from entryPairs and bannerLabels for side y; with y2
            // it comes from the selected menu entry, five ints per entry in jerseyNums.
            graphics.drawImage(img, i6, x, 20);
            s = bannerLabels[(y << 1) + 1];
            i5 = entryPairs[y][3];
        }
        drawText(s, i8, x + 9, i9);
        if (y3) {
            // five 4-bit stat values packed into i5, drawn as a closed polygon
            graphics.setColor(i7);
            // Starts the polygon at axis 4's point so the loop's first segment closes the shape.
            // Each 4-bit value v gives radius 19+3v (19..64), and chartPoints hold direction
            // components scaled by 64, hence the >>6.
            int radius = 19 + (3 * ((i5 >> 16) & 15));
            int prevX = 176 + ((radius * chartPoints[4][1]) >> 6);
            int prevY = 153 + ((radius * chartPoints[4][2]) >> 6);
            for (int axis = 0; axis < 5; axis++) {
                // Axis n reads bits 4n..4n+3 of i5.
                int r = 19 + (3 * ((i5 >> (axis << 2)) & 15));
                int nextX = 176 + ((r * chartPoints[axis][1]) >> 6);
                int nextY = 153 + ((r * chartPoints[axis][2]) >> 6);
                graphics.drawLine(prevX, prevY, nextX, nextY);
                prevX = nextX;
                prevY = nextY;
            }
        }
    }

    private static final void drawFramedBox(int x, int y, int width, int height) {
        graphics.setColor(3226161);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(7042411);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private static final void drawRadarLabels() {
        graphics.drawImage(menuImage, 176, 153, 3);

        for (int i3 = 0; i3 < 5; i3++) {
            drawText(labels[chartPoints[i3][0]], 176 + chartPoints[i3][1] + chartPoints[i3][3], 153 + chartPoints[i3][2] + chartPoints[i3][4], 33);
        }
    }

    private static final void drawStatCompare(Match first, Match second) {
        boolean y3 = false;
        // The alternate third-axis label (19) and values[5] are used when either match has kind 0,
        // or when it is shown on its own with kind >= 11 and flag 1.
        if ((first != null && (first.kind == 0 || ((second == null || second == first) && first.kind >= 11 && first.flag == 1))) ||
        (second != null && (second.kind == 0 || ((first == null) && second.kind >= 11 && second.flag == 1)))) {
            y3 = true;
        }

        graphics.drawImage(compareRadarImage, 287, 157, 3);
        int i3 = 0;
        for (i3 = 0; i3 < 5; i3++) {
            drawText(labels[(i3 != 2 || !y3) ? chartPoints[i3][0] : 19], 287 + chartPoints[i3][5] + chartPoints[i3][7], 157 + chartPoints[i3][6] + chartPoints[i3][8], 33);
        }
        Match current = first;
        graphics.setColor(8766418);
        // draws the first match's polygon, then the second one in the highlight color
        while (true) {
            if (current != null) {
                // Same polygon scheme as drawStatSlot: radius 19+3*value, starting from axis 4 to
                // close the shape.
                int radius = 19 + (3 * current.values[4]);
                int prevX = 287 + ((radius * chartPoints[4][5]) >> 6);
                int prevY = 157 + ((radius * chartPoints[4][6]) >> 6);
                for (int axis = 0; axis < 5; axis++) {
                    byte value = (y3 && axis == 2) ? current.values[5] : current.values[axis];
                    int r = 19 + (3 * value);
                    int nextX = 287 + ((r * chartPoints[axis][5]) >> 6);
                    int nextY = 157 + ((r * chartPoints[axis][6]) >> 6);
                    graphics.drawLine(prevX, prevY, nextX, nextY);
                    prevX = nextX;
                    prevY = nextY;
                }
            }
            // Stops after drawing second; when second equals first, or both are null, this returns
            // after a single pass.
            if (current == second) {
                return;
            }
            current = second;
            graphics.setColor(highlightColor);
        }
    }

    private static final void drawIconRow(int[] y, int x, int y2, int y3, boolean y4) {
        graphics.drawRegion(barImage, 0, 0, 48, 28, 0, x + 1, y2 + 1, 40);
        graphics.drawRegion(barImage, 0, 0, 48, 28, 2, x, y2 + 1, 36);
        graphics.drawRegion(barImage, 0, 0, 48, 28, 1, x + 1, y2, 24);
        graphics.drawRegion(barImage, 0, 0, 48, 28, 3, x, y2, 20);
        // The y4 side reads slots 16 onward and mirrors x offsets leftward.
        int i10 = y4 ? 16 : 0;
        int i = 0;
        // y holds three ints per entry for 11 entries: x offset, y offset and a flag word. The
        // icon frame is picked from the lowest flag group.
        for (int i3 = 0; i3 < 11; i3++) {
            int i4 = x - 4;
            if (y4) {
                i4 -= y[i++];
            } else {
                i4 += y[i++];
            }
            int i5 = (y2 - 4) - y[i++];
            // flagged entries blink on alternate frames
            boolean y5 = (flags & 4) == 0 && (y3 & (1 << i3)) != 0;
            int i6 = y5 ? 4 : lowestFlagGroup(y[i]);
            i++;

            graphics.setClip(i4, i5, 9, 9);
            graphics.drawImage(frameSheet, i4 - i6 * 9, i5, 20);
            if (slots[i10 + i3].marked) {
                graphics.setColor(0);
                graphics.drawLine(i4, i5, i4 + 9, i5 + 9);
            }
        }
        graphics.setClip(0, 0, 352, 416);
    }

    private static final void drawStatBadge(int y, int x, int y2) {
        graphics.setColor(3883323);
        graphics.fillRect(x, y2, 40, 20);
        graphics.setColor(badgeColors[lowestFlagGroup(y)]);
        graphics.fillRect(x, y2 + 18, 40, 2);
        // y is expected to be a single flag bit; any other value falls back to label 0.
        drawText(labels[y == 1 ? 230 : (y == 2) ? 227 : (y == 4) ? 233 : (y == 8) ? 229 : (y == 16) ? 234 : (y == 32) ? 232 : (y == 128) ? 235 : (y == 64) ? 228 : 0], x + 20, y2 + 10, 3);
    }

    private static final void drawCostRow(int y, int x) {
        int i = 0;
        int i6 = 0;
        Image img;
        int i8;
        int i9;
        int i10;
        int i11;

        if (y == 0) {
            img = leftHudImage;
            i9 = 45;
            i10 = 80;
            i11 = 6;
            i8 = 140;
            i = 10;
        } else {
            img = checkedIcon;
            i9 = 276;
            i10 = 272;
            i8 = 212;
            i11 = 10;
            i = 6;
        }
        graphics.drawImage(img, i9, 59, 20);
        drawText(bannerLabels[(y << 1) + 1], i10, 68, i11);
        setFont(headerBar, cosTable);
        drawText(String.valueOf(GameState.scores[y]), i8, 68, i);
        setFont(dialogBox, footerBytes);
    }

    private static final void drawStatsPanel() {
        drawHeaderBar(-33, 54, 266);
        drawText("-", 176, 68, 3);
        drawCostRow(0, 68);
        drawCostRow(1, 68);
    }

    private static void drawLabelBar(String s, int y) {
        graphics.setColor(7042411);
        graphics.fillRect(0, y, 352, animOffset);
        graphics.setColor(3686456);
        graphics.fillRect(0, y + animOffset, 352, 1);
        graphics.setColor(0);
        graphics.fillRect(0, y + animOffset + 1, 352, 1);
        drawWrappedText(s, '|', 176, y + (animOffset >> 1), 3);
    }

    private static final void drawStatsSummary(boolean y) {
        // Summary row only from period 4 on. The low byte of scores 2 and 3 is shown, and period 5
        // adds scores 4 and 5 to it.
        if (GameState.period > 3) {
            graphics.setColor(10529952);
            graphics.fillRect(0, 85, 352, 22);
            int home = GameState.scores[2] & 255;
            int away = GameState.scores[3] & 255;
            if (GameState.period == 5) {
                home += GameState.scores[4];
                away += GameState.scores[5];
            }
            String homeText = String.valueOf(home);
            String awayText = String.valueOf(away);
            drawText("-", 176, 97, 3);
            drawText(homeText, 176 - 36, 97, 10);
            drawText(awayText, 176 + 36, 97, 6);
            // Brackets are placed outside the measured score text so they sit around both numbers.
            drawText("( ", 176 - 36 - measureText(homeText), 97, 10);
            drawText(" ) " + labels[224], 176 + 36 + measureText(awayText), 97, 6);
            // Forces the divider whenever the summary row was drawn.
            y = true;
        }

        if (y) {
            drawDivider(0, 107, 352);
        }
    }

    private static final void initAll()
    {
        // Reads all 22 slots from the "/v" resource.
        openResource("/v"); 

        // Counts i from 21 down to 0: the test reads i and then decrements it, so the body sees
        // 21..0 and the loop stops once i was 0. Slots are loaded in reverse index order from the
        // one open resource, so load(i) must read the data for slot i at that point in the stream.
        for (int i = 22; 0 != i--;) {
            GameState.backupSlots[i].load(i);
        }

        // Must run after every slot has loaded; closing earlier would cut off the remaining reads.
        closeAndClear();
    }

    /**
     * Sets cameraX to level and cameraY to the first index after it whose key is larger than the
     * key at level, or LAYOUT_SEED if none is. levelKeys is read as pairs, with the key at odd
     * position (index*2+1), so [cameraX, cameraY) spans the entries sharing level's key when keys
     * are in ascending order.
     */
    private static final void updateRangeFrom(int level) {
        cameraX = level;
        int key = levelKeys[(cameraX << 1) + 1];

        // Starts at level itself; its own key is never greater than key, so the first hit is
        // always past it.
        for (int index = cameraX; index < LAYOUT_SEED; index++) {

            if (levelKeys[(index << 1) + 1] > key) {
                cameraY = index;
                return;
            }
        }

        cameraY = LAYOUT_SEED;
    }

    /**
     * Mirror of updateRangeFrom: cameraY is the exclusive end, and the key is taken from the entry
     * just before it, (level*2)-1 = ((level-1)*2)+1. level must be at least 1, or the index
     * becomes -1.
     */
    private static final void updateRangeBackFrom(int level) {
        cameraY = level;
        int key = levelKeys[(cameraY << 1) - 1];
        int index = cameraY;

        // Walks back from level-1 to 0; the first smaller key marks the start of the range one
        // entry later, e.g. keys 2,5,5 with level 3 give cameraX 1.
        while ((index--) > 0) {

            if (levelKeys[(index << 1) + 1] < key) {
                cameraX = index + 1;
                return;
            }
        }

        cameraX = 0;
    }

}
