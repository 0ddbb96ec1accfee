/*
 * Runs the whole game on one full-screen canvas. A background thread in run calls updateState
 * about every 60 ms under this object's lock to advance timers and screen changes. paint draws the
 * screen picked by the static gameState and, during play, also advances animation, combat and win
 * checks. The key handlers switch gameState, menuState and subState. Level data comes from
 * per-level blocks in bundled resource files, and team and progress are kept in a PersistentStore.
 * Static scratch fields such as tmpX, tmpY, panelW and panelH are rewritten by many helpers, and
 * while needRedraw is set the thread waits for wakeUp.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both the canvas and the tick loop. The platform calls paint and the key methods on its own
 * thread while run drives updateState, and both sides share the same fields; only run and wakeUp
 * synchronize, on this object.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * One short label per team slot 0 to 4. The status bar indexes it by currentPlayer and the
     * team screen by menuIndex.
     */
    private static final String[] ELEMENT_NAMES = {"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};

    /**
     * Battle backdrop. It is loaded when the battle warning ends and drawn twice side by side in
     * paintBattle; it is set to null when a battle ends and by releaseImages.
     */
    private Image bgImage;
    /**
     * Battle phase read by paintBattle and keyPressed: 0 opening curtain, 1 round banner, 2
     * waiting for the player's throw, 5 player lost the round, 6 the monster was hit, 7 a shield
     * took the blow.
     */
    private byte phase;
    /**
     * Set by handleAction when a step would enter lockedCell before the key holder is rescued.
     * paintPlayers turns it into a message on the next walking frame and clears it.
     */
    private boolean keyMissing;
    /**
     * msgX, msgY, msgWidth and msgHeight are the message box geometry filled by setMessageSize and
     * read by paintMessage; msgLines holds the text rows.
     */
    private int msgHeight;
    private String[] msgLines;
    private int msgWidth;
    private int msgX;
    private int msgY;
    /**
     * One entry per room of the loaded layer; -1 makes the monsters, humans and switch in that
     * room visible. loadLevelData starts every room at 0 except the last one and, on level id 5,
     * room 12.
     */
    public static byte[] roomFlags;
    /**
     * Left edges of the two backdrop copies. paintBattle keeps them one image width apart so the
     * strip wraps without a gap.
     */
    private int scrollX;
    private int scrollX2;
    /**
     * Counts down the curtain bar width in battle phase 0, from 10 to 0, one pixel per frame.
     */
    private byte animCounter;
    /**
     * Dice faces in 15 by 15 tiles, created on first use by paintDice; tile roll + 1 is drawn for
     * each side.
     */
    private TiledImage diceSprite;
    private Image battleImage;
    /**
     * Last result of checkWin's countdown test, true when levelFlag is 0.
     */
    boolean cooldownDone;
    private byte[] switchRoom;
    /**
     * Runs 0 to 3 and back to 0 while paintDice shows a hit; keyPressed resets it at each throw.
     */
    private byte blinkFrame;
    /**
     * -1 while a level's switch is still pending (ids 3, 4 and 8 from initLevel), 0 otherwise. The
     * switch countdown sets it to 0, which is the win condition for those levels.
     */
    private byte levelFlag;
    /**
     * Countdown for timed levels, lowered by updateState. paint uses it directly as the gauge's
     * arc angle in degrees, so the largest start value, 350, still fits within a full circle.
     */
    private int timeLeft;
    private byte[] switchCol;
    private byte[] switchRow;
    /**
     * Sub-screen shared by the shop and the team screen. In the shop 0 is the list, 2 a notice, 3
     * the purchase question and 4 draws nothing; on the team screen 1 is the start-playing
     * question.
     */
    private byte menuSubState;
    /**
     * true shows the weapon list in the shop, false the equipment list. It also selects the price
     * index: menuIndex for weapons and menuIndex + 5 for equipment.
     */
    private boolean weaponTab;
    /**
     * Screen selector for paint, updateState and keyPressed: -1, 0 and 1 splash screens, 2 menus,
     * 3 play, 4 a loading step picked by nextScreen, 6 shop, 8 return-to-menu dialog, 9 text
     * pages, 11 team, 12 team wiped out, 13 victory, 15 mission failed, 16 intro.
     */
    public static byte gameState;
    /**
     * Normal-mode level chosen in level select and advanced by a win; it becomes currentLevelIdx.
     */
    private byte levelSlot;
    /**
     * Cell index of the current player during normal play and -1 otherwise. paintPlayers sets it,
     * and it is compared with human and target cells.
     */
    public int playerCell;
    /**
     * Door tables from dr.bin, one row per door and one entry per point, refilled by loadLevelData
     * for each layer.
     */
    public static byte[][][] doorPoints;
    public static byte[][] doorRooms;
    public static byte[] doorTypes;
    public static byte[][] doorLooks;
    boolean allMonstersDone;

    /* monster arrays */
    private byte[] monsterRoom;
    /**
     * Monster's hand for the current round, 0 to 2. It is redrawn on every frame of battle phase
     * 1, so the value from the last frame of that phase stands.
     */
    private int enemyRoll;
    /**
     * Hit points, set to 3 for every monster at load. A won round lowers them by its damage, and
     * they are shown as force pips during battle.
     */
    private byte[] monsterHp;
    /**
     * Movement pattern from mon.bin: 0 walks along a row, 1 along a column.
     */
    private byte[] monsterKind;
    /**
     * Monster mode: 0 still, 1 patrolling, 2 defeated, 3 watching in place with a view disc, 4
     * frozen by the oscillator burst.
     */
    private byte[] monsterState;
    /**
     * Frames since the last whole-cell step, 0 to 5. moveMonster moves 3 px per frame and changes
     * the cell on the sixth frame, 18 px in all.
     */
    private byte[] monsterStep;
    /**
     * monsterCol and monsterRow hold the cell; monsterPx and monsterPy hold the map pixel position
     * used while walking.
     */
    private byte[] monsterCol;
    private byte[] monsterRow;
    /**
     * Facing: 0 up, 1 down, 2 left, 3 right, the same codes the players use.
     */
    private byte[] monsterDir;
    private int[] monsterPx;
    private int[] monsterPy;
    /**
     * Monster fighting the current battle, set when its view catches the current player.
     */
    private byte selectedMonster;

    /**
     * Equipment code per member from the shop: -1 none, 3 the detector that toggles showPos, 4 the
     * oscillator. Key 0 uses it.
     */
    private byte[] equipSlot;
    /**
     * Oscillator uses left, set to 3 at purchase; the item is removed when this reaches 0.
     */
    private byte[] equipCharges;
    /**
     * Capacities: indexes 0 to 4 are the five weapons' ball counts, and 5 to 9 are the equipment
     * quantities shown in the shop.
     */
    private byte[] ammoMax;
    /**
     * Sheet for monsters and for waiting and rescued humans, freed by releaseImages and reloaded
     * by loadLevel.
     */
    private Image enemyImage;
    /**
     * Last target-cell test from checkWin.
     */
    boolean tileMatch;
    /**
     * Target cell per level id for position wins. -1 marks ids without a target, and checkWin
     * reads only ids 0, 5 and 6.
     */
    private byte[] targetX;
    private byte[] targetY;

    /* thrown oscillator state */
    private byte chargePower;
    /**
     * Pixels travelled since the projectile last moved a cell; every 18 px the grid cell advances.
     */
    private byte animTimer;
    /**
     * Step of the oscillator sequence in subState 11: 0 charging, 1 flight, 2 burst.
     */
    private static byte animMode;
    /**
     * The flying projectile's grid cell (aimCol, aimRow), pixel position (aimPx, aimPy), direction
     * and per-frame speed.
     */
    private byte aimCol;
    private byte aimRow;
    private byte moveSpeed;
    private byte aimDir;
    private int aimPx;
    private int aimPy;

    /**
     * One room byte per entity of the layer, read from for.bin by loadLevelData.
     */
    public static byte[] entityRooms;
    /**
     * Play mode inside gameState 3: 0 message box, 2 exploring, 3 enemy-defeated picture, 5 battle
     * warning, 7 battle, 10 time up, 11 oscillator, 12 switch countdown.
     */
    public static byte subState;
    /**
     * Player sprite sheet. The constructor first loads a splash picture here, and the
     * asset-loading step replaces it with the sprite sheet before play.
     */
    private Image girlImage;
    /**
     * Ammo per member. A won battle round spends as many balls as the damage it deals, and the
     * status bar blinks the ammo icon at 1 or fewer.
     */
    private byte[] ballCount;
    /**
     * Shield charges per member, 3 after purchase. Each lost round uses one instead of force.
     */
    private byte[] defenceCount;
    /**
     * Player's hand, 0 to 2. It is cycled every sixth frame during battle phase 2, and the key
     * press that resolves the round reads its current value.
     */
    private int playerRoll;
    /**
     * Force per member, 0 to 3. A lost round without a shield takes one, and at 0 the member dies.
     */
    private byte[] forceLevel;
    /**
     * Slot, 0 to 4, of the member the player controls.
     */
    public byte currentPlayer;
    /**
     * Members able to play. When a battle drops it to 0 the game goes to the team-wiped screen.
     */
    private byte aliveCount;

    /* player arrays (5 slots) */
    private byte[] playerState;
    /**
     * Set by key release, by blocked steps and by many events. While a member walks, paintPlayers
     * treats it as a request to stop at the next whole cell; handleAction clears it when a walk
     * starts.
     */
    public boolean needRepaint;
    public byte[] playerCol;
    public byte[] playerRow;
    private byte[] playerDir;
    /**
     * Player map pixel positions, changed by movePlayer 6 px at a time.
     */
    private int[] playerPx;
    private int[] playerPy;
    /**
     * Weapon per member: -1 for none or 0 to 4. It sets battle damage and the size of an ammo
     * refill.
     */
    private byte[] gunType;

    static int panelH;
    /**
     * Whether a saved level exists. It enables the continue menu item and is stored under the key
     * list.
     */
    private boolean hasSavedLevel;
    /**
     * First level index shown in the level-select window. On text pages other than 0, 1 and 3,
     * keyPressed cycles it from 4 down to 0.
     */
    private byte levelScroll;
    /**
     * Humans rescued this level. checkWin counts them, and the victory reward pays 200 each.
     */
    private byte humansRescued;
    private String popupText;
    /**
     * Permutation of slots 0 to 4, kept sorted by row in paintPlayers.
     */
    byte[] drawOrder;
    /**
     * Start cell per level id. Members stand in consecutive columns from startCol, on row
     * startRow.
     */
    private byte[] startCol;
    private byte[] startRow;
    /**
     * Text page for gameState 9: 0 controls, 1 credits, 3 story; any other value draws only the
     * frame.
     */
    private static byte helpPage;
    /**
     * Detector view. It draws every room's monsters and humans, a frame around the view and the
     * scroll position; battles, defeats and initLevel clear it.
     */
    public boolean showPos;
    /**
     * true while playing the special mode, whose progress is kept in expLevelNum and
     * expCurrentLevel instead of levelNum and levelSlot.
     */
    private boolean expMode;
    /**
     * expPassed and passPassed record that level id 9 or 10 was won in the special or normal mode;
     * passPassed unlocks the special mode.
     */
    private boolean expPassed;
    private boolean passPassed;
    /**
     * Set by confirming victory, so that the next save step reopens level select instead of the
     * main menu.
     */
    private boolean requestNextLevel;
    /**
     * While true, paint shows the item panel; keyReleased clears it.
     */
    private boolean starKeyHeld;
    /**
     * While # is held, paint shows the minimap instead of the map.
     */
    private boolean hashKeyHeld;
    /**
     * Icon sheet with 16 px rows for weapons, equipment and shields.
     */
    private Image itemsImage;
    /**
     * Locked cell as column and row for ids 0 and 2 to 8, set by initLevel.
     */
    private byte[] lockedCell;
    /**
     * Index of the human whose rescue opens lockedCell.
     */
    private byte keyHolder;
    /**
     * Monsters defeated this level, by touch or in battle. The victory reward pays 300 each, and
     * checkWin compares the count with the monster total.
     */
    private byte enemiesKilled;
    /**
     * Loop bound shared by paintMonsters and paintHumans; each sets it to its own array length
     * first.
     */
    static int monsterCount = 0;
    /**
     * Highest unlocked normal-mode level index, 0 to 10; level select lists levels 0 to levelNum.
     */
    private byte levelNum;
    private byte expLevelNum;
    private byte expCurrentLevel;
    /**
     * Name of the level highlighted in level select, shown again beside the minimap.
     */
    private String levelName;
    /**
     * Colour of the view discs, advanced by paintMonsters on each frame.
     */
    private int discColor;
    private byte frameIdx;
    /**
     * Size of the view disc; getOffset and isHit derive its placement and test areas from these
     * values.
     */
    private int shapeHeight;
    private int shapeWidth;
    /**
     * Which step gameState 4 runs: 0 load and play a level, 1 load the assets and the save, 2 save
     * and return to the menu, 3 exit.
     */
    private static byte nextScreen;
    private Image titleImage;
    public Image logoImage;
    /**
     * Map renderer and collision source. It is created for the first level and reused with a new
     * layer after that.
     */
    private TileMap tileMap;
    /**
     * Rectangles per room from map.bin, four bytes each.
     */
    public static byte[][][] mapData;
    /**
     * Highlighted row of the current menu; the team screen also uses it for the member shown.
     */
    private byte menuIndex;
    /**
     * Menu page inside gameState 2: 0 main, 1 mode, 2 level select, 3 confirm new game, 4 confirm
     * quit, 5 level chosen, 6 briefing.
     */
    private static byte menuState;
    /**
     * Money for the shop. A fresh team gets 1500, and a victory adds its reward.
     */
    private int money;
    /**
     * Maps a level slot to a level id; each slot maps to the id with the same number.
     */
    static byte[] levelIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Shows the new-level banner over level select while the highlighted row is the newest
     * unlocked level; the next key press clears it.
     */
    private boolean newLevelShown;
    /**
     * Flipped by many painters to blink things on alternate frames; it also picks the walking
     * frame.
     */
    public boolean borderFlashToggle;
    /**
     * Cell the current player is trying to enter, written by canMove; set to -1 once the walk
     * stops.
     */
    public int nextCell;
    /**
     * Prices: 0 to 4 are the weapons and 5 to 9 the equipment, indexed the same way as ammoMax.
     */
    private short[] prices;
    /**
     * Alternates the waiting humans' animation frame on each paint.
     */
    private boolean flipFlag;
    /**
     * Remaining angle of the switch countdown arc: 360 at the start, 20 less per frame.
     */
    private int deathArc;
    /**
     * Last all-rescued test from checkWin.
     */
    boolean allRescued;

    /* hostage arrays */
    private byte[] humanRoom;
    /**
     * 0 for a waiting human, 1 for a rescued one; the array length is the human count.
     */
    private byte[] humanDone;
    private byte[] humanCol;
    private byte[] humanRow;

    /**
     * Baseline of the first text line on a scrolling page, falling by 1 on each paint.
     */
    private int scrollOffset;
    /**
     * Round number of the current battle, counted from 0.
     */
    private byte roundNum;
    private boolean running;
    /**
     * Enemy-defeated picture, loaded on demand and dropped when that screen ends.
     */
    private Image silentImage;
    /**
     * Static scratch copies of a monster's state and of both directions, used by the loop in
     * paintMonsters.
     */
    static byte curState = 0;
    /**
     * Sheet of small icons: overhead markers, the ammo icon, the projectile, the burst and the
     * switch, each picked by a vertical offset under a clip.
     */
    private Image specialImage;
    /**
     * Steps of the current player's walk since the last whole cell, 0 to 2.
     */
    private byte moveCounter;
    /**
     * When true, run waits on this object until wakeUp notifies it. Static screens set it so that
     * the thread idles.
     */
    private boolean needRedraw;
    /**
     * Ticks counted toward the next timeLeft decrement.
     */
    private byte timerTicks;
    private byte currentLevelIdx;
    int lastResult;
    /**
     * General frame or tick counter shared by many states; most transitions reset it to 0.
     */
    private int stateTimer;
    /**
     * Frames since the player's hand last changed in battle phase 2.
     */
    private byte waitTimer;
    static int panelW;
    /**
     * Briefing lines per level id. The level-select confirm creates it with every entry null, so
     * no briefing is shown.
     */
    private String[][] briefingTexts;
    static byte curPlayerDir = 0;
    static byte curDir = 0;
    static int tmpX = 0;
    private static int drawX;
    static int tmpY = 0;
    /**
     * Vertical positions of the intro's rising and falling black curtain columns.
     */
    int curtainUpY;
    int curtainDownY;
    private static int drawY;

    /**
     * Per-level tables are indexed by level id: targetX/targetY and startCol/startRow have eleven
     * entries (ids 0 to 10), switchCol/switchRow/switchRoom nine. prices and ammoMax list five
     * weapons, then five pieces of equipment.
     */
    public MainCanvas() {
        // Only ids 0, 5 and 6 have a target cell; the others hold -1.
        this.targetX = new byte[] { 15, -1, -1, -1, -1, 6, 20, -1, -1, -1, -1 };
        this.targetY = new byte[] { 0, -1, -1, -1, -1, 28, 34, -1, -1, -1, -1 };
        this.switchCol = new byte[] { 0, 0, 0, 21, 17, 0, 0, 0, 26 };
        this.switchRow = new byte[] { 0, 0, 0, 29, 7, 0, 0, 0, 33 };
        this.switchRoom = new byte[] { 0, 0, 0, 2, 10, 0, 0, 0, 7 };
        // startCol[10] also gives the column of members 3 and 4 on level id 5; see initPositions.
        this.startCol = new byte[] { 14, 5, 27, 23, 10, 29, 7, 27, 3, 16, 2 };
        this.startRow = new byte[] { 31, 2, 11, 25, 27, 2, 3, 5, 17, 27, 3 };

        // Prices and capacities share one index: weapon i uses entry i and equipment i uses entry
        // i + 5. For example, the oscillator is equipment 4, so it costs prices[9] = 1500 and
        // holds ammoMax[9] = 3.
        this.prices = new short[] { 2000, 2600, 3200, 3600, 5000, 500, 1000, 1200, 2500, 1500 };
        this.ammoMax = new byte[] { 8, 12, 12, 15, 18, 1, 1, 3, 1, 3 };

        this.curtainUpY = 0;
        this.curtainDownY = 0;
        this.animCounter = 10;
        this.drawOrder = new byte[] { 0, 1, 2, 3, 4 };

        // A 65 px square disc; getOffset uses shapeWidth / 4 * 3 = 48 px of it when placing the
        // disc around the monster.
        this.shapeWidth = 65;
        this.shapeHeight = 65;
        this.frameIdx = 0;
        this.discColor = 10092339;
        this.running = true;

        // Only the splash images are loaded here. If either load throws, gameState is left as it
        // was instead of being set to -1.
        try {
            this.logoImage = Image.createImage("/res/logo0.png");
            this.girlImage = Image.createImage("/res/vendor.png");
            // Starts the logo screen; updateState moves on after 30 ticks.
            MainCanvas.gameState = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Launch: the projectile starts at the current player's cell with a speed of chargePower / 3 px
     * per frame, so a full charge of 50 gives 16. chargePower is cleared so the next charge starts
     * from zero. If the cell ahead is blocked at launch, the direction is reversed before the
     * flight begins.
     */
    private final void launchOscillator() {
        // The flight starts from the thrower's cell rather than its pixel position, so the grid
        // cell and aimPx/aimPy agree from the first frame.
        this.aimCol = this.playerCol[this.currentPlayer];
        this.aimRow = this.playerRow[this.currentPlayer];

        this.aimPx = this.aimCol * this.tileMap.tileSizeW;
        this.aimPy = this.aimRow * this.tileMap.tileSizeH;

        this.animTimer = 0;
        this.moveSpeed = (byte) (this.chargePower / 3);
        this.chargePower = 0;
        this.aimDir = this.playerDir[this.currentPlayer];

        // Directions pair as 0/1 and 2/3, and the reversal swaps within a pair. For example, a
        // member facing a wall to the left (2) throws to the right (3).
        if (this.tileMap.isBlocked(this.tileMap.neighbourIndex(this.aimDir, this.aimCol, this.aimRow))) {
            this.aimDir = this.aimDir == 0 ? (byte) 1 : (this.aimDir == 1 ? (byte) 0 : (this.aimDir == 2 ? (byte) 3
                    : (byte) 2));
        }

        // Switches paint's subState 11 handler from the charge bar to the flight.
        animMode = 1;
    }

    /**
     * Picks the next member after currentPlayer that is neither dead (2) nor absent (5), wrapping
     * from 4 to 0. offset walks all five slots, so the last slot tried is currentPlayer itself; if
     * all five are out, currentPlayer does not change. With recenter set, the view then scrolls to
     * the new member. Example: currentPlayer 4 with slot 0 dead gives 1.
     */
    private void selectNextPlayer(boolean recenter) {
        int offset = 0;

        while (offset < 5) {
            // The start slot is currentPlayer + 1, wrapped to 0 after 4; offset is then added
            // modulo 5.
            int index = ((this.currentPlayer + 1 > 4 ? 0 : this.currentPlayer + 1) + offset) % 5;
            if (this.playerState[index] == 2 || this.playerState[index] == 5) {
                ++offset;
                continue;
            }
            this.currentPlayer = (byte) index;
            if (recenter) {
                this.centerView();
                this.repaint();
                return;
            }
            break;
        }
    }

    /**
     * Drops the backdrop and the monster and battle sheets before menus and level loads. paintDice
     * and loadLevel load them again when they are null.
     */
    private final void releaseImages() {
        this.bgImage = null;
        this.enemyImage = null;
        this.battleImage = null;
        System.gc();
    }

    /**
     * Draws one battle frame and advances the battle phase. It is called from paint while subState
     * is 7 and behind the return-to-menu dialog; x and y only place the opening curtain.
     */
    private void paintBattle(Graphics graphics, int x, int y) throws Exception {
        graphics.drawImage(this.bgImage, this.scrollX, 88, 0);
        graphics.drawImage(this.bgImage, this.scrollX2, 88, 0);

        /* scroll background horizontally (two copies for seamless wrapping) */
        this.scrollX -= 10;
        this.scrollX2 -= 10;

        // When a copy has moved fully past the left edge it is placed right after the other copy.
        // Example: with a 200 px image, scrollX -200 and scrollX2 0, scrollX becomes 200.
        if (this.scrollX + this.bgImage.getWidth() <= 0) {
            this.scrollX = this.scrollX2 + this.bgImage.getWidth();
        }

        if (this.scrollX2 + this.bgImage.getWidth() <= 0) {
            this.scrollX2 = this.scrollX + this.bgImage.getWidth();
        }

        switch (this.phase) {
            case 0: {
                this.paintDice(graphics, false, false);
                // Twenty black bars 10 px apart, each animCounter px wide. As the width falls from
                // 10 to 0 the bars thin out and reveal the scene over 11 frames.
                int barX = x;
                for (int i = 0; i < 20; ++i) {
                    graphics.setColor(0);
                    graphics.fillRect(barX, y, this.animCounter, 180);
                    barX += 10;
                }
                if (this.animCounter <= 0) {
                    this.animCounter = 10;
                    this.phase = 1;
                    break;
                }
                --this.animCounter;
                break;
            }
            case 1: {
                // Math.abs of nextInt() % 3 gives 0, 1 or 2.
                this.enemyRoll = Math.abs(new Random().nextInt() % 3);
                this.paintDice(graphics, false, false);
                // Frames 0 to 9 show the round-number banner and frames 10 to 19 a second banner;
                // on frame 19 the phase moves to input.
                if (this.stateTimer >= 10) {
                    this.msgLines = new String[] { " \u5f00    \u59cb\uff01" };
                    this.setMessageSize(80, 30);
                    this.paintMessage(graphics, 8);
                }
                else {
                    this.msgLines = new String[] { " \u7b2c" + (this.roundNum + 1) + "\u56de\u5408\uff01" };
                    this.setMessageSize(80, 30);
                    this.paintMessage(graphics, 8);
                }
                if (this.stateTimer >= 19) {
                    this.stateTimer = 0;
                    this.phase = 2;
                    break;
                }
                ++this.stateTimer;
                break;
            }
            case 2: {
                // The player's hand changes every sixth frame until a key press in keyPressed
                // resolves the round against the current hands.
                if (this.waitTimer >= 5) {
                    this.waitTimer = 0;
                    this.playerRoll = Math.abs(new Random().nextInt() % 3);
                }
                else {
                    ++this.waitTimer;
                }
                this.paintDice(graphics, false, false);
                break;
            }
            // Player lost the round: a red flash for seven frames, then either the next round or,
            // with no force left, the member's death.
            case 5: {
                this.paintDice(graphics, true, false);
                if (this.stateTimer == 6) {
                    if (this.forceLevel[this.currentPlayer] >= 1) {
                        ++this.roundNum;
                        this.phase = 1;
                    }
                    else {
                        // The member dies. With nobody left the team-wiped screen follows;
                        // otherwise exploring resumes with the next living member.
                        this.playerState[this.currentPlayer] = 2;
                        --this.aliveCount;
                        if (this.aliveCount <= 0) {
                            MainCanvas.gameState = 12;
                            this.battleImage = null;
                            this.bgImage = null;
                        }
                        else {
                            this.bgImage = null;
                            MainCanvas.subState = 2;
                            this.battleImage = null;
                            this.selectNextPlayer(true);
                        }
                    }
                    this.stateTimer = 0;
                }
                else {
                    ++this.stateTimer;
                }
                graphics.setColor(13421772);
                break;
            }
            // Monster hit: after seven frames either the next round starts or, at 0 hit points,
            // the monster is defeated and exploring resumes.
            case 6: {
                this.paintDice(graphics, false, true);
                if (this.stateTimer == 6) {
                    if (this.monsterHp[this.selectedMonster] >= 1) {
                        ++this.roundNum;
                        this.phase = 1;
                    }
                    else {
                        this.monsterState[this.selectedMonster] = 2;
                        ++this.enemiesKilled;
                        MainCanvas.subState = 2;
                        this.battleImage = null;
                    }
                    this.stateTimer = 0;
                }
                else {
                    ++this.stateTimer;
                }
                graphics.setColor(13421772);
                break;
            }
            // A shield absorbed the blow: nine frames, then the next round.
            case 7: {
                this.paintDice(graphics, false, false);
                if (this.stateTimer >= 8) {
                    ++this.roundNum;
                    this.phase = 1;
                    this.stateTimer = 0;
                }
                else {
                    ++this.stateTimer;
                }
                graphics.setColor(13421772);
                break;
            }
            default:
                break;
        }
        // One shield icon per remaining charge, 17 px apart, in a panel at the lower left.
        if (this.defenceCount[this.currentPlayer] > 0) {
            int shieldX = 5;
            paintPanel(graphics, 5, 130, 53, 18, 16777215, 16777215, 1, 3);
            shieldX += 4;
            for (int i = 0; i < this.defenceCount[this.currentPlayer]; ++i) {
                graphics.setClip(shieldX, 132, 16, 16);
                graphics.drawImage(this.itemsImage, shieldX, 100, 0);
                shieldX += 17;
            }
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Draws both fighters from battleImage, then the two dice. The left figure uses the strip at x
     * -145 while enemyHit is set and -110 otherwise. The right figure switches strips while
     * playerHit is set, which also flashes red over the arena on alternate frames; in phase 7 the
     * arena flashes black instead. The player's die is at the left and the monster's at the right.
     */
    private void paintDice(final Graphics graphics, final boolean playerHit, final boolean enemyHit) throws Exception {
        // Loaded lazily because battle end and releaseImages set these to null.
        if (this.battleImage == null) {
            this.battleImage = Image.createImage("/res/t_battle.png");
        }
        if (this.diceSprite == null) {
            this.diceSprite = new TiledImage("/res/4.png", 15, 15);
        }
        if (enemyHit) {
            this.borderFlashToggle = !this.borderFlashToggle;
            final int top = this.getHeight() - 75;
            graphics.setClip(35, top, 60, 40);
            graphics.drawImage(this.battleImage, -145, top, 0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            if (this.blinkFrame > 2) {
                this.blinkFrame = 0;
            }
            else {
                ++this.blinkFrame;
            }
        }
        else {
            final int top = this.getHeight() - 75;
            graphics.setClip(10, top, 60, 40);
            graphics.drawImage(this.battleImage, -110, top, 0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        }
        if (playerHit) {
            if (this.borderFlashToggle) {
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(16711680);
                graphics.fillRect(0, 25, 128, 128);
            }
            this.borderFlashToggle = !this.borderFlashToggle;
            final int left = this.getWidth() - 95;
            final int top = this.getHeight() - 75;
            graphics.setClip(left, top, 60, 40);
            graphics.drawImage(this.battleImage, left, top, 0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            if (this.blinkFrame > 2) {
                this.blinkFrame = 0;
            }
            else {
                ++this.blinkFrame;
            }
        }
        else {
            if (this.phase == 7) {
                if (this.borderFlashToggle) {
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.setColor(0);
                    graphics.fillRect(0, 25, 128, 128);
                }
                this.borderFlashToggle = !this.borderFlashToggle;
            }
            final int left = this.getWidth() - 60;
            final int top = this.getHeight() - 75;
            graphics.setClip(left, top, 60, 40);
            graphics.drawImage(this.battleImage, left - 75, top, 0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        this.diceSprite.drawTiled(graphics, 15, 25, this.playerRoll + 1, true);
        this.diceSprite.drawTiled(graphics, this.getWidth() - 30, 25, this.enemyRoll + 1, true);
    }

    /**
     * Draws the box set up by setMessageSize: a black shadow 4 px down and right, the framed face,
     * then msgLines starting at msgY + topOffset, 17 px apart, with a 15 px left margin.
     */
    private final void paintMessage(final Graphics graphics, final int topOffset) {
        graphics.setColor(0);
        graphics.fillRect(this.msgX + 4, this.msgY + 4, this.msgWidth, this.msgHeight);
        paintFrame(graphics, this.msgX, this.msgY, this.msgWidth, this.msgHeight);

        final int textX = this.msgX + 5;
        int textY = this.msgY + topOffset;
        graphics.setColor(0);
        for (int i = 0; i < this.msgLines.length; ++i) {
            graphics.drawString(this.msgLines[i], textX + 10, textY, 0);
            textY += 17;
        }
    }

    /**
     * Draws small yellow arrow marks, not the label text; a null or empty label leaves its corner
     * empty. The left mark is a down-pointing triangle. The right mark is the same shape when
     * right equals the label the story page passes, and a left-pointing triangle otherwise. Writes
     * tmpX and tmpY.
     */
    private final void paintSoftKeys(final Graphics graphics, final String left, final String right) {
        MainCanvas.tmpY = this.getHeight() - 10;
        if (left != null && !left.equals("")) {
            graphics.setColor(16770048);
            graphics.drawLine(9, MainCanvas.tmpY - 1, 15, MainCanvas.tmpY - 1);
            graphics.drawLine(10, MainCanvas.tmpY, 14, MainCanvas.tmpY);
            graphics.drawLine(11, MainCanvas.tmpY + 1, 13, MainCanvas.tmpY + 1);
            graphics.drawLine(12, MainCanvas.tmpY + 2, 12, MainCanvas.tmpY + 2);
        }
        if (right != null && !right.equals("")) {
            MainCanvas.tmpX = 116;
            MainCanvas.tmpY = this.getHeight() - 10;
            if (right.equals("\u8df3\u8fc7")) {
                graphics.setColor(16770048);
                graphics.drawLine(MainCanvas.tmpX, MainCanvas.tmpY - 1, MainCanvas.tmpX + 6, MainCanvas.tmpY - 1);
                graphics.drawLine(MainCanvas.tmpX + 1, MainCanvas.tmpY, MainCanvas.tmpX + 5, MainCanvas.tmpY);
                graphics.drawLine(MainCanvas.tmpX + 2, MainCanvas.tmpY + 1, MainCanvas.tmpX + 4, MainCanvas.tmpY + 1);
                graphics.drawLine(MainCanvas.tmpX + 3, MainCanvas.tmpY + 2, MainCanvas.tmpX + 3, MainCanvas.tmpY + 2);
                return;
            }
            graphics.setColor(16770048);
            graphics.drawLine(MainCanvas.tmpX, MainCanvas.tmpY + 3, MainCanvas.tmpX, MainCanvas.tmpY + 3);
            graphics.drawLine(MainCanvas.tmpX + 1, MainCanvas.tmpY + 2, MainCanvas.tmpX + 1, MainCanvas.tmpY + 4);
            graphics.drawLine(MainCanvas.tmpX + 2, MainCanvas.tmpY + 1, MainCanvas.tmpX + 2, MainCanvas.tmpY + 5);
            graphics.drawLine(MainCanvas.tmpX + 3, MainCanvas.tmpY, MainCanvas.tmpX + 3, MainCanvas.tmpY + 6);
        }
    }

    /**
     * Draws one monster frame from enemyImage by state, clipped to the 14 x 23 sprite cell, and
     * restores the caller's clip at the end. State 0 adds an overhead icon and 2 uses a 28 px wide
     * defeated frame; 1 and 3 pick a direction row through paintUnitImage, and 1 alternates frames
     * with borderFlashToggle.
     */
    private void paintUnit(final Graphics graphics, final byte state, final byte dir, final int x, final int y) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, 14, 23);
        switch (state) {
            case 0: {
                graphics.drawImage(this.enemyImage, x, y - 115, 0);
                graphics.setClip(x - 2, y - 13, 14, 13);
                graphics.drawImage(this.specialImage, x - 2, y - 13, 0);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                break;
            }
            case 1: {
                this.paintUnitImage(graphics, dir, x, y, this.borderFlashToggle, false);
                break;
            }
            case 2: {
                graphics.setClip(x, y, 28, 23);
                graphics.drawImage(this.enemyImage, x, y, 0);
                break;
            }
            case 3: {
                this.paintUnitImage(graphics, dir, x, y, true, false);
                break;
            }
            default:
                break;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws visible monsters and also resolves contact: a player stepping onto a monster's cell
     * may defeat it, and a player inside a moving monster's view area starts a battle. A monster
     * is drawn only while its room's roomFlags entry is -1 or showPos is on. Writes the shared
     * statics tmpX, tmpY, curState, curDir and curPlayerDir, so callers must not rely on their
     * values.
     */
    public final void paintMonsters(final Graphics graphics) {
        // Bound for this loop only; paintHumans rewrites it.
        MainCanvas.monsterCount = this.monsterState.length;

        for (int i = 0; i < MainCanvas.monsterCount; ++i) {
            if (MainCanvas.roomFlags[this.monsterRoom[i]] == -1 || this.showPos) {
                MainCanvas.curState = this.monsterState[i];
                // Screen position from the cell; +3 and -5 place the 14 x 23 sprite within the
                // tile. The test below skips monsters that are wholly off the 128 px screen.
                MainCanvas.tmpX = this.monsterCol[i] * this.tileMap.tileSizeW - this.tileMap.scrollX + 3;
                MainCanvas.tmpY = this.monsterRow[i] * this.tileMap.tileSizeH - this.tileMap.scrollY - 5;

                if (MainCanvas.tmpX + 14 > 0 && MainCanvas.tmpX < 128 && MainCanvas.tmpY + 23 > 0 && MainCanvas.tmpY < 128) {
                    // Patrolling monsters can be between cells, so their pixel position is used
                    // instead.
                    if (MainCanvas.curState == 1) {
                        MainCanvas.tmpX = this.monsterPx[i] - this.tileMap.scrollX;
                        MainCanvas.tmpY = this.monsterPy[i] - this.tileMap.scrollY;
                    }

                    // Frozen monsters use the watching pose plus a different overhead icon and get
                    // no view disc.
                    if (MainCanvas.curState == 4) {
                        this.paintUnit(graphics, (byte) 3, this.monsterDir[i], MainCanvas.tmpX, MainCanvas.tmpY);
                        graphics.setClip(MainCanvas.tmpX - 2, MainCanvas.tmpY - 13, 14, 13);
                        graphics.drawImage(this.specialImage, MainCanvas.tmpX - 2, MainCanvas.tmpY - 26, 0);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    }
                    else {
                        this.paintUnit(graphics, this.monsterState[i], this.monsterDir[i], MainCanvas.tmpX, MainCanvas.tmpY);
                    }

                    if (MainCanvas.curState == 3 || MainCanvas.curState == 1) {
                        this.paintViewDisc(graphics, this.monsterDir[i], MainCanvas.tmpX, MainCanvas.tmpY);
                    }

                    // Index of the monster's cell, compared with the cell the player is entering.
                    int toIndex = this.tileMap.toIndex(this.monsterCol[i], this.monsterRow[i]);

                    // Defeated monsters are skipped, and so is all contact while the battle
                    // warning plays.
                    if (MainCanvas.curState != 2 && MainCanvas.subState != 5) {
                        curDir = this.monsterDir[i];
                        curPlayerDir = this.playerDir[this.currentPlayer];

                        // nextCell is the cell the current player is trying to enter, stored by
                        // canMove; reaching a monster's cell is the player's attack.
                        if (toIndex == this.nextCell) {
                            // Still or frozen monsters fall to a touch from any side. The break
                            // ends the whole loop, so later monsters are neither drawn nor moved
                            // on this frame.
                            if (MainCanvas.curState == 0 || MainCanvas.curState == 4) {
                                this.monsterState[i] = 2;
                                ++this.enemiesKilled;
                                this.needRepaint = true;
                                MainCanvas.subState = 3;
                                this.showPos = false;
                                this.stateTimer = 0;
                                break;
                            }

                            /* an attack from the front is blocked */
                            switch (curPlayerDir) {
                                // A player facing d fails only against a monster facing the
                                // opposite way, that is, looking at it: up (0) against down (1),
                                // left (2) against right (3). Example: walking up into a monster
                                // facing down does nothing, while walking up into one facing left
                                // defeats it.
                                case 0: {
                                    if (curDir != 1) {
                                        this.needRepaint = true;
                                        this.monsterState[i] = 2;
                                        ++this.enemiesKilled;
                                        MainCanvas.subState = 3;
                                        this.showPos = false;
                                        this.stateTimer = 0;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (curDir != 0) {
                                        this.needRepaint = true;
                                        this.monsterState[i] = 2;
                                        ++this.enemiesKilled;
                                        MainCanvas.subState = 3;
                                        this.showPos = false;
                                        this.stateTimer = 0;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (curDir != 3) {
                                        this.needRepaint = true;
                                        this.monsterState[i] = 2;
                                        ++this.enemiesKilled;
                                        MainCanvas.subState = 3;
                                        this.showPos = false;
                                        this.stateTimer = 0;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (curDir != 2) {
                                        this.needRepaint = true;
                                        this.monsterState[i] = 2;
                                        MainCanvas.subState = 3;
                                        this.showPos = false;
                                        ++this.enemiesKilled;
                                        this.stateTimer = 0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        else if (MainCanvas.subState != 11 && (MainCanvas.curState == 1 || MainCanvas.curState == 3)) {
                            // Outside the oscillator sequence, a patrolling or watching monster
                            // whose view area covers the current player starts a battle.
                            if (this.isHit((byte) i)) {
                                // Level number 7 has no battles: being seen fails the mission at
                                // once, and the break leaves the loop.
                                if (this.levelIds[this.currentLevelIdx] + 1 == 7) {
                                    MainCanvas.gameState = 15;
                                    break;
                                }

                                // The return also skips the frame counters at the end of the
                                // method for this frame.
                                this.selectedMonster = (byte) i;
                                this.needRepaint = true;
                                MainCanvas.subState = 5;
                                this.showPos = false;
                                this.stateTimer = 0;
                                this.borderFlashToggle = true;
                                return;
                            }
                            // Watching monsters stay in place; only patrolling ones walk.
                            if (MainCanvas.curState == 1) {
                                this.moveMonster((byte) i);
                            }
                        }
                    }
                }
                else if (MainCanvas.curState == 1) {
                    // Off-screen patrollers keep walking but cannot see the player. Monsters in
                    // hidden rooms are neither drawn nor moved.
                    this.moveMonster((byte) i);
                }
            }
        }

        // frameIdx cycles 0..4. discColor gains 0x111111 every frame and simply wraps as an int,
        // giving a shifting colour for the view discs.
        this.frameIdx = (this.frameIdx >= 4) ? 0 : ++this.frameIdx;
        this.discColor += 1118481;
    }

    /**
     * Same layout as paintUnit, but drawn from girlImage and without the overhead icon. State 0
     * alternates between two idle frames, and state 2 is the 28 px wide dead frame.
     */
    private void paintPlayerUnit(final Graphics graphics, final byte state, final byte dir, final int x, final int y) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, 14, 23);
        switch (state) {
            case 0: {
                graphics.drawImage(this.girlImage, this.borderFlashToggle ? (x - 14) : x, y - 115, 0);
                break;
            }
            case 1: {
                this.paintUnitImage(graphics, dir, x, y, this.borderFlashToggle, true);
                break;
            }
            case 2: {
                graphics.setClip(x, y, 28, 23);
                graphics.drawImage(this.girlImage, x, y, 0);
                break;
            }
            case 3: {
                this.paintUnitImage(graphics, dir, x, y, true, true);
                break;
            }
            default:
                break;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the team from map pixel positions, runs the win check for the current member, then
     * advances that member's walk by one frame. A win returns before the walk step.
     */
    public final void paintPlayers(final Graphics graphics) {
        /* sort draw order by row */
        int sorted;
        // Bubble sort so that drawOrder lists rows in descending order from index 0; drawOrder
        // always stays a permutation of 0..4. Drawing then runs from index 4 down to 0, so units
        // higher on the map are painted first and lower ones overlap them.
        do {
            sorted = 1;
            for (int i = 0; i < 5; ++i) {
                if (i < 4 && this.playerRow[this.drawOrder[i + 1]] > this.playerRow[this.drawOrder[i]]) {
                    final byte b = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[i + 1];
                    this.drawOrder[i + 1] = b;
                    sorted = 0;
                }
            }
        } while (sorted == 0);

        int j = 5;
        while (--j >= 0) {
            final byte b = this.drawOrder[j];
            MainCanvas.tmpX = this.playerPx[b];
            MainCanvas.tmpY = this.playerPy[b];
            MainCanvas.tmpX -= this.tileMap.scrollX;
            MainCanvas.tmpY -= this.tileMap.scrollY;

            // The current member is drawn wherever it is, since the view is kept centred on it.
            if (b == this.currentPlayer) {
                // Blinking low-ammo warning over the member when it has 1 ball or fewer.
                if (this.ballCount[this.currentPlayer] <= 1 && this.borderFlashToggle) {
                    graphics.setColor(16711680);
                    graphics.drawString("\u7f3a\u5149\u5b50", MainCanvas.tmpX - 10, MainCanvas.tmpY - 17, 0);
                }

                graphics.setClip(MainCanvas.tmpX + 2, MainCanvas.tmpY - 5, 7, 4);
                graphics.drawImage(this.specialImage, MainCanvas.tmpX - 5, MainCanvas.tmpY - 67, 0);
                this.paintPlayerUnit(graphics, this.playerState[b], this.playerDir[b], MainCanvas.tmpX, MainCanvas.tmpY);

                // playerCell carries the current player's cell to paintHumans and checkWin; -1
                // turns off rescues and position wins while time is up (subState 10) or outside
                // play.
                if (MainCanvas.subState != 10 && MainCanvas.gameState == 3) {
                    this.playerCell = this.tileMap.toIndex(this.playerCol[b], this.playerRow[b]);
                }
                else {
                    this.playerCell = -1;
                }

                // Checked on every frame. playerCell is -1 outside normal play, so position
                // targets cannot be met then, while goals based on counts still can.
                if (this.checkWin()) {
                    MainCanvas.gameState = 13;
                    this.stateTimer = 0;

                    // Level ids 9 and 10 end the mode: it is marked passed, progress is set to 10
                    // and the slot goes back to 0.
                    if (this.levelIds[this.currentLevelIdx] + 1 >= 10) {
                        if (this.expMode) {
                            this.expPassed = true;
                            this.expLevelNum = 10;
                            this.expCurrentLevel = 0;
                        }
                        else {
                            this.passPassed = true;
                            this.levelNum = 10;
                            this.levelSlot = 0;
                        }

                        return;
                    }

                    // Winning the newest unlocked level unlocks the next one, capped at 10, and
                    // the slot moves on. Example: expLevelNum 3 and expCurrentLevel 3 become 4 and
                    // 4, while winning level 1 with expLevelNum 3 only moves expCurrentLevel to 2.
                    if (this.expMode) {
                        if (this.expCurrentLevel >= this.expLevelNum) {
                            if (this.expLevelNum < 10) {
                                ++this.expLevelNum;
                            }

                            ++this.expCurrentLevel;
                        }
                        else {
                            ++this.expCurrentLevel;
                        }
                        return;
                    }
                    // The same rule for the normal mode, with levelNum and levelSlot.
                    if (this.levelSlot >= this.levelNum) {
                        if (this.levelNum < 10) {
                            ++this.levelNum;
                        }

                        ++this.levelSlot;
                        return;
                    }
                    ++this.levelSlot;
                    return;
                }
            }
            else if (MainCanvas.tmpX + 14 > 0 && MainCanvas.tmpX < 128 && MainCanvas.tmpY + 23 > 0 && MainCanvas.tmpY < 128) {
                // Other members are drawn only when part of the sprite is on screen: dead ones (2)
                // as a 28 px wide frame, absent ones (5) not at all.
                if (this.playerState[b] == 2) {
                    graphics.setClip(MainCanvas.tmpX, MainCanvas.tmpY, 28, 23);
                    graphics.drawImage(this.girlImage, MainCanvas.tmpX - 28 * j, MainCanvas.tmpY, 0);
                }
                else if (this.playerState[b] != 5) {
                    this.paintPlayerUnit(graphics, this.playerState[b], this.playerDir[b], MainCanvas.tmpX, MainCanvas.tmpY);
                }
            }
        }

        // The walk goes on frame by frame while the state is 1. A stop request (needRepaint, set
        // on key release) is honoured only when moveCounter is 0, so the player always halts on a
        // whole cell; state 3 is the stopped pose and nextCell is cleared to -1.
        if (this.playerState[this.currentPlayer] == 1) {
            if (this.needRepaint && this.moveCounter == 0) {
                this.playerState[this.currentPlayer] = 3;
                this.nextCell = -1;
                return;
            }

            // canMove also stores the cell ahead in nextCell as a side effect; a result of 1 means
            // the walk is refused this frame.
            this.lastResult = this.canMove(this.playerDir[this.currentPlayer]);

            // keyMissing came from handleAction on the first step toward the locked cell; show a
            // message and cancel the walk.
            if (this.keyMissing) {
                this.msgLines = new String[] { "\u60a8\u8fd8\u6ca1\u6709\u62ff\u5230\u94a5\u5319!" };
                this.setMessageSize(130, 25);
                MainCanvas.subState = 0;
                this.lastResult = 1;
                this.keyMissing = false;
                this.needRepaint = true;
            }
            else if ((this.levelIds[this.currentLevelIdx] == 0 || (this.levelIds[this.currentLevelIdx] >= 2 && this.levelIds[this.currentLevelIdx] <= 8)) && this.nextCell == this.tileMap.toIndex(this.lockedCell[0], this.lockedCell[1]) && this.humanDone[this.keyHolder] == 0) {
                // On key levels the locked cell stays closed until human keyHolder is rescued. The
                // refusal also sets the stop request, so the walk ends on this cell.
                this.lastResult = 1;
                this.needRepaint = true;
            }

            // Only a free cell is entered; movePlayer moves 6 px per frame.
            if (this.lastResult == 0) {
                this.movePlayer();
            }
        }
    }

    /**
     * Draws a label, then three 3 x 10 pips 5 px apart starting 25 px to the right of x. The first
     * level pips are filled green and the rest outlined red. Example: level 2 gives two green pips
     * and one red outline.
     */
    private static void paintForceBar(final Graphics graphics, int x, int y, final int level, final int color) {
        graphics.setColor(color);
        graphics.drawString("\u6469\u529b:", x - 3, y + 1, 0);
        x += 25;
        y += 3;

        for (int j = 0; j < 3; ++j) {
            if (j <= level - 1) {
                graphics.setColor(65280);
                graphics.fillRect(x, y, 3, 10);
                graphics.setColor(16777215);
                graphics.drawRect(x, y, 3, 10);
            }
            else {
                graphics.setColor(16711680);
                graphics.drawRect(x, y, 3, 10);
            }

            x += 5;
        }
    }

    /**
     * The disc appears on alternate frames only; with showPos on it uses a fixed colour instead of
     * the cycling discColor.
     */
    private void paintViewDisc(final Graphics graphics, final byte dir, final int x, final int y) {
        graphics.setColor(this.showPos ? 3355647 : this.discColor);

        // getOffset places the disc around the monster according to its facing.
        final int[] offset = this.getOffset(dir, x, y);
        if (this.borderFlashToggle) {
            graphics.fillArc(offset[0], offset[1], this.shapeWidth, this.shapeHeight, 0, 360);
        }
    }

    /**
     * Picks the sheet row by direction, with rows 23 px apart: down at 23, left at 46, up at 69,
     * right at 92. flip takes the second column, 14 px further in. The caller's clip limits the
     * image to one frame.
     */
    private final void paintUnitImage(final Graphics graphics, final byte dir, final int x, final int y, final boolean flip, final boolean useGirl) {
        switch (dir) {
            case 0: {
                graphics.drawImage(useGirl ? this.girlImage : this.enemyImage, flip ? (x - 14) : x, y - 69, 0);
                return;
            }
            case 1: {
                graphics.drawImage(useGirl ? this.girlImage : this.enemyImage, flip ? (x - 14) : x, y - 23, 0);
                return;
            }
            case 2: {
                graphics.drawImage(useGirl ? this.girlImage : this.enemyImage, flip ? (x - 14) : x, y - 46, 0);
                break;
            }
            case 3: {
                graphics.drawImage(useGirl ? this.girlImage : this.enemyImage, flip ? (x - 14) : x, y - 92, 0);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Fills a panel with an optional black shadow offset shadow px down and right, then draws
     * borderCount nested borders, each 1 px further in, with white top and left edges. shadow -2
     * skips both the shadow and the fill; 0 or another negative value skips only the shadow. It
     * leaves tmpX, tmpY, panelW and panelH at the innermost border, so width 50 with one border
     * leaves panelW at 48.
     */
    private static final void paintPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor, final int borderColor, final int borderCount, final int shadow) {
        MainCanvas.tmpX = x;
        MainCanvas.tmpY = y;
        MainCanvas.panelW = width;
        MainCanvas.panelH = height;

        if (shadow > 0 && shadow != -2) {
            graphics.setColor(0);
            graphics.fillRect(MainCanvas.tmpX + shadow, MainCanvas.tmpY + shadow, MainCanvas.panelW, MainCanvas.panelH);
        }

        if (shadow != -2) {
            graphics.setColor(fillColor);
            graphics.fillRect(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.panelW, MainCanvas.panelH);
        }

        graphics.setColor(16777215);
        graphics.drawLine(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.tmpX + MainCanvas.panelW, MainCanvas.tmpY);
        graphics.drawLine(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.tmpX, MainCanvas.tmpY + MainCanvas.panelH);
        graphics.setColor(borderColor);

        for (int i = 0; i < borderCount; ++i) {
            graphics.drawRect(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.panelW, MainCanvas.panelH);
            graphics.setColor(16777215);
            graphics.drawLine(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.tmpX + MainCanvas.panelW, MainCanvas.tmpY);
            graphics.drawLine(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.tmpX, MainCanvas.tmpY + MainCanvas.panelH);
            ++MainCanvas.tmpX;
            ++MainCanvas.tmpY;
            MainCanvas.panelW -= 2;
            MainCanvas.panelH -= 2;
        }
    }

    /**
     * Draws humans in revealed rooms, rescues the one on the current player's cell, then draws the
     * level's switch when it is due. A rescue shows a message, sets subState 0 and returns at
     * once, so at most one rescue happens per frame.
     */
    public final void paintHumans(final Graphics graphics) {
        MainCanvas.monsterCount = this.humanDone.length;

        for (int i = 0; i < MainCanvas.monsterCount; ++i) {
            if (MainCanvas.roomFlags[this.humanRoom[i]] == -1 || this.showPos) {
                MainCanvas.tmpX = this.humanCol[i] * this.tileMap.tileSizeW - this.tileMap.scrollX + 3;
                MainCanvas.tmpY = this.humanRow[i] * this.tileMap.tileSizeH - this.tileMap.scrollY - 5;

                if (MainCanvas.tmpX + 14 > 0 && MainCanvas.tmpX < 128 && MainCanvas.tmpY + 23 > 0 && MainCanvas.tmpY < 128) {
                    graphics.setClip(MainCanvas.tmpX, MainCanvas.tmpY, 14, 23);

                    if (this.humanDone[i] == 0) {
                        // With the detector on, a marker replaces the waiting figure.
                        if (this.showPos) {
                            graphics.setClip(MainCanvas.tmpX, MainCanvas.tmpY, 14, 16);
                            graphics.drawImage(this.specialImage, MainCanvas.tmpX, MainCanvas.tmpY - 67, 0);
                        }
                        else {
                            // flipFlag picks one of two frames, alternating on each paint.
                            graphics.drawImage(this.enemyImage, this.flipFlag ? MainCanvas.tmpX : (MainCanvas.tmpX - 14), MainCanvas.tmpY - 138, 0);
                        }

                        // lastResult is borrowed here as a scratch cell index.
                        this.lastResult = this.tileMap.toIndex(this.humanCol[i], this.humanRow[i]);
                        if (this.lastResult == this.playerCell && this.humanDone[i] == 0) {
                            this.humanDone[i] = 1;
                            ++this.humansRescued;
                            this.needRepaint = true;

                            // On key levels, rescuing human keyHolder unlocks lockedCell;
                            // other rescues show a running count against the total, and the
                            // victory screen pays 200 per rescue.
                            if ((this.levelIds[this.currentLevelIdx] == 0 || (this.levelIds[this.currentLevelIdx] >= 2 && this.levelIds[this.currentLevelIdx] <= 8)) && i == this.keyHolder) {
                                this.msgLines = new String[] { " \u59ae\u5a1c\u83b7\u6551\uff01", " \u5f97\u5230\u94a5\u5319\uff01" };
                            }
                            else {
                                this.msgLines = new String[] { "\u59ae\u5a1c\u83b7\u6551!", this.humansRescued + "/" + this.humanDone.length + " 200\u5206" };
                            }

                            this.setMessageSize(90, 45);
                            MainCanvas.subState = 0;
                            return;
                        }
                    }
                    else {
                        graphics.drawImage(this.enemyImage, MainCanvas.tmpX - 14, MainCanvas.tmpY - 138, 0);
                    }
                }
            }
        }

        this.flipFlag = !this.flipFlag;
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());

        // Countdown levels (levelFlag -1) show a switch at switchCol/switchRow once room switchRoom
        // of that level is flagged -1. These three tables have nine entries and only ids 3, 4 and 8
        // carry data, matching the ids for which initLevel sets levelFlag to -1. Stepping on the
        // switch starts subState 12 with deathArc at 360.
        if (this.levelFlag == -1 && MainCanvas.roomFlags[this.switchRoom[this.levelIds[this.currentLevelIdx]]] == -1 && MainCanvas.subState != 12) {
            final byte col = this.switchCol[this.levelIds[this.currentLevelIdx]];
            final byte row = this.switchRow[this.levelIds[this.currentLevelIdx]];
            MainCanvas.tmpX = col * this.tileMap.tileSizeW - this.tileMap.scrollX;
            MainCanvas.tmpY = row * this.tileMap.tileSizeH - this.tileMap.scrollY;
            graphics.setClip(MainCanvas.tmpX, MainCanvas.tmpY, 14, 8);
            graphics.drawImage(this.specialImage, MainCanvas.tmpX, MainCanvas.tmpY - 53, 0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            if (this.playerCol[this.currentPlayer] == col && row == this.playerRow[this.currentPlayer]) {
                this.needRepaint = true;
                this.deathArc = 360;
                MainCanvas.subState = 12;
            }
        }
    }

    /**
     * Black bar 19 px high at y 109 with the member's label, ammo icon and count, and force pips;
     * the ammo icon blinks at 1 ball or fewer. Writes tmpX, tmpY, panelW and panelH.
     */
    private final void paintStatusBar(final Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        MainCanvas.tmpX = 0;
        MainCanvas.tmpY = 109;
        MainCanvas.panelW = 128;
        MainCanvas.panelH = 19;

        graphics.setColor(0);
        graphics.fillRect(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.panelW, MainCanvas.panelH);
        graphics.setColor(16777215);
        graphics.drawRect(MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.panelW, MainCanvas.panelH);

        graphics.setColor(16777215);
        MainCanvas.tmpY += 3;
        graphics.drawString(ELEMENT_NAMES[this.currentPlayer], MainCanvas.tmpX + 4, MainCanvas.tmpY + 1, 0);

        MainCanvas.tmpX += 45;
        if (this.ballCount[this.currentPlayer] > 1 || this.borderFlashToggle) {
            graphics.setClip(MainCanvas.tmpX, MainCanvas.tmpY, 14, 13);
            graphics.drawImage(this.specialImage, MainCanvas.tmpX, MainCanvas.tmpY - 26, 0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        }

        MainCanvas.tmpX += 15;
        graphics.drawString(this.ballCount[this.currentPlayer] + "", MainCanvas.tmpX + 5, MainCanvas.tmpY + 1, 0);

        MainCanvas.tmpX += 20;
        paintForceBar(graphics, MainCanvas.tmpX, MainCanvas.tmpY, this.forceLevel[this.currentPlayer], 16777215);

        if (MainCanvas.subState == 7) {
            graphics.setColor(16777215);
            graphics.drawString("\u6697\u9ed1\u673a\u7532", 8, 6, 0);
            // In battle, the monster's hit points reuse the force bar near the top, with three
            // pips for a fresh monster.
            paintForceBar(graphics, MainCanvas.tmpX, 5, this.monsterHp[this.selectedMonster], 16777215);
        }
    }

    /**
     * Advances a patrolling monster by one frame. If the next cell in its direction is blocked, it
     * only turns around on this frame. Kind 0 moves along its row, left for direction 2 and right
     * for any other; kind 1 moves along its column, up for 0 and down otherwise. Pixels change by
     * 3 per frame and the cell on the sixth frame, so one cell is 18 px.
     */
    private void moveMonster(final byte b) {
        final byte dir = this.monsterDir[b];
        final int neighbourIndex = this.tileMap.neighbourIndex(dir, this.monsterCol[b], this.monsterRow[b]);
        if (this.tileMap.isBlocked(neighbourIndex)) {
            switch (dir) {
                case 0: {
                    this.monsterDir[b] = 1;
                    break;
                }
                case 1: {
                    this.monsterDir[b] = 0;
                    break;
                }
                case 2: {
                    this.monsterDir[b] = 3;
                    break;
                }
                case 3: {
                    this.monsterDir[b] = 2;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        switch (this.monsterKind[b]) {
            case 0: {
                /* horizontal walker */
                if (dir == 2) {
                    this.monsterPx[b] -= 3;
                    if (this.monsterStep[b] >= 5) {
                        this.monsterStep[b] = 0;
                        --this.monsterCol[b];
                    }
                    else {
                        ++this.monsterStep[b];
                    }
                    return;
                }
                this.monsterPx[b] += 3;
                if (this.monsterStep[b] >= 5) {
                    this.monsterStep[b] = 0;
                    ++this.monsterCol[b];
                }
                else {
                    ++this.monsterStep[b];
                }
                return;
            }
            case 1: {
                /* vertical walker */
                if (dir == 0) {
                    this.monsterPy[b] -= 3;
                    if (this.monsterStep[b] >= 5) {
                        this.monsterStep[b] = 0;
                        --this.monsterRow[b];
                    }
                    else {
                        ++this.monsterStep[b];
                    }
                    return;
                }
                this.monsterPy[b] += 3;
                if (this.monsterStep[b] >= 5) {
                    this.monsterStep[b] = 0;
                    ++this.monsterRow[b];
                    return;
                }
                ++this.monsterStep[b];
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a sunken box: two black outlines, then a dark grey and a mid grey one, each 1 px
     * further in and 2 px narrower, then a light grey fill. Example: a 100 px wide frame at x 10
     * has outlines 98, 96, 94 and 92 px wide and a 92 px fill at x 14.
     */
    private static void paintFrame(final Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        width -= 2;
        height -= 2;
        graphics.drawRect(x++, y++, width, height);
        width -= 2;
        height -= 2;
        graphics.drawRect(x++, y++, width, height);
        graphics.setColor(3355443);
        width -= 2;
        height -= 2;
        graphics.drawRect(x++, y++, width, height);
        graphics.setColor(10066329);
        width -= 2;
        height -= 2;
        graphics.drawRect(x++, y++, width, height);
        graphics.setColor(13421772);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Scrolls so the current member appears at screen position (57, 53); 57 centres a 14 px sprite
     * on the 128 px width. Example: playerPx 300 and scrollX 200 give screen x 100 and dx -43, so
     * scrollX becomes 243.
     */
    private void centerView() {
        final int screenX = this.playerPx[this.currentPlayer] - this.tileMap.scrollX;
        final int screenY = this.playerPy[this.currentPlayer] - this.tileMap.scrollY;
        final int dx = 57 - screenX;
        final int dy = 53 - screenY;
        this.tileMap.scrollX -= dx;
        this.tileMap.scrollY -= dy;
    }

    /**
     * Tick work for run, called once per loop under this object's lock; it ends by asking for a
     * 128 x 128 repaint. Most states only count stateTimer here and move to the next state when it
     * reaches its limit.
     */
    private final void updateState() throws Exception {
        switch (MainCanvas.gameState) {
            case -1: {
                // The logo shows for 30 ticks, at least 1.8 s at 60 ms each, then the second
                // splash follows.
                if (this.stateTimer == 30) {
                    this.stateTimer = 0;
                    MainCanvas.gameState = 0;
                    break;
                }
                ++this.stateTimer;
                break;
            }
            case 0: {
                // After the second splash, frees both splash pictures and moves to the
                // asset-loading step.
                if (this.stateTimer == 30) {
                    this.stateTimer = 0;
                    MainCanvas.gameState = 4;
                    MainCanvas.nextScreen = 1;
                    this.girlImage = null;
                    this.enemyImage = null;
                    this.silentImage = null;
                    this.logoImage = null;
                    break;
                }
                ++this.stateTimer;
                break;
            }
            case 1: {
                // stateTimer stops at 30 and only gc runs after that; this case does not change
                // gameState.
                if (this.stateTimer == 30) {
                    System.gc();
                    break;
                }
                ++this.stateTimer;
                break;
            }
            case 2: {
                // Menus are redrawn on demand: needRedraw makes run wait until a key handler calls
                // wakeUp.
                this.repaint();
                this.needRedraw = true;
                break;
            }
            case 3: {
                switch (MainCanvas.subState) {
                    case 2: {
                        /* timed levels */
                        if (this.levelIds[this.currentLevelIdx] != 4 && this.levelIds[this.currentLevelIdx] != 8 && this.levelIds[this.currentLevelIdx] != 7) {
                            break;
                        }
                        // timerTicks counts 0 to 10, so timeLeft drops by 1 every 11 ticks. At 0
                        // the time-up flash (subState 10) starts, and 11 ticks later the mission
                        // fails (gameState 15).
                        if (this.timerTicks >= 10) {
                            --this.timeLeft;
                            if (this.timeLeft <= 0) {
                                MainCanvas.subState = 10;
                                this.needRepaint = true;
                            }
                            this.stateTimer = 0;
                            this.timerTicks = 0;
                            break;
                        }
                        ++this.timerTicks;
                        break;
                    }
                    // The enemy-defeated picture stays for 15 ticks, then exploring resumes.
                    case 3: {
                        if (this.stateTimer >= 14) {
                            this.silentImage = null;
                            MainCanvas.subState = 2;
                            this.stateTimer = 0;
                            break;
                        }
                        ++this.stateTimer;
                        break;
                    }
                    case 10: {
                        // Time up: 11 ticks of flashing, then the mission fails.
                        if (this.stateTimer >= 10) {
                            this.stateTimer = 0;
                            MainCanvas.gameState = 15;
                            break;
                        }
                        ++this.stateTimer;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4: {
                // Each loading step runs once; every branch below changes gameState or exits.
                this.titleImage = null;
                System.gc();
                switch (MainCanvas.nextScreen) {
                    // nextScreen 0: load the chosen level and start exploring.
                    case 0: {
                        this.repaint();
                        this.loadLevel();
                        MainCanvas.gameState = 3;
                        MainCanvas.subState = 2;
                        System.gc();
                        break;
                    }
                    // nextScreen 1: load the shared sheets and the save. A missing or unreadable
                    // store gives a fresh team; then the intro plays.
                    case 1: {
                        this.girlImage = Image.createImage("/res/girl.png");
                        this.titleImage = Image.createImage("/res/title.png");
                        this.itemsImage = Image.createImage("/res/items.png");
                        this.specialImage = Image.createImage("/res/special.png");

                        try {
                            final PersistentStore persistentStore = new PersistentStore();
                            // The same store name that saveGame deletes and writes again.
                            persistentStore.openStore("swt");
                            this.loadGame(persistentStore);
                            persistentStore.close();
                        }
                        catch (Exception ex) {
                            this.initPlayers();
                            ex.printStackTrace();
                        }

                        MainCanvas.gameState = 16;
                        this.stateTimer = 0;
                        break;
                    }
                    case 2: {
                        // nextScreen 2: save, then return to the menu, or after a victory to level
                        // select with the newest unlocked level in view. Example: levelNum 7 gives
                        // levelScroll 3 and menuIndex 4, which is level 7, so the new-level banner
                        // shows.
                        this.releaseImages();
                        this.menuIndex = 0;
                        // A living team means there is a level to continue.
                        if (this.aliveCount > 0) {
                            this.hasSavedLevel = true;
                        }

                        this.saveGame();
                        if (this.requestNextLevel) {
                            this.requestNextLevel = false;
                            MainCanvas.gameState = 2;
                            MainCanvas.menuState = 2;
                            this.levelScroll = ((this.expMode ? this.expLevelNum : this.levelNum) >= 5) ? ((byte) ((this.expMode ? this.expLevelNum : this.levelNum) - 4)) : 0;
                            this.menuIndex = ((this.expMode ? this.expLevelNum : this.levelNum) >= 5) ? 4 : (this.expMode ? this.expLevelNum : this.levelNum);

                            if (this.menuIndex + this.levelScroll == (this.expMode ? this.expLevelNum : this.levelNum)) {
                                this.newLevelShown = true;
                            }
                            break;
                        }
                        MainCanvas.gameState = 2;
                        MainCanvas.menuState = 0;
                        break;
                    }
                    case 3: {
                        // nextScreen 3 ends the application.
                        Main.instance.notifyDestroyed();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 12: {
                // The end screens idle the thread in the same way as the menu.
                this.repaint();
                this.needRedraw = true;
                break;
            }
            case 15: {
                this.repaint();
                this.needRedraw = true;
                break;
            }
            case 16: {
                // The intro ends once its curtains have slid a full screen (curtainUpY at -128 or
                // less); paint moves them 20 px per frame from frame 13 on.
                if (this.curtainUpY + 128 <= 0) {
                    MainCanvas.gameState = 2;
                    MainCanvas.menuState = 0;
                    this.stateTimer = 0;
                    this.repaint();
                    this.needRedraw = true;
                }
                break;
            }
            default:
                break;
        }
        this.repaint(0, 0, 128, 128);
    }

    /**
     * Returns the top-left corner of the view disc for a 14 x 23 sprite at (x, y), using the 48 px
     * span shapeWidth / 4 * 3 under integer division. With size 65: up gives (x - 17, y - 32),
     * down (x - 17, y - 9), left (x - 32, y - 12) and right (x - 18, y - 12).
     */
    private int[] getOffset(final byte dir, final int x, final int y) {
        final int[] offset = { x, y };
        switch (dir) {
            case 0: {
                offset[0] -= (this.shapeWidth / 4 * 3 - 14) / 2;
                offset[1] -= this.shapeHeight / 2;
                break;
            }
            case 1: {
                offset[0] -= (this.shapeWidth / 4 * 3 - 14) / 2;
                offset[1] += 23;
                offset[1] -= this.shapeHeight / 2;
                break;
            }
            case 2: {
                offset[0] -= this.shapeHeight / 2;
                offset[1] -= (this.shapeWidth / 4 * 3 - 23) / 2;
                break;
            }
            case 3: {
                offset[0] += 14 - this.shapeHeight / 2;
                offset[1] -= (this.shapeWidth / 4 * 3 - 23) / 2;
                break;
            }
            default:
                break;
        }
        return offset;
    }

    /**
     * Returns 1 when the cell in direction dir from the current player is negative (off the map)
     * or blocked, else 0. The cell is stored in nextCell, which paintMonsters and the locked-cell
     * check read.
     */
    private byte canMove(final byte dir) {
        return (byte) (((this.nextCell = this.tileMap.neighbourIndex(dir, this.playerCol[this.currentPlayer], this.playerRow[this.currentPlayer])) < 0 || this.tileMap.isBlocked(this.nextCell)) ? 1 : 0);
    }

    /**
     * When the canvas is hidden during play, switches to the return-to-menu dialog; its right soft
     * key resumes play.
     */
    protected final void hideNotify() {
        if (MainCanvas.gameState == 3) {
            MainCanvas.gameState = 8;
        }
    }

    /**
     * Fresh team: five members with full force 3, 7 balls, no shield, weapon or equipment, 3
     * oscillator charges, and money set to 1500.
     */
    private void initPlayers() {
        this.playerState = new byte[] { 0, 0, 0, 0, 0 };
        this.forceLevel = new byte[] { 3, 3, 3, 3, 3 };
        this.ballCount = new byte[] { 7, 7, 7, 7, 7 };
        this.defenceCount = new byte[5];
        this.gunType = new byte[] { -1, -1, -1, -1, -1 };
        this.equipSlot = new byte[] { -1, -1, -1, -1, -1 };
        this.equipCharges = new byte[] { 3, 3, 3, 3, 3 };
        this.aliveCount = 5;
        this.money = 1500;
    }

    /**
     * Enters normal-mode level select, replacing a missing or wiped-out team, with the window
     * placed so that levelSlot is visible. Slot 6 gives levelScroll 2 and menuIndex 4; slot 2
     * gives 0 and 2.
     */
    private void openNormalLevelSelect() {
        this.expMode = false;
        if (this.playerState == null || this.aliveCount <= 0) {
            this.initPlayers();
        }
        MainCanvas.menuState = 2;
        this.levelScroll = (this.levelSlot >= 4) ? ((byte) (this.levelSlot - 4)) : 0;
        this.menuIndex = (this.levelSlot >= 4) ? 4 : this.levelSlot;
    }

    /* whether the current player stands in the half of the monster's field it faces */
    private boolean isHit(final byte b) {
        final byte dir = this.monsterDir[b];
        final int[] offset = this.getOffset(dir, this.monsterPx[b], this.monsterPy[b]);
        final int areaX = offset[0];
        final int areaY = offset[1];
        final int px = this.playerPx[this.currentPlayer];
        final int py = this.playerPy[this.currentPlayer];
        // Each case tests rectangle overlap between the 14 x 23 player and half of the disc's
        // square, trimmed by 15 px at both ends of the other axis; all positions are map pixels.
        // Example: facing up with areaX 100, px must lie from 102 to 149.
        switch (dir) {
            case 0: {
                if (px + 14 > areaX + 15 && px < areaX + this.shapeWidth - 15 && py + 23 > areaY && py < areaY + this.shapeHeight / 2) {
                    return true;
                }
                break;
            }
            case 1: {
                if (px + 14 > areaX + 15 && px < areaX + this.shapeWidth - 15 && py + 23 > areaY + this.shapeHeight / 2 && py < areaY + this.shapeHeight) {
                    return true;
                }
                break;
            }
            case 2: {
                if (px + 14 > areaX && px < areaX + this.shapeWidth / 2 && py + 23 > areaY + 15 && py < areaY + this.shapeHeight - 15) {
                    return true;
                }
                break;
            }
            case 3: {
                if (px + 14 > areaX + this.shapeWidth / 2 && px < areaX + this.shapeWidth && py + 23 > areaY + 15 && py < areaY + this.shapeHeight - 15) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Tests the current level's goal by level number (id + 1). Levels 1, 6 and 7 need the target
     * cell; 2 and 3 need every human rescued and every monster defeated; 4, 5 and 9 need the
     * switch countdown finished; 8 and 10 need every human rescued; any other number wins at once.
     * A level with no humans counts as all rescued, since 0 >= 0.
     */
    private boolean checkWin() {
        this.allRescued = this.humansRescued >= this.humanDone.length;
        this.allMonstersDone = this.enemiesKilled >= this.monsterState.length;
        this.cooldownDone = this.levelFlag == 0;
        this.tileMatch = false;

        switch (this.levelIds[this.currentLevelIdx] + 1) {
            case 1: {
                this.tileMatch = (this.playerCell == this.tileMap.toIndex(this.targetX[this.levelIds[this.currentLevelIdx]], this.targetY[this.levelIds[this.currentLevelIdx]]));
                return this.tileMatch;
            }
            case 2: {
                return this.allRescued && this.allMonstersDone;
            }
            case 3: {
                return this.allRescued && this.allMonstersDone;
            }
            case 4: {
                return this.cooldownDone;
            }
            case 5: {
                return this.cooldownDone;
            }
            case 6: {
                this.tileMatch = (this.playerCell == this.tileMap.toIndex(this.targetX[this.levelIds[this.currentLevelIdx]], this.targetY[this.levelIds[this.currentLevelIdx]]));
                return this.tileMatch;
            }
            case 7: {
                this.tileMatch = (this.playerCell == this.tileMap.toIndex(this.targetX[this.levelIds[this.currentLevelIdx]], this.targetY[this.levelIds[this.currentLevelIdx]]));
                return this.tileMatch;
            }
            case 8: {
                return this.allRescued;
            }
            case 9: {
                return this.cooldownDone;
            }
            case 10: {
                return this.allRescued;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Exploring input. Keys other than the four directions only switch member, on 5 or FIRE. A
     * direction starts a walk only from the still (0) or stopped (3) state, so a walking member
     * ignores new directions until it stops. Directions map up to 0, down to 1, left to 2 and
     * right to 3.
     */
    private void handleAction(final int keyCode, final int gameAction) {
        final byte state = this.playerState[this.currentPlayer];
        if (gameAction != LEFT && gameAction != RIGHT && gameAction != UP && gameAction != DOWN) {
            if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                this.selectNextPlayer(true);
            }
            return;
        }
        if (state == 3 || state == 0) {
            this.needRepaint = false;
            this.playerState[this.currentPlayer] = 1;

            switch (gameAction) {
                case UP: this.playerDir[this.currentPlayer] = 0; break;
                case LEFT: this.playerDir[this.currentPlayer] = 2; break;
                case RIGHT: this.playerDir[this.currentPlayer] = 3; break;
                case DOWN: this.playerDir[this.currentPlayer] = 1; break;
                default: break;
            }

            // Flags the first step toward the locked cell on key levels, so that paintPlayers can
            // show the missing-key message.
            if ((this.levelIds[this.currentLevelIdx] == 0
                    || (this.levelIds[this.currentLevelIdx] >= 2 && this.levelIds[this.currentLevelIdx] <= 8))
                    && this.tileMap.neighbourIndex(this.playerDir[this.currentPlayer],
                        this.playerCol[this.currentPlayer], this.playerRow[this.currentPlayer])
                        == this.tileMap.toIndex(this.lockedCell[0], this.lockedCell[1])
                    && this.humanDone[this.keyHolder] == 0) {
                this.keyMissing = true;
            }
        }
    }

    /**
     * Routes a key by gameState and then by the page or mode inside it. Most branches only change
     * state and ask for a repaint; wakeUp is called wherever run may be waiting. Exceptions are
     * printed and the key is dropped.
     */
    public final void keyPressed(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);

        try {
            switch (MainCanvas.gameState) {
                case 2: { /* menu */
                    switch (MainCanvas.menuState) {
                        case 0: { /* main menu */
                            // Confirm is the left soft key (-6), FIRE or key 5. With no
                            // progress at all, starting shows the story, which then opens level
                            // select; otherwise it asks first, because confirming wipes progress
                            // (menuState 3).
                            if (keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                                switch (this.menuIndex) {
                                    case 0: { /* new game */
                                        if (this.levelNum <= 0 && this.expLevelNum <= 0 && !this.hasSavedLevel) {
                                            MainCanvas.gameState = 9;
                                            MainCanvas.helpPage = 3;
                                            this.scrollOffset = 80;
                                            this.wakeUp();
                                            break;
                                        }
                                        MainCanvas.menuState = 3;
                                        break;
                                    }
                                    case 1: { /* continue */
                                        MainCanvas.menuState = 1;
                                        this.menuIndex = 0;
                                        break;
                                    }
                                    case 2: { /* help */
                                        MainCanvas.gameState = 9;
                                        MainCanvas.helpPage = 0;
                                        this.scrollOffset = 80;
                                        this.wakeUp();
                                        return;
                                    }
                                    case 3: { /* about */
                                        MainCanvas.gameState = 9;
                                        MainCanvas.helpPage = 1;
                                        this.scrollOffset = 80;
                                        this.wakeUp();
                                        return;
                                    }
                                    case 4: { /* quit */
                                        Main.instance.notifyDestroyed();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            else if (keyCode == -7) {
                                MainCanvas.menuState = 4;
                            }
                            else {
                                switch (gameAction) {
                                    // UP and DOWN wrap over items 0 to 4 and skip continue (1)
                                    // when no level is saved.
                                    case UP: {
                                        --this.menuIndex;
                                        if (this.menuIndex == 1 && !this.hasSavedLevel) {
                                            this.menuIndex = 0;
                                        }
                                        if (this.menuIndex < 0) {
                                            this.menuIndex = 4;
                                        }
                                        break;
                                    }
                                    case DOWN: {
                                        ++this.menuIndex;
                                        if (this.menuIndex == 1 && !this.hasSavedLevel) {
                                            this.menuIndex = 2;
                                        }
                                        if (this.menuIndex > 4) {
                                            this.menuIndex = 0;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 1: { /* mode select */
                            if (keyCode == -6 || gameAction == FIRE) {
                                // Normal mode opens level select at levelSlot. The special mode
                                // opens only once passPassed is set, and it uses expCurrentLevel.
                                if (this.menuIndex == 0) {
                                    /* normal mode */
                                    this.expMode = false;
                                    if (this.playerState == null || this.aliveCount <= 0) {
                                        this.initPlayers();
                                    }
                                    MainCanvas.menuState = 2;
                                    this.levelScroll = (this.levelSlot >= 4) ? ((byte) (this.levelSlot - 4)) : 0;
                                    this.menuIndex = (this.levelSlot >= 4) ? 4 : this.levelSlot;
                                }
                                else {
                                    /* special mode (requires all levels passed) */
                                    if (!this.passPassed) {
                                        return;
                                    }
                                    this.expMode = true;
                                    if (this.playerState == null || this.aliveCount <= 0) {
                                        this.initPlayers();
                                    }
                                    MainCanvas.menuState = 2;
                                    this.levelScroll = (this.expCurrentLevel >= 4) ? ((byte) (this.expCurrentLevel - 4)) : 0;
                                    this.menuIndex = (this.expCurrentLevel >= 4) ? 4 : this.expCurrentLevel;
                                }
                                // Shows the new-level banner if the highlighted row is the newest
                                // unlocked level.
                                if (this.menuIndex + this.levelScroll == (this.expMode ? this.expLevelNum : this.levelNum)) {
                                    this.newLevelShown = true;
                                }
                            }
                            else if (keyCode == -7) {
                                MainCanvas.menuState = 0;
                                this.menuIndex = 0;
                            }
                            else if (gameAction == UP || gameAction == DOWN) {
                                this.menuIndex = (this.menuIndex == 0) ? (byte) 1 : (byte) 0;
                            }
                            break;
                        }
                        case 2: { /* level select */
                            // The first key press after the banner only hides it.
                            if (this.newLevelShown) {
                                this.newLevelShown = false;
                                this.repaint();
                                return;
                            }
                            if (gameAction == UP) {
                                // UP moves the highlight, scrolls the window once the highlight
                                // would pass row 0, and stops at level 0.
                                if (this.menuIndex + this.levelScroll > 0) {
                                    --this.menuIndex;
                                    if (this.menuIndex < 0) {
                                        this.menuIndex = 0;
                                        if (this.levelScroll > 0) {
                                            --this.levelScroll;
                                        }
                                    }
                                }
                                if (this.menuIndex + this.levelScroll == (this.expMode ? this.expLevelNum : this.levelNum)) {
                                    this.newLevelShown = true;
                                }
                            }
                            else if (gameAction == DOWN) {
                                // DOWN stops at the newest unlocked level. Past row 4 it scrolls
                                // instead, up to a window ending at the newest level or 9,
                                // whichever is smaller. Example: newest 7 lets levelScroll reach
                                // 3, showing levels 3 to 7.
                                if (this.menuIndex < (this.expMode ? this.expLevelNum : this.levelNum)) {
                                    ++this.menuIndex;
                                }
                                if (this.menuIndex > 4) {
                                    this.menuIndex = 4;
                                    final byte b = this.expMode ? this.expLevelNum : this.levelNum;
                                    if (this.levelScroll + 4 < ((b >= 10) ? 9 : b)) {
                                        ++this.levelScroll;
                                    }
                                }
                                if (this.menuIndex + this.levelScroll == (this.expMode ? this.expLevelNum : this.levelNum)) {
                                    this.newLevelShown = true;
                                }
                            }
                            else if (keyCode == -7) {
                                MainCanvas.menuState = 0;
                                this.menuIndex = 0;
                            }
                            else if (keyCode == -6 || gameAction == FIRE) {
                                // The chosen level becomes currentLevelIdx and the current slot of
                                // the mode.
                                if (this.expMode) {
                                    this.expCurrentLevel = (byte) (this.menuIndex + this.levelScroll);
                                    this.currentLevelIdx = this.expCurrentLevel;
                                }
                                else {
                                    this.levelSlot = (byte) (this.menuIndex + this.levelScroll);
                                    this.currentLevelIdx = this.levelSlot;
                                }
                                MainCanvas.menuState = 5;
                                // Every entry is null here, so the briefing check goes straight to
                                // loading the level.
                                this.briefingTexts = new String[][] { null, null, null, null, null, null, null, null, null, null };
                                if (this.briefingTexts[this.levelIds[this.currentLevelIdx]] != null) {
                                    MainCanvas.menuState = 6;
                                }
                                else {
                                    this.briefingTexts = null;
                                    MainCanvas.gameState = 4;
                                    MainCanvas.nextScreen = 0;
                                    this.repaint();
                                    this.wakeUp();
                                }
                            }
                            break;
                        }
                        case 3: { /* new game confirmation */
                            // Confirming wipes progress in memory, then plays the story; the store
                            // is rewritten at the next save step.
                            if (keyCode == -6 || gameAction == FIRE) {
                                MainCanvas.gameState = 9;
                                MainCanvas.helpPage = 3;
                                this.scrollOffset = 80;
                                this.wakeUp();
                                /* full reset for new game */
                                this.menuIndex = 0;
                                this.levelNum = 0;
                                this.levelSlot = 0;
                                this.passPassed = false;
                                this.expLevelNum = 0;
                                this.expCurrentLevel = 0;
                                this.expPassed = false;
                                this.initPlayers();
                                return;
                            }
                            else if (keyCode == -7) {
                                MainCanvas.menuState = 0;
                            }
                            break;
                        }
                        case 4: { /* quit confirmation */
                            if (keyCode == -6 || gameAction == FIRE) {
                                MainCanvas.gameState = 4;
                                MainCanvas.nextScreen = 3;
                                this.wakeUp();
                            }
                            else if (keyCode == -7) {
                                MainCanvas.menuState = 0;
                            }
                            break;
                        }
                        case 5: { /* level chosen */
                            if (keyCode == -6 || gameAction == FIRE) {
                                if (this.briefingTexts[this.levelIds[this.currentLevelIdx]] != null) {
                                    MainCanvas.menuState = 6;
                                }
                                else {
                                    this.briefingTexts = null;
                                    MainCanvas.gameState = 4;
                                    MainCanvas.nextScreen = 0;
                                    this.repaint();
                                    this.wakeUp();
                                }
                            }
                            else if (keyCode == -7) {
                                MainCanvas.menuState = 2;
                                this.menuIndex = 0;
                                if (this.menuIndex + this.levelScroll == (this.expMode ? this.expLevelNum : this.levelNum)) {
                                    this.newLevelShown = true;
                                }
                            }
                            break;
                        }
                        case 6: { /* level briefing */
                            if (keyCode == -6 || gameAction == FIRE) {
                                this.briefingTexts = null;
                                MainCanvas.gameState = 4;
                                MainCanvas.nextScreen = 0;
                                this.repaint();
                                this.wakeUp();
                            }
                            else if (keyCode == -7) {
                                MainCanvas.menuState = 2;
                                this.menuIndex = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (MainCanvas.gameState != 4) this.repaint();
                    return;
                }
                case 3: { /* in game */
                    // The left soft key pauses into the return-to-menu dialog from any play mode.
                    if (keyCode == -6) {
                        MainCanvas.gameState = 8;
                        return;
                    }
                    switch (MainCanvas.subState) {
                        case 0: { /* message overlay */
                            // Any key closes the message box.
                            MainCanvas.subState = 2;
                            this.stateTimer = 0;
                            return;
                        }
                        case 2: { /* exploration/movement */
                            // -6 and -7 are the Nokia left and right soft keys.
                            if (keyCode == KEY_STAR) {
                                MainCanvas.gameState = 11;
                                this.menuIndex = this.currentPlayer;
                                this.menuSubState = 0;
                                this.weaponTab = false;
                                return;
                            }
                            // # shows the minimap until the key is released.
                            if (keyCode == KEY_POUND) {
                                this.hashKeyHeld = true;
                                return;
                            }
                            if (keyCode == KEY_NUM0) {
                                // Key 0 uses the equipment. The oscillator (4) spends a charge,
                                // starts charging and is removed at 0 charges; the detector (3)
                                // toggles showPos.
                                if (this.equipSlot[this.currentPlayer] != -1) {
                                    if (this.equipSlot[this.currentPlayer] == 4) {
                                        MainCanvas.subState = 11;
                                        MainCanvas.animMode = 0;
                                        --this.equipCharges[this.currentPlayer];
                                        if (this.equipCharges[this.currentPlayer] <= 0) {
                                            this.equipSlot[this.currentPlayer] = -1;
                                        }
                                        this.needRepaint = true;
                                        return;
                                    }
                                    if (this.equipSlot[this.currentPlayer] == 3) {
                                        this.showPos = !this.showPos;
                                        return;
                                    }
                                }
                                return;
                            }
                            this.handleAction(keyCode, gameAction);
                            return;
                        }
                        case 7: { /* battle dice */
                            switch (this.phase) {
                                case 2: { /* input phase */
                                    this.blinkFrame = 0;

                                    if (keyCode != KEY_NUM5 && gameAction != FIRE) {
                                        return;
                                    }
                                    // Hands beat each other in a cycle: 0 beats 2, 1 beats 0 and 2
                                    // beats 1, and a win needs at least one ball. Damage is 1
                                    // without a weapon, 2 with weapon 0 or 1 and 3 with weapons 2
                                    // to 4, taken from both the member's balls and the monster's
                                    // hit points. Example: a win with weapon 3 against a fresh
                                    // monster drops it from 3 to 0.
                                    if (((this.playerRoll == 0 && this.enemyRoll == 2)
                                            || (this.playerRoll == 1 && this.enemyRoll == 0)
                                            || (this.playerRoll == 2 && this.enemyRoll == 1))
                                            && this.ballCount[this.currentPlayer] > 0) {
                                        this.stateTimer = 0;
                                        final byte gun = this.gunType[this.currentPlayer];
                                        final byte damage = gun == -1 ? (byte) 1 : (byte) (gun <= 1 ? 2 : 3);
                                        this.ballCount[this.currentPlayer] -= damage;
                                        this.monsterHp[this.selectedMonster] -= damage;
                                        this.phase = 6;
                                        return;
                                    }
                                    // A loss, or any throw with no balls left, costs a shield
                                    // charge if one remains and one force otherwise. Equal hands
                                    // change nothing, and the phase stays at 2.
                                    if ((this.playerRoll == 0 && this.enemyRoll == 1)
                                            || (this.playerRoll == 1 && this.enemyRoll == 2)
                                            || (this.playerRoll == 2 && this.enemyRoll == 0)
                                            || this.ballCount[this.currentPlayer] <= 0) {
                                        if (this.defenceCount[this.currentPlayer] > 0) {
                                            this.stateTimer = 0;
                                            --this.defenceCount[this.currentPlayer];
                                            this.phase = 7;
                                            return;
                                        }
                                        this.stateTimer = 0;
                                        this.phase = 5;
                                        --this.forceLevel[this.currentPlayer];
                                    }
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 6: { /* shop */
                    switch (this.menuSubState) {
                        case 0: {
                            // UP and DOWN wrap over the five rows.
                            if (gameAction == UP) {
                                --this.menuIndex;
                                this.menuIndex = ((this.menuIndex < 0) ? 4 : this.menuIndex);
                            }
                            else if (gameAction == DOWN) {
                                ++this.menuIndex;
                                this.menuIndex = ((this.menuIndex > 4) ? 0 : this.menuIndex);
                            }
                            else if (gameAction == KEY_NUM5 || keyCode == -6 || gameAction == FIRE) {
                                // An affordable purchase is first checked for redundancy. An owned
                                // weapon, full ammo, full force, an existing shield or the same
                                // equipment shows a notice instead of the purchase question.
                                if (this.money >= this.prices[this.weaponTab ? this.menuIndex : (this.menuIndex + 5)]) {
                                    if (this.weaponTab) {
                                        if (this.gunType[this.currentPlayer] == this.menuIndex) {
                                            this.menuSubState = 2;
                                            this.popupText = "\u60a8\u5df2\u7ecf\u62e5\u6709\u6b64\u88c5\u5907!";
                                        }
                                        else {
                                            this.menuSubState = 3;
                                        }
                                    }
                                    else if (this.menuIndex == 0 && this.ballCount[this.currentPlayer] == ((this.gunType[this.currentPlayer] == -1) ? 7 : this.ammoMax[this.gunType[this.currentPlayer]])) {
                                        this.popupText = "\u60a8\u7684\u5f39\u5939\u5df2\u7ecf\u5145\u6ee1!";
                                        this.menuSubState = 2;
                                    }
                                    else if (this.menuIndex == 1 && this.forceLevel[this.currentPlayer] == 3) {
                                        this.popupText = "\u60a8\u7684\u6469\u529b\u503c\u5df2\u7ecf\u6700\u9ad8!";
                                        this.menuSubState = 2;
                                    }
                                    else if (this.menuIndex == 2 && this.defenceCount[this.currentPlayer] > 0) {
                                        this.popupText = "\u60a8\u5df2\u7ecf\u62e5\u6709\u6b64\u88c5\u5907!";
                                        this.menuSubState = 2;
                                    }
                                    else if ((this.menuIndex == 3 || this.menuIndex == 4) && this.equipSlot[this.currentPlayer] == this.menuIndex) {
                                        this.popupText = "\u60a8\u5df2\u7ecf\u62e5\u6709\u6b64\u88c5\u5907!";
                                        this.menuSubState = 2;
                                    }
                                    else {
                                        this.menuSubState = 3;
                                    }
                                }
                                else {
                                    this.popupText = "\u60a8\u7684\u91d1\u94b1\u4e0d\u591f!";
                                    this.menuSubState = 2;
                                }
                            }
                            else if (keyCode == -7) {
                                // The right soft key returns to the team screen on the current
                                // member.
                                MainCanvas.gameState = 11;
                                this.menuIndex = this.currentPlayer;
                            }
                            else if (gameAction == LEFT || gameAction == RIGHT) {
                                // LEFT or RIGHT switches between the weapon and equipment lists.
                                this.weaponTab = !this.weaponTab;
                                this.menuIndex = 0;
                            }
                            break;
                        }
                        case 2: {
                            // Any key closes the notice.
                            this.menuSubState = 0;
                            break;
                        }
                        case 3: {
                            if (keyCode == -6 || gameAction == FIRE) {
                                if (this.weaponTab) {
                                    // A weapon sets the member's balls to that weapon's capacity.
                                    this.ballCount[this.currentPlayer] = this.ammoMax[this.menuIndex];
                                    this.gunType[this.currentPlayer] = this.menuIndex;
                                }
                                else {
                                    switch (this.menuIndex) {
                                        case 0: {
                                            // Ammo refills to the weapon's capacity, or to 7
                                            // without a weapon.
                                            this.ballCount[this.currentPlayer] = ((this.gunType[this.currentPlayer] == -1) ? 7 : this.ammoMax[this.gunType[this.currentPlayer]]);
                                            break;
                                        }
                                        case 1: {
                                            this.forceLevel[this.currentPlayer] = 3;
                                            break;
                                        }
                                        case 2: {
                                            this.defenceCount[this.currentPlayer] = 3;
                                            break;
                                        }
                                        case 3: {
                                            this.equipSlot[this.currentPlayer] = this.menuIndex;
                                            break;
                                        }
                                        case 4: {
                                            this.equipSlot[this.currentPlayer] = this.menuIndex;
                                            this.equipCharges[this.currentPlayer] = 3;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                                // Money is taken after the effect, using the same price index as
                                // the check.
                                this.money -= this.prices[this.weaponTab ? this.menuIndex : (this.menuIndex + 5)];
                                this.menuSubState = 0;
                            }
                            else if (keyCode == -7) {
                                this.menuSubState = 0;
                            }
                            break;
                        }
                        case 4: {
                            // menuSubState 4 leaves to the team screen; if member 0 is dead, the
                            // first living member is shown.
                            if (gameAction == UP || gameAction == DOWN) {
                                this.menuIndex = ((this.menuIndex == 0) ? (byte) 1 : (byte) 0);
                            }
                            else if (keyCode == -7) {
                                MainCanvas.gameState = 11;
                                if (this.playerState[0] == 2) {
                                    this.selectNextPlayer(false);
                                    this.menuIndex = this.currentPlayer;
                                }
                                else {
                                    this.menuIndex = 0;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    this.repaint();
                    return;
                }
                case 8: { /* return-to-menu dialog */
                    // The right soft key resumes play; confirming saves and returns to the menu.
                    if (keyCode == -7) {
                        this.wakeUp();
                        MainCanvas.gameState = 3;
                    }
                    else if (keyCode == -6 || gameAction == FIRE) {
                        MainCanvas.gameState = 4;
                        MainCanvas.nextScreen = 2;
                        this.repaint();
                        this.wakeUp();
                    }
                    return;
                }
                case 9: { /* help/credits/story */
                    // Controls and credits return to the menu; the story's right soft key opens
                    // level select; other pages cycle levelScroll.
                    if (MainCanvas.helpPage <= 1) {
                        if (keyCode == -7) {
                            MainCanvas.gameState = 2;
                            this.needRedraw = true;
                        }
                    }
                    else if (MainCanvas.helpPage == 3) {
                        if (keyCode == -7) {
                            MainCanvas.gameState = 2;
                            this.openNormalLevelSelect();
                            this.needRedraw = true;
                        }
                    }
                    else {
                        if (keyCode == -6 || gameAction == FIRE) {
                            --this.levelScroll;
                            if (this.levelScroll < 0) {
                                this.levelScroll = 4;
                            }
                        }
                        else if (keyCode == -7) {
                            MainCanvas.gameState = 2;
                            this.levelScroll = 0;
                        }
                    }
                    this.repaint();
                    return;
                }
                case 11: { /* team screen */
                    // Confirm either answers the start-playing question by resuming play, or opens
                    // the shop for the member shown, who becomes currentPlayer.
                    if (gameAction == KEY_NUM5 || keyCode == -6 || gameAction == FIRE) {
                        if (this.menuSubState == 1) {
                            MainCanvas.gameState = 3;
                            this.wakeUp();
                        }
                        else {
                            MainCanvas.gameState = 6;
                            this.currentPlayer = this.menuIndex;
                            this.menuSubState = 0;
                            this.menuIndex = 0;
                            this.weaponTab = false;
                        }
                    }
                    else if (keyCode == -7) {
                        // The right soft key opens or closes the start-playing question; while it
                        // is open, LEFT and RIGHT do nothing.
                        this.menuSubState = ((this.menuSubState == 1) ? (byte) 0 : (byte) 1);
                    }

                    if (this.menuSubState != 1) {
                        if (gameAction == LEFT) { /* LEFT: previous living player */
                            // Tries slots from menuIndex - 1 downward with wrapping, skipping dead
                            // and absent members. Example: from 0 it tries 4, 3, 2, 1 and 0.
                            for (int i = 5; i > 0; --i) {
                                final int index = (((this.menuIndex - 1 < 0) ? 4 : (this.menuIndex - 1)) + i) % 5;
                                if (this.playerState[index] != 2 && this.playerState[index] != 5) {
                                    this.menuIndex = (byte) index;
                                    break;
                                }
                            }
                        }
                        else if (gameAction == RIGHT) { /* RIGHT: next living player */
                            // Tries slots from menuIndex + 1 upward with wrapping; from 4 it tries
                            // 0 to 4.
                            for (int j = 0; j < 5; ++j) {
                                final int index = (((this.menuIndex + 1 > 4) ? 0 : (this.menuIndex + 1)) + j) % 5;
                                if (this.playerState[index] != 2 && this.playerState[index] != 5) {
                                    this.menuIndex = (byte) index;
                                    break;
                                }
                            }
                        }
                    }
                    this.repaint();
                    return;
                }
                case 12: { /* team wipe */
                    // Restart reloads the level, and with nobody alive loadLevel builds a fresh
                    // team. The right soft key saves and returns to the menu.
                    if (keyCode == -6 || gameAction == FIRE) {
                        MainCanvas.gameState = 4;
                        MainCanvas.nextScreen = 0;
                        this.repaint();
                        this.wakeUp();
                    }
                    else if (keyCode == -7) {
                        this.releaseImages();
                        MainCanvas.gameState = 4;
                        MainCanvas.nextScreen = 2;
                        this.repaint();
                        this.wakeUp();
                    }
                    return;
                }
                case 13: { /* victory */
                    if (keyCode != -6 && gameAction != FIRE) {
                        return;
                    }
                    // Confirming takes the reward. Once the game is passed (passPassed) the game
                    // saves and returns to the menu; otherwise it saves and reopens level select
                    // on the newest unlocked level.
                    this.money += this.enemiesKilled * 300 + this.humansRescued * 200 + 1500;
                    if (this.passPassed) {
                        MainCanvas.gameState = 4;
                        MainCanvas.nextScreen = 2;
                        this.wakeUp();
                    }
                    else {
                        MainCanvas.gameState = 4;
                        MainCanvas.nextScreen = 2;
                        this.requestNextLevel = true;
                        this.repaint();
                        this.wakeUp();
                    }
                    this.repaint();
                    return;
                }
                case 14: {
                    if (keyCode != -6 && gameAction != FIRE) {
                        return;
                    }
                    this.wakeUp();
                    return;
                }
                case 15: { /* mission failed */
                    // Retry gives a fresh team and 1500 money before reloading the level; the
                    // right soft key saves and returns to the menu.
                    if (keyCode == -6 || gameAction == FIRE) {
                        MainCanvas.gameState = 4;
                        MainCanvas.nextScreen = 0;
                        this.repaint();
                        this.initPlayers();
                        this.wakeUp();
                    }
                    else if (keyCode == -7) {
                        MainCanvas.gameState = 4;
                        MainCanvas.nextScreen = 2;
                        this.repaint();
                        this.wakeUp();
                    }
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Key release during play. While exploring, releasing a direction asks a walking member to
     * stop at the next whole cell. In the oscillator sequence, releasing 0 launches with the
     * charge gathered so far.
     */
    public final void keyReleased(final int keyCode) {
        if (MainCanvas.gameState == 3) {
            if (MainCanvas.subState == 2) {
                if (keyCode == KEY_STAR) {
                    this.starKeyHeld = false;
                }
                else if (keyCode == KEY_POUND) {
                    this.hashKeyHeld = false;
                }
                else if (this.playerState[this.currentPlayer] == 1) {
                    this.needRepaint = true;
                }
                return;
            }
            if (keyCode == KEY_NUM0 && MainCanvas.subState == 11) {
                this.launchOscillator();
            }
        }
    }

    /**
     * Prepares the chosen level: the map layer, a 128 x 118 viewport, any released sprite sheets,
     * the layer's entities, then a team if needed, and finally initLevel. The order matters,
     * because initLevel places members using the map's tile size and reads the monster arrays that
     * loadLevelData fills.
     */
    private void loadLevel() {
        try {
            if (this.tileMap == null) {
                this.tileMap = new TileMap("/res/swt.bin", this.levelIds[this.currentLevelIdx], this);
            }
            else {
                this.tileMap.loadLayer(this.levelIds[this.currentLevelIdx]);
            }

            this.tileMap.setViewport(128, 118);
            // Sheets are loaded only when null, that is after releaseImages or the splash step
            // freed them.
            this.girlImage = (this.girlImage == null) ? Image.createImage("/res/girl.png") : this.girlImage;
            this.enemyImage = (this.enemyImage == null) ? Image.createImage("/res/enemy.png") : this.enemyImage;
            this.specialImage = (this.specialImage == null) ? Image.createImage("/res/special.png") : this.specialImage;

            this.loadLevelData(this.levelIds[this.currentLevelIdx]);
            this.humansRescued = 0;

            if (this.playerState == null || this.aliveCount <= 0) {
                this.initPlayers();
            }

            this.initLevel();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads each member's values from keys such as state0 and defence4, falling back to defaults
     * for missing keys, then progress, money and mode flags; the keys match those saveGame writes.
     * Flags are stored as 0 for true and -1 for false. Members whose state is not 2 count as
     * alive. A value that does not parse as a number throws to the caller.
     */
    private void loadGame(final PersistentStore persistentStore) throws Exception {
        this.playerState = new byte[5];
        this.forceLevel = new byte[5];
        this.ballCount = new byte[5];
        this.gunType = new byte[5];
        this.equipSlot = new byte[5];
        this.equipCharges = new byte[5];
        this.defenceCount = new byte[5];
        this.aliveCount = 0;
        String key = null;

        for (int i = 0; i < 5; ++i) {
            key = persistentStore.getValue("state" + i);
            this.playerState[i] = (key != null) ? Byte.parseByte(key) : 0;
            if (this.playerState[i] != 2) {
                ++this.aliveCount;
            }

            key = persistentStore.getValue("hp" + i);
            this.forceLevel[i] = (key != null) ? Byte.parseByte(key) : 3;
            key = persistentStore.getValue("ball" + i);
            this.ballCount[i] = (key != null) ? Byte.parseByte(key) : 7;
            key = persistentStore.getValue("gun" + i);
            this.gunType[i] = (key != null) ? Byte.parseByte(key) : -1;
            key = persistentStore.getValue("equip" + i);
            this.equipSlot[i] = (key != null) ? Byte.parseByte(key) : -1;
            key = persistentStore.getValue("ltd" + i);
            this.equipCharges[i] = (key != null) ? Byte.parseByte(key) : 0;
            key = persistentStore.getValue("defence" + i);
            this.defenceCount[i] = (key != null) ? Byte.parseByte(key) : 0;
        }

        key = persistentStore.getValue("level");
        // No level key means no progress: nothing to continue, and level 0.
        if (key == null) {
            this.hasSavedLevel = false;
            this.levelNum = 0;
            this.levelSlot = 0;
        }
        else {
            this.levelNum = (key == null) ? 0 : Byte.parseByte(key);
            final String value = persistentStore.getValue("list");
            this.hasSavedLevel = value != null && Byte.parseByte(value) != -1;
            key = persistentStore.getValue("currenLevel");
            this.levelSlot = (key == null) ? 0 : Byte.parseByte(key);
        }

        key = persistentStore.getValue("money");
        this.money = (key == null) ? 0 : Integer.parseInt(key);
        key = persistentStore.getValue("pass");
        this.passPassed = (key != null && Byte.parseByte(key) != -1);
        key = persistentStore.getValue("expPass");
        this.expPassed = (key != null && Byte.parseByte(key) != -1);
        key = persistentStore.getValue("expLevel");
        this.expLevelNum = (key == null) ? 0 : Byte.parseByte(key);
        key = persistentStore.getValue("EcurrenLevel");
        this.expCurrentLevel = (key == null) ? 0 : Byte.parseByte(key);
    }

    /**
     * Moves the current member 6 px in its direction and scrolls the view by the same amount so
     * that it stays centred. The cell changes on every third call, so one cell is 18 px:
     * moveCounter 0 and 1 only count, and 2 resets the counter and steps the row or column.
     */
    private void movePlayer() {
        switch (this.playerDir[this.currentPlayer]) {
            case 0: {
                this.playerPy[this.currentPlayer] -= 6;
                this.tileMap.scrollY -= 6;
                if (this.moveCounter >= 2) {
                    this.moveCounter = 0;
                    --this.playerRow[this.currentPlayer];
                    return;
                }
                ++this.moveCounter;
                return;
            }
            case 1: {
                this.playerPy[this.currentPlayer] += 6;
                this.tileMap.scrollY += 6;
                if (this.moveCounter >= 2) {
                    this.moveCounter = 0;
                    ++this.playerRow[this.currentPlayer];
                    return;
                }
                ++this.moveCounter;
                return;
            }
            case 2: {
                this.playerPx[this.currentPlayer] -= 6;
                this.tileMap.scrollX -= 6;
                if (this.moveCounter >= 2) {
                    this.moveCounter = 0;
                    --this.playerCol[this.currentPlayer];
                    return;
                }
                ++this.moveCounter;
                return;
            }
            case 3: {
                this.playerPx[this.currentPlayer] += 6;
                this.tileMap.scrollX += 6;
                if (this.moveCounter >= 2) {
                    this.moveCounter = 0;
                    ++this.playerCol[this.currentPlayer];
                    return;
                }
                ++this.moveCounter;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the screen for gameState. During play it also advances the game: the message box,
     * battle, time-up, oscillator and switch-countdown modes change state here. Level select and
     * several end screens set needRedraw so that run waits for a key. Exceptions are printed and
     * the frame is left as drawn.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        try {
            switch (MainCanvas.gameState) {
                case -1: { // logo
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    // Centred on the screen.
                    drawX = (this.getWidth() - this.logoImage.getWidth()) / 2;
                    drawY = (this.getHeight() - this.logoImage.getHeight()) / 2;
                    graphics.drawImage(this.logoImage, drawX, drawY, 0);
                    return;
                }
                case 0: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    drawX = (this.getWidth() - this.girlImage.getWidth()) / 2;
                    drawY = (this.getHeight() - this.girlImage.getHeight()) / 2;
                    graphics.drawImage(this.girlImage, drawX, drawY, 0);
                    return;
                }
                case 1: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    drawX = (this.getWidth() - this.silentImage.getWidth()) / 2;
                    drawY = (this.getHeight() - this.silentImage.getHeight()) / 2;
                    graphics.drawImage(this.silentImage, drawX, drawY, 0);
                    return;
                }
                case 2: { // main menu
                    drawX = 0;
                    drawY = 1;
                    // Reloaded here because the loading step frees the title image.
                    if (this.titleImage == null) {
                        this.titleImage = Image.createImage("/res/title.png");
                    }
                    graphics.drawImage(this.titleImage, drawX, drawY, 0);
                    switch (MainCanvas.menuState) {
                        case 0: { // main menu items
                            // Only the highlighted item is shown, in a black strip near the
                            // bottom.
                            MainCanvas.panelW = 100;
                            MainCanvas.panelH = 30;
                            drawX = (this.getWidth() - MainCanvas.panelW) / 2;
                            drawY += 60;
                            drawY = this.getHeight() - 50;
                            String[] items = {" \u5f00     \u59cb", " \u7ee7     \u7eed", " \u5e2e     \u52a9",
                                    " \u5173     \u4e8e", " \u9000     \u51fa"};
                            graphics.setColor(0);
                            graphics.fillRect(0, drawY + 13, 128, 19);
                            graphics.setColor(16770048);
                            graphics.drawString(items[this.menuIndex], drawX + 27, drawY + 15, 0);
                            this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u9000\u51fa");
                            return;
                        }
                        case 1: { // mode select
                            MainCanvas.panelW = 90;
                            MainCanvas.panelH = 50;
                            drawX = (128 - MainCanvas.panelW) / 2;
                            drawY = (128 - MainCanvas.panelH) / 2;
                            paintPanel(graphics, drawX, drawY, MainCanvas.panelW,
                                    MainCanvas.panelH, 3355443, 16777215, 1, 4);
                            String[] modes = {"\u666e\u901a\u6a21\u5f0f", "\u7279\u6b8a\u6a21\u5f0f"};
                            drawY += 5;
                            drawX += 15;
                            for (int i = 0; i < modes.length; i++) {
                                if (i == this.menuIndex) {
                                    graphics.setColor(16777215);
                                    graphics.fillRect(drawX, drawY - 1, 65, 18);
                                    graphics.fillRect(drawX - 7, drawY + 3, 5, 5);
                                    graphics.setColor(3355443);
                                } else if (i == 1 && !this.passPassed) {
                                    // The special mode is greyed out until every level is passed.
                                    graphics.setColor(13421772);
                                } else {
                                    graphics.setColor(16777215);
                                }
                                graphics.drawString(modes[i], drawX, drawY, 0);
                                drawY += 22;
                            }
                            drawY += 6;
                            if (this.menuIndex == 1) {
                                // A panel below the list explains whether the special mode is
                                // open.
                                paintPanel(graphics, 8, drawY, 160, 50, 13421772,
                                        3355443, 1, 2);
                                graphics.setColor(0);
                                if (this.passPassed) {
                                    graphics.drawString("\u6b22\u8fce\u8fdb\u5165\u7279\u6b8a\u6a21\u5f0f\uff01", 20,
                                            drawY + 20, 0);
                                } else {
                                    graphics.drawString("\u60a8\u5fc5\u987b\u901a\u8fc7\u6240\u6709\u5173\u5361", 20,
                                            drawY + 10, 0);
                                    graphics.drawString(" \u624d\u80fd\u6fc0\u6d3b\u7279\u6b8a\u6a21\u5f0f!", 20,
                                            drawY + 26, 0);
                                }
                            }
                            this.paintSoftKeys(graphics, "\u9009\u62e9", "\u8fd4\u56de");
                            return;
                        }
                        case 2: { // level select
                            // Static page: the thread waits until a key handler calls wakeUp.
                            this.needRedraw = true;
                            MainCanvas.panelW = 120;
                            MainCanvas.panelH = 120;
                            drawX = (128 - MainCanvas.panelW) / 2;
                            drawY = 4;
                            paintFrame(graphics, drawX, drawY, MainCanvas.panelW,
                                    MainCanvas.panelH);
                            drawY += 10;
                            drawX += 25;
                            String[] levels = {"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173",
                                    "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173", "\u7b2c\u516d\u5173",
                                    "\u7b2c\u4e03\u5173", "\u7b2c\u516b\u5173", "\u7b2c\u4e5d\u5173",
                                    "\u7b2c\u5341\u5173"};
                            drawY++;
                            drawX += 2;
                            // Up to five rows from levelScroll, not past the newest unlocked
                            // level. The newest level is red, and the highlighted row's name is
                            // kept for the minimap header.
                            for (int i = 0; i < 5 && i + this.levelScroll <= (this.expMode ? this.expLevelNum : this.levelNum); i++) {
                                if (i == this.menuIndex) {
                                    graphics.setColor(3355443);
                                    graphics.fillRect(drawX, drawY - 1, 60, 18);
                                    graphics.fillRect(drawX - 7, drawY + 3, 5, 5);
                                    graphics.setColor(16777215);
                                    this.levelName = levels[i + this.levelScroll];
                                } else {
                                    graphics.setColor(i + this.levelScroll == (this.expMode ? this.expLevelNum : this.levelNum) ? 16711680 : 0);
                                }
                                graphics.drawString("" + (i + this.levelScroll + 1) + "."
                                        + levels[i + this.levelScroll], drawX, drawY, 0);
                                drawY += 19;
                            }
                            // Dots show that more unlocked levels lie below the window.
                            if (this.levelScroll + 4 < (this.expMode ? this.expLevelNum : this.levelNum)) {
                                graphics.drawString("......", drawX, drawY, 0);
                            }
                            if (this.newLevelShown) {
                                MainCanvas.panelW = 100;
                                MainCanvas.panelH = 28;
                                drawX = (128 - MainCanvas.panelW) / 2;
                                drawY = (128 - MainCanvas.panelH) / 3;
                                paintPanel(graphics, drawX, drawY, MainCanvas.panelW,
                                        MainCanvas.panelH, 3355443, 16777215, 1, 3);
                                graphics.setColor(16777215);
                                graphics.drawString("\u65b0 \u5173 \u5361\uff01", drawX + 23, drawY + 6, 0);
                            }
                            this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                            return;
                        }
                        case 3: { // new game confirm
                            // drawX and drawY are still 0 and 1 from the title drawn above, so the
                            // title stays in place.
                            graphics.drawImage(this.titleImage, drawX, drawY, 0);
                            MainCanvas.panelW = 150;
                            MainCanvas.panelH = 50;
                            MainCanvas.tmpX = (128 - MainCanvas.panelW) / 2;
                            MainCanvas.tmpY = 128 - MainCanvas.panelH - 5;
                            paintPanel(graphics, MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.panelW,
                                    MainCanvas.panelH, 3355443, 13421772, 1, 4);
                            graphics.setColor(16777215);
                            graphics.drawString("\u4fdd\u5b58\u7684\u6570\u636e\u5c06\u88ab", MainCanvas.tmpX + 15, MainCanvas.tmpY + 5, 0);
                            graphics.drawString("\u5220\u9664\u662f\u5426\u7ee7\u7eed\uff1f", MainCanvas.tmpX + 18, MainCanvas.tmpY + 22, 0);
                            this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                            return;
                        }
                        case 4: { // quit confirm
                            graphics.drawImage(this.titleImage, drawX, drawY, 0);
                            paintFrame(graphics, 4, this.getHeight() - 60,
                                    this.getWidth() - 8, 60);
                            graphics.setColor(0);
                            graphics.drawString("\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\uff1f", 20,
                                    this.getHeight() - 50, 0);
                            this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u53d6\u6d88");
                            return;
                        }
                        case 6: { // level briefing
                            paintFrame(graphics, 5, 5, this.getWidth() - 10, this.getHeight() - 10);
                            MainCanvas.panelW = 160;
                            MainCanvas.panelH = 160;
                            drawX = (128 - MainCanvas.panelW) / 2;
                            drawY = (128 - MainCanvas.panelH) / 3;
                            drawX += 15;
                            drawY += 40;
                            // One line every 20 px, for the level's briefing entry.
                            for (int i = 0; i < this.briefingTexts[this.levelIds[this.currentLevelIdx]].length; i++) {
                                graphics.setColor(0);
                                graphics.drawString(this.briefingTexts[this.levelIds[this.currentLevelIdx]][i],
                                        drawX, drawY, 0);
                                drawY += 20;
                            }
                            this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 3: { // in game
                    // The map and its overlays are skipped during battle, which draws its own
                    // scene below.
                    if (MainCanvas.subState != 7) {
                        // Holding # replaces the map with the minimap and a header giving the
                        // level number and name.
                        if (this.hashKeyHeld) {
                            this.tileMap.drawMinimap(graphics, 20, 40);
                            paintPanel(graphics, 8, 3, 75, 23, 10066329, 13421772, 1, 3);
                            graphics.setColor(16777215);
                            graphics.drawString("" + (this.currentLevelIdx + 1) + "|" + this.levelName, 10, 7, 0);
                        } else {
                            this.tileMap.paint(graphics);
                        }
                        graphics.setClip(0, 0, 128, 128);

                        // Viewport border frame
                        MainCanvas.panelW = 150;
                        MainCanvas.panelH = 150;
                        drawX = (128 - MainCanvas.panelW) / 2;
                        drawY = (128 - MainCanvas.panelH) / 3;
                        // The detector view adds a frame and the scroll position in map pixels.
                        if (this.showPos) {
                            graphics.setColor(0);
                            graphics.drawRect(drawX, drawY, MainCanvas.panelW, MainCanvas.panelH);
                            graphics.setColor(6710988);
                            graphics.drawLine(drawX + 15, drawY, drawX + 120, drawY);
                            graphics.drawLine(drawX + 15, drawY + MainCanvas.panelH, drawX + 120, drawY + MainCanvas.panelH);
                            graphics.drawLine(drawX, drawY + 15, drawX, drawY + 120);
                            graphics.drawLine(drawX + MainCanvas.panelW, drawY + 15, drawX + MainCanvas.panelW, drawY + 120);
                            graphics.setColor(0);
                            graphics.drawString("\u4f4d\u7f6e|X:" + this.tileMap.scrollX + " Y:" + this.tileMap.scrollY, drawX + 18, drawY + MainCanvas.panelH - 7, 0);
                        }

                        this.paintStatusBar(graphics);

                        // Star key item panel
                        if (this.starKeyHeld) {
                            // Item panel: weapon icon, then equipment (with the oscillator's
                            // charges), then shield, in a row.
                            int itemX = 10;
                            paintPanel(graphics, 10, 125, 73, 18, 16777215, 16777215, 1, 3);
                            itemX += 4;
                            graphics.setClip(14, 127, 16, 16);
                            // Weapon icon row: 0 for no weapon or weapon 0, 1 for weapons 1 and 2,
                            // 2 for weapons 3 and 4; rows are 16 px tall.
                            graphics.drawImage(this.itemsImage, -1, 127 - (this.gunType[this.currentPlayer] <= 0 ? 0 : this.gunType[this.currentPlayer] != 1 && this.gunType[this.currentPlayer] != 2 ? 2 : 1) * 16, 0);
                            itemX += 20;
                            if (this.equipSlot[this.currentPlayer] != -1) {
                                graphics.setClip(34, 127, 16, 16);
                                graphics.drawImage(this.itemsImage, 34, 127 - 16 * this.equipSlot[this.currentPlayer], 0);
                                itemX += 14;
                                // The oscillator shows its remaining charges.
                                if (this.equipSlot[this.currentPlayer] == 4) {
                                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                                    graphics.setColor(3355443);
                                    graphics.drawString("(" + this.equipCharges[this.currentPlayer] + ")", 48, 129, 0);
                                    itemX += 20;
                                }
                            }
                            if (this.defenceCount[this.currentPlayer] > 0) {
                                itemX += 5;
                                graphics.setClip(itemX, 128, 16, 16);
                                graphics.drawImage(this.itemsImage, itemX, 96, 0);
                            }
                            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        }

                        // Timer gauge
                        if (this.timeLeft > 0) {
                            // Time gauge: a pie slice of timeLeft degrees starting at 90, red
                            // below 10.
                            graphics.setColor(0);
                            graphics.fillArc(3, 3, 20, 20, 0, 360);
                            graphics.setColor(13421772);
                            graphics.fillArc(0, 0, 20, 20, 0, 360);
                            graphics.setColor(this.timeLeft < 10 ? 16711680 : 10092339);
                            graphics.fillArc(0, 0, 20, 20, 90, this.timeLeft);
                            graphics.setColor(16777215);
                            graphics.drawArc(0, 0, 20, 20, 0, 360);
                        }
                    }
                    switch (MainCanvas.subState) {
                        case 0: {
                            // The message stays for 11 frames unless a key closes it first.
                            if (this.stateTimer >= 10) {
                                this.stateTimer = 0;
                                MainCanvas.subState = 2;
                            } else {
                                ++this.stateTimer;
                            }
                            this.paintMessage(graphics, 5);
                            return;
                        }
                        case 2: { // blink toggle
                            this.borderFlashToggle = !this.borderFlashToggle;
                            return;
                        }
                        case 3: { // enemy destroyed
                            if (this.silentImage == null) {
                                this.silentImage = Image.createImage("/res/silent.png");
                            }
                            graphics.drawImage(this.silentImage, 0, 60, 0);
                            return;
                        }
                        case 5: { // battle warning
                            if (this.borderFlashToggle) {
                                this.msgLines = new String[] {"\u51c6\u5907\u6218\u6597\uff01"};
                                this.setMessageSize(80, 30);
                                this.paintMessage(graphics, 8);
                            }
                            // The warning blinks every second frame. At frame 7 the backdrop loads
                            // and the battle starts at phase 0, round 0.
                            if (this.stateTimer % 2 == 0) {
                                this.borderFlashToggle = !this.borderFlashToggle;
                            }
                            if (this.stateTimer >= 7) {
                                this.stateTimer = 0;
                                // The second copy starts one image width to the right so the
                                // scrolling strip has no gap.
                                this.bgImage = Image.createImage("/res/40-m.png");
                                this.scrollX = 0;
                                this.scrollX2 = this.bgImage.getWidth();
                                MainCanvas.subState = 7;
                                this.phase = 0;
                                this.animCounter = 10;
                                this.roundNum = 0;
                                return;
                            }
                            ++this.stateTimer;
                            return;
                        }
                        case 7: { // battle active
                            this.paintBattle(graphics, 0, 25);
                            this.paintStatusBar(graphics);
                            return;
                        }
                        case 10: { // time up
                            // Red flash on alternate frames until updateState ends the mission.
                            if (this.borderFlashToggle) {
                                graphics.setColor(16711680);
                                graphics.fillRect(0, 0, 128, 128);
                            }
                            this.borderFlashToggle = !this.borderFlashToggle;
                            return;
                        }
                        // Oscillator sequence: mode 0 charges while key 0 is held, releasing the
                        // key calls launchOscillator for the flight (mode 1), and when the speed
                        // runs out the burst (mode 2) plays and freezes visible moving monsters.
                        case 11: { // oscillator
                            this.borderFlashToggle = !this.borderFlashToggle;
                            switch (MainCanvas.animMode) {
                                case 0: { // charge-power bar
                                    paintPanel(graphics, 39, 40, 50, 10, 16777215, 3355443, 1, 3);
                                    graphics.setColor(this.chargePower >= 49 ? 65280 : 16711680);
                                    // chargePower rises by 2 per frame from 0 and stops at 50,
                                    // the first even value at or above 49, after 25 frames; the
                                    // full bar then blinks. The bar grows from x 40 inside a 50
                                    // px panel.
                                    if (this.chargePower >= 49) {
                                        if (this.borderFlashToggle) {
                                            graphics.fillRect(40, 41, this.chargePower, 9);
                                        }
                                        return;
                                    }
                                    this.chargePower += 2;
                                    graphics.fillRect(40, 41, this.chargePower, 9);
                                    return;
                                }
                                case 1: { // flight, bouncing off walls
                                    // Every 18 px the cell steps in the current direction. The
                                    // wall test checks the next cell when the leftover is under 10
                                    // and the current cell otherwise; a hit reverses the
                                    // direction, but the cell still steps once in the old
                                    // direction. Example: speed 16 gives 16, then 16 + 15 = 31,
                                    // which steps the cell and leaves 13.
                                    this.animTimer += this.moveSpeed;
                                    if (this.animTimer >= 18) {
                                        this.animTimer -= 18;
                                        boolean blocked;
                                        if (this.animTimer < 10) {
                                            blocked = this.tileMap.isBlocked(this.tileMap.neighbourIndex(this.aimDir, this.aimCol, this.aimRow));
                                        } else {
                                            blocked = this.tileMap.isBlocked(this.tileMap.toIndex(this.aimCol, this.aimRow));
                                        }
                                        switch (this.aimDir) {
                                            case 0: {
                                                if (blocked) this.aimDir = 1;
                                                --this.aimRow;
                                                break;
                                            }
                                            case 1: {
                                                if (blocked) this.aimDir = 0;
                                                ++this.aimRow;
                                                break;
                                            }
                                            case 2: {
                                                if (blocked) this.aimDir = 3;
                                                --this.aimCol;
                                                break;
                                            }
                                            case 3: {
                                                if (blocked) this.aimDir = 2;
                                                ++this.aimCol;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    MainCanvas.tmpX = this.aimPx - this.tileMap.scrollX;
                                    MainCanvas.tmpY = this.aimPy - this.tileMap.scrollY;
                                    graphics.setClip(MainCanvas.tmpX, MainCanvas.tmpY, 7, 5);
                                    graphics.drawImage(this.specialImage, MainCanvas.tmpX, MainCanvas.tmpY - 62, 0);
                                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                                    // Speed drops by 1 every frame, so the total travel is a
                                    // triangular number: a speed of 16 covers 16 + 15 + ... + 1 =
                                    // 136 px, and an early release at chargePower 20 gives speed 6
                                    // and 21 px. The view scrolls with the projectile; centerView
                                    // brings it back to the player after the burst.
                                    if (this.moveSpeed > 0) {
                                        switch (this.aimDir) {
                                            case 0: {
                                                this.aimPy -= this.moveSpeed;
                                                this.tileMap.scrollY -= this.moveSpeed;
                                                break;
                                            }
                                            case 1: {
                                                this.aimPy += this.moveSpeed;
                                                this.tileMap.scrollY += this.moveSpeed;
                                                break;
                                            }
                                            case 2: {
                                                this.aimPx -= this.moveSpeed;
                                                this.tileMap.scrollX -= this.moveSpeed;
                                                break;
                                            }
                                            case 3: {
                                                this.aimPx += this.moveSpeed;
                                                this.tileMap.scrollX += this.moveSpeed;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        --this.moveSpeed;
                                        return;
                                    }
                                    // The speed is spent, so the burst plays next.
                                    MainCanvas.animMode = 2;
                                    this.stateTimer = 0;
                                    return;
                                }
                                case 2: { // burst: freezes visible moving monsters
                                    // Burst icon for the first three frames and white flashes on
                                    // alternate frames; after eight frames the sequence ends.
                                    if (this.stateTimer <= 2) {
                                        MainCanvas.tmpX = this.aimPx - this.tileMap.scrollX;
                                        MainCanvas.tmpY = this.aimPy - this.tileMap.scrollY;
                                        graphics.setClip(MainCanvas.tmpX, MainCanvas.tmpY, 14, 14);
                                        graphics.drawImage(this.specialImage, MainCanvas.tmpX, MainCanvas.tmpY - 38, 0);
                                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                                    }
                                    if (this.stateTimer >= 8) {
                                        this.stateTimer = 0;
                                        MainCanvas.subState = 2;
                                        // Freezes patrolling and watching monsters whose cell is
                                        // on screen, then brings the view back to the thrower.
                                        int length = this.monsterState.length;
                                        for (int i = 0; i < length; i++) {
                                            byte state = this.monsterState[i];
                                            if (state == 1 || state == 3) {
                                                MainCanvas.tmpX = this.monsterCol[i] * this.tileMap.tileSizeW - this.tileMap.scrollX + 3;
                                                MainCanvas.tmpY = this.monsterRow[i] * this.tileMap.tileSizeH - this.tileMap.scrollY;
                                                if (MainCanvas.tmpX + 14 > 0 && MainCanvas.tmpX < 128 && MainCanvas.tmpY + 23 > 0 && MainCanvas.tmpY < 128) {
                                                    this.monsterState[i] = 4;
                                                }
                                            }
                                        }
                                        this.centerView();
                                    } else {
                                        ++this.stateTimer;
                                    }
                                    if (this.borderFlashToggle) {
                                        graphics.setColor(16777215);
                                        graphics.fillRect(0, 0, 128, 112);
                                    }
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                        case 12: { // switch countdown
                            // Countdown arc on the switch. It falls from 360 by 20 per frame, and
                            // the code below sets levelFlag to 0 once it has gone below 0, on the
                            // 20th frame, which is what checkWin wants on the switch levels.
                            MainCanvas.tmpX = 30;
                            MainCanvas.tmpY = 30;
                            graphics.setColor(0);
                            graphics.fillArc(MainCanvas.tmpX + 3, MainCanvas.tmpY + 3, 30, 30, 0, 360);
                            graphics.setColor(13421772);
                            graphics.fillArc(MainCanvas.tmpX, MainCanvas.tmpY, 30, 30, 0, 360);
                            graphics.setColor(16711680);
                            graphics.fillArc(MainCanvas.tmpX, MainCanvas.tmpY, 30, 30, 0, this.deathArc);
                            graphics.setColor(10066329);
                            graphics.drawArc(MainCanvas.tmpX, MainCanvas.tmpY, 30, 30, 0, 360);
                            if (this.deathArc >= 0) {
                                this.deathArc -= 20;
                                return;
                            }
                            this.levelFlag = 0;
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 4: { // loading
                    // Plain text shown while the level or the assets load.
                    graphics.setColor(3355443);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    MainCanvas.panelW = 110;
                    MainCanvas.panelH = 48;
                    drawX = (128 - MainCanvas.panelW) / 2;
                    drawY = (128 - MainCanvas.panelH) / 2;
                    graphics.setColor(16777215);
                    graphics.drawString("\u52a0\u8f7d\u4e2d......", drawX + 28, drawY + 15, 0);
                    return;
                }
                case 6: { // shop
                    // menuSubState 4 draws nothing over the cleared screen.
                    if (this.menuSubState == 4) {
                        break;
                    }
                    String[] weapons = {"\u4e2d\u7ea7\u5251", "\u9ad8\u7ea7\u5251", "\u9876\u7ea7\u5251",
                            "\u8d85\u7ea7\u5251", "\u7ec8\u6781\u5251"};
                    String[] descriptions = {"\u84c4\u6ee1\u5149\u5251\u80fd\u91cf\u69fd",
                            "\u5c06\u6469\u529b\u503c\u8865\u6ee1",
                            "\u8d28\u5b50\u76fe\u724c\u62b5\u6297\u76f4\u63a5\u653b\u51fb",
                            "\u4e2d\u5b50\u63a2\u6d4b\u4eea\u641c\u7d22\u673a\u7532",
                            "\u79bb\u5b50\u632f\u8361\u5668\u51bb\u7ed3\u65f6\u95f4"};
                    String[] equipment = {"\u5149\u5b50", "\u6469\u529b", "\u76fe\u724c", "\u63a2\u6d4b\u4eea",
                            "\u632f\u8361\u5668"};
                    drawX = 2;
                    drawY = 2;
                    MainCanvas.panelW = 64;
                    MainCanvas.panelH = 20;
                    paintFrame(graphics, 4, 4, this.getWidth() - 8, this.getHeight() - 8);
                    drawX += 10;
                    graphics.setColor(0);
                    graphics.drawString(this.weaponTab ? "   \u6b66   \u5668" : "   \u88c5   \u5907", drawX + 5, drawY + 12, 0);
                    drawX = 2;
                    drawY += MainCanvas.panelH + 5;
                    String[] list = this.weaponTab ? weapons : equipment;
                    drawX += 7;
                    graphics.setColor(0);
                    for (int i = 0; i < list.length; i++) {
                        if (i == this.menuIndex) {
                            graphics.fillRect(drawX - 2, drawY - 1, 45, 15);
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawString(list[i], drawX, drawY, 0);
                        drawY += 15;
                    }
                    drawY += 5;
                    graphics.setColor(3355443);
                    graphics.fillRect(drawX - 10, drawY - 1, 140, 19);
                    graphics.setColor(16777215);
                    if (this.weaponTab) {
                        // The weapon text shows 2 for the first two weapons and 3 for the rest,
                        // matching battle damage.
                        graphics.drawString("\u53ef\u62b5\u6297" + (this.menuIndex != 0 && this.menuIndex != 1 ? 3 : 2) + "\u6b21\u80fd\u91cf\u573a\u653b\u51fb", drawX, drawY, 0);
                    } else {
                        graphics.drawString(descriptions[this.menuIndex], drawX, drawY, 0);
                    }
                    drawX = 80;
                    drawY = 15;
                    MainCanvas.panelW = 16;
                    MainCanvas.panelH = 16;
                    graphics.setClip(drawX, drawY, 16, 16);
                    if (this.weaponTab) {
                        // Weapon icon from row 0 for the first two weapons and row 1 for the rest;
                        // equipment uses its own row.
                        graphics.drawImage(this.itemsImage, drawX - 15, drawY - (this.menuIndex != 0 && this.menuIndex != 1 ? 1 : 0) * MainCanvas.panelH, 0);
                    } else {
                        graphics.drawImage(this.itemsImage, drawX, drawY - this.menuIndex * MainCanvas.panelH, 0);
                    }
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.setColor(0);
                    drawY += 15;
                    if (this.weaponTab) {
                        graphics.drawString("\u653b\u51fb\u529b:" + (this.menuIndex != 0 && this.menuIndex != 1 ? 60 : 40), drawX - 20, drawY, 0);
                    }
                    drawY += 15;
                    // Capacity and price use the shared index: menuIndex for weapons and menuIndex
                    // + 5 for equipment.
                    graphics.drawString((!this.weaponTab ? "\u6570\u91cf:" : "\u5149\u5b50:") + this.ammoMax[this.weaponTab ? this.menuIndex : this.menuIndex + 5], drawX - 20, drawY, 0);
                    drawY += 15;
                    graphics.drawString("\u4ef7\u683c:" + this.prices[this.weaponTab ? this.menuIndex : this.menuIndex + 5], drawX - 20, drawY, 0);
                    drawY += 15;
                    graphics.drawString("\u91d1\u94b1:" + this.money, drawX - 20, drawY, 0);
                    this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                    drawY = 67;
                    MainCanvas.tmpX = 0;
                    MainCanvas.tmpY = 105;
                    switch (this.menuSubState) {
                        case 2: { // popup
                            // Notice box showing popupText.
                            paintPanel(graphics, 0, drawY, 127, 60, 3355443, 16777215, 1, -1);
                            graphics.setColor(16777215);
                            graphics.drawString(this.popupText, MainCanvas.tmpX + 15, drawY + 10, 0);
                            MainCanvas.tmpY = 105;
                            graphics.drawString("\u786e\u5b9a", MainCanvas.tmpX + 5, MainCanvas.tmpY + 4, 0);
                            return;
                        }
                        case 3: { // buy confirm
                            paintPanel(graphics, 0, drawY, 127, 60, 3355443, 16777215, 1, -1);
                            graphics.setColor(16777215);
                            graphics.drawString("\u60a8\u91d1\u94b1\u5c06\u88ab\u6263\u9664" + this.prices[this.weaponTab ? this.menuIndex : this.menuIndex + 5] + "\uff0c", MainCanvas.tmpX + 10, drawY + 5, 0);
                            graphics.drawString("\u786e\u5b9a\u8981\u8d2d\u4e70\u5417?", MainCanvas.tmpX + 20, drawY + 23, 0);
                            MainCanvas.tmpY = 105;
                            graphics.drawString("\u786e\u5b9a", MainCanvas.tmpX + 5, MainCanvas.tmpY, 0);
                            graphics.drawString("\u53d6\u6d88", MainCanvas.tmpX + 142, MainCanvas.tmpY, 0);
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 8: { // return-to-menu dialog
                    // The dialog sits over a frozen frame of the battle or the map; needRedraw
                    // keeps run waiting until a choice is made.
                    if (MainCanvas.subState == 7) {
                        this.paintBattle(graphics, 0, 25);
                        this.paintStatusBar(graphics);
                    } else {
                        this.tileMap.paint(graphics);
                    }
                    graphics.setClip(0, 0, 128, 128);
                    paintFrame(graphics, 4, this.getHeight() - 60, this.getWidth() - 8, 60);
                    graphics.setColor(0);
                    graphics.drawString("\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355\uff1f", 20, this.getHeight() - 50, 0);
                    this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u53d6\u6d88");
                    this.needRedraw = true;
                    return;
                }
                case 9: { // help/credits/story
                    paintFrame(graphics, 2, 2, this.getWidth() - 4, this.getHeight() - 4);
                    graphics.setColor(0);
                    if (MainCanvas.helpPage == 0) {
                        String[] lines = {"\u6570\u5b57\u952e2.\u65b9\u5411\u952e\u4e0a", "\u5411\u4e0a\u79fb\u52a8",
                                "\u6570\u5b57\u952e8.\u65b9\u5411\u952e\u4e0b", "\u5411\u4e0b\u79fb\u52a8",
                                "\u6570\u5b57\u952e4.\u65b9\u5411\u952e\u5de6", "\u5411\u5de6\u79fb\u52a8",
                                "\u6570\u5b57\u952e6.\u65b9\u5411\u952e\u53f3", "\u5411\u53f3\u79fb\u52a8",
                                "\u6570\u5b57\u952e5: \u5207\u6362\u4e3b\u89d2",
                                "\u6570\u5b57\u952e0: \u4f7f\u7528\u88c5\u5907", "", "\u6218\u6597\u753b\u9762\u4e2d:",
                                "\u6839\u636e\u654c\u4eba\u968f\u673a\u51fa\u62f3\u7684",
                                "\u72b6\u6001\uff0c\u6309\u4e0b\u6570\u5b57\u952e5",
                                "\u6216\u8005\u4e2d\u952e\u9009\u62e9\u81ea\u5df1\u7684", "\u51fa\u62f3\u3002", "",
                                "\u53f3\u8f6f\u952e:\u8fd4\u56de", "\u5de6\u8f6f\u952e:\u5b50\u83dc\u5355",
                                "*\u952e: \u5f39\u51fa\u83dc\u5355", "#\u952e: \u67e5\u770b\u5730\u56fe"};
                        drawX = 15;
                        drawY = 15;
                        // The controls list scrolls up and restarts from the bottom when it runs
                        // out.
                        this.paintScrollText(graphics, lines, drawX, this.getHeight() - 20, 20, 0, 18);
                        this.paintSoftKeys(graphics, "", "\u8fd4\u56de");
                        return;
                    }
                    if (MainCanvas.helpPage == 1) {
                        String[] lines = {"示例公司 版权所有",
                                "示例工作室 荣誉出品", "", "\u4ee3\u7406\u53d1\u884c:",
                                "示例发行商", "",
                                "", "\u5ba2\u670d\u7535\u8bdd:", "000-00000000", "", "\u5ba2\u670d\u90ae\u7bb1:",
                                "service@publisher.example", "", "\u53d1\u884c\u5546\u7f51\u5740:", "www.publisher.example", "",
                                "\u5f00\u53d1\u5546\u7f51\u5740", "www.developer.example", "   ",
                                "\u6e38\u620f\u540d\u79f0:", "X\u6218\u8b66\u4e4b\u706b\u661f\u4efb\u52a1", "     ",
                                "\u6e38\u620f\u7248\u672c:", "v1.34.07", "", "\u7279\u522b\u9e23\u8c22:",
                                "张三", "李四"};
                        drawX = 7;
                        drawY = 20;
                        // The credits scroll up once and then stop.
                        this.paintScrollText(graphics, lines, drawX, this.getHeight() - 20, 20, 0, 16);
                        this.paintSoftKeys(graphics, "", "\u8fd4\u56de");
                        return;
                    }
                    if (MainCanvas.helpPage == 3) {
                        String[] lines = {"\u4eba\uff0c\u53ef\u4ee5\u751f\u6d3b\u5728\u9ed1\u6697",
                                "\u4e2d\uff0c\u4f46\u662f\u5fc3\u4e2d\uff0c\u4e00\u5b9a",
                                "\u8981\u6709\u9633\u5149\u3002", "",
                                "\u65f6\u95f4\u56de\u5230\u7b2c\u56db\u6b21\u7329\u7403",
                                "\u5927\u6218\u4e4b\u524d\u76842108\u5e74\uff0c",
                                "\u673a\u52a8\u6218\u7532\u6bc1\u706d\u4e86\u5730\u7403",
                                "\u6587\u660e\uff0c\u5728\u94f6\u6cb3\u7cfb\u5efa\u7acb",
                                "\u8d77\u673a\u7532\u5e1d\u56fd\u7684\u6697\u9ed1\u52bf",
                                "\u529b\u9738\u6743\u7edf\u6cbb\uff0c\u4eba\u7c7b\u88ab",
                                "\u7f81\u62bc\u5728\u706b\u661f\u96c6\u4e2d\u8425\u3002",
                                "\u5728\u8fd9\u91cc\u6ca1\u6709\u9633\u5149\uff0c\u6ca1",
                                "\u6709\u6c34\uff0c\u6ca1\u6709\u4efb\u4f55\u7684\u751f",
                                "\u547d\u8ff9\u8c61\u53ea\u6709\u4e00\u7247\u8352\u829c",
                                "\u7684\u6587\u660e\u5e9f\u589f\u548c\u65f6\u95f4\u7070",
                                "\u70ec\u4e2d\u7684\u65e0\u57a0\u9ed1\u6697\u3002\u4f46",
                                "\u662f\u673a\u68b0\u91d1\u5c5e\u7684\u5de5\u4e1a\u9738",
                                "\u6743\u548c\u8ffd\u6c42\u81ea\u7531\u5e73\u7b49\u7684",
                                "\u4eba\u7c7b\u4e4b\u95f4\u7684\u6218\u4e89\uff0c\u4ece",
                                "\u6765\u6ca1\u6709\u505c\u6b62\u8fc7..."};
                        drawX = 10;
                        drawY = 20;
                        // The story scrolls once; when it ends, paintScrollText opens level
                        // select.
                        this.paintScrollText(graphics, lines, drawX, this.getHeight() - 20, 12, 0, 17);
                        this.paintSoftKeys(graphics, "", "\u8df3\u8fc7");
                    }
                    return;
                }
                case 11: { // team screen
                    // Team screen for member menuIndex: label, force, ammo, weapon, equipment and
                    // shield icons, plus the start-playing question when menuSubState is 1.
                    this.needRedraw = true;
                    MainCanvas.panelW = 120;
                    MainCanvas.panelH = 120;
                    drawX = (128 - MainCanvas.panelW) / 2;
                    drawY = (128 - MainCanvas.panelH) / 3;
                    paintFrame(graphics, drawX, drawY, MainCanvas.panelW, MainCanvas.panelH);
                    drawY += 5;
                    drawX += 15;
                    graphics.setColor(0);
                    graphics.drawString("  " + ELEMENT_NAMES[this.menuIndex], drawX + 15, drawY, 0);
                    MainCanvas.panelW = 90;
                    MainCanvas.panelH = 80;
                    drawX = (128 - MainCanvas.panelW) / 2;
                    drawY = 25;
                    graphics.setColor(0);
                    graphics.fillRect(drawX + 2, drawY + 2, MainCanvas.panelW, MainCanvas.panelH);
                    paintFrame(graphics, drawX, drawY, MainCanvas.panelW, MainCanvas.panelH);
                    drawY += 5;
                    paintForceBar(graphics, drawX + 25, drawY, this.forceLevel[this.menuIndex], 0);
                    drawY += 20;
                    graphics.setClip(drawX + 15, drawY, 14, 13);
                    graphics.drawImage(this.specialImage, drawX + 15, drawY - 26, 0);
                    graphics.setClip(drawX + 15, drawY + 5, 14, 13);
                    graphics.drawImage(this.specialImage, drawX + 15, drawY + 5 - 26, 0);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.setColor(0);
                    graphics.drawString(this.ballCount[this.menuIndex] + "", drawX + 30, drawY + 3, 0);
                    drawX += 15;
                    drawY += 20;
                    graphics.setClip(drawX, drawY, 16, 16);
                    // Same weapon icon rows as in the item panel.
                    graphics.drawImage(this.itemsImage, drawX - 15, drawY - (this.gunType[this.menuIndex] <= 0 ? 0 : this.gunType[this.menuIndex] != 1 && this.gunType[this.menuIndex] != 2 ? 2 : 1) * 16, 0);
                    if (this.equipSlot[this.menuIndex] != -1) {
                        drawX += 20;
                        graphics.setClip(drawX, drawY, 16, 16);
                        graphics.drawImage(this.itemsImage, drawX, drawY - this.equipSlot[this.menuIndex] * 16, 0);
                    }
                    if (this.defenceCount[this.menuIndex] > 0) {
                        drawX += 20;
                        graphics.setClip(drawX, drawY, 16, 16);
                        graphics.drawImage(this.itemsImage, drawX, drawY - 32, 0);
                    }
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u79bb\u5f00");
                    // The start-playing question is drawn over the lower half of the team screen.
                    if (this.menuSubState == 1) {
                        drawY = 67;
                        paintPanel(graphics, 0, drawY, 127, 60, 3355443, 16777215, 1, -1);
                        graphics.setColor(16777215);
                        graphics.drawString("\u505c\u6b62\u4ea4\u6613\u5f00\u59cb\u6e38\u620f\u5417?", 10, drawY + 10, 0);
                        MainCanvas.tmpX = 0;
                        MainCanvas.tmpY = this.getHeight() - 23;
                        graphics.drawString("\u786e\u5b9a", MainCanvas.tmpX + 5, MainCanvas.tmpY + 4, 0);
                        graphics.drawString("\u53d6\u6d88", MainCanvas.tmpX + 90, MainCanvas.tmpY + 4, 0);
                    }
                    return;
                }
                case 12: { // team wipe
                    paintFrame(graphics, 5, 5, this.getWidth() - 10, this.getHeight() - 10);
                    MainCanvas.panelW = 140;
                    MainCanvas.panelH = 80;
                    drawX = (128 - MainCanvas.panelW) / 2;
                    drawY = (128 - MainCanvas.panelH) / 3;
                    graphics.setColor(16777215);
                    graphics.drawString("\u961f\u5458\u5168\u90e8\u9635\u4ea1\uff01", drawX + 15, drawY + 10, 0);
                    graphics.drawString("    \u4efb\u52a1\u5931\u8d25\uff01", drawX + 15, drawY + 28, 0);
                    graphics.drawString("\u662f\u5426\u91cd\u65b0\u5f00\u59cb\uff1f", drawX + 15, drawY + 46, 0);
                    this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u9000\u51fa");
                    return;
                }
                case 13: { // victory
                    // The last line adds the reward to the current money; the reward itself is
                    // only added when victory is confirmed.
                    paintFrame(graphics, 5, 5, this.getWidth() - 10, this.getHeight() - 10);
                    MainCanvas.panelW = 160;
                    MainCanvas.panelH = 175;
                    MainCanvas.tmpX = (128 - MainCanvas.panelW) / 2;
                    MainCanvas.tmpY = (128 - MainCanvas.panelH) / 3;
                    paintPanel(graphics, MainCanvas.tmpX, MainCanvas.tmpY, MainCanvas.panelW, MainCanvas.panelH, 13421772, 10066329, 1, 4);
                    MainCanvas.tmpY += 20;
                    graphics.setColor(0);
                    graphics.drawString("\u606d\u559c\uff01\u4efb\u52a1\u5b8c\u6210\uff01", MainCanvas.tmpX + 19, MainCanvas.tmpY + 1, 0);
                    graphics.setColor(16711680);
                    graphics.drawString("\u606d\u559c\uff01\u4efb\u52a1\u5b8c\u6210\uff01", MainCanvas.tmpX + 20, MainCanvas.tmpY, 0);
                    MainCanvas.tmpY += 25;
                    MainCanvas.tmpX += 25;
                    graphics.setColor(0);
                    graphics.drawString("\u5956\u52b1\u91d1\u94b1\uff1a 1500", MainCanvas.tmpX, MainCanvas.tmpY, 0);
                    MainCanvas.tmpY += 18;
                    graphics.drawString("\u4eba\u8d28\u5956\u91d1\uff1a " + (this.humansRescued * 200), MainCanvas.tmpX, MainCanvas.tmpY, 0);
                    MainCanvas.tmpY += 18;
                    graphics.drawString("\u654c\u4eba\u5956\u91d1\uff1a " + (this.enemiesKilled * 300), MainCanvas.tmpX, MainCanvas.tmpY, 0);
                    MainCanvas.tmpY += 18;
                    graphics.drawString("\u7d2f\u8ba1\u91d1\u94b1\uff1a " + (1500 + this.humansRescued * 200 + this.enemiesKilled * 300), MainCanvas.tmpX, MainCanvas.tmpY, 0);
                    MainCanvas.tmpY += 18;
                    graphics.drawString("\u603b\u5171\u91d1\u94b1\uff1a " + (this.enemiesKilled * 300 + this.humansRescued * 200 + 1500 + this.money), MainCanvas.tmpX, MainCanvas.tmpY, 0);
                    this.paintSoftKeys(graphics, "\u786e\u5b9a", "");
                    this.needRedraw = true;
                    return;
                }
                case 15: { // mission failed
                    this.tileMap.paint(graphics);
                    MainCanvas.panelW = 140;
                    MainCanvas.panelH = 50;
                    drawX = (128 - MainCanvas.panelW) / 2;
                    drawY = (128 - MainCanvas.panelH) / 3;
                    graphics.setClip(0, 0, 128, 128);
                    paintPanel(graphics, drawX, drawY, MainCanvas.panelW, MainCanvas.panelH, 3355443, 13421772, 1, 4);
                    graphics.setColor(16777215);
                    graphics.drawString("    \u4efb\u52a1\u5931\u8d25\uff01", drawX + 20, drawY + 10, 0);
                    graphics.drawString("\u662f\u5426\u91cd\u65b0\u5f00\u59cb\uff1f", drawX + 20, drawY + 28, 0);
                    this.paintSoftKeys(graphics, "\u786e\u5b9a", "\u9000\u51fa");
                    return;
                }
                case 16: { // title intro with screen wipe
                    graphics.setColor(16777215);
                    // Intro by stateTimer: 0 and 2 draw a horizontal line, 1 a horizontal band, 3
                    // and 5 a vertical line, 4 a vertical band, and from 6 on the title. From 13
                    // on, black curtain columns slide apart 20 px per frame.
                    if (this.stateTimer > 0 && this.stateTimer != 2) {
                        if (this.stateTimer <= 1) {
                            graphics.fillRect(0, 54, 128, 20);
                        } else if (this.stateTimer != 3 && this.stateTimer != 5) {
                            if (this.stateTimer <= 4) {
                                graphics.fillRect(39, 0, 50, 128);
                            } else {
                                graphics.drawImage(this.titleImage, 0, 1, 0);
                                if (this.stateTimer > 12) {
                                    MainCanvas.panelW = 64;
                                    graphics.setColor(0);
                                    MainCanvas.tmpX = 0;
                                    for (int i = 0; i < 2; i++) {
                                        // Each pass draws one column at curtainUpY and the next at
                                        // curtainDownY; only the first pass, x 0 to 128, is on
                                        // screen.
                                        graphics.fillRect(MainCanvas.tmpX, this.curtainUpY, MainCanvas.panelW, 128);
                                        MainCanvas.tmpX += MainCanvas.panelW;
                                        graphics.fillRect(MainCanvas.tmpX, this.curtainDownY, MainCanvas.panelW, 128);
                                        MainCanvas.tmpX += MainCanvas.panelW;
                                    }
                                    this.curtainUpY -= 20;
                                    this.curtainDownY += 20;
                                }
                            }
                        } else {
                            graphics.fillRect(63, 0, 2, 128);
                        }
                    } else {
                        graphics.fillRect(0, 63, 128, 2);
                    }
                    this.stateTimer++;
                    return;
                }
                default:
                    return;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Releases run from its wait when needRedraw is set. It is synchronized because notify needs
     * this object's monitor.
     */
    private synchronized void wakeUp() {
        if (this.needRedraw) {
            this.notify();
            this.needRedraw = false;
        }
    }

    /**
     * Reads one level's block from each of five resource files. Each file is a run of blocks, each
     * led by its length in bytes; the loops skip level blocks using those lengths, and the next
     * length is read and ignored before the counts. Example: level 2 skips two blocks in each
     * file. On a read error the stack trace is printed, and any arrays already read stay replaced.
     */
    private final void loadLevelData(final int level) {
        try {
            DataInputStream humanStream = new DataInputStream(this.getClass().getResourceAsStream("/res/ren.bin"));
            for (int i = 0; i < level; ++i) {
                humanStream.skipBytes(humanStream.readInt());
            }
            humanStream.readInt();
            // Humans: three bytes each, column, row and room index into roomFlags; all start
            // unrescued.
            final int humanCount = humanStream.readInt();
            this.humanDone = new byte[humanCount];
            this.humanCol = new byte[humanCount];
            this.humanRow = new byte[humanCount];
            this.humanRoom = new byte[humanCount];
            for (int i = 0; i < humanCount; ++i) {
                this.humanDone[i] = 0;
                this.humanCol[i] = humanStream.readByte();
                this.humanRow[i] = humanStream.readByte();
                this.humanRoom[i] = humanStream.readByte();
            }
            humanStream.close();

            DataInputStream monsterStream = new DataInputStream(this.getClass().getResourceAsStream("/res/mon.bin"));
            for (int i = 0; i < level; ++i) {
                monsterStream.skipBytes(monsterStream.readInt());
            }
            monsterStream.readInt();
            final int monsterTotal = monsterStream.readInt();
            this.monsterState = new byte[monsterTotal];
            this.monsterCol = new byte[monsterTotal];
            this.monsterRow = new byte[monsterTotal];
            this.monsterDir = new byte[monsterTotal];
            this.monsterKind = new byte[monsterTotal];
            this.monsterPx = new int[monsterTotal];
            this.monsterPy = new int[monsterTotal];
            this.monsterHp = new byte[monsterTotal];
            this.monsterRoom = new byte[monsterTotal];
            for (int i = 0; i < monsterTotal; ++i) {
                // Every monster starts with 3 hit points; the file gives its cell, room, state,
                // facing and kind.
                this.monsterHp[i] = 3;
                this.monsterCol[i] = monsterStream.readByte();
                this.monsterRow[i] = monsterStream.readByte();
                this.monsterRoom[i] = monsterStream.readByte();
                this.monsterState[i] = monsterStream.readByte();
                this.monsterDir[i] = monsterStream.readByte();
                this.monsterKind[i] = monsterStream.readByte();
            }
            monsterStream.close();

            DataInputStream mapStream = new DataInputStream(this.getClass().getResourceAsStream("/res/map.bin"));
            for (int i = 0; i < level; ++i) {
                mapStream.skipBytes(mapStream.readInt());
            }
            mapStream.readInt();
            final int roomCount = mapStream.readInt();
            // Map: per room a byte count of rectangles, then four bytes per rectangle. roomFlags
            // gets one entry per room, all 0 except those set below.
            MainCanvas.mapData = new byte[roomCount][][];
            MainCanvas.roomFlags = new byte[roomCount];

            System.out.println("reandbin..");

            // The last room is revealed from the start, and on level id 5 room 12 as well.
            MainCanvas.roomFlags[roomCount - 1] = -1;
            if (this.levelIds[this.currentLevelIdx] == 5) {
                MainCanvas.roomFlags[12] = -1;
            }

            for (int i = 0; i < roomCount; ++i) {
                final byte rectCount = mapStream.readByte();
                MainCanvas.mapData[i] = new byte[rectCount][];
                for (int j = 0; j < rectCount; ++j) {
                    MainCanvas.mapData[i][j] = new byte[4];
                    for (int k = 0; k < 4; ++k) {
                        MainCanvas.mapData[i][j][k] = mapStream.readByte();
                    }
                }
            }
            mapStream.close();

            DataInputStream doorStream = new DataInputStream(this.getClass().getResourceAsStream("/res/dr.bin"));
            for (int i = 0; i < level; ++i) {
                doorStream.skipBytes(doorStream.readInt());
            }
            doorStream.readInt();
            // Doors: per door a type byte and a point count, then four bytes per point, two into
            // doorPoints and one each into doorRooms and doorLooks.
            final int doorCount = doorStream.readInt();
            MainCanvas.doorPoints = new byte[doorCount][][];
            MainCanvas.doorTypes = new byte[doorCount];
            MainCanvas.doorRooms = new byte[doorCount][];
            MainCanvas.doorLooks = new byte[doorCount][];

            for (int i = 0; i < doorCount; ++i) {
                MainCanvas.doorTypes[i] = doorStream.readByte();
                final byte pointCount = doorStream.readByte();
                MainCanvas.doorPoints[i] = new byte[pointCount][];
                MainCanvas.doorRooms[i] = new byte[pointCount];
                MainCanvas.doorLooks[i] = new byte[pointCount];
                for (int j = 0; j < pointCount; ++j) {
                    MainCanvas.doorPoints[i][j] = new byte[2];
                    MainCanvas.doorPoints[i][j][0] = doorStream.readByte();
                    MainCanvas.doorPoints[i][j][1] = doorStream.readByte();
                    MainCanvas.doorRooms[i][j] = doorStream.readByte();
                    MainCanvas.doorLooks[i][j] = doorStream.readByte();
                }
            }
            doorStream.close();

            DataInputStream scriptStream = new DataInputStream(this.getClass().getResourceAsStream("/res/for.bin"));
            for (int i = 0; i < level; ++i) {
                scriptStream.skipBytes(scriptStream.readInt());
            }
            scriptStream.readInt();
            // Entity rooms: a length, then that many room bytes, one per entity of the layer.
            final int scriptLength = scriptStream.readInt();
            MainCanvas.entityRooms = new byte[scriptLength];

            for (int i = 0; i < scriptLength; ++i) {
                MainCanvas.entityRooms[i] = scriptStream.readByte();
            }

            scriptStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets per-level state after loadLevelData: counters, detector, timers and switch, member
     * and monster positions, and the locked cell.
     */
    private void initLevel() {
        this.tileMap.scrollX = 0;
        this.tileMap.scrollY = 0;
        this.moveCounter = 0;
        this.humansRescued = 0;
        this.enemiesKilled = 0;
        this.showPos = false;
        this.keyMissing = false;

        // Level number 4 (id 3) needs the switch; 5 (id 4) the switch under a 200 timer; 8 (id 7)
        // runs a 280 timer; 9 (id 8) the switch under a 350 timer.
        if (this.levelIds[this.currentLevelIdx] + 1 == 4) {
            this.timeLeft = 0;
            this.levelFlag = -1;
        }
        else if (this.levelIds[this.currentLevelIdx] + 1 == 5) {
            this.timeLeft = 200;
            this.levelFlag = -1;
        }
        else if (this.levelIds[this.currentLevelIdx] + 1 == 8) {
            this.timeLeft = 280;
            this.levelFlag = 0;
        }
        else if (this.levelIds[this.currentLevelIdx] + 1 == 9) {
            this.levelFlag = -1;
            this.timeLeft = 350;
        }
        else {
            this.timeLeft = 0;
            this.levelFlag = 0;
        }

        // Restarts the tick count toward the first timer decrement.
        this.timerTicks = 0;
        this.initPositions();
        // A started level counts as saved, so continue is offered.
        this.hasSavedLevel = true;

        // lockedCell is (column, row) and keyHolder the human who holds its
        // key. Ids 1, 9 and 10 set neither, and every lock check excludes them by id before
        // reading these fields.
        switch (this.levelIds[this.currentLevelIdx]) {
            case 0: {
                this.keyHolder = 0;
                this.lockedCell = new byte[] { 15, 16 };
                break;
            }
            case 2: {
                this.keyHolder = 2;
                this.lockedCell = new byte[] { 18, 29 };
                break;
            }
            case 3: {
                this.keyHolder = 0;
                this.lockedCell = new byte[] { 27, 27 };
                break;
            }
            case 4: {
                this.keyHolder = 0;
                this.lockedCell = new byte[] { 4, 17 };
                break;
            }
            case 5: {
                this.keyHolder = 1;
                this.lockedCell = new byte[] { 7, 21 };
                break;
            }
            case 6: {
                this.keyHolder = 0;
                this.lockedCell = new byte[] { 26, 24 };
                break;
            }
            case 7: {
                this.keyHolder = 0;
                this.lockedCell = new byte[] { 7, 26 };
                break;
            }
            case 8: {
                this.keyHolder = 2;
                this.lockedCell = new byte[] { 24, 32 };
                break;
            }
            default:
                break;
        }
    }

    /**
     * Places living members side by side from the level's start cell, all facing up (0), and marks
     * dead or absent members absent (5), lowering aliveCount. On level id 5, members 0 to 2 start
     * at startCol[5] + i and members 3 and 4 at startCol[10] + i - 3, giving columns 29, 30, 31, 2
     * and 3, all on row 2.
     */
    private void initPositions() {
        this.playerPx = new int[5];
        this.playerPy = new int[5];
        this.playerDir = new byte[5];
        this.playerCol = new byte[5];
        this.playerRow = new byte[5];
        this.aliveCount = 5;

        for (int i = 0; i < 5; ++i) {
            if (this.playerState[i] != 2 && this.playerState[i] != 5) {
                this.playerState[i] = 0;
                if (this.levelIds[this.currentLevelIdx] == 5) {
                    if (i <= 2) {
                        this.playerCol[i] = (byte) (i + this.startCol[this.levelIds[this.currentLevelIdx]]);
                        // The pixel position centres the 14 px sprite in the tile and lifts it 5
                        // px above the top of the cell.
                        this.playerPx[i] = this.playerCol[i] * this.tileMap.tileSizeW + (this.tileMap.tileSizeW - 14) / 2;
                    }
                    else {
                        this.playerCol[i] = (byte) (this.startCol[this.startCol.length - 1] + i - 3);
                        this.playerPx[i] = this.playerCol[i] * this.tileMap.tileSizeW + (this.tileMap.tileSizeW - 14) / 2;
                    }
                }
                else {
                    this.playerCol[i] = (byte) (i + this.startCol[this.levelIds[this.currentLevelIdx]]);
                    this.playerPx[i] = this.playerCol[i] * this.tileMap.tileSizeW + (this.tileMap.tileSizeW - 14) / 2;
                }
                this.playerRow[i] = this.startRow[this.levelIds[this.currentLevelIdx]];
                this.playerPy[i] = this.playerRow[i] * this.tileMap.tileSizeH - 5;
            }
            else {
                this.playerState[i] = 5;
                --this.aliveCount;
            }
        }

        for (int j = 0; j < this.monsterState.length; ++j) {
            this.monsterPy[j] = this.monsterRow[j] * this.tileMap.tileSizeH - 5;
            this.monsterPx[j] = this.monsterCol[j] * this.tileMap.tileSizeW + (this.tileMap.tileSizeW - 14) / 2;
        }

        // Fresh step counters, so every monster starts on a whole cell.
        this.monsterStep = new byte[this.monsterState.length];
        this.currentPlayer = 0;
        this.needRepaint = true;

        // If slot 0 cannot play, the next living member takes over.
        if (this.playerState[0] == 2 || this.playerState[0] == 5) {
            this.selectNextPlayer(true);
        }

        this.centerView();
    }

    /**
     * Draws the lines step px apart (at least 15) from scrollOffset, skipping lines outside minY
     * to maxY, then scrolls 1 px up per call. Page 1 stops once the end of the text reaches minY,
     * page 3 then opens level select, and other pages restart from maxY. Example: the 20-line
     * story at 17 px ends once scrollOffset reaches 12 - 340 = -328, about 408 calls after
     * starting at 80.
     */
    private final void paintScrollText(final Graphics graphics, final String[] lines, final int x, final int maxY, final int minY, final int color, final int lineHeight) {
        graphics.setColor(color);
        final int step = (lineHeight > 15) ? lineHeight : 15;
        for (int i = 0; i < lines.length; ++i) {
            MainCanvas.tmpY = this.scrollOffset + step * i;
            if (MainCanvas.tmpY <= maxY && this.scrollOffset + step * i + step > minY) {
                graphics.drawString(lines[i], x, MainCanvas.tmpY, 0);
            }
        }

        if (MainCanvas.helpPage == 1) {
            if (this.scrollOffset + lines.length * step > minY) {
                --this.scrollOffset;
            }
            return;
        }
        if (MainCanvas.helpPage == 3) {
            if (this.scrollOffset + lines.length * step <= minY) {
                MainCanvas.gameState = 2;
                this.openNormalLevelSelect();
            }
            else {
                --this.scrollOffset;
            }
            return;
        }
        --this.scrollOffset;
        if (this.scrollOffset + lines.length * step <= minY) {
            this.scrollOffset = maxY;
        }
    }

    /**
     * Tick loop: sleeps 60 ms, waits while needRedraw is set, then runs updateState, all while
     * holding this object's lock, so a wakeUp from a key handler blocks until the sleep ends.
     * Exceptions are printed and the loop goes on.
     */
    public final void run() {
        while (this.running) {
            synchronized (this) {
                try {
                    Thread.sleep(60L);
                    if (this.needRedraw) {
                        this.wait();
                    }
                    this.updateState();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the store and writes it again, so no stale key survives. Member values are written
     * only while a team is alive, so after a wipe loadGame falls back to defaults for them. Flags
     * are written as 0 for true and -1 for false, the form loadGame reads.
     */
    private void saveGame() throws Exception {
        try {
            final PersistentStore persistentStore = new PersistentStore();
            try {
                PersistentStore.deleteStore("swt");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            persistentStore.openStore("swt");

            if (this.playerState != null && this.aliveCount > 0) {
                for (int i = 0; i < 5; ++i) {
                    persistentStore.putEntry("state" + i, "" + this.playerState[i]);
                    persistentStore.putEntry("hp" + i, "" + this.forceLevel[i]);
                    persistentStore.putEntry("ball" + i, "" + this.ballCount[i]);
                    persistentStore.putEntry("gun" + i, "" + this.gunType[i]);
                    persistentStore.putEntry("equip" + i, "" + this.equipSlot[i]);
                    persistentStore.putEntry("defence" + i, "" + this.defenceCount[i]);
                    persistentStore.putEntry("ltd" + i, "" + this.equipCharges[i]);
                }
            }

            if (this.aliveCount > 0) {
                this.hasSavedLevel = true;
            }

            persistentStore.putEntry("money", "" + this.money);
            persistentStore.putEntry("level", "" + this.levelNum);
            persistentStore.putEntry("currenLevel", "" + this.levelSlot);
            persistentStore.putEntry("pass", "" + (this.passPassed ? 0 : -1));
            persistentStore.putEntry("list", "" + (this.hasSavedLevel ? 0 : -1));

            persistentStore.putEntry("expPass", "" + (this.expPassed ? 0 : -1));
            persistentStore.putEntry("expLevel", "" + this.expLevelNum);
            persistentStore.putEntry("EcurrenLevel", "" + this.expCurrentLevel);

            persistentStore.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Centres the box horizontally and puts its top at three sevenths of the free height. Example:
     * 80 x 30 gives x 24 and y (98 / 7) * 3 = 42.
     */
    private final void setMessageSize(final int msgWidth, final int msgHeight) {
        this.msgWidth = msgWidth;
        this.msgHeight = msgHeight;
        this.msgX = (128 - msgWidth) / 2;
        this.msgY = (128 - msgHeight) / 7 * 3;
    }
}
