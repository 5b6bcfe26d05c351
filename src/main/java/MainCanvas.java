import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
   private static final int[] kitIds;
   private static final int[] menuIds;
   private static final int LAYOUT_SEED;
   private static int[][] tables;
   public static final int[][] itemTable;
   private static final int[] flagMasks;
   private static final int[] keyCodes;
   private static int updateTick;
   public static int keyFlags;
   private static int lastInput;
   private static MIDlet midlet;
   public static Graphics graphics;
   private static boolean bonusEnabled;
   private static boolean extraEnabled;
   private static Image backgroundImage;
   private static Image bgImage;
   private static Image iconLocked;
   private static Image bootImage;
   private static Image barImage2;
   private static Image backImage;
   private static Image borderImage;
   private static Image arrowImage;
   private static Image badgeImage;
   private static Image arrowImage2;
   private static Image blankImage;
   public static Image leftHudImage;
   public static Image checkedIcon;
   private static Image bannerImage;
   private static int unlockFlags;
   private static short rngSeed;
   private static byte firstRun;
   private static int difficulty;
   private static final int[] eventMap;
   public static String[] labels;
   private static String[] menuLabels;
   private static String[] defaultLabels;
   private static int counterA;
   private static int counterB;
   private static int ballPhase;
   private static byte[] slotOrder;
   private static int cursorIndex;
   private static boolean dirtyFlag;
   private static int rowCount;
   private static boolean isHome;
   private static int columnWidth;
   private static int cursorY;
   private static int entryCount;
   private static int rowSpan;
   private static int[] activeRows;
   private static int menuTop;
   private static int selectedIndex;
   private static int defaultChoice;
   private static int nextState;
   public static int gameMode;
   private static int fieldPos;
   private static int fieldSpeed;
   private static int homeIndex;
   private static int awayIndex;
   private static int foulCount;
   private static int rightRow;
   public static int[][] entryPairs;
   private static int passCount;
   private static int headerOffset;
   private static int cameraX;
   private static int cameraY;
   public static byte[] codeBytes;
   public static byte[] levelCounts;
   private static int visibleCount;
   private static int[] cardStats;
   private static int[] rightPanel;
   public static int inputState;
   private static int animFrame;
   private static int animSpeed;
   private static int animDelay;
   private static int animOffset;
   private static int cashAmount;
   private static int bonusAmount;
   public static int divisionNo;
   public static int moveDirection;
   public static int dayNo;
   public static Match[] slots;
   private static int baseTimer;
   private static long lastFrameTime;
   public static int dirtyFlags;

   private static final void paintInfoMenu() {
      if (dirtyFlags != 0) {
         drawBackground();
         drawSelectionPanel(0, animFrame);
         drawPanel(0, 59, 20, 352, 2);
         drawArrowButton(0, 94, 246, 73);
         int y = 90;
         if (fieldSpeed == 0) {
            drawText(labels[162], 176, 73, 3);

            for(int item = cameraX; item < cameraY; ++item) {
               String label = "";
               int id;
               if (item == 0) {
                  label = midlet.getAppProperty("MIDlet-Name");
               } else if ((id = menuIds[item << 1]) == 292) {
                  label = new StringBuffer().append(label).append(labels[id]).append(' ').append(midlet.getAppProperty("MIDlet-Version")).toString();
                  String build;
                  if ((build = midlet.getAppProperty("MIDlet-Build")) != null) {
                     label = new StringBuffer().append(label).append(" - ").append(labels[11]).append(' ').append(build).toString();
                  }
               } else {
                  label = defaultLabels[id];
               }

               // Each row is as tall as the wrapped text plus 10 px of padding; even and odd rows
               // alternate their fill colour.
               animOffset = measureBlock(label, '|') + 10;
               if ((item & 1) == 0) {
                  graphics.setColor(13948852);
               } else {
                  graphics.setColor(10725237);
               }

               graphics.fillRect(0, y, 352, animOffset);
               drawWrappedText(label, '|', 8, y + (animOffset >> 1), 6);
               y += animOffset;
            }
         } else {
            drawText(labels[90], 176, 73, 3);
            int remaining = 3;

            // Even indexes give a heading, odd indexes its text; at most three headings, and so
            // three pairs, are drawn per page.
            for(int k = cameraX << 1; k < 24; ++k) {
               String text;
               if ((k & 1) != 0) {
                  text = menuLabels[k >> 1];
                  graphics.setColor(13948852);
               } else {
                  int left = remaining;
                  remaining = left - 1;
                  if (left <= 0) {
                     break;
                  }

                  text = labels[kitIds[k >> 1]];
                  graphics.setColor(10725237);
               }

               animOffset = measureBlock(text, '|') + 10;
               graphics.fillRect(0, y, 352, animOffset);
               drawWrappedText(text, '|', 176, y + (animOffset >> 1), 3);
               y += animOffset;
            }
         }

         drawDivider(0, y, 352);
      }

      drawButtons(false);
      if (inputState == 2) {
         // Both the first check and the last branch move to the default screen on the same input
         // state, so back always leaves the screen.
         int next = nextState = defaultChoice;
      } else if ((keyFlags & 4) != 0) {
         if (fieldSpeed == 0) {
            if (cameraX == 0) {
               fieldSpeed = 1;
               // Stepping back from the first info page lands on the last credits page, whose
               // start index is a multiple of three: 11 - 11 % 3 = 9.
               cameraX = 11;
               cameraX = 11 - cameraX % 3;
            } else {
               updateRangeBackFrom(cameraX);
            }
         } else if (cameraX == 0) {
            fieldSpeed = 0;
            updateRangeBackFrom(LAYOUT_SEED);
         } else {
            cameraX -= 3;
         }
      } else if ((keyFlags & 8) != 0) {
         if (fieldSpeed == 0) {
            if (cameraY >= LAYOUT_SEED) {
               fieldSpeed = 1;
               cameraX = 0;
            } else {
               updateRangeFrom(cameraY);
            }
         } else if (cameraX >= 9) {
            fieldSpeed = 0;
            updateRangeFrom(0);
         } else {
            cameraX += 3;
         }
      } else if (inputState == 2) {
         int next = nextState = defaultChoice;
      }

   }

   private static final void prepareMenuLayout() {
      int divisor;
      int total;
      if (gameMode != 8 && difficulty != 6 && difficulty != 5) {
         divisor = 3;
         total = 6;
         headerOffset = 0;
      } else {
         divisor = 4;
         total = 4;
         headerOffset = 1;
      }

      // Gives 2 passes in the normal layout (6 / 3) and 1 in the alternate layout (4 / 4).
      passCount = total / divisor;
      dayNo = 209;
      moveDirection = 1;
      boolean bonusOn = bonusEnabled;
      selectedIndex = 0;
      if (defaultChoice == 48) {
         entryPairs[0] = null;
         entryPairs[1] = null;
         // Choice 48 resets both entries and all remembered indices to -1, meaning none.
         homeIndex = foulCount = awayIndex = rightRow = -1;
      } else if (foulCount != -1) {
         int target = -1;
         if (rightRow != -1) {
            target = rightRow;
            rightRow = -1;
         } else if (entryPairs[0] == null) {
            target = foulCount;
            foulCount = -1;
         }

         if (!bonusEnabled) {
            int pos;
            // Linear scan of the pairs in eventMap for the target id; with target -1 the loop
            // stops at 0. An absent id would run past the end of the array.
            for(pos = 0; target > -1 && target != eventMap[pos << 1]; ++pos) {
            }

            // headerOffset is 1 in the four-row layout, so the selection index skips the header
            // entry there.
            selectedIndex = pos - headerOffset;
         }
      }

      if (foulCount == -1) {
         if (gameMode == 8) {
            animDelay = 249;
         } else {
            animDelay = 251;
         }
      } else if (rightRow == -1) {
         animDelay = 250;
      }

   }

   private static final void buildMainMenu() {
      int useAlt;
      if (gameMode > 7 && gameMode < 11) {
         int alive = 0;

         // Counts the slots not yet done among the first eleven; slots must hold at least eleven
         // entries.
         for(int left = 11; left-- > 0; alive += slots[left].done ? 0 : 1) {
         }

         useAlt = alive >= 7 ? 1 : 0;
      } else {
         useAlt = 1;
      }

      refreshPath();
      activeRows = tables[7];
      if (useAlt != 0) {
         activeRows[0] = 225;
         if (!bonusEnabled && firstRun == 0) {
            activeRows[2] = 53;
         } else {
            activeRows[2] = 6;
         }
      } else {
         activeRows[0] = 147;
         activeRows[2] = 48;
      }

      setupMenu(90, 4);
      dayNo = 209;
      moveDirection = 1;
   }

   private static final void buildLevelSelect() {
      int info;
      int sel;
      if (((info = entryPairs[0][2]) & 4096) != 0) {
         // With bit 12 set the slot comes from bits 8 to 11, e.g. 0x1300 gives slot 3; otherwise
         // from bits 2 to 5.
         sel = (info & 3840) >> 8;
         selectedIndex = 0;
      } else {
         sel = (info & 60) >> 2;
      }

      activeRows = new int[20];
      visibleCount = 0;

      for(int i = 0; i < 10; ++i) {
         if (flagMasks[i] == -1 || (unlockFlags & flagMasks[i]) != 0) {
            if ((info & 4096) == 0 && sel == i) {
               // Row 0 of the list is the extra header row, so visible entries are offset by one.
               selectedIndex = visibleCount + 1;
            }

            activeRows[visibleCount << 1] = i;
            int count = levelCounts[i];
            // Exactly one of the two unlock bits set, detected by the XOR, shows one fewer variant
            // for level 0.
            if (i == 0 && (((unlockFlags & 131072) != 0) ^ ((unlockFlags & 262144) != 0))) {
               --count;
            }

            activeRows[(visibleCount << 1) + 1] = count;
            ++visibleCount;
         }
      }

      // The window shows nine rows, cameraX inclusive to cameraY exclusive, scrolled so the
      // selection is at most the last visible row.
      cameraY = (cameraX = MathUtil.max(0, selectedIndex - 8)) + 9;
      startNameScroll(sel + 119, 182);
      dayNo = -1;
      moveDirection = 1;
      setClipRange(182, 166);
   }

   private static final void paintLevelSelect() {
      if (dirtyFlags != 0) {
         drawBackground();
         drawSelectionPanel(15, animSpeed);
         drawRowBar(0, 50, 200);
         drawStatSlot(0, 54, false, false);
         drawStatSlot(1, 54, false, false);
         graphics.setColor(13948852);
         graphics.fillRect(0, 81, 352, 59);
         drawDivider(0, 140, 352);
         drawIconRow(cardStats, 62, 110, 0, false);
         drawIconRow(rightPanel, 290, 110, 0, true);
      }

      int y = 155;
      drawDivider(0, 152, 352);

      for(int item = cameraX; item < cameraY; ++item) {
         if (item == selectedIndex) {
            drawSelectedRow(0, y, 176);
         } else {
            drawToggleRow(0, y, 112, false);
         }

         if (item == 0) {
            drawText(labels[106], 88, y + 11, 3);
         } else {
            int slot = item - 1;
            int base = activeRows[slot << 1] * 3;
            String text = new StringBuffer().append(String.valueOf(codeBytes[base])).append('-').append(String.valueOf(codeBytes[base + 1])).append('-').append(String.valueOf(codeBytes[base + 2])).toString();
            if (activeRows[(slot << 1) + 1] > 1) {
               char letter = 'A';
               if (item == selectedIndex) {
                  letter = (char)(65 + (entryPairs[0][2] & 3));
               }

               text = new StringBuffer().append(text).append(' ').append(letter).toString();
               drawArrowButton(item, 41, 123, y + 11);
            }

            drawText(text, 88, y + 11, 3);
         }

         y += 22;
      }

      if (dirtyFlags != 0) {
         drawDivider(0, y, 352);
         if (cameraX > 0) {
            graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 5, 176, 138, 17);
         }

         if (cameraY <= visibleCount) {
            graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 6, 176, y + 5, 17);
         }

         graphics.setColor(7042411);
         graphics.fillRect(176, 155, 176, 198);
         graphics.setColor(3883323);
         graphics.fillRect(176, 177, 176, 1);
         drawText(labels[107], 264, 166, 3);
      }

      graphics.setColor(13948852);
      graphics.fillRect(180, 181, 168, 168);
      drawWrappedText(labels[bonusAmount], '|', 181, cashAmount, 20);
      drawButtons(false);
      if (inputState == 2) {
         int next = nextState = defaultChoice;
      } else if ((keyFlags & 48) != 0) {
         // Moving up or down keeps only bits 8 to 11 and bits 6 to 7 of the packed entry value,
         // clearing bit 12 and the low selection bits so they are set again below.
         entryPairs[0][2] = (short)(entryPairs[0][2] & 3840 | entryPairs[0][2] & 192);
         if ((keyFlags & 16) != 0) {
            if (--selectedIndex < cameraX) {
               if (cameraX > 0) {
                  --cameraX;
                  --cameraY;
               } else {
                  // Wrapping upward jumps to the last window; the list has visibleCount + 1 rows
                  // including the header row.
                  cameraX = (cameraY = visibleCount + 1) - 9;
                  selectedIndex = cameraY - 1;
               }
            }
         } else if ((keyFlags & 32) != 0 && ++selectedIndex >= cameraY) {
            if (cameraY < visibleCount + 1) {
               ++cameraX;
               ++cameraY;
            } else {
               // Wrapping past the end returns to the top window and the header row.
               cameraX = 0;
               cameraY = 9;
               selectedIndex = 0;
            }
         }

         int slot;
         int sub;
         if (selectedIndex == 0) {
            slot = (entryPairs[0][2] & 3840) >> 8;
            sub = (entryPairs[0][2] & 192) >> 6;
            // Bit 12 marks that the first row is selected; buildLevelSelect then reads the slot
            // from bits 8 to 11 instead of bits 2 to 5.
            entryPairs[0][2] |= 4096;
         } else {
            slot = activeRows[selectedIndex - 1 << 1];
            sub = 0;
            // Bits 2 to 5 hold the chosen slot; this only ORs it in, relying on the clear above.
            entryPairs[0][2] |= slot << 2;
         }

         // levelCounts beyond index 10 hold each slot's base index for the stat table, and the
         // variant is added to it.
         fillStepTable(levelCounts[slot + 10] + sub, cardStats);
         startNameScroll(slot + 119, 182);
      } else if ((keyFlags & 12) != 0 && selectedIndex != 0 && activeRows[(selectedIndex - 1 << 1) + 1] > 1) {
         int slot = activeRows[selectedIndex - 1 << 1];
         // The low two bits hold the variant index within the slot, shown as letter 'A' plus that
         // index.
         int sub = entryPairs[0][2] & 3;
         entryPairs[0][2] &= ~sub;
         if ((keyFlags & 4) != 0) {
            if (--sub < 0) {
               // Variant index wraps in both directions within 0 to levelCounts[slot] - 1.
               sub = levelCounts[slot] - 1;
            }
         } else if ((keyFlags & 8) != 0) {
            ++sub;
            sub %= levelCounts[slot];
         }

         entryPairs[0][2] |= sub;
         fillStepTable(levelCounts[slot + 10] + sub, cardStats);
      } else {
         updateNameScroll();
      }

   }

   private static final void buildOptionsMenu() {
      if (defaultChoice == 60) {
         loadMenu(true);
      }

      if (!bonusEnabled) {
         (activeRows = tables[20])[0] = divisionNo;
      } else {
         int[] src;
         int length;
         (activeRows = new int[(length = (src = tables[20]).length) + 3])[0] = 138;
         activeRows[1] = 0;
         activeRows[2] = 19;
         activeRows[3] = divisionNo;

         for(int k = 1; k < length; ++k) {
            activeRows[k + 3] = src[k];
         }

         // The last slot written here is index length, which still lies inside the copied range.
         activeRows[length] = 115;
      }

      setupMenu(110, 1);
      dayNo = 209;
      moveDirection = -1;
   }

   private static final void paintStatsScreen() {
      if (dirtyFlags != 0) {
         drawBackground();
         drawSelectionPanel(196, animFrame);
         drawStatsPanel();
         drawStatsSummary(true);
         int y = 110;

         for(int row = 0; row < 18; row += 3) {
            int a = Game.stats[row];
            int n = Game.stats[row + 1];
            String suffix;
            if (row != 0) {
               suffix = "";
            } else {
               // When both are zero the percentage would divide by zero, so an even 50/50 split is
               // shown instead.
               if (a == 0 && n == 0) {
                  a = 50;
                  n = 50;
               } else {
                  // Non-empty first row is shown as percentages of a + n, with integer division;
                  // for example a = 3, n = 1 gives 75 and 25, so the pair always sums to 100.
                  a = a * 100 / (a + n);
                  n = 100 - a;
               }

               suffix = " %";
            }

            if ((row & 1) != 0) {
               graphics.setColor(10725237);
            } else {
               graphics.setColor(13948852);
            }

            graphics.fillRect(0, y, 352, 20);
            y += 10;
            drawText(labels[Game.stats[row + 2]], 176, y, 3);
            drawText(new StringBuffer().append(a).append(suffix).toString(), 40, y, 3);
            drawText(new StringBuffer().append(n).append(suffix).toString(), 312, y, 3);
            y += 10;
         }

         drawDivider(0, y, 352);
      }

      drawButtons(false);
      if (defaultChoice == 60) {
         if (inputState == 1) {
            int next = nextState = 48;
         }
      } else if (inputState == 2) {
         int next = nextState = defaultChoice;
      }

   }

   private static final void paintListScreen() {
      if (dirtyFlags != 0) {
         drawBackground();
         drawSelectionPanel(143, animFrame);
         drawStatsPanel();
         drawStatsSummary(Game.scorers[0] != null);
         int row = cameraX;
         if (Game.scorers[row] != null) {
            int y = 110;

            do {
               // The minute is stored as an unsigned byte and read with & 255, so values from 128
               // up stay positive.
               int raw = Game.goalData[row << 1] & 255;
               byte flag = Game.goalData[(row << 1) + 1];
               graphics.setColor(13948852);
               graphics.fillRect(0, y, 264, 23);
               graphics.setColor(10725237);
               graphics.fillRect(264, y, 88, 23);
               if (flag == 0) {
                  graphics.drawImage(leftHudImage, 22, y + 2, 20);
               } else {
                  graphics.drawImage(checkedIcon, 22, y + 2, 20);
               }

               String label = Game.scorers[row].name;
               if (flag != Game.scorers[row].team) {
                  label = new StringBuffer().append(label).append(" ( ").append(labels[144]).append(" )").toString();
               }

               drawText(label, 58, y + 11, 6);
               String text;
               // values from 128 up are shown reduced by 128 with a plus sign
               if (raw >= 128) {
                  text = new StringBuffer().append(raw - 128).append(" ' +").toString();
               } else {
                  text = new StringBuffer().append(raw).append(" '").toString();
               }

               drawText(text, 308, y + 11, 3);
               y += 23;
               graphics.setColor(7567178);
               graphics.fillRect(0, y, 352, 1);
               ++row;
               ++y;
            } while(row < Game.scorers.length && Game.scorers[row] != null && row < cameraX + 10);

            drawDivider(0, y - 1, 352);
            if (cameraX > 0) {
               graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 5, 348, 93, 24);
            }

            // The down arrow and scrolling use the total of both sides' goals as the list length.
            if (cameraX + 10 < Game.goals[0] + Game.goals[1]) {
               graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 6, 348, y - 1 + 3 + 2, 24);
            }
         }
      }

      drawButtons(false);
      if (inputState == 2) {
         int next = nextState = defaultChoice;
      } else if ((keyFlags & 16) != 0 && cameraX > 0) {
         --cameraX;
      } else if ((keyFlags & 32) != 0 && cameraX + 10 < Game.goals[0] + Game.goals[1]) {
         ++cameraX;
      }

   }

   private static final void buildRosterMenu() {
      if (gameMode == 9) {
         animDelay = 102;
      } else {
         animDelay = 182;
      }

      if (gameMode == 10 && (!isHome || slotOrder[0] != 0)) {
         activeRows = tables[24];
      } else {
         int[] src;
         int length;
         // Exactly one triple, the row whose third value is 52, is expected to be dropped, so the
         // new array is three shorter.
         activeRows = new int[(length = (src = tables[24]).length) - 3];
         int n = 0;

         for(int k = 0; k < length; k += 3) {
            if (src[k + 2] != 52) {
               activeRows[n] = src[k];
               activeRows[n + 1] = src[k + 1];
               activeRows[n + 2] = src[k + 2];
               n += 3;
            }
         }

         if (gameMode == 9) {
            if (!dirtyFlag) {
               activeRows[2] = 30;
            } else {
               activeRows[2] = 32;
            }

            activeRows[0] = 97;
         }
      }

      setupMenu(90, 4);
      dayNo = 209;
      moveDirection = -1;
   }

   private static final void paintSoundScreen() {
      if (dirtyFlags != 0) {
         drawBackground();
         drawSelectionPanel(134, animFrame);
         drawRowBar(-33, 60, 266);
         drawText(labels[keyCodes[fieldSpeed]], 176, 74, 3);
         graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 0, 38, 74, 3);
         graphics.drawRegion(arrowImage2, 12, 0, 12, 18, 3, 314, 74, 3);
         drawOverlay(176, 91, 17);
         graphics.drawImage(bannerImage, 176, 199, 3);
         graphics.setColor(3422772);
         graphics.fillRect(0, 307, 352, 12);
         int x = 73;

         // Fifteen toggle boxes, one per bit of rngSeed; the current one is highlighted whatever
         // its bit is.
         for(int bit = 0; bit < 15; ++bit) {
            int fill;
            if (fieldSpeed == bit) {
               graphics.setColor(10787485);
               fill = 13409796;
            } else if ((rngSeed & 1 << bit) != 0) {
               graphics.setColor(5022428);
               fill = 292540;
            } else {
               graphics.setColor(8688264);
               fill = 7108204;
            }

            graphics.drawRect(x, 308, 9, 9);
            graphics.setColor(fill);
            graphics.fillRect(x + 1, 309, 8, 8);
            x += 14;
         }

         graphics.setColor(8688264);
         graphics.drawLine(0, 319, 352, 319);
      }

      drawButtons(false);
      if (inputState == 2) {
         int x = nextState = defaultChoice;
      } else if ((keyFlags & 12) != 0) {
         if ((keyFlags & 8) != 0) {
            // Selection wraps within 0 to 14, matching the fifteen boxes.
            if (++fieldSpeed == 15) {
               fieldSpeed = 0;
            }
         } else if (--fieldSpeed < 0) {
            fieldSpeed = 14;
         }

         buildOrderTable();
      }

   }

   private static final void updateScreen() {
      if (Game.ended) {
         int y = nextState = 61;
      } else if (!Game.paused) {
         int y = nextState = 60;
      } else {
         // Bit 0 alone does not force a full redraw of the game view behind the menu.
         if ((dirtyFlags & ~1) != 0) {
            Game.redraw();
            drawSelectedItem(220);
         }

         updateSelection();
         drawButtons(true);
         // Input state 2, or state 1 on the first row, resumes play; other confirmations are
         // handled by the selected row.
         if (inputState != 2 && (inputState != 1 || selectedIndex != 0)) {
            if (inputState == 1) {
               if (gameMode == 34) {
                  if (selectedIndex == 1) {
                     gameMode = fieldPos;
                     applyGameMode();
                     firstRun = 1;
                     saveConfig();
                     Game.paused = false;
                     Game.restart(0);
                     Game.setup(true, false);
                     int length = Game.players.length;

                     while(length-- > 0) {
                        // 65536 is 1.0 in 16.16 fixed point, so every player's factor is reset to
                        // neutral before the restart.
                        Game.players[length].factor = 65536;
                     }

                     Game.start(0);
                     return;
                  }
               } else if (gameMode != 35 && activeRows[selectedIndex * 3] == 241) {
                  if (Game.confirm(false)) {
                     selectedIndex = 0;
                  }

                  return;
               }
            }

            setLevelButton();
         } else {
            if (itemTable[4][0] == 1) {
               Game.primaryOption = true;
            } else {
               Game.primaryOption = false;
            }

            Game.secondaryOption = itemTable[5][0] == 1;
            if (gameMode == 34) {
               Game.setup(false, true);
            }

            Game.paused = false;
            selectedIndex = 0;
            inputState = 0;
            if (gameMode != 34 && gameMode != 35) {
               // Track 11 plays with the first argument 0 in states 0 and 13, and with 1 in state
               // 3 only when bit 2 or bit 3 of the state flags is set.
               if (Game.state == 0 || Game.state == 13) {
                  Audio.playTrack(11, 0);
                  return;
               }

               if (Game.state == 3 && 0 != (Game.stateFlags & 12)) {
                  Audio.playTrack(11, 1);
               }
            }

         }
      }
   }

   public static final void setNextScreen(int screen) {
      nextState = screen;
   }

   public final void run() {
      this.repaint();
      // Frame deadline is one period after the last frame; for example baseTimer 25 gives 1000 /
      // 25 = 40 ms. baseTimer must be non-zero or this throws.
      long due = lastFrameTime + (long)(1000 / baseTimer);

      try {
         long wait;
         // At least 2 ms is always slept even when the frame is late, so the loop yields the
         // thread instead of spinning.
         if ((wait = due - System.currentTimeMillis()) < 2L) {
            wait = 2L;
         }

         Thread.sleep(wait);
      } catch (Exception ignored) {
      }

      // Timestamp is taken after the sleep, so the next deadline counts from when this frame
      // actually finished waiting.
      lastFrameTime = System.currentTimeMillis();

      try {
         // A further fixed 10 ms pause follows every frame regardless of the deadline.
         Thread.sleep(10L);
      } catch (Exception ignored) {
      }

   }
}
