/*
 * Runs the in-game screen of a top-down tile game. It loads each stage's tile grid and actor grid
 * from resources, moves the hero tile by tile, scrolls the camera, resolves shots, chained
 * explosions, pickups and damage, and draws the map, the HUD and every overlay screen. The host
 * canvas calls handleTap with pressed and held key masks and calls release to draw each frame;
 * both switch on gameState, so input handling and drawing agree on which screen is active. bind
 * must run before the first release, because it loads the sprites, sound data, bosses and
 * projectiles, loads the stage and restores saved gear. Shop, revive and unlock requests leave
 * through soundPlayer.send and come back through onPaymentResult, which moves gameState on.
 */
package wolf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * gameState selects the screen in both handleTap and release: -1 game-over slide, 0 play, 1 stage
 * clear and reload, 2 stage intro wipe, 3 final ending scroll, 4 pause, 5 boss defeat, 6
 * continue-stage prompt, 7 shop, 8 purchase confirm, 9 message box, 10 continue offer, 11 revive
 * result, 12 waiting box, 13 stage unlock offer, 14 unlock result. State 12 has no key handling,
 * so it only ends when onPaymentResult sets a new state.
 */
public final class PlayScene extends Widget {
    /**
     * Sprite sheets that bind fills in the same order as the paths the constructor adds to
     * children. uiSprite holds the HUD digits and icons, the shot sprite and the tank body;
     * soldierSprite holds the hero and the tank gunner; effectSprite holds the explosion strips;
     * mapSprite holds the tiles.
     */
    private ImageHolder soldierSprite;
    public ImageHolder uiSprite;
    public ImageHolder tankSprite;
    public ImageHolder effectSprite;
    private ImageHolder gameOverSprite;
    public ImageHolder enemySprite;
    ImageHolder mapSprite;
    private ImageHolder pauseSprite;
    private ImageHolder gameWinSprite;
    private ImageHolder labelSprite;
    /**
     * Overlay image drawn over the tiles by drawMap and again at the start of the HUD; a
     * createImage failure in bind leaves it null.
     */
    private Image boardImage = null;
    /**
     * Tile ids of the current stage, indexed [row][column]. Shots, explosions and the tank rewrite
     * entries in place (for example 9 or 63 becomes 10), so damage to the level lasts only until
     * loadStage reads the grid again.
     */
    public static byte[][] mapData = null;
    /**
     * Grid of the same shape holding actor and pickup ids. loadStage builds enemies and props from
     * it, and the movement code in release compares the hero's footprint against it directly.
     */
    public static byte[][] enemyData = null;
    /**
     * Map size in tiles, taken from mapData's dimensions by loadStage; the movement, camera and
     * blast clamps all use these values times 20.
     */
    private static int mapWidth = 0;
    private static int mapHeight = 0;
    /**
     * Step tables indexed by moveDir: 1 gives row -1, 2 gives row +1, 3 gives column -1 and 4
     * gives column +1. Index 0 and the remaining entries give no step.
     */
    private static int[] dirX = {0, 0, 0, -1, 1, 0, 0, 0, 0};
    private static int[] dirY = {0, -1, 1, 0, 0, 0, 0, 0, 0};

    /**
     * Tile ids that stop the hero on foot. If the new target tile holds any of them, the move is
     * undone; id 16 also costs one hit segment and is cleared to 19.
     */
    private static byte[] blockTileIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            12, 14, 15, 16, 17, 18, 25, 28, 31, 32, 33, 34, 35, 37, 38, 39,
            40, 41, 42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            58, 59, 60, 61, 62, 63};
    /**
     * Block list used while armored. Compared with blockTileIds it adds 27 and 36. The tank
     * movement code treats 11, 12 and 62 from this list as crushable, turning them into 22 instead
     * of blocking.
     */
    private static byte[] blockTileIds2 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            14, 15, 16, 17, 18, 25, 27, 28, 31, 32, 33, 34, 35, 36, 37, 38, 39,
            40, 41, 42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            58, 59, 60, 61, 62, 63};
    /**
     * Maps a tile id to its frame number in mapSprite. drawMap turns the frame into a source cell:
     * for example, id 10 gives frame 9, which in a six-column grid is column 3 and row 1, so the
     * source is (60, 20).
     */
    private static byte[] tileFrameIndex = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
            42, 43, 44, 45, 46, 47, 42, 47, 5, 43, 3, 2, 44, 45, 1, 39, 8, 0, 11, 7, 9, 42};
    /**
     * Transform that drawRegion applies to each tile id. drawMap also uses it to choose the sheet
     * width when it turns a frame into a cell: eight columns for 90 and 270, six columns for all
     * other values.
     */
    private static int[] tileRotation = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16384, 180, 8192, 16384, 8192, 8192, 180, 16384, 8192, 270, 90, 8192, 8192, 8192, 8192, 90};
    /**
     * Ids in enemyData that block or hurt the hero on contact. While armored, the ids from 85 to
     * 92 are driven over and damaged instead of blocking.
     */
    private static byte[] enemyTileIds = {65, 66, 67, 68, 69, 70, 71, 72,
            73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 106, 107, 108, 109, 110, 111, 112, 113,
            114, 115, 116, 117, 118, 119, 120, 121};

    /**
     * Stage titles drawn during the intro wipe, indexed by stage, so there is one entry for each
     * of the stages 0 to 5.
     */
    private String[] stageNames = {"\u7b2c\u4e00\u5173\uff1a \u8e0f \u4e0a \u5f81 \u9014",
            "\u7b2c\u4e8c\u5173\uff1a \u524d \u7ebf \u7a81 \u88ad",
            "\u7b2c\u4e09\u5173\uff1a \u6740 \u622e \u6218 \u573a",
            "\u7b2c\u56db\u5173\uff1a \u6b7b \u4ea1 \u8fb9 \u7f18",
            "\u7b2c\u4e94\u5173\uff1a \u7b2c \u4e00 \u6ef4 \u8840",
            "\u7b2c\u516d\u5173\uff1a \u547d \u8fd0 \u4e4b \u6218"};
    /**
     * Six lines that the final ending screen scrolls upward inside a clip.
     */
    private String[] endingLines = {"           ", "", "        \u795d\u8d3a\u4f60\uff01", "\u5149\u8363\u7684\u5b8c\u6210\u4e86\u4efb\u52a1\uff01", "", ""};
    /**
     * One boss Actor per stage, indexed by stage. Only bosses[stage] is activated, and only once
     * the camera reaches the top of the map.
     */
    public Actor[] bosses;
    /**
     * Index into dirX and dirY, set from the held keys. It keeps its last value while the hero is
     * not alive.
     */
    private int moveDir = 0;
    /**
     * Two projectile slots created in bind; updatePlayer drives only slot 0.
     */
    private Projectile[] projectiles;
    /**
     * Extra lives. A hit that empties bombsLeft takes one, and a value below 0 starts the
     * game-over state; starting from 2, the third lost life therefore ends the game.
     */
    static int lives = 2;
    /**
     * Number of hit segments shown on the HUD and the value bombsLeft refills to. Shop item 0 adds
     * 3, and the shop refuses that item once the value is 6.
     */
    static int maxBombs = 3;
    /**
     * Remaining hit segments. Each hazard tile or enemy touch removes one; at 0 a life is lost and
     * the value refills to maxBombs.
     */
    static int bombsLeft = 3;
    /**
     * Running score across stages. lastScoreMark stores its value at the end of the previous
     * stage, so the score board can show what each stage added.
     */
    static int score = 0;
    /**
     * Current stage index, 0 to 5. It grows after a boss falls, and reaching 6 leads to the ending
     * screen; bosses, stageNames and startTable are all indexed by it.
     */
    private static int stage = 0;
    /**
     * Current screen, read by handleTap and release. bind starts it at 2, the intro wipe.
     */
    byte gameState;
    /**
     * Reusable buffer that turns numbers into strings for drawNumber; it is emptied before each
     * use.
     */
    private StringBuffer textBuffer;
    /**
     * Animators created where an explosion reaches tiles 31 to 34, with trapCount entries in use
     * out of 30. Before creating one, the spawn code compares the tiles of the existing entries so
     * that a tile already holding an animator does not get another.
     */
    private SpriteAnimator[] trapPlaces = null;
    private int trapCount = 0;
    /**
     * Actors built from enemyData in row-major scan order. The move lists in the stage's
     * enemy_move file refer to enemies by their index in this array.
     */
    Actor[] enemies = null;
    int enemyCount = 0;
    /**
     * Pickups and obstacles built from enemyData ids 93 to 99 and 103 to 105. A pickup's slot is
     * set to null once it is used.
     */
    private Actor[] props = null;
    private int propCount = 0;
    /**
     * True while a direction key is held; movement, collision undo and pickups all depend on it.
     */
    private boolean moving = false;
    /**
     * Set by the first free continue and stored in the last byte of the save record. While it is
     * set, confirming on the continue screen sends revive request 1 instead of continuing for
     * free; a successful revive clears it again.
     */
    private boolean hasSaved;
    /**
     * Text shown by the message box in states 9 and 14. handleTap in state 14 compares it with the
     * exact strings that onPaymentResult assigns, so those literals must stay identical in both
     * places.
     */
    private String message;
    /**
     * Text shown in state 11. handleTap compares it with the two strings that onPaymentResult sets
     * for request code 1 to decide where to go next.
     */
    private String resultMessage;
    /**
     * Frame counters shared by several short screens (game over, stage clear, ending, boss defeat,
     * tank wreck flash). A state resets them when it hands over, so any state that reads them
     * expects them to start at 0.
     */
    private int animStep = 0;
    private int phase = 0;
    /**
     * Height step of the intro wipe bands. It starts at 5, counts down to -2, and is set back to 5
     * when the wipe opens the shop.
     */
    private int wipeStep = 5;
    /**
     * Index of the active boss. It is set to stage when the camera reaches row 0, and every blast
     * hit test uses it.
     */
    static int bossIndex = 0;
    /**
     * Screen position where the boss wreck is drawn in state 5. fallX is copied from the boss's
     * posX when its hp runs out.
     */
    int fallX = 0;
    int fallY = 0;
    private String continuePrompt = "\u7ee7 \u7eed \u672c \u5173\uff1f";
    private String taskDoneLabel = "\u4efb \u52a1 \u5b8c \u6210";
    private String finalVictoryLabel = "\u6700\u540e\u7684\u80dc\u5229";
    /**
     * Source x in the explosion strip for the bursts in state 5. It grows by each frame's width
     * and returns to 0 after four frames.
     */
    private int effectOffset = 0;
    /**
     * Horizontal position of the ticker text at the bottom of the play screen. The text is drawn
     * while the value is below 700, and the value wraps to 0 after 700.
     */
    private int idleTimer = 0;
    /**
     * Score at the end of the previous stage; state 5 subtracts it to report what the stage added.
     */
    private int lastScoreMark;
    /**
     * Set when the intro wipe opens the shop. It changes the right soft label drawn by drawShop,
     * and leaving the shop clears it.
     */
    private boolean attackChosen;
    /**
     * Vertical scroll of the shop description: scrollOffset moves the text and scrollFrame delays
     * the start. Moving the cursor or confirming resets both to -10 and 0.
     */
    private int scrollOffset = -10;
    private int scrollFrame = 0;
    /**
     * Shop layout in pixels, derived from the font height. For a 16 px font, rowHeight is 20,
     * headerBottom 31, listTop 46 and listBottom 46 + 46 + 20 + 15 = 127, which leaves room for
     * three rows; note that rowHeight + 3 << 1 is 46, because + binds before the shift.
     */
    private int itemWidth = screenWidth - 50;
    private int rowHeight = GameCanvas.font.getHeight() + 4;
    private int headerBottom = 10 + GameCanvas.font.getHeight() + 5;
    private int listTop = headerBottom + 15;
    private int listBottom = listTop + (rowHeight + 3 << 1) + rowHeight + 15;
    /**
     * Ten shop entries. The index selects the rule in handleTap and in onPaymentResult: 0 raises
     * maxBombs, 1 enters the tank, 2 to 7 give gun index / 2 (even indexes 40 rounds, odd indexes
     * 100), and 8 and 9 add 10 or 25 to bombCount. drawShop gives indexes 0 and 1 their own
     * colour.
     */
    private String[] shopItemNames = {"\u9632\u62a4\u7532", "\u731b\u72b8\u5766\u514b",
            "\u6563\u5f39\u67aa X 40", "\u6563\u5f39\u67aa X 100",
            "\u706b\u7130\u67aa X 40", "\u706b\u7130\u67aa X 100",
            "\u706b\u7bad\u70ae X 40", "\u706b\u7bad\u70ae X 100",
            "\u624b\u96f7 X 10", "\u624b\u96f7 X 25"};
    /**
     * Description for each shop entry, wrapped into shopDescLines whenever the cursor changes; it
     * must stay as long as shopItemNames.
     */
    private String[] shopItemDescs = {
            "\u83b7\u5f972\u70b9\u8840\u683c\u4e0a\u9650,\u6700\u591a6\u683c,\u6c38\u4e45\u751f\u6548\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u7acb\u523b\u83b7\u5f97\u731b\u72b8\u5766\u514b1\u8f86,\u6c38\u4e45\u751f\u6548\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u6563\u5f39\u67aa,\u8d60\u9001\u5f39\u836f40\u53d1,\u53ef\u540c\u65f6\u653b\u51fb\u4e09\u4e2a\u65b9\u5411\uff0c\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d391\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c1\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u6563\u5f39\u67aa,\u8d60\u9001\u5f39\u836f100\u53d1,\u53ef\u540c\u65f6\u653b\u51fb\u4e09\u4e2a\u65b9\u5411\uff0c\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u706b\u7130\u67aa,\u8d60\u9001\u5f39\u836f40\u53d1,\u5c04\u7a0b\u65e0\u9650,\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d391\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c1\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u706b\u7130\u67aa,\u8d60\u9001\u5f39\u836f100\u53d1,\u5c04\u7a0b\u65e0\u9650,\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u706b\u7bad\u70ae,\u8d60\u9001\u5f39\u836f40\u53d1,\u5a01\u529b\u65e0\u7a77,\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d391\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c1\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u706b\u7bad\u70ae,\u8d60\u9001\u5f39\u836f100\u53d1,\u5a01\u529b\u65e0\u7a77,\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u624b\u96f710\u9897\uff0c\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d391\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c1\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002",
            "\u83b7\u5f97\u624b\u96f725\u9897\uff0c\u6c38\u4e45\u751f\u6548\uff0c\u4f7f\u7528\u6d88\u8017\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002"};
    /**
     * Lines of the selected entry's description, wrapped to screenWidth - 25; drawShop draws them
     * and reads their count on every frame.
     */
    private Vector shopDescLines;
    /**
     * Selected shop entry (0 to 9) and the first of the three visible rows. The window is kept so
     * that shopScrollTop <= shopCursor <= shopScrollTop + 2.
     */
    private int shopCursor;
    private int shopScrollTop;
    /**
     * Enemy index lists read from the stage's enemy_move file. loadStage gives the listed enemies
     * move mode 1, 2, 3 or 4, and mode 4 also makes them immobile. A group is null when its length
     * byte is 0.
     */
    private byte[] moveGroupA = null;
    private byte[] moveGroupB = null;
    private byte[] moveGroupC = null;
    private byte[] moveGroupD = null;
    /**
     * Hero position in map pixels. It moves 5 px per frame toward heroTileX and heroTileY times
     * 20, so one 20 px tile step takes four frames.
     */
    private int heroX = startTable[stage][0];
    private int heroY = startTable[stage][1];
    /**
     * Sign (-1, 0 or +1) of the remaining distance to the target tile on each axis, recomputed
     * whenever that distance is non-zero.
     */
    private int stepDirX = 0;
    private int stepDirY = 0;
    /**
     * Target tile of the hero. It changes only when heroX and heroY sit exactly on the current
     * target, and the collision checks may undo the step.
     */
    private int heroTileX = heroX / 20;
    private int heroTileY = heroY / 20;
    /**
     * Hero position at the start of the frame's movement. Comparing it with the new position tells
     * the camera whether to scroll and updatePlayer whether to advance the walk cycle.
     */
    private int prevX = 0;
    private int prevY = 0;
    /**
     * Start values per stage: heroX, heroY, mapScrollX and mapScrollY in pixels. Stage 0, for
     * example, puts the hero on tile (12, 95) with the camera at (164, 1792), near the bottom of
     * the map.
     */
    private static short[][] startTable = {{240, 1900, 164, 1792},
            {80, 1940, 0, 1792}, {180, 1900, 100, 1792}, {360, 1400, 280, 1292},
            {180, 1900, 100, 1792}, {160, 1060, 40, 892}};
    /**
     * Current gun: 0 means none and 1 to 3 match shop index / 2 and pickups 94 to 96. In the tank
     * it is set to 3, and the gun carried on foot is kept in armoredWeaponType.
     */
    int weaponType = 0;
    /**
     * Rounds for whichever gun is active, capped at 999 by every pickup and shop path.
     */
    private int ammo = 0;
    /**
     * Fire toggle. Action bit 128 sets fireRequested; updatePlayer uses it to turn ceaseFire on
     * after the next shot or off again.
     */
    private boolean fireRequested;
    private boolean ceaseFire = false;
    int armoredWeaponType = 0;
    int fireCooldown = 80;
    /**
     * Tank mode. armorHp starts at 10 and each bump into tile 16 costs 2, so the fifth bump
     * destroys the tank.
     */
    boolean armored = false;
    int armorHp = 0;
    /**
     * Floating +100 label: scoreX and scoreY hold its screen position and scoreTick its rise step.
     */
    private boolean scoreFloat;
    private int scoreTick;
    private int scoreX;
    private int scoreY;
    /**
     * Last attempted step direction, copied from dirX and dirY each time the hero reaches a tile,
     * even when a collision then undoes the step.
     */
    private int moveDX = 0;
    private int moveDY = 0;
    /**
     * Facing index and sprite source values computed by updatePlayer; walkFrame alternates between
     * 0 and 1 while the hero moves.
     */
    private int dirIndex = 0;
    private int walkFrame = 0;
    private int frameIndex = 0;
    private int frameBase = 0;
    /**
     * Hero frame rows indexed by dirIndex + 2 (left, up, current, down, right), each holding
     * source x, the drawRegion transform and a facing code. Row 2 is overwritten every frame with
     * the row of the last real direction, so standing still keeps the facing, and handleTap reads
     * the shot direction from heroFrames[2][2]. These rows are static and mutated at run time.
     */
    static short[][] heroFrames = {{80, 0, -2}, {0, 0, -1},
            {-1, 0, -1}, {40, 0, 1}, {0, 8192, 2}};
    /**
     * Tank body and gunner rows, laid out by direction like heroFrames, each holding source x,
     * source y and transform. Row 2 is copied from the current direction each frame, and the body
     * transform picks the draw offset in updatePlayer.
     */
    private static short[][] tankBodyFrames = {{20, 0, 90}, {120, 20, 0}, {-1, 0, 0}, {120, 0, 16384}, {0, 120, 270}};
    private static short[][] tankGunnerFrames = {{0, 20, 0}, {20, 20, 0}, {-1, 0, 0}, {40, 20, 0}, {100, 20, 8192}};
    /**
     * True when the hero's pixel position changed this frame; the walk animation advances only
     * then.
     */
    private boolean moved = false;
    /**
     * Hit flash after damage. While it is set, further hits are ignored; updatePlayer counts
     * hitTimer to 21 and then clears it. blinkTimer drives the death animation.
     */
    boolean hitFlash = false;
    private byte hitTimer = 0;
    private byte blinkTimer = 0;
    boolean alive = true;
    /**
     * Last non-zero dirIndex. It faces the tank when the tank is entered from the shop or restored
     * from a save.
     */
    private int lastDir;
    /**
     * Number of tile rows and columns drawMap covers. The movement code also uses visibleRows to
     * keep the target row on screen.
     */
    private int visibleRows = 12;
    private int visibleCols = 9;
    /**
     * Camera top-left corner in map pixels, clamped to [0, map size minus screen size]; it starts
     * from startTable.
     */
    int mapScrollX = startTable[stage][2];
    int mapScrollY = startTable[stage][3];
    /**
     * Set while the camera scrolls upward and cleared otherwise.
     */
    boolean tankReverse = false;

    /**
     * Scratch values for drawMap: the first visible tile, the negative sub-tile pixel offset and
     * the current tile's source cell and transform.
     */
    private int firstRow = 0;
    private int firstCol = 0;
    private int offsetYPx = 0;
    private int offsetXPx = 0;
    private int srcX = 0;
    private int srcY = 0;
    private int tileRot = 0;
    /**
     * Shot thrown with action bit 16: start pixel, facing code, step count and a per-step pixel
     * delta of 6 on one axis. blastDX and blastDY are cleared when the shot ends.
     */
    private int blastX = 0;
    private int blastY = 0;
    private int blastDir = 0;
    private int blastStep = 0;
    private int blastDX = 0;
    private int blastDY = 0;
    /**
     * True while a shot is in flight; a new shot can only start when it is false.
     */
    private boolean shotActive = false;
    /**
     * Shots left for action bit 16, shown as the HUD counter. Each press spends one, a value of 0
     * blocks new shots, pickups and the shop cap it at 99, and a saved value of 0 loads as 10.
     */
    private int bombCount = 10;
    /**
     * Frame counters of the chained explosion: blastAnim for the impact puff, B for the hit tile,
     * and C, D, E and F for rings A, B, C and D. Each counts 0 to 4, and a ring starts once the
     * previous counter is above 1. The blastOff fields are the matching source x values in the
     * effect strip, growing by 30 + 5 × frame each frame.
     */
    private byte blastAnim = 0;
    private byte blastAnimB = 0;
    private byte blastAnimC = 0;
    private byte blastAnimD = 0;
    private byte blastAnimE = 0;
    private byte blastAnimF = 0;
    private byte blastOffA = 0;
    private byte blastOffB = 0;
    private byte blastOffC = 0;
    private byte blastOffD = 0;
    private byte blastOffE = 0;
    /**
     * Pixel positions around the hit tile, clamped to the map: A holds the four orthogonal
     * neighbours, B the four diagonals, C the eight cells two tiles out along the rows, columns
     * and diagonals, and D the eight cells at one-by-two offsets.
     */
    private int[][] blastAreaA = null;
    private int[][] blastAreaB = null;
    private int[][] blastAreaC = null;
    private int[][] blastAreaD = null;
    /**
     * Nine flags. Ring A writes the odd slots 1, 3, 5 and 7 and ring B the even slots 0, 2, 4 and
     * 6, each set only if that ring's cell holds 6, 60 or 28. Rings C and D read the flags to
     * decide whether tiles 31 to 34 get a trap animator.
     */
    private boolean[] blastHit = null;
    /**
     * Cleared when an animator already exists on the tile being checked; the trap spawn code
     * creates a new animator only while it is still true.
     */
    private boolean trapNew = true;
    /**
     * Tile where the current shot ended and whether its explosion chain is running. In state 5,
     * hitTileX and hitTileY are reused as burst screen coordinates.
     */
    private int hitTileX = 0;
    private int hitTileY = 0;
    private boolean hitActive = false;
    /**
     * Wreck explosion of a destroyed tank at the top-left tile of its footprint. After four frames
     * the 2x2 cells become tiles 23, 24, 29 and 30, none of which is in either block list.
     */
    int explodeTileX = 0;
    int explodeTileY = 0;
    private byte explodeFrame = 0;
    boolean tankDying = false;
    private int explodeOff = 0;
    /**
     * Spark for a shot that ended on a hard tile. blockFrame counts four frames, after which an
     * enemy standing on that cell loses 5 hp.
     */
    private int blockFrame = 0;
    private boolean hitBlocked = false;
    /**
     * Hazard tile 16 touched on foot. The tile is set to 19 while a four-frame burst plays at
     * clearTileX and clearTileY.
     */
    private int clearTileX = 0;
    private int clearTileY = 0;
    private byte clearFrame = 0;
    private boolean clearing = false;
    /**
     * Four-frame burst centred on markTileX and markTileY while marking is set; it clears itself
     * after the fourth frame.
     */
    int markTileX = 0;
    int markTileY = 0;
    private byte markFrame = 0;
    boolean marking = false;
    /**
     * Loaded with /1.sdat in bind, with this scene as listener. send(n) issues request n, whose
     * outcome arrives in onPaymentResult; getCount(3) and getCount(4) decide whether the unlock
     * offer appears after stages 2 and 4.
     */
    private SoundPlayer soundPlayer;
    /**
     * Layout of the music on and off choice on the pause screen; the red highlight shifts right by
     * toggleShift when music is off.
     */
    private int toggleGap = 45;
    private int toggleRowY = 60;
    private int toggleShift = 70;

    /**
     * Lists the image resources in children. bind fetches them in exactly this order with
     * loadNextImage, so adding or reordering a path here shifts every sprite field assigned there.
     */
    public PlayScene() {
        this.children = new Vector();
        this.children.removeAllElements();
        this.children.addElement("/soldier.png");   //0
        this.children.addElement("/goods.png");      //1
        this.children.addElement("/tank.png");        //2
        this.children.addElement("/blast.png");    //3
        this.children.addElement("/gameover.png");//4
        this.children.addElement("/enemy.png");       //5
        this.children.addElement("/map.png");   //6
        this.children.addElement("/pause.png");     //7
        this.children.addElement("/gamewin.png");     //8
        this.children.addElement("/lable.png");       //9
        // One buffer reused for every HUD number, which avoids building new strings each frame.
        this.textBuffer = new StringBuffer();
    }

    /**
     * Connects the scene to the canvas and builds everything a run needs; it must be called before
     * the first release. The order matters: projectiles and bosses must exist before loadStage and
     * saveGame(false), which index bosses[stage] and projectiles[0], and loadStage must place the
     * hero first because restoring a saved tank reads heroX and heroY.
     */
    public final void bind(GameCanvas canvas) {
        this.canvas = canvas;
        this.graphics = this.canvas.graphics;
        // Each loadNextImage call takes the next path in children, in the same order as the
        // constructor listed them.
        this.soldierSprite = this.canvas.loadNextImage();
        this.uiSprite = this.canvas.loadNextImage();
        this.tankSprite = this.canvas.loadNextImage();
        this.effectSprite = this.canvas.loadNextImage();
        this.gameOverSprite = this.canvas.loadNextImage();
        this.enemySprite = this.canvas.loadNextImage();
        this.mapSprite = this.canvas.loadNextImage();
        this.pauseSprite = this.canvas.loadNextImage();
        this.gameWinSprite = this.canvas.loadNextImage();
        this.labelSprite = this.canvas.loadNextImage();
        // A missing board image is ignored, leaving boardImage null.
        try {
            this.boardImage = Image.createImage("/board.png");
        } catch (Exception ex1) {
        }
        // A run starts with the intro wipe, which ends by opening the shop.
        this.gameState = 2;
        this.projectiles = new Projectile[2];
        for (int i = 0; i < 2; i++) {
            this.projectiles[i] = new Projectile(this.canvas);
        }
        // Copies /1.sdat into memory one byte at a time and passes the bytes to the sound player
        // with the key "smss". Any exception, including one caused by a missing resource, is
        // swallowed.
        try {
            this.soundPlayer = new SoundPlayer();
            InputStream in = getClass().getResourceAsStream("/1.sdat");
            ByteArrayOutputStream small = new ByteArrayOutputStream();
            DataOutputStream big = new DataOutputStream(small);
            int b;
            while ((b = in.read()) != -1) {
                big.write(b);
            }
            in.close();
            this.soundPlayer.load(small.toByteArray(), "smss");
            this.soundPlayer.setListener(this);
        } catch (Exception ex2) {
        }
        // Bosses are kept for all six stages; loadStage resets only the entry for the stage it
        // loads.
        this.bosses = new Actor[6];
        for (int i = 0; i < 6; i++) {
            this.bosses[i] = new Actor(this.canvas);
        }
        this.trapPlaces = new SpriteAnimator[30];
        // Ring tables sized 4, 4, 8 and 8 with nine blastHit flags. Release writes into them in
        // place, so their lengths must match the index patterns used there.
        this.blastAreaA = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.blastAreaB = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.blastAreaC = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.blastAreaD = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.blastHit = new boolean[]{false, false, false, false, false, false, false, false, false};
        // Loads the current stage, then restores gear from the save record; saveGame(false) keeps
        // the current values when no record exists yet.
        this.loadStage(stage);
        this.idleTimer = 0;
        this.saveGame(false);
    }

    // Maps raw key codes to the game's action bits.
    private static int keyBits(int mask) {
        // Each of the first five action bits is set when either of its two raw bits is present,
        // and 32, 64 and 128 each come from one raw bit. For example, raw 0x2004 gives 2 + 4 = 6.
        int bits = 0;
        if ((mask & 0x1000) != 0 || (mask & 0x10) != 0) {
            bits += 1;
        }
        if ((mask & 0x2000) != 0 || (mask & 0x40) != 0) {
            bits += 2;
        }
        if ((mask & 0x4000) != 0 || (mask & 0x4) != 0) {
            bits += 4;
        }
        if ((mask & 0x8000) != 0 || (mask & 0x100) != 0) {
            bits += 8;
        }
        if ((mask & 0x10000) != 0 || (mask & 0x20) != 0) {
            bits += 16;
        }
        if ((mask & 0x20000) != 0) {
            bits += 32;
        }
        if ((mask & 0x40000) != 0) {
            bits += 64;
        }
        if ((mask & 0x1) != 0) {
            bits += 128;
        }
        return bits;
    }

    /**
     * Handles key input for the current gameState; pressed carries new presses and held the keys
     * still down. In play, 4, 8, 1 and 2 steer up, down, left and right, 16 throws a shot, 64
     * pauses, 32 opens the shop and 128 toggles the gun. On the menu screens, 32 or 16 confirms
     * and 64 backs out.
     */
    public final void handleTap(int pressed, int held) {
        switch (this.gameState) {
            case 0:
                // Held keys pick one direction with the priority up, down, left, right. While the
                // hero is dead, moveDir and moving stay as they were.
                if ((keyBits(held) & 0x4) != 0) {
                    if (this.alive) {
                        this.moveDir = 1;
                        this.moving = true;
                    }
                } else if ((keyBits(held) & 0x8) != 0) {
                    if (this.alive) {
                        this.moveDir = 2;
                        this.moving = true;
                    }
                } else if ((keyBits(held) & 0x1) != 0) {
                    if (this.alive) {
                        this.moveDir = 3;
                        this.moving = true;
                    }
                } else if ((keyBits(held) & 0x2) != 0) {
                    if (this.alive) {
                        this.moveDir = 4;
                        this.moving = true;
                    }
                } else if (this.alive) {
                    this.moveDir = 0;
                    this.moving = false;
                }

                // A shot starts from the hero's pixel position in the facing stored in
                // heroFrames[2][2], shifted by a per-facing offset. Facing 2 adds 20 to x and then
                // falls through to add 4 to y as well.
                if ((keyBits(pressed) & 0x10) != 0) {
                    if (this.alive && !this.shotActive) {
                        this.blastX = this.heroX;
                        this.blastY = this.heroY;
                        this.blastDir = heroFrames[2][2];
                        switch (this.blastDir) {
                            case 0:
                                this.blastY += 4;
                                break;
                            case 1:
                                this.blastX += 8;
                                this.blastY += 20;
                                break;
                            case 2:
                                this.blastX += 20;
                            case -2:
                                this.blastY += 4;
                                break;
                            case -1:
                                this.blastX += 8;
                                break;
                            default:
                                break;
                        }
                        // A shot needs bombCount above 0. At 1 the shot fires and the count drops
                        // to 0; at 0 nothing fires and the count stays 0. In both cases the other
                        // keys are not checked during this call.
                        if (this.bombCount > 0) {
                            this.shotActive = true;
                        }
                        this.bombCount -= 1;
                        if (this.bombCount <= 0) {
                            this.bombCount = 0;
                            return;
                        }
                    }
                    break;
                }
                // Pausing also sets the shared paused flag and pauses the music when a player
                // exists.
                if ((keyBits(pressed) & 0x40) != 0) {
                    this.gameState = 4;
                    GameAppBase.paused = true;
                    if (MusicPlayer.instance != null) {
                        MusicPlayer.instance.pausePlayback();
                        return;
                    }
                    break;
                }
                // Opening the shop wraps the current entry's description before state 7 is drawn.
                if ((keyBits(pressed) & 0x20) != 0) {
                    this.gameState = 7;
                    try {
                        this.shopDescLines = wrapText(this.shopItemDescs[this.shopCursor], screenWidth - 25, GameCanvas.font);
                        return;
                    } catch (Exception ex3) {
                        return;
                    }
                }
                // Bit 128 counts only with a gun in hand and on foot; updatePlayer then uses
                // fireRequested to toggle ceaseFire.
                if ((keyBits(pressed) & 0x80) == 0
                        || this.weaponType == 0 || this.armored) {
                    break;
                }
                this.fireRequested = true;
                return;
            // Pause screen: 32 or 16 resumes play, 64 saves and leaves to the main menu, and 1 and
            // 2 both flip musicOn, which the pause drawing shows by moving its highlight.
            case 4:
                if ((keyBits(pressed) & 0x20) != 0 || (keyBits(pressed) & 0x10) != 0) {
                    this.gameState = 0;
                    GameAppBase.paused = false;
                    // On resume, music restarts only when musicOn is set; otherwise it stays
                    // paused.
                    if (MusicPlayer.musicOn) {
                        if (MusicPlayer.instance != null) {
                            MusicPlayer.instance.startPlayback();
                            return;
                        }
                        break;
                    }
                    if (MusicPlayer.instance != null) {
                        MusicPlayer.instance.pausePlayback();
                        return;
                    }
                    break;
                }
                // Gear is saved before leaving, so the next bind's saveGame(false) restores it.
                if ((keyBits(pressed) & 0x40) != 0) {
                    this.saveGame(true);
                    this.lastDir = 0;
                    this.canvas.mainMenu.resetMenu();
                    this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, true);
                    GameAppBase.paused = false;
                    this.gameState = 0;
                    return;
                }
                if ((keyBits(pressed) & 0x1) != 0) {
                    MusicPlayer.musicOn = !MusicPlayer.musicOn;
                    return;
                }
                if ((keyBits(pressed) & 0x2) != 0) {
                    MusicPlayer.musicOn = !MusicPlayer.musicOn;
                    return;
                }
                break;
            // resetState runs on every call in this state, before any key is checked. Key 32 then
            // reloads the current stage with the score cleared, and key 64 passes the score to the
            // rank screen.
            case 6:
                this.resetState();
                if ((keyBits(pressed) & 0x20) != 0) {
                    this.loadStage(stage);
                    this.gameState = 2;
                    score = 0;
                    this.lastScoreMark = 0;
                    return;
                }
                if ((keyBits(pressed) & 0x40) != 0) {
                    // newScore is score - 1. Name entry (kind 1) opens only if it is above
                    // scores[4]; for example, a score of 500 against 400 gives 499 > 400, so the
                    // name is asked for. Otherwise the table is only shown.
                    RankScreen rank = this.canvas.rank;
                    rank.newScore = score - 1;
                    if (rank.newScore > rank.scores[4]) {
                        rank.nameLength = 0;
                        rank.layer = 0;
                        rank.cursor = 0;
                        rank.kind = 1;
                    } else {
                        rank.layer = 0;
                        rank.kind = 0;
                    }
                    this.canvas.loadingScreen.begin(this, this.canvas.rank, true);
                    return;
                }
                break;
            // Without a confirm key, 64 leaves the shop and resets its cursor, scroll and soft
            // label, while 4 and 8 move the cursor and restart the description scroll.
            case 7:
                if ((keyBits(pressed) & 0x20) == 0 && (keyBits(pressed) & 0x10) == 0) {
                    if ((keyBits(pressed) & 0x40) != 0) {
                        this.scrollFrame = 0;
                        this.scrollOffset = -10;
                        this.gameState = 0;
                        this.shopCursor = 0;
                        this.shopScrollTop = 0;
                        this.attackChosen = false;
                        return;
                    }
                    if ((keyBits(pressed) & 0x4) != 0) {
                        this.scrollFrame = 0;
                        this.scrollOffset = -10;
                        if (this.shopCursor > 0) {
                            this.shopCursor -= 1;
                            try {
                                this.shopDescLines = wrapText(this.shopItemDescs[this.shopCursor], screenWidth - 25, GameCanvas.font);
                            } catch (Exception ex1) {
                            }
                            // Keeps the three-row window on the cursor: moving the cursor above
                            // shopScrollTop scrolls the window up by one.
                            if (this.shopCursor < this.shopScrollTop) {
                                this.shopScrollTop -= 1;
                                return;
                            }
                        }
                        break;
                    }
                    if ((keyBits(pressed) & 0x8) != 0) {
                        this.scrollFrame = 0;
                        this.scrollOffset = -10;
                        if (this.shopCursor < this.shopItemNames.length - 1) {
                            this.shopCursor += 1;
                            // Moving the cursor below the window's last row (top + 2) scrolls the
                            // window down; with top 0 and cursor 2, moving down gives cursor 3 and
                            // top 1.
                            if (this.shopCursor > this.shopScrollTop + 3 - 1) {
                                this.shopScrollTop += 1;
                            }
                            try {
                                this.shopDescLines = wrapText(this.shopItemDescs[this.shopCursor], screenWidth - 25, GameCanvas.font);
                                return;
                            } catch (Exception ex2) {
                                return;
                            }
                        }
                    }
                    break;
                }
                // On confirm, the entry's limit is checked first: state 9 shows a refusal, and
                // state 8 asks for confirmation.
                this.scrollOffset = -10;
                this.scrollFrame = 0;
                // Entries 2 to 7 map to gun index / 2 (2 and 3 to 1, 4 and 5 to 2, 6 and 7 to 3).
                // The 999-round cap blocks a purchase only for the gun already held, which in the
                // tank is armoredWeaponType.
                if (this.shopCursor > 1 && this.shopCursor < 8) {
                    if (!this.armored) {
                        if (this.weaponType == this.shopCursor / 2) {
                            if (this.ammo < 999) {
                                this.gameState = 8;
                                return;
                            }
                            this.gameState = 9;
                            switch (this.weaponType) {
                                case 1:
                                    this.message = "\u6563\u5f39\u67aa\u5f39\u836f\u8fbe\u5230\u4e0a\u9650";
                                    return;
                                case 2:
                                    this.message = "\u706b\u7130\u67aa\u5f39\u836f\u8fbe\u5230\u4e0a\u9650";
                                    return;
                                case 3:
                                    this.message = "\u706b\u7bad\u70ae\u5f39\u836f\u8fbe\u5230\u4e0a\u9650";
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        this.gameState = 8;
                        return;
                    }
                    if (this.armoredWeaponType == this.shopCursor / 2) {
                        if (this.ammo < 999) {
                            this.gameState = 8;
                            return;
                        }
                        this.gameState = 9;
                        switch (this.armoredWeaponType) {
                            case 1:
                                this.message = "\u6563\u5f39\u67aa\u5f39\u836f\u8fbe\u5230\u4e0a\u9650";
                                return;
                            case 2:
                                this.message = "\u706b\u7130\u67aa\u5f39\u836f\u8fbe\u5230\u4e0a\u9650";
                                return;
                            case 3:
                                this.message = "\u706b\u7bad\u70ae\u5f39\u836f\u8fbe\u5230\u4e0a\u9650";
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    this.gameState = 8;
                    return;
                }
                // Entries 8 and 9 add to bombCount, so they are refused once it has reached 99.
                if (this.shopCursor >= 8 && this.shopCursor <= 9) {
                    if (this.bombCount < 99) {
                        this.gameState = 8;
                        return;
                    }
                    this.gameState = 9;
                    this.message = "\u624b\u96f7\u6570\u91cf\u8fbe\u5230\u4e0a\u9650";
                    return;
                }
                // Entry 0 is refused at maxBombs 6, which one purchase of +3 reaches from the
                // default of 3.
                if (this.shopCursor == 0) {
                    if (maxBombs == 6) {
                        this.gameState = 9;
                        this.message = "\u62a4\u7532\u7b49\u7ea7\u5df2\u5230\u4e0a\u9650";
                        return;
                    }
                    this.gameState = 8;
                    return;
                }
                // Entry 1 is refused while already in the tank.
                if (this.shopCursor == 1) {
                    if (!this.armored) {
                        this.gameState = 8;
                        return;
                    }
                    this.gameState = 9;
                    this.message = "\u5df2\u5904\u4e8e\u9a7e\u9a76\u5766\u514b\u72b6\u6001";
                    return;
                }
                break;
            // Confirming opens the waiting box (state 12) and sends request 2 for entries 0, 1, 3,
            // 5, 7 and 9, or request 0 for entries 2, 4, 6 and 8. onPaymentResult applies each
            // entry under the same split, so the two switches must agree.
            case 8:
                if ((keyBits(pressed) & 0x20) == 0 && (keyBits(pressed) & 0x10) == 0) {
                    if ((keyBits(pressed) & 0x40) != 0) {
                        this.gameState = 7;
                        return;
                    }
                    break;
                }
                this.gameState = 12;
                switch (this.shopCursor) {
                    case 0:
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                        this.soundPlayer.send(2);
                        return;
                    default:
                        this.soundPlayer.send(0);
                        return;
                }
            // Any of 32, 16 or 64 closes the message box and returns to the shop.
            case 9:
                if ((keyBits(pressed) & 0x20) == 0 && (keyBits(pressed) & 0x10) == 0 && (keyBits(pressed) & 0x40) == 0) {
                    break;
                }
                this.gameState = 7;
                return;
            // Continue offer: 64 saves, resets and returns to the main menu. On confirm, the first
            // continue is free: it sets hasSaved, refills the hit segments, restores two lives,
            // resumes play and saves. Once hasSaved is set, confirming sends request 1 and waits
            // in state 12.
            case 10:
                if ((keyBits(pressed) & 0x20) == 0 && (keyBits(pressed) & 0x10) == 0) {
                    if ((keyBits(pressed) & 0x40) != 0) {
                        this.saveGame(true);
                        this.resetState();
                        this.canvas.mainMenu.resetMenu();
                        this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, true);
                        return;
                    }
                    break;
                }
                if (this.hasSaved) {
                    this.gameState = 12;
                    this.soundPlayer.send(1);
                    return;
                }
                this.hasSaved = true;
                bombsLeft = maxBombs;
                lives = 2;
                this.alive = true;
                this.gameState = 0;
                this.saveGame(true);
                return;
            // The destination depends on the exact result text set by onPaymentResult for code 1:
            // one text resumes play and the other returns to the continue offer.
            case 11:
                if ((keyBits(pressed) & 0x20) == 0 && (keyBits(pressed) & 0x10) == 0 && (keyBits(pressed) & 0x40) == 0) {
                    break;
                }
                if (this.resultMessage.equals("\u590d\u6d3b\u6210\u529f!")) {
                    this.gameState = 0;
                    return;
                }
                if (this.resultMessage.equals("\u590d\u6d3b\u5931\u8d25!")) {
                    this.gameState = 10;
                    return;
                }
                break;
            // Key 32 opens the waiting box and sends unlock request 3 on stage 2 or 4 on stage 4;
            // key 64 saves and returns to the main menu.
            case 13:
                if ((keyBits(pressed) & 0x20) != 0) {
                    this.gameState = 12;
                    if (stage == 2) {
                        this.soundPlayer.send(3);
                        return;
                    }
                    if (stage == 4) {
                        this.soundPlayer.send(4);
                        return;
                    }
                    break;
                }
                if ((keyBits(pressed) & 0x40) != 0) {
                    this.saveGame(true);
                    this.resetState();
                    this.canvas.mainMenu.resetMenu();
                    this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, true);
                    return;
                }
                break;
            // The destination depends on the exact text set by onPaymentResult for codes 3 and 4:
            // one text goes on to the next stage's intro wipe, and the other saves, resets and
            // returns to the main menu.
            case 14:
                if ((keyBits(pressed) & 0x20) == 0 && (keyBits(pressed) & 0x10) == 0 && (keyBits(pressed) & 0x40) == 0) {
                    break;
                }
                if (this.message.equals("\u5f00\u542f\u6210\u529f")) {
                    this.gameState = 2;
                    return;
                }
                if (this.message.equals("\u5f00\u542f\u5931\u8d25")) {
                    this.saveGame(true);
                    this.resetState();
                    this.canvas.mainMenu.resetMenu();
                    this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the stage grids, enemies and props and restores default gear and counters: two lives,
     * three hit segments, 10 shots, no gun, on foot. Images, bosses and projectiles are kept, so
     * loadStage can follow straight away.
     */
    private void resetState() {
        mapData = null;
        enemyData = null;
        this.moveGroupA = null;
        this.moveGroupB = null;
        this.moveGroupC = null;
        this.moveGroupD = null;
        this.enemies = null;
        this.props = null;
        this.trapPlaces = null;
        // A fresh array makes sure no trap animator from the previous stage is drawn again.
        this.trapPlaces = new SpriteAnimator[30];
        this.enemyCount = 0;
        this.propCount = 0;
        this.moveDir = 0;
        this.blastAnim = 0;
        this.armoredWeaponType = 0;
        this.effectOffset = 0;
        this.hitActive = false;
        this.hitFlash = false;
        this.armored = false;
        this.alive = true;
        this.trapCount = 0;
        lives = 2;
        maxBombs = 3;
        bombsLeft = 3;
        this.bombCount = 10;
        this.weaponType = 0;
        this.ammo = 0;
        this.fireCooldown = 80;
        this.ceaseFire = false;
        this.blastAnim = 0;
        this.blastAnimB = 0;
        this.blastAnimC = 0;
        this.blastAnimD = 0;
        this.blastAnimE = 0;
        this.blastAnimF = 0;
        this.blastOffA = 0;
        this.blastOffB = 0;
        this.blastOffC = 0;
        this.blastOffD = 0;
        this.blastOffE = 0;
        this.trapNew = true;
        this.hitTileX = 0;
        this.hitTileY = 0;
    }

    /**
     * Reads or writes the player's gear as one 40-byte record with id 1 in /hero.sav, creating the
     * store if it is missing. Big-endian layout: weaponType (4 bytes), ammo (4), armored flag (1),
     * armoredWeaponType (4, only when the flag is 1), bombCount (4), maxBombs (4), hasSaved (1);
     * the remaining bytes stay zero. Exceptions are printed and otherwise ignored.
     */
    private void saveGame(boolean save) {
        RecordStore rs = null;
        byte[] data = new byte[40];
        int p = 0;
        try {
            rs = RecordStore.openRecordStore("/hero.sav", true);
            if (save) {
                data[p++] = (byte) (this.weaponType >>> 24);
                data[p++] = (byte) (this.weaponType >> 16);
                data[p++] = (byte) (this.weaponType >> 8);
                data[p++] = (byte) this.weaponType;
                data[p++] = (byte) (this.ammo >>> 24);
                data[p++] = (byte) (this.ammo >> 16);
                data[p++] = (byte) (this.ammo >> 8);
                data[p++] = (byte) this.ammo;
                // Because armoredWeaponType is written only for a tank, the fields after it move 4
                // bytes, and the reader follows the same flag.
                if (this.armored) {
                    data[p++] = 1;
                    data[p++] = (byte) (this.armoredWeaponType >>> 24);
                    data[p++] = (byte) (this.armoredWeaponType >> 16);
                    data[p++] = (byte) (this.armoredWeaponType >> 8);
                    data[p++] = (byte) this.armoredWeaponType;
                } else {
                    data[p++] = 0;
                }
                data[p++] = (byte) (this.bombCount >>> 24);
                data[p++] = (byte) (this.bombCount >> 16);
                data[p++] = (byte) (this.bombCount >> 8);
                data[p++] = (byte) this.bombCount;
                data[p++] = (byte) (maxBombs >>> 24);
                data[p++] = (byte) (maxBombs >> 16);
                data[p++] = (byte) (maxBombs >> 8);
                data[p++] = (byte) maxBombs;
                if (this.hasSaved) {
                    data[p] = 1;
                } else {
                    data[p] = 0;
                }
                // The first save adds record 1; later saves overwrite it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } else {
                // When there is no record yet, all fields keep their current values.
                if (rs.getNumRecords() > 0) {
                    rs.getRecord(1, data, 0);
                    this.weaponType = (data[p++] & 0xFF) << 24 | (data[p++] & 0xFF) << 16 | (data[p++] & 0xFF) << 8 | (data[p++] & 0xFF);
                    this.ammo = (data[p++] & 0xFF) << 24 | (data[p++] & 0xFF) << 16 | (data[p++] & 0xFF) << 8 | (data[p++] & 0xFF);
                    // A stored tank is entered again with weapon 3 and full armor of 10, and the
                    // projectile slot's state is cleared. It faces lastDir, or up (-1) when
                    // lastDir is 0, and row 2 of the body and gunner tables is copied from that
                    // direction's row.
                    if (data[p++] == 0) {
                        this.armored = false;
                    } else {
                        this.armored = true;
                        this.armoredWeaponType = (data[p++] & 0xFF) << 24 | (data[p++] & 0xFF) << 16 | (data[p++] & 0xFF) << 8 | (data[p++] & 0xFF);
                        this.projectiles[0].state = 0;
                        this.weaponType = 3;
                        this.armorHp = 10;
                        this.heroTileX = this.heroX / 20;
                        this.heroTileY = this.heroY / 20;
                        if (this.lastDir == 0) {
                            this.lastDir = -1;
                        }
                        tankBodyFrames[2][0] = tankBodyFrames[this.lastDir + 2][0];
                        tankBodyFrames[2][1] = tankBodyFrames[this.lastDir + 2][1];
                        tankBodyFrames[2][2] = tankBodyFrames[this.lastDir + 2][2];
                        tankGunnerFrames[2][0] = tankGunnerFrames[this.lastDir + 2][0];
                        tankGunnerFrames[2][1] = tankGunnerFrames[this.lastDir + 2][1];
                        tankGunnerFrames[2][2] = tankGunnerFrames[this.lastDir + 2][2];
                    }
                    this.bombCount = (data[p++] & 0xFF) << 24 | (data[p++] & 0xFF) << 16 | (data[p++] & 0xFF) << 8 | (data[p++] & 0xFF);
                    // A stored 0 means an empty or never-filled field, so the defaults 10 and 3
                    // are used; bombsLeft then refills to the loaded maximum.
                    if (this.bombCount == 0) {
                        this.bombCount = 10;
                    }
                    maxBombs = (data[p++] & 0xFF) << 24 | (data[p++] & 0xFF) << 16 | (data[p++] & 0xFF) << 8 | (data[p++] & 0xFF);
                    if (maxBombs == 0) {
                        maxBombs = 3;
                    }
                    bombsLeft = maxBombs;
                    if (data[p] == 1) {
                        this.hasSaved = true;
                    } else {
                        this.hasSaved = false;
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Tears the scene down: drops the stage data, bosses, projectiles and blast tables, resets
     * every static (stage 0, score 0, two lives), asks the canvas to release the images and runs
     * the garbage collector. bind must run again before the next release, because release reads
     * bosses and projectiles.
     */
    public final void update() {
        mapData = null;
        enemyData = null;
        this.moveGroupA = null;
        this.moveGroupB = null;
        this.moveGroupC = null;
        this.moveGroupD = null;
        this.enemies = null;
        this.props = null;
        this.trapPlaces = null;
        this.enemyCount = 0;
        this.propCount = 0;
        this.moveDir = 0;
        this.blastAnim = 0;
        this.ceaseFire = false;
        this.hasSaved = false;
        this.effectOffset = 0;
        stage = 0;
        lives = 2;
        this.bombCount = 10;
        maxBombs = 3;
        bombsLeft = 3;
        score = 0;
        this.lastScoreMark = 0;
        this.ceaseFire = false;
        this.boardImage = null;
        this.weaponType = 0;
        this.ammo = 0;
        this.fireCooldown = 80;
        this.hitActive = false;
        this.hitFlash = false;
        this.armored = false;
        this.alive = true;
        this.trapCount = 0;
        this.blastAnim = 0;
        this.blastAnimB = 0;
        this.blastAnimC = 0;
        this.blastAnimD = 0;
        this.blastAnimE = 0;
        this.blastAnimF = 0;
        this.blastOffA = 0;
        this.blastOffB = 0;
        this.blastOffC = 0;
        this.blastOffD = 0;
        this.blastOffE = 0;
        this.blastAreaA = null;
        this.blastAreaB = null;
        this.blastAreaC = null;
        this.blastAreaD = null;
        this.blastHit = null;
        this.trapNew = true;
        this.hitTileX = 0;
        this.hitTileY = 0;
        this.projectiles = null;
        this.bosses = null;
        // The canvas may not be attached yet if bind never ran, so the image release is skipped in
        // that case.
        if (this.canvas != null) {
            this.canvas.releaseImages();
        }
        System.gc();
    }

    /**
     * Draws one frame of the current state and advances it. In play, this is also where movement,
     * collisions, the camera, shots and damage are computed, so all frame-by-frame state changes
     * happen here. The clip is set to the full 240 × 320 screen before and after.
     */
    public final void release() {
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        switch (this.gameState) {
            // Game-over slide: the two halves of gameOverSprite move in 9 px per frame from the
            // left and the right for 10 frames (the left half ends at -50 + 90 = 40), hold for 12
            // more frames, and then the continue offer opens.
            case -1:
                this.drawMap();
                this.canvas.drawRegion(-50 + this.animStep * 9, centerY - GameCanvas.font.getHeight() - 2,
                        this.gameOverSprite.width / 2, this.gameOverSprite.height, 0, 0, 0, this.gameOverSprite);
                this.canvas.drawRegion(screenWidth - this.animStep * 9, centerY - GameCanvas.font.getHeight() - 2,
                        this.gameOverSprite.width / 2, this.gameOverSprite.height, 0, this.gameOverSprite.width / 2, 0,
                        this.gameOverSprite);
                this.animStep += 1;
                if (this.animStep >= 10) {
                    this.animStep = 10;
                    this.phase += 1;
                    if (this.phase == 12) {
                        this.animStep = 0;
                        this.phase = 0;
                        this.gameState = 10;
                    }
                }
                break;
            case 0: {
                // Movement works tile by tile: a new target is chosen only while the hero stands
                // exactly on its current target, so input given between tiles takes effect at the
                // next tile.
                if (this.alive) {
                    int tx = this.heroTileX * 20;
                    int ty = this.heroTileY * 20;
                    if (tx == this.heroX && ty == this.heroY) {
                        if (this.moving) {
                            this.heroTileX += dirX[this.moveDir];
                        }
                        // Clamps the target column. The tank covers 2x2 tiles, so its right limit
                        // is one column lower.
                        this.heroTileX = Math.max(0, this.heroTileX);
                        if (this.armored) {
                            this.heroTileX = Math.min(mapWidth - 2, this.heroTileX);
                        } else {
                            this.heroTileX = Math.min(mapWidth - 1, this.heroTileX);
                        }
                        if (this.moving) {
                            this.heroTileY += dirY[this.moveDir];
                        }
                        // Rows are clamped to the bottom of the view (one tile less for the tank).
                        // Once the camera is at the top of the map, the row is also capped at 9,
                        // or 8 for the tank.
                        this.heroTileY = Math.max(0, this.heroTileY);
                        if (this.armored) {
                            this.heroTileY = Math.min((this.mapScrollY + screenHeight - 40) / 20, this.heroTileY);
                        } else {
                            this.heroTileY = Math.min((this.mapScrollY + screenHeight - 20) / 20, this.heroTileY);
                        }
                        if (this.mapScrollY == 0) {
                            if (this.armored) {
                                this.heroTileY = Math.min(8, this.heroTileY);
                            } else {
                                this.heroTileY = Math.min(9, this.heroTileY);
                            }
                        }
                        // Records the attempted step before collisions run, so updatePlayer turns
                        // the sprite toward a blocked direction as well.
                        this.moveDX = dirX[this.moveDir];
                        this.moveDY = dirY[this.moveDir];
                        // On foot, a target on any blockTileIds id is undone while a key is held.
                        // Tile 16 also costs a hit segment unless the hero is flashing or dead,
                        // and the clearing effect turns it into 19; losing the last segment costs
                        // a life and refills the segments.
                        if (!this.armored) {
                            for (int k = 0; k < blockTileIds.length; k++) {
                                if (this.heroTileX >= 0 && this.heroTileX <= mapWidth - 1
                                        && this.heroTileY >= 0 && this.heroTileY <= mapHeight - 1
                                        && mapData[this.heroTileY][this.heroTileX] == blockTileIds[k]) {
                                    if (mapData[this.heroTileY][this.heroTileX] == 16 && !this.hitFlash && this.alive) {
                                        bombsLeft -= 1;
                                        this.hitFlash = true;
                                        if (bombsLeft == 0) {
                                            lives -= 1;
                                            this.hitFlash = true;
                                            this.alive = false;
                                            bombsLeft = maxBombs;
                                            if (lives < 0) {
                                                this.gameState = -1;
                                            }
                                        }
                                        this.clearing = true;
                                        this.clearTileX = this.heroTileX;
                                        this.clearTileY = this.heroTileY;
                                    }
                                    if (this.moving) {
                                        this.heroTileX -= dirX[this.moveDir];
                                        this.heroTileY -= dirY[this.moveDir];
                                    }
                                }
                            }
                        } else {
                            // In the tank, the footprint's top-left must lie within mapWidth - 2
                            // and mapHeight - 2 before any cell is read. Blocking ids undo the
                            // move; id 16 costs 2 armor, and at 0 the tank is abandoned: tankDying
                            // plays the wreck, and the stored gun goes back into weaponType.
                            for (int k = 0; k < blockTileIds2.length; k++) {
                                if (this.heroTileX >= 0 && this.heroTileX <= mapWidth - 2
                                        && this.heroTileY >= 0 && this.heroTileY <= mapHeight - 2) {
                                    if (mapData[this.heroTileY][this.heroTileX] == blockTileIds2[k]
                                            && blockTileIds2[k] != 11 && blockTileIds2[k] != 12 && blockTileIds2[k] != 62) {
                                        if (mapData[this.heroTileY][this.heroTileX] == 16) {
                                            this.armorHp -= 2;
                                            if (this.armorHp <= 0) {
                                                this.armored = false;
                                                this.tankDying = true;
                                                this.explodeTileX = this.heroX / 20;
                                                this.explodeTileY = this.heroY / 20;
                                                this.weaponType = this.armoredWeaponType;
                                                this.armoredWeaponType = 0;
                                            }
                                            this.hitActive = true;
                                            this.hitTileX = this.heroTileX;
                                            this.hitTileY = this.heroTileY;
                                        }
                                        this.heroTileX -= dirX[this.moveDir];
                                        this.heroTileY -= dirY[this.moveDir];
                                    } else if (mapData[this.heroTileY][this.heroTileX] == blockTileIds2[k]
                                            && (blockTileIds2[k] == 11 || blockTileIds2[k] == 12 || blockTileIds2[k] == 62)) {
                                        // Ids 11, 12 and 62 under any of the four footprint cells
                                        // are flattened to 22 instead of blocking. The cells are
                                        // tried top-left, top-right, bottom-left, bottom-right,
                                        // and only the first match is changed for each id.
                                        mapData[this.heroTileY][this.heroTileX] = 22;
                                    } else if (mapData[this.heroTileY][this.heroTileX + 1] == blockTileIds2[k]
                                            && (blockTileIds2[k] == 11 || blockTileIds2[k] == 12 || blockTileIds2[k] == 62)) {
                                        mapData[this.heroTileY][this.heroTileX + 1] = 22;
                                    } else if (mapData[this.heroTileY + 1][this.heroTileX] == blockTileIds2[k]
                                            && (blockTileIds2[k] == 11 || blockTileIds2[k] == 12 || blockTileIds2[k] == 62)) {
                                        mapData[this.heroTileY + 1][this.heroTileX] = 22;
                                    } else if (mapData[this.heroTileY + 1][this.heroTileX + 1] == blockTileIds2[k]
                                            && (blockTileIds2[k] == 11 || blockTileIds2[k] == 12 || blockTileIds2[k] == 62)) {
                                        mapData[this.heroTileY + 1][this.heroTileX + 1] = 22;
                                    }
                                }
                            }
                        }
                        // Enemy contact, checked against every id in enemyTileIds. In the tank, an
                        // id from 85 to 92 in the footprint damages the enemies standing there,
                        // and any other id in the footprint undoes the move. On foot, stepping
                        // onto an enemy id costs a hit segment unless the hero is already
                        // flashing, and undoes the move.
                        for (int k = 0; k < enemyTileIds.length; k++) {
                            if (this.armored) {
                                if (enemyData[this.heroTileY][this.heroTileX] != enemyTileIds[k]
                                        && enemyData[this.heroTileY][this.heroTileX + 1] != enemyTileIds[k]
                                        && enemyData[this.heroTileY + 1][this.heroTileX] != enemyTileIds[k]
                                        && enemyData[this.heroTileY + 1][this.heroTileX + 1] != enemyTileIds[k]
                                        || enemyTileIds[k] < 85 || enemyTileIds[k] > 92) {
                                    if ((enemyData[this.heroTileY][this.heroTileX] == enemyTileIds[k]
                                            || enemyData[this.heroTileY][this.heroTileX + 1] == enemyTileIds[k]
                                            || enemyData[this.heroTileY + 1][this.heroTileX] == enemyTileIds[k]
                                            || enemyData[this.heroTileY + 1][this.heroTileX + 1] == enemyTileIds[k])
                                            && this.moving) {
                                        this.heroTileX -= dirX[this.moveDir];
                                        this.heroTileY -= dirY[this.moveDir];
                                    }
                                } else {
                                    // Every enemy whose row and column fall inside the 2x2
                                    // footprint loses 1 hp on each check that reaches this branch.
                                    for (int n = 0; n < this.enemyCount; n++) {
                                        if (this.enemies[n] != null
                                                && (this.enemies[n].row == this.heroTileY || this.enemies[n].row == this.heroTileY + 1)
                                                && (this.enemies[n].col == this.heroTileX || this.enemies[n].col == this.heroTileX + 1)) {
                                            this.enemies[n].hp--;
                                            // Only an exact 0 marks the enemy as dead here.
                                            if (this.enemies[n].hp == 0) {
                                                this.enemies[n].alive = false;
                                            }
                                        }
                                    }
                                }
                            } else if (enemyData[this.heroTileY][this.heroTileX] == enemyTileIds[k]) {
                                // The flash set here blocks further hits until updatePlayer clears
                                // it after 21 frames, so one touch costs only one segment.
                                if (!this.hitFlash && this.alive) {
                                    bombsLeft -= 1;
                                    this.hitFlash = true;
                                    if (bombsLeft == 0) {
                                        lives -= 1;
                                        this.hitFlash = true;
                                        this.alive = false;
                                        bombsLeft = maxBombs;
                                        if (lives < 0) {
                                            this.gameState = -1;
                                        }
                                    }
                                }
                                if (this.moving) {
                                    this.heroTileX -= dirX[this.moveDir];
                                    this.heroTileY -= dirY[this.moveDir];
                                }
                            }
                        }
                        // A pickup counts only when its tile lies at or right of and below the
                        // camera origin. On foot the hero's tile must match it; in the tank any
                        // footprint cell may. Each used pickup's slot is set to null.
                        for (int k = 0; k < this.props.length; k++) {
                            if (this.props[k] != null && this.alive) {
                                if (this.props[k].type != 99 && this.props[k].type != 103
                                        && this.props[k].type != 104 && this.props[k].type != 105) {
                                    if (!this.armored) {
                                        if (this.props[k].col * 20 >= this.mapScrollX && this.props[k].row * 20 >= this.mapScrollY
                                                && this.props[k].row == this.heroTileY && this.props[k].col == this.heroTileX) {
                                            switch (this.props[k].type) {
                                                // Adds 5 to bombCount, up to 99. If it is already at
                                                // 99, the pickup scores 100 and shows the floating
                                                // +100 instead.
                                                case 93:
                                                    if (this.bombCount < 99) {
                                                        this.bombCount += 5;
                                                        if (this.bombCount > 99) {
                                                            this.bombCount = 99;
                                                        }
                                                    } else {
                                                        score += 100;
                                                        this.scoreFloat = true;
                                                        this.scoreX = this.props[k].col * 20 - this.mapScrollX;
                                                        this.scoreY = this.props[k].row * 20 - this.mapScrollY - 5;
                                                    }
                                                    this.props[k] = null;
                                                    break;
                                                case 94:
                                                    // Pickups 94, 95 and 96 give guns 1, 2 and 3. A
                                                    // different gun replaces the current one with 20
                                                    // rounds, and the same gun adds 20 up to 999. On
                                                    // foot, only 95 and 96 also score 20.
                                                    if (this.weaponType != 1) {
                                                        this.weaponType = 1;
                                                        this.ammo = 20;
                                                    } else if (this.ammo < 999) {
                                                        this.ammo += 20;
                                                        if (this.ammo > 999) {
                                                            this.ammo = 999;
                                                        }
                                                    }
                                                    this.props[k] = null;
                                                    break;
                                                case 95:
                                                    if (this.weaponType != 2) {
                                                        this.weaponType = 2;
                                                        this.ammo = 20;
                                                    } else if (this.ammo < 999) {
                                                        this.ammo += 20;
                                                        if (this.ammo > 999) {
                                                            this.ammo = 999;
                                                        }
                                                    }
                                                    score += 20;
                                                    this.props[k] = null;
                                                    break;
                                                case 96:
                                                    if (this.weaponType != 3) {
                                                        this.weaponType = 3;
                                                        this.ammo = 20;
                                                    } else if (this.ammo < 999) {
                                                        this.ammo += 20;
                                                        if (this.ammo > 999) {
                                                            this.ammo = 999;
                                                        }
                                                    }
                                                    score += 20;
                                                    this.props[k] = null;
                                                    break;
                                                // Refills the hit segments, or scores 20 if they are
                                                // already full.
                                                case 97:
                                                    if (bombsLeft == maxBombs) {
                                                        score += 20;
                                                    } else {
                                                        bombsLeft = maxBombs;
                                                    }
                                                    this.props[k] = null;
                                                    break;
                                                // Scores 100 and starts the floating label at the
                                                // pickup's screen position.
                                                case 98:
                                                    score += 100;
                                                    this.scoreFloat = true;
                                                    this.scoreX = this.props[k].col * 20 - this.mapScrollX;
                                                    this.scoreY = this.props[k].row * 20 - this.mapScrollY;
                                                    this.props[k] = null;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (this.props[k].col * 20 >= this.mapScrollX && this.props[k].row * 20 >= this.mapScrollY
                                            && (this.props[k].row == this.heroTileY || this.props[k].row == this.heroTileY + 1)
                                            && (this.props[k].col == this.heroTileX || this.props[k].col == this.heroTileX + 1)) {
                                        // In the tank, gun pickups feed armoredWeaponType instead,
                                        // so the gun is kept for when the tank is lost; here all
                                        // three gun pickups score 20.
                                        switch (this.props[k].type) {
                                            case 93:
                                                if (this.bombCount < 99) {
                                                    this.bombCount += 5;
                                                    if (this.bombCount > 99) {
                                                        this.bombCount = 99;
                                                    }
                                                } else {
                                                    score += 100;
                                                    this.scoreFloat = true;
                                                    this.scoreX = this.props[k].col * 20 - this.mapScrollX;
                                                    this.scoreY = this.props[k].row * 20 - this.mapScrollY - 5;
                                                }
                                                this.props[k] = null;
                                                break;
                                            case 94:
                                                if (this.armoredWeaponType != 1) {
                                                    this.armoredWeaponType = 1;
                                                    this.ammo = 20;
                                                } else if (this.ammo < 999) {
                                                    this.ammo += 20;
                                                    if (this.ammo > 999) {
                                                        this.ammo = 999;
                                                    }
                                                }
                                                score += 20;
                                                this.props[k] = null;
                                                break;
                                            case 95:
                                                if (this.armoredWeaponType != 2) {
                                                    this.armoredWeaponType = 2;
                                                    this.ammo = 20;
                                                } else if (this.ammo < 999) {
                                                    this.ammo += 20;
                                                    if (this.ammo > 999) {
                                                        this.ammo = 999;
                                                    }
                                                }
                                                score += 20;
                                                this.props[k] = null;
                                                break;
                                            case 96:
                                                if (this.armoredWeaponType != 3) {
                                                    this.armoredWeaponType = 3;
                                                    this.ammo = 20;
                                                } else if (this.ammo < 999) {
                                                    this.ammo += 20;
                                                    if (this.ammo > 999) {
                                                        this.ammo = 999;
                                                    }
                                                }
                                                score += 20;
                                                this.props[k] = null;
                                                break;
                                            case 97:
                                                if (bombsLeft == maxBombs) {
                                                    score += 20;
                                                } else {
                                                    bombsLeft = maxBombs;
                                                }
                                                this.props[k] = null;
                                                break;
                                            case 98:
                                                score += 100;
                                                this.scoreFloat = true;
                                                this.scoreX = this.props[k].col * 20 - this.mapScrollX;
                                                this.scoreY = this.props[k].row * 20 - this.mapScrollY;
                                                this.props[k] = null;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (this.props[k].type == 99) {
                                    // The tank pickup covers 2x2 tiles and works only on foot.
                                    // Entering it stores the current gun in armoredWeaponType,
                                    // switches to weapon 3 with 10 armor, and snaps the hero to
                                    // the pickup's top-left tile.
                                    if (this.props[k].col * 20 >= this.mapScrollX && this.props[k].row * 20 >= this.mapScrollY
                                            && (this.props[k].row == this.heroTileY || this.props[k].row + 1 == this.heroTileY)
                                            && (this.props[k].col == this.heroTileX || this.props[k].col + 1 == this.heroTileX)
                                            && !this.armored) {
                                        this.armored = true;
                                        this.armoredWeaponType = this.weaponType;
                                        this.weaponType = 3;
                                        this.armorHp = 10;
                                        this.heroX = this.props[k].col * 20;
                                        this.heroY = this.props[k].row * 20;
                                        this.heroTileX = this.heroX / 20;
                                        this.heroTileY = this.heroY / 20;
                                        this.props[k] = null;
                                    }
                                } else if (this.props[k].type == 103 || this.props[k].type == 104 || this.props[k].type == 105) {
                                    // Obstacles 103 to 105 only block movement; their visibility
                                    // test uses strict comparisons with the camera origin.
                                    if (!this.armored) {
                                        if (this.props[k].col * 20 > this.mapScrollX && this.props[k].row * 20 > this.mapScrollY
                                                && this.props[k].row == this.heroTileY && this.props[k].col == this.heroTileX
                                                && this.moving) {
                                            this.heroTileX -= dirX[this.moveDir];
                                            this.heroTileY -= dirY[this.moveDir];
                                        }
                                    } else if (this.props[k].col * 20 > this.mapScrollX && this.props[k].row * 20 > this.mapScrollY
                                            && (this.props[k].row == this.heroTileY || this.props[k].row == this.heroTileY + 1)
                                            && (this.props[k].col == this.heroTileX || this.props[k].col == this.heroTileX + 1)
                                            && this.moving) {
                                        this.heroTileX -= dirX[this.moveDir];
                                        this.heroTileY -= dirY[this.moveDir];
                                    }
                                }
                            }
                        }
                        // The target row never goes past the last visible row.
                        if (this.heroTileY > this.mapScrollY / 20 + this.visibleRows - 1) {
                            this.heroTileY = this.mapScrollY / 20 + this.visibleRows - 1;
                        }
                    }
                    // Moves 5 px toward the target on each axis per frame. For example, heroX 100
                    // with target tile 6 gives a distance of 20, a step of +1 and heroX 105. The
                    // position is then clamped to the map and, vertically, to the visible band.
                    this.prevX = this.heroX;
                    this.prevY = this.heroY;
                    tx = this.heroTileX * 20 - this.heroX;
                    ty = this.heroTileY * 20 - this.heroY;
                    if (tx != 0) {
                        this.stepDirX = tx / Math.abs(tx);
                        this.heroX += this.stepDirX * 5;
                        this.heroX = Math.max(0, this.heroX);
                        this.heroX = Math.min(mapWidth * 20 - 20, this.heroX);
                    }
                    if (ty != 0) {
                        this.stepDirY = ty / Math.abs(ty);
                        this.heroY += this.stepDirY * 5;
                        this.heroY = Math.max(0, this.heroY);
                        // With the camera at the top of the map, the hero cannot go below
                        // screenHeight - 28; elsewhere the limit is the bottom of the view minus
                        // one tile, or two tiles for the tank.
                        if (this.mapScrollY == 0) {
                            if (!this.armored) {
                                this.heroY = Math.min(screenHeight - 28, this.heroY);
                            } else {
                                this.heroY = Math.min(screenHeight - 28, this.heroY);
                            }
                        } else if (!this.armored) {
                            this.heroY = Math.min(this.mapScrollY + screenHeight - 20, this.heroY);
                        } else {
                            this.heroY = Math.min(this.mapScrollY + screenHeight - 40, this.heroY);
                        }
                    }
                }
                // The camera follows only while the hero moves. Horizontally it moves 5 px per
                // frame toward keeping the hero 80 px from the left edge, and a distance of
                // exactly 0 still moves it right.
                if (this.alive) {
                    int distX = this.heroX - this.mapScrollX - 80;
                    int scrollStepX = 1;
                    if (this.prevX == this.heroX) {
                        scrollStepX = 0;
                    } else if (distX == 0) {
                        scrollStepX = 1;
                    } else if (distX / Math.abs(distX) == 1) {
                        scrollStepX = 1;
                    } else if (distX / Math.abs(distX) == -1) {
                        scrollStepX = -1;
                    }
                    // Vertically the camera only scrolls up, by 5 px, while the hero is above the
                    // 105 px line and the camera is not at the top yet. For example, heroY 1800
                    // with mapScrollY 1792 gives a distance of -97, so the camera moves to 1787.
                    int distY = this.heroY - this.mapScrollY - 105;
                    int scrollStepY = 1;
                    if (this.prevY != this.heroY && this.mapScrollY != 0) {
                        if (distY == 0) {
                            scrollStepY = 1;
                        } else if (distY / Math.abs(distY) == 1) {
                            scrollStepY = 0;
                            this.tankReverse = false;
                        } else if (distY / Math.abs(distY) == -1) {
                            scrollStepY = -1;
                            this.tankReverse = true;
                        }
                    } else {
                        scrollStepY = 0;
                        this.tankReverse = false;
                    }
                    // The scroll is clamped to [0, map size minus screen size] on each axis.
                    this.mapScrollX += scrollStepX * 5;
                    this.mapScrollX = Math.max(0, this.mapScrollX);
                    this.mapScrollX = Math.min(mapWidth * 20 - screenWidth, this.mapScrollX);
                    this.mapScrollY += scrollStepY * 5;
                    this.mapScrollY = Math.max(0, this.mapScrollY);
                    this.mapScrollY = Math.min(mapHeight * 20 - screenHeight, this.mapScrollY);
                }
                // While the tank wreck plays, the map and a white fill alternate every other
                // frame.
                if (this.tankDying) {
                    if (this.phase == 0) {
                        this.drawMap();
                    } else {
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    this.phase++;
                    if (this.phase >= 2) {
                        this.phase = 0;
                    }
                } else {
                    this.drawMap();
                }
                this.drawProps();
                // The +100 label rises by 0, 1, 2 … px on successive frames and disappears after
                // eight frames.
                if (this.scoreFloat) {
                    this.scoreY -= this.scoreTick;
                    this.graphics.setColor(16711680);
                    this.graphics.setFont(GameCanvas.font);
                    this.graphics.drawString("+100", offsetX(this.scoreX), offsetY(this.scoreY), 0);
                    if (this.scoreTick++ > 6) {
                        this.scoreFloat = false;
                        this.scoreTick = 0;
                    }
                }
                // Only enemies within one tile of the view are updated and drawn. Enemies with
                // move mode 4 start tracking the hero only once they are at least 10 px below the
                // top of the camera.
                for (int i = 0; i < this.enemyCount; i++) {
                    if (this.enemies[i] != null
                            && this.enemies[i].col * 20 > this.mapScrollX - 20
                            && this.enemies[i].col * 20 < this.mapScrollX + screenWidth + 20
                            && this.enemies[i].row * 20 > this.mapScrollY - 20
                            && this.enemies[i].row * 20 < this.mapScrollY + screenHeight + 20) {
                        if (this.enemies[i].active
                                && (this.enemies[i].moveMode != 4 || this.enemies[i].row * 20 >= this.mapScrollY + 10)) {
                            this.enemies[i].track(this.heroTileX, this.heroTileY, this.mapScrollX, this.mapScrollY);
                        }
                        if (this.enemies[i].active) {
                            this.enemies[i].render(this.heroX, this.heroY, this.mapScrollX, this.mapScrollY,
                                    this.enemies[i].type, this.enemies[i].col, this.enemies[i].row);
                        }
                    }
                }
                // Once the camera reaches the top of the map, the stage's boss is set to shown and
                // living and given its speed and delay from Actor.bossParams on every frame, then
                // drawn, and its attack runs while attacking is set.
                if (this.mapScrollY == 0) {
                    bossIndex = stage;
                    this.bosses[stage].shown = true;
                    this.bosses[stage].living = true;
                    this.bosses[bossIndex].speed = Actor.bossParams[bossIndex][0];
                    this.bosses[bossIndex].delay = Actor.bossParams[bossIndex][2];
                    this.bosses[bossIndex].renderBoss(this.heroX, this.heroY, this.mapScrollX, this.mapScrollY, stage);
                    if (this.bosses[bossIndex].attacking) {
                        this.bosses[bossIndex].attack(this.heroX, this.heroY, this.mapScrollX, this.mapScrollY, bossIndex);
                    }
                }
                // The hero is drawn and the gun runs after the enemies, so the hero appears on top
                // of them.
                this.updatePlayer();
                // The shot moves 6 px per frame along its facing; facing 0 is treated like -2
                // (left).
                if (this.shotActive) {
                    switch (this.blastDir) {
                        case -2:
                        case 0:
                            this.blastDX = -6;
                            break;
                        case -1:
                            this.blastDY = -6;
                            break;
                        case 1:
                            this.blastDY = 6;
                            break;
                        case 2:
                            this.blastDX = 6;
                            break;
                        default:
                            break;
                    }
                    // Steps 4 and 5 draw the wider 9 px sprite instead of the 7 px one.
                    if (this.blastStep != 4 && this.blastStep != 5) {
                        this.canvas.drawRegion(this.blastX - this.mapScrollX + this.blastStep * this.blastDX,
                                this.blastY - this.mapScrollY + this.blastStep * this.blastDY,
                                7, 10, 0, 16, 6, this.uiSprite);
                    } else {
                        this.canvas.drawRegion(this.blastX - this.mapScrollX + this.blastStep * this.blastDX,
                                this.blastY - this.mapScrollY + this.blastStep * this.blastDY,
                                9, 10, 0, 23, 6, this.uiSprite);
                    }
                    // After step 12 the shot resolves at step 13, 78 px from its start. For
                    // example, facing right from blastX 120 gives hitTileX (120 + 78) / 20 = 9.
                    this.blastStep += 1;
                    if (this.blastStep > 12) {
                        this.shotActive = false;
                        this.hitTileX = (this.blastX + this.blastStep * this.blastDX) / 20;
                        this.hitTileY = (this.blastY + this.blastStep * this.blastDY) / 20;
                        // Only hits inside the map count. Hard tiles (1, 2, 3, 17, 18 and 49 to
                        // 53) get the short spark through hitBlocked; any other tile starts the
                        // explosion chain, which resets every counter and lays out the four rings
                        // around the hit tile.
                        if (this.hitTileY < mapData.length && this.hitTileY >= 0
                                && this.hitTileX < mapData[0].length && this.hitTileX >= 0) {
                            if (mapData[this.hitTileY][this.hitTileX] != 1
                                    && mapData[this.hitTileY][this.hitTileX] != 2
                                    && mapData[this.hitTileY][this.hitTileX] != 3
                                    && mapData[this.hitTileY][this.hitTileX] != 17
                                    && mapData[this.hitTileY][this.hitTileX] != 18
                                    && mapData[this.hitTileY][this.hitTileX] != 49
                                    && mapData[this.hitTileY][this.hitTileX] != 50
                                    && mapData[this.hitTileY][this.hitTileX] != 51
                                    && mapData[this.hitTileY][this.hitTileX] != 52
                                    && mapData[this.hitTileY][this.hitTileX] != 53) {
                                this.hitActive = true;
                                this.trapNew = true;
                                this.blastAnimC = 0;
                                this.blastAnimD = 0;
                                this.blastAnimE = 0;
                                this.blastAnimF = 0;
                                this.blastAnimB = 0;
                                this.blastAnim = 0;
                                this.blastOffA = 0;
                                this.blastOffB = 0;
                                this.blastOffC = 0;
                                this.blastOffD = 0;
                                this.blastOffE = 0;
                                int tx = this.hitTileX * 20;
                                int ty = this.hitTileY * 20;
                                // Ring A holds the four orthogonal neighbours (up, right, down,
                                // left), each clamped so it stays a valid pixel cell of the map.
                                this.blastAreaA[0][0] = tx;
                                this.blastAreaA[0][1] = Math.max(0, ty - 20);
                                this.blastAreaA[1][0] = Math.min(tx + 20, mapWidth * 20 - 20);
                                this.blastAreaA[1][1] = ty;
                                this.blastAreaA[2][0] = tx;
                                this.blastAreaA[2][1] = Math.min(ty + 20, mapHeight * 20 - 20);
                                this.blastAreaA[3][0] = Math.max(0, tx - 20);
                                this.blastAreaA[3][1] = ty;
                                // Ring B holds the four diagonal neighbours.
                                this.blastAreaB[0][0] = Math.max(0, tx - 20);
                                this.blastAreaB[0][1] = Math.max(0, ty - 20);
                                this.blastAreaB[1][0] = Math.min(tx + 20, mapWidth * 20 - 20);
                                this.blastAreaB[1][1] = Math.max(0, ty - 20);
                                this.blastAreaB[2][0] = Math.min(tx + 20, mapWidth * 20 - 20);
                                this.blastAreaB[2][1] = Math.min(ty + 20, mapHeight * 20 - 20);
                                this.blastAreaB[3][0] = Math.max(0, tx - 20);
                                this.blastAreaB[3][1] = Math.min(ty + 20, mapHeight * 20 - 20);
                                // Ring C holds the eight cells two tiles away: the corners and the
                                // middles of the edges of a 5x5 block.
                                this.blastAreaC[0][0] = Math.max(0, tx - 40);
                                this.blastAreaC[0][1] = Math.max(0, ty - 40);
                                this.blastAreaC[1][0] = tx;
                                this.blastAreaC[1][1] = Math.max(0, ty - 40);
                                this.blastAreaC[2][0] = Math.min(tx + 40, mapWidth * 20 - 20);
                                this.blastAreaC[2][1] = Math.max(0, ty - 40);
                                this.blastAreaC[3][0] = Math.min(tx + 40, mapWidth * 20 - 20);
                                this.blastAreaC[3][1] = ty;
                                this.blastAreaC[4][0] = Math.min(tx + 40, mapWidth * 20 - 20);
                                this.blastAreaC[4][1] = Math.min(ty + 40, mapHeight * 20 - 20);
                                this.blastAreaC[5][0] = tx;
                                this.blastAreaC[5][1] = Math.min(ty + 40, mapHeight * 20 - 20);
                                this.blastAreaC[6][0] = Math.max(0, tx - 40);
                                this.blastAreaC[6][1] = Math.min(ty + 40, mapHeight * 20 - 20);
                                this.blastAreaC[7][0] = Math.max(0, tx - 40);
                                this.blastAreaC[7][1] = ty;
                                // Ring D holds the eight cells at one-by-two offsets, filling the
                                // gaps between ring C's cells.
                                this.blastAreaD[0][0] = Math.max(0, tx - 40);
                                this.blastAreaD[0][1] = Math.max(0, ty - 20);
                                this.blastAreaD[1][0] = Math.max(0, tx - 20);
                                this.blastAreaD[1][1] = Math.max(0, ty - 40);
                                this.blastAreaD[2][0] = Math.min(tx + 20, mapWidth * 20 - 20);
                                this.blastAreaD[2][1] = Math.max(0, ty - 40);
                                this.blastAreaD[3][0] = Math.min(tx + 40, mapWidth * 20 - 20);
                                this.blastAreaD[3][1] = Math.max(0, ty - 20);
                                this.blastAreaD[4][0] = Math.min(tx + 40, mapWidth * 20 - 20);
                                this.blastAreaD[4][1] = Math.min(ty + 20, mapHeight * 20 - 20);
                                this.blastAreaD[5][0] = Math.min(tx + 20, mapWidth * 20 - 20);
                                this.blastAreaD[5][1] = Math.min(ty + 40, mapHeight * 20 - 20);
                                this.blastAreaD[6][0] = Math.max(0, tx - 20);
                                this.blastAreaD[6][1] = Math.min(ty + 40, mapHeight * 20 - 20);
                                this.blastAreaD[7][0] = Math.max(0, tx - 40);
                                this.blastAreaD[7][1] = Math.min(ty + 20, mapHeight * 20 - 20);
                                // Clears the flags that rings A and B use to tell rings C and D
                                // which directions exploded.
                                for (int i = 0; i < 9; i++) {
                                    this.blastHit[i] = false;
                                }
                            } else {
                                this.hitBlocked = true;
                            }
                        }
                        // Clears the shot so the next press of bit 16 can start a new one.
                        this.blastDX = 0;
                        this.blastDY = 0;
                        this.blastStep = 0;
                    }
                }
                // Runs the explosion chain, advancing one step per frame. The impact puff plays
                // four frames and rises 1 px per frame; any exception thrown while the chain runs
                // is printed and the rest of the frame continues.
                if (this.hitActive) {
                    try {
                        int tx = this.hitTileX * 20;
                        int ty = this.hitTileY * 20;
                        if (this.blastAnim < 4) {
                            this.canvas.drawRegion(tx - this.mapScrollX - 4, ty - this.mapScrollY - 4 - this.blastAnim,
                                    28, 28, 0, this.blastAnim * 28, 0, this.effectSprite);
                        }
                        this.blastAnim += 1;
                        // On the fourth frame the puff damages enemies and the boss on the hit
                        // tile and converts the tile. Because blastAnim stays at 4, this repeats
                        // on every later frame until the chain ends.
                        if (this.blastAnim >= 4) {
                            this.blastAnim = 4;
                            if (this.hitTileY < mapData.length && this.hitTileX < mapData[0].length) {
                                for (int i = 0; i < this.enemies.length; i++) {
                                    if (this.enemies[i] != null) {
                                        // Two-tile-wide enemy types (69, 81, 106 and the others
                                        // listed) are hit when the cell lies inside their 2x2
                                        // footprint and score 100. Types 85 to 92 need an exact
                                        // cell match and score 10. Each hit takes 5 hp.
                                        switch (this.enemies[i].type) {
                                            case 69:
                                            case 81:
                                            case 106:
                                            case 110:
                                            case 114:
                                            case 122:
                                            case 126:
                                            case 130:
                                            case 134:
                                                if (tx / 20 != this.enemies[i].col && tx / 20 != this.enemies[i].col + 1
                                                        || ty / 20 != this.enemies[i].row && ty / 20 != this.enemies[i].row + 1) {
                                                    break;
                                                }
                                                this.enemies[i].hp -= 5;
                                                if (this.enemies[i].hp <= 0) {
                                                    score += 100;
                                                    this.enemies[i].hp = 0;
                                                    this.enemies[i].alive = false;
                                                }
                                                break;
                                            case 85:
                                            case 86:
                                            case 87:
                                            case 88:
                                            case 89:
                                            case 90:
                                            case 91:
                                            case 92:
                                                if (tx / 20 == this.enemies[i].col && ty / 20 == this.enemies[i].row) {
                                                    this.enemies[i].hp -= 5;
                                                    if (this.enemies[i].hp <= 0) {
                                                        score += 10;
                                                        this.enemies[i].hp = 0;
                                                        this.enemies[i].alive = false;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // While the boss lives, a hit inside its 3x3 tile block costs it 5
                                // hp; posX is relative to the screen, so mapScrollX is added
                                // before dividing by 20. A hit outside the block converts the tile
                                // instead.
                                if (this.bosses[bossIndex].living) {
                                    if (this.hitTileY != this.bosses[bossIndex].posY / 20
                                            && this.hitTileY != (this.bosses[bossIndex].posY + 20) / 20
                                            && this.hitTileY != (this.bosses[bossIndex].posY + 40) / 20
                                            || this.hitTileX != (this.bosses[bossIndex].posX + this.mapScrollX) / 20
                                            && this.hitTileX != (this.bosses[bossIndex].posX + this.mapScrollX + 20) / 20
                                            && this.hitTileX != (this.bosses[bossIndex].posX + this.mapScrollX + 40) / 20) {
                                        // Destructible tiles turn into rubble ids: most into 19, 9
                                        // and 63 into 10, and 25 and 45 to 47 into 20. Tiles 31 to
                                        // 34 stay as they are and get a trap animator.
                                        switch (mapData[this.hitTileY][this.hitTileX]) {
                                            case 3:
                                            case 4:
                                            case 11:
                                            case 12:
                                            case 16:
                                            case 21:
                                            case 22:
                                            case 26:
                                            case 27:
                                            case 35:
                                            case 36:
                                            case 54:
                                            case 55:
                                            case 56:
                                            case 57:
                                            case 58:
                                            case 59:
                                            case 62:
                                                mapData[this.hitTileY][this.hitTileX] = 19;
                                                break;
                                            case 9:
                                            case 63:
                                                mapData[this.hitTileY][this.hitTileX] = 10;
                                                break;
                                            case 25:
                                            case 45:
                                            case 46:
                                            case 47:
                                                mapData[this.hitTileY][this.hitTileX] = 20;
                                                break;
                                            case 31:
                                            case 32:
                                            case 33:
                                            case 34:
                                                // trapNew was set to true when the shot resolved,
                                                // and is cleared if an existing animator already
                                                // sits on this tile.
                                                if (this.trapCount > 0) {
                                                    for (int i = 0; i < this.trapCount; i++) {
                                                        if (this.trapPlaces[i].tileX == this.hitTileX && this.trapPlaces[i].tileY == this.hitTileY) {
                                                            this.trapNew = false;
                                                        }
                                                    }
                                                    if (this.trapNew) {
                                                        this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                        this.trapPlaces[this.trapCount].setTile(this.hitTileX, this.hitTileY);
                                                        this.trapCount += 1;
                                                    }
                                                    break;
                                                }
                                                this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                this.trapPlaces[this.trapCount].setTile(this.hitTileX, this.hitTileY);
                                                this.trapCount += 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // At 0 hp the boss falls: fallX keeps its screen x, state
                                        // 5 starts, and the score gains 500 + 100 × bossIndex, for
                                        // example 700 on stage 2.
                                        this.bosses[bossIndex].bossHp -= 5;
                                        if (this.bosses[bossIndex].bossHp <= 0) {
                                            this.bosses[bossIndex].living = false;
                                            this.fallX = this.canvas.playScene.bosses[bossIndex].posX;
                                            this.fallY = 0;
                                            this.gameState = 5;
                                            score += 500 + bossIndex * 100;
                                        }
                                    }
                                } else {
                                    // With no living boss, the conversion table differs: 3 and 4
                                    // are left as they are, and 48 also becomes 20.
                                    switch (mapData[this.hitTileY][this.hitTileX]) {
                                        case 9:
                                        case 63:
                                            mapData[this.hitTileY][this.hitTileX] = 10;
                                            break;
                                        case 11:
                                        case 12:
                                        case 16:
                                        case 21:
                                        case 22:
                                        case 26:
                                        case 27:
                                        case 35:
                                        case 36:
                                        case 54:
                                        case 55:
                                        case 56:
                                        case 57:
                                        case 58:
                                        case 59:
                                        case 62:
                                            mapData[this.hitTileY][this.hitTileX] = 19;
                                            break;
                                        case 25:
                                        case 45:
                                        case 46:
                                        case 47:
                                        case 48:
                                            mapData[this.hitTileY][this.hitTileX] = 20;
                                            break;
                                        case 31:
                                        case 32:
                                        case 33:
                                        case 34:
                                            if (this.trapCount > 0) {
                                                for (int i = 0; i < this.trapCount; i++) {
                                                    if (this.trapPlaces[i].tileX == this.hitTileX && this.trapPlaces[i].tileY == this.hitTileY) {
                                                        this.trapNew = false;
                                                    }
                                                }
                                                if (this.trapNew) {
                                                    this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                    this.trapPlaces[this.trapCount].setTile(this.hitTileX, this.hitTileY);
                                                    this.trapCount += 1;
                                                }
                                                break;
                                            }
                                            this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                            this.trapPlaces[this.trapCount].setTile(this.hitTileX, this.hitTileY);
                                            this.trapCount += 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Tiles 6, 60 and 28 explode further: a widening four-frame blast (30 + 5
                        // × frame px wide) plays on the hit tile, after which the tile becomes 19.
                        // For any other tile the chain ends here.
                        if (this.blastAnim >= 4) {
                            if (mapData[this.hitTileY][this.hitTileX] != 6
                                    && mapData[this.hitTileY][this.hitTileX] != 60
                                    && mapData[this.hitTileY][this.hitTileX] != 28) {
                                this.hitActive = false;
                            } else {
                                this.canvas.drawRegion(tx - this.mapScrollX - 5 - (this.blastAnimB << 1), ty - this.mapScrollY - 7,
                                        30 + this.blastAnimB * 5, 32, 0, this.blastOffA, 28, this.effectSprite);
                                this.blastOffA += 30 + this.blastAnimB * 5;
                                this.blastAnimB++;
                                if (this.blastAnimB >= 4) {
                                    switch (mapData[this.hitTileY][this.hitTileX]) {
                                        case 6:
                                        case 28:
                                        case 60:
                                            mapData[this.hitTileY][this.hitTileX] = 19;
                                            break;
                                        default:
                                            break;
                                    }
                                    this.blastAnimB = 4;
                                    this.blastOffA = 0;
                                }
                            }
                        }
                        // From the third frame of the hit-tile blast, ring A draws on each
                        // neighbour holding 6, 60 or 28, marks it in the odd blastHit slots, and
                        // keeps hitActive set.
                        if (this.blastAnimB > 1) {
                            for (int i = 0; i < this.blastAreaA.length; i++) {
                                if (this.blastAnimC < 4) {
                                    if (mapData[this.blastAreaA[i][1] / 20][this.blastAreaA[i][0] / 20] != 6
                                            && mapData[this.blastAreaA[i][1] / 20][this.blastAreaA[i][0] / 20] != 60
                                            && mapData[this.blastAreaA[i][1] / 20][this.blastAreaA[i][0] / 20] != 28) {
                                        this.blastHit[i * 2 + 1] = false;
                                    } else {
                                        this.canvas.drawRegion(this.blastAreaA[i][0] - this.mapScrollX - 5 - (this.blastAnimC << 1),
                                                this.blastAreaA[i][1] - this.mapScrollY - 7, 30 + this.blastAnimC * 5, 32, 0,
                                                this.blastOffB, 28, this.effectSprite);
                                        this.blastHit[i * 2 + 1] = true;
                                        this.hitActive = true;
                                    }
                                }
                            }
                            // The shared strip offset advances once per frame, not once per cell,
                            // so every exploding cell of the ring shows the same frame.
                            this.blastOffB += 30 + this.blastAnimC * 5;
                            this.blastAnimC++;
                            // On its fourth frame ring A damages enemies and the boss in each of
                            // its cells, then converts 6, 28 and 60 to 19 and 9 and 63 to 10
                            // whether or not the cell exploded, and spawns animators on 31 to 34.
                            if (this.blastAnimC >= 4) {
                                this.blastAnimC = 4;
                                for (int i = 0; i < this.blastAreaA.length; i++) {
                                    for (int k = 0; k < this.enemies.length; k++) {
                                        if (this.enemies[k] != null) {
                                            switch (this.enemies[k].type) {
                                                case 69:
                                                case 81:
                                                case 106:
                                                case 110:
                                                case 114:
                                                case 122:
                                                case 126:
                                                case 130:
                                                case 134:
                                                    if (this.blastAreaA[i][0] / 20 != this.enemies[k].col
                                                            && this.blastAreaA[i][0] / 20 != this.enemies[k].col + 1
                                                            || this.blastAreaA[i][1] / 20 != this.enemies[k].row
                                                            && this.blastAreaA[i][1] / 20 != this.enemies[k].row + 1) {
                                                        break;
                                                    }
                                                    this.enemies[k].hp -= 5;
                                                    if (this.enemies[k].hp <= 0) {
                                                        score += 100;
                                                        this.enemies[k].hp = 0;
                                                        this.enemies[k].alive = false;
                                                    }
                                                    break;
                                                case 85:
                                                case 86:
                                                case 87:
                                                case 88:
                                                case 89:
                                                case 90:
                                                case 91:
                                                case 92:
                                                    if (this.blastAreaA[i][0] / 20 == this.enemies[k].col
                                                            && this.blastAreaA[i][1] / 20 == this.enemies[k].row) {
                                                        this.enemies[k].hp -= 5;
                                                        if (this.enemies[k].hp <= 0) {
                                                            score += 10;
                                                            this.enemies[k].hp = 0;
                                                            this.enemies[k].alive = false;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    // Ring A is the only ring that can hurt the boss; it uses the
                                    // same 3x3 block test as the direct hit.
                                    if (this.bosses[bossIndex].living
                                            && (this.blastAreaA[i][1] / 20 == this.bosses[bossIndex].posY / 20
                                            || this.blastAreaA[i][1] / 20 == (this.bosses[bossIndex].posY + 20) / 20
                                            || this.blastAreaA[i][1] / 20 == (this.bosses[bossIndex].posY + 40) / 20)
                                            && (this.blastAreaA[i][0] / 20 == (this.bosses[bossIndex].posX + this.mapScrollX) / 20
                                            || this.blastAreaA[i][0] / 20 == (this.bosses[bossIndex].posX + this.mapScrollX + 20) / 20
                                            || this.blastAreaA[i][0] / 20 == (this.bosses[bossIndex].posX + this.mapScrollX + 40) / 20)) {
                                        this.bosses[bossIndex].bossHp -= 5;
                                        if (this.bosses[bossIndex].bossHp <= 0) {
                                            this.bosses[bossIndex].living = false;
                                            this.fallX = this.canvas.playScene.bosses[bossIndex].posX;
                                            this.fallY = 0;
                                            this.gameState = 5;
                                            score += 500 + bossIndex * 100;
                                        }
                                    }
                                    switch (mapData[this.blastAreaA[i][1] / 20][this.blastAreaA[i][0] / 20]) {
                                        case 6:
                                        case 28:
                                        case 60:
                                            mapData[this.blastAreaA[i][1] / 20][this.blastAreaA[i][0] / 20] = 19;
                                            break;
                                        case 9:
                                        case 63:
                                            mapData[this.blastAreaA[i][1] / 20][this.blastAreaA[i][0] / 20] = 10;
                                            break;
                                        case 31:
                                        case 32:
                                        case 33:
                                        case 34:
                                            // Unlike the direct hit, each ring cell sets trapNew
                                            // back to true before searching the existing
                                            // animators.
                                            if (this.trapCount > 0) {
                                                this.trapNew = true;
                                                for (int n = 0; n < this.trapCount; n++) {
                                                    if (this.trapPlaces[n].tileX == this.blastAreaA[i][0] / 20
                                                            && this.trapPlaces[n].tileY == this.blastAreaA[i][1] / 20) {
                                                        this.trapNew = false;
                                                    }
                                                }
                                                if (this.trapNew) {
                                                    this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                    this.trapPlaces[this.trapCount].setTile(this.blastAreaA[i][0] / 20, this.blastAreaA[i][1] / 20);
                                                    this.trapCount += 1;
                                                }
                                                break;
                                            }
                                            this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                            this.trapPlaces[this.trapCount].setTile(this.blastAreaA[i][0] / 20, this.blastAreaA[i][1] / 20);
                                            this.trapCount += 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                this.blastOffB = 0;
                                this.hitActive = false;
                            }
                        }
                        // Ring B starts from the third frame of ring A. It works like ring A on
                        // the diagonals, writes the even blastHit slots, and never damages the
                        // boss.
                        if (this.blastAnimC > 1) {
                            for (int i = 0; i < this.blastAreaB.length; i++) {
                                if (this.blastAnimD < 4) {
                                    if (mapData[this.blastAreaB[i][1] / 20][this.blastAreaB[i][0] / 20] != 6
                                            && mapData[this.blastAreaB[i][1] / 20][this.blastAreaB[i][0] / 20] != 60
                                            && mapData[this.blastAreaB[i][1] / 20][this.blastAreaB[i][0] / 20] != 28) {
                                        this.blastHit[i * 2] = false;
                                    } else {
                                        this.canvas.drawRegion(this.blastAreaB[i][0] - this.mapScrollX - 4,
                                                this.blastAreaB[i][1] - this.mapScrollY - 8, 30 + this.blastAnimD * 5, 32,
                                                0, this.blastOffC, 28, this.effectSprite);
                                        this.blastHit[i * 2] = true;
                                        this.hitActive = true;
                                    }
                                }
                            }
                            this.blastOffC += 30 + this.blastAnimD * 5;
                            this.blastAnimD++;
                            if (this.blastAnimD >= 4) {
                                this.blastAnimD = 4;
                                for (int i = 0; i < this.blastAreaB.length; i++) {
                                    for (int k = 0; k < this.enemies.length; k++) {
                                        if (this.enemies[k] != null) {
                                            switch (this.enemies[k].type) {
                                                case 69:
                                                case 81:
                                                case 106:
                                                case 110:
                                                case 114:
                                                case 122:
                                                case 126:
                                                case 130:
                                                case 134:
                                                    if (this.blastAreaB[i][0] / 20 != this.enemies[k].col
                                                            && this.blastAreaB[i][0] / 20 != this.enemies[k].col + 1
                                                            || this.blastAreaB[i][1] / 20 != this.enemies[k].row
                                                            && this.blastAreaB[i][1] / 20 != this.enemies[k].row + 1) {
                                                        break;
                                                    }
                                                    this.enemies[k].hp -= 5;
                                                    if (this.enemies[k].hp <= 0) {
                                                        score += 100;
                                                        this.enemies[k].hp = 0;
                                                        this.enemies[k].alive = false;
                                                    }
                                                    break;
                                                case 85:
                                                case 86:
                                                case 87:
                                                case 88:
                                                case 89:
                                                case 90:
                                                case 91:
                                                case 92:
                                                    if (this.blastAreaB[i][0] / 20 == this.enemies[k].col
                                                            && this.blastAreaB[i][1] / 20 == this.enemies[k].row) {
                                                        this.enemies[k].hp -= 5;
                                                        if (this.enemies[k].hp <= 0) {
                                                            score += 10;
                                                            this.enemies[k].hp = 0;
                                                            this.enemies[k].alive = false;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    switch (mapData[this.blastAreaB[i][1] / 20][this.blastAreaB[i][0] / 20]) {
                                        case 6:
                                        case 28:
                                        case 60:
                                            mapData[this.blastAreaB[i][1] / 20][this.blastAreaB[i][0] / 20] = 19;
                                            break;
                                        case 9:
                                        case 63:
                                            mapData[this.blastAreaB[i][1] / 20][this.blastAreaB[i][0] / 20] = 10;
                                            break;
                                        case 31:
                                        case 32:
                                        case 33:
                                        case 34:
                                            if (this.trapCount > 0) {
                                                this.trapNew = true;
                                                for (int n = 0; n < this.trapCount; n++) {
                                                    if (this.trapPlaces[n].tileX == this.blastAreaB[i][0] / 20
                                                            && this.trapPlaces[n].tileY == this.blastAreaB[i][1] / 20) {
                                                        this.trapNew = false;
                                                    }
                                                }
                                                if (this.trapNew) {
                                                    this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                    this.trapPlaces[this.trapCount].setTile(this.blastAreaB[i][0] / 20, this.blastAreaB[i][1] / 20);
                                                    this.trapCount += 1;
                                                }
                                                break;
                                            }
                                            this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                            this.trapPlaces[this.trapCount].setTile(this.blastAreaB[i][0] / 20, this.blastAreaB[i][1] / 20);
                                            this.trapCount += 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                this.blastOffC = 0;
                                this.hitActive = false;
                            }
                        }
                        // Ring C starts from the third frame of ring B and draws only on cells
                        // holding 6, 60 or 28. At its end, 6, 28 and 60 become 19, but 9 and 63
                        // are not converted.
                        if (this.blastAnimD > 1) {
                            for (int i = 0; i < this.blastAreaC.length; i++) {
                                if (mapData[this.blastAreaC[i][1] / 20][this.blastAreaC[i][0] / 20] == 6
                                        || mapData[this.blastAreaC[i][1] / 20][this.blastAreaC[i][0] / 20] == 60
                                        || mapData[this.blastAreaC[i][1] / 20][this.blastAreaC[i][0] / 20] == 28) {
                                    this.canvas.drawRegion(this.blastAreaC[i][0] - this.mapScrollX - 5 - (this.blastAnimE << 1),
                                            this.blastAreaC[i][1] - this.mapScrollY - 7, 30 + this.blastAnimE * 5, 32, 0,
                                            this.blastOffD, 28, this.effectSprite);
                                    this.hitActive = true;
                                }
                            }
                            this.blastOffD += 30 + this.blastAnimE * 5;
                            this.blastAnimE++;
                            // Trap animators on tiles 31 to 34 in ring C appear only if
                            // blastHit[i] was set by ring A or B.
                            if (this.blastAnimE >= 4) {
                                this.blastAnimE = 4;
                                for (int i = 0; i < this.blastAreaC.length; i++) {
                                    for (int k = 0; k < this.enemies.length; k++) {
                                        if (this.enemies[k] != null) {
                                            switch (this.enemies[k].type) {
                                                case 69:
                                                case 81:
                                                case 106:
                                                case 110:
                                                case 114:
                                                case 122:
                                                case 126:
                                                case 130:
                                                case 134:
                                                    if (this.blastAreaC[i][0] / 20 != this.enemies[k].col
                                                            && this.blastAreaC[i][0] / 20 != this.enemies[k].col + 1
                                                            || this.blastAreaC[i][1] / 20 != this.enemies[k].row
                                                            && this.blastAreaC[i][1] / 20 != this.enemies[k].row + 1) {
                                                        break;
                                                    }
                                                    this.enemies[k].hp -= 5;
                                                    if (this.enemies[k].hp <= 0) {
                                                        score += 100;
                                                        this.enemies[k].hp = 0;
                                                        this.enemies[k].alive = false;
                                                    }
                                                    break;
                                                case 85:
                                                case 86:
                                                case 87:
                                                case 88:
                                                case 89:
                                                case 90:
                                                case 91:
                                                case 92:
                                                    if (this.blastAreaC[i][0] / 20 == this.enemies[k].col
                                                            && this.blastAreaC[i][1] / 20 == this.enemies[k].row) {
                                                        this.enemies[k].hp -= 5;
                                                        if (this.enemies[k].hp <= 0) {
                                                            score += 10;
                                                            this.enemies[k].hp = 0;
                                                            this.enemies[k].alive = false;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    switch (mapData[this.blastAreaC[i][1] / 20][this.blastAreaC[i][0] / 20]) {
                                        case 6:
                                        case 28:
                                        case 60:
                                            mapData[this.blastAreaC[i][1] / 20][this.blastAreaC[i][0] / 20] = 19;
                                            break;
                                        case 31:
                                        case 32:
                                        case 33:
                                        case 34:
                                            if (this.blastHit[i]) {
                                                if (this.trapCount > 0) {
                                                    this.trapNew = true;
                                                    for (int n = 0; n < this.trapCount; n++) {
                                                        if (this.trapPlaces[n].tileX == this.blastAreaC[i][0] / 20
                                                                && this.trapPlaces[n].tileY == this.blastAreaC[i][1] / 20) {
                                                            this.trapNew = false;
                                                        }
                                                    }
                                                    if (this.trapNew) {
                                                        this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                        this.trapPlaces[this.trapCount].setTile(this.blastAreaC[i][0] / 20, this.blastAreaC[i][1] / 20);
                                                        this.trapCount += 1;
                                                    }
                                                    break;
                                                }
                                                this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                this.trapPlaces[this.trapCount].setTile(this.blastAreaC[i][0] / 20, this.blastAreaC[i][1] / 20);
                                                this.trapCount += 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                this.blastOffD = 0;
                                this.hitActive = false;
                            }
                        }
                        // Ring D starts from the third frame of ring C and works the same way, but
                        // its trap spawns read blastHit[2 × (i / 2)], so cells 0 and 1 share slot
                        // 0, cells 2 and 3 share slot 2, and so on.
                        if (this.blastAnimE > 1) {
                            for (int i = 0; i < this.blastAreaD.length; i++) {
                                if (mapData[this.blastAreaD[i][1] / 20][this.blastAreaD[i][0] / 20] == 6
                                        || mapData[this.blastAreaD[i][1] / 20][this.blastAreaD[i][0] / 20] == 60
                                        || mapData[this.blastAreaD[i][1] / 20][this.blastAreaD[i][0] / 20] == 28) {
                                    this.canvas.drawRegion(this.blastAreaD[i][0] - this.mapScrollX - 5 - (this.blastAnimF << 1),
                                            this.blastAreaD[i][1] - this.mapScrollY - 7, 30 + this.blastAnimF * 5, 32, 0,
                                            this.blastOffE, 28, this.effectSprite);
                                    this.hitActive = true;
                                }
                            }
                            this.blastOffE += 30 + this.blastAnimF * 5;
                            this.blastAnimF++;
                            if (this.blastAnimF >= 4) {
                                this.blastAnimF = 4;
                                for (int i = 0; i < this.blastAreaD.length; i++) {
                                    for (int k = 0; k < this.enemies.length; k++) {
                                        if (this.enemies[k] != null) {
                                            switch (this.enemies[k].type) {
                                                case 69:
                                                case 81:
                                                case 106:
                                                case 110:
                                                case 114:
                                                case 122:
                                                case 126:
                                                case 130:
                                                case 134:
                                                    if (this.blastAreaD[i][0] / 20 != this.enemies[k].col
                                                            && this.blastAreaD[i][0] / 20 != this.enemies[k].col + 1
                                                            || this.blastAreaD[i][1] / 20 != this.enemies[k].row
                                                            && this.blastAreaD[i][1] / 20 != this.enemies[k].row + 1) {
                                                        break;
                                                    }
                                                    this.enemies[k].hp -= 5;
                                                    if (this.enemies[k].hp <= 0) {
                                                        score += 100;
                                                        this.enemies[k].hp = 0;
                                                        this.enemies[k].alive = false;
                                                    }
                                                    break;
                                                case 85:
                                                case 86:
                                                case 87:
                                                case 88:
                                                case 89:
                                                case 90:
                                                case 91:
                                                case 92:
                                                    if (this.blastAreaD[i][0] / 20 == this.enemies[k].col
                                                            && this.blastAreaD[i][1] / 20 == this.enemies[k].row) {
                                                        this.enemies[k].hp -= 5;
                                                        if (this.enemies[k].hp <= 0) {
                                                            score += 10;
                                                            this.enemies[k].hp = 0;
                                                            this.enemies[k].alive = false;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    switch (mapData[this.blastAreaD[i][1] / 20][this.blastAreaD[i][0] / 20]) {
                                        case 6:
                                        case 28:
                                        case 60:
                                            mapData[this.blastAreaD[i][1] / 20][this.blastAreaD[i][0] / 20] = 19;
                                            break;
                                        case 31:
                                        case 32:
                                        case 33:
                                        case 34:
                                            if (this.blastHit[2 * (i / 2)]) {
                                                if (this.trapCount > 0) {
                                                    this.trapNew = true;
                                                    for (int n = 0; n < this.trapCount; n++) {
                                                        if (this.trapPlaces[n].tileX == this.blastAreaD[i][0] / 20
                                                                && this.trapPlaces[n].tileY == this.blastAreaD[i][1] / 20) {
                                                            this.trapNew = false;
                                                        }
                                                    }
                                                    if (this.trapNew) {
                                                        this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                        this.trapPlaces[this.trapCount].setTile(this.blastAreaD[i][0] / 20, this.blastAreaD[i][1] / 20);
                                                        this.trapCount += 1;
                                                    }
                                                    break;
                                                }
                                                this.trapPlaces[this.trapCount] = new SpriteAnimator(this.canvas);
                                                this.trapPlaces[this.trapCount].setTile(this.blastAreaD[i][0] / 20, this.blastAreaD[i][1] / 20);
                                                this.trapCount += 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The end of ring D closes the chain: all counters and offsets go
                                // back to 0 so the next shot starts fresh.
                                this.blastAnimC = 0;
                                this.blastAnimD = 0;
                                this.blastAnimE = 0;
                                this.blastAnimF = 0;
                                this.blastAnimB = 0;
                                this.blastAnim = 0;
                                this.blastOffA = 0;
                                this.blastOffB = 0;
                                this.blastOffC = 0;
                                this.blastOffD = 0;
                                this.blastOffE = 0;
                                this.hitActive = false;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Wreck explosion over the abandoned tank's footprint, widening over four frames.
                if (this.tankDying) {
                    int tx = this.explodeTileX * 20;
                    int ty = this.explodeTileY * 20;
                    this.canvas.drawRegion(tx - this.mapScrollX + 4 - (this.explodeFrame << 1),
                            ty - this.mapScrollY + 8 - (this.explodeFrame << 1) - this.explodeFrame,
                            30 + this.explodeFrame * 5, 32, 0, this.explodeOff, 28, this.effectSprite);
                    this.explodeOff += 30 + this.explodeFrame * 5;
                    this.explodeFrame += 1;
                    if (this.explodeFrame >= 4) {
                        // The wreck leaves tiles 23, 24, 29 and 30 in the 2x2 cells; none of them
                        // is in either block list.
                        mapData[this.explodeTileY][this.explodeTileX] = 23;
                        mapData[this.explodeTileY][this.explodeTileX + 1] = 24;
                        mapData[this.explodeTileY + 1][this.explodeTileX] = 29;
                        mapData[this.explodeTileY + 1][this.explodeTileX + 1] = 30;
                        this.explodeFrame = 0;
                        this.explodeOff = 0;
                        this.tankDying = false;
                    }
                }
                // Four-frame spark on a hard tile. Afterwards any enemy whose column and row equal
                // that cell loses 5 hp and scores 10 if it dies.
                if (this.hitBlocked) {
                    int tx = this.hitTileX * 20;
                    int ty = this.hitTileY * 20;
                    this.canvas.drawRegion(tx - this.mapScrollX, ty - this.mapScrollY, 20, 20, 0,
                            this.blockFrame * 20 + 120, 0, this.effectSprite);
                    this.blockFrame += 1;
                    if (this.blockFrame >= 4) {
                        this.blockFrame = 0;
                        this.hitBlocked = false;
                        if (this.hitTileY < mapData.length && this.hitTileX < mapData[0].length) {
                            for (int i = 0; i < this.enemies.length; i++) {
                                if (this.enemies[i] != null && tx / 20 == this.enemies[i].col && ty / 20 == this.enemies[i].row) {
                                    this.enemies[i].hp -= 5;
                                    if (this.enemies[i].hp <= 0) {
                                        score += 10;
                                        this.enemies[i].hp = 0;
                                        this.enemies[i].alive = false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (this.marking) {
                    int tx = this.markTileX * 20;
                    int ty = this.markTileY * 20;
                    this.canvas.drawRegion(tx - this.mapScrollX + 20 - 14, ty - this.mapScrollY + 20 - 14, 28, 28, 0,
                            this.markFrame * 28, 0, this.effectSprite);
                    this.markFrame += 1;
                    if (this.markFrame >= 4) {
                        this.markFrame = 0;
                        this.marking = false;
                    }
                }
                // The hazard tile is set to 19 on every frame of the burst.
                if (this.clearing) {
                    int tx = this.clearTileX * 20;
                    int ty = this.clearTileY * 20;
                    mapData[this.clearTileY][this.clearTileX] = 19;
                    this.canvas.drawRegion(tx - this.mapScrollX - 4, ty - this.mapScrollY - 4 - this.clearFrame, 28, 28, 0,
                            this.clearFrame * 28, 0, this.effectSprite);
                    this.clearFrame += 1;
                    if (this.clearFrame >= 4) {
                        this.clearFrame = 0;
                        this.clearing = false;
                    }
                }
                // HUD: board overlay, icons, the hit segment pips, lives, score and the shot
                // counter.
                this.graphics.drawImage(this.boardImage, 0, 0, 0);
                this.canvas.drawRegion(2, -48, 16, 16, 0, 0, 0, this.uiSprite);
                this.canvas.drawRegion(20, -47, 5, 6, 0, 46, 0, this.uiSprite);
                this.canvas.drawRegion(140, -47, 10, 14, 0, 35, 0, this.uiSprite);
                this.canvas.drawRegion(155, -42, 5, 6, 0, 46, 0, this.uiSprite);
                // One pip per maxBombs at x = 20 + 6k; pips above bombsLeft get a red fill. For
                // example, a maximum of 3 with 1 left fills pips 2 and 3.
                for (int k = 1; k <= maxBombs; k++) {
                    this.canvas.drawRegion(20 + k * 6, -40, 6, 5, 0, 16, 0, this.uiSprite);
                    this.graphics.setColor(16711680);
                    if (k > bombsLeft) {
                        this.graphics.fillRect(offsetX(20 + k * 6 + 1), 11, 5, 4);
                    }
                }
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(lives);
                this.drawNumber(this.textBuffer.toString(), 26, -47);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(score);
                // The score is roughly centred by moving it 2 px left per digit.
                this.drawNumber(this.textBuffer.toString(), GameCanvas.screenWidth / 2 - (this.textBuffer.length() << 1), -47);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(this.bombCount);
                this.drawNumber(this.textBuffer.toString(), GameCanvas.screenWidth - 12, -44);
                // The red fill grows from the right as armor is lost, 2 px per point: armorHp 6
                // gives an 8 px fill starting at x 36.
                if (this.armored) {
                    this.canvas.drawRegion(25, -34, 20, 4, 0, 49, 48, this.uiSprite);
                    this.graphics.setColor(16711680);
                    this.graphics.fillRect(offsetX(44 - (10 - this.armorHp << 1)), 17, 10 - this.armorHp << 1, 3);
                    // Each gun has its own icon rectangle in uiSprite, centred vertically in a 15
                    // px band by (15 - height) / 2, next to the ammo count.
                    if (this.armoredWeaponType != 0) {
                        int wpX = 0;
                        int wpY = 0;
                        int wpW = 0;
                        int wpH = 0;
                        switch (this.armoredWeaponType) {
                            case 1:
                                wpX = 17;
                                wpY = 18;
                                wpW = 13;
                                wpH = 11;
                                break;
                            case 2:
                                wpX = 52;
                                wpY = 19;
                                wpW = 9;
                                wpH = 10;
                                break;
                            case 3:
                                wpX = 85;
                                wpY = 17;
                                wpW = 7;
                                wpH = 14;
                                break;
                            default:
                                break;
                        }
                        int x = screenWidth - 30 - wpW - 3;
                        int y = screenHeight - 15 + (15 - wpH) / 2 + 50;
                        this.canvas.drawRegion(x, y, wpW, wpH, 0, wpX, wpY, this.uiSprite);
                        this.canvas.drawRegion(screenWidth - 30, screenHeight - 10 + 50, 5, 6, 0, 46, 0, this.uiSprite);
                        this.textBuffer.delete(0, this.textBuffer.length());
                        this.textBuffer.append(this.ammo);
                        this.drawNumber(this.textBuffer.toString(), screenWidth - 20, screenHeight - 10 + 50);
                    }
                } else if (this.weaponType != 0) {
                    // On foot, the same icon and ammo layout shows weaponType instead of
                    // armoredWeaponType.
                    int wpX = 0;
                    int wpY = 0;
                    int wpW = 0;
                    int wpH = 0;
                    switch (this.weaponType) {
                        case 1:
                            wpX = 17;
                            wpY = 18;
                            wpW = 13;
                            wpH = 11;
                            break;
                        case 2:
                            wpX = 52;
                            wpY = 19;
                            wpW = 9;
                            wpH = 10;
                            break;
                        case 3:
                            wpX = 85;
                            wpY = 17;
                            wpW = 7;
                            wpH = 14;
                            break;
                        default:
                            break;
                    }
                    int x = screenWidth - 30 - wpW - 3;
                    int y = screenHeight - 15 + (15 - wpH) / 2 + 50;
                    this.canvas.drawRegion(x, y, wpW, wpH, 0, wpX, wpY, this.uiSprite);
                    this.canvas.drawRegion(screenWidth - 30, screenHeight - 10 + 50, 5, 6, 0, 46, 0, this.uiSprite);
                    this.textBuffer.delete(0, this.textBuffer.length());
                    this.textBuffer.append(this.ammo);
                    this.drawNumber(this.textBuffer.toString(), screenWidth - 20, screenHeight - 10 + 50);
                }
                // The red fill covers the lost share of the 48 px bar: hp × 100 / (50 + 20 ×
                // stage) gives the percentage left, which is then scaled to 48 px. On stage 0 with
                // hp 25 that is 50 %, so 24 px remain and 24 px are filled from the right.
                if (this.bosses[stage].shown) {
                    this.canvas.drawRegion(screenWidth - 75, screenHeight - 18, 16, 16, 0, 0, 32, this.uiSprite);
                    this.canvas.drawRegion(screenWidth - 52, screenHeight - 13, 49, 6, 0, 0, 48, this.uiSprite);
                    this.graphics.setColor(16711680);
                    this.graphics.fillRect(
                            offsetX(screenWidth - 52 + 49 - 1 - (48 - this.bosses[stage].bossHp * 100 / (50 + stage * 20) * 48 / 100)),
                            offsetY(screenHeight - 12),
                            48 - this.bosses[stage].bossHp * 100 / (50 + stage * 20) * 48 / 100, 4);
                }
                this.graphics.setColor(16777215);
                this.graphics.setFont(GameCanvas.font);
                this.graphics.drawString("\u5546\u5e97", 5, 317, 36);
                if (this.gameState != 4) {
                    this.graphics.drawString("\u6682\u505c", 235, 317, 40);
                }
                // Trap animators are drawn after the HUD, so they appear above it.
                for (int k = 0; k < this.trapCount; k++) {
                    if (this.trapPlaces[k] != null) {
                        this.trapPlaces[k].draw();
                    }
                }
                // The ticker moves 1 px left per frame from x 240 and starts over after 700
                // frames.
                this.idleTimer++;
                if (this.idleTimer < 700) {
                    this.graphics.setFont(GameCanvas.font);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString("\u8fc7\u5173\u540e\u53ef\u67e5\u770bQQ\u6e38\u620f\u79ef\u5206\uff0c\u5e76\u514d\u8d39\u4e0a\u4f20\u6700\u9ad8\u79ef\u5206\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff01",
                            240 - this.idleTimer, 295, 36);
                }
                if (this.idleTimer > 700) {
                    this.idleTimer = 0;
                }
                break;
            }
            // Stage clear: for eight frames the stage data is dropped and loadStage runs again on
            // each frame, keeping the gear but refilling the hit segments, while the label is
            // drawn four times in black around a white copy to outline it.
            case 1:
                if (stage < 6) {
                    mapData = null;
                    enemyData = null;
                    this.moveGroupA = null;
                    this.moveGroupB = null;
                    this.moveGroupC = null;
                    this.moveGroupD = null;
                    this.enemies = null;
                    this.props = null;
                    this.trapPlaces = null;
                    this.trapPlaces = new SpriteAnimator[30];
                    this.enemyCount = 0;
                    this.propCount = 0;
                    this.moveDir = 0;
                    this.blastAnim = 0;
                    this.effectOffset = 0;
                    bombsLeft = maxBombs;
                    this.hitActive = false;
                    this.hitFlash = false;
                    this.alive = true;
                    this.trapCount = 0;
                    this.blastAnim = 0;
                    this.blastAnimB = 0;
                    this.blastAnimC = 0;
                    this.blastAnimD = 0;
                    this.blastAnimE = 0;
                    this.blastAnimF = 0;
                    this.blastOffA = 0;
                    this.blastOffB = 0;
                    this.blastOffC = 0;
                    this.blastOffD = 0;
                    this.blastOffE = 0;
                    this.trapNew = true;
                    this.hitTileX = 0;
                    this.hitTileY = 0;
                    this.loadStage(stage);
                    this.graphics.setColor(6047302);
                    this.graphics.fillRect(offsetX(0), 160 - GameCanvas.font.getHeight() - 4, screenWidth, 20);
                    this.graphics.setFont(GameCanvas.font);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.taskDoneLabel, offsetX(centerX - 30),
                            offsetY(centerY - GameCanvas.font.getHeight() - 3), 0);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.taskDoneLabel, offsetX(centerX - 28),
                            offsetY(centerY - GameCanvas.font.getHeight() - 3), 0);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.taskDoneLabel, offsetX(centerX - 29),
                            offsetY(centerY - GameCanvas.font.getHeight() - 4), 0);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.taskDoneLabel, offsetX(centerX - 29),
                            offsetY(centerY - GameCanvas.font.getHeight() - 2), 0);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(this.taskDoneLabel, offsetX(centerX - 29),
                            offsetY(centerY - GameCanvas.font.getHeight() - 3), 0);
                    // After the banner, stages 2 and 4 lead to the unlock offer (state 13) unless
                    // soundPlayer.getCount(3) or getCount(4) is above 0; every other stage goes
                    // straight to the intro wipe.
                    this.phase += 1;
                    if (this.phase == 8) {
                        if (stage == 2) {
                            if (this.soundPlayer.getCount(3) > 0) {
                                this.gameState = 2;
                                this.phase = 0;
                                this.animStep = 0;
                                break;
                            }
                            this.gameState = 13;
                            this.phase = 0;
                            this.animStep = 0;
                            break;
                        }
                        if (stage == 4) {
                            if (this.soundPlayer.getCount(4) > 0) {
                                this.gameState = 2;
                                this.phase = 0;
                                this.animStep = 0;
                                break;
                            }
                            this.gameState = 13;
                            this.phase = 0;
                            this.animStep = 0;
                            break;
                        }
                        this.gameState = 2;
                        this.phase = 0;
                        this.animStep = 0;
                    }
                    break;
                }
                // Past the last stage, the ending screen runs.
                this.gameState = 3;
                break;
            // Intro wipe: black bands every 15 px, (wipeStep + 1) × 3 px tall, cover the map. They
            // stay at 18 px, with the stage title outlined, until phase reaches 15, then shrink by
            // 3 px per frame. When wipeStep reaches -2 the shop opens with attackChosen set.
            case 2:
                this.drawMap();
                this.drawProps();
                for (int k = 0; k < 30; k++) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, k * 15, 240, (this.wipeStep + 1) * 3);
                }
                this.phase += 1;
                if (this.phase >= 15) {
                    this.phase = 15;
                    this.wipeStep -= 1;
                }
                if (this.wipeStep == 5) {
                    this.graphics.setFont(GameCanvas.font);
                    this.graphics.setColor(6047302);
                    this.graphics.fillRect(offsetX(0), offsetY(centerY - GameCanvas.font.getHeight() - 4), screenWidth, 20);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.stageNames[stage], offsetX(15),
                            centerY - GameCanvas.font.getHeight() - 2, 0);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.stageNames[stage], offsetX(13),
                            offsetY(centerY - GameCanvas.font.getHeight() - 2), 0);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.stageNames[stage], offsetX(14),
                            offsetY(centerY - GameCanvas.font.getHeight() - 1), 0);
                    this.graphics.setColor(0);
                    this.graphics.drawString(this.stageNames[stage], offsetX(14),
                            offsetY(centerY - GameCanvas.font.getHeight() - 3), 0);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(this.stageNames[stage], offsetX(14),
                            offsetY(centerY - GameCanvas.font.getHeight() - 2), 0);
                }
                if (this.wipeStep < -1) {
                    this.wipeStep = 5;
                    this.phase = 0;
                    this.gameState = 7;
                    this.attackChosen = true;
                    try {
                        this.shopDescLines = wrapText(this.shopItemDescs[this.shopCursor], screenWidth - 25, GameCanvas.font);
                    } catch (Exception ex) {
                    }
                }
                break;
            // Ending: stage goes back to 0, the win art is drawn, and black bars shrink over 9
            // frames. The ending lines then scroll up 1 px per frame inside a clip starting at y
            // 90, and after 235 frames the scene hands over to the main menu.
            case 3:
                stage = 0;
                for (int i = 0; i < 26; i++) {
                    this.canvas.drawRegion(i << 3, 62, this.labelSprite.width, this.labelSprite.height, 0, 0, 0,
                            this.labelSprite);
                }
                this.canvas.drawRegion(0, 0, this.gameWinSprite.width, this.gameWinSprite.height, 0, 0, 0,
                        this.gameWinSprite);
                for (int i = 0; i < 7; i++) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, offsetY(i * 9), screenWidth, -2 + i * (9 - this.animStep));
                }
                this.animStep++;
                if (this.animStep > 9) {
                    this.animStep = 9;
                    this.graphics.setColor(16777215);
                    this.graphics.setFont(GameCanvas.font);
                    this.graphics.drawString(this.finalVictoryLabel, offsetX(49), offsetY(68), 0);
                    this.graphics.setClip(offsetX(0), offsetY(90), screenWidth, screenHeight - 90);
                    for (int i = 0; i < 6; i++) {
                        this.graphics.setColor(16777215);
                        this.graphics.setFont(GameCanvas.font);
                        this.graphics.drawString(this.endingLines[i], offsetX(10),
                                offsetY(200 - this.phase + i * 18), 0);
                    }
                    this.graphics.setClip(offsetX(0), offsetY(80), screenWidth, screenHeight);
                    this.phase += 1;
                    if (this.phase == 235) {
                        this.phase = 0;
                        this.animStep = 0;
                        this.canvas.mainMenu.resetMenu();
                        this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, true);
                    }
                }
                break;
            // Pause screen over the map; the red rounded rectangle marks the current music choice
            // and moves by toggleShift when music is off.
            case 4:
                this.drawMap();
                this.graphics.setColor(6047302);
                this.graphics.fillRoundRect(64, 92, 114, 124, 10, 10);
                this.graphics.fillRect(0, 300, 240, 20);
                this.canvas.drawRegion(centerX - this.pauseSprite.width / 2, 60, this.pauseSprite.width,
                        this.pauseSprite.height, 0, 0, 0, this.pauseSprite);
                this.graphics.setColor(16711680);
                this.graphics.drawRoundRect(centerX / 2 - 15 + this.toggleGap + (MusicPlayer.musicOn ? 0 : this.toggleShift),
                        offsetY(centerY / 2 + this.toggleRowY - 2), 24, 24, 10, 10);
                this.graphics.setFont(GameCanvas.font);
                this.graphics.setColor(16777215);
                this.graphics.drawString("\u97f3\u4e50\u5f00\u5173", offsetX(centerX / 2 + 10),
                        offsetY(centerY / 2 + 30), 20);
                this.graphics.drawString("\u5f00", offsetX(centerX / 2 + this.toggleGap - this.toggleShift / 2),
                        offsetY(centerY / 2 + this.toggleRowY), 17);
                this.graphics.drawString("\u5173", offsetX(centerX / 2 + this.toggleGap + this.toggleShift / 2),
                        offsetY(centerY / 2 + this.toggleRowY), 17);
                this.graphics.drawString("\u7ee7\u7eed", 2, 302, 0);
                this.graphics.drawString("\u9000\u51fa", 238, 302, 24);
                break;
            // Boss defeat: a white fill and the map alternate each frame while the boss wreck and
            // random bursts are drawn at fallX. updatePlayer still draws the hero, but its gun and
            // walk cycle are skipped in this state.
            case 5:
                if (this.animStep == 0) {
                    this.graphics.setColor(16777215);
                    this.graphics.fillRect(offsetX(0), offsetY(0), screenWidth, screenHeight);
                } else {
                    this.drawMap();
                }
                this.animStep++;
                if (this.animStep > 1) {
                    this.animStep = 0;
                }
                this.updatePlayer();
                this.canvas.drawRegion(this.fallX, 0, 60, 60, 0, 0, 0, this.canvas.playScene.tankSprite);
                this.canvas.drawRegion(this.fallX, 20, 40, 40, 0, 0, 60, this.canvas.playScene.tankSprite);
                this.canvas.drawRegion(this.fallX + 20, 20, 40, 40, 0, 40, 60, this.canvas.playScene.tankSprite);
                // Each stage's boss wreck uses its own source rectangle in tankSprite; stage 5
                // layers two of them.
                switch (stage) {
                    case 0:
                        this.canvas.drawRegion(15 + this.fallX, 5, 35, 61, 0, 145, 47, this.canvas.playScene.tankSprite);
                        break;
                    case 1:
                        this.canvas.drawRegion(15 + this.fallX, 5, 29, 60, 0, 60, 0, this.canvas.playScene.tankSprite);
                        break;
                    case 2:
                        this.canvas.drawRegion(10 + this.fallX, 8, 36, 51, 0, 89, 0, this.canvas.playScene.tankSprite);
                        break;
                    case 3:
                        this.canvas.drawRegion(5 + this.fallX, 11, 47, 47, 0, 125, 0, this.canvas.playScene.tankSprite);
                        break;
                    case 4:
                        this.canvas.drawRegion(2 + this.fallX, 7, 55, 53, 0, 90, 51, this.canvas.playScene.tankSprite);
                        break;
                    case 5:
                        this.canvas.drawRegion(2 + this.fallX, 7, 55, 53, 0, 90, 51, this.canvas.playScene.tankSprite);
                        this.canvas.drawRegion(15 + this.fallX, 0, 35, 61, 0, 145, 47, this.canvas.playScene.tankSprite);
                        break;
                    default:
                        break;
                }
                // hitTileX and hitTileY hold screen coordinates here: x within 40 px of the wreck
                // and a row of 0 or 1, which is multiplied by 20 when drawn.
                this.hitTileX = this.canvas.random(this.fallX, this.fallX + 40);
                this.hitTileY = this.canvas.random(0, 1);
                this.canvas.drawRegion(this.hitTileX, this.hitTileY * 20, 30 + this.blastAnim * 5, 32, 0,
                        this.effectOffset, 28, this.effectSprite);
                this.effectOffset += 30 + this.blastAnim * 5;
                this.blastAnim++;
                this.phase++;
                if (this.blastAnim >= 4) {
                    this.blastAnim = 0;
                    this.effectOffset = 0;
                }
                // After 20 frames the stage advances, and the score board shows the gain since
                // lastScoreMark (for example 1500 - 800 = 700). Play continues with stage clear,
                // or with the ending after stage 5.
                if (this.phase == 20) {
                    this.phase = 0;
                    this.blastAnim = 0;
                    if (++stage < 6) {
                        this.gameState = 1;
                        this.canvas.scoreBoard.setBackScreen(this.canvas);
                        this.canvas.scoreBoard.showLevelResult(stage - 1, score - this.lastScoreMark);
                        this.lastScoreMark = score;
                        break;
                    }
                    this.canvas.scoreBoard.setBackScreen(this.canvas);
                    this.canvas.scoreBoard.showLevelResult(stage - 1, score - this.lastScoreMark);
                    this.lastScoreMark = score;
                    this.gameState = 3;
                }
                break;
            // Continue-stage prompt with the outlined text and the two soft labels; handleTap's
            // case 6 acts on the answer.
            case 6:
                this.graphics.setColor(6047302);
                this.graphics.fillRect(0, centerY - GameCanvas.font.getHeight() - 4, screenWidth, 24);
                this.graphics.fillRect(0, screenHeight - GameCanvas.font.getHeight() - 2,
                        screenWidth, GameCanvas.font.getHeight() + 2);
                this.graphics.setFont(GameCanvas.font);
                this.graphics.setColor(0);
                this.graphics.drawString(this.continuePrompt, centerX - 37, centerY - GameCanvas.font.getHeight(), 0);
                this.graphics.setColor(0);
                this.graphics.drawString(this.continuePrompt, centerX - 35, centerY - GameCanvas.font.getHeight(), 0);
                this.graphics.setColor(0);
                this.graphics.drawString(this.continuePrompt, centerX - 36, centerY - GameCanvas.font.getHeight() + 1, 0);
                this.graphics.setColor(0);
                this.graphics.drawString(this.continuePrompt, centerX - 36, centerY - GameCanvas.font.getHeight() - 1, 0);
                this.graphics.setColor(16777215);
                this.graphics.drawString(this.continuePrompt, centerX - 36, centerY - GameCanvas.font.getHeight(), 0);
                this.graphics.drawString("\u662f", 4, screenHeight - GameCanvas.font.getHeight(), 0);
                this.graphics.drawString("\u5426", 155, screenHeight - GameCanvas.font.getHeight(), 0);
                break;
            case 7:
                this.drawShop();
                break;
            // Confirm box over the shop, naming the selected entry.
            case 8:
                this.drawShop();
                this.graphics.setColor(16777215);
                this.graphics.fillRect(offsetX(0), offsetY(centerY - 40), screenWidth, 80);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(offsetX(2), offsetY(centerY - 38), screenWidth - 4, 76);
                this.graphics.setColor(16777215);
                this.graphics.drawString("\u662f\u5426\u786e\u5b9a\u4ed8\u8d39\u8d2d\u4e70", 120, 124, 17);
                this.graphics.drawString(this.shopItemNames[this.shopCursor], 120, 150, 17);
                this.graphics.drawString("\u662f", offsetX(4), offsetY(centerY + 36), 36);
                this.graphics.drawString("\u5426", offsetX(screenWidth - 4), offsetY(centerY + 36), 40);
                break;
            case 9:
                this.drawShop();
                this.graphics.setColor(16777215);
                this.graphics.fillRect(offsetX(0), offsetY(centerY - 30), screenWidth, 60);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(offsetX(2), offsetY(centerY - 28), screenWidth - 4, 56);
                this.graphics.setColor(16777215);
                this.graphics.drawString(this.message, 120, 150, 17);
                break;
            // Continue offer. With hasSaved set it shows the four-line revive request text with a
            // taller layout; otherwise it shows the shorter free continue prompt.
            case 10:
                this.graphics.setColor(0);
                this.graphics.fillRect(offsetX(0), offsetY(0), screenWidth, screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(offsetX(0), offsetY(centerY - 40 - 52 + 20), screenWidth, 132);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(offsetX(2), offsetY(centerY - 38 - 52 + 20), screenWidth - 4, 128);
                this.graphics.setColor(16777215);
                this.graphics.setFont(GameCanvas.font);
                if (this.hasSaved) {
                    this.graphics.drawString("\u83b7\u5f972\u6b21\u539f\u5730\u590d\u6d3b\u673a\u4f1a", offsetX(centerX),
                            offsetY(centerY - 36 - 52 + 20), 17);
                    this.graphics.drawString("\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c", offsetX(centerX),
                            offsetY(centerY - 10 - 52 + 20), 17);
                    this.graphics.drawString("\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c", offsetX(centerX),
                            offsetY(centerY - 10 - 26 + 20), 17);
                    this.graphics.drawString("2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)", offsetX(centerX),
                            offsetY(centerY - 10 + 20), 17);
                    this.graphics.drawString("\u662f", offsetX(4), offsetY(centerY + 36 + 20), 36);
                    this.graphics.drawString("\u5426", offsetX(screenWidth - 4), offsetY(centerY + 36 + 20), 40);
                    break;
                }
                this.graphics.drawString("\u62e5\u67091\u6b21\u539f\u5730\u590d\u6d3b\u673a\u4f1a", 120, 124, 17);
                this.graphics.drawString("\u662f\u5426\u7ee7\u7eed", 120, 150, 17);
                this.graphics.drawString("\u662f", offsetX(4), offsetY(centerY + 36), 36);
                this.graphics.drawString("\u5426", offsetX(screenWidth - 4), offsetY(centerY + 36), 40);
                break;
            case 11:
                this.graphics.setFont(GameCanvas.font);
                this.graphics.setColor(0);
                this.graphics.fillRect(offsetX(0), offsetY(0), screenWidth, screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(offsetX(0), offsetY(centerY - 30), screenWidth, 60);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(offsetX(2), offsetY(centerY - 28), screenWidth - 4, 56);
                this.graphics.setColor(16777215);
                this.graphics.drawString(this.resultMessage, 120, 150, 17);
                break;
            // Waiting box. handleTap ignores keys here, so only onPaymentResult ends it.
            case 12:
                this.graphics.setFont(GameCanvas.font);
                this.graphics.setColor(0);
                this.graphics.fillRect(offsetX(0), offsetY(0), screenWidth, screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(offsetX(0), offsetY(centerY - 30), screenWidth, 60);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(offsetX(2), offsetY(centerY - 28), screenWidth - 4, 56);
                this.graphics.setColor(16777215);
                this.graphics.drawString("\u6b63\u5728\u8fde\u63a5\uff0c\u8bf7\u7a0d\u7b49...", 120, 150, 17);
                break;
            // Unlock offer; the first line depends on whether the current stage is 2 or 4, and it
            // stays empty for any other stage.
            case 13: {
                this.graphics.setColor(0);
                this.graphics.fillRect(offsetX(0), offsetY(0), screenWidth, screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(offsetX(0), offsetY(centerY - 40 - 52 + 20), screenWidth, 132);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(offsetX(2), offsetY(centerY - 38 - 52 + 20), screenWidth - 4, 128);
                this.graphics.setColor(16777215);
                this.graphics.setFont(GameCanvas.font);
                String desc = "";
                if (stage == 2) {
                    desc = "\u6c38\u4e45\u5f00\u542f2\u4e2a\u65b0\u7684\u5173\u5361";
                } else if (stage == 4) {
                    desc = "\u6c38\u4e45\u5f00\u542f\u5168\u90e8\u5173\u5361";
                }
                this.graphics.drawString(desc, offsetX(centerX), offsetY(centerY - 36 - 52 + 20), 17);
                this.graphics.drawString("\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c", offsetX(centerX),
                        offsetY(centerY - 10 - 52 + 20), 17);
                this.graphics.drawString("\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c", offsetX(centerX),
                        offsetY(centerY - 10 - 26 + 20), 17);
                this.graphics.drawString("2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)", offsetX(centerX),
                        offsetY(centerY - 10 + 20), 17);
                this.graphics.drawString("\u662f", offsetX(4), offsetY(centerY + 36 + 20), 36);
                this.graphics.drawString("\u5426", offsetX(screenWidth - 4), offsetY(centerY + 36 + 20), 40);
                break;
            }
            case 14:
                this.graphics.setFont(GameCanvas.font);
                this.graphics.setColor(0);
                this.graphics.fillRect(offsetX(0), offsetY(0), screenWidth, screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(offsetX(0), offsetY(centerY - 30), screenWidth, 60);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(offsetX(2), offsetY(centerY - 28), screenWidth - 4, 56);
                this.graphics.setColor(16777215);
                this.graphics.drawString(this.message, 120, 150, 17);
                break;
            default:
                break;
        }
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the shop frame, a three-row window of entry names starting at shopScrollTop with a red
     * box around the cursor, the scrolling description of the selected entry, and arrows when more
     * entries lie above or below. The right soft label depends on attackChosen.
     */
    private void drawShop() {
        this.graphics.setColor(0);
        this.graphics.fillRect(offsetX(0), offsetY(0), screenWidth, screenHeight);
        this.graphics.setFont(GameCanvas.font);
        this.graphics.setColor(16777215);
        this.graphics.drawString("\u9053 \u5177 \u5546 \u57ce", 120, offsetY(10), 17);
        this.graphics.drawRect(offsetX(5), offsetY(5), screenWidth - 10, screenHeight - 25);
        this.graphics.drawLine(offsetX(5), offsetY(headerBottom), offsetX(screenWidth - 5), offsetY(headerBottom));
        this.graphics.drawLine(offsetX(5), offsetY(listBottom), offsetX(screenWidth - 5), offsetY(listBottom));

        for (int k = this.shopScrollTop; k < this.shopScrollTop + 3; k++) {
            if (k == this.shopCursor) {
                this.graphics.setColor(16711680);
                this.graphics.drawRect(offsetX(25),
                        offsetY(listTop + (rowHeight + 3) * (k - this.shopScrollTop)),
                        this.itemWidth, rowHeight);
                // Entries 0 and 1 are drawn in their own colour, the others in white.
                if (k < 2) {
                    this.graphics.setColor(16711935);
                } else {
                    this.graphics.setColor(16777215);
                }
                this.graphics.drawString(this.shopItemNames[k], offsetX(29),
                        offsetY(listTop + (rowHeight + 3) * (k - this.shopScrollTop) + 2), 0);
            } else {
                if (k < 2) {
                    this.graphics.setColor(16711935);
                } else {
                    this.graphics.setColor(16777215);
                }
                this.graphics.drawString(this.shopItemNames[k], offsetX(29),
                        offsetY(listTop + (rowHeight + 3) * (k - this.shopScrollTop) + 2), 0);
            }
        }

        // The description is clipped to a 45 px band under the list, and the previous clip is
        // restored afterwards so later drawing is unaffected.
        this.graphics.setColor(16777215);
        int cx = this.graphics.getClipX();
        int cy = this.graphics.getClipY();
        int cw = this.graphics.getClipWidth();
        int ch = this.graphics.getClipHeight();
        this.graphics.setClip(offsetX(5), offsetY(listBottom + 5), screenWidth - 10, 45);
        // scrollFrame and scrollOffset advance once per drawn line rather than once per frame, so
        // longer descriptions start moving sooner and scroll faster. After 30 counts the text
        // moves up half a pixel per count and wraps to -100 once it passes rowHeight × lines × 3.
        for (int k = 0; k < this.shopDescLines.size(); k++) {
            this.graphics.drawString((String) this.shopDescLines.elementAt(k), offsetX(18),
                    offsetY(listBottom + (rowHeight - 3) * k + 2) - this.scrollOffset / 2, 0);
            this.scrollFrame++;
            if (this.scrollFrame > 30) {
                this.scrollOffset++;
            }
            if (this.scrollOffset > rowHeight * this.shopDescLines.size() * 3) {
                this.scrollOffset = -100;
            }
        }
        this.graphics.setClip(cx, cy, cw, ch);

        // Arrows are small triangles of five lines; the top one appears when shopScrollTop is
        // above 0, the bottom one while entries remain below the window.
        if (this.shopScrollTop > 0) {
            for (int k = 0; k < 5; k++) {
                this.graphics.drawLine(120 - k, offsetY(headerBottom + 4 + k), k + 120, offsetY(headerBottom + 4 + k));
            }
        }
        if (this.shopScrollTop + 3 < this.shopItemNames.length) {
            for (int k = 0; k < 5; k++) {
                this.graphics.drawLine(120 - k, offsetY(listBottom - 4 - k), k + 120, offsetY(listBottom - 4 - k));
            }
        }
        this.graphics.drawString("\u8d2d\u4e70", offsetX(1), offsetY(screenHeight - 1), 36);
        if (this.attackChosen) {
            this.graphics.drawString("\u51fa\u53d1", offsetX(screenWidth - 1), offsetY(screenHeight - 1), 40);
            return;
        }
        this.graphics.drawString("\u9000\u51fa", offsetX(screenWidth - 1), offsetY(screenHeight - 1), 40);
    }

    /**
     * Puts the hero, camera and boss of the given stage at their start values, loads the tile and
     * actor grids, then builds the enemies and props and assigns their move modes. Gear is left
     * alone, so callers reset it first when they need to.
     */
    private void loadStage(int stageIndex) {
        this.heroX = startTable[stageIndex][0];
        this.heroY = startTable[stageIndex][1];
        this.mapScrollX = startTable[stageIndex][2];
        this.mapScrollY = startTable[stageIndex][3];
        this.heroTileX = this.heroX / 20;
        this.heroTileY = this.heroY / 20;
        // Clears the held keys so a direction pressed on the previous screen does not move the
        // hero.
        this.canvas.resetKeys();
        // The hero starts facing up (row 2 = {0, 0, -1}), and a tank starts with its up rows.
        heroFrames[2][0] = 0;
        heroFrames[2][1] = 0;
        heroFrames[2][2] = -1;
        if (this.armored) {
            tankBodyFrames[2][0] = 120;
            tankBodyFrames[2][1] = 20;
            tankBodyFrames[2][2] = 0;
            tankGunnerFrames[2][0] = 20;
            tankGunnerFrames[2][1] = 20;
            tankGunnerFrames[2][2] = 0;
        }
        // The boss starts hidden and not living, with hp 50 + 20 × stage (150 on stage 5), speed
        // and delay from Actor.bossParams, and cleared timers.
        this.bosses[stageIndex].shown = false;
        this.bosses[stageIndex].living = false;
        this.bosses[stageIndex].hurt = false;
        this.bosses[stageIndex].bossHp = 50 + stageIndex * 20;
        this.bosses[stageIndex].hurtTimer = 0;
        this.bosses[stageIndex].speed = Actor.bossParams[stageIndex][0];
        this.bosses[stageIndex].delay = Actor.bossParams[stageIndex][2];
        this.bosses[stageIndex].attackTimer = 0;
        this.bosses[stageIndex].moveTimer = 0;
        mapData = this.loadMapData(stageIndex);
        enemyData = this.loadEnemyData(stageIndex);
        // mapWidth and mapHeight come from the loaded grid; the movement, camera and blast clamps
        // all depend on them.
        mapHeight = mapData.length;
        mapWidth = mapData[0].length;
        DataInputStream dis;
        byte len;
        try {
            // /enemy_move<stage>.dat holds four groups, each a length byte followed by that many
            // enemy indexes; a length of 0 leaves the group null. An IOException is printed and
            // the groups read so far are kept.
            InputStream is = getClass().getResourceAsStream(
                    new StringBuffer().append("/enemy_move").append(stageIndex).append(".dat").toString());
            dis = new DataInputStream(is);
            if ((len = dis.readByte()) != 0) {
                this.moveGroupA = new byte[len];
                for (byte j = 0; j < len; j++) {
                    this.moveGroupA[j] = dis.readByte();
                }
            }
            if ((len = dis.readByte()) != 0) {
                this.moveGroupB = new byte[len];
                for (byte j = 0; j < len; j++) {
                    this.moveGroupB[j] = dis.readByte();
                }
            }
            if ((len = dis.readByte()) != 0) {
                this.moveGroupC = new byte[len];
                for (byte j = 0; j < len; j++) {
                    this.moveGroupC[j] = dis.readByte();
                }
            }
            if ((len = dis.readByte()) != 0) {
                this.moveGroupD = new byte[len];
                for (byte j = 0; j < len; j++) {
                    this.moveGroupD[j] = dis.readByte();
                }
            }
            dis.close();
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
        // Room for 150 enemies and 100 props per stage.
        this.enemies = new Actor[150];
        this.props = new Actor[100];
        try {
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    // Ids 65, 69, 73, 77, 81 and 85 to 92 become enemies; among the other ids, 93
                    // to 99 and 103 to 105 become props and the rest are ignored.
                    if (enemyData[i][j] != 65 && enemyData[i][j] != 69
                            && enemyData[i][j] != 73
                            && enemyData[i][j] != 77
                            && enemyData[i][j] != 81
                            && (enemyData[i][j] < 85 || enemyData[i][j] > 92)) {
                        if ((enemyData[i][j] >= 93 && enemyData[i][j] <= 99)
                                || (enemyData[i][j] >= 103 && enemyData[i][j] <= 105)) {
                            this.props[this.propCount] = new Actor(this.canvas);
                            this.props[this.propCount].init(i, j, enemyData[i][j]);
                            this.propCount += 1;
                        }
                    } else {
                        this.enemies[this.enemyCount] = new Actor(this.canvas);
                        // Ids 65, 73 and 77 become types 118, 122 and 130, with 77 mirrored; other
                        // enemy ids keep their id as type.
                        if (enemyData[i][j] == 65) {
                            this.enemies[this.enemyCount].init(i, j, 118);
                        } else if (enemyData[i][j] == 73) {
                            this.enemies[this.enemyCount].init(i, j, 122);
                            this.enemies[this.enemyCount].mirrored = false;
                            this.enemies[this.enemyCount].rotated = false;
                        } else if (enemyData[i][j] == 77) {
                            this.enemies[this.enemyCount].init(i, j, 130);
                            this.enemies[this.enemyCount].mirrored = true;
                            this.enemies[this.enemyCount].rotated = false;
                        } else {
                            this.enemies[this.enemyCount].init(i, j, enemyData[i][j]);
                        }
                        this.enemies[this.enemyCount].frame = 0;
                        this.enemies[this.enemyCount].mobile = true;
                        // Starting hp: 15 for 69, 73 and 77, 10 for 65 and 81, and 1 for 85 to 92,
                        // so a single 5-point blast destroys the small ones.
                        if (enemyData[i][j] == 69
                                || enemyData[i][j] == 73
                                || enemyData[i][j] == 77) {
                            this.enemies[this.enemyCount].hp = 15;
                        } else if (enemyData[i][j] == 65
                                || enemyData[i][j] == 81) {
                            this.enemies[this.enemyCount].hp = 10;
                        } else {
                            this.enemies[this.enemyCount].hp = 1;
                        }
                        this.enemyCount += 1;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loaddata").append(ex.toString()).toString());
        }
        // Each enemy index listed in a group gets that group's mode. An index listed in several
        // groups keeps the last group's mode, and group D also makes the enemy immobile.
        for (int k = 0; k < this.enemyCount; k++) {
            if (this.moveGroupA != null) {
                for (int i = 0; i < this.moveGroupA.length; i++) {
                    if (k == this.moveGroupA[i]) {
                        this.enemies[k].setMoveMode(1);
                    }
                }
            }
            if (this.moveGroupB != null) {
                for (int i = 0; i < this.moveGroupB.length; i++) {
                    if (k == this.moveGroupB[i]) {
                        this.enemies[k].setMoveMode(2);
                    }
                }
            }
            if (this.moveGroupC != null) {
                for (int i = 0; i < this.moveGroupC.length; i++) {
                    if (k == this.moveGroupC[i]) {
                        this.enemies[k].setMoveMode(3);
                    }
                }
            }
            if (this.moveGroupD != null) {
                for (int i = 0; i < this.moveGroupD.length; i++) {
                    if (k == this.moveGroupD[i]) {
                        this.enemies[k].setMoveMode(4);
                        this.enemies[k].mobile = false;
                    }
                }
            }
        }
    }

    /**
     * Draws the hero or the tank and runs the gun for this frame. It works out the facing from
     * moveDX and moveDY, picks the sprite cell, handles the hit flash and the death animation,
     * fires through projectiles[0], and advances the walk cycle.
     */
    private void updatePlayer() {
        if (this.prevX == this.heroX && this.prevY == this.heroY) {
            this.moved = false;
        } else {
            this.moved = true;
        }
        // The hero is drawn at its screen position, clamped so the 20 px sprite stays on screen.
        int drawX = Math.min(screenWidth - 20, Math.max(0, this.heroX - this.mapScrollX));
        int drawY = Math.min(screenHeight - 20, Math.max(0, this.heroY - this.mapScrollY));
        // dirIndex = 2 × dx + dy gives -2 for left, -1 up, 0 idle, 1 down and 2 right; adding 2
        // selects the row in the frame tables.
        this.dirIndex = 2 * this.moveDX + this.moveDY;
        if (this.dirIndex != 0) {
            this.lastDir = this.dirIndex;
        }
        // Each walk frame moves the source x by 20 px, so the two walk frames sit side by side in
        // the sheet.
        this.frameIndex = heroFrames[this.dirIndex + 2][0] + this.walkFrame * 20;
        this.frameBase = 0;
        // Copying the direction's row into row 2 keeps the facing while idle, and handleTap reads
        // it to aim shots.
        heroFrames[2][0] = heroFrames[this.dirIndex + 2][0];
        heroFrames[2][1] = heroFrames[this.dirIndex + 2][1];
        heroFrames[2][2] = heroFrames[this.dirIndex + 2][2];

        if (this.armored) {
            int bodyOffsetX = 0;
            int bodyOffsetY = 0;
            // The 40 px tank body is shifted by a per-transform offset so that it lines up with
            // the 20 px gunner.
            switch (tankBodyFrames[this.dirIndex + 2][2]) {
                case 0:
                    bodyOffsetX = 8;
                    bodyOffsetY = 10;
                    break;
                case 90:
                    bodyOffsetX = 13;
                    bodyOffsetY = 9;
                    break;
                case 270:
                    bodyOffsetX = 6;
                    bodyOffsetY = 8;
                    break;
                case 16384:
                    bodyOffsetX = 7;
                    bodyOffsetY = 7;
                    break;
                default:
                    break;
            }
            this.canvas.drawRegion(drawX - bodyOffsetX, drawY - bodyOffsetY, 40, 40,
                    tankBodyFrames[this.dirIndex + 2][2],
                    tankBodyFrames[this.dirIndex + 2][0],
                    tankBodyFrames[this.dirIndex + 2][1],
                    this.uiSprite);
            this.canvas.drawRegion(drawX, drawY, 20, 20,
                    tankGunnerFrames[this.dirIndex + 2][2],
                    tankGunnerFrames[this.dirIndex + 2][0],
                    tankGunnerFrames[this.dirIndex + 2][1],
                    this.soldierSprite);
            tankBodyFrames[2][0] = tankBodyFrames[this.dirIndex + 2][0];
            tankBodyFrames[2][1] = tankBodyFrames[this.dirIndex + 2][1];
            tankBodyFrames[2][2] = tankBodyFrames[this.dirIndex + 2][2];
            tankGunnerFrames[2][0] = tankGunnerFrames[this.dirIndex + 2][0];
            tankGunnerFrames[2][1] = tankGunnerFrames[this.dirIndex + 2][1];
            tankGunnerFrames[2][2] = tankGunnerFrames[this.dirIndex + 2][2];
        } else if (!this.hitFlash && this.alive) {
            // On foot and unhurt, the hero is drawn normally. While a shown boss is hurt, the hero
            // is drawn only when hurtTimer / 2 is 0, that is at hurtTimer 0 or 1.
            if (stage < 6) {
                if (this.bosses[stage].shown) {
                    if (this.bosses[stage].hurt) {
                        if (this.bosses[stage].hurtTimer / 2 == 0) {
                            this.canvas.drawRegion(drawX, drawY, 20, 20, heroFrames[this.dirIndex + 2][1],
                                    this.frameIndex, 0, this.soldierSprite);
                        }
                    } else {
                        this.canvas.drawRegion(drawX, drawY, 20, 20, heroFrames[this.dirIndex + 2][1],
                                this.frameIndex, 0, this.soldierSprite);
                    }
                } else {
                    this.canvas.drawRegion(drawX, drawY, 20, 20, heroFrames[this.dirIndex + 2][1],
                            this.frameIndex, 0, this.soldierSprite);
                }
            }
        } else if (this.hitFlash && this.alive) {
            // During the hit flash the hero is drawn every third frame, and the flash ends when
            // hitTimer reaches 21.
            this.hitTimer++;
            if (this.hitTimer % 3 == 0) {
                this.canvas.drawRegion(drawX, drawY, 20, 20, heroFrames[this.dirIndex + 2][1],
                        this.frameIndex, 0, this.soldierSprite);
            }
            if (this.hitTimer == 21) {
                this.hitFlash = false;
                this.hitTimer = 0;
            }
        } else {
            // Death: frames 1 to 9 draw the fall sequence, the last ones 3 px lower. On frame 10
            // the hero is alive again and continues with the flash until hitTimer reaches 21.
            this.blinkTimer++;
            if (this.blinkTimer < 10) {
                switch (this.blinkTimer) {
                    case 1:
                    case 2:
                        this.canvas.drawRegion(drawX, drawY, 20, 20, 0, 60, 20, this.soldierSprite);
                        break;
                    case 3:
                    case 4:
                        this.canvas.drawRegion(drawX, drawY, 20, 40, 90, 20, 0, this.soldierSprite);
                        break;
                    default:
                        this.canvas.drawRegion(drawX, drawY + 3, 20, 40, 90, 20, 0, this.soldierSprite);
                        break;
                }
            } else {
                this.alive = true;
                this.blinkTimer = 0;
                this.hitTimer++;
                if (this.hitTimer % 3 == 0) {
                    this.canvas.drawRegion(drawX, drawY, 20, 20, heroFrames[this.dirIndex + 2][1],
                            this.frameIndex, 0, this.soldierSprite);
                }
                if (this.hitTimer == 21) {
                    this.hitFlash = false;
                    this.hitTimer = 0;
                    this.blinkTimer = 0;
                    this.alive = true;
                }
            }
        }

        // On foot and not ceasing fire, projectiles[0].update runs with the current gun, and each
        // true result spends one round. In the tank the slot always runs with weapon 3 and spends
        // no ammo.
        if (this.gameState != 5 && this.alive) {
            if (!this.armored) {
                if (!this.ceaseFire) {
                    if (this.projectiles[0].update(this.heroX, this.heroY, this.mapScrollX, this.mapScrollY, this.weaponType)) {
                        // ammo-- <= 0: with 1 round left, a true result leaves 0 and keeps the
                        // gun; the next true result finds 0, and the gun drops to 0.
                        if (this.weaponType != 0 && this.ammo-- <= 0) {
                            this.ammo = 0;
                            this.weaponType = 0;
                        }
                        // A pending request turns ceaseFire on right after the next true result;
                        // the following request turns it off again without waiting.
                        if (this.fireRequested) {
                            this.ceaseFire = true;
                            this.fireRequested = false;
                        }
                    }
                } else if (this.fireRequested) {
                    this.ceaseFire = false;
                    this.fireRequested = false;
                }
            } else {
                this.projectiles[0].update(this.heroX, this.heroY, this.mapScrollX, this.mapScrollY, 3);
            }
        }

        // The walk frame alternates between 0 and 1 on each frame in which the hero's position
        // changed.
        if (this.moved && this.gameState != 5) {
            this.walkFrame++;
            if (this.walkFrame == 2) {
                this.walkFrame = 0;
            }
        }
    }

    // Draws a number of up to five digits with the sprite font.
    private void drawNumber(String num, int x, int y) {
        // Splits the value into five decimal digits. Leading zeros are skipped, zeros after the
        // first non-zero digit are drawn, and the units digit is drawn in every case. Each glyph
        // is 6 × 8 px at source x 52 + 6 × digit, so 1005 draws 1, 0, 0, 5 and 7 draws only 7.
        int value = Integer.valueOf(num).intValue();
        int digitCount = 0;
        int d4 = value / 10000;
        int d3 = (value - d4 * 10000) / 1000;
        int d2 = (value - d4 * 10000 - d3 * 1000) / 100;
        int d1 = (value - d4 * 10000 - d3 * 1000 - d2 * 100) / 10;
        int d0 = value - d4 * 10000 - d3 * 1000 - d2 * 100 - d1 * 10;
        if (d4 != 0) {
            this.canvas.drawRegion(x, y, 6, 8, 0, 52 + d4 * 6, 0, this.uiSprite);
            digitCount += 1;
        }
        if (d3 == 0 && d4 != 0 || d3 != 0) {
            this.canvas.drawRegion(x + digitCount * 6, y, 6, 8, 0, 52 + d3 * 6, 0, this.uiSprite);
            digitCount += 1;
        }
        if (d2 == 0 && d3 != 0 || d2 == 0 && d4 != 0 || d2 != 0) {
            this.canvas.drawRegion(x + digitCount * 6, y, 6, 8, 0, 52 + d2 * 6, 0, this.uiSprite);
            digitCount += 1;
        }
        if (d1 == 0 && d2 != 0 || d1 != 0 || d1 == 0 && d3 != 0 || d1 == 0 && d4 != 0) {
            this.canvas.drawRegion(x + digitCount * 6, y, 6, 8, 0, 52 + d1 * 6, 0, this.uiSprite);
            digitCount += 1;
        }
        if (d0 >= 0) {
            this.canvas.drawRegion(x + digitCount * 6, y, 6, 8, 0, 52 + d0 * 6, 0, this.uiSprite);
        }
    }

    /**
     * Draws the tile grid visible at the camera, offset by the sub-tile remainder of mapScrollX
     * and mapScrollY, and then the board overlay on top.
     */
    private void drawMap() {
        this.firstRow = this.mapScrollY / 20;
        this.firstCol = this.mapScrollX / 20;
        // Once mapScrollX reaches 160 (340 on stage 3), one column fewer is drawn. Once mapScrollY
        // reaches 1780 (1280 on stage 3, 980 on stage 5), one row fewer is drawn.
        if (stage != 3 && stage != 5) {
            if (this.mapScrollX >= 160) {
                this.visibleCols = 9;
            } else {
                this.visibleCols = 10;
            }
            if (this.mapScrollY >= 1780) {
                this.visibleRows = 11;
            } else {
                this.visibleRows = 12;
            }
        } else if (stage == 3) {
            if (this.mapScrollX >= 340) {
                this.visibleCols = 9;
            } else {
                this.visibleCols = 10;
            }
            if (this.mapScrollY >= 1280) {
                this.visibleRows = 11;
            } else {
                this.visibleRows = 12;
            }
        } else {
            if (this.mapScrollX >= 160) {
                this.visibleCols = 9;
            } else {
                this.visibleCols = 10;
            }
            if (this.mapScrollY >= 980) {
                this.visibleRows = 11;
            } else {
                this.visibleRows = 12;
            }
        }
        // The offsets are the negative sub-tile remainder: mapScrollX 164 gives -4, so the first
        // column starts 4 px off screen.
        this.offsetYPx = 0 - this.mapScrollY % 20;
        this.offsetXPx = 0 - this.mapScrollX % 20;
        int drawX = 0;
        int drawY = 0;
        try {
            for (int row = this.firstRow; row < this.firstRow + this.visibleRows; row++) {
                for (int col = this.firstCol; col < this.firstCol + this.visibleCols; col++) {
                    // Each tile's transform and frame come from its id. Tile ids index both tables
                    // directly, so every id in the map must be below their length.
                    this.tileRot = tileRotation[mapData[row][col]];
                    switch (this.tileRot) {
                        case 0:
                        case 180:
                        case 8192:
                        case 16384:
                            this.srcX = tileFrameIndex[mapData[row][col]] % 6 * 20;
                            this.srcY = tileFrameIndex[mapData[row][col]] / 6 * 20;
                            break;
                        case 90:
                        case 270:
                            this.srcX = tileFrameIndex[mapData[row][col]] % 8 * 20;
                            this.srcY = tileFrameIndex[mapData[row][col]] / 8 * 20;
                            break;
                        default:
                            break;
                    }
                    this.canvas.drawRegion(this.offsetXPx + drawX, this.offsetYPx + drawY, 20, 20, this.tileRot,
                            this.srcX, this.srcY, this.mapSprite);
                    drawX += 20;
                }
                drawY += 20;
                drawX = 0;
            }
        } catch (Exception ex) {
            // An index past the grid ends the tile loop for this frame, and the message is
            // printed.
            System.out.println(new StringBuffer().append("DrawMap : ").append(ex.toString()).toString());
        }
        this.graphics.drawImage(this.boardImage, 0, 0, 0);
    }

    /**
     * Props are culled only on the left and top sides, with a 40 px margin; slots that are null
     * are skipped.
     */
    private void drawProps() {
        for (int k = 0; k < this.props.length; k++) {
            if (this.props[k] != null
                    && this.props[k].col * 20 > this.mapScrollX - 40
                    && this.props[k].row * 20 > this.mapScrollY - 40) {
                this.props[k].drawProp(this.mapScrollX, this.mapScrollY);
            }
        }
    }

    /**
     * /map.dat starts with an int count and count 8-byte offsets, each measured from the end of
     * that table. A block holds int rows, int cols and then rows × cols tile bytes. With count 6
     * and index 2, the reader skips 16 bytes, reads the offset, skips 24 bytes to the end of the
     * table, and then skips the offset. Any exception returns null.
     */
    private byte[][] loadMapData(int index) {
        try {
            InputStream istrm = getClass().getResourceAsStream("/map.dat");
            DataInputStream distrm = new DataInputStream(istrm);
            int count = distrm.readInt();
            distrm.skipBytes(index << 3);
            long skipSize = distrm.readLong();
            distrm.skipBytes(count - 1 - index << 3);
            distrm.skipBytes((int) skipSize);
            int rows = distrm.readInt();
            int cols = distrm.readInt();
            byte[][] data = new byte[rows][cols];
            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < cols; k++) {
                    data[j][k] = distrm.readByte();
                }
            }
            distrm.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * /enemy.dat has the same layout as /map.dat and is read the same way.
     */
    private byte[][] loadEnemyData(int index) {
        try {
            InputStream istrm = getClass().getResourceAsStream("/enemy.dat");
            DataInputStream distrm = new DataInputStream(istrm);
            int count = distrm.readInt();
            distrm.skipBytes(index << 3);
            long skipSize = distrm.readLong();
            distrm.skipBytes(count - 1 - index << 3);
            distrm.skipBytes((int) skipSize);
            int rows = distrm.readInt();
            int cols = distrm.readInt();
            byte[][] data = new byte[rows][cols];
            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < cols; k++) {
                    data[j][k] = distrm.readByte();
                }
            }
            distrm.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    // Result callback for purchase, revive and unlock requests.
    public final void onPaymentResult(int code, int lastActionResult) {
        // code identifies the request sent with soundPlayer.send. For lastActionResult 0 the
        // effect is applied and saved; for 1 only a message is shown; any other value leaves the
        // state unchanged. Codes 0 and 2 finish shop entries (split by the same index list as
        // handleTap), code 1 finishes the revive, and codes 3 and 4 finish the stage unlocks.
        if (code == 0) {
            if (lastActionResult == 0) {
                switch (this.shopCursor) {
                    case 2:
                    case 4:
                    case 6:
                        if (!this.armored) {
                            // Entries 2, 4 and 6 add 40 rounds to the held gun, up to 999 (980
                            // becomes 999), or switch to the gun with 40 rounds. In the tank,
                            // armoredWeaponType is used instead.
                            if (this.weaponType == this.shopCursor / 2) {
                                this.ammo += 40;
                                if (this.ammo > 999) {
                                    this.ammo = 999;
                                }
                                break;
                            }
                            this.weaponType = this.shopCursor / 2;
                            this.ammo = 40;
                            break;
                        }
                        if (this.armoredWeaponType == this.shopCursor / 2) {
                            this.ammo += 40;
                            if (this.ammo > 999) {
                                this.ammo = 999;
                            }
                            break;
                        }
                        this.armoredWeaponType = this.shopCursor / 2;
                        this.ammo = 40;
                        break;
                    // Entry 8 adds 10 to bombCount, capped at 99.
                    case 8:
                        this.bombCount += 10;
                        if (this.bombCount > 99) {
                            this.bombCount = 99;
                        }
                        break;
                    default:
                        break;
                }
                // Saving right after applying the entry keeps the new gear in the record even if
                // the game closes.
                this.message = "\u8d2d\u4e70\u6210\u529f";
                this.gameState = 9;
                this.saveGame(true);
                return;
            }
            if (lastActionResult == 1) {
                this.message = "\u8d2d\u4e70\u5931\u8d25";
                this.gameState = 9;
                return;
            }
        } else if (code == 2) {
            if (lastActionResult == 0) {
                switch (this.shopCursor) {
                    case 0:
                        // Entry 0 raises maxBombs by 3 and fills bombsLeft to the new maximum, for
                        // example from 3 to 6.
                        bombsLeft = maxBombs += 3;
                        break;
                    // Entry 1 enters the tank where the hero stands, with 10 armor, storing the
                    // gun in armoredWeaponType. When no direction has been used yet, the tank
                    // faces up, or left on stage 5.
                    case 1:
                        this.armored = true;
                        this.armoredWeaponType = this.weaponType;
                        this.projectiles[0].state = 0;
                        this.weaponType = 3;
                        this.armorHp = 10;
                        this.heroTileX = this.heroX / 20;
                        this.heroTileY = this.heroY / 20;
                        if (this.lastDir == 0) {
                            this.lastDir = -1;
                            if (stage == 5) {
                                this.lastDir = -2;
                            }
                        }
                        tankBodyFrames[2][0] = tankBodyFrames[this.lastDir + 2][0];
                        tankBodyFrames[2][1] = tankBodyFrames[this.lastDir + 2][1];
                        tankBodyFrames[2][2] = tankBodyFrames[this.lastDir + 2][2];
                        tankGunnerFrames[2][0] = tankGunnerFrames[this.lastDir + 2][0];
                        tankGunnerFrames[2][1] = tankGunnerFrames[this.lastDir + 2][1];
                        tankGunnerFrames[2][2] = tankGunnerFrames[this.lastDir + 2][2];
                        break;
                    // Entries 3, 5 and 7 work like 2, 4 and 6, but with 100 rounds.
                    case 3:
                    case 5:
                    case 7:
                        if (!this.armored) {
                            if (this.weaponType == this.shopCursor / 2) {
                                this.ammo += 100;
                                if (this.ammo > 999) {
                                    this.ammo = 999;
                                }
                                break;
                            }
                            this.weaponType = this.shopCursor / 2;
                            this.ammo = 100;
                            break;
                        }
                        if (this.armoredWeaponType == this.shopCursor / 2) {
                            this.ammo += 100;
                            if (this.ammo > 999) {
                                this.ammo = 999;
                            }
                            break;
                        }
                        this.armoredWeaponType = this.shopCursor / 2;
                        this.ammo = 100;
                        break;
                    // Entry 9 adds 25 to bombCount, capped at 99.
                    case 9:
                        this.bombCount += 25;
                        if (this.bombCount > 99) {
                            this.bombCount = 99;
                        }
                        break;
                    default:
                        break;
                }
                this.message = "\u8d2d\u4e70\u6210\u529f";
                this.gameState = 9;
                this.saveGame(true);
                return;
            }
            if (lastActionResult == 1) {
                this.message = "\u8d2d\u4e70\u5931\u8d25";
                this.gameState = 9;
                return;
            }
        } else if (code == 1) {
            // A successful revive restores lives and hit segments, clears hasSaved so the next
            // continue is free again, and saves.
            if (lastActionResult == 0) {
                bombsLeft = maxBombs;
                lives = 2;
                this.alive = true;
                this.hasSaved = false;
                this.gameState = 11;
                this.resultMessage = "\u590d\u6d3b\u6210\u529f!";
                this.saveGame(true);
                return;
            }
            if (lastActionResult == 1) {
                this.gameState = 11;
                this.resultMessage = "\u590d\u6d3b\u5931\u8d25!";
                return;
            }
        } else if (code == 3 || code == 4) {
            // Unlock result: state 14 shows the text, and handleTap matches that exact text to
            // either go on to the intro wipe or leave to the menu.
            if (lastActionResult == 0) {
                this.gameState = 14;
                this.message = "\u5f00\u542f\u6210\u529f";
                return;
            }
            if (lastActionResult == 1) {
                this.gameState = 14;
                this.message = "\u5f00\u542f\u5931\u8d25";
            }
        }
    }
}
