import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] tables;
    public static final int[][] itemTable;
    public static int mode;
    private static int phase;
    public static int keyFlags;
    public static Graphics graphics;
    private static boolean fullMenu;
    private static boolean extraItems;
    private static Image splashImage;
    private static Image titleImage;
    private static Image menuImage;
    private static Image borderImage;
    private static Image[] frameImages;
    private static Image[] thumbs;
    private static Image arrowImage2;
    private static Image portraitsImage;
    private static Image digitImage;
    public static Image leftHudImage;
    public static Image checkedIcon;
    private static Image pitchImage;
    private static Image playerImage;
    private static Image ballImage;
    private static Image resultImage;
    private static Image flagImage;
    private static Image cursorImage;
    private static InputStream dataStream;
    public static byte[] packedData;
    public static byte[] backupData;
    public static int[] valueTable;
    private static int difficulty;
    public static String[] labels;
    private static String[] defaultLabels;
    public static AnimatedSprite dialogBox;
    public static final byte[] footerBytes;
    public static int bannerOffset;
    private static int bitWidth;
    private static int maxRound;
    private static int roundIndex;
    private static int[] ballPos;
    private static short[] cellValues;
    private static byte[] slotOrder;
    private static byte[] musicBuffer;
    private static int cursorIndex;
    private static boolean dirtyFlag;
    private static boolean dirty;
    private static int rowCount;
    private static int[] counters;
    private static int[] coords;
    private static int[] activeRows;
    private static int selectedIndex;
    private static String clockText;
    private static int state;
    private static int nextState;
    public static int gameMode;
    private static String[] menuLabels2;
    private static int homeIndex;
    private static int awayIndex;
    private static int foulCount;
    private static int rightRow;
    public static int[][] entryPairs;
    private static String[] bannerLabels;
    private static int C_cardIndexMin;
    private static int C_cardIndexMax;
    private static boolean showStatus;
    private static int C_cardSaveColor;
    private static int C_cardSave;
    public static int C_linkedPairs;
    private static int[] cardStats;
    public static int inputState;
    private static int animFrame;
    private static int animSpeed;
    private static int animLoops;
    private static boolean hasBonus;
    public static int moveDirection;
    public static int dayNo;
    public static Match[] cards;
    public static int flags;
    public static int dirtyFlags;

    private static final void drawMainScreen() {
        if (dirtyFlags != 0) {
            drawBackground();
            drawSelectionPanel(16, animSpeed);
        }

        // all cards
        drawIconRow(cardStats, 57, 64, 1 << selectedIndex | 1 << C_cardSave, false);

        // stage info
        drawPanel(105, 37, 20, 247, 0);
        graphics.drawImage(leftHudImage, 256, 41, 20);
        drawText(bannerLabels[1], 332, 51, 10);

        // reset list panel
        graphics.setColor(0);
        graphics.fillRect(10, 107, 210, 282);

        // scrolling arrow up
        if (C_cardIndexMin > 0) {
            graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 5, 214, 93, 24);
        }

        // scrolling arrow down
        if (C_cardIndexMax < 16) {
            graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 6, 214, 391, 24);
        }

        int y = 108;
        for (int index = C_cardIndexMin; index < C_cardIndexMax; index++) {
            int background = 3883323;
            if ((index & 1) != 0) {
                background = 6648165;
            }

            // background color of the row
            int card_fill;
            if (selectedIndex != index) {
                if (C_cardSave == index) {
                    card_fill = 8766418;
                } else if ((index & 1) != 0) {
                    if (index < 11) {
                        card_fill = 11251334;
                    } else {
                        card_fill = 7580020;
                    }
                } else if (index < 11) {
                    card_fill = 13948852;
                } else {
                    card_fill = 9553549;
                }
            } else {
                card_fill = C_cardSaveColor;
                Match partner;
                if ((partner = cards[selectedIndex].pair) != null) {
                    // linked card panel
                    graphics.setColor(0);
                    graphics.fillRect(115, 70, 193, 22);
                    drawSkillIcon(partner.skill, 116, 71);
                    // The partner panel takes the fill color of the opposite side from the
                    // selected card.
                    if (selectedIndex < 11) {
                        graphics.setColor(9553549);
                    } else {
                        graphics.setColor(13948852);
                    }
                    graphics.fillRect(157, 71, 150, 20);
                    drawText(partner.label, 232, 81, 3);
                }
            }

            // portrait
            graphics.setColor(background);
            graphics.fillRect(11, y, 20, 20);
            graphics.setClip(12, y + 1, 18, 18);
            // The portrait strip holds 18-pixel frames side by side. The clip rectangle shows one
            // frame, and the strip is shifted left by frame * 18.
            graphics.drawImage(portraitsImage, 12 - cards[index].frame * 18, y + 1, 20);
            // The clip is restored to the full 352x416 screen so later drawing is not cut off.
            graphics.setClip(0, 0, 352, 416);

            if (!showStatus) {
                if (index < 11) {
                    drawSkillIcon(cardStats[index * 3 + 2], 32, y);
                } else {
                    drawSkillIcon(cards[index].skill, 32, y);
                }
            } else {
                // energy bar
                graphics.setColor(2894892);
                graphics.fillRect(32, y, 40, 20);
                graphics.setColor(12566463);
                graphics.fillRect(32, y + 6, 40, 7);
                // Below half energy (32768 out of 65536) the bar takes the warning color instead
                // of the normal one.
                if (cards[index].energy < 32768) {
                    graphics.setColor(13115938);
                } else {
                    graphics.setColor(3117877);
                }
                // Energy is a 16.16 fraction where 65536 means full, so 40 * energy >> 16 scales
                // it to the 40-pixel bar; for example, 32768 gives 20 pixels. Multiplication binds
                // tighter than the shift, so the product is formed first.
                graphics.fillRect(32, y + 6, 40 * cards[index].energy >> 16, 7);
                graphics.setColor(0);
                graphics.drawRect(32, y + 6, 40, 7);
            }

            // card name
            graphics.setColor(card_fill);
            graphics.fillRect(73, y, 146, 20);
            drawText(cards[index].label, 76, y + 10, 6);

            byte cardState;
            int nStatus;
            // The state bits are tested in priority order, so 0x10 outweighs 4, and 4 outweighs
            // the low two bits. The resulting code's bits drive both icons below.
            if ((cardState = cards[index].state) == 0) {
                nStatus = 0;
            } else if ((cardState & 0x10) != 0) {
                nStatus = 2;
            } else if ((cardState & 4) != 0) {
                nStatus = 3;
            } else if ((cardState & 3) == 0) {
                nStatus = 4;
            } else if ((cardState & 8) != 0) {
                nStatus = 21;
            } else if ((cardState & 3) == 3) {
                nStatus = 29;
            } else {
                nStatus = 5;
            }

            // card state icon
            if ((nStatus & 6) != 0 && ((nStatus & 1) == 0 || (flags & 6) != 0)) {
                graphics.setColor((nStatus & 2) != 0 ? 16711680 : 16770048);
                // The marker is centered vertically in the 20-pixel row: (20 - bannerOffset) >> 1
                // is the top margin.
                graphics.fillRect(207, y + (20 - bannerOffset >> 1), 10, bannerOffset);
                graphics.setColor(0);
                graphics.drawRect(207, y + (20 - bannerOffset >> 1), 9, bannerOffset - 1);
            }

            // next game indicator
            if ((nStatus & 0x10) != 0 && ((nStatus & 8) == 0 || (flags & 6) != 0)) {
                graphics.setColor(16770048);
                graphics.fillRect(205, y + (20 - bannerOffset >> 1) + 2, 10, bannerOffset);
                graphics.setColor(0);
                graphics.drawRect(205, y + (20 - bannerOffset >> 1) + 2, 9, bannerOffset - 1);
            }

            y += 20;
        }

        // status panel
        drawPanelRect(232, 107, 110, 100);

        // comparison
        if (C_cardSave != -1) {
            drawStatCompare(cards[C_cardSave], cards[selectedIndex]);
        } else {
            drawStatCompare(null, cards[selectedIndex]);
        }

        // attribute panel
        graphics.setColor(13948852);
        graphics.fillRect(262, 284, 50, 105);
        graphics.setColor(0);
        graphics.drawRect(262, 284, 49, 104);

        int iconY = 288;
        drawSkillIcon(cards[selectedIndex].skill, 267, 288);

        // up to three trait icons, empty slots once the bits run out
        int bit = 0;
        int shown = 0;
        // Three slots are always drawn. Once all 8 trait bits have been scanned, the remaining
        // slots are filled with blank boxes.
        while (shown < 3) {
            if (bit >= 8) {
                iconY += 25;
                graphics.setColor(10725237);
                graphics.fillRect(267, iconY, 40, 20);
                shown++;
            } else {
                int trait;
                // The icon id passed on is the isolated bit value itself, such as 4 for bit 2, not
                // the bit's position.
                if ((trait = cards[selectedIndex].traits & 1 << bit) != 0) {
                    iconY += 25;
                    drawSkillIcon(trait, 267, iconY);
                    shown++;
                }
            }
            bit++;
        }

        drawButtons(false);

        // Key 0x100 leaves the screen by re-entering the current state. No other input is handled
        // on that frame.
        if ((keyFlags & 0x100) != 0) {
            nextState = state;
            return;
        }

        if ((keyFlags & 0x10) != 0) {
            // Moving up past the top of the 14-row window scrolls it by one row. At index 0 it
            // wraps to the last window, rows 2 to 15, and selects row 15.
            if (--selectedIndex < C_cardIndexMin) {
                if (C_cardIndexMin > 0) {
                    C_cardIndexMin--;
                    C_cardIndexMax--;
                    return;
                }
                C_cardIndexMax = 16;
                C_cardIndexMin = 16 - 14;
                selectedIndex = C_cardIndexMax - 1;
                return;
            }
        } else if ((keyFlags & 0x20) != 0) {
            // Moving down past the window scrolls it, and at the end it wraps to rows 0 to 13 with
            // row 0 selected. The window always stays 14 rows tall over 16 cards.
            if (++selectedIndex >= C_cardIndexMax) {
                if (C_cardIndexMax < 16) {
                    C_cardIndexMin++;
                    C_cardIndexMax++;
                    return;
                }
                C_cardIndexMin = 0;
                C_cardIndexMax = 14;
                selectedIndex = 0;
                return;
            }
        } else {
            if ((keyFlags & 0xc) != 0) {
                showStatus = !showStatus;
                return;
            }
            if ((keyFlags & 1) != 0) {
                if (C_cardSave == -1) {
                    C_cardSave = selectedIndex;
                    C_cardSaveColor = 14802767;
                    return;
                }
                if (C_cardSave != selectedIndex) {
                    // Both indices fall on the same side of 11 here, so the two slots are moved
                    // with swapSlots. Mixed sides take the pairing path below instead.
                    if ((C_cardSave < 11) ^ (selectedIndex >= 11)) {
                        swapSlots(C_cardSave, selectedIndex);
                    } else {
                        Match card2Dark;
                        Match card2Light;
                        // card2Dark is always the card whose index is below 11 and card2Light the
                        // one at 11 or above, whichever order the player picked them in.
                        if (C_cardSave < 11) {
                            card2Dark = cards[C_cardSave];
                            card2Light = cards[selectedIndex];
                        } else {
                            card2Dark = cards[selectedIndex];
                            card2Light = cards[C_cardSave];
                        }

                        // A light card whose link is 2 is treated as the anchor side of a pair and
                        // cannot be paired again from here.
                        if (card2Light.link == 2) {
                            return;
                        }

                        // locked cards can't be exchanged
                        if (card2Dark.locked || card2Light.locked) {
                            return;
                        }

                        // With no Resources.window open, a cross-side pick swaps the two slots
                        // instead of linking them.
                        if (Resources.window == null) {
                            swapSlots(C_cardSave, selectedIndex);
                        } else if (card2Dark.pair != null) {
                            // only the linked partner can release the link
                            if (card2Light.pair != card2Dark) {
                                return;
                            }
                            // Both sides are cleared together and the counter is decremented, so
                            // C_linkedPairs keeps matching the number of linked pairs.
                            card2Dark.link = 0;
                            card2Dark.pair = null;
                            card2Light.link = 0;
                            card2Light.pair = null;
                            C_linkedPairs--;
                        } else {
                            // At most three linked pairs may exist at once, and a light card that
                            // is already paired cannot take a second partner.
                            if (card2Light.pair != null || C_linkedPairs >= 3) {
                                return;
                            }
                            card2Dark.link = 2;
                            card2Dark.pair = card2Light;
                            card2Light.link = 1;
                            card2Light.pair = card2Dark;
                            C_linkedPairs++;
                        }
                    }
                }
                // Every path that reaches here ends the pick, including picking the same card
                // twice, so the next press of key 1 starts a new pick.
                C_cardSave = -1;
                C_cardSaveColor = 8766418;
            }
        }
    }

    // Moves the selection through a grid of the given width, wrapping at the edges
    // and scrolling a window of four rows.
    private static final void moveCursor(int limit, int width, int height) {
        // Moving right wraps to the start of the same row. In the partly filled last row it jumps
        // back limit % width cells; for example, with limit 10 and width 4, going right from 9
        // gives 8.
        if ((keyFlags & 8) != 0) {
            ++selectedIndex;
            if ((selectedIndex % width) == 0) {
                selectedIndex -= width;
            } else if (selectedIndex >= limit) {
                selectedIndex -= (limit % width);
            }
        } else if ((keyFlags & 4) != 0) {
            if ((selectedIndex % width) != 0) {
                --selectedIndex;
            } else {
                // Moving left from column 0 goes to the row's last column. In a short last row it
                // is pulled back to the last real item; for example, with limit 10 and width 4,
                // going left from 8 gives 11 minus 2, which is 9.
                selectedIndex += width - 1;
                if (selectedIndex >= limit) {
                    selectedIndex -= width - (limit % width);
                }
            }
        } else if ((keyFlags & 48) != 0) {
            if ((keyFlags & 16) != 0) {
                // Moving up from the top row wraps to the bottom row and clamps to the last item.
                // When more than four rows exist, the window jumps to show the last four.
                if (selectedIndex < width) {
                    selectedIndex = width * (height - 1) + selectedIndex;
                    if (height > 4) {
                        if (selectedIndex >= limit) {
                            selectedIndex = limit - 1;
                        }
                        C_cardIndexMin = (height - 4) * width;
                    } else {
                        if (selectedIndex >= limit) {
                            selectedIndex -= width;
                        }
                        C_cardIndexMin = 0;
                    }
                } else {
                    selectedIndex -= width;
                    if (selectedIndex < C_cardIndexMin) {
                        C_cardIndexMin -= width;
                    }
                }
            } else if ((keyFlags & 32) != 0) {
                selectedIndex += width;
                if (selectedIndex >= limit) {
                    // Moving down into the short last row's gap selects the last item. Past the
                    // grid it wraps to the top row and resets the window.
                    if ((height > 4) && (selectedIndex < (height * width))) {
                        selectedIndex = limit - 1;
                        C_cardIndexMin = (height - 4) * width;
                    } else {
                        selectedIndex %= width;
                        C_cardIndexMin = 0;
                    }
                } else if (selectedIndex >= C_cardIndexMax) {
                    C_cardIndexMin += width;
                }
            }
            // The visible window is always four rows of width cells.
            C_cardIndexMax = C_cardIndexMin + (width << 2);
        }
    }

    private static final void loadDisclaimer() {
        openResource("/i");
        buildInverseMap(footerBytes, 2336, 123);
        dialogBox = new AnimatedSprite(1, Resources.loadBytes(2459, 492), null);
        dialogBox.images[0] = Resources.loadImage(2951, 2341);
        dialogBox.frameData[0] = Resources.loadBytes(5292, 428);
        dialogBox.setFrame(0);
        setFont(dialogBox, footerBytes);
        closeAndClear();

        clockText = null;
        openResource("/disclaimer");
        if (dataStream != null) {
            try {
                // The buffer is sized by available(), and a single read is trusted to fill it.
                byte[] data = new byte[dataStream.available()];
                dataStream.read(data);
                clockText = new String(data);
            } catch (IOException io) {}
        }
        closeAndClear();

        // A missing disclaimer file skips straight to state 3.
        if (clockText == null) {
            nextState = 3;
            return;
        }

        // drop carriage returns, turn line feeds into '|' and wrap long lines
        int wordEnd = 0;
        int lineStart = 0;
        int length = clockText.length();
        for (int i = 0; i < length; i++) {
            // Indices 13 and 10 are CR and LF. CR is removed and LF becomes '|', which serves as
            // the line break.
            if (clockText.indexOf(13, i) == i) {
                length = (clockText = clockText.substring(0, i) + clockText.substring(i + 1, length)).length();
            }
            if (clockText.indexOf(10, i) == i) {
                length = (clockText = clockText.substring(0, i) + '|' + clockText.substring(i + 1, length)).length();
                lineStart = i;
            } else if (clockText.charAt(i) == ' ' || clockText.charAt(i) == '|') {
                // At each space the text up to the next space is measured. If it would exceed 330
                // pixels, the previous space is replaced by '|'. If no space follows, nextSpace is
                // -1.
                int nextSpace = clockText.indexOf(32, wordEnd + 1);
                if (measureText(clockText.substring(lineStart, nextSpace)) > 330) {
                    lineStart = wordEnd;
                    clockText = clockText.substring(0, lineStart) + '|' + clockText.substring(lineStart + 1, length);
                }
                wordEnd = nextSpace;
                i = nextSpace;
            }
        }

        animLoops = 54;
    }

    private static final void initOptionList() {
        int index, i;

        selectedIndex = 0;
        labels = defaultLabels;

        activeRows = new int[18];
        // Each row takes three ints: label id 22 to 27, a zero value and -1.
        for (i = 0; i < 6; ++i) {
            index = i * 3;
            activeRows[index] = i + 22;
            activeRows[index + 1] = 0;
            activeRows[index + 2] = -1;
        }
        setupMenu(-1, 1);
    }

    private static final void initStageList() {
        int index, i;

        selectedIndex = 0;

        int[] data = itemTable[4];
        // Element 0 of itemTable[4] is skipped; the rows come from elements 1 onward.
        int count = data.length - 1;
        activeRows = new int[count * 3];
        for (i = 0; i < count; ++i) {
            index = i * 3;
            activeRows[index] = data[i + 1];
            activeRows[index + 1] = 0;
            activeRows[index + 2] = -1;
        }
        setupMenu(-1, 1);

        dayNo = 209;
        moveDirection = -1;
    }

    private static final void resetGameState() {
        int count = tables[0].length;
        // Without the full menu and without extra items, six entries are dropped; otherwise three.
        // The entries skipped in the loop, 164 or 140, must exist for this count to fill the
        // array.
        if (!fullMenu && !extraItems) {
            count -= 6;
        } else {
            count -= 3;
        }

        int source;
        if (fullMenu) {
            source = 0;
        } else {
            source = 3;
        }

        activeRows = new int[count];
        for (int index = 0; index < count; index++) {
            if (fullMenu && extraItems && tables[0][source] == 164) {
                source += 3;
            } else if (!extraItems && tables[0][source] == 140) {
                source += 3;
            }
            activeRows[index] = tables[0][source++];
        }
        setupMenu(90, 1);

        dayNo = 209;
        moveDirection = -1;

        // reset match
        itemTable[13][0] = 1;
        itemTable[11][0] = 2;
        itemTable[12][0] = 1;
        gameMode = -1;
        difficulty = -1;
        homeIndex = -1;
        awayIndex = -1;
        foulCount = -1;
        rightRow = -1;

        leftHudImage = null;
        checkedIcon = null;
        frameImages = null;
        thumbs = null;

        cards = null;
        entryPairs[0] = null;
        entryPairs[1] = null;
        ballPos = null;
        cellValues = null;
        slotOrder = null;
        counters = null;
        coords = null;
    }

    private static final void drawResultScreen() {
        if (dirtyFlags != 0) {
            drawBackground();
            drawSelectionPanel(97, animSpeed);

            // Each round adds 14 pixels of width. The height sums 120 >> i per round plus 31; for
            // example, rowCount 3 gives 31 + 120 + 60 + 30 = 241.
            int nTreeWidth = rowCount * 14 + 142;
            int nTreeHeight = 31;
            for (int i = 0; i < rowCount; i++) {
                nTreeHeight += 120 >> i;
            }

            // tree - background panel
            int treeX = 352 - nTreeWidth >> 1;
            graphics.setColor(7042411);
            graphics.fillRect(treeX, 40, nTreeWidth, nTreeHeight);
            graphics.setColor(13948852);
            graphics.fillRect(treeX + 2, 42, nTreeWidth - 4, nTreeHeight - 4);

            // tree - center line
            int centerY = 40 + (nTreeHeight >> 1);
            graphics.setColor(4868927);
            graphics.fillRect(141, centerY, 70, 1);

            drawTree(141, centerY, 0, 0, rowCount, false);
            drawTree(211, centerY, 0, 0, rowCount, true);

            // tree - champion
            int nTreeY = 40 + (nTreeHeight - 84 >> 1);
            graphics.setClip(139, nTreeY, 74, 84);
            int trophy;
            switch (difficulty) {
                case 5:
                    trophy = 1;
                    break;
                case 6:
                    trophy = 0;
                    break;
                case 7:
                    trophy = 2;
                    break;
                case 8:
                    trophy = 3;
                    break;
                default:
                    trophy = 4;
                    break;
            }
            // The result strip holds 84-pixel trophies stacked vertically. The clip shows one,
            // chosen by difficulty, and unknown values use trophy 4.
            graphics.drawImage(resultImage, 176, nTreeY - trophy * 84, 17);
            graphics.setClip(0, 0, 352, 416);
        }

        drawButtons(false);
        if (inputState == 2) {
            if (bitWidth != maxRound && !dirty) {
                if (bitWidth != 0) {
                    nextState = 5;
                } else {
                    nextState = 37;
                }
                awayIndex = -1;
                checkedIcon = null;
            } else {
                nextState = 51;
            }
        } else if (inputState == 1) {
            if (coords != null && bitWidth < maxRound && !dirty) {
                nextState = 25;
            } else {
                nextState = 33;
            }
        }
    }

    private static final void drawHighScores() {
        if (dirtyFlags != 0) {
            drawBackground();
            drawSelectionPanel(247, animFrame);

            drawSideBar(90, 352);
            int y = 90;
            drawDivider(0, 87, 352);

            // hall of fame
            for (int i = 0; i < 9; i++) {
                int entry = coords[i];
                // Each entry packs a record offset in bits 4 to 19, a sub-index in bits 0 to 3,
                // and the score in bits 23 and up, read unsigned with >>>.
                int offset = (entry & 0xffff0) >> 4;
                int headerIndex = offset + 116 + ((entry & 0xf) << 1);
                int nameOffset = ((packedData[headerIndex] & 0xff) << 8 | packedData[headerIndex + 1] & 0xff) + 5;
                int score = (entry & ~0x7fffff) >>> 23;

                graphics.setColor(13948852);
                graphics.fillRect(0, y, 264, 27);
                graphics.setColor(10725237);
                graphics.fillRect(264, y, 88, 27);

                drawText((i + 1) + " .", 19, y + 13, 10);
                drawIconBox(24, y + 4, packedData[offset]);

                // scorer's name
                try {
                    // The name is stored as a 2-byte big-endian length followed by the text,
                    // matching the modified UTF-8 format readUTF expects, so 2 bytes are added to
                    // the length.
                    int tempLength = ((backupData[nameOffset] & 0xff) << 8 | backupData[nameOffset + 1] & 0xff) + 2;
                    drawText(DataInputStream.readUTF(new DataInputStream(
                            new ByteArrayInputStream(backupData, nameOffset, tempLength))), 59, y + 13, 6);
                } catch (Throwable e) {
                    System.err.println("Error while loading scorer's name: " + e.toString());
                }

                // score
                drawText(String.valueOf(score), 308, y + 13, 3);

                y += 27;
                graphics.setColor(7567178);
                graphics.fillRect(0, y++, 352, 1);
            }

            drawDivider(0, y, 352);
        }

        drawButtons(false);
        if (inputState == 2) {
            nextState = state;
        }
    }

    private static final void drawPairList() {
        if (dirtyFlags != 0) {
            drawBackground();
            drawSelectionPanel(197, animFrame);

            // scrolling arrow left
            if (C_cardIndexMin > 0) {
                graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 5, 176, 48, 17);
            }

            // scrolling arrow right
            if (C_cardIndexMin + 11 < cursorIndex) {
                graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 6, 176, 367, 17);
            }

            // visible matches
            int visible;
            // At most 11 matches are shown; arrows appear when the list scrolls past that.
            if (cursorIndex > 11) {
                visible = 11;
            } else {
                visible = cursorIndex;
            }

            int y = 65;
            drawDivider(0, 62, 352);
            for (int i = 0; i < visible; i++) {
                int j = i + C_cardIndexMin;
                // musicBuffer holds match pairs as consecutive bytes: left index, then right
                // index.
                byte l = musicBuffer[j << 1];
                byte r = musicBuffer[(j << 1) + 1];

                if ((j & 1) != 0) {
                    graphics.setColor(10725237);
                } else if (j == 0) {
                    graphics.setColor(8766418);
                } else {
                    graphics.setColor(13948852);
                }
                graphics.fillRect(0, y, 352, 27);

                // left player
                drawIconBox(30, y + 4, ballPos[l * 3 + 1]);
                drawText(menuLabels2[l], 65, y + 13, 6);

                // right player
                drawIconBox(291, y + 4, ballPos[r * 3 + 1]);
                drawText(menuLabels2[r], 287, y + 13, 10);

                drawText("-", 176, y + 13, 3);

                // score
                if (state == 48 || bitWidth == maxRound || dirty) {
                    int leftScore;
                    int rightScore;
                    // Score cells use a stride of 2 in mode 9 when dirtyFlag is clear, and a
                    // stride of 16 otherwise.
                    if (gameMode == 9 && !dirtyFlag) {
                        leftScore = (l << 1) + 1;
                        rightScore = (r << 1) + 1;
                    } else {
                        leftScore = (l << 4) + 7;
                        rightScore = (r << 4) + 7;
                    }
                    drawText(String.valueOf(cellValues[leftScore]), 169, y + 13, 10);
                    drawText(String.valueOf(cellValues[rightScore]), 183, y + 13, 6);
                }

                y += 27;
            }

            drawDivider(0, y, 352);
        }

        drawButtons(false);

        if (inputState == 2 && coords != null && bitWidth < maxRound && !dirty) {
            nextState = 25;
        } else if (inputState == 1 && state == 48 || inputState == 2) {
            if (gameMode != 9) {
                nextState = 31;
            } else if (dirtyFlag) {
                nextState = 32;
            } else {
                nextState = 30;
            }
        } else if (inputState == 1) {
            if (!dirty) {
                homeIndex = musicBuffer[0];
                if (leftHudImage == null) {
                    leftHudImage = cropImage(digitImage, entryPairs[0][1], 31, 19, 18);
                }

                awayIndex = musicBuffer[1];

                openResource("/o");
                // The stream is closed but not cleared, because loadTeam still reads from the
                // loaded data before closeAndClear runs.
                loadBuffer(0, 23037);
                closeStream();

                // load team
                loadTeam(1, ballPos[awayIndex * 3]);
                closeAndClear();

                checkedIcon = cropImage(digitImage, entryPairs[1][1], 31, 19, 18);

                nextState = 38;
            }
        } else if ((keyFlags & 0x10) != 0) {
            if (C_cardIndexMin > 0) {
                --C_cardIndexMin;
            }
        } else if ((keyFlags & 0x20) != 0 && C_cardIndexMin + 11 < cursorIndex) {
            ++C_cardIndexMin;
        }
    }

    private static final void loadTeamData() {
        int i;

        refreshPath();

        if (gameMode != 34) {
            int[] data = tables[11];
            // Outside mode 34 the last nine entries of tables[11] are left out.
            activeRows = new int[data.length - 9];
            for (i = 0; i < activeRows.length; ++i) {
                activeRows[i] = data[i];
            }
        } else {
            activeRows = tables[11];
            hasBonus = false;
        }
        setupMenu(90, 4);

        dayNo = 209;
        moveDirection = 1;
    }
}
