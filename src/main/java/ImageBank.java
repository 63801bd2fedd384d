/*
 * Runs one snake on the tile grid. update moves the head one tile on every second tick. The cell
 * it lands on is resolved by checkCell: codes 0–31 are consumed, 40-codes force a heading,
 * 50-codes jump to a partner cell, and collisions call die. paint draws the body from a ring
 * buffer of step directions and records covered cells in visited, which checkCell reads for
 * self-collision. An optional autopilot keeps the static distanceMap in step with the body. It
 * runs a level-by-level search whose path update feeds to game.steer one cell at a time. update
 * and paint must alternate: update sets moved and returns early until paint clears it, and paint
 * advances tick, which sets the phase of the next update.
 */
import javax.microedition.lcdui.Graphics;

public class ImageBank {

    /**
     * Row 0 holds the colours as they appear in the sprite sheet, and each other row lists
     * replacement colours position by position, so applyPalette swaps colorTable[0][i] for
     * colorTable[level][i]. The number of rows sets the size of spriteCache and the number of
     * schemes preloadSprites builds.
     */
    public static final int[][] colorTable = new int[][] {
        {
            16031388,
            14212879,
            11783454,
            6990396,
            1538131,
            19538,
            10658681
        },
        {
            16107264,
            16756683,
            16749497,
            15294097,
            11416415,
            8507,
            29550
        },
        {
            16031388,
            16579708,
            16579708,
            12368988,
            12368988,
            19538,
            12368988
        },
        {
            16031388,
            12171519,
            10592255,
            6053119,
            2171357,
            19538,
            1208948
        },
        {
            16031388,
            13027014,
            11711154,
            9145227,
            3552822,
            19538,
            10658681
        }
    };

    public int bufferLast = 0;

    /**
     * Index of the buffer entry nearest the head: it holds the step from the head tile to the
     * first body cell, and later entries continue towards the tail end. popTail moves it back one
     * slot, wrapping from 0 to the last slot.
     */
    public int tailIndex = 0;

    /**
     * Turn held back while the head waits on a direction cell or jumps through a 50-code cell;
     * update copies it into queuedTurn once delay is 0 and no wait is in force.
     */
    public byte pendingTurn = -1;

    /**
     * Slot just past the last body entry, where the -1 terminator sits; grow writes there and
     * moves it forward, while popTail and the shrink branch of update move it back.
     */
    public int headIndex = 0;

    /**
     * Sheet used by paint; it stays null until loadSprite is called on this instance, and paint
     * skips all drawing while it is null.
     */
    public SpriteImage sprite = null;

    // one recoloured sprite sheet per colour scheme
    public static SpriteImage[] spriteCache = new SpriteImage[ImageBank.colorTable.length];

    public SpriteImage spareSprite = null;

    /**
     * Step per direction as {dx, dy}: 0 adds 1 to y, 1 subtracts 1 from x, 2 subtracts 1 from y, 3
     * adds 1 to x.
     */
    public static final byte[][] directionDeltas = new byte[][] {
        { 0, 1 },
        { -1, 0 },
        { 0, -1 },
        { 1, 0 }
    };

    /**
     * oppositeDirs[d] is the reverse of d, pairing 0 with 2 and 1 with 3. Body entries store the
     * step back towards the tail, so the head's heading is the reverse of its first entry.
     */
    public static final byte[] oppositeDirs = new byte[] { 2, 3, 0, 1 };

    /**
     * directionDeltas scaled by the 16-pixel tile size, used to step pixel positions along the
     * body.
     */
    public static final int[][] pixelOffsets = new int[][] {
        { 0, 16 },
        { -16, 0 },
        { 0, -16 },
        { 16, 0 }
    };

    /**
     * Heading of the head, an index into directionDeltas; each stepping update recomputes it from
     * the first body entry, and a completed turn sets it to queuedTurn.
     */
    public int direction = 1;

    /**
     * Heading saved by tryTurn just before it accepts a turn.
     */
    public int lastDirection = -1;

    /**
     * Turn waiting to be carried out, or -1. While it is set, paint draws the head as a turn and,
     * after an update has moved, sets turning, so the next stepping update moves the head that
     * way.
     */
    public byte queuedTurn = -1;

    // ring buffer of body segment directions, -1 marks the end
    public byte[] bodyBuffer;

    public int tileX = 0;

    public int tileY = 0;

    public int prevTileX = 0;

    public int prevTileY = 0;

    /**
     * Pixel position where the last paint drew the tail end, or -1 before the first; the next
     * paint redraws the background there and clears its visited flag before drawing the new tail.
     */
    private int lastDrawX = -1;

    private int lastDrawY = -1;

    /**
     * Head position in pixels, recomputed from the tile at the end of update; on phase 1 it sits
     * one whole tile ahead along direction.
     */
    public int pixelX;

    public int pixelY;

    public SaveData world;

    /**
     * Set by paint when it draws a pending turn after a move and cleared when update carries the
     * turn out; die also sets it, which stops any further growth.
     */
    private boolean turning = false;

    /**
     * When a queued turn is tried: 0 before the head steps, 1 after it has stepped, -1 not at all.
     * Pathing and leaving a direction cell set it to 0.
     */
    public int turnMode = -1;

    /**
     * tick % 2 from the last update; the head changes tile only on phase 0, and on phase 1 pixel
     * positions and sprite frames show it one tile ahead.
     */
    public int phase = 0;

    /**
     * Number of body entries behind the head; initBody starts it at 2, grow adds one and the
     * shrink branch of update removes one.
     */
    public int length = 0;

    /**
     * Set when the head jumps through a 50-code cell; paint clears it once it has drawn the head
     * at the partner cell.
     */
    public boolean teleported = false;

    /**
     * Counts paints that followed a moved update; update derives phase from it, and paint sets it
     * to -1 when it draws a turn so the next update is a stepping one again.
     */
    private int tick = 0;

    /**
     * True until the first paint after a move; grow is not applied while it is set.
     */
    public boolean active = true;

    /**
     * Cells covered by the drawn body, indexed [y][x]. paint sets them and frees the vacated tail
     * cell; checkCell ends the run when the head enters a set cell, and turns a jump onto a set
     * cell into blockedPathing.
     */
    public static boolean[][] visited = null;

    /**
     * Pending growth steps; each stepping update with delay 0 spends one by calling grow.
     */
    public int growth = 0;

    /**
     * Body entry to write behind the head when the accepted turn is carried out, the reverse of
     * the new heading; -1 while no turn has been accepted.
     */
    private byte nextIndex = -1;

    /**
     * Set at the end of update and cleared at the end of paint, so each paint sees at most one
     * update.
     */
    public boolean moved = false;

    /**
     * Only flags[0] is read here: while it is set, every update sets growth to 1 and, in game
     * state 0, adds 10 to game.score.
     */
    public boolean[] flags = new boolean[] { false, false, false };

    private GameWorld game = null;

    /**
     * When set, update takes headings from the searched path and passes them to game.steer.
     */
    public boolean pathing = false;

    public static boolean sharedFlag = false;

    /**
     * Row of colorTable last passed to loadSprite.
     */
    public int colorScheme = 0;

    /**
     * Stepping updates left in which the body shrinks by one entry instead of moving; addDelay
     * keeps at least two entries.
     */
    public int delay = 0;

    public int score = 0;

    /**
     * Path cell the head is walking to; a new one is fetched when the head stands on it or when it
     * is null.
     */
    public byte[] targetCell = null;

    /**
     * Set by die; from then on update returns at once, after checking whether the death sweep has
     * finished.
     */
    public boolean dying = false;

    /**
     * Tile the head occupies for this update's phase: equal to tileX/tileY on phase 0, one tile
     * ahead on phase 1.
     */
    public int nextTileX = 0;

    public int nextTileY = 0;

    public byte turnHint = -1;

    /**
     * Set while the head is held on a direction cell that could not steer it (gateX/gateY record
     * that cell), or when a turnMode 1 turn lands on a 40-code cell; turns are deferred into
     * pendingTurn until it clears.
     */
    public boolean waitingAtGate = false;

    public byte gateX = 0;

    public byte gateY = 0;

    public static boolean repaintAll = false;

    /**
     * Set by checkCell when a jump lands on a visited cell; the next checkCell call then calls
     * die.
     */
    public boolean blockedPathing = false;

    public byte lastTurnDir = -1;

    /**
     * Phase before the last update; paint checks it to draw a jumped head once phase has gone from
     * 1 to 0, and the shrink branch forces it to 1.
     */
    public int prevPhase = 0;

    /**
     * Cancels the effect of the next 0–31 cell consumed and, like flags[0], keeps growth at 1.
     */
    public boolean skipNext = false;

    public int visitCol = 0;

    public int visitRow = 0;

    /**
     * Set by die to start the death sweep, in which stunTicks grows by one on each paint while
     * GameEngine.screenState is 1.
     */
    private boolean stunned = false;

    private int stunTicks = 0;

    /**
     * Instance that died; while it is non-null, update on every instance returns without moving.
     */
    public static ImageBank crashedSnake = null;

    public boolean dirty = true;

    // Set back only by the rotated view of GameEngine.update, which nothing in this game turns on.
    public int position = 0, targetPosition = 0;

    public boolean changed = false;

    public int phaseCounter = 4;

    /**
     * Set when a direction cell steers the head during tutorial step 4; paint then moves the
     * tutorial on once the tail leaves a 40-code cell.
     */
    public boolean gateTurned = false;

    /**
     * Cell the search spreads out from, or -1 to make searchPath choose a new one.
     */
    public int targetX = -1;

    public int targetY = -1;

    /**
     * Cell the last search tried to reach: the head's tile, or the previous target when
     * nextPathCell re-plans from it.
     */
    public int startX;

    public int startY;

    /**
     * Cells from the first step after the start to the target, filled by tracePath or by the
     * one-cell fallback in searchPath; pathIndex is the next one nextPathCell hands out and
     * pathLength the number filled.
     */
    public byte[][] pathCells = null;

    public int pathIndex = 0;

    public int pathLength = 0;

    /**
     * Mark one above the start cell's mark in the last successful search; tracePath sizes
     * pathCells from it.
     */
    public int pathDistance = -1;

    /**
     * Target chosen by the last search that picked one; the next pick starts from it and avoids
     * repeating it.
     */
    private int tx = 0;

    private int ty = 0;

    private byte[][] spareCells = null;

    // 0 = free, 90 = blocked, 100 and up = search distance from the target
    public static byte[][] distanceMap = null;

    /**
     * Dimensions of SaveData.tileMap taken by the constructor; they bound every distanceMap loop.
     */
    public static int mapWidth;

    public static int mapHeight;

    /**
     * Cell reached after the last body entry in update's scan, which the scan leaves unmarked; the
     * next update sets it to 0 in distanceMap.
     */
    public int frontX = 0;

    public int frontY = 0;

    /**
     * Two frontier queues of 50 cells each for the search, swapping roles after every level.
     */
    private byte[][] queueA = new byte[50][2];

    private byte[][] queueB = new byte[50][2];

    /**
     * Target of the one-cell fallback path set when no search succeeds.
     */
    public int pathTargetX = -1;

    public int pathTargetY = -1;

    /**
     * Last cell handed out from pathCells.
     */
    public byte[] lastCell;

    /**
     * The grid is indexed [y][x], with GameMidlet.mapHeight rows and GameMidlet.mapWidth
     * columns.
     */
    public static final void resetVisited(final SaveData _world) {
        ImageBank.visited = null;
        ImageBank.visited = new boolean[GameMidlet.mapHeight][GameMidlet.mapWidth];
        if (ImageBank.visited != null) {
            for (int y = 0; y < GameMidlet.mapHeight; ++y) {
                for (int x = 0; x < GameMidlet.mapWidth; ++x) {
                    ImageBank.visited[y][x] = false;
                }
            }
        }
    }

    public void setFlag(final int index, final boolean value) {
        this.flags[index] = value;
    }

    /**
     * Builds an instance at tile (x, y) heading startDirection. preloadSprites runs on every
     * construction, because sprite is still null at this point; it fills spriteCache but leaves
     * this instance's sprite null until loadSprite is called. The shared distanceMap is rebuilt
     * from the tile map.
     */
    public ImageBank(final SaveData _world, final int x, final int y, final int startDirection) {
        this.world = _world;
        this.game = _world.game;
        if (this.sprite == null) {
            preloadSprites();
        }
        // direction must be set before initBody, which fills the first entries with its reverse.
        this.direction = startDirection;
        initBody();
        this.tileX = x;
        this.tileY = y;
        this.pixelX = x * 16;
        this.pixelY = y * 16;
        // Scroll so the head's tile sits at the screen centre.
        _world.setScroll(this.tileX * 16 - GameEngine.screenWidth / 2, this.tileY * 16 - GameEngine.screenHeight / 2);
        ImageBank.mapWidth = SaveData.tileMap[0].length;
        ImageBank.mapHeight = SaveData.tileMap.length;
        // distanceMap is allocated once and reused; clearDistanceMap drops it so the next
        // construction allocates again.
        if (ImageBank.distanceMap == null) {
            ImageBank.distanceMap = new byte[ImageBank.mapHeight][ImageBank.mapWidth];
        }
        else {
            clearScratch();
        }
        // Every cell is overwritten: any non-empty tile (not -1) becomes 90 and is avoided by the
        // search, an empty tile becomes 0.
        for (int j = 0; j < ImageBank.mapHeight; ++j) {
            for (int i = 0; i < ImageBank.mapWidth; ++i) {
                if (SaveData.tileMap[j][i] != -1) {
                    ImageBank.distanceMap[j][i] = 90;
                }
                else {
                    ImageBank.distanceMap[j][i] = 0;
                }
            }
        }
    }

    public void setPathing(final boolean value) {
        // The assignment inside the condition stores value; turning pathing on plans a path from
        // the head's tile at once.
        if ((this.pathing = value)) {
            this.findPath(this.tileX, this.tileY);
        }
    }

    /**
     * Instance with no world or game attached; preloadSprites uses it only to call loadSprite.
     * tileX/tileY take the map centre from GameMidlet, while pixel coordinates come from x and y.
     */
    public ImageBank(final int x, final int y) {
        this.initBody();
        this.tileX = GameMidlet.mapWidth >> 1;
        this.tileY = GameMidlet.mapHeight >> 1;
        this.pixelX = x * 16;
        this.pixelY = y * 16;
    }

    /**
     * Fills spriteCache for every colour row through a throwaway instance; loadSprite skips rows
     * already cached.
     */
    public static void preloadSprites() {
        final ImageBank tmp = new ImageBank(0, 0);
        for (int i = 0; i < ImageBank.colorTable.length; ++i) {
            tmp.loadSprite(i);
        }
    }

    /**
     * Builds the recoloured sheet for a scheme on first use and shares it through spriteCache
     * afterwards; the System.gc calls request a collection before and after the image work.
     */
    public void loadSprite(final int scheme) {
        System.gc();
        this.colorScheme = scheme;
        if (ImageBank.spriteCache[scheme] == null) {
            // A fresh PngImage is decoded from the resource for each missing scheme, so every
            // scheme is recoloured from the base colours in row 0.
            PngImage chrImage = new PngImage(GameMidlet.markResourceLoaded(GameMidlet.RES_SNAKE));
            applyPalette(chrImage, scheme);
            // PNG chunks carry a CRC over their data, so the PLTE chunk's CRC is written again
            // after the palette has been edited.
            chrImage.writeChunkCrc("PLTE");
            // The sheet is cut into 16 by 16 pixel frames, matching the tile size used throughout.
            ImageBank.spriteCache[scheme] = new SpriteImage(chrImage.toImage(), 16, 16, 0);
        }
        this.sprite = ImageBank.spriteCache[scheme];
        System.gc();
    }

    /**
     * Resets the body to two entries, both the reverse of direction, with -1 in every other slot.
     * For direction 1 (x - 1) both entries are 3, so with the head at (x, y) the body is drawn at
     * (x + 1, y) and (x + 2, y). tailIndex is not reset here.
     */
    public void initBody() {
        if (this.bodyBuffer == null) {
            this.bodyBuffer = new byte[400];
        }
        this.bufferLast = this.bodyBuffer.length - 1;
        for (int i = 0; i < this.bodyBuffer.length; ++i) {
            if (i < 2) {
                this.bodyBuffer[i] = ImageBank.oppositeDirs[this.direction];
            }
            else {
                this.bodyBuffer[i] = -1;
            }
        }
        this.length = 2;
        this.headIndex = 2;
        this.bodyBuffer[this.length] = -1;
    }

    /**
     * Accepts only a quarter turn: a horizontal heading (1 or 3) may become vertical (0 or 2) and
     * the reverse; keeping or reversing the heading returns false.
     */
    public final boolean canTurn(final int newDirection) {
        if ((this.direction == 1 || this.direction == 3) && (newDirection == 2 || newDirection == 0)) {
            return true;
        }
        if ((this.direction == 2 || this.direction == 0) && (newDirection == 1 || newDirection == 3)) {
            return true;
        }
        return false;
    }

    /**
     * On success stores in nextIndex the entry that will lie behind the head after the turn, which
     * is the reverse of the new heading, and saves the old heading. On failure it clears
     * nextIndex, queuedTurn and turnMode, so the turn is dropped.
     */
    public final boolean tryTurn(final int targetDirection) {
        if (this.canTurn(targetDirection)) {
            final byte current = ImageBank.oppositeDirs[this.bodyBuffer[this.tailIndex]];
            this.nextIndex = ImageBank.oppositeDirs[targetDirection];
            this.lastDirection = this.direction;
            return true;
        }
        this.nextIndex = -1;
        this.queuedTurn = -1;
        this.turnMode = -1;
        return false;
    }

    /**
     * Recolours chrImage in place, replacing each colour of row 0 with the colour at the same
     * position in row level; level 0 leaves the image unchanged. The return value is null, and
     * loadSprite keeps using the image it passed in.
     */
    public static PngImage applyPalette(final PngImage chrImage, final int level) {
        if (level != 0) {
            for (int i = 0; i < ImageBank.colorTable[0].length; ++i) {
                chrImage.replacePaletteColor(ImageBank.colorTable[0][i], ImageBank.colorTable[level][i]);
            }
        }
        return null;
    }

    /**
     * Shifts the body one step without changing its length. tailIndex moves back one slot and
     * receives a copy of the old first entry, and the slot before headIndex becomes the new
     * terminator, dropping the last entry. update then overwrites the new first entry when the
     * head turns. Returns length unchanged.
     */
    public int popTail() {
        final byte dir = this.bodyBuffer[this.tailIndex];
        --this.tailIndex;
        if (this.tailIndex < 0) {
            this.tailIndex = this.bodyBuffer.length - 1;
        }
        this.bodyBuffer[this.tailIndex] = dir;
        --this.headIndex;
        if (this.headIndex < 0) {
            this.headIndex = this.bodyBuffer.length - 1;
        }
        this.bodyBuffer[this.headIndex] = -1;
        return this.length;
    }

    /**
     * Lengthens the body by repeating its last entry after itself, so the new end cell continues
     * in the same line; headIndex moves forward and the slot after it is set to -1. In game state
     * 0 it also flags the game for repaint.
     */
    public void grow() {
        if (this.game.state == 0) {
            this.game.dirty = true;
        }
        // Reading the last array slot covers a headIndex of 0, where the previous entry wraps
        // round.
        byte lastDir = this.bodyBuffer[this.bodyBuffer.length - 1];
        if (this.headIndex != 0) {
            lastDir = this.bodyBuffer[this.headIndex - 1];
        }
        this.bodyBuffer[this.headIndex] = lastDir;
        ++this.headIndex;
        if (this.headIndex == this.bodyBuffer.length) {
            this.bodyBuffer[0] = -1;
        }
        else {
            this.bodyBuffer[this.headIndex] = -1;
        }
        ++this.length;
    }

    /**
     * Adds str shrink steps, but never lets length minus delay drop to 2 or less; in that case
     * delay becomes length - 2. With length 10 and delay 0, str 5 gives delay 5, while str 9 gives
     * 8, so the body never shrinks below two entries.
     */
    public void addDelay(final int str) {
        if (this.length - (this.delay + str) > 2) {
            this.delay += str;
        }
        else {
            this.delay = this.length - 2;
        }
    }

    /**
     * Runs at most once per paint: moved is set here and cleared by paint, and a second call
     * before the next paint returns early. The head steps one tile every two updates (phase = tick
     * % 2, steps on phase 0), and once any instance has died (crashedSnake set) every instance
     * stops moving.
     */
    public void update() {
        int index = 0;
        // Integer division groups tile codes by tens, so 40–49 become 40 and 50–59 become 50; -1
        // gives 0.
        final byte actionCell = (byte)(SaveData.tileMap[this.tileY][this.tileX] / 10 * 10);
        if (this.moved || this.dying || ImageBank.crashedSnake != null) {
            if (this.dying) {
                this.moved = true;
                // The dying instance waits until its sweep has run four paints past the body
                // length, or until game state 4, before setting GameEngine.screenState to 4.
                if (this.stunTicks > this.length + 4 || this.game.state == 4) {
                    GameEngine.instance.dropCount = 0;
                    GameEngine.screenState = 4;
                }
            }
            return;
        }
        // Leave the wait once the head has moved off the recorded direction cell, at the start of
        // a step and only without pathing; a deferred turn is then tried before the next step.
        if (this.waitingAtGate && (this.gateX != this.tileX || this.gateY != this.tileY) && this.phase == 0 && !this.pathing) {
            if (this.pendingTurn != -1) {
                this.turnMode = 0;
            }
            else {
                this.turnMode = -1;
            }
            this.waitingAtGate = false;
            this.gateX = -1;
            this.gateY = -1;
        }
        // On a 50-code cell all turn input is dropped, including the direction stored in the
        // engine.
        if (!this.waitingAtGate && actionCell == 50 && this.phase == 0) {
            this.queuedTurn = -1;
            this.pendingTurn = -1;
            GameEngine.instance.lastDirection = -1;
            this.turnMode = -1;
            this.turning = false;
        }
        // The search expands only cells marked 0 and succeeds when it reaches the start, so the
        // head's cell is cleared before any planning; it is marked 90 again after the move.
        ImageBank.distanceMap[this.tileY][this.tileX] = 0;
        if (this.flags[0] || this.skipNext) {
            this.growth = 1;
            if (this.game.state == 0) {
                this.game.score += 10;
                this.game.dirty = true;
            }
        }
        ImageBank.distanceMap[this.frontY][this.frontX] = 0;
        if (this.pathing) {
            try {
                // Fetch the next path cell at the start of a step, when there is none yet or the
                // head stands on it. If that cell has since become blocked, the target is dropped
                // and a new search runs from the head.
                if ((this.targetCell == null || (this.tileX == this.targetCell[0] && this.tileY == this.targetCell[1])) && this.phase == 0) {
                    this.targetCell = this.nextPathCell();
                    int tX = this.targetCell[0];
                    int tY = this.targetCell[1];
                    if (ImageBank.distanceMap[tY][tX] == 90) {
                        this.targetX = -1;
                        ImageBank.distanceMap[this.tileY][this.tileX] = 0;
                        this.findPath(this.tileX, this.tileY);
                        this.targetCell = this.nextPathCell();
                        tX = this.targetCell[0];
                        tY = this.targetCell[1];
                    }
                    // pathDirection is the step from the path cell back to the head, so its
                    // reverse is the heading towards the cell; x is tested before y. With the head
                    // at x 6 and the cell at x 5, pathDirection is 3 and steer receives 1, whose
                    // step is x - 1.
                    int pathDirection = -1;
                    if (this.tileX > tX) {
                        pathDirection = 3;
                    }
                    else if (this.tileX < tX) {
                        pathDirection = 1;
                    }
                    else if (this.tileY > tY) {
                        pathDirection = 0;
                    }
                    else if (this.tileY < tY) {
                        pathDirection = 2;
                    }
                    if (pathDirection != -1) {
                        this.turnMode = 0;
                        this.game.steer(this, ImageBank.oppositeDirs[pathDirection]);
                    }
                }
            }
            catch (Exception ex) {}
        }
        // A deferred turn becomes the queued one only when no shrink step is pending and no wait
        // is in force.
        if (this.delay == 0 && !this.waitingAtGate && this.pendingTurn != -1) {
            this.queuedTurn = this.pendingTurn;
            this.pendingTurn = -1;
        }
        this.prevPhase = this.phase;
        // Phase follows tick, which only paint advances, so phases alternate as long as each
        // update is followed by a paint.
        this.phase = this.tick % 2;
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        int targetTurn = -1;
        if (this.phase == 0) {
            // The first body entry points back from the head, so its reverse is the current
            // heading.
            byte tailDir = this.bodyBuffer[this.tailIndex];
            this.direction = ImageBank.oppositeDirs[tailDir];
            // Growth waits while the body is shrinking, before the first paint after a move
            // (active) and while a turn is in progress.
            if (this.growth > 0 && this.delay == 0 && !this.active && !this.turning) {
                this.grow();
                --this.growth;
            }
            if (this.delay == 0) {
                // popTail shifts the body one step; the branches below move the head and set the
                // new first entry.
                this.popTail();
                // turnMode 0 tries the queued turn before moving; success fills nextIndex.
                if (!this.waitingAtGate && this.queuedTurn != -1 && this.turnMode == 0) {
                    this.tryTurn(this.queuedTurn);
                }
                // A turn drawn by the last paint is carried out: the head moves along the new
                // heading and the entry behind it becomes nextIndex, so the corner shows in the
                // body. A direction the engine stored during the turn is steered afterwards.
                if (!this.waitingAtGate && this.turning) {
                    this.direction = this.queuedTurn;
                    this.tileX += ImageBank.directionDeltas[this.direction][0];
                    this.tileY += ImageBank.directionDeltas[this.direction][1];
                    if (this.nextIndex != -1) {
                        this.bodyBuffer[this.tailIndex] = this.nextIndex;
                    }
                    this.queuedTurn = (this.nextIndex = -1);
                    this.turning = false;
                    this.turnMode = -1;
                    if (GameEngine.instance.lastDirection != -1) {
                        this.game.steer(this, GameEngine.instance.lastDirection);
                        GameEngine.instance.lastDirection = -1;
                    }
                }
                else if (this.nextIndex == -1 || this.queuedTurn == -1) {
                    this.bodyBuffer[this.tailIndex] = tailDir;
                    this.tileX += ImageBank.directionDeltas[this.direction][0];
                    this.tileY += ImageBank.directionDeltas[this.direction][1];
                }
                // turnMode 1 tries the turn after the move, unless the head has landed on a
                // 40-code cell, where the turn is held back in pendingTurn.
                if (!this.waitingAtGate && this.queuedTurn != -1 && this.turnMode == 1) {
                    if (SaveData.tileMap[this.tileY][this.tileX] / 10 * 10 == 40) {
                        this.waitingAtGate = true;
                        this.pendingTurn = this.queuedTurn;
                        this.queuedTurn = -1;
                    }
                    else {
                        this.tryTurn(this.queuedTurn);
                    }
                }
                if (!this.waitingAtGate) {
                    this.lastTurnDir = this.queuedTurn;
                }
            }
            else {
                // Shrink step: the head keeps its tile, the slot before headIndex becomes the
                // terminator and length drops by one; prevPhase is forced to 1 for paint.
                --this.delay;
                this.bodyBuffer[(index = ((this.headIndex - 1 < 0) ? (this.headIndex - 1 + this.bodyBuffer.length) : (this.headIndex - 1)))] = -1;
                --this.length;
                this.headIndex = index;
                if (this.delay < 0) {
                    this.delay = 0;
                }
                this.prevPhase = 1;
            }
        }
        this.moved = true;
        this.pixelX = this.tileX * 16;
        this.pixelY = this.tileY * 16;
        // On phase 1 the pixel position and next tile both lie one tile ahead along direction.
        if (this.phase == 0) {
            this.nextTileX = this.tileX;
            this.nextTileY = this.tileY;
        }
        else {
            this.pixelX += ImageBank.pixelOffsets[this.direction][0];
            this.pixelY += ImageBank.pixelOffsets[this.direction][1];
            this.nextTileX = this.tileX + ImageBank.directionDeltas[this.direction][0];
            this.nextTileY = this.tileY + ImageBank.directionDeltas[this.direction][1];
        }
        // checkCell runs before the new head cell is marked 90, so a 90 it finds there was set by
        // the body or by an obstacle.
        this.checkCell();
        ImageBank.distanceMap[this.tileY][this.tileX] = 90;
        ImageBank.distanceMap[this.tileY][this.tileX] = 90;
        // Walk the body from the head, marking each covered cell 90 for the search. A 50-code cell
        // on the way is set to 0 and the walk jumps to the partner from findPortal, following the
        // same jump paint makes.
        int scanX = this.tileX;
        int scanY = this.tileY;
        int scanIdx = this.tailIndex;
        while (this.bodyBuffer[scanIdx] != -1) {
            if (SaveData.tileMap[scanY][scanX] / 10 * 10 == 50) {
                ImageBank.distanceMap[scanY][scanX] = 0;
                final int[] coord = this.world.findPortal(scanX, scanY);
                scanX = coord[0];
                scanY = coord[1];
            }
            else {
                ImageBank.distanceMap[scanY][scanX] = 90;
            }
            scanX += ImageBank.directionDeltas[this.bodyBuffer[scanIdx]][0];
            scanY += ImageBank.directionDeltas[this.bodyBuffer[scanIdx]][1];
            if (++scanIdx == this.bodyBuffer.length) {
                scanIdx = 0;
            }
        }
        this.frontX = scanX;
        this.frontY = scanY;
    }

    /**
     * Resolves the cell the head stands on after update has moved it; a pending blockedPathing
     * from an earlier jump kills the snake first.
     */
    public void checkCell() {
        if (this.blockedPathing) {
            this.die();
            return;
        }
        final byte cell = SaveData.tileMap[this.tileY][this.tileX];
        final byte actionCell = (byte)(cell / 10 * 10);
        final byte targetCell = SaveData.tileMap[this.pixelY / 16][this.pixelX / 16];
        // In game state 1, reaching the threshold length switches off forced growth.
        if (this.game.state == 1 && this.game.threshold <= this.length) {
            this.skipNext = false;
            this.setFlag(0, false);
        }
        // Codes 0 to 31 go to world.applyAction, whose return value becomes shrink steps in game
        // state 3 and growth steps otherwise; skipNext cancels one such effect. The cell is
        // emptied to -1 and its position stored in SaveData.markerX/markerY with marker frame 0.
        if (cell > -1 && cell < 32) {
            if (!this.skipNext) {
                final byte gained = (byte) this.world.applyAction(this, cell);
                if (this.game.state == 3) {
                    this.addDelay(gained);
                }
                else {
                    this.growth += gained;
                }
            }
            else {
                this.skipNext = false;
            }
            SaveData.tileMap[this.tileY][this.tileX] = -1;
            this.game.dirty = true;
            SaveData.markerX = this.tileX;
            SaveData.markerY = this.tileY;
            SaveData.markerFrame = 0;
            return;
        }
        // cell % 10 is the heading the cell imposes. If it would reverse the head, up to eight
        // random headings are drawn, keeping the first that differs from it and leads to an empty
        // tile (-1); after eight misses the last draw stands.
        if (actionCell == 40 && this.phase == 0) {
            int newDirection = cell % 10;
            if (ImageBank.oppositeDirs[newDirection] == this.direction) {
                newDirection = 0;
                for (byte tries = 0; tries < 8; ++tries) {
                    newDirection = SaveData.randomInt(0, 4);
                    if (newDirection != cell % 10 && SaveData.tileMap[this.tileY + ImageBank.directionDeltas[newDirection][1]][this.tileX + ImageBank.directionDeltas[newDirection][0]] == -1) {
                        break;
                    }
                }
            }
            if (GameEngine.tutorialActive && GameEngine.instance.tutorialStep == 4) {
                this.gateTurned = true;
            }
            // If steering fails, the head waits on this cell; update lifts the wait once the head
            // has left it.
            if (!GameEngine.instance.world.steer(this, newDirection)) {
                this.waitingAtGate = true;
                this.gateX = (byte)this.tileX;
                this.gateY = (byte)this.tileY;
                return;
            }
        }
        else if (actionCell == 50 && this.phase == 0) {
            // A 50-code cell moves the head to the partner cell from findPortal. A partner already
            // covered by the body sets blockedPathing, so the next checkCell call dies. Any queued
            // turn moves to pendingTurn, and the view scrolls to centre on the new cell.
            final int[] portalPos = this.world.findPortal(this.tileX, this.tileY);
            if (ImageBank.visited[portalPos[1]][portalPos[0]]) {
                this.blockedPathing = true;
            }
            this.pendingTurn = this.queuedTurn;
            this.turning = false;
            this.queuedTurn = -1;
            this.tileX = portalPos[0];
            this.tileY = portalPos[1];
            ImageBank.visited[this.tileY][this.tileX] = false;
            this.world.animateScrollTo(this.tileX * 16 - (GameEngine.screenWidth >> 1), this.tileY * 16 - (GameEngine.screenHeight >> 1), GameEngine.frameDelay / 8);
            this.prevPhase = 0;
            this.teleported = true;
        }
        else {
            // Only on phase 0 has the head just entered this cell; on phase 1 update cleared the
            // mark of the head's cell earlier in the same call. Tile codes 90 and 32 end the run
            // in either phase.
            if ((this.phase == 0 && ImageBank.distanceMap[this.tileY][this.tileX] == 90) || SaveData.tileMap[this.tileY][this.tileX] == 90 || SaveData.tileMap[this.tileY][this.tileX] == 32) {
                this.die();
                return;
            }
            // The visited test applies only when no turn is queued or in progress. It reads the
            // cell under the pixel position, which on phase 1 lies one tile ahead.
            if (!this.turning && this.queuedTurn == -1) {
                this.visitRow = this.pixelY / 16;
                this.visitCol = this.pixelX / 16;
                if (ImageBank.visited[this.visitRow][this.visitCol] || SaveData.tileMap[this.tileY][this.tileX] == 90 || SaveData.tileMap[this.tileY][this.tileX] == 32) {
                    this.die();
                }
            }
        }
    }

    /**
     * Setting crashedSnake freezes update for every instance. turning stays true so that no growth
     * is applied, and stunned starts the death sweep drawn by paint.
     */
    public void die() {
        ImageBank.repaintAll = true;
        this.dirty = true;
        this.stunned = true;
        this.game.engine.dropCount = 0;
        ImageBank.crashedSnake = this;
        this.dying = true;
        this.turning = true;
        this.queuedTurn = (this.pendingTurn = -1);
        ++this.length;
    }

    /**
     * Draws the body outwards from the head, one cell per buffer entry starting at tailIndex. It
     * picks straight, corner, head and tail frames from neighbouring entries and follows 50-code
     * jumps. It also records covered cells in visited, redraws the background where the tail left,
     * advances tick after a moved update, and advances the death sweep while stunned.
     */
    public void paint(final Graphics g, final Object unused, int worldX, int worldY) {
        int idx = 0;
        this.dirty = true;
        --this.phaseCounter;
        if (this.phaseCounter >= 0) {
            this.dirty = true;
        }
        try {
            // Offscreen rendering draws in world coordinates, so no scroll offset is subtracted.
            if (SaveData.offscreenRender) {
                worldX = 0;
                worldY = 0;
            }
            if (this.sprite != null) {
                try {
                    int pixX = this.tileX * 16;
                    int pixY = this.tileY * 16;
                    int cellValue = 0;
                    int snakeOrientation = 0;
                    byte curBodyDir = -1;
                    int nextDir = this.tailIndex;
                    try {
                        // The previous tail cell stops counting as covered before the new walk.
                        ImageBank.visited[this.lastDrawY / 16][this.lastDrawX / 16] = false;
                        // The walk stops after length entries or at the first -1, whichever comes
                        // first.
                        for (idx = 0; idx < this.length && this.bodyBuffer[nextDir] > -1 && this.bodyBuffer[nextDir] != -1; ++idx) {
                            // segments close to the dying head are drawn with the marker animation
                            final int flash = (this.stunned && this.stunTicks - idx < 6 && this.stunTicks - idx > -1) ? ((this.game.state == 4) ? 0 : 1) : 0;
                            // flash is 1 for segments stunTicks - 5 to stunTicks while stunned
                            // outside game state 4. The marker frame is stunTicks - idx and is
                            // drawn only below 4. With stunTicks 7, segments 2 to 7 flash and
                            // segments 7, 6, 5 and 4 show frames 0 to 3.
                            curBodyDir = this.bodyBuffer[nextDir];
                            int cellX = pixX / 16;
                            int cellY = pixY / 16;
                            final byte tile = SaveData.tileMap[cellY][cellX];
                            if (idx >= 2 && !this.active && !this.teleported && !this.stunned && !this.dirty) {
                                if (tile / 10 * 10 == 50) {
                                    final int[] thisPortal = this.world.findPortal(cellX, cellY);
                                    ImageBank.visited[cellY][cellX] = true;
                                    pixX = thisPortal[0] * 16;
                                    pixY = thisPortal[1] * 16;
                                    cellX = pixX / 16;
                                    cellY = pixY / 16;
                                    final byte actionCell = SaveData.tileMap[cellY][cellX];
                                    ImageBank.visited[thisPortal[1]][thisPortal[0]] = true;
                                }
                            }
                            else {
                                // Body frame from this entry and the one nearer the head. A change
                                // of direction picks corner frame 5 with one of four orientations.
                                // A straight run picks frame 3, with orientation 1 for vertical
                                // entries 0 and 2 and 0 for horizontal ones. A previous entry 3
                                // followed by 2 gives frame 5, orientation 1.
                                if (idx > 0 && idx < this.bodyBuffer.length && curBodyDir != -1) {
                                    final byte snakeDir = this.bodyBuffer[(nextDir - 1 < 0) ? (this.bodyBuffer.length - 1) : (nextDir - 1)];
                                    cellValue = 5;
                                    if ((snakeDir == 3 && curBodyDir == 2) || (snakeDir == 0 && curBodyDir == 1)) {
                                        snakeOrientation = 1;
                                    }
                                    else if ((snakeDir == 0 && curBodyDir == 3) || (snakeDir == 1 && curBodyDir == 2)) {
                                        snakeOrientation = 2;
                                    }
                                    else if ((snakeDir == 2 && curBodyDir == 3) || (snakeDir == 1 && curBodyDir == 0)) {
                                        snakeOrientation = 3;
                                    }
                                    else if ((snakeDir == 3 && curBodyDir == 0) || (snakeDir == 2 && curBodyDir == 1)) {
                                        snakeOrientation = 0;
                                    }
                                    else if (curBodyDir == 2 || curBodyDir == 0) {
                                        cellValue = 3;
                                        snakeOrientation = 1;
                                    }
                                    else if (curBodyDir == 3 || curBodyDir == 1) {
                                        cellValue = 3;
                                        snakeOrientation = 0;
                                    }
                                }
                                // The first two cells are cleared to background before drawing,
                                // except while dying in game state 4.
                                if (idx <= 1 && !(this.dying && this.game.state == 4)) {
                                    this.world.drawCell(g, unused, cellX, cellY, 1);
                                }
                                // A body cell on a 50-code cell is drawn as frame 9 on both cells
                                // of the pair, oriented by this entry, and both cells count as
                                // covered; during the sweep marker frames replace them.
                                if (tile / 10 * 10 == 50) {
                                    final int[] thisPortal = this.world.findPortal(cellX, cellY);
                                    ImageBank.visited[cellY][cellX] = true;
                                    ImageBank.visited[thisPortal[1]][thisPortal[0]] = true;
                                    this.world.drawCell(g, null, cellX, cellY, 1);
                                    int portalOrientation = -1;
                                    if (curBodyDir == 3) {
                                        portalOrientation = 0;
                                    }
                                    else if (curBodyDir == 0) {
                                        portalOrientation = 1;
                                    }
                                    else if (curBodyDir == 1) {
                                        portalOrientation = 2;
                                    }
                                    else if (curBodyDir == 2) {
                                        portalOrientation = 3;
                                    }
                                    if (this.stunned && (!this.stunned || flash != 0 || idx <= this.stunTicks)) {
                                        if (flash != 0 && this.stunTicks - idx < 4) {
                                            SaveData.markerTiles.drawFrame(g, pixX - worldX, pixY - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                                            this.teleported = false;
                                        }
                                    }
                                    else {
                                        this.sprite.drawFrame(g, cellX * 16 - worldX, cellY * 16 - worldY, 9, portalOrientation, 0, false, false);
                                    }
                                    // A head that has just jumped is drawn here facing direction,
                                    // and pixelX/pixelY follow it.
                                    if (this.teleported) {
                                        if (!this.stunned || (this.stunned && (flash == 0 || this.stunTicks < idx - 4))) {
                                            this.pixelX = pixX;
                                            this.pixelY = pixY;
                                            this.sprite.drawFrame(g, pixX - worldX, pixY - worldY, 2, (this.direction == 1) ? 0 : ((this.direction == 0) ? 3 : ((this.direction == 3) ? 2 : 1)), 0, false, !SaveData.offscreenRender);
                                        }
                                    }
                                    else if (flash != 0 && this.stunTicks - idx < 4) {
                                        SaveData.markerTiles.drawFrame(g, cellX * 16 - worldX, cellY * 16 - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                                    }
                                    // Continue the walk from the partner cell; the next entry's
                                    // offset is added from there.
                                    pixX = thisPortal[0] * 16;
                                    pixY = thisPortal[1] * 16;
                                    cellX = pixX / 16;
                                    cellY = pixY / 16;
                                    this.world.drawCell(g, null, cellX, cellY, 1);
                                    if (portalOrientation != -1) {
                                        if (this.stunned && (!this.stunned || flash != 0 || idx <= this.stunTicks)) {
                                            if (this.stunTicks - idx < 4) {
                                                SaveData.markerTiles.drawFrame(g, cellX * 16 - worldX, cellY * 16 - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                                            }
                                        }
                                        else {
                                            // The partner's frame faces the other way:
                                            // orientations 0 and 2, and 1 and 3, are swapped.
                                            this.sprite.drawFrame(g, cellX * 16 - worldX, cellY * 16 - worldY, 9, (portalOrientation == 0) ? 2 : ((portalOrientation == 1) ? 3 : ((portalOrientation == 2) ? 0 : ((portalOrientation == 3) ? 1 : -1))), 0, false, false);
                                        }
                                    }
                                    final byte actionCell = SaveData.tileMap[cellY][cellX];
                                    ImageBank.visited[cellY][cellX] = true;
                                }
                                // idx 0 is the head. Without a pending turn it shows frame 2 minus
                                // phase (while not shrinking), oriented by the first entry: 3 maps
                                // to 0, 2 to 3, 1 to 2 and anything else to 1.
                                if (idx == 0) {
                                    final byte pendingDir = this.queuedTurn;
                                    if (!this.teleported) {
                                        if (pendingDir == -1) {
                                            try {
                                                if ((flash == 0 && !this.stunned) || this.game.state == 4) {
                                                    this.pixelX = pixX;
                                                    this.pixelY = pixY;
                                                    this.sprite.drawFrame(g, pixX - worldX, pixY - worldY, 2 - ((this.delay == 0) ? this.phase : 0), (curBodyDir == 3) ? 0 : ((curBodyDir == 2) ? 3 : ((curBodyDir == 1) ? 2 : 1)), 0, false, !SaveData.offscreenRender);
                                                }
                                                else {
                                                    if (!this.dying || this.game.state != 4) {
                                                        this.world.drawCell(g, null, pixX, pixY, 0);
                                                    }
                                                    if (this.stunTicks - idx < 4 && this.game.state != 4) {
                                                        SaveData.markerTiles.drawFrame(g, pixX - worldX, pixY - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                                                    }
                                                }
                                                // On phase 1 the next cell ahead gets frame 0, so
                                                // the head reaches into the tile it is entering; a
                                                // tile coded exactly 50 is skipped.
                                                if (this.phase == 1 && this.delay == 0) {
                                                    final int futurePixX = pixX + ImageBank.pixelOffsets[this.direction][0];
                                                    final int futurePixY = pixY + ImageBank.pixelOffsets[this.direction][1];
                                                    if (SaveData.tileMap[futurePixY / 16][futurePixX / 16] != 50) {
                                                        if (flash != 0) {
                                                            this.world.drawCell(g, null, futurePixX, futurePixY, 0);
                                                            if (this.stunTicks - idx < 4) {
                                                                SaveData.markerTiles.drawFrame(g, futurePixX - worldX, futurePixY - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                                                            }
                                                        }
                                                        else if (!this.stunned && !this.dying) {
                                                            this.sprite.drawFrame(g, futurePixX - worldX, futurePixY - worldY, 0, (curBodyDir == 3) ? 0 : ((curBodyDir == 2) ? 3 : ((curBodyDir == 1) ? 2 : 1)), 0, false, !SaveData.offscreenRender);
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {}
                                        }
                                    }
                                    else if (this.phase == 0 && this.prevPhase == 1 && this.moved) {
                                        this.teleported = false;
                                        this.pixelX = pixX;
                                        this.pixelY = pixY;
                                        this.sprite.drawFrame(g, pixX - worldX, pixY - worldY, 2 - ((this.delay == 0) ? this.phase : 0), (this.direction == 1) ? 0 : ((this.direction == 0) ? 3 : ((this.direction == 3) ? 2 : 1)), 0, false, !SaveData.offscreenRender);
                                    }
                                    // With a turn pending, the head cell gets frame 8 or 12 and
                                    // the cell in the new heading one frame less, both oriented by
                                    // the old heading and the turn. After a moved update, turning
                                    // is set and tick becomes -1, which the increment at the end
                                    // of paint raises to 0, so the next update steps again and
                                    // carries out the turn.
                                    if (pendingDir != -1) {
                                        try {
                                            if (this.direction == 2 && pendingDir == 1) {
                                                cellValue = 12;
                                                snakeOrientation = 1;
                                            }
                                            else if (this.direction == 0 && pendingDir == 1) {
                                                cellValue = 8;
                                                snakeOrientation = 3;
                                            }
                                            else if (this.direction == 2 && pendingDir == 3) {
                                                cellValue = 8;
                                                snakeOrientation = 1;
                                            }
                                            else if (this.direction == 0 && pendingDir == 3) {
                                                cellValue = 12;
                                                snakeOrientation = 3;
                                            }
                                            else if (this.direction == 1 && pendingDir == 2) {
                                                cellValue = 8;
                                                snakeOrientation = 0;
                                            }
                                            else if (this.direction == 3 && pendingDir == 2) {
                                                cellValue = 12;
                                                snakeOrientation = 0;
                                            }
                                            else if (this.direction == 3 && pendingDir == 0) {
                                                cellValue = 8;
                                                snakeOrientation = 2;
                                            }
                                            else if (this.direction == 1 && pendingDir == 0) {
                                                cellValue = 12;
                                                snakeOrientation = 2;
                                            }
                                            if (SaveData.tileMap[this.tileY][this.tileX] / 10 * 10 != 50) {
                                                if (flash != 0) {
                                                    this.world.drawCell(g, null, pixX / 16, pixY / 16, 1);
                                                    if (this.stunTicks - idx < 4 && this.game.state != 4) {
                                                        SaveData.markerTiles.drawFrame(g, pixX - worldX, pixY - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                                                    }
                                                }
                                                else {
                                                    this.sprite.drawFrame(g, pixX - worldX, pixY - worldY, cellValue, snakeOrientation, 0, false, !SaveData.offscreenRender);
                                                }
                                                final int tailX = pixX + ImageBank.pixelOffsets[pendingDir][0];
                                                final int tailY = pixY + ImageBank.pixelOffsets[pendingDir][1];
                                                if (!this.stunned && !this.dying) {
                                                    this.sprite.drawFrame(g, tailX - worldX, tailY - worldY, cellValue - 1, snakeOrientation, 0, false, !SaveData.offscreenRender);
                                                }
                                            }
                                            if (this.moved) {
                                                this.tick = -1;
                                                this.turning = true;
                                            }
                                        }
                                        catch (Exception ex) {}
                                    }
                                }
                                else {
                                    // During the sweep, a body cell on a 50-code cell the sweep
                                    // has reached restores both cells of the pair to background.
                                    if (SaveData.tileMap[pixY / 16][pixX / 16] / 10 * 10 == 50 && this.dying && this.stunTicks >= idx) {
                                        this.world.drawCell(g, null, pixX / 16, pixY / 16, 1);
                                        final int[] thatPortal = this.world.findPortal(pixX / 16, pixY / 16);
                                        this.world.drawCell(g, null, thatPortal[0], thatPortal[1], 1);
                                    }
                                    // Ordinary body cell: frame cellValue + phase, so straight and
                                    // corner frames alternate between two images with the phase.
                                    // Segments the sweep has already reached are not drawn.
                                    if (SaveData.tileMap[pixY / 16][pixX / 16] / 10 * 10 != 50) {
                                        if (flash != 0) {
                                            this.world.drawCell(g, null, pixX / 16, pixY / 16, 1);
                                            if (this.stunTicks - idx < 4) {
                                                SaveData.markerTiles.drawFrame(g, pixX - worldX, pixY - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                                            }
                                        }
                                        else if (!this.stunned || (this.stunned && flash == 0)) {
                                            if (!this.dying) {
                                                this.world.drawCell(g, null, pixX / 16, pixY / 16, 1);
                                            }
                                            if ((this.stunned && this.stunTicks < idx) || !this.stunned) {
                                                this.sprite.drawFrame(g, pixX - worldX, pixY - worldY, cellValue + this.phase, snakeOrientation, 0, false, !SaveData.offscreenRender);
                                            }
                                        }
                                    }
                                }
                                GameMidlet.setDrawEnabled(true);
                            }
                            // The cell right behind the head is marked covered, so checkCell
                            // treats it as body.
                            if (idx == 1) {
                                ImageBank.visited[cellY][cellX] = true;
                            }
                            // Step to the next cell and wrap the buffer index.
                            pixX += ImageBank.pixelOffsets[this.bodyBuffer[nextDir]][0];
                            pixY += ImageBank.pixelOffsets[this.bodyBuffer[nextDir]][1];
                            if (++nextDir == this.bodyBuffer.length) {
                                nextDir = 0;
                            }
                            // When the sweep reaches this segment, the view scrolls to centre on
                            // the next one.
                            if (this.stunTicks - idx == 0 && this.stunned) {
                                this.world.scrollTo(pixX - (GameEngine.screenWidth >> 1), pixY - (GameEngine.screenHeight >> 1) + GameWorld.layout.lineHeight, 2);
                            }
                        }
                    }
                    catch (Exception ex) {}
                    // After the walk, pixX/pixY are the tail end cell reached by the last entry.
                    // The tail takes frame 9 facing along that last entry.
                    final int nextBodyDir = (this.headIndex - 1 < 0) ? (this.bodyBuffer.length - 1) : (this.headIndex - 1);
                    if (this.bodyBuffer[nextBodyDir] == 2) {
                        cellValue = 9;
                        snakeOrientation = 3;
                    }
                    else if (this.bodyBuffer[nextBodyDir] == 0) {
                        cellValue = 9;
                        snakeOrientation = 1;
                    }
                    else if (this.bodyBuffer[nextBodyDir] == 3) {
                        cellValue = 9;
                        snakeOrientation = 0;
                    }
                    else if (this.bodyBuffer[nextBodyDir] == 1) {
                        cellValue = 9;
                        snakeOrientation = 2;
                    }
                    // If the previous tail cell was a 50-code cell, the tail has passed through
                    // the jump: the partner is redrawn and freed, and during tutorial step 3
                    // GameEngine.screenState becomes 17.
                    if (this.lastDrawY != -1 && SaveData.tileMap[this.lastDrawY / 16][this.lastDrawX / 16] / 10 * 10 == 50) {
                        final int[] lastDrawnPortal = this.world.findPortal(this.lastDrawX / 16, this.lastDrawY / 16);
                        if (GameEngine.tutorialActive && GameEngine.instance.tutorialStep == 3) {
                            GameEngine.stateTimer = 0;
                            GameEngine.screenState = 17;
                        }
                        if (!this.dying) {
                            this.world.drawCell(g, null, lastDrawnPortal[0], lastDrawnPortal[1], 1);
                        }
                        ImageBank.visited[lastDrawnPortal[1]][lastDrawnPortal[0]] = false;
                    }
                    // Tutorial step 4 moves on once the tail leaves a 40-code cell after a
                    // direction cell has steered the head.
                    if (SaveData.tileMap[this.lastDrawY / 16][this.lastDrawX / 16] / 10 * 10 == 40 && GameEngine.tutorialActive && GameEngine.instance.tutorialStep == 4 && this.gateTurned) {
                        GameEngine.stateTimer = 0;
                        GameEngine.screenState = 17;
                    }
                    // Background is redrawn at the old and new tail cells, and both stop counting
                    // as covered before the new tail is drawn and marked.
                    if (this.lastDrawX != -1 && this.lastDrawY != -1) {
                        this.world.drawCell(g, unused, this.lastDrawX, this.lastDrawY, 0);
                        this.world.drawCell(g, unused, pixX, pixY, 0);
                        ImageBank.visited[pixY / 16][pixX / 16] = false;
                        ImageBank.visited[this.lastDrawY / 16][this.lastDrawX / 16] = false;
                    }
                    this.lastDrawX = pixX;
                    this.lastDrawY = pixY;
                    // The tail animates with the phase only while no growth is pending.
                    final int tailPhase = this.phase;
                    // idx now counts the entries drawn. When the sweep is within five segments of
                    // the tail end, marker frames are drawn there; otherwise the tail sprite is
                    // drawn while stunTicks is below length, and always in game state 4.
                    if ((this.stunned && this.stunTicks - idx < 5 && this.stunTicks - idx > -1) && this.game.state != 4) {
                        if (this.game.state != 4) {
                            this.world.drawCell(g, null, pixX / 16, pixY / 16, 1);
                        }
                        if (this.stunTicks - idx < 4 && this.game.state != 4) {
                            SaveData.markerTiles.drawFrame(g, pixX - worldX, pixY - worldY, this.stunTicks - idx, 0, 0, false, !SaveData.offscreenRender);
                        }
                    }
                    else if ((this.stunTicks < this.length && this.game.state != 4) || this.game.state == 4) {
                        this.sprite.drawFrame(g, pixX - worldX, pixY - worldY, cellValue + ((this.growth == 0) ? tailPhase : 0), snakeOrientation, 0, false, !SaveData.offscreenRender);
                    }
                    ImageBank.visited[pixY / 16][pixX / 16] = true;
                }
                catch (Exception ex2) {}
            }
            // tick advances only after a paint that followed an update, which keeps phase in step
            // with actual moves.
            if (this.moved) {
                this.active = false;
                if (this.active) {
                    this.paint(g, unused, worldX, worldY);
                    return;
                }
                ++this.tick;
            }
            this.dirty = false;
            // The sweep advances one segment per paint while screenState is 1.
            if (this.stunned && GameEngine.screenState == 1) {
                ++this.stunTicks;
            }
            // Clearing moved lets the next update run.
            this.moved = false;
        }
        catch (Exception ex3) {}
    }

    /**
     * Drops the shared map so the next construction allocates one sized from the current tile map.
     */
    public static final void clearDistanceMap() {
        ImageBank.distanceMap = null;
    }

    /**
     * Searches from (x, y) with four retries, each of which may choose a new target.
     */
    public final byte findPath(final int x, final int y) {
        return this.searchPath(x, y, 4);
    }

    // breadth-first search from the target back to the start cell
    public byte searchPath(final int _startX, final int _startY, final int retries) {
        // A negative target means a new one must be chosen. The world's lastX/lastY cell is used
        // when it differs from the previous target, is non-empty and the game is in state 0, 2 or
        // 4. Otherwise up to 32 random cells are drawn, rejecting blocked ones and free ones with
        // fewer than three free neighbours. The choice is remembered in tx/ty and marked 100, the
        // base mark of the search.
        if (this.targetX < 0 || this.targetY < 0) {
            ImageBank.distanceMap[_startY][_startX] = 0;
            this.targetX = this.tx;
            this.targetY = this.ty;
            final int tileX = this.world.lastX;
            final int tileY = this.world.lastY;
            if ((this.targetX != tileX || this.targetY != tileY) && (this.game.state == 2 || this.game.state == 0 || this.game.state == 4) && tileX > 0 && tileY > 0 && SaveData.tileMap[tileY][tileX] != -1) {
                this.targetX = tileX;
                this.targetY = tileY;
            }
            else {
                for (int randomTries = 0; ((this.targetX == this.tx && this.targetY == this.ty) || ImageBank.distanceMap[this.targetY][this.targetX] == 90) && randomTries < 32; ++randomTries) {
                    this.targetX = SaveData.randomInt(2, ImageBank.distanceMap[0].length - 3);
                    this.targetY = SaveData.randomInt(2, ImageBank.distanceMap.length - 3);
                    int unvisitedNeighbors = 0;
                    if (ImageBank.distanceMap[this.targetY][this.targetX] == 0) {
                        if (ImageBank.distanceMap[this.targetY - 1][this.targetX] == 0) {
                            ++unvisitedNeighbors;
                        }
                        if (ImageBank.distanceMap[this.targetY + 1][this.targetX] == 0) {
                            ++unvisitedNeighbors;
                        }
                        if (ImageBank.distanceMap[this.targetY][this.targetX + 1] == 0) {
                            ++unvisitedNeighbors;
                        }
                        if (ImageBank.distanceMap[this.targetY][this.targetX - 1] == 0) {
                            ++unvisitedNeighbors;
                        }
                        if (unvisitedNeighbors < 3) {
                            this.targetX = this.tx;
                            this.targetY = this.ty;
                        }
                    }
                }
            }
            this.tx = this.targetX;
            this.ty = this.targetY;
            ImageBank.distanceMap[this.targetY][this.targetX] = 100;
        }
        this.startX = _startX;
        this.startY = _startY;
        boolean foundPath = false;
        int pathDistance = 101;
        // The first frontier is the target alone; marks rise by one per level, starting at 101.
        this.queueA[0][0] = (byte) this.targetX;
        this.queueA[0][1] = (byte) this.targetY;
        byte[][] nextFronts = this.queueB;
        byte[][] currentFronts = this.queueA;
        try {
            // the cell behind the head is blocked while searching
            final int parentY = this.startY + ImageBank.directionDeltas[ImageBank.oppositeDirs[this.direction]][1];
            final int parentX = this.startX + ImageBank.directionDeltas[ImageBank.oppositeDirs[this.direction]][0];
            // The cell behind the head is set to 0 again after the search.
            if (ImageBank.distanceMap[parentY][parentX] == 0) {
                ImageBank.distanceMap[parentY][parentX] = 90;
            }
            int cellIndex = 0;
            int pathCellCount = 1;
            // Each frontier cell marks its free (0) neighbours with pathDistance and queues them.
            // The search stops when the start comes up in a frontier or a level adds nothing. A
            // queue holds 50 cells; a neighbour beyond that throws, is caught for that direction
            // and stays marked without being queued.
            while (!foundPath && pathCellCount != 0) {
                try {
                    final int frontier = pathCellCount;
                    pathCellCount = 0;
                    for (int i = 0; i < frontier; ++i) {
                        final byte nx = currentFronts[i][0];
                        final byte ny = currentFronts[i][1];
                        // The start is detected when taken from a frontier, not when marked, so
                        // after the break the swap and increment still run: a start marked k
                        // leaves pathDistance at k + 2.
                        if (nx == this.startX && ny == this.startY) {
                            foundPath = true;
                            break;
                        }
                        for (int d = 0; d < ImageBank.directionDeltas.length; ++d) {
                            try {
                                if (nx != this.startX || ny != this.startY || this.direction != ImageBank.oppositeDirs[this.direction]) {
                                    final byte neighborY = (byte)(ny + ImageBank.directionDeltas[d][1]);
                                    final byte neighborX = (byte)(nx + ImageBank.directionDeltas[d][0]);
                                    if (nx > 0 && ny > 0 && neighborX < ImageBank.mapWidth && neighborY < ImageBank.mapHeight && ImageBank.distanceMap[neighborY][neighborX] == 0) {
                                        // Marks are cast to byte, so they stay above 99 only up to
                                        // 127; deeper levels wrap to negative values.
                                        ImageBank.distanceMap[neighborY][neighborX] = (byte)pathDistance;
                                        nextFronts[pathCellCount][0] = neighborX;
                                        nextFronts[pathCellCount][1] = neighborY;
                                        ++pathCellCount;
                                    }
                                }
                            }
                            catch (Exception ex) {}
                        }
                        ++cellIndex;
                    }
                    // Arrays compare by identity here, so this swaps the roles of the two queues.
                    if (nextFronts.equals(this.queueA)) {
                        nextFronts = this.queueB;
                        currentFronts = this.queueA;
                    }
                    else {
                        nextFronts = this.queueA;
                        currentFronts = this.queueB;
                    }
                    ++pathDistance;
                }
                catch (Exception ex2) {}
            }
            if (parentX > -1 && parentY > -1) {
                ImageBank.distanceMap[parentY][parentX] = 0;
            }
            // Failed with retries left: retarget to the cell with the largest mark above 90, the
            // reached cell farthest from the target, clear the marks and search again. If no cell
            // was reached, targetX stays -1 and the retry chooses a new target.
            if (!foundPath && retries > 0) {
                // retry towards the farthest cell that was reached
                this.targetX = -1;
                this.targetY = -1;
                byte bestDistance = 0;
                for (int y = 0; y < ImageBank.mapHeight; ++y) {
                    for (int x = 0; x < ImageBank.mapWidth; ++x) {
                        final byte cellDistance = ImageBank.distanceMap[y][x];
                        if (cellDistance > 90 && cellDistance > bestDistance) {
                            bestDistance = cellDistance;
                            this.targetX = x;
                            this.targetY = y;
                        }
                    }
                }
                this.clearScratch();
                return this.searchPath(_startX, _startY, retries - 1);
            }
            // Out of retries: a one-cell path is made to the first neighbour, in direction order 0
            // to 3, that expandNeighbors reports as free, not behind the head and with a free cell
            // beyond it.
            if (!foundPath) {
                final byte[][] firstSteps = this.expandNeighbors(_startX, _startY, this.direction, 2);
                if (firstSteps != null) {
                    for (int moveIdx = 0; moveIdx < 4; ++moveIdx) {
                        if (firstSteps[moveIdx] != null) {
                            final int pathTargetX = firstSteps[moveIdx][0];
                            this.pathTargetX = pathTargetX;
                            this.targetX = pathTargetX;
                            final int pathTargetY = firstSteps[moveIdx][1];
                            this.pathTargetY = pathTargetY;
                            this.targetY = pathTargetY;
                            this.pathDistance = pathDistance - 1;
                            this.pathIndex = 0;
                            this.pathCells = new byte[][] { { firstSteps[moveIdx][0], firstSteps[moveIdx][1] } };
                            this.pathLength = 1;
                            return 0;
                        }
                    }
                    return 0;
                }
            }
            else {
                // pathDistance - 1 is one above the start's mark; tracePath builds pathCells from
                // it.
                this.pathDistance = pathDistance - 1;
                this.tracePath(this.startX, this.startY);
            }
        }
        catch (Exception ex3) {}
        return 0;
    }

    /**
     * Entry i of the result is the neighbour in direction i when it lies inside the border (x and
     * y above 0), is not the reverse of incomingDirection, is free (0) and, while remainingDepth
     * is above 1, has such a neighbour itself. Other entries are null, and the method returns null
     * when no entry qualifies.
     */
    public byte[][] expandNeighbors(final int x, final int y, final int incomingDirection, final int remainingDepth) {
        final byte[][] result = new byte[4][2];
        int nextX = 0;
        int nextY = 0;
        for (int i = 0; i < 4; ++i) {
            nextY = y + ImageBank.directionDeltas[i][1];
            nextX = x + ImageBank.directionDeltas[i][0];
            if (nextX > 0 && nextY > 0 && nextX < ImageBank.mapWidth && nextY < ImageBank.mapHeight && incomingDirection != ImageBank.oppositeDirs[i] && ImageBank.distanceMap[nextY][nextX] == 0) {
                if (remainingDepth > 1) {
                    if (this.expandNeighbors(nextX, nextY, i, remainingDepth - 1) == null) {
                        result[i] = null;
                    }
                    else {
                        result[i][0] = (byte)nextX;
                        result[i][1] = (byte)nextY;
                    }
                }
                else {
                    result[i][0] = (byte)nextX;
                    result[i][1] = (byte)nextY;
                }
            }
            else {
                result[i] = null;
            }
        }
        byte[][] output = null;
        for (int j = 0; j < result.length; ++j) {
            if (result[j] != null) {
                output = result;
                break;
            }
        }
        return output;
    }

    /**
     * Resets every search mark to 0 while keeping blocked cells (90).
     */
    public final void clearScratch() {
        for (int y = 0; y < ImageBank.mapHeight; ++y) {
            for (int x = 0; x < ImageBank.mapWidth; ++x) {
                if (ImageBank.distanceMap[y][x] != 90) {
                    ImageBank.distanceMap[y][x] = 0;
                }
            }
        }
    }

    /**
     * Hands out path cells in order. When the last cell is due, it returns the target instead and
     * plans the next path from the target, with targetX at -1 so that search chooses a new target.
     * With pathLength 1 the plan is renewed on the first call.
     */
    public byte[] nextPathCell() {
        if (this.pathIndex >= this.pathLength - 1) {
            this.pathIndex = 0;
            final int pathX = this.targetX;
            final int pathY = this.targetY;
            this.targetX = -1;
            try {
                final byte fromX = (byte)this.startX;
                final byte fromY = (byte)this.startY;
                if (this.pathLength > 1) {
                    final byte lastPathX = this.pathCells[this.pathLength - 2][0];
                    final byte lastPathY = this.pathCells[this.pathLength - 2][1];
                }
            }
            catch (Exception ex) {}
            this.findPath(pathX, pathY);
            return new byte[] { (byte)pathX, (byte)pathY };
        }
        return this.lastCell = this.pathCells[this.pathIndex++];
    }

    // walks the distance map downhill from the start cell to the target
    public void tracePath(int x, int y) {
        int nextX = 0;
        int nextY = 0;
        // The first pass finds the lowest mark above 99 among the start's neighbours, normally one
        // below the start's own. The second pass walks from that mark down to 100, each step
        // moving to a neighbour holding the wanted mark. With the start beside the target (start
        // marked 101, pathDistance 102), the first pass finds 100 and the path is the single
        // target cell.
        int key = this.pathDistance;
        int cellIndex = 0;
        try {
            this.pathIndex = 0;
            for (int i = 0; i < ImageBank.directionDeltas.length; ++i) {
                nextX = x + ImageBank.directionDeltas[i][0];
                nextY = y + ImageBank.directionDeltas[i][1];
                if (ImageBank.distanceMap[nextY][nextX] < key && ImageBank.distanceMap[nextY][nextX] > 99) {
                    key = ImageBank.distanceMap[nextY][nextX];
                }
            }
            // Room for pathDistance - 99 cells, two more than the steps between start and target.
            this.pathCells = new byte[this.pathDistance - 99][2];
            for (int nextDistance = key; nextDistance >= 100; --nextDistance) {
                for (int j = 0; j < ImageBank.directionDeltas.length; ++j) {
                    nextX = x + ImageBank.directionDeltas[j][0];
                    nextY = y + ImageBank.directionDeltas[j][1];
                    if (nextX > -1 && nextY > -1 && nextX < ImageBank.mapWidth && nextY < ImageBank.mapHeight && ImageBank.distanceMap[nextY][nextX] == (byte)nextDistance) {
                        x += ImageBank.directionDeltas[j][0];
                        y += ImageBank.directionDeltas[j][1];
                        this.pathCells[cellIndex][0] = (byte)x;
                        this.pathCells[cellIndex][1] = (byte)y;
                        ++cellIndex;
                        break;
                    }
                }
            }
            // pathLength counts only the steps actually found.
            this.pathLength = cellIndex;
        }
        catch (Exception ex) {}
        // Marks are cleared once the path is copied out, so between searches the map holds only 0
        // and 90.
        this.clearScratch();
    }
}
