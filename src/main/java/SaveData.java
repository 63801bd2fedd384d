/*
 * Holds the live level state and draws the playfield: a static tile map, sprite sheets and
 * offscreen buffer shared by all instances, plus per-instance scroll, unit and item state.
 * loadTiles must run first, because drawing reads its static sheets and buffer. The constructor
 * picks the tile set from the game mode, then resetState loads the level for the current round,
 * builds the bordered tile map, spawn list, arrow list and portal pairs, and calls setupUnits to
 * create the snake units and centre the view. Each frame, renderFrame redraws arrow cells, paints
 * the units, plays the marker animation and places or moves pickups, and applyAction scores what a
 * unit collects. With offscreenRender set, the map is drawn once into a buffer that units paint
 * onto, and that buffer is then copied to the screen at the negative scroll offset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the live level state: the tile map, scroll position, active
 * snake units, level loading, and the drawing of the playfield.
 */
public class SaveData {
    /**
     * Floor sheet used for the two-by-two checker under each cell; drawBackground and resetState
     * set it, and resetState picks backgroundTiles in mode 4 and floorTiles otherwise.
     */
    public static SpriteImage currentTiles2 = null;
    public static SpriteImage backgroundTiles = null;
    public static SpriteImage floorTiles = null;
    public static SpriteImage blockTiles = null;
    public static SpriteImage defaultTiles = null;
    /**
     * Same image as defaultTiles with the palette entries in paletteColors swapped; used in mode
     * 4, and any comparison of currentTiles against it switches off arrows and portals.
     */
    public static SpriteImage classicTiles = null;
    public static SpriteImage markerTiles = null;
    public static SpriteImage dirTiles = null;
    public static Image offscreenImage = null;
    public static Graphics offscreenGraphics = null;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Number of 16 px frames across the items sheet; frame tileVariants - 1 is the bonus item that
     * renderFrame places at trailX/trailY.
     */
    public static int tileVariants = 0;
    /**
     * Indexed [y][x]. Values seen here: -1 empty, 0 to 31 item frames of blockTiles, 32 border, 40
     * to 43 arrow cells, 50 and up portal cells whose partners share the value, 90 wall.
     */
    public static byte[][] tileMap = null;
    public GameWorld game = null;
    /**
     * frameTime at which the regular item was last placed; renderFrame moves it once more than
     * 20000 ms have passed.
     */
    private long lastMoveTime = 0L;
    /**
     * Maps "x:y" of each portal cell to "x:y" of the other cell with the same tile value; filled
     * by loadLevel and read by findPortal.
     */
    public Hashtable portalMap = null;
    public ImageBank activeUnit;
    public Vector units = new Vector();
    /**
     * Coordinates of the arrow cells; renderFrame redraws these cells every frame so their
     * animation advances.
     */
    public short[][] spawnTiles = null;
    private static int lastRandom = -1;
    private static Random random = new Random();
    /**
     * Single-entry cache for findPortal; cachedPos is the same array on every hit, so a caller
     * that keeps it sees it overwritten by the next lookup of a different cell.
     */
    public int cacheX = -1;
    public int cacheY = -1;
    public int[] cachedPos = new int[2];
    /**
     * Colour-scheme slots, player first and rival second; setupUnits writes into this array, so
     * its values carry over between levels.
     */
    public static final int[] startState = {1, 0};
    /**
     * Set when a bonus is taken during tutorial step 5; renderFrame moves to screen state 17 once
     * 4000 ms have passed since then.
     */
    public long lastSpecialTime = 0L;
    /**
     * Scratch list shared by findFreeCells (holding "x:y" strings) and findOpenSpot (holding
     * direction indices as Shorts); each method clears it before use.
     */
    private Vector usedKeys = new Vector();
    public int maxScrollX = 0;
    public int maxScrollY = 0;
    /**
     * The one array takeSpawnPoint returns on every call, so each result must be read before the
     * next call.
     */
    public int[] spawnPos = new int[2];
    /**
     * Flat list of spawn cells as alternating x and y Shorts, filled from cell code 5 of the level
     * file.
     */
    private Vector spawnList = new Vector();
    public static int lastIndex = -1;
    public boolean clipEnabled = false;
    public static int round = 0;
    public static boolean busy = false;
    public static int defaultZoom = 15;
    public static int startLevel = 1;
    public static int variant = 0;
    /**
     * Smooth-scroll state for beginScroll and stepScroll; stepX and stepY are per-call deltas in
     * 8.8 fixed point.
     */
    public boolean scrolling = false;
    private int startTick = 0;
    private int stepsLeft = 0;
    private int stepX = 0;
    private int stepY = 0;
    /**
     * Two entries per arrow index: the first is the dirTiles frame, the second the base
     * currentTiles frame used when dirTiles is absent.
     */
    public static final byte[] dirFrames = {0, 5, 1, 12, 2, 14, 3, 16};
    /**
     * Row 0 lists the colours that loadTiles replaces, and row 1 gives each one's replacement at
     * the same position.
     */
    public static final int[][] paletteColors = {{12370893, 6712439, 8094352, 9455892, 10989242, 9541798}, {16579708, 8158268, 12368988, 3947548, 3947548, 8158268}};
    public int minScrollY = 0;
    public boolean clampScroll = true;
    /**
     * Chooses between drawing into the offscreen buffer and redrawing the map straight to the
     * screen every frame.
     */
    public static boolean offscreenRender = true;
    /**
     * Cell and frame of a short animation drawn by renderFrame; markerX of -1 means none, and it
     * clears itself after frame 3.
     */
    public static int markerX = -1;
    public static int markerY = -1;
    public static int markerFrame = 0;
    /**
     * True when the regular item has been taken and a new one must be placed; applyAction sets it
     * for every item except 8.
     */
    public boolean dirty = true;
    /**
     * Cell of the placed regular item, emptied and redrawn when the item is moved because of the
     * timeout.
     */
    public int lastX = 0;
    public int lastY = 0;
    public SpriteImage currentTiles;
    /**
     * Cell of the bonus item; a 0 in either coordinate means no bonus is on the map, which is safe
     * because row 0 and column 0 are border.
     */
    public int trailX = 0;
    public int trailY = 0;
    /**
     * Stays -1 until drawScrollBar runs; while it is negative, drawFooter also redraws the top and
     * bottom bands.
     */
    public int scrollPos = -1;

    /** Clears what a finished game leaves in statics, so the next game starts clean. */
    public static void reset() {
        ImageBank.crashedSnake = null;
        round = 0;
        // Repaints the offscreen buffer with the plain floor so the next level's map is drawn onto
        // a clean image; it needs the buffer that loadTiles creates.
        drawBackground();
    }

    public SaveData(GameWorld gameWorld) {
        this.game = gameWorld;
        // currentTiles must be chosen before resetState, because loadLevel and drawCell compare it
        // with classicTiles to decide whether arrows and portals exist.
        if (gameWorld.mode == 4) {
            this.currentTiles = classicTiles;
            System.out.println("Setting classic mode");
        } else {
            this.currentTiles = defaultTiles;
        }
        resetState();
    }

    /**
     * Awards score for the item the unit picked up and handles the
     * random bonus effect of item 8. Returns 0 for that bonus item,
     * 3 otherwise.
     */
    public int applyAction(ImageBank unit, int item) {
        // result stays 3 unless the bonus case sets it to 0.
        int points = 0;
        int result = 3;
        this.dirty = true;
        switch (item) {
            case 0:
            case 1:
                points = 100;
                break;
            case 2:
            case 3:
                points = 500;
                break;
            case 4:
            case 5:
                points = 2000;
                break;
            case 6:
            case 7:
                points = 1000;
                break;
            // The bonus leaves dirty false so the regular item stays where it is, and clearing
            // trailX/trailY lets renderFrame place a new bonus.
            case 8:
                result = 0;
                this.dirty = false;
                this.game.lastActionTime = GameEngine.frameTime;
                this.game.spawnPending = true;
                this.game.spawnReady = true;
                this.trailX = 0;
                this.trailY = 0;
                // randomInt excludes its upper bound, so this yields 0, 1 or 2 and picks one of
                // the three effects.
                switch (randomInt(0, 3)) {
                    case 0:
                        unit.skipNext = true;
                        this.game.pendingSpawn = 1;
                        break;
                    case 1:
                        points = 5000;
                        this.game.pendingSpawn = 2;
                        break;
                    case 2:
                        this.game.specialActive = true;
                        this.game.specialTime = GameEngine.frameTime;
                        this.game.pendingSpawn = 0;
                        // In mode 0 the active unit shows spriteCache[4] for the special effect,
                        // and its own sprite is kept in spareSprite.
                        if (this.game.mode == 0) {
                            this.activeUnit.spareSprite = this.activeUnit.sprite;
                            this.activeUnit.sprite = ImageBank.spriteCache[4];
                            this.activeUnit.dirty = true;
                            break;
                        }
                        break;
                }
                if (GameEngine.tutorialActive && GameEngine.instance.tutorialStep == 5) {
                    this.lastSpecialTime = GameEngine.frameTime;
                    break;
                }
                break;
        }
        this.game.score += points;
        // In mode 2 each pickup costs a life from the side that took it. For example, with
        // playerLives 0 the player taking an item gives -1, which is clamped to 0 and switches to
        // screen state 4.
        if (this.game.mode == 2) {
            if (unit.equals(this.activeUnit)) {
                this.game.playerLives--;
                if (this.game.playerLives < 0) {
                    this.game.playerLives = 0;
                    GameEngine.screenState = 4;
                    GameEngine.stateTimer = 0;
                }
            } else {
                this.game.enemyLives--;
                if (this.game.enemyLives < 0) {
                    this.game.enemyLives = 0;
                    GameEngine.screenState = 4;
                    GameEngine.stateTimer = 0;
                }
            }
        }
        // In tutorial step 2 any pickup moves the tutorial on to screen state 17.
        if (GameEngine.tutorialActive && GameEngine.instance.tutorialStep == 2) {
            GameEngine.stateTimer = 0;
            GameEngine.screenState = 17;
        }
        return result;
    }

    /**
     * Each sprite sheet is loaded only while its field is still null, but the offscreen buffer is
     * created again on every call.
     */
    public static void loadTiles() {
        try {
            if (floorTiles == null) {
                floorTiles = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_BG01), 16, 16, 0);
            }
            if (backgroundTiles == null) {
                backgroundTiles = new SpriteImage("/bg03.png", 16, 16, 0);
            }
            if (blockTiles == null) {
                blockTiles = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_ITEMS), 16, 16, 0);
                // Frames per row of the items sheet; a 128 px wide sheet with 16 px frames gives
                // 8.
                tileVariants = blockTiles.imageWidth / blockTiles.frameWidth;
                markerTiles = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_TILES), 16, 16, 0);
            }
            if (defaultTiles == null) {
                defaultTiles = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_BG02), 16, 16, 0);
                // The classic sheet comes from a second decode of the same PNG: palette colours
                // are swapped in place, and the PLTE chunk checksum is rewritten before the image
                // is built.
                PngImage pngImage = new PngImage(GameMidlet.markResourceLoaded(GameMidlet.RES_BG02));
                for (int i = 0; i < paletteColors[0].length; i++) {
                    pngImage.replacePaletteColor(paletteColors[0][i], paletteColors[1][i]);
                }
                pngImage.writeChunkCrc("PLTE");
                classicTiles = new SpriteImage(pngImage.toImage(), 16, 16, 0);
            }
            // Without offscreen rendering only a 32 by 32 buffer is made; with it the buffer is
            // 240 by 240 and holds the whole map drawing.
            if (!offscreenRender) {
                offscreenImage = Image.createImage(32, 32);
            } else {
                offscreenImage = Image.createImage(240, 240);
            }
            offscreenGraphics = offscreenImage.getGraphics();
            drawBackground();
            if (dirTiles == null) {
                // The arrow sheet is optional; when its image does not load, dirTiles is null and
                // drawCell falls back to currentTiles frames.
                dirTiles = new SpriteImage("/dir.png", 4, 4, 1);
                if (dirTiles.image == null) {
                    dirTiles = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders the checkered background into the offscreen buffer.
     */
    public static void drawBackground() {
        currentTiles2 = floorTiles;
        // The loops run to and including the width and height, so one extra tile past each edge is
        // covered. The frame comes from column and row parity, for example (16, 0) uses frame (1,
        // 0).
        for (int y = 0; y <= offscreenImage.getHeight(); y += 16) {
            int row = (y / 16) % 2;
            for (int x = 0; x <= offscreenImage.getWidth(); x += 16) {
                currentTiles2.drawFrame(offscreenGraphics, x, y, (x / 16) % 2, row, 0, false, false);
            }
        }
    }

    /**
     * Scans the map for cells holding the given tile value, skipping
     * the listed coordinates. Used to find the matching portal cell.
     */
    private int[][] findFreeCells(byte tile, int[][] skipCells, int count) {
        // Cells are keyed as "x:y" strings so skipped cells can be matched with contains.
        int found = 0;
        this.usedKeys.removeAllElements();
        for (int i = 0; i < skipCells.length; i++) {
            usedKeys.addElement(new StringBuffer().append(skipCells[i][0]).append(":").append(skipCells[i][1]).toString());
        }
        // At most count cells are returned, and a count of zero or less still gets one slot; slots
        // with no match stay at {0, 0}.
        int[][] cells = new int[count <= 0 ? 1 : count][2];
        for (int y = 0; y < GameMidlet.mapHeight; y++) {
            for (int x = 0; x < GameMidlet.mapWidth; x++) {
                // Scans rows top to bottom and left to right. For example, a portal value 53 at
                // (3,4), skipped as itself, pairs with the first other 53 found in that order.
                if (tileMap[y][x] == tile && !usedKeys.contains(new StringBuffer().append(x).append(":").append(y).toString())) {
                    cells[found][0] = x;
                    cells[found][1] = y;
                    found++;
                    if (found == cells.length) {
                        return cells;
                    }
                }
            }
        }
        return cells;
    }

    public int[] takeSpawnPoint() {
        Short y = null;
        Short x = null;
        try {
            // For six entries (three points) this gives randomInt(0, 3) in 0..2, doubled to 0, 2
            // or 4, so the index always lands on an x entry.
            int index = randomInt(0, spawnList.size() >> 1) << 1; // an empty list throws: the fallback below
            x = (Short) spawnList.elementAt(index);
            this.spawnPos[0] = x.shortValue();
            y = (Short) spawnList.elementAt(index + 1);
            this.spawnPos[1] = y.shortValue();
            if (x != null) {
                // Both removals use the same index because removing x shifts y down into its
                // place; a point taken here is not handed out again this level.
                this.spawnList.removeElementAt(index);
            }
            if (y != null) {
                this.spawnList.removeElementAt(index);
            }
            return this.spawnPos;
        } catch (Exception unused) {
            this.spawnPos[0] = 1;
            this.spawnPos[1] = 1;
            return this.spawnPos;
        }
    }

    /**
     * For each direction, cells at steps 0 to 5 from (x, y) must lie inside the border and be
     * empty. A random qualifying direction is chosen, and the cell two steps along is returned
     * with the direction index.
     */
    public int[] findOpenSpot(int x, int y) {
        this.usedKeys.removeAllElements();
        for (int d = 0; d < ImageBank.directionDeltas.length; d++) {
            byte dx = ImageBank.directionDeltas[d][0];
            byte dy = ImageBank.directionDeltas[d][1];
            boolean open = true;
            for (int step = 0; step <= 5; step++) {
                int cellX = x + (dx * step);
                int cellY = y + (dy * step);
                if (cellX <= 0 || cellY <= 0 || cellX >= GameMidlet.mapWidth - 1 || cellY >= GameMidlet.mapHeight - 1 || tileMap[cellY][cellX] != -1) {
                    open = false;
                }
            }
            if (open) {
                usedKeys.addElement(new Short((short) d));
            }
        }
        // With no open direction, another spawn point is taken and the search starts again from
        // there.
        if (usedKeys.size() == 0) {
            int[] spawn = takeSpawnPoint();
            return findOpenSpot(spawn[0], spawn[1]);
        }
        short dir = ((Short) usedKeys.elementAt(randomInt(0, usedKeys.size()))).shortValue();
        // For example, from (5,5) with delta (1,0), cells (5,5) to (10,5) were checked and {7, 5,
        // d} is returned.
        return new int[]{x + (2 * ImageBank.directionDeltas[dir][0]), y + (2 * ImageBank.directionDeltas[dir][1]), dir};
    }

    /**
     * Fills the tile map from a level file, layering walls, arrow tiles,
     * spawn points and portals inside an edge border.
     */
    public byte[][] loadLevel(int level) {
        // Level file layout: width and height ints, width times height cell bytes, a count of
        // record types with the short count of each, then the objects as a type byte followed by
        // that many shorts.
        String path;
        if (GameEngine.tutorialActive) {
            round = 0;
        }
        try {
            if (level == 0) {
                level = 1;
            }
            if (!GameEngine.tutorialActive) {
                path = new StringBuffer().append("/").append(level).append(".lvl").toString();
            } else {
                path = "/tutorial.lvl";
            }
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(path)));
            // Two is added to each size for a one-cell border of value 32, so file cells land at
            // 1..size.
            int width = dataInputStream.readInt() + 2;
            int height = dataInputStream.readInt() + 2;
            GameMidlet.mapWidth = width;
            GameMidlet.mapHeight = height;
            tileMap = new byte[height][width];
            this.spawnList = new Vector();
            // x is the outer loop, so cell bytes are read column by column, each column top to
            // bottom.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (y <= 0 || x <= 0 || x >= width - 1 || y >= height - 1) {
                        tileMap[y][x] = (byte) 32;
                    } else {
                        byte cell = dataInputStream.readByte();
                        // Code 0 becomes a wall (90) except in mode 4. Codes 1 to 4 become arrow
                        // values 40 to 43 only in modes 0 and 3 with non-classic tiles. Every
                        // other code is empty.
                        switch (cell) {
                            case 0:
                                if (this.game.mode != 4) {
                                    tileMap[y][x] = 90;
                                    break;
                                } else {
                                    tileMap[y][x] = -1;
                                    break;
                                }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (this.currentTiles != classicTiles) {
                                    if (this.game.mode != 0 && this.game.mode != 3) {
                                        tileMap[y][x] = -1;
                                        break;
                                    } else {
                                        tileMap[y][x] = (byte) (40 + (cell - 1));
                                        break;
                                    }
                                } else {
                                    tileMap[y][x] = -1;
                                    break;
                                }
                            // A spawn cell records its position and then falls through to default,
                            // so the cell itself stays empty.
                            case 5:
                                this.spawnList.addElement(new Short((short) x));
                                this.spawnList.addElement(new Short((short) y));
                            default:
                                tileMap[y][x] = -1;
                                break;
                        }
                    }
                }
            }
            int typeCount = dataInputStream.readInt();
            int[] recordLengths = new int[typeCount];
            for (int t = 0; t < typeCount; t++) {
                recordLengths[t] = dataInputStream.readInt();
            }
            int objectCount = dataInputStream.readInt();
            for (int n = 0; n < objectCount; n++) {
                byte type = dataInputStream.readByte();
                short[] record = new short[recordLengths[type]];
                for (int k = 0; k < recordLengths[type]; k++) {
                    record[k] = dataInputStream.readShort();
                }
                if (this.currentTiles != classicTiles && type == 0 && (this.game.mode == 0 || this.game.mode == 3)) {
                    // Object coordinates are in 12-unit steps and get +1 for the border. For
                    // example record = {24, 36, 3} sets tileMap[4][3] to 53.
                    tileMap[(record[1] / 12) + 1][(record[0] / 12) + 1] = (byte) (50 + record[2]);
                }
            }
            dataInputStream.close();
            // Portals are paired only after the whole map is filled, so findFreeCells can see both
            // ends.
            this.portalMap = new Hashtable();
            Vector gates = new Vector();
            for (int y = 0; y < GameMidlet.mapHeight; y++) {
                for (int x = 0; x < GameMidlet.mapWidth; x++) {
                    // Integer division groups 40 to 49 and 50 to 59; -1, 32 and 90 map to 0, 30
                    // and 90 and match neither case.
                    switch ((tileMap[y][x] / 10) * 10) {
                        case 40:
                            if (this.currentTiles != classicTiles) {
                                gates.addElement(new Short((short) x));
                                gates.addElement(new Short((short) y));
                                break;
                            } else {
                                break;
                            }
                        case 50:
                            if (this.currentTiles != classicTiles) {
                                int[][] pair = findFreeCells(tileMap[y][x], new int[][]{{x, y}}, 1);
                                this.portalMap.put(new StringBuffer().append(x).append(":").append(y).toString(), new StringBuffer().append(pair[0][0]).append(":").append(pair[0][1]).toString());
                                break;
                            } else {
                                break;
                            }
                    }
                }
            }
            // Gate coordinates are copied as pairs into spawnTiles, which renderFrame redraws each
            // frame.
            if (this.currentTiles != classicTiles) {
                int size = gates.size();
                this.spawnTiles = new short[size / 2][2];
                for (int k = 0; k < size; k += 2) {
                    this.spawnTiles[k / 2][0] = ((Short) gates.elementAt(k)).shortValue();
                    this.spawnTiles[k / 2][1] = ((Short) gates.elementAt(k + 1)).shortValue();
                }
            }
        } catch (Exception unused) {
        }
        // Callers use the static tileMap that was filled above, not this return value.
        return null;
    }

    private void resetState() {
        try {
            this.game.specialActive = false;
            this.game.specialTime = 0L;
            // A pendingSpawn of -1 means no bonus effect is pending at the start of a level.
            this.game.pendingSpawn = -1;
            markerX = -1;
            markerFrame = 0;
            if (this.game.mode == 4) {
                currentTiles2 = backgroundTiles;
            } else {
                currentTiles2 = floorTiles;
            }
            // The level number comes from roundLevels at index round. In the tutorial its own
            // level is loaded instead.
            loadLevel(GameEngine.tutorialActive ? 0 : (int) this.game.roundLevels[round]);
            // Units are created only after loadLevel has filled spawnList and tileMap, because
            // setupUnits draws spawn points and checks for empty cells.
            setupUnits(startState);
            this.clipEnabled = true;
        } catch (Exception e) {
        }
    }

    /**
     * schemes is written in place. Called from resetState with the static startState, so those values
     * persist between levels.
     */
    public void setupUnits(int[] schemes) {
        this.units.removeAllElements();
        // Slot 0 takes the player's chosen scheme, and mode 4 forces scheme 2.
        schemes[0] = GameEngine.colorScheme;
        if (this.game.mode == 4) {
            schemes[0] = 2;
        }
        int[] start = null;
        int[] spawn = null;
        ImageBank player = null;
        // Outside mode 4 the player starts at an open cell near a random spawn point and faces the
        // direction findOpenSpot picked; mode 4 uses a fixed cell left of centre with direction 1.
        if (this.game.mode != 4) {
            spawn = takeSpawnPoint();
            start = findOpenSpot(spawn[0], spawn[1]);
            player = createUnit(start[0], start[1], schemes[0], false, start[2]);
        } else {
            player = createUnit((GameMidlet.mapWidth / 2) - 2, GameMidlet.mapHeight / 2, 2, false, 1);
        }
        this.activeUnit = player;
        switch (this.game.mode) {
            case 0:
                // Mode 0 loads sprite 4 before the player's own scheme, so the player ends on its
                // own colours.
                player.loadSprite(4);
                player.loadSprite(schemes[0]);
                break;
            case 1:
                this.activeUnit.setFlag(0, true);
                int[] versusSpawn = takeSpawnPoint();
                int[] versusStart = findOpenSpot(versusSpawn[0], versusSpawn[1]);
                ImageBank rival = createUnit(versusStart[0], versusStart[1], 0, true, versusStart[2]);
                // Records the second unit's colour scheme for applyHeadColors.
                schemes[1] = rival.colorScheme;
                rival.setFlag(0, true);
                break;
            case 2:
                int[] battleSpawn = takeSpawnPoint();
                int[] battleStart = findOpenSpot(battleSpawn[0], battleSpawn[1]);
                schemes[1] = createUnit(battleStart[0], battleStart[1], 0, true, battleStart[2]).colorScheme;
                break;
            case 4:
                // Rebinding only affects the array passed to applyHeadColors below; the caller's
                // array keeps its values.
                schemes = new int[]{2};
                break;
        }
        // Largest scroll values that still fill the screen; for example, a 30-cell-wide map on a
        // 240 px screen gives 480 - 240 = 240, and the vertical limit adds the status bar height.
        this.maxScrollX = (GameMidlet.mapWidth * 16) - GameEngine.screenWidth;
        this.maxScrollY = ((GameMidlet.mapHeight * 16) - GameEngine.screenHeight) + GameWorld.statusBar.imageHeight;
        GameWorld.applyHeadColors(schemes);
        redrawOffscreen();
        // Centres the view on the player, and setScroll clamps it to the map. This runs after
        // redrawOffscreen, which leaves the scroll at 0 in offscreen mode.
        setScroll((this.activeUnit.tileX * 16) - (GameEngine.screenWidth >> 1), (this.activeUnit.tileY * 16) - (GameEngine.screenHeight >> 1));
    }

    /**
     * The unit is added to units before its sprite loads; a player unit becomes activeUnit, and a
     * computer unit gets a random scheme from 0 to colorTable.length - 2, replacing the one passed
     * in.
     */
    public ImageBank createUnit(int x, int y, int scheme, boolean computer, int direction) {
        ImageBank unit = new ImageBank(this, x, y, direction);
        this.units.addElement(unit);
        unit.setPathing(computer);
        if (computer) {
            scheme = randomInt(0, ImageBank.colorTable.length - 1);
        } else {
            this.activeUnit = unit;
        }
        unit.loadSprite(scheme);
        return unit;
    }

    /**
     * Returns the partner cell of a portal at (x, y), or null when the cell is not in portalMap.
     */
    public int[] findPortal(int x, int y) {
        if (this.cacheX == x && this.cacheY == y) {
            return this.cachedPos;
        }
        String target = (String) this.portalMap.get(new StringBuffer().append(x).append(":").append(y).toString());
        if (target != null) {
            // Splits the stored "x:y" at the colon into the two coordinates.
            this.cachedPos[0] = Integer.parseInt(target.substring(0, target.indexOf(":")));
            this.cachedPos[1] = Integer.parseInt(target.substring(target.indexOf(":") + 1));
            this.cacheX = x;
            this.cacheY = y;
            return this.cachedPos;
        }
        return null;
    }

    public void draw(Graphics graphics, Object obj) {
        renderFrame(graphics, obj, false);
    }

    public static final int randomInt(int min, int max) {
        int value;
        while (true) {
            value = Math.abs(random.nextInt());
            if (value != lastRandom) {
                break;
            }
            lastRandom = value;
        }
        // The result lies in min..max-1. When max equals min the modulo divides by zero and throws
        // ArithmeticException, which takeSpawnPoint catches.
        return (value % (max - min)) + min;
    }

    /**
     * Draws one map cell: the floor, then the tile on top of it.
     * With coordMode 1, x and y are tile indices; otherwise they are
     * pixel coordinates.
     */
    public final void drawCell(Graphics g, Object obj, int x, int y, int coordMode) {
        // In offscreen mode the cell is drawn in map coordinates, so the scroll is zeroed for the
        // call and set back through setScroll at the end.
        int szx = scrollX; int szy = scrollY;
        int sx0 = szx; 
        int sy0 = szy;
        
        if (offscreenRender) {
            szx = 0; 
            szy = 0;
            scrollX = 0;
            scrollY = 0;
        }
        
        if (!offscreenRender) {
            int w = GameEngine.screenWidth;
            int h = GameEngine.screenHeight;
            h -= GameWorld.statusBar.imageHeight;
            
            g.setClip(0, 0, w, h);
        }
        
        try {
            int drawX, drawY, tx, ty;
            if (coordMode == 1) {
                drawX = x * 16 - szx;
                drawY = y * 16 - szy;
                tx = x;
                ty = y;
            } else {
                drawX = x - szx;
                drawY = y - szy;
                tx = x / 16;
                ty = y / 16;
            }
            SpriteImage currentSprite  = null;
            // Base border frame; with the neighbour flags below, the top-left corner keeps 2 -
            // variant, the top-right adds 5, the bottom-left adds 7 and the bottom-right adds 6.
            int frameTileY            = 2 - variant;
            int animationTileX        = 0;
            
            currentSprite  = currentTiles;
            if (offscreenRender || SpriteImage.isVisible(drawX, drawY, 16, 16)) {
                byte tileType = tileMap[ty][tx];
                if (tileType == 32) {  // border
                    boolean leftEmpty  = false;
                    boolean rightEmpty = false;
                    boolean aboveEmpty  = false;
                    boolean belowEmpty  = false;

                    // Each flag is true when that neighbour is also a border cell (32).
                    if (tx > 0 && tileMap[ty][tx - 1] == 32) { leftEmpty = true; }
                    if (ty > 0 && tileMap[ty - 1][tx] == 32) { aboveEmpty = true; }
                    if (ty < tileMap.length - 1 && tileMap[ty + 1][tx] == 32) { belowEmpty = true; }
                    if (tx < tileMap[0].length - 1 && tileMap[ty][tx + 1] == 32) { rightEmpty = true; }

                    if (aboveEmpty && rightEmpty) { frameTileY += 7; }
                    else if (leftEmpty && belowEmpty) { frameTileY += 5; }
                    else if (leftEmpty && aboveEmpty) { frameTileY += 6; }
                    else if (leftEmpty && rightEmpty) {
                        frameTileY = 3;
                        if (ty != 0) { frameTileY += 7 - SaveData.variant; }
                    } else if (belowEmpty && aboveEmpty) {
                        frameTileY = 4;
                        if (tx == 0) { frameTileY += 7 - SaveData.variant; }
                    }

                    // Execution continues to the floor draw below, which then draws the same
                    // border frame again on top of the floor.
                    currentTiles.drawFrame(g, drawX, drawY, frameTileY, animationTileX, 0, false, !offscreenRender);
                } else if (tileType > -1 && tileType < 32 && tileType != -1) {
                    currentSprite = blockTiles;
                    blockTiles.drawFrame(g, drawX, drawY, tileType, 0, 0, false, !offscreenRender);
                } else if ((tileType / 10) * 10 == 40 && currentTiles != classicTiles) {
                    int index = tileType % 40;
                    frameTileY    = dirFrames[(index << 1) + 1] + (game.animTick / 10) % 2;
                    animationTileX   = 0;

                    if (dirTiles != null) {
                        currentSprite = dirTiles;
                        frameTileY = dirFrames[index << 1];
                        animationTileX = (game.animTick / 6) % 4;
                    }
                } else if (tileType == 90) {
                    frameTileY    = 1;
                    animationTileX   = 0;
                } else if ((tileType / 10) * 10 == 50 && currentTiles != classicTiles) {
                    frameTileY    = 0;
                    animationTileX   = 0;
                } else {
                    currentSprite = null;  // empty cell — draw floor only
                }
                // Floor first, chosen by cell parity to form the checker, then the cell's tile
                // over it.
                currentTiles2.drawFrame(g, drawX, drawY, tx % 2, ty % 2, 0, false, !offscreenRender);
                if (currentSprite != null) {
                    currentSprite.drawFrame(g, drawX, drawY, frameTileY, animationTileX, 0, false, !offscreenRender);
                }
            }
            if (offscreenRender) {
                setScroll(sx0, sy0);
            }
        } catch (Exception e) {
        }
    }


    public void drawMap(Graphics graphics, Object obj) {
        // Offsetting by scroll modulo 32 keeps the background pattern aligned.
        if (offscreenRender) {
            // The background pattern repeats every 32 px (two 16 px tiles), so offsetting by
            // scroll modulo 32 keeps it aligned.
            graphics.drawImage(offscreenImage, -this.scrollX % 32, -this.scrollY % 32, Graphics.TOP | Graphics.LEFT);
        }

        // Direct drawing starts at the first tile on screen; offscreen drawing covers the whole
        // map from the origin.
        int firstCol = 0;
        int firstRow = 0;
        if (!offscreenRender) {
            firstCol = this.scrollX / 16;
            firstRow = this.scrollY / 16;
        }
        // The scroll is not restored here, so after an offscreen redraw it reads 0 until setScroll
        // is called again.
        if (offscreenRender) {
            this.scrollX = 0;
            this.scrollY = 0;
        }
        
        // rowY and cellX track pixel positions only so that direct drawing can stop past the
        // screen edge.
        int rowY = -this.scrollY % 16;
        
        for (int row = firstRow; row < tileMap.length; row++) {
            if (!offscreenRender && rowY > GameEngine.screenHeight) {
                break;
            }
            
            int cellX = -this.scrollX % 16;
            for (int col = firstCol; col < tileMap[0].length; col++) {

                if (!offscreenRender && cellX > GameEngine.screenWidth) {
                    break;
                }
                
                drawCell(graphics, obj, col, row, 1);
                cellX += 16;
            }
            rowY += 16;
        }
    }

    public void setScroll(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
        // x is held within 0..maxScrollX and y within minScrollY..maxScrollY. The upper limits are
        // applied last, so a map smaller than the screen (say maxScrollX -16) ends at -16.
        if (this.clampScroll) {
            if (x < 0) {
                this.scrollX = 0;
            }
            if (y < this.minScrollY) {
                this.scrollY = this.minScrollY;
            }
            if (this.scrollX > this.maxScrollX) {
                this.scrollX = this.maxScrollX;
            }
            if (this.scrollY > this.maxScrollY) {
                this.scrollY = this.maxScrollY;
            }
        }
    }

    /**
     * Starts only if no scroll is running, while scrollTo restarts one that is.
     */
    public final void animateScrollTo(int x, int y, int steps) {
        beginScroll(x, y, steps, true);
    }

    public final void scrollTo(int x, int y, int steps) {
        beginScroll(x, y, steps, false);
    }

    public final void beginScroll(int x, int y, int steps, boolean unlessScrolling) {
        if ((unlessScrolling && !this.scrolling) || !unlessScrolling) {
            this.startTick = GameEngine.tick;
            // The distance is spread over steps calls in 8.8 fixed point; for example, 100 px in
            // 10 steps gives 25600 / 10 = 2560, which is 10 px per call. steps must not be 0.
            this.stepX = ((x - this.scrollX) << 8) / steps;
            this.stepY = ((y - this.scrollY) << 8) / steps;
            this.stepsLeft = steps;
            this.scrolling = true;
        }
    }

    public void stepScroll() {
        if (this.scrolling) {
            // The scroll holds whole pixels, so the fraction of each step is dropped; a step of
            // 384 (1.5 px) moves 1 px per call.
            setScroll(((this.scrollX << 8) + this.stepX) >> 8, ((this.scrollY << 8) + this.stepY) >> 8);
            this.stepsLeft--;
            // The flag clears only once stepsLeft drops below zero, so a run of 10 steps takes 11
            // calls.
            if (this.stepsLeft < 0) {
                this.scrolling = false;
            }
        }
    }

    /**
     * Creates the buffer if it is missing, then draws the whole map into it; units are painted
     * onto it later by renderFrame.
     */
    public void redrawOffscreen() {
        if (offscreenImage == null && offscreenRender) {
            offscreenImage = Image.createImage(240, 240);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        if (offscreenRender) {
            drawMap(offscreenGraphics, null);
        }
    }

    public void renderFrame(Graphics g, Object obj, boolean z) {
        if (GameWorld.statusBarShown) {
            // Map drawing is shifted below the status bar; the shift is undone at the end and on
            // the early return.
            g.translate(0, GameWorld.statusBar.imageHeight);
        }
        // In tutorial step 5, once 4000 ms have passed since the bonus was taken, the frame is
        // skipped and the tutorial moves to state 17.
        if (GameEngine.tutorialActive && GameEngine.instance.tutorialStep == 5 && GameEngine.frameTime - this.lastSpecialTime > 4000L && this.lastSpecialTime != 0) {
            GameEngine.screenState = 17;
            if (GameWorld.statusBarShown) {
                g.translate(0, -GameWorld.statusBar.imageHeight);
                return;
            }
            return;
        }
        
        int clipH = GameEngine.screenHeight - GameWorld.statusBar.imageHeight;
        try {
            if (clipEnabled) {
                g.setClip(0, 0, GameEngine.screenWidth, clipH);
            }
            // Without the buffer the map is redrawn to the screen every frame.
            if (!offscreenRender) {
                drawMap(g, obj);
                game.needsRedraw = true;
            }
            Graphics target = g;
            if (offscreenRender) {
                target = offscreenGraphics;
            }
            if (spawnTiles != null) {
                for (int i = 0; i < spawnTiles.length; i++) {
                    drawCell(target, null, spawnTiles[i][0], spawnTiles[i][1], 1);
                }
            }

            int snakeCount = units.size();
            boolean repaintAll = false;
            boolean atBounds = false;
            if (ImageBank.repaintAll) {
                repaintAll = true;
            }
            // Units paint in list order unless a unit other than the player has crashed. In that
            // case they paint in reverse, so units[0], the first unit setupUnits creates, is
            // painted last.
            if (ImageBank.crashedSnake == null || ImageBank.crashedSnake == activeUnit) {
                for (int j = 0; j < snakeCount; j++) {
                    ImageBank snake = (ImageBank) units.elementAt(j);
                    if (repaintAll) {
                        snake.dirty = true;
                        if (j > 0 && !atBounds) {
                            j = 0;
                            snake = (ImageBank) units.elementAt(j);
                            atBounds = true;
                        }
                    }
                    snake.paint(target, obj, scrollX, scrollY);
                }
            } else {
                for (int j = snakeCount - 1; j >= 0; j--) {
                    ImageBank snake = (ImageBank) units.elementAt(j);
                    if (repaintAll) {
                        snake.dirty = true;
                        if (j > 0 && !atBounds) {
                            j = 0;
                            snake = (ImageBank) units.elementAt(j);
                            atBounds = true;
                        }
                    }
                    snake.paint(target, obj, scrollX, scrollY);
                }
            }
            ImageBank.repaintAll = false;
            // The buffer now holds the map and units and is copied at the negative scroll offset,
            // clipped above the status bar.
            if (offscreenRender) {
                g.setClip(0, 0, GameEngine.screenWidth, clipH);
                g.drawImage(offscreenImage, -scrollX, -scrollY, Graphics.LEFT | Graphics.TOP);
            }
            if (game.mode != 4) {
                // The marker advances one frame every third tick and is cleared once frame 4 is
                // reached.
                if (markerX != -1 && markerFrame < 4) {
                    markerTiles.drawTile(g, (markerX * 16) - scrollX, (markerY * 16) - scrollY, markerFrame, 0, 0, false);
                    if (GameEngine.tick % 3 == 0) {
                        markerFrame++;
                    }
                } else {
                    markerX = -1;
                    markerFrame = 0;
                }
            }
            // Items are placed only in screen state 1 and never in mode 1.
            if (GameEngine.screenState == 1) {
                if (game.mode != 1) {
                    int offsetX = 0;
                    int offsetY = 0;
                    if (!offscreenRender) {
                        offsetX = scrollX;
                        offsetY = scrollY;
                    }
                    // The candidate cell is chosen inside the border and may be rejected by the
                    // checks below.
                    int itemX = randomInt(1, GameMidlet.mapWidth - 2);
                    int itemY = randomInt(1, GameMidlet.mapHeight - 2);
                    boolean withinTrail = false;
                    // A bonus is placed in mode 0, outside the tutorial, when none is on the map.
                    // The cell must be unvisited, empty and more than 4 cells from the player on
                    // both axes: with the player at (10,10), (15,3) qualifies and (15,12) does
                    // not.
                    if (game.mode == 0 && !GameEngine.tutorialActive && (trailX == 0 || trailY == 0)) {
                        if (!ImageBank.visited[itemY][itemX] && tileMap[itemY][itemX] == -1 && Math.abs(activeUnit.tileX - itemX) > 4 && Math.abs(activeUnit.tileY - itemY) > 4) {
                            trailX = itemX;
                            trailY = itemY;
                            withinTrail = true;
                            tileMap[itemY][itemX] = (byte) (tileVariants - 1);
                            blockTiles.drawFrame(target, (trailX * 16) - offsetX, (trailY * 16) - offsetY, tileMap[itemY][itemX], 0, 0, false, !offscreenRender);
                        }
                    }
                    long currentTime = GameEngine.frameTime;

                    // The regular item is placed again when it was taken or after 20000 ms. In the
                    // tutorial this happens only from step 2, only when the item was taken, and
                    // not in a frame that placed a bonus.
                    if (((currentTime - lastMoveTime > 20000 || dirty) && !GameEngine.tutorialActive) || (GameEngine.tutorialActive && GameEngine.instance.tutorialStep >= 2 && dirty && !withinTrail)) {
                        int idx;
                        if (game.mode == 4 || GameEngine.tutorialActive) {
                            idx = 0;
                        } else {
                            idx = randomInt(0, tileVariants - 1);
                        }
                        if (GameEngine.tutorialActive && GameEngine.instance.tutorialStep == 5) {
                            idx = tileVariants - 1;
                        }
                        if (GameEngine.tutorialActive && GameEngine.instance.tutorialStep < 5) {
                            idx = 0;
                        }
                        if (!ImageBank.visited[itemY][itemX] && tileMap[itemY][itemX] == -1 && Math.abs(activeUnit.tileX - itemX) > 4 && Math.abs(activeUnit.tileY - itemY) > 4) {
                            // When the item moves because of the timeout rather than a pickup, its
                            // old cell is emptied and redrawn.
                            if (!dirty) {
                                tileMap[lastY][lastX] = -1;
                                drawCell(target, null, lastX, lastY, 1);
                            }
                            lastX = itemX;
                            lastY = itemY;
                            dirty = false;
                            lastMoveTime = currentTime;
                            tileMap[itemY][itemX] = (byte) idx;
                            SpriteImage spriteToDraw = blockTiles;
                            byte tileToDraw = tileMap[itemY][itemX];
                            int frame = 0;
                            // Classic tiles draw the item as frame 18, or 10 when variant is
                            // non-zero, from currentTiles, while tileMap keeps the real item
                            // index.
                            if (currentTiles == classicTiles) {
                                tileToDraw = 18;
                                if (variant != 0) {
                                    tileToDraw = 10;
                                }
                                spriteToDraw = currentTiles;
                            }
                            spriteToDraw.drawFrame(target, (itemX * 16) - offsetX, (itemY * 16) - offsetY, tileToDraw, frame, 0, false, !offscreenRender);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The clip returns to the full screen so later drawing is not held above the status bar.
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (GameWorld.statusBarShown) {
            g.translate(0, -GameWorld.statusBar.imageHeight);
        }
    }

    public void drawFooter(Graphics graphics) {
        // Draws three 16 px bands at screenHeight - 64, - 48 and - 32; the middle floor band is
        // redrawn on every call, the other two only while scrollPos is negative or forceRedraw is
        // set.
        for (int i = 0; i <= GameEngine.screenWidth; i += 16) {
            if (scrollPos < 0 || GameEngine.forceRedraw) {
                currentTiles.drawFrame(graphics, i, GameEngine.screenHeight - 64, 3, 0, 0, false, false);
                currentTiles.drawFrame(graphics, i, GameEngine.screenHeight - 32, 10 - variant, 0, 0, false, false);
            }
            currentTiles2.drawFrame(graphics, i, GameEngine.screenHeight - 48, (i / 16) % 2, 0, 0, false, false);
        }
    }

    /**
     * Draws a row of the active unit's frames along the footer band; this returns true once, with
     * countDone set, the row has scrolled past the right edge.
     */
    public boolean drawScrollBar(Graphics graphics, int x, int step, boolean countDone) {
        int endX = -activeUnit.sprite.frameWidth;
        // Before counting starts, the row reaches one frame width past the left edge; afterwards
        // it advances by step each call and ends at scrollPos minus one frame width.
        if (!countDone) {
            scrollPos = 0;
        } else {
            scrollPos += step;
            endX = scrollPos - activeUnit.sprite.frameWidth;
        }
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        drawFooter(graphics);
        int startX = x;
        int frame = 2;
        while (x > endX) {
            // Draws the active unit's frames leftward from x with 1 px overlap: frame 2 first,
            // then 3, ending with frame 9 when moving.
            activeUnit.sprite.drawFrame(graphics, x, GameEngine.screenHeight - 48, frame, 2, 0, false, false);
            if (x == startX) {
                frame = 3;
            }
            x -= activeUnit.sprite.frameWidth - 1;
        }
        // For example, with 16 px frames on a 240 px screen, this returns true once scrollPos
        // exceeds 272.
        if (countDone) {
            activeUnit.sprite.drawFrame(graphics, x, GameEngine.screenHeight - 48, 9, 2, 0, false, false);
            if (scrollPos - activeUnit.sprite.frameWidth > GameEngine.screenWidth + activeUnit.sprite.frameWidth) {
                return true;
            }
        }
        return false;
    }
}
