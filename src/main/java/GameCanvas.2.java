import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] tables;
    public static final int[][] itemTable;
    public static int frame;
    public static int buttonMask;
    public static int keyFlags;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static boolean bonusEnabled;
    public static Image backdrop;
    private static Image backgroundImage;
    private static Image bgImage;
    private static Image badgeImage;
    private static Image bannerImage2;
    public static byte[] packedData;
    public static byte[] backupData;
    private static RecordStore saveStore;
    private static int unlockFlags;
    private static int cupSize;
    private static int defaultSize;
    private static int awayScore;
    private static String messageText2;
    private static int[] playerIndex;
    private static int difficulty;
    private static final int[] ballMap;
    private static final int[] headerKeys;
    public static String[] labels;
    public static int bannerOffset;
    private static int clipHeight;
    private static int bitWidth;
    private static int maxRound;
    private static int[] ballPos;
    private static short[] cellValues;
    private static byte[] slotOrder;
    private static boolean isHome;
    private static boolean finished;
    private static int entryCount;
    private static int[] activeRows;
    private static int selectedIndex;
    private static int defaultChoice;
    private static int nextState;
    private static int prevState;
    private static int nextState2;
    public static int gameMode;
    private static int fieldSpeed;
    private static String[] menuLabels2;
    private static int[] jerseyNums;
    private static int pendingStep;
    public static int[][] entryPairs;
    private static String[] bannerLabels;
    private static int cameraX;
    public static int inputState;
    private static int animLoops;
    private static int animDelay;
    private static int animOffset;
    private static int[] activeList;
    private static int cashAmount;
    private static int bonusAmount;
    public static int lastValue;
    public static int moveDirection;
    public static int dayNo;

    public static final Image loadBannerImage(int index) {
        openResource("/o");
        loadSecondBuffer(entryPairs[1][0] + 67, 45);
        closeStream();
        // Bits 20 and 21 of the team's packed 24-bit word pick one of four intro segments, so the
        // index is always 0 to 3.
        int introIndex = entryPairs[1][3] >> 20 & 3;
        openResource("/q");
        loadBuffer(GameState.introSegments[introIndex][0], GameState.introSegments[introIndex][1]);
        // Segment bytes fill 44 onward, after the 44 bytes loaded from "/q". The 45 bytes from
        // "/o" go in at offset 44, so the image covers 44 + 45 = 89 bytes.
        System.arraycopy(backupData, 0, packedData, 44, 45);
        Image bannerImage = createCrcImage(89);
        closeAndClear();
        return bannerImage;
    }

    public static final Image createDataImage(int first, int second) {
        loadBuffer(first, second);
        return Image.createImage(packedData, 0, packedData.length);
    }

    public static final Image copyImageSegment(int dest, int src, int length) {
        System.arraycopy(backupData, src, packedData, dest, length);
        // The image is built from packedData bytes 0 up to dest + length, so everything before
        // dest must already hold valid image data.
        return createCrcImage(dest + length);
    }

    /**
     * The buffer size depends on the store name. Any exception is swallowed, and the caller then
     * gets this buffer as it stands, possibly still all zero.
     */
    private static final byte[] loadRecord(String name) {
        byte[] bytes;
        if (name.equals("cnf")) {
            bytes = new byte[20];
        } else if (name.equals("cup")) {
            bytes = new byte[cupSize];
        } else if (name.equals("ml")) {
            bytes = new byte[awayScore];
        } else {
            bytes = new byte[defaultSize];
        }
        try {
            if ((saveStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                saveStore.getRecord(1, bytes, 0);
            } else {
                bytes = buildSaveData();
                saveRecord("cnf", bytes, 20);
            }
            saveStore.closeRecordStore();
        } catch (Throwable ex) {
        }
        return bytes;
    }

    private static final void saveRecord(String name, byte[] data, int length) {
        try {
            if ((saveStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                saveStore.setRecord(1, data, 0, length);
            } else {
                saveStore.addRecord(data, 0, length);
            }
            saveStore.closeRecordStore();
        } catch (Throwable ex) {
        }
    }

    private static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable ex) {
        }
    }

    private static final void loadTeam(int team, int offset) {
        // Record layout: a byte at +0, a byte at +112 scaled by 64, a 24-bit big-endian value at
        // +113..115, and a byte at +148. Two length-prefixed UTF strings start at +149.
        entryPairs[team] = new int[5];
        entryPairs[team][0] = offset;
        entryPairs[team][1] = packedData[offset];
        entryPairs[team][2] = (packedData[offset + 112] & 255) << 6;
        // The high byte is masked, so the value is always between 0 and 0xFFFFFF.
        entryPairs[team][3] = (packedData[offset + 113] & 255) << 16 | (packedData[offset + 113 + 1] & 255) << 8 | packedData[offset + 113 + 2] & 255;
        entryPairs[team][4] = packedData[offset + 148] & 255;
        try {
            offset += 149;
            // The +2 counts the two-byte length prefix, which readUTF consumes along with the
            // text. For example, a prefix of 00 05 gives a 7-byte stream.
            int len = ((packedData[offset] & 255) << 8 | packedData[offset + 1] & 255) + 2;
            // Each team owns two label slots, 2*team and 2*team+1.
            bannerLabels[team << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData, offset, len)));
            int next = offset + len;
            int len2 = ((packedData[next] & 255) << 8 | packedData[next + 1] & 255) + 2;
            bannerLabels[(team << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData, next, len2)));
        } catch (Throwable ex) {
            System.err.println(new StringBuffer().append("Error while loading team's name: ").append(ex.toString()).toString());
        }
    }

    private static void loadGroup(int group) {
        openResource("/m");
        loadBuffer(1925, 642);
        closeStream();
        // The byte at playerIndex[group] is the team count. Each team takes two name slots and
        // five ints, followed by a 2-byte record offset per team.
        String[] names = new String[(pendingStep = packedData[playerIndex[group]]) << 1];
        int[] nums = new int[pendingStep * 5];
        int offset = playerIndex[group] + 1;
        int numIdx = 0;
        int nameCount = 0;
        openResource("/o");
        loadSecondBuffer(0, 23037);
        closeStream();
        for (int t = 0; t < pendingStep; t++) {
            // Group 5 lists only teams whose bit in unlockFlags is set. Locked teams still consume
            // their 2-byte offset, which keeps later offsets aligned.
            if (group == 5 && (unlockFlags & 1 << t) == 0) {
                offset += 2;
            } else {
                int id = (packedData[offset++] & 255) << 8 | packedData[offset++] & 255;
                nums[numIdx++] = id;
                // These five values mirror the layout loadTeam reads, but they are taken from
                // backupData.
                nums[numIdx++] = backupData[id] & 255;
                nums[numIdx++] = (backupData[id + 112] & 255) << 6;
                nums[numIdx++] = (backupData[id + 113] & 255) << 16 | (backupData[id + 113 + 1] & 255) << 8 | backupData[id + 113 + 2] & 255;
                nums[numIdx++] = backupData[id + 148] & 255;
                try {
                    id += 149;
                    int len = ((backupData[id] & 255) << 8 | backupData[id + 1] & 255) + 2;
                    names[nameCount << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(backupData, id, len)));
                    int next = id + len;
                    int len2 = ((backupData[next] & 255) << 8 | backupData[next + 1] & 255) + 2;
                    names[(nameCount << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(backupData, next, len2)));
                } catch (Throwable ex) {
                    System.err.println(new StringBuffer().append("Error while loading team's name: ").append(ex.toString()).toString());
                }
                nameCount++;
            }
        }
        closeAndClear();
        // For group 5 the arrays were sized for every team. They are copied down to the nameCount
        // unlocked ones so that no trailing empty slots remain.
        if (group == 5) {
            pendingStep = nameCount;
            menuLabels2 = new String[nameCount << 1];
            jerseyNums = new int[pendingStep * 5];
            int n = 0;
            // The n++ inside each index expression steps through the five ints per team in order;
            // nums and jerseyNums share the same index n.
            for (int k = 0; k < pendingStep; k++) {
                jerseyNums[n] = nums[n++];
                jerseyNums[n] = nums[n++];
                jerseyNums[n] = nums[n++];
                jerseyNums[n] = nums[n++];
                jerseyNums[n] = nums[n++];
                menuLabels2[k << 1] = names[k << 1];
                menuLabels2[(k << 1) + 1] = names[(k << 1) + 1];
            }
        } else {
            menuLabels2 = names;
            jerseyNums = nums;
        }
    }

    private static final void updateSelection() {
        if (selectedIndex >= entryCount) {
            return;
        }
        // Rows take three ints each: an id, a flag word and a value. Bit 31 of the flag word marks
        // a row hidden in bonus mode, and low bits equal to 1 mark a cycling list.
        int base = selectedIndex * 3;
        if (inputState == 1) {
            int value;
            nextState = value = activeRows[base + 2];
        } else if (inputState == 2) {
            int value;
            nextState = value = defaultChoice;
        } else if ((keyFlags & 8) != 0 && (activeRows[base + 1] & 0x7fffffff) == 1) {
            if (activeRows[base + 2] == 16) {
                // Cycles 0 to 11 forward. Stepping back from 0 wraps to 11.
                lastValue = ++lastValue % 12;
            } else {
                // activeList[0] holds the current position in the list. Valid positions run from 1
                // to length-1.
                activeList[0]++;
                // When rows 108 or 260 are still locked, the last list entry is left out, so
                // cycling wraps before it.
                if (activeList[0] >= activeList.length || activeList[0] >= activeList.length - 1 && (activeRows[base] == 108 && (unlockFlags & 0x10000) == 0 || activeRows[base] == 260 && (unlockFlags & 0x100000) == 0)) {
                    activeList[0] = 1;
                }
            }
        } else if ((keyFlags & 4) != 0 && (activeRows[base + 1] & 0x7fffffff) == 1) {
            if (activeRows[base + 2] == 16) {
                if (--lastValue < 0) {
                    lastValue = 11;
                }
            } else {
                activeList[0]--;
                if (activeList[0] < 1) {
                    if (activeRows[base] == 108 && (unlockFlags & 0x10000) == 0 || activeRows[base] == 260 && (unlockFlags & 0x100000) == 0) {
                        // Going back from position 1 lands on the last position that is allowed:
                        // length-2 while the row is locked, length-1 otherwise.
                        activeList[0] = activeList.length - 2;
                    } else {
                        activeList[0] = activeList.length - 1;
                    }
                }
            }
        } else if ((keyFlags & 32) != 0) {
            // At least one row must lack bit 31, or this loop cannot stop.
            do {
                if (++selectedIndex >= entryCount) {
                    selectedIndex = 0;
                }
            } while (bonusEnabled && (activeRows[selectedIndex * 3 + 1] & 0x80000000) != 0);
            selectMenuItem(selectedIndex);
        } else if ((keyFlags & 16) != 0) {
            while (true) {
                if (--selectedIndex < 0) {
                    selectedIndex = entryCount - 1;
                }
                if (!bonusEnabled || (activeRows[selectedIndex * 3 + 1] & 0x80000000) == 0) {
                    selectMenuItem(selectedIndex);
                    break;
                }
            }
        }
        // Row 258 reacts to left or right changes. Entry 214 stops playback; any other entry
        // starts track 0.
        if ((keyFlags & 12) != 0 && activeRows[base] == 258) {
            if (activeList[activeList[0]] == 214) {
                SoundMidlet.requestStop();
                return;
            }
            SoundMidlet.playTrack(0, 1);
        }
    }

    private static final void drawEntryRows(int rows, int y) {
        // Each row is 40 px high. The 28 px header sits above the rows, and seven 40 px columns
        // start at x = 72.
        int height = rows * 40;
        graphics.setColor(3819834);
        graphics.fillRect(0, y, 352, height + 28);
        graphics.setColor(9016201);
        graphics.fillRect(0, y + 1, 352, 1);
        graphics.setColor(7042411);
        graphics.fillRect(0, y + 3, 352, 25);
        drawText(new StringBuffer().append(labels[105]).append(' ').append(String.valueOf(bitWidth + 1)).toString(), 6, y + 15, 6);
        int x = 72;
        for (int i5 = 0; i5 < 7; i5++) {
            drawText(labels[headerKeys[i5]], x + 20, y + 15, 3);
            if ((i5 & 1) != 0) {
                graphics.setColor(12297313);
            } else {
                graphics.setColor(15062438);
            }
            graphics.fillRect(x, y + 29, 40, height);
            x += 40;
        }
        int rowY = y + 29;
        for (int row = 0; row < rows; row++) {
            int index = cameraX + row;
            String label;
            if (gameMode == 9) {
                // In mode 9 the row numbers run 1 to 4 and then repeat. For example, row index 5
                // shows "2."
                label = String.valueOf((cameraX + row & 3) + 1);
            } else {
                label = String.valueOf(cameraX + row + 1);
            }
            drawText(new StringBuffer().append(label).append('.').toString(), 32, rowY + 23, 40);
            drawIconBox(33, rowY + 2, ballPos[slotOrder[index] * 3 + 1]);
            drawText(menuLabels2[slotOrder[index]], 48, rowY + 23, 17);
            int x2 = 72;
            for (int cell = 0; cell < 7; cell++) {
                // Slot 0 is drawn with highlighted cells.
                if (slotOrder[index] == 0) {
                    if ((cell & 1) != 0) {
                        graphics.setColor(6662842);
                    } else {
                        graphics.setColor(8766418);
                    }
                    graphics.fillRect(x2, rowY, 40, 40);
                    graphics.setColor(9008440);
                }
                // Each slot owns 16 entries in cellValues; only the first seven are drawn.
                drawText(String.valueOf(cellValues[(slotOrder[index] << 4) + cell]), x2 + 20, rowY + 20, 3);
                x2 += 40;
            }
            graphics.setColor(9008440);
            graphics.fillRect(72, rowY + 39, 352, 1);
            rowY += 40;
        }
        drawDivider(0, y + 27 + height + 1, 352);
    }

    public static final void drawButtons(boolean enabled) {
        // inputState is cleared every frame. It becomes 1 for the right button and 2 for the left,
        // and updateSelection reads it on the next pass.
        inputState = 0;
        // The right button is hidden while the selected row is a cycling list, unless enabled is
        // false.
        if (dayNo != -1 && (!enabled || (activeRows[selectedIndex * 3 + 1] & 0x7fffffff) == 0)) {
            graphics.drawImage(bannerImage2, 352, 416, 40);
            drawText(labels[dayNo], 350, 414, 40);
            if ((keyFlags & 513) != 0) {
                inputState = 1;
                SoundMidlet.playTrack(0, 1);
            }
        }
        if (moveDirection != -1) {
            graphics.drawRegion(bannerImage2, 0, 0, 88, 24, 2, 0, 416, 36);
            drawText(labels[moveDirection], 2, 414, 36);
            if ((keyFlags & 256) != 0) {
                inputState = 2;
                if (moveDirection == 1) {
                    SoundMidlet.playTrack(1, 1);
                }
            }
        }
    }

    private static final void selectMenuItem(int index) {
        if (index >= entryCount) {
            return;
        }
        int base = index * 3;
        // Only rows of type 1 that are not value 16 get a list; value 16 uses lastValue instead.
        if ((activeRows[base + 1] & 0x7fffffff) == 1 && activeRows[base + 2] != 16) {
            activeList = itemTable[activeRows[base + 2]];
        } else {
            activeList = null;
        }
    }

    private static final String buildEntryLabel(int first, int second) {
        openResource("/m");
        loadBuffer(1925, 642);
        // Entries hold 2-byte offsets after the count byte. 149 is added to reach the name strings
        // of the team record.
        int pos1 = playerIndex[5] + 1 + (first << 1);
        int len1 = ((packedData[pos1] & 255) << 8 | packedData[pos1 + 1] & 255) + 149;
        int pos2;
        if (second != -1) {
            int p2 = playerIndex[5] + 1 + (second << 1);
            pos2 = ((packedData[p2] & 255) << 8 | packedData[p2 + 1] & 255) + 149;
        } else {
            pos2 = -1;
        }
        openResource("/o");
        loadBuffer(0, 23037);
        closeStream();
        // The first name is followed by '|'. If it fails to decode, the label starts empty.
        int len = ((packedData[len1] & 255) << 8 | packedData[len1 + 1] & 255) + 2;
        String label;
        try {
            label = new StringBuffer().append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData, len1, len)))).append('|').toString();
        } catch (Throwable ex) {
            label = "";
        }
        if (second != -1) {
            int len2 = ((packedData[pos2] & 255) << 8 | packedData[pos2 + 1] & 255) + 2;
            try {
                label = new StringBuffer().append(label).append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData, pos2, len2)))).append('|').toString();
            } catch (Throwable ex) {
            }
        }
        closeAndClear();
        return label;
    }

    private static final void checkAchievements(boolean finalCheck) {
        int oldFlags = unlockFlags;
        String msg = "";
        if ((unlockFlags & 131072) == 0 && GameState.scores[0] > GameState.scores[1]) {
            unlockFlags |= 131072;
            msg = new StringBuffer().append(msg).append(labels[6]).append('|').toString();
        }
        if ((unlockFlags & 262144) == 0 && GameState.scores[0] - GameState.scores[1] > 2) {
            unlockFlags |= 262144;
            msg = new StringBuffer().append(msg).append(labels[7]).append('|').toString();
        }
        // Scorers are walked from the end. Null entries and away-side entries are passed over
        // without breaking the run; a different home scorer restarts the count at 1.
        if ((unlockFlags & 524288) == 0) {
            // three entries in a row by the same home-side scorer
            int run = 0;
            Match last = null;
            int length = GameState.scorers.length;
            while (true) {
                // The post-decrement loop visits indices length-1 down to 0.
                int remaining = length;
                length = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                Match candidate;
                if ((candidate = GameState.scorers[length]) != null && candidate.team == 0) {
                    if (candidate != last) {
                        run = 1;
                        last = candidate;
                    } else if (++run == 3) {
                        unlockFlags |= 524288;
                        msg = new StringBuffer().append(msg).append(labels[8]).append('|').toString();
                        break;
                    }
                }
            }
        }
        if (finalCheck) {
            int flag;
            if (gameMode != 9) {
                // Outside mode 9, a win means slot 0 finished at the top. In mode 9 it means
                // reaching a round target, which is 3 lower when difficulty is above 5.
                flag = slotOrder[0] == 0 ? 1 : 0;
            } else if (difficulty > 5) {
                flag = cellValues[0] == maxRound - 3 ? 1 : 0;
            } else {
                flag = cellValues[0] == maxRound ? 1 : 0;
            }
            if (flag != 0) {
                if ((unlockFlags & 1048576) == 0) {
                    unlockFlags |= 1048576;
                    msg = new StringBuffer().append(msg).append(labels[10]).append('|').toString();
                }
                // This unlock also needs itemTable[1][0] to equal 3 at the moment of the check.
                if ((unlockFlags & 65536) == 0 && itemTable[1][0] == 3) {
                    unlockFlags |= 65536;
                    msg = new StringBuffer().append(msg).append(labels[9]).append('|').toString();
                }
                if (gameMode == 9) {
                    // The chains use else-if, so a single check grants at most one team unlock per
                    // mode.
                    if ((unlockFlags & 512) == 0 && difficulty == 2) {
                        unlockFlags |= 512;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(9, -1)).toString();
                    } else if ((unlockFlags & 2048) == 0 && difficulty == 1) {
                        unlockFlags |= 2048;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(11, -1)).toString();
                    } else if ((unlockFlags & 4096) == 0 && difficulty == 4) {
                        unlockFlags |= 4096;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(12, -1)).toString();
                    } else if ((unlockFlags & 2) == 0 && difficulty == 3) {
                        unlockFlags |= 2;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(1, -1)).toString();
                    } else if ((unlockFlags & 256) == 0 && difficulty == 5) {
                        unlockFlags |= 256;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(8, -1)).toString();
                    } else if ((unlockFlags & 1024) == 0 && difficulty == 6) {
                        unlockFlags |= 1024;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(10, -1)).toString();
                    } else if ((unlockFlags & 64) == 0 && difficulty == 7) {
                        unlockFlags |= 64;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(6, -1)).toString();
                    } else if ((unlockFlags & 128) == 0 && difficulty == 8) {
                        unlockFlags |= 128;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(7, -1)).toString();
                    }
                } else if (gameMode == 8) {
                    if ((unlockFlags & 1) == 0 && difficulty == 7) {
                        unlockFlags |= 1;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(0, -1)).toString();
                    } else if ((unlockFlags & 4) == 0 && difficulty == 1) {
                        unlockFlags |= 4;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(2, -1)).toString();
                    } else if ((unlockFlags & 8) == 0 && difficulty == 2) {
                        unlockFlags |= 8;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(3, -1)).toString();
                    } else if ((unlockFlags & 16) == 0 && difficulty == 3) {
                        unlockFlags |= 16;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(4, -1)).toString();
                    } else if ((unlockFlags & 32) == 0 && difficulty == 4) {
                        unlockFlags |= 32;
                        msg = new StringBuffer().append(msg).append(buildEntryLabel(5, -1)).toString();
                    }
                } else if ((unlockFlags & 32768) == 0 && difficulty == 5) {
                    unlockFlags |= 32768;
                    msg = new StringBuffer().append(msg).append(buildEntryLabel(15, -1)).toString();
                } else if ((unlockFlags & 24576) == 0 && difficulty == 7) {
                    unlockFlags |= 24576;
                    msg = new StringBuffer().append(msg).append(buildEntryLabel(13, 14)).toString();
                }
                animDelay = 42;
                // A state change shifts the history: nextState2 takes prevState and prevState
                // takes nextState before the new state is set.
                nextState2 = prevState;
                prevState = nextState;
                nextState = 49;
            }
        } else if (bitWidth == maxRound && gameMode == 10) {
            // The away side finishes when slot 0 sits in either of the first two places; the home
            // side finishes when it sits in place 8 or 9.
            if (!isHome && (slotOrder[0] == 0 || slotOrder[1] == 0)) {
                finished = true;
                animDelay = 42;
                nextState2 = prevState;
                prevState = nextState;
                nextState = 49;
            } else if (isHome && (slotOrder[9] == 0 || slotOrder[8] == 0)) {
                finished = true;
                animDelay = 290;
                nextState2 = prevState;
                prevState = nextState;
                nextState = 49;
            }
        }
        // New unlocks are saved at once. The unlock message state 50 is queued only when no end
        // state 49 is already pending.
        if (unlockFlags != oldFlags) {
            saveConfig();
            messageText2 = new StringBuffer().append(labels[5]).append('|').append(msg).toString();
            if (nextState != 49) {
                animDelay = 42;
                nextState2 = prevState;
                prevState = nextState;
                nextState = 50;
            }
        }
    }

    private static final int readShort(int offset, int index) {
        // One count byte is skipped, then the value is read as a 2-byte big-endian short. For
        // example, index 3 reads offset+7 and offset+8.
        int pos = offset + 1 + (index << 1);
        return (packedData[pos++] & 255) << 8 | packedData[pos] & 255;
    }

    private static final void drawHeader(int y, int limit) {
        int h;
        // Once the animation exceeds limit, the panel stays at limit and the clip shrinks to
        // limit-2.
        if (animOffset > limit) {
            h = limit;
            clipHeight = limit - 2;
        } else {
            h = animOffset + 10;
            clipHeight = 416;
        }
        graphics.setColor(13948852);
        graphics.fillRect(0, y, 352, h);
        drawDivider(0, y + h, 352);
    }

    private static final void drawTitledHeader(int y, int limit) {
        drawHeader(y, limit);
        drawWrappedText(labels[bonusAmount], '|', 176, cashAmount + 1, 17);
    }

    private static final void setMenuLayout(int row, int col) {
        // ballMap holds [base, count] pairs, four ints per row and two per column. For example,
        // row 2, column 2 gives index 6.
        int idx = (row - 1 << 2) + (col - 1 << 1);
        int limit = ballMap[idx + 1];
        // fieldSpeed is clamped to the count of that pair, so base + fieldSpeed stays within the
        // pair's labels.
        if (fieldSpeed >= limit) {
            fieldSpeed = limit - 1;
        }
        bonusAmount = ballMap[idx] + fieldSpeed;
        animOffset = measureBlock(labels[bonusAmount], '|');
        cashAmount = 110;
        animLoops = 24;
    }

    private static final void setMenuItem(int item, int unused) {
        bonusAmount = item;
        animOffset = measureBlock(labels[bonusAmount], '|');
        cashAmount = 94;
        animLoops = 24;
    }

    private static final void setItemForType(int type) {
        switch (bonusAmount = itemTable[10][type]) {
            case 155:
                // Entry 155 takes a height derived from bannerOffset. Entry 159 stacks three text
                // blocks with 16 px gaps between them.
                animOffset = 16 + bannerOffset * 3;
                break;
            case 159:
                animOffset = measureBlock(labels[159], '|') + 16 + measureBlock(labels[160], '|') + 16 + measureBlock(labels[161], '|');
                break;
            default:
                animOffset = measureBlock(labels[bonusAmount], '|');
                break;
        }
        cashAmount = 94;
        animLoops = 24;
    }

    /**
     * Returns the group of the lowest set bit: bit 0 gives 0, bits 1–2 give 1, bits 3–5 give 2 and
     * bits 6–7 give 3. With none of these set it also returns 0.
     */
    private static final int lowestFlagGroup(int flags) {
        if ((flags & 1) != 0) {
            return 0;
        }
        if ((flags & 6) != 0) {
            return 1;
        }
        if ((flags & 56) != 0) {
            return 2;
        }
        if ((flags & 192) != 0) {
            return 3;
        }
        return 0;
    }
}
