import javax.microedition.lcdui.Image;

public final class GameState {

    public static final int[] counters = new int[6];
    private static int initialCount = 10;
    /**
     * x, y pairs for projectPoint.
     */
    private static int[] speedTable = {10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000, 13700, 11300,
            13500, 11300, 13900};
    /**
     * x, y pairs for projectPoint.
     */
    private static int[] farSpritePos = {9600, 13000, 9600, 14000, 9600, 15000, 9600, 16000, 11600, 14000, 11600, 15000, 11600,
            16000, 11600, 17000, 10000, 14000, 10350, 14000, 10700, 14000, 11000, 14000, 11300, 14000};
    private static int[] curveTable = {-1500, 16000, -3000, 14000, 3000, 14000, 1500, 16000, 6000, 14000, 8000, 18000, 9000,
            16000, 13000, 19000, 13200, 14000, 13500, 16000}; //x, y pairs
    private static final int[] palette = {0xa10400, 0xff3c00, 0xff9c00, 0xffff40};
    private static final int[] neighborOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    private static final int[] gridOffsets = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};

    public static boolean paused;

    public static int flags;

    private static int elapsedTicks2;
    private static int totalTicks;
    private static int cursorIndex;

    public static int gameMode;

    private static int[] anchors;

    public static boolean gameOver;
    private static boolean finished;
    private static int hudY;
    private static int hudBottom;

    private static int fadeStep; //timer used to step between fade image indices

    private static AnimatedSprite animator;
    private static Image[] backgroundImages;
    private static int[] particleSeeds;
    private static int[] noiseColors;
    private static int[] noiseX;

    private static int[] pickupTimers; //timer, x, y triples
    private static int[] extraTable;
    private static int[] coinTimers;

    private static int[][] eventQueue; //entries: kind, x, y, z, screen x, screen y
    private static int eventCount;

    private static int camX; //camera x offset
    private static int camY; //camera y offset
    private static int camX2; //x speed offset
    private static int camY2; //y speed offset
    public static int cameraX; //camera x value
    public static int cameraY; //camera y value

    public static int screenX; //screen x projection
    public static int screenY; //screen y projection

    public static int shiftIndex;
    public static int difficulty2;
    public static int[] gearTable;

    public static boolean mirrored;

    private static short[][] cellData;

    public static String[] carNames;

    private static int cueId;

    private static Image arrowUpImage;
    private static Image arrowDownImage;
    public static Image backgroundImage;
    public static Image carSprite;
    private static Image backgroundImage2;
    private static Image imageWheel;
    public static Image imageFlag;
    private static Image imageNeedle;

    public static final void initLayout(){
        // Built from font widths, so text measuring must work before this runs.
        anchors = new int[41];
        int dx = 120;

        anchors[0]   = 30;
        anchors[1]  = 9;

        // dx loses the colon width first, so the minutes end 5 px left of the colon. A colon of 4
        // px and "00" of 16 px give 95.
        anchors[2]   = (dx -= Game.measureChar(':')) - Game.measureText("00") - 5;
        anchors[3]   = 9;

        anchors[4]   = anchors[2];
        anchors[5]   = 9;

        anchors[6]   = anchors[2] + Game.measureChar(':');
        anchors[7]   = 9;

        // + binds before >>, so this is 352 minus half of (120 + dash width).
        anchors[8]   = 352 - (120 + Game.measureChar('-') >> 1);
        anchors[9]   = 9;

        anchors[10]  = anchors[8] - 1;
        anchors[11]  = 9;

        anchors[12]  = anchors[8] + Game.measureChar('-') + 1;
        anchors[13]  = 9;

        anchors[14]  = 237;
        anchors[15]  = 9;

        anchors[16]  = 347;
        anchors[17] = 9;

        anchors[18] = 5;
        anchors[19] = 384;
        anchors[20] = 53;

        anchors[21] = 5;
        anchors[22] = 394;

        anchors[23]  = anchors[21] + 2;
        anchors[24]  = 404;

        anchors[25]  = anchors[21] + 146 - 13;
        // Likewise, (20 - bannerOffset) >> 1 centres text in a 20 px row.
        anchors[26]  = anchors[22] + (20 - Game.bannerOffset >> 1);

        anchors[27]  = 342;
        anchors[28]  = 227;
        anchors[29]  = 389;
        anchors[30]  = 370;
        anchors[31]  = 379;
        anchors[32]  = 360;
        anchors[33]  = 342;
        anchors[34]  = 299;
        anchors[35]  = 389;
        anchors[36]  = 370;
        anchors[37]  = 379;
        anchors[38]  = 360;

        anchors[39]  = 311;
        anchors[40]  = 363;

        hudY    = 170;
        hudBottom  = 188;
    }

    public static final void resetCells(){
        for (int b = 0; b < 4; b++){
            // cellData must already hold 4 rows of at least 9 entries.
            cellData[b][7] = 10;
            cellData[b][8] = 24;
        }
    }

    public static final void initPhysics(){
        // Only cases 1 and 3 allocate particleSeeds; the default keeps whatever array was already
        // there.
        switch (Game.itemTable[11][0]) {
            case 1:
                particleSeeds = new int[10];
                difficulty2 = 23;
                shiftIndex = 95;
                for (int i = 0; i != 10; i++){
                    // Read the same way, 11264 is 32*352, so these seeds start at row 32.
                    particleSeeds[i] = 11264 + FixedMath.random(2816);
                }
                break;
            case 3:
                particleSeeds = new int[48];
                difficulty2 = 16;
                shiftIndex = 150;
                for (int i = 0; i != 48; i++){
                    // Each seed packs a position as x + y*352, with 352 the screen width: x starts
                    // at 88 and y at 24.
                    particleSeeds[i] = 88 + FixedMath.random(176) + (24 + FixedMath.random(40)) * 352;
                }
                break;
            default:
                difficulty2 = 19;
                shiftIndex = 135;
                break;
        }

        // With the default difficulty2 of 19 this is 247225/38 = 6505.
        Match.baseStep = 247225 / (difficulty2 << 1);

        // Default case: 8388608/(18*121) = 3851, which gives stepOffset 120 and adjustedStep 9359.
        int r = 0x800000 / (18 * (256 - shiftIndex));
        Match.adjustedStep = (247225 + (r * (difficulty2 - 11) * (1066 - (r * 11 >> 8)) >> 8)) / (difficulty2 << 1);
        // The shifted factor is difficulty2*(difficulty2-11)>>8. It is 0 for 16 and 19 and 1 for
        // 23, so only case 1 adds r*r>>8 to 0x9000.
        Match.stepSquared = 0x9000 + (r * r >> 8) * (difficulty2 * difficulty2 - difficulty2 * 11 >> 8);
        Match.stepOffset = r * (difficulty2 - 11) >> 8;
    }

    public static final void initStars(){
        // One colour per x, y pair, so noiseColors is half the length of noiseX.
        noiseX = new int[32];
        noiseColors = new int[16];
        for (int i = 0; i < 32; i += 2){
            noiseColors[(i >> 1)] = FixedMath.random(0xffffff);
            noiseX[i] = FixedMath.random(64);
            noiseX[i + 1] = FixedMath.random(64);
        }
    }

    private static final boolean trySpawn(int kind, int x, int y, int z, int mask, int dx, int dy) {
        projectPoint(x, y, z, mirrored);

        int a = screenX;
        if ((mask & 8) != 0)       a -= dx;
        else if ((mask & 1) != 0)  a -= dx >> 1;

        // mask uses Graphics anchor bits: 8 (RIGHT) shifts left by the full width and 1 (HCENTER)
        // by half. The box must overlap the 352 px width to be queued.
        if (a >= 352 || a + dx < 0) return false;

        int b = screenY;
        if ((mask & 32) != 0)      b -= dy;
        else if ((mask & 2) != 0)  b -= dy >> 1;

        // Same for 32 (BOTTOM) and 2 (VCENTER). The visible band runs from y 20, below the HUD
        // bar, to 391.
        if (b >= 391 || b + dy < 20) return false;

        // The queued screen position is the projected point before the anchor shift.
        int[] cfg = eventQueue[eventCount];
        cfg[0] = kind;
        cfg[1] = x;
        cfg[2] = y;
        cfg[3] = z;
        cfg[4] = screenX;
        cfg[5] = screenY;
        ++eventCount;
        return true;
    }

    public static final void projectPoint(int x, int y, int z, boolean mirrored) {
        screenX = x;

        if (mirrored) screenX = -screenX;

        // Perspective divide: larger y makes r smaller, so far points pull toward cameraX. At y 0,
        // r is 3201 and x 10000 lands 488 px right of cameraX; at y 16000, r is 2382.
        screenY = y * 208 >> 8; int f = y * 149 >> 8; int r = 120950784 / (screenY - -37776);
        // Only x and the depth term are scaled by r; z adds z*4091>>16 at any depth. The results
        // stay in screenX and screenY, which callers read right after each call.
        screenX = cameraX + (r * screenX >> 16); screenY = cameraY - (r * f + z * 4091 >> 16);
    }

    private static final void drawEdgeMarker(boolean pickup, boolean active) {
        // Marks an off-screen point at the screen edge. Top and bottom are tested before the
        // sides, so corners get the vertical arrow. Draws nothing when the last projected point is
        // on screen.
        int flip,x,y,anchor,frame; if (screenY < 20) { flip = 1; x = FixedMath.min(344, FixedMath.max(8, screenX)); y = 20;
                anchor = 17; } else if (screenY > 391) { flip = 0; x = FixedMath.min(344, FixedMath.max(8, screenX)); y = 391;
            anchor = 0x21; } else if (screenX < 0) { flip = 5; x = 0; y = -20 + FixedMath.min(383, FixedMath.max(28, screenY));
                anchor = 6; } else if (screenX > 352) { flip = 6; x = 347; y = -20 + FixedMath.min(383, FixedMath.max(28, screenY));
            // carSprite frames sit 10 px apart: 0 for a pickup, 10 inactive, 20 active.
            anchor = 6; } else return; if (pickup) frame = 0; else if (!active) frame = 10; else frame = 20;
        Game.graphics.drawRegion(carSprite, 0, frame, 16, 10, flip, x, y, anchor);
    }

    public static final void startFade(boolean fadeIn){
        finished = true;
        if (fadeIn){
            animator.play(2,0);
            return;
        }
        animator.play(1,0);
    }

    private static final void moveCamera(int x, int y, int speed, int accel, boolean active, boolean cornering) {
        int tx = x; int ty = y;
        // ty is adjusted first because the x adjustment below scales with ty.
        if (active) { ty += (screenY * -37776 << 8) / (screenY * 208 + 70397136 >> 8); }
        if (cornering) { if (ty <= -7936) ty = -7936; else if (ty >= 6912) ty = 6912; }
        if (active) { tx += screenX * (ty * 208 - -9670656) / 472464; }
        if (cornering) { if (tx < -12928) tx = -12928; else if (tx > 12928) tx = 12928; }
        // Step 4 is a frame that drawFade fills black, so the camera jumps to its target there and
        // the velocity is cleared.
        if (4 == fadeStep) { camX = tx; camY = ty; camX2 = 0; camY2 = 0; return; }
        tx -= camX; ty -= camY; int ex = tx - camX2; int ey = ty - camY2;
        // Limits the change in camera velocity to accel per call. s/d is an 8-bit fraction: accel
        // 10 and length 40 give 64, which is a quarter of ex and ey.
        int d; if ((d = FixedMath.approxLength(ex, ey)) > accel) { int s = accel << 8;
            int sx = ex * (s / d) >> 8; int sy = ey * (s / d) >> 8;
            tx = camX2 + sx;
            ty = camY2 + sy;
        }
        // Then caps the velocity itself at speed. Here d exceeds speed, so the division never sees
        // zero.
        if ((d = FixedMath.approxLength(tx, ty)) > speed) { camX2 = tx * speed / d;
            camY2 = ty * speed / d; } else { camX2 = tx; camY2 = ty; }
        camX += camX2; camY += camY2;
    }

    private static final void drawHud(){
        if ((Game.currentState != 34) && (gameMode !=4) && (gameMode !=5)) {
            // Each half of the bar is redrawn only when its bits are set in Game.dirtyFlags.
            if ((Game.dirtyFlags & 0x46) != 0) { Game.graphics.setColor(0x686868); Game.graphics.fillRect(176, 0, 176, 20);
                Game.graphics.setColor(0x394548); Game.graphics.fillRect(176, 18, 176, 2); Game.drawText(String.valueOf(counters[0]),
                            anchors[10],anchors[11], 10); Game.drawText("-",anchors[8],anchors[9],6); Game.drawText(String.valueOf(counters[1]),
                            anchors[12],anchors[13],6); Game.graphics.drawImage(arrowUpImage,anchors[14],anchors[15],6);
                    Game.graphics.drawImage(arrowDownImage,anchors[16],anchors[17],10); }

            // carNames holds two halves, drawn in two stacked panels of e rows each.
            if (carNames != null) { int e = carNames.length >> 1; Game.graphics.setColor(0xccdaac);
                Game.graphics.fillRect(5, 0x16,174, 4 + e*(Game.bannerOffset + 4)); int g = 0x1a;
                for (int h = 0; h < e; h++) { Game.drawText(carNames[h],29,g,20);
                        g+=Game.bannerOffset + 4; } Game.graphics.setColor(0x132b31);
                Game.graphics.fillRect(5,g,174, 4 + e*(Game.bannerOffset + 4)); Game.graphics.drawImage(arrowUpImage,27,g,10);
                Game.graphics.drawRegion(carSprite,0,0,16, 10, 1,0xa1,g - 4,0x24);
                g+=4; Game.graphics.drawRegion(carSprite,0, 30,16,10,0,0xa1,g,20); for (int h = 0; h < e;
                        h++) { Game.drawText(carNames[e + h],29,g,20); g+=Game.bannerOffset + 4; }
                if (!paused) {
                    // The banner stays up for cueId unpaused frames, then clears itself.
                    if (--cueId == 0) { carNames = null; } }
            }

            if (elapsedTicks2 < totalTicks) { if ((Game.dirtyFlags & 0x36) != 0) {
                    Game.graphics.setColor(0x686868); Game.graphics.fillRect(0, 0,176, 20); Game.graphics.setColor(0x394548);
                        Game.graphics.fillRect(0, 18,176,2); int i; switch (gameMode) { case 0:
                            i = 284; break; case 1:
                            i = 285; break; case 2:
                            i = 282; break; default:
                            i = 283; }

                        Game.drawText(Game.labels[i], anchors[0],anchors[1],3); int j,t; String k;

                    // The scaled count is split by 60 into two zero-padded fields, so 90 shows as
                    // "01" and "30". Values of 6000 or more give three digits on the left.
                    t = (j = (elapsedTicks2 * cursorIndex / 12)) / 60; j = j % 60;
                        if (t < 10) {
                            k = "0" + String.valueOf(t);
                        } else {
                            k = String.valueOf(t);
                        }

                        String m = j < 10 ? "0" + String.valueOf(j) : String.valueOf(j); Game.drawText(":", anchors[2],anchors[3],6);
                        Game.drawText(k, anchors[4],anchors[5],10);
                        Game.drawText(m, anchors[6],anchors[7],6);
                    }
                    // While time remains, only the timer is drawn; after that, label 194 replaces
                    // it.
                    return; }
                Game.graphics.setColor(0x686868); Game.graphics.fillRect(0, 0,176, 20);
                Game.graphics.setColor(0x394548); Game.graphics.fillRect(0, 18,176,2); Game.drawText(Game.labels[194],
                        60,anchors[1],3); return; }
        Game.graphics.setColor(0x686868); Game.graphics.fillRect(0, 0,352, 20);
        Game.graphics.setColor(0x394548); Game.graphics.fillRect(0, 18,352, 2);
    }

    /**
     * Draws screen fade.
     */
    private static final void drawFade() {
        if (fadeStep > 0) { int ai,o; Image ae;
            // o is |9 - 2*fadeStep|, so steps 4 and 5 give ai 0 and a black screen. Steps 3, 2 and
            // 1 use images 0, 1 and 2, and steps 6 to 8 mirror them.
            if ((ai = (o = FixedMath.abs(9 - (fadeStep << 1))) >> 1) - 1 < 0) {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, 0, 352, 416);
            } else {
                ae = backgroundImages[ai - 1];
                for (o = 0; o < 416; o += 2) { Game.graphics.drawImage(ae,  0,o,20); } }
            // Stepping from 0 to -1 ends the fade; negative values draw nothing.
            --fadeStep; } else if (fadeStep == 0) { --fadeStep; } }

    private static final void drawScene(){
        // Timers advance when not paused, and also after game over even while paused.
        boolean r = !paused | gameOver; if (extraTable != null) {
            // The culling bounds widen the 352 px screen by half the region width, because anchor
            // 33 centres horizontally.
            int a; for (a = 0; a < farSpritePos.length; a += 2) { projectPoint(
                    farSpritePos[a],farSpritePos[a + 1],0,mirrored); if (screenX >= -8 && screenX < 360) {
                    Game.graphics.drawRegion(imageWheel,43,0,17,29,0,screenX,screenY,33);
                } } for (a = 0; a < speedTable.length; a += 2) { projectPoint(speedTable[a],speedTable[a + 1],
                    0,mirrored); if (screenX >= -15 && screenX < 367) {
                    Game.graphics.drawRegion(imageWheel,13,0,30,29,0,screenX,screenY,33);
                } } for (a = extraTable.length; a-- > 0; ) { projectPoint(speedTable[a <<
                            1],speedTable[(a << 1) + 1],0,mirrored); if (extraTable[a] >= 16) {
                        if (screenX >= -3 && screenX < 355) {
                            Game.graphics.drawRegion(imageWheel, 0,0,6,29,0,screenX,screenY,33);
                        } } else { if (screenX >= -3 && screenX < 355) {
                            Game.graphics.drawRegion(imageWheel,6,0,7,29,0,screenX,screenY,33);
                        } if (extraTable[a] == 0) { extraTable[a] = 30; } } if (r) { if (FixedMath.random(2) == 0) {
                            --extraTable[a];
                        } } } } for (int a = 0; a < 150; a += 3) { int ac;
                    // A free slot picks a random spot and is set to 6 only where Scene.sampleAt
                    // gives 14 or less; otherwise it tries again next frame.
                    if ((ac = pickupTimers[a]) == 0) {
                        int x,y; projectPoint(x = -23391 + FixedMath.random(46782),
                                y = 12000 + FixedMath.random(5000),0,mirrored);
                                if (Scene.sampleAt(screenX,screenY) <= 14) { pickupTimers[a] = 6;
                            pickupTimers[a + 1] = x; pickupTimers[a + 2] = y; } } else { projectPoint(pickupTimers[a + 1],
                            pickupTimers[a + 2],0,mirrored); if (screenX >= -6 && screenX < 358) {
                            // The frame follows the remaining count: 6-5, then 4-3, then 2-1.
                            if (ac >= 5) {
                            Game.graphics.drawRegion(backgroundImage2,0,0,3, 15,0,screenX,screenY,3);
                            } else if (ac >= 3) {
                            Game.graphics.drawRegion(backgroundImage2,3,0,7, 15,0,screenX,screenY,3);
                            } else {
                            Game.graphics.drawRegion(backgroundImage2,10,0, 13,15,0,screenX,screenY,3); }
                        } if (r) { --pickupTimers[a]; } } }
                for (int a = coinTimers.length; a-- > 0;) { Image ace;
                    if ((a & 1) == 0) { ace = imageFlag; } else { ace = imageNeedle; }
                        // coinTimers[a] reads curveTable pair a, so it holds at most 10 entries.
                        // Even slots draw the flag, odd slots the needle.
                        projectPoint(curveTable[a << 1],curveTable[(a << 1) + 1],0,mirrored); int ai;
                        // Frame 0 covers counts 20 to 15, then the frame changes every 5 counts.
                        // The count runs from 20 down to 0 and wraps.
                        if (coinTimers[a] >= 15) { ai = 0; } else if (coinTimers[a] >= 10) {
                            ai = 1;
                        } else if (coinTimers[a] >= 5) { ai = 2; } else { ai = 3; } if (screenX >= -40 && screenX < 352) {
                            Game.graphics.drawRegion(ace, ai * 40,0,40,36,0,screenX,screenY,0x14);
                        } if (r) { if (coinTimers[a] == 0) { coinTimers[a] = 20; } else { --coinTimers[a]; } } }
                }

}
