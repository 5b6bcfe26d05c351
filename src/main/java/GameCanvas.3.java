import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static final int constantValue;
  private static int[][] tables;
  public static final int[][] itemTable;
  public static Graphics graphics;
  public static Image backdrop;
  private static Image backgroundImage;
  private static Image barImage2;
  private static Image backImage;
  private static Image leftImageF;
  private static Image splashImage;
  private static Image frameImage;
  public static Image leftHudImage;
  public static Image checkedIcon;
  private static Image creditsImage;
  public static byte[] packedData;
  private static short rngSeed;
  private static byte saveFlagC;
  private static int cupSize;
  private static int defaultSize;
  private static int awayScore;
  private static int difficulty;
  public static String[] labels;
  public static BitmapFont dialogBox;
  private static BitmapFont tempMenu;
  public static final byte[] footerBytes;
  private static byte[] lookupTable;
  public static int bannerOffset;
  private static int bitWidth;
  private static int[] ballPos;
  private static int ballPhase;
  private static short[] cellValues;
  private static byte[] slotOrder;
  private static boolean dirtyFlag;
  private static int[] coords;
  public static int lastFrame;
  public static String messageText;
  private static int columnWidth;
  public static int gameMode;
  private static String[] menuLabels2;
  public static int[][] entryPairs;
  private static String[] bannerLabels;
  public static byte[] edgeData;
  public static Match[] slots;
  private static int baseTimer;

  // [0] and [1] hold the totals of both sides, [2..4] and [5..7] spread them over three slots per side
  private static final int[] decodeCounts(int first, int second)
  {
    // Each side's weight is the third value of its three-int record in ballPos, so the chance of a
    // win grows with it.
    int firstWeight = ballPos[(first * 3 + 2)];
    int secondWeight = ballPos[(second * 3 + 2)];
    int bonus;
    // One roll in six adds 0 to 2 to the range of the winner's margin, which allows a higher
    // score.
    if (FixedMath.random(6) == 5)
      bonus = FixedMath.random(3);
    else
      bonus = 0;
    int drawWeight;
    // A draw can only be rolled in modes 8 and 10, or otherwise when difficulty is above 5 and
    // bitWidth is below 3; elsewhere the roll is split between the two wins.
    if ((gameMode != 8) && (gameMode != 10) && ((difficulty <= 5) || (bitWidth >= 3)))
      drawWeight = 0;
    else
      drawWeight = firstWeight + secondWeight >> 1;
    int roll = FixedMath.random(firstWeight + secondWeight + drawWeight);
    int firstCount;
    int secondCount;
    if (roll < firstWeight)
    {
      secondCount = FixedMath.random(2);
      // The winner always has at least one more than the loser; with no bonus and a loser on 1,
      // the winner scores 2 or 3.
      firstCount = secondCount + 1 + FixedMath.random(3 - secondCount + bonus);
    }
    else if (roll < firstWeight + secondWeight)
    {
      firstCount = FixedMath.random(2);
      secondCount = firstCount + 1 + FixedMath.random(3 - firstCount + bonus);
    }
    else
    {
      // A draw is always 0-0 or 1-1.
      secondCount = firstCount = FixedMath.random(2);
    }
    int[] counts = new int[8];
    counts[0] = firstCount;
    counts[1] = secondCount;
    if (firstCount != 0)
    {
      int left = firstCount;
      while (left-- > 0)
        counts[(2 + FixedMath.random(3))] += 1;
    }
    if (secondCount != 0)
    {
      int left = secondCount;
      while (left-- > 0)
        counts[(5 + FixedMath.random(3))] += 1;
    }
    return counts;
  }

  // orders the entries from..to by points, then difference, then scored
  private static final void sortSlotOrder(int from, int to)
  {
    int taken = 0;
    // The used entries are marked in an int bitmask, so indices must stay below 32.
    for (int n = from; to != n; n++)
    {
      short bestPoints = -1;
      // The difference starts at -128, so an entry whose difference is below that can only be
      // picked as the first candidate.
      short bestDiff = -128;
      short bestScored = -1;
      int best = -1;
      for (int i = from; to != i; i++)
        if ((taken & 1 << i) == 0)
        {
          // Each entry takes 16 shorts: 0 points, 1 won, 2 drawn, 3 lost, 4 scored, 5 conceded, 6
          // difference, 7 the goals of the last game.
          int base = i << 4;
          short points = cellValues[(0 + base)];
          short diff = cellValues[(6 + base)];
          short scored = cellValues[(4 + base)];
          if (points > bestPoints)
          {
            bestPoints = points;
            bestDiff = diff;
            bestScored = scored;
            best = i;
          }
          else if (points == bestPoints)
          {
            bestPoints = points;
            if (diff > bestDiff)
            {
              bestDiff = diff;
              bestScored = scored;
              best = i;
            }
            else if (diff == bestDiff)
            {
              bestDiff = diff;
              if (scored > bestScored)
              {
                bestScored = scored;
                bestPoints = points;
                best = i;
              }
            }
          }
        }
      // If every remaining entry ties with the sentinels, best stays -1 and shifting by it sets
      // bit 31 of taken.
      slotOrder[n] = (byte)best;
      taken |= 1 << best;
    }
  }

  /**
   * home and away are base offsets into cellValues, that is the entry index times 16, not the
   * entry indices themselves.
   */
  private static final void applyEdge(int home, int away, short homeGoals, short awayGoals)
  {
    cellValues[(7 + home)] = homeGoals;
    cellValues[(7 + away)] = awayGoals;
    cellValues[(4 + home)] += homeGoals;
    cellValues[(5 + home)] += awayGoals;
    cellValues[(6 + home)] += homeGoals;
    cellValues[(6 + home)] -= awayGoals;
    cellValues[(4 + away)] += awayGoals;
    cellValues[(5 + away)] += homeGoals;
    cellValues[(6 + away)] += awayGoals;
    cellValues[(6 + away)] -= homeGoals;
    if (homeGoals > awayGoals)
    {
      cellValues[(1 + home)] += 1;
      // A win gives 3 points and a draw gives 1 point to each side, the same as readSlots uses for
      // its points.
      cellValues[(0 + home)] += 3;
      cellValues[(3 + away)] += 1;
    }
    else if (awayGoals > homeGoals)
    {
      cellValues[(1 + away)] += 1;
      cellValues[(0 + away)] += 3;
      cellValues[(3 + home)] += 1;
    }
    else
    {
      cellValues[(2 + away)] += 1;
      cellValues[(0 + away)] += 1;
      cellValues[(2 + home)] += 1;
      cellValues[(0 + home)] += 1;
    }
  }

  private static final void resetStates(boolean all)
  {
    if ((gameMode == 9) || (all))
    {
      saveFlagC = ((byte)(saveFlagC & 0xFFFFFFFD));
      cupSize = 0;
      deleteRecord("cup");
    }
    if ((gameMode == 8) || (all))
    {
      saveFlagC = ((byte)(saveFlagC & 0xFFFFFFFE));
      defaultSize = 0;
      deleteRecord("lg");
    }
    if ((gameMode == 10) || (all))
    {
      saveFlagC = ((byte)(saveFlagC & 0xFFFFFFFB));
      awayScore = 0;
      deleteRecord("ml");
    }
    saveConfig();
  }

  private static final boolean compactTable()
  {
    int shift;
    int k;
    // This only goes ahead if entry 0 is first or second in slotOrder; otherwise nothing changes
    // and false is returned.
    if (slotOrder[0] == 0)
    {
      shift = 0;
    }
    else
    {
      if (slotOrder[1] == 0)
        shift = 1;
      else
        return false;
    }
    int half = ballPhase >> 1;
    itemTable[12][0] = 1;
    int[] picked = new int[half];
    int m = 0;
    // Each group of 8 places keeps four entries, two for each half of the picked array, so
    // ballPhase must be a multiple of 8.
    for (int n = 0; n < ballPhase; n += 8)
    {
      picked[(m + 0)] = slotOrder[(0 + n + shift)];
      picked[(m + 1)] = slotOrder[(5 + n - shift)];
      // When entry 0 came second, shift is 1 and the pairing swaps, so entry 0 always ends up in
      // picked[0].
      picked[(m + (half >> 1) + 0)] = slotOrder[(1 + n - shift)];
      picked[(m + (half >> 1) + 1)] = slotOrder[(4 + n + shift)];
      m += 2;
    }
    String[] names = new String[half];
    int[] values = new int[half * 3];
    k = 0;
    for (int i = 0; i < half; i++)
    {
      int index = picked[i];
      names[i] = menuLabels2[index];
      values[(k++)] = ballPos[(index * 3 + 0)];
      values[(k++)] = ballPos[(index * 3 + 1)];
      values[(k++)] = ballPos[(index * 3 + 2)];
    }
    menuLabels2 = names;
    ballPos = values;
    ballPhase = half;
    // This holds only two shorts per entry, not 16 as in the table layout, so the per-entry
    // offsets used elsewhere no longer fit it.
    cellValues = new short[half << 1];
    dirtyFlag = false;
    return true;
  }

  private static final void drawBars(int x, int y, int step, int node, int depth, boolean mirrored)
  {
    // The count for a node is read at node*2. Every time a bit of node is set, the line goes up,
    // and each step doubles the height of the last.
    int count = cellValues[0 + (node << 1)];
    if (count > 0)
    {
      graphics.setColor(16711680);
      for (int i = 0; i < count; i++)
        if (i >= depth)
        {
          if (!mirrored)
            graphics.fillRect(x, y, 35, 1);
          else
            graphics.fillRect(x - 35, y, 35, 1);
        }
        else
        {
          if (mirrored)
            x -= 7;
          graphics.fillRect(x, y, 7, 1);
          if (!mirrored)
            x += 7;
          if ((node & 1 << i) != 0)
          {
            graphics.drawLine(x, y, x, y - step);
            y -= step;
          }
          else
          {
            graphics.drawLine(x, y, x, y + step);
            y += step;
          }
          step <<= 1;
        }
    }
  }

  private static final void drawTree(int x, int y, int node, int level, int depth, boolean mirrored)
  {
    // The span halves at each level, e.g. 120, 60, 30, so the branches of a deeper level fit
    // inside their parent.
    int span = 120 >> level;
    int top = y - (span >> 1);
    int bottom = y + (span >> 1);
    graphics.setColor(4868927);
    graphics.drawLine(x, top, x, bottom);
    if (!mirrored)
      x -= 7;
    graphics.fillRect(x, top, 7, 1);
    graphics.fillRect(x, bottom, 7, 1);
    if (mirrored)
      x += 7;
    int child = node << 1;
    if (++level >= depth)
    {
      if (mirrored)
        child += (1 << depth);
      drawBars(x, top, span >> 1, child, depth, mirrored);
      drawBars(x, bottom, span >> 1, child + 1, depth, mirrored);
      if (!mirrored)
        x -= 31;
      drawIconBox(x, top - 9, ballPos[(child * 3 + 1)]);
      drawIconBox(x, bottom - 9, ballPos[((child + 1) * 3 + 1)]);
    }
    else
    {
      drawTree(x, top, child, level, depth, mirrored);
      drawTree(x, bottom, child + 1, level, depth, mirrored);
    }
  }

  private static final byte[] buildPairTable(int count)
  {
    int total = count << 1;
    byte[] firstHalf = new byte[count];
    byte[] secondHalf = new byte[count];
    byte[] pairs = new byte[total];
    // The rotation starts after bitWidth and wraps from total back to 1, so 0 only ever appears
    // once, as the first element.
    byte b = (byte)(bitWidth + 1);
    firstHalf[0] = 0;
    for (int i = 1; i < count; i++)
    {
      firstHalf[i] = (byte)b++;
      if (b == total)
        b = 1;
    }
    int j = count;
    while (j-- > 0)
    {
      secondHalf[j] = (byte)b++;
      if (b == total)
        b = 1;
    }
    for (int i = 0; i < count; i++)
    {
      pairs[(i << 1)] = firstHalf[i];
      pairs[((i << 1) + 1)] = secondHalf[i];
    }
    return pairs;
  }

  private static final int readSlots(byte[] data, int offset)
  {
    for (int i = 0; ballPhase != i; i++)
    {
      short won = (short)(data[(offset++)] & 0xFF);
      short drawn = (short)(data[(offset++)] & 0xFF);
      // Scored and conceded are stored big-endian in two bytes each. Won and drawn take one
      // unsigned byte each, so any value above 255 is lost when saving.
      short scored = (short)((data[(offset++)] & 0xFF) << 8 | data[(offset++)] & 0xFF);
      short conceded = (short)((data[(offset++)] & 0xFF) << 8 | data[(offset++)] & 0xFF);
      int j = i << 4;
      cellValues[(1 + j)] = won;
      cellValues[(2 + j)] = drawn;
      cellValues[(4 + j)] = scored;
      cellValues[(5 + j)] = conceded;
      // Losses, points and difference are not stored but worked out again, with bitWidth used as
      // the number of games played.
      cellValues[(3 + j)] = (short)(bitWidth - won - drawn);
      cellValues[(0 + j)] = (short)(won * 3 + drawn);
      cellValues[(6 + j)] = (short)(scored - conceded);
    }
    return offset;
  }

  private static final int writeSlots(byte[] data, int offset)
  {
    for (int i = 0; ballPhase != i; i++)
    {
      int j = i << 4;
      // This must write fields in the same order and widths that readSlots reads: 6 bytes per
      // entry.
      data[(offset++)] = (byte)cellValues[(1 + j)];
      data[(offset++)] = (byte)cellValues[(2 + j)];
      int k = cellValues[(4 + j)];
      data[(offset++)] = (byte)(k >> 8);
      data[(offset++)] = (byte)k;
      k = cellValues[(5 + j)];
      data[(offset++)] = (byte)(k >> 8);
      data[(offset++)] = (byte)k;
    }
    return offset;
  }

  private static final void updateSlotFlags()
  {
    if (coords != null)
    {
      int team = ballPos[0];
      int j = coords.length;
      while (j-- > 0)
      {
        int entry = coords[j];
        byte status;
        // Bits 4..19 of an entry hold the team and bits 20..22 the status. A status with bit 4
        // set, or with both of the low two bits set, marks a player as unavailable.
        if ((((entry & 0xFFFF0) >> 4) == team) && ((status = (byte)((entry & 0x700000) >> 20)) != 0))
        {
          int number = entry & 0xF;
          int n = 16;
          while (n-- > 0)
          {
            Match player = slots[n];
            if (number == player.number)
            {
              player.status = status;
              if (((status & 0x4) == 4) || ((status & 0x3) == 3))
                player.unavailable = true;
              break;
            }
          }
        }
      }
    }
    // Each starting slot's position index lies at base + slot*3 - 1 in edgeData, and each layout
    // takes 32 bytes.
    int base = decodeValue(0) << 5;
    // replace each unavailable starter with a free substitute, widening the position mask on every pass
    for (int slot = 0; slot < 11; slot++)
    {
      if (slots[slot].unavailable)
      {
        int mask = 0;
        for (int pass = 0; pass < 3; pass++)
        {
          if (pass == 0)
          {
            if (slot == 0)
              mask = 1;
            else
              mask = 1 << edgeData[(base + slot * 3 - 1)];
          }
          else if (pass == 1)
          {
            // The second pass widens the mask to the whole position group (0xC0, 0x38 or 0x06).
            // The third pass takes anyone who is available.
            if ((mask & 0xC0) != 0)
              mask = 192;
            else if ((mask & 0x38) != 0)
              mask = 56;
            else
              mask = 6;
          }
          else
          {
            mask = -1;
          }
          for (int n = 11; n < 16; n++)
          {
            Match bench = slots[n];
            if ((!bench.unavailable) && ((bench.positionMask & mask) != 0))
            {
              swapSlots(slot, n);
              // Setting pass to 3 ends the search once a swap has been made.
              pass = 3;
              break;
            }
          }
        }
      }
    }
  }

  private static final void pruneEntries(boolean clearOpen)
  {
    int length = coords.length;
    int kept = 0;
    for (int j = 0; j < length; j++)
    {
      int entry = coords[j];
      byte status;
      if (clearOpen && (((status = (byte)((entry & 0x700000) >> 20)) & 0x4) != 4) && ((status & 0x3) != 3))
        entry &= -7340033;
      if ((entry & 0xFFF00000) != 0)
        coords[(kept++)] = entry;
    }
    int[] compacted = new int[kept];
    System.arraycopy(coords, 0, compacted, 0, kept);
    coords = compacted;
  }

  // entries keep the player key in the low 20 bits, status flags in bits 20-22 and a count from bit 23
  private static final void rebuildEntries()
  {
    int homeTeam = entryPairs[0][0];
    int awayTeam = entryPairs[1][0];
    // Scorers are only counted when scorers[0] is set, and their number is taken to be the sum of
    // both scores.
    int extra = GameState.scorers[0] != null ? GameState.score[0] + GameState.score[1] : 0;
    for (int n = 0; extra + 16 != n; n++)
    {
      int key;
      int value;
      if (n < 16)
      {
        key = (homeTeam << 4) + slots[n].number;
        int status = slots[n].status;
        if (status == 0)
          continue;
        int flags;
        if (((status & 0x4) != 4) && ((status & 0x3) != 3))
        {
          if ((status & 0x10) != 0)
          {
            flags = 4;
          }
          else
          {
            if ((status & 0x1) != 0)
              status |= 0x2;
            if ((status & 0x8) != 0)
              flags = status | 0x1;
            else
              flags = status & 0xFFFFFFFE;
          }
        }
        else
        {
          flags = 0;
        }
        // Bits 3 and 4 are cleared before shifting, so they never spill into the count field that
        // starts at bit 23.
        value = (flags & 0xFFFFFFE7) << 20;
      }
      else
      {
        Match scorer = GameState.scorers[(n - 16)];
        if (scorer.team == 0)
          key = (homeTeam << 4) + scorer.number;
        else
          key = (awayTeam << 4) + scorer.number;
        // This is 1<<23, so every listed scorer adds one to that player's count.
        value = 8388608;
      }
      if (coords != null)
      {
        int length = coords.length;
        int i = length;
        while (i-- > 0)
        {
          if ((coords[i] & 0xFFFFF) != key)
            continue;
          if (n < 16)
          {
            // For squad players only the status bits are replaced, so their counts are kept.
            coords[i] &= -7340033;
            coords[i] |= value;
          }
          else
          {
            coords[i] += value;
          }
          break;
        }
        if (i < 0)
        {
          int[] old = coords;
          coords = new int[length + 1];
          System.arraycopy(old, 0, coords, 0, length);
          coords[length] = (value | key);
        }
        continue;
      }
      coords = new int[1];
      coords[0] = (value | key);
    }
  }

  private static final void addCounts(int[] counts, int first, int second)
  {
    if ((counts[0] == 0) && (counts[1] == 0))
      return;
    int size = coords == null ? 0 : coords.length;
    int firstTeam = ballPos[(first * 3 + 0)];
    int secondTeam = ballPos[(second * 3 + 0)];
    for (int i = 0; i < 6; i++)
    {
      int amount = counts[(i + 2)];
      if (amount != 0)
      {
        int key;
        if (i < 3)
          key = (firstTeam << 4) + 10 - i;
        else
          key = (secondTeam << 4) + 10 - (i - 3);
        int index;
        for (index = 0; index < size; index++)
          if ((coords[index] & 0xFFFFF) == key)
          {
            // The count at bit 23 has no upper limit, and once it passes bit 31 the value turns
            // negative.
            coords[index] += (amount << 23);
            break;
          }
        if (index == size)
        {
          int[] old = coords;
          size++;
          coords = new int[size];
          if (index != 0)
            System.arraycopy(old, 0, coords, 0, index);
          coords[index] = (key | amount << 23);
        }
      }
    }
  }

  // moves the entry with the lowest count to the end of each remaining range
  private static final void sortEntries()
  {
    int i = coords.length;
    while (i-- > 1)
    {
      int j = i;
      // Unsigned shifts keep counts whose top bit is set from reading as negative.
      int k = coords[j] >>> 23;
      int m = i;
      while (m-- > 0)
      {
        int n = coords[m] >>> 23;
        if (k > n)
        {
          k = n;
          int swap = coords[j];
          coords[j] = coords[m];
          coords[m] = swap;
        }
      }
    }
  }

  public static final void setMessage(String text, int style)
  {
    messageText = text;
    columnWidth = style;
    switch (style)
    {
    case 1:
    case 2:
      lastFrame = 24;
      break;
    case 3:
      lastFrame = 54;
      break;
    default:
      // The default length grows with baseTimer beyond the 24 frames used for the opening and
      // closing stages.
      lastFrame = (baseTimer * 1 + 24);
    }
  }

  public static final void drawProgress(int tick)
  {
    if (0 == lastFrame)
      return;
    // Style 3 runs 24 frames longer, so the offset pushes its open and close stages to the end of
    // its 54 frames.
    int offset = columnWidth == 3 ? 24 : 0;
    if (lastFrame - offset <= 24)
    {
      int full;
      switch (columnWidth)
      {
      case 1:
        full = 39;
        break;
      case 3:
        full = 55;
        break;
      default:
        full = 30;
      }
      int height;
      if (lastFrame - offset >= 21)
        height = (24 - lastFrame + offset) * full / 3;
      else if (3 < lastFrame)
        height = full;
      else
        height = lastFrame * full / 3;
      int top = 208 - (height >> 1);
      int bottom = top + height;
      for (int y = top; y < bottom; y += 2)
        graphics.drawImage(backdrop, 0, y, 20);
      if ((3 < lastFrame) && (lastFrame - offset < 21))
      {
        int lineWidth;
        if (lastFrame - offset >= 18)
          lineWidth = (21 - lastFrame + offset << 7) / 3;
        else if (6 < lastFrame)
          lineWidth = 128;
        else
          lineWidth = (lastFrame - 3 << 7) / 3;
        graphics.setColor(13028242);
        graphics.fillRect(352 - lineWidth, top - 1, lineWidth, 1);
        graphics.fillRect(0, bottom, lineWidth, 1);
        graphics.fillRect(352 - lineWidth + 8, top - 3, lineWidth, 1);
        graphics.fillRect(0, bottom + 2, lineWidth - 8, 1);
        if ((6 < lastFrame) && (lastFrame - offset < 18))
          switch (columnWidth)
          {
          case 1:
            graphics.drawImage(GameState.bannerImage, 176, 208, 3);
            break;
          case 3:
          {
            // Or-ing with 1 makes the left offset odd, so both icons stay apart.
            int leftY = top + (bannerOffset | 1);
            int rightY = bottom - 1 - bannerOffset;
            graphics.drawImage(leftHudImage, 18, leftY, 3);
            graphics.drawImage(checkedIcon, 334, rightY, 3);
            drawText(bannerLabels[0], 36, leftY, 6);
            drawText(bannerLabels[2], 316, rightY, 10);
            break;
          }
          default:
            setFont(tempMenu, lookupTable);
            drawText(messageText, 176, 208, 3);
            setFont(dialogBox, footerBytes);
          }
      }
    }
    if (!GameState.paused)
      lastFrame -= 1;
  }

  private static void drawOverlay(int x, int y, int anchor)
  {
    graphics.drawImage(creditsImage, (x * 1), (y * 1), anchor);
  }

  private static final void drawPanel(int x, int y, int edge, int width, int flags)
  {
    // k is the width left for the middle after one edge and the 39-pixel corner image. Setting
    // flag 2 takes away room for the second corner and edge.
    int k = width - edge - 39;
    if ((flags & 0x1) != 0)
    {
      drawDivider(x, y, width);
      y += 3;
    }
    else
    {
      drawDivider(x, y + 28, width);
    }
    if ((flags & 0x2) != 0)
      k -= (edge + 39);
    graphics.setColor(7042411);
    if ((flags & 0x1) != 0)
      graphics.fillRect(x, y, edge, 2);
    else
      graphics.fillRect(x, y + 26, edge, 2);
    int j = x + edge;
    if ((flags & 0x1) != 0)
      graphics.drawRegion(backImage, 0, 0, 39, 28, 1, j * 1, y * 1, 20);
    else
      graphics.drawImage(backImage, (j * 1), (y * 1), 20);
    j += 39;
    graphics.setColor(7042411);
    graphics.fillRect(j, y, k, 28);
    graphics.setColor(9016201);
    if ((flags & 0x1) != 0)
      graphics.fillRect(j, y + 28 - 2, k, 2);
    else
      graphics.fillRect(j, y, k, 2);
    if ((flags & 0x2) != 0)
    {
      int i = j + k;
      // The flags value is passed as the region transform, so the right corner's transform is made
      // of the same bits.
      graphics.drawRegion(backImage, 0, 0, 39, 28, flags, (i * 1), (y * 1), 20);
      i += 39;
      if ((flags & 0x1) != 0)
        graphics.fillRect(i, y, edge, 2);
      else
        graphics.fillRect(i, y + 26, edge, 2);
    }
  }
}
