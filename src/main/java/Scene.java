import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pitch renderer. It draws the sky, the two stands, the grass and the markings for the view that
 * GameState.viewX and GameState.viewY describe, and tells which tier of the stands a screen point
 * falls on. It is built after the /t images are read (GameState.loadGameImages, Splash); the
 * crowd takes the kit colours staged in Splash.kitColors.
 */
public final class Scene {
    /**
     * Height from the view origin (GameState.viewY) up to the top edge of the far stand. Rows
     * above viewY - standHeight show the sky.
     */
    public static int standHeight;

    // World y of the stand fronts and of the back edge of the far stand. The camera flashes
    // (GameState.drawScene) are thrown at y 12000 to 17000, so the far stand must cover that band.
    private static final int STAND_FRONT = 9728;
    private static final int STAND_BACK = 20000;
    // Half width of the stands; the flashes are thrown at x -23391 to 23391.
    private static final int STAND_HALF_WIDTH = 23391;
    // Tiers of the far stand. The last one is the back wall, where nobody sits, so tierAt
    // gives 0 to 14 only where spectators are.
    private static final int TIERS = 16;
    // Crowd tile: two 12-row animation frames of 64 columns.
    private static final int TILE_WIDTH = 64;
    private static final int TILE_HEIGHT = 12;

    private static Image homeCrowd;
    private static Image awayCrowd;
    // Screen rows of the tier edges (TIERS + 1 entries, front first) and the near stand front.
    private static int[] tierRows;
    private static int[] tierLeft;
    private static int[] tierRight;
    private static int nearRow;
    private static int frontRow;
    // Projected pitch: stripe corners and the end points of the markings.
    private static int[] stripes;
    private static int[] lines;
    private static int lineCount;
    /**
     * Integer.MIN_VALUE means nothing is cached, so the first refresh always reprojects, as long
     * as viewX never takes that value.
     */
    private static int cachedViewX = Integer.MIN_VALUE;
    private static int cachedViewY;
    private static boolean cachedMirror;
    private static int crowdFrame;
    private static int crowdTimer;

    public Scene() {
        // The arrays are allocated again on each construction, so a Scene built after
        // releaseImages(true) brings the geometry back.
        tierRows = new int[TIERS + 1];
        tierLeft = new int[TIERS + 1];
        tierRight = new int[TIERS + 1];
        // Thirteen cross-sections of the pitch, each a far and a near point of two ints; 13
        // sections bound the 12 stripes.
        stripes = new int[13 * 4];
        // refresh adds at most 60 lines: 5 long lines, 2 × (6 box sides + 1 spot + 12 arc chords),
        // 16 circle chords and the centre spot.
        lines = new int[64 * 4];
        // The height of a world depth on screen does not depend on the view, only on the depth.
        standHeight = depthHeight(STAND_BACK);
        // Splash.kitColors holds three RGB triples for each side, home first.
        homeCrowd = buildCrowd(0);
        awayCrowd = buildCrowd(9);
        // Makes the next refresh fill the new arrays even if the view has not moved.
        cachedViewX = Integer.MIN_VALUE;
        crowdFrame = 0;
        crowdTimer = 0;
    }

    /**
     * Drops the crowd images. With all set (the match is left) the projected geometry goes too;
     * otherwise a new Scene rebuilds the images when the match view comes back.
     */
    public static final void releaseImages(boolean all) {
        homeCrowd = null;
        awayCrowd = null;
        if (all) {
            tierRows = null;
            tierLeft = null;
            tierRight = null;
            stripes = null;
            lines = null;
            cachedViewX = Integer.MIN_VALUE;
        }
    }

    /**
     * Tier of the stands at screen point (x, y): 0 is the front row of the far stand and TIERS - 1
     * its back wall. The near stand counts as tier 0. Anything else (sky, grass, beyond the ends of
     * the stands) gives TIERS.
     */
    public static final int tierAt(int x, int y) {
        // After releaseImages(true) there is no geometry, so no point counts as a stand.
        if (tierRows == null) {
            return TIERS;
        }
        refresh();
        // The near stand fills the full width below nearRow, so x is not checked there.
        if (y >= nearRow) {
            return 0;
        }
        for (int tier = 0; tier < TIERS; tier++) {
            // Rows shrink upwards: tier t lies between tierRows[t + 1] (top) and tierRows[t].
            if (y < tierRows[tier] && y >= tierRows[tier + 1]) {
                if (x >= tierLeft[tier] && x <= tierRight[tier]) {
                    return tier;
                }
                // The bands do not overlap, so once y falls in one, no other tier can match.
                return TIERS;
            }
        }
        // The sky above the back wall, or the grass between the stands.
        return TIERS;
    }

    /**
     * Advances the crowd one frame and projects the pitch for the view just set. Only called while
     * the match runs, so a paused or replayed picture keeps its crowd frame.
     */
    public static final void advanceCrowd() {
        if (tierRows == null) {
            return;
        }
        // The crowd jumps every 4 frames while a goal is celebrated (resultFlags bit 4), every 12
        // frames otherwise.
        int period = (GameState.resultFlags & 4) != 0 ? 4 : 12;
        // The test is >= rather than ==. If a goal cuts the period to 4 while the timer is already
        // past it, the next call flips at once. Worked: timer 9 becomes 10, which is >= 4.
        if (++crowdTimer >= period) {
            crowdTimer = 0;
            // Toggles between 0 and 1, which picks row 0 or row 12 of the crowd tile.
            crowdFrame ^= 1;
        }
        refresh();
    }

    /**
     * Draws the background of the play area (y 20 to 390): sky, stands, grass and markings, for
     * the current GameState.viewX and viewY. Sprites are drawn over it afterwards.
     */
    public static final void drawBackground() {
        Graphics g = GameCanvas.graphics;
        if (tierRows == null) {
            g.setColor(0x2a7a2a);
            // Without geometry the whole play area, rows 20 to 390, is plain grass.
            g.fillRect(0, 20, 352, 371);
            return;
        }
        refresh();
        // Sky above the far stand.
        int top = tierRows[TIERS];
        if (top > 20) {
            g.setColor(0x0a1030);
            g.fillRect(0, 20, 352, top - 20);
        }
        // Far stand, back wall first, then the tiers with the crowd.
        for (int tier = TIERS; tier-- > 0;) {
            int rowTop = tierRows[tier + 1];
            int rowBottom = tierRows[tier];
            // Skips bands wholly outside rows 20 to 390 and bands that projected to no height.
            if (rowBottom <= 20 || rowTop >= 391 || rowBottom <= rowTop) {
                continue;
            }
            g.setColor((tier & 1) == 0 ? 0x505458 : 0x44484c);
            g.fillRect(0, rowTop, 352, rowBottom - rowTop);
            if (tier != TIERS - 1) {
                drawCrowd(g, rowTop, rowBottom, tierLeft[tier], tierRight[tier]);
            }
        }
        // Grass around the pitch, from the far stand front to the near one.
        int grassTop = frontRow < 20 ? 20 : frontRow;
        int grassBottom = nearRow > 391 ? 391 : nearRow;
        if (grassBottom > grassTop) {
            g.setColor(0x2a7a2a);
            g.fillRect(0, grassTop, 352, grassBottom - grassTop);
        }
        // Near stand below the near touchline margin.
        if (nearRow < 391) {
            int rowTop = nearRow < 20 ? 20 : nearRow;
            g.setColor(0x505458);
            g.fillRect(0, rowTop, 352, 391 - rowTop);
            drawCrowd(g, rowTop, 391, 0, 351);
        }
        // Mown stripes, alternately light and dark, across the length of the pitch.
        for (int n = 0; n < 12; n++) {
            // Section n has its far point at a, a + 1 and its near point at a + 2, a + 3. Two
            // triangles fill the quad up to section n + 1.
            int a = n << 2;
            int b = a + 4;
            g.setColor((n & 1) == 0 ? 0x339a33 : 0x2e8b2e);
            g.fillTriangle(stripes[a], stripes[a + 1], stripes[a + 2], stripes[a + 3], stripes[b], stripes[b + 1]);
            g.fillTriangle(stripes[a + 2], stripes[a + 3], stripes[b], stripes[b + 1], stripes[b + 2], stripes[b + 3]);
        }
        g.setColor(0xffffff);
        for (int n = 0; n < lineCount; n++) {
            int p = n << 2;
            g.drawLine(lines[p], lines[p + 1], lines[p + 2], lines[p + 3]);
        }
    }

    /** Screen height of world depth y above the view origin, as GameState.projectPoint gives it. */
    private static final int depthHeight(int y) {
        int r = 120950784 / ((y * 208 >> 8) + 37776);
        return r * (y * 149 >> 8) >> 16;
    }

    /** Reprojects the stands and the pitch when the view differs from the cached one. */
    private static final void refresh() {
        if (cachedViewX == GameState.viewX && cachedViewY == GameState.viewY
                && cachedMirror == GameState.mirrored) {
            return;
        }
        cachedViewX = GameState.viewX;
        cachedViewY = GameState.viewY;
        cachedMirror = GameState.mirrored;
        // projectPoint leaves its result in GameState.screenX and screenY. They are put back at
        // the end, so refresh leaves them as it found them.
        int saveX = GameState.screenX;
        int saveY = GameState.screenY;
        // Tier edges are spread evenly in depth from the stand front to its back.
        for (int tier = 0; tier <= TIERS; tier++) {
            // Multiplying before dividing keeps each edge exact: tier 8 gives 9728 + 10272 * 8 /
            // 16 = 14864, and tier 16 gives 20000.
            int depth = STAND_FRONT + (STAND_BACK - STAND_FRONT) * tier / TIERS;
            // The stands are projected unmirrored; only the stripes and markings follow
            // GameState.mirrored.
            GameState.projectPoint(-STAND_HALF_WIDTH, depth, 0, false);
            tierRows[tier] = GameState.screenY;
            int left = GameState.screenX;
            GameState.projectPoint(STAND_HALF_WIDTH, depth, 0, false);
            // Min and max keep left <= right whichever way the projection orders the two ends.
            tierLeft[tier] = left < GameState.screenX ? left : GameState.screenX;
            tierRight[tier] = left < GameState.screenX ? GameState.screenX : left;
        }
        frontRow = tierRows[0];
        GameState.projectPoint(0, -STAND_FRONT, 0, false);
        nearRow = GameState.screenY;
        // Twelve stripes between the goal lines, each 2240 long.
        for (int n = 0; n <= 12; n++) {
            // x runs from -13440 to 13440: 12 × 2240 = 26880, goal line to goal line.
            int x = -13440 + n * 2240;
            int p = n << 2;
            GameState.projectPoint(x, 8704, 0, GameState.mirrored);
            stripes[p] = GameState.screenX;
            stripes[p + 1] = GameState.screenY;
            GameState.projectPoint(x, -8704, 0, GameState.mirrored);
            stripes[p + 2] = GameState.screenX;
            stripes[p + 3] = GameState.screenY;
        }
        lineCount = 0;
        // Touchlines, goal lines and the halfway line.
        addLine(-13440, 8704, 13440, 8704);
        addLine(-13440, -8704, 13440, -8704);
        addLine(-13440, -8704, -13440, 8704);
        addLine(13440, -8704, 13440, 8704);
        addLine(0, -8704, 0, 8704);
        for (int side = -1; side <= 1; side += 2) {
            // Penalty area (9216 to 13440 by 5161 each way) and goal area (12032 by 2345).
            addLine(side * 13440, 5161, side * 9216, 5161);
            addLine(side * 9216, 5161, side * 9216, -5161);
            addLine(side * 9216, -5161, side * 13440, -5161);
            addLine(side * 13440, 2345, side * 12032, 2345);
            addLine(side * 12032, 2345, side * 12032, -2345);
            addLine(side * 12032, -2345, side * 13440, -2345);
            // Penalty spot.
            addLine(side * 10624 - 64, 0, side * 10624 + 64, 0);
            // Arc of radius 2342 around the spot, outside the penalty area.
            int lastX = 0;
            int lastY = 0;
            boolean drawn = false;
            // a counts 256 to the turn, as the centre-circle loop shows, so -48 to 48 spans 135
            // degrees in 12 chords. Worked for side 1: a = 0 gives x = 10624 - 2342 = 8282,
            // outside the box edge at 9216.
            for (int a = -48; a <= 48; a += 8) {
                int x = side * (10624 - (2342 * FixedMath.cos(a) >> 8));
                int y = 2342 * FixedMath.sin(a) >> 8;
                boolean outside = side < 0 ? x > -9216 : x < 9216;
                // A chord is kept only when both of its ends lie outside the box; drawn records
                // whether the previous point did.
                if (outside && drawn) {
                    addLine(lastX, lastY, x, y);
                }
                lastX = x;
                lastY = y;
                drawn = outside;
            }
        }
        // Centre circle of radius 2342 in 16 chords, and the centre spot.
        for (int a = 0; a < 256; a += 16) {
            addLine(2342 * FixedMath.cos(a) >> 8, 2342 * FixedMath.sin(a) >> 8,
                    2342 * FixedMath.cos(a + 16) >> 8, 2342 * FixedMath.sin(a + 16) >> 8);
        }
        addLine(-64, 0, 64, 0);
        GameState.screenX = saveX;
        GameState.screenY = saveY;
    }

    private static final void addLine(int x1, int y1, int x2, int y2) {
        int p = lineCount << 2;
        GameState.projectPoint(x1, y1, 0, GameState.mirrored);
        lines[p] = GameState.screenX;
        lines[p + 1] = GameState.screenY;
        GameState.projectPoint(x2, y2, 0, GameState.mirrored);
        lines[p + 2] = GameState.screenX;
        lines[p + 3] = GameState.screenY;
        lineCount++;
    }

    /**
     * Tiles the crowd over a band of rows. Home supporters fill the stand on the home half (left
     * unless the pitch is mirrored), away supporters the other half.
     */
    private static final void drawCrowd(Graphics g, int rowTop, int rowBottom, int left, int right) {
        if (homeCrowd == null || awayCrowd == null) {
            return;
        }
        // split is the screen x of the halfway line at the far stand front. A tile whose centre
        // lies left of it is home, and the XOR below swaps that when the pitch is mirrored.
        GameState.projectPoint(0, STAND_FRONT, 0, false);
        int split = GameState.screenX;
        int clipTop = rowTop < 20 ? 20 : rowTop;
        int clipBottom = rowBottom > 391 ? 391 : rowBottom;
        if (clipBottom <= clipTop) {
            return;
        }
        if (left < 0) {
            left = 0;
        }
        if (right > 351) {
            right = 351;
        }
        // The pattern scrolls with the view so the crowd stays put on the stand.
        int start = -((GameState.viewX % TILE_WIDTH + TILE_WIDTH) % TILE_WIDTH);
        int frameTop = crowdFrame * TILE_HEIGHT;
        for (int y = clipTop; y < clipBottom; y += TILE_HEIGHT) {
            // The last row of tiles is cut to what is left of the band.
            int height = clipBottom - y < TILE_HEIGHT ? clipBottom - y : TILE_HEIGHT;
            for (int x = start; x <= right; x += TILE_WIDTH) {
                if (x + TILE_WIDTH <= left) {
                    continue;
                }
                Image tile = (x + (TILE_WIDTH >> 1) < split) ^ GameState.mirrored ? homeCrowd : awayCrowd;
                // Each tile is drawn at full width; the clip trims it to the band's left and
                // right.
                g.setClip(left, y, right - left + 1, height);
                g.drawRegion(tile, 0, frameTop, TILE_WIDTH, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Leaves the clip on the play area, rows 20 to 390, instead of on the last tile's band.
        g.setClip(0, 20, 352, 371);
    }

    /**
     * Paints a crowd tile in one side's kit colours: two frames of heads over shirts, the second
     * with every other supporter raised by a pixel.
     */
    private static final Image buildCrowd(int offset) {
        int[] colors = new int[3];
        for (int n = 0; n < 3; n++) {
            int p = offset + n * 3;
            // & 0xff turns the signed bytes into 0 to 255, so byte -1 gives 255.
            colors[n] = (Splash.kitColors[p] & 0xff) << 16 | (Splash.kitColors[p + 1] & 0xff) << 8 | Splash.kitColors[p + 2] & 0xff;
        }
        // 24 rows: frame 0 uses rows 0 to 11 and frame 1 rows 12 to 23.
        Image tile = Image.createImage(TILE_WIDTH, TILE_HEIGHT << 1);
        Graphics g = tile.getGraphics();
        g.setColor(0x303438);
        g.fillRect(0, 0, TILE_WIDTH, TILE_HEIGHT << 1);
        for (int frame = 0; frame < 2; frame++) {
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < TILE_WIDTH; col += 4) {
                    // There are 16 seats a row, 4 pixels apart. The second row is shifted right 2
                    // and down 6, and adding row moves its colour cycle on by one. Worked: row 1,
                    // col 8 is seat 3, at x 10, y 7 in frame 0.
                    int seat = (col >> 2) + row;
                    // In frame 1 the even seats rise one pixel: row 0, col 8 (seat 2) sits at y 12
                    // instead of 13.
                    int lift = frame == 1 && (seat & 1) == 0 ? 1 : 0;
                    int x = col + (row << 1);
                    int y = frame * TILE_HEIGHT + row * 6 + 1 - lift;
                    g.setColor(0xe0b090);
                    g.fillRect(x + 1, y, 2, 2);
                    g.setColor(colors[seat % 3]);
                    g.fillRect(x, y + 2, 4, 3);
                }
            }
        }
        return tile;
    }
}
