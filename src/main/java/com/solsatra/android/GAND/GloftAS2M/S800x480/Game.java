/*
 * Runs the game as static state driven by GLLib's frame loop: update reads the pointer edges,
 * applies the state change requested last frame, then ticks the state's logic and MenuElement's
 * update phase, and paint draws the level, MenuElement's draw phase and the flash. requestState
 * defers every change to the next update, where setState runs the old state's exit phase and the
 * new one's enter phase and picks its music. In state 10, updateLevel runs script requests,
 * cinematics, the player's controller, Actor's frame, kill counting, the shield, camera and
 * effects, then the clock and win or loss, in that order. Button taps reach handleMenuAction by
 * touch index.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import com.solsatra.external.screen.ExternalScreen;

/**
 * The game itself. GLLib runs the frame loop and calls update and paint once per frame;
 * the current state goes through MenuElement.handleScreenEvent (phase 0 enter, 1 update, 2 draw,
 * 3 exit), and in a level (state 10) the actors, the camera, the cinematics and the HUD run here.
 * Nearly everything is static, because the other classes reach the game as Game.x.
 */
public class Game extends GLLib {

    // ---------------------------------------------------------------------------------------------
    // Services run by the platform: billing and the social network. The stand-ins in stubs/ fill
    // these hooks; while a hook is null the game is unpaid and offline.
    // ---------------------------------------------------------------------------------------------

    /**
     * Buys the full version. Only a confirmed purchase lifts trialMode.
     */
    public interface Billing {
        /** True when the item was bought before (checked once at start). */
        boolean isPurchased(String item);

        /** Asks to buy the item; true only when the purchase is confirmed paid. */
        boolean purchase(String item);
    }

    /**
     * The social network the states 30 and 31 show.
     */
    public interface Network {
        /**
         * Gates the other calls: submitResults, the status text of state 30 and socialEnabled all
         * ask this first.
         */
        boolean isConnected();

        /**
         * Polled every frame while state 30 or 31 is current and copied into messageCount.
         */
        int getMessageCount();

        /** "on" while the network screens are live, "off" otherwise; never null. */
        String getStatus();

        /** A status line to show on state 30, or null. */
        String getStatusText();

        /**
         * Called by submitResults with the level index 0 to 7 and the plain score, and only while
         * connected.
         */
        void submitScore(int levelIndex, int score);
    }

    /** The item the billing call buys. */
    public static final String FULL_VERSION = "full_version";
    /**
     * Set in init; a null value makes purchaseFullVersion report no purchase, and isPurchased is
     * asked only once, in init.
     */
    public static Billing billing;
    /**
     * Null is treated as offline wherever it is read: isConnected answers false, getNetworkStatus
     * gives "off" and the message count of states 30 and 31 is 0.
     */
    public static Network network;

    // ---------------------------------------------------------------------------------------------
    // GLLib's game key indices, read through GLLib.isKeyPressed / isKeyHeld. MenuElement reads 19
    // (back) and 24 (menu) itself.
    // ---------------------------------------------------------------------------------------------
    static final int KEY_LEFT = 2;
    /**
     * readPlayerKeys tests LEFT and RIGHT held and FIRE pressed; controlPlayer tests UP and DOWN
     * held for the vertical step, which no touch key carries.
     */
    static final int KEY_RIGHT = 4;
    static final int KEY_FIRE = 5;
    static final int KEY_UP = 8;
    static final int KEY_DOWN = 16;

    // String ids of the messages Game itself shows.
    static final int STR_QUIT_CONFIRM = 180;
    static final int STR_RESTART_CONFIRM = 181;
    static final int STR_LEAVE_LEVEL_CONFIRM = 182;
    static final int STR_BUY_FULL_VERSION = 183;
    static final int STR_NOT_PURCHASED = 184;
    static final int STR_PURCHASED = 185;
    /**
     * The only message read through getString; the others go to MenuElement as ids.
     */
    static final int STR_LEVEL_FAILED = 186;
    static final int STR_NO_COINS = 187;
    static final int STR_UPGRADE_LOCKED = 188;
    static final int STR_RESET_CONFIRM = 106;
    static final int STR_RESET_DONE = 107;

    // Sound ids. Music loops; 4 is the victory tune the score screen stops on exit.
    static final int MUSIC_MENU = 0;
    static final int MUSIC_LEVEL = 1;
    static final int SND_VICTORY = 4;
    static final int SND_LOSE = 20;
    static final int SND_SWING = 25;
    /**
     * Played both for a felled enemy in countFallen and for a shop purchase in buyUpgrade.
     */
    static final int SND_COIN = 70;
    /**
     * Upper bound for every sound id: init loads ids 0 to 88, playSound and stopSound ignore ids
     * outside that range, and stopAllSounds stops each of them.
     */
    static final int SOUND_COUNT = 89;

    /** Level ids start at 64, so level index i is id 64 + i. */
    static final int FIRST_LEVEL_ID = 64;
    /**
     * Bounds every level index: getLevelIndex clamps ids to 0..7, chooseLevel and openLevelPanel
     * refuse indices outside it, and completeLevel never unlocks past index 7.
     */
    static final int LEVEL_COUNT = 8;

    // The player's actor kind; Actor's code runs every other kind (enemies 6 and 7, triggers 3).
    static final int KIND_PLAYER = 2;

    // The player's states, in the numbers Actor's enemies and triggers read: 0 idle and 1 walking
    // (isReady), 17 the plain hit and 58 the special attack (engageTarget), 5 down (takeDamage).
    static final int PLAYER_IDLE = 0;
    static final int PLAYER_WALK = 1;
    /**
     * controlPlayer lets neither attack state be interrupted: it waits for the sequence to end
     * (isEnded) before going back to idle.
     */
    static final int PLAYER_HIT = 17;
    static final int PLAYER_SPECIAL = 58;
    /** Touch keys of the player (Actor.touchKeys): 2 left, 4 right, 8 the hit. */
    static final int TOUCH_LEFT = 2;
    /**
     * Bits OR-ed into Actor.touchKeys by readPlayerKeys; controlPlayer turns left and right into a
     * horizontal step of -1, 0 or +1, so both held cancel out.
     */
    static final int TOUCH_RIGHT = 4;
    static final int TOUCH_HIT = 8;
    /** Score and coins a felled enemy brings, and the score a cleared level adds on the results. */
    static final int KILL_SCORE = 1000;
    /**
     * Added per felled enemy in countFallen, with KILL_SCORE; CLEAR_BONUS goes into
     * Actor.levelBonuses in completeLevel rather than straight into the score.
     */
    static final int KILL_COINS = 5;
    static final int CLEAR_BONUS = 2000;

    // ---------------------------------------------------------------------------------------------
    // State machine
    // ---------------------------------------------------------------------------------------------
    static int currentState = -1;
    /**
     * Set by setState to the state being left; setState itself reads it to tell a return from the
     * shop (26) to the level map (22).
     */
    static int previousState = -1;
    /** A state change asked for during a frame; applied at the start of the next one. */
    private static int nextState = -1;
    /** Milliseconds spent in the current state. */
    private static int stateTime;
    /** Bit 0: rebuild the HUD when state 10 is entered from state 7 (a new level was loaded). */
    static int stateFlags;
    /**
     * Raised through setRefresh and cleared at the end of every paint.
     */
    static boolean redrawRequested;
    /**
     * While true, update returns before any input, state change or logic runs.
     */
    static boolean sleeping;
    /**
     * True from restartLevel until the level is won, lost or left.
     */
    static boolean running;
    static boolean loadingHidden;
    /** The state the loading screen (3) leads to; 10 shows the level name. */
    static int stateAfterLoading = 10;
    static boolean resumeRequested;
    /**
     * retryLevel decrements it while it is above zero; a retry goes ahead whatever its value.
     */
    static int continueCount;
    private static int[] softKeys = new int[2];

    // ---------------------------------------------------------------------------------------------
    // Screen and view. Positions in the world are 8.8 fixed; the view rectangles are
    // {left, top, right, bottom} in the same units and are updated in place every frame.
    // ---------------------------------------------------------------------------------------------
    static int screenWidth = 800;
    /**
     * These defaults hold only until init reads GLLib's screen size; init rebuilds every derived
     * value below from it.
     */
    static int screenHeight = 480;
    static int baseWidth = 800;
    static int baseHeight = 480;
    /** Depth projection centre, in pixels. */
    static int centerX = 400;
    static int centerY = 240;
    static int displayWidth = 800;
    static int screenMidX = 400;
    /** Half the view, in fixed point, so cameraX + halfScreenWidth is the view centre. */
    static int halfScreenWidth = 400 << 8;
    static int halfScreenHeight = 240 << 8;
    /**
     * Screen size in 8.8 fixed point, 800 px being 800 << 8 = 204800; clampCamera takes it off the
     * camera limits so the view's far edge stays inside them.
     */
    static int viewWidth = 800 << 8;
    static int viewHeight = 480 << 8;
    static int viewMidX;
    static int viewMidY;
    static int viewX;
    static int viewY;
    /**
     * init shifts it by half the extra width beyond 800 to keep the layout centred, e.g. 40 + (854
     * - 800) / 2 = 67 on an 854-pixel screen.
     */
    static int layoutX = 40;
    static int textMarginX = 20;

    /**
     * Top-left corner of the view in world fixed point; Game moves it in updateCamera,
     * centerCamera and resetCamera, each ending with updateViewRects so the view rectangles and
     * layer offsets follow.
     */
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int viewZ;
    /** Camera top in pixels, for the parallax tests of the actors. */
    static int cameraPos;
    /**
     * init sets it to halfScreenWidth for the real screen.
     */
    static int cameraOffset = 400 << 8;
    /**
     * Followed instead of the player only while cameraMode is 3; a null target falls back to the
     * player.
     */
    static Actor cameraTarget;
    /**
     * What updateCamera eases cameraX toward; under autoScroll it runs ahead of the camera by
     * scrollSpeed each frame instead of following an actor.
     */
    static int cameraTargetX;
    /** 0 follows the player, 1 belongs to a cinematic camera track, 3 follows cameraTarget. */
    private static int cameraMode;
    static int originX;
    static int originY;
    static int scrollX;

    /**
     * Every name from here to visibleRect refers to this one array, so writing through any of them
     * changes all; updateViewRects rewrites it in place each frame, so any holder of the reference
     * sees the current view.
     */
    static final int[] viewRect = new int[4];
    static final int[] viewBounds = viewRect;
    static final int[] viewport = viewRect;
    static final int[] screenBounds = viewRect;
    static final int[] screenRect = viewRect;
    static final int[] cameraRect = viewRect;
    static final int[] cameraBounds = viewRect;
    static final int[] visibleRect = viewRect;
    /** The view grown by half a screen on each side. */
    static final int[] wideViewRect = new int[4];
    /** The band actors walk in: the map's width and the level's walk band. */
    static final int[] playArea = new int[4];
    /**
     * The same array as playArea; loadLevel fills it, and clampX and clampY keep the player inside
     * it with the right and bottom edges exclusive.
     */
    static final int[] worldBounds = playArea;
    /**
     * In pixels, unlike the camera limits: clampCamera shifts it by 8 before narrowing, and only
     * while customBoundsEnabled is set.
     */
    static int[] customBounds;
    static boolean customBoundsEnabled;
    static int[] clipRect = new int[4];
    /**
     * Map width in fixed point, set by loadLevel from the entry's pixel width.
     */
    static int worldWidth;

    static boolean quakeActive;
    /**
     * Pixels of the first quake swing; updateShake flips the offset's sign each frame and takes
     * quakeDecay (at least 1) off it until it reaches zero.
     */
    static int quakeStrength;
    static int quakeDecay;
    private static int quakeOffset;
    static boolean shakeActive;
    /**
     * Frames left, counted down once per level update; shakeScreen keeps the longer of the running
     * and the new period.
     */
    static int shakeTimer;
    private static int shakeIntensity;
    /**
     * Fixed point, drawn at random every frame while shaking and zeroed once the timer runs out.
     */
    static int shakeOffsetX;
    static int shakeOffsetY;
    private static int flashColor;
    private static int flashTimer;
    private static int flashLength;

    /**
     * Per-frame advance of the camera target while autoScroll is on.
     */
    static int scrollSpeed;
    static int scrollStep;
    static boolean scrollActive;
    static int scrollMode;
    static Object scrollTarget;
    static int scrollAccel;
    /**
     * While set, updateCamera still lets the camera move left but holds it from moving right; a
     * passed marker clears it in consumeRequests.
     */
    static boolean scrollLocked;
    static boolean scrollLockPending;
    /**
     * Switched on in consumeRequests when scrollActive is seen, and off again by resetCamera.
     */
    static boolean autoScroll;
    static boolean markerPassed;
    static int topY;
    static int groundY;
    static int groundHeight;
    static int centerLineX;
    static int lightingMode;

    // Drawing switches the layer actors read.
    static boolean zoomEnabled;
    /**
     * Percent; toWorld divides by it, so 100 leaves values unchanged. resetEffects puts it back to
     * 100.
     */
    private static int zoom = 100;
    static boolean lockMode;
    static int drawDepth = Integer.MIN_VALUE;
    static boolean altPalette;
    static boolean hideLayer0;
    static boolean hideLayer1;
    static boolean hideLayer2;
    static boolean clipLayer1Right;
    static boolean clipLayer1Left;
    static boolean clipLayer2Left;
    static boolean dimLayer4;
    static boolean clipEnabled;
    /**
     * Holds {x, y, w, h} of the clip in force when setClip was called with keep; resetClip
     * restores from it.
     */
    private static int[] savedClip = new int[4];
    static boolean swayEnabled;
    static int swayDivisor = 100;

    // ---------------------------------------------------------------------------------------------
    // Sound and settings. soundOn, musicVolume and soundVolume are saved by SaveState.
    // ---------------------------------------------------------------------------------------------
    static boolean soundOn = true;
    /**
     * 0 to 100, as sliderValue produces; passed with every music playSound and to setSoundVolume
     * when the slider moves.
     */
    static int musicVolume = 50;
    /**
     * Used for every id isMusic does not name; a change applies to effects started after it.
     */
    static int soundVolume = 50;
    static int maxVolume = 100;
    static int soundRadius = 400;
    /** The music that should be playing, -1 for none, and whether it was started. */
    private static int currentMusic = -1;
    /**
     * Whether the track in currentMusic is taken to be sounding; isSoundPlaying answers for music
     * from this flag rather than from the mixer.
     */
    private static boolean musicPlaying;
    /**
     * Marks the menu settings unsaved; saveSettings clears it and writes them, on pause and when
     * leaving state 6 or 7.
     */
    private static boolean settingsChanged;
    /**
     * Toggled by button 13 and read by isMirroredLayout.
     */
    private static boolean mirroredLayout;
    static int seed;
    static int selectedIndex;
    static int selectedMode;
    static int ageGate;
    static boolean[] settings = new boolean[8];
    /**
     * Entry 7 lets chooseLevel and openLevelPanel open levels beyond unlockedLevel.
     */
    static boolean[] debugFlags = new boolean[18];
    static boolean[] cheats = new boolean[13];

    // ---------------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------------
    /** Language ids in the order of the buttons of the language list and of the entries of "/1". */
    static int[] languages = {1, 2};
    /**
     * A language id from languages, not an index; getLanguageIndex maps it, and -1 there means the
     * id is not offered.
     */
    static int language = 1;
    private static String[] strings = new String[0];
    /**
     * The language id whose table is in strings, -1 before the first load; selectLanguage compares
     * it as well as language, so the first load happens even when language already holds the
     * wanted id.
     */
    private static int stringsLanguage = -1;
    /**
     * Sized to the entry count of pack "/4" on the first frame; only index 1 is filled there, and
     * the other slots stay null until loadFont fills them.
     */
    static Sprite[] fonts;
    static Sprite[] sprites;
    static String statusText;

    // ---------------------------------------------------------------------------------------------
    // Cinematics
    // ---------------------------------------------------------------------------------------------
    static int[] cinematicIds = new int[0];
    /**
     * Parallel to cinematicIds: index c holds the track bytes of the cinematic whose id is
     * cinematicIds[c]. startCinematic takes an index into these, runEvent an id.
     */
    static byte[][][] cinematicTracks = new byte[0][][];
    static byte[] groupPalettes = {0, 1, 2, 3};
    /** Input each hotspot group answers to: 0 a tap inside the hotspot, 1 any tap, 2 the fire key. */
    static int[] groupInputs = {0, 1, 2, 2};
    /**
     * At most one runs: startCinematic stops an unfinished one before replacing it, and
     * updateCinematics drops it once finished.
     */
    static Cinematic activeCinematic;
    static Renderer renderer;
    /**
     * Set again by every restartLevel; updateCinematics honours a skip tap only while it is set.
     */
    static boolean skipEnabled;
    static boolean skipUsed;
    static boolean cutscenePlaying;
    static boolean cutsceneSkipped;

    // ---------------------------------------------------------------------------------------------
    // Overlays: one object type stands for the dialog, the director, the menus and the popups the
    // actors wait on. Each group of names holds the same object.
    // ---------------------------------------------------------------------------------------------
    static Popup dialog;
    static Popup activeDialog;
    static Popup primaryHelper;
    static Popup director;
    static Popup activeMenu;
    static Popup secondaryHelper;
    static Popup activeScreen;
    static Popup activePopup;
    /**
     * Cleared by Popup.show when the queued popup itself is shown.
     */
    static Popup queuedPopup;
    static Popup activeHint;
    static Popup pendingMessage;
    /**
     * While set in state 10 with no menu open, paint skips MenuElement's draw phase entirely.
     */
    static boolean hudHidden;
    static int objectiveIndex;

    // ---------------------------------------------------------------------------------------------
    // Level
    // ---------------------------------------------------------------------------------------------
    static int currentLevel = FIRST_LEVEL_ID;
    /**
     * The level buildLevel loads; startLevel and saveProgress set it to the level being played.
     */
    static int pendingLevel = FIRST_LEVEL_ID;
    /** Highest level index that can be played, 0 to 7. */
    static int unlockedLevel;
    /**
     * Value 1 makes isSecondPath true whatever the level's flags say.
     */
    static int gameMode;
    /**
     * The flags short of the level entry, read by the level predicates near the end of the class.
     */
    private static int levelFlags;
    /**
     * Read from the level entry; playStateMusic plays it in states 10 and 7.
     */
    private static int levelMusic = MUSIC_LEVEL;
    /**
     * Seconds, 0 for no limit; restartLevel turns it into Actor.countdownLength in milliseconds,
     * e.g. 90 becomes 90000.
     */
    private static int levelTimeLimit;
    /**
     * A cinematic id, not an index; 0 plays none.
     */
    private static int levelStartCinematic;
    /** Set once the level is won or lost; the actors stop and the level waits for its screen. */
    private static boolean levelOver;
    /**
     * Set when a loss could not show its alert because a menu was open; updateLevel tries again
     * every frame.
     */
    private static boolean alertPending;
    /**
     * Milliseconds the player has spent at zero health; past 1500 the level is lost.
     */
    private static int deathTimer;
    /**
     * Taken once per frame by updateLevel, which then calls completeLevel.
     */
    static boolean endLevelRequested;
    static int stageIndex;
    static boolean stageCleared;
    static boolean firstFrame;
    /**
     * Milliseconds of play since the level started, or since the checkpoint's time after a
     * restore.
     */
    static int levelTime;
    static int enemiesKilled;
    static int timer;
    /**
     * The level time restartLevel resumes from when saveFlags has 4 set.
     */
    static int timerStart;
    /**
     * Milliseconds left on the countdown, recomputed every level frame while the level has a time
     * limit.
     */
    static int timeLeft;
    static boolean playerControl = true;
    /**
     * Set through setControlsLocked and cleared when a cinematic ends; while set canControl is
     * false and the player's touch keys are zero.
     */
    static boolean inputLocked;
    /** Where a touch sent the player, in world units; -1 for nowhere. */
    private static int walkTargetX = -1;
    private static int walkTargetY;
    /** The player's health at the end of the last frame, for the shield. */
    private static int lastHealth;
    static int defaultAccel = 256;
    static boolean quickRecovery;
    static boolean frameEventFlag;
    static int respawnX;
    static int respawnY;
    static int[] currentZone = new int[2];
    static int[] previousZone = new int[2];
    /**
     * Copied from alarmEnabled at the start of every level frame, before the cinematics run, so a
     * change a cinematic makes shows up here one frame later.
     */
    static boolean switchOn;
    static boolean alarmEnabled;
    static int[] layerIds = {0, 1, 2, 3, 4, 5};
    /**
     * Written by setFlag; ids outside 0 to 63 are ignored.
     */
    static int[] gameInts = new int[64];

    // Tile layers as loaded, kept for hitsLayer: cells are 16-bit ids (65535 empty), flags one
    // byte per cell.
    private static byte[][] layerCells = new byte[6][];
    private static byte[][] layerFlags = new byte[6][];
    /**
     * Indexed by the layer number 0 to 5 the level entry gives; hitsLayer needs cols to turn a row
     * and column into a cell index.
     */
    private static int[] layerCols = new int[6];
    private static int[] layerRows = new int[6];
    /**
     * Percent of the camera movement a layer follows; updateViewRects scales the camera position
     * by it.
     */
    private static int[] layerParallax = new int[6];

    // Waves: the level data has none (its later enemies wait inactive until a trigger wakes
    // them); Actor.resetGame still clears these.
    static short[][][] waveData;
    static short[][] currentWave;
    static short[][] nextWave;
    static Actor waveTarget;
    static Actor waveSpawner;
    static int waveIndex;
    static int waveCount;
    static boolean waveActive;
    static boolean waveCleared;
    static boolean bossWave;

    // Events: cinematics started by id from triggers and scripts.
    static Cinematic currentEvent;
    /**
     * The tracks of the event runEvent started last; kept after that event finishes.
     */
    static byte[][] eventScript;
    static boolean eventRunning;
    static Actor eventActor;
    static Actor eventTarget;
    static short[] eventData;
    /**
     * Incremented per event started; resetEvents zeroes it.
     */
    static int eventCount;
    static boolean eventFlag;
    static int eventFlags;
    static boolean flagTriggered;

    // Tutorial and objectives
    static boolean tutorialMode;
    static boolean tutorialPrompt;
    static boolean tutorialArrow;
    static boolean tutorialFinished;
    static boolean tutorialPending;
    /**
     * Once set, restartLevel skips the start cinematic of the first level; resetProgress clears
     * it.
     */
    static boolean tutorialDone;

    // Gauge mini game (driven by the gauge actors)
    static int gaugeMin;
    static int gaugeMax;
    /**
     * Turned on by the OK of the dialog startDialog opened (gaugePending), and off by stopGauge.
     */
    static boolean gaugeRunning;
    private static boolean gaugePending;
    static int gaugeValue = 100;
    static int gaugeSecondary = 50;
    static int gaugeLevel;
    /**
     * Set to GAUGE_TIME when a round starts; stopGauge zeroes it.
     */
    static int gaugeTimer;
    static int gaugeTickInterval = 10;
    /** A gauge round's length in frames, from the dialog's OK. */
    static final int GAUGE_TIME = 100;
    static int successReward = 20;
    static int failReward = 2;

    // Power-ups bought in the shop, the level statistics and the checkpoint slots, all saved with
    // the checkpoint snapshot.
    static boolean hasShield;
    static boolean hasSpeed;
    static boolean hasRage;
    static boolean hasLevelStats;
    /** Level statistics: 0 kills, 1 hits taken, 2 coins picked up, 3 specials used, 4 waves, 5 checkpoints. */
    static int[] levelStats = new int[6];
    static int[] slotValues = new int[10];
    /**
     * -1 is no selection; clearSession puts it back.
     */
    static int selection = -1;
    static int saveFlags;
    static boolean saveRequested;
    static Object pendingState;
    static Object pendingBuffer;
    static boolean pendingReady;

    // Checks and services
    /** On until a purchase is confirmed by the billing service. */
    static boolean trialMode = true;
    /**
     * Recomputed every frame of states 30 and 31 from isConnected.
     */
    static boolean socialEnabled;
    static int socialState;
    static int messageCount;
    static boolean externalScreenOpen;

    // ---------------------------------------------------------------------------------------------
    // Input: the touch state of this frame, read from GLLib once per frame.
    // ---------------------------------------------------------------------------------------------
    /** [0] is a tap that went down this frame in a level. */
    static boolean[] keysPressed = new boolean[4];
    /**
     * This frame's press, hold and release from readTouch, all forced false while touchBlocked.
     */
    private static boolean touchPressed;
    private static boolean touchDown;
    private static boolean touchReleased;
    /** After resetInput, touches count only once the pointer has been lifted. */
    private static boolean touchBlocked;
    /** Filled by GLLib's pointer hooks before each update: bit 0 went down, bit 1 went up. */
    private static int pointerEdges;
    /**
     * Written by the pointer hooks; unlike pointerEdges it is not cleared by readTouch, so it
     * tracks the finger between frames.
     */
    private static boolean pointerHeld;
    /**
     * Screen pixels, as GLLib reports the pointer at the frame's start.
     */
    private static int touchX;
    private static int touchY;

    // Menu bookkeeping
    private static final int OVERLAY_NONE = 0;
    private static final int OVERLAY_LANGUAGE = 1;
    private static final int OVERLAY_DIALOG = 2;
    private static final int OVERLAY_INFO = 3;
    private static final int OVERLAY_ALERT = 4;
    /**
     * Which kind of overlay Game has up; setState and closeOverlay reset it, and buttons 101 and
     * 14 act differently by it.
     */
    private static int overlay = OVERLAY_NONE;
    private static final int ASK_NONE = 0;
    private static final int ASK_QUIT_GAME = 1;
    private static final int ASK_RESTART = 2;
    private static final int ASK_LEAVE_LEVEL = 3;
    private static final int ASK_BUY = 4;
    private static final int ASK_BUY_AFTER_LEVEL = 5;
    private static final int ASK_BUY_FROM_ABOUT = 6;
    private static final int ASK_RESET = 7;
    /** The level map's panel (MenuElement.layoutLevelPanel) is out. */
    private static boolean levelPanelOpen;
    /**
     * The question ask put up; closeOverlay clears it, so answerYes and button 31 copy it first.
     */
    private static int pendingAsk = ASK_NONE;
    /** The state the shop goes back to: 22 from the level map, 7 from the pause menu. */
    private static int shopReturnState = 22;

    /** Coins each upgrade costs, by upgrade id. */
    static final int[] upgradePrices = {100, 150, 200, 250, 300, 120, 180, 240, 300, 200, 300, 400};
    /** The shop's category of each upgrade id, as its screen (13) shows them: 0 1 2 3 7, 4 5 6 8, 9 10 11. */
    static final int[] upgradeCategories = {0, 0, 0, 0, 1, 1, 1, 0, 1, 2, 2, 2};

    /**
     * The canvas shows itself: GameCanvas hands it to the display holder the Activity shows.
     */
    public Game(GloftAS2M midlet, javax.microedition.lcdui.Display display) {
        super();
    }

    // ---------------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------------

    /**
     * Runs once, on the first start: sizes, settings, sounds, text, sprites, data, first state.
     */
    public void init() {
        // Sizes come first: LayoutConstants is computed from them on its first use.
        screenWidth = GLLib.getScreenWidth() > 0 ? GLLib.getScreenWidth() : baseWidth;
        screenHeight = GLLib.getScreenHeight() > 0 ? GLLib.getScreenHeight() : baseHeight;
        displayWidth = screenWidth;
        // The halves use shifts, so an odd size rounds down: 853 gives a centre of 426.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        screenMidX = screenWidth >> 1;
        viewWidth = screenWidth << 8;
        viewHeight = screenHeight << 8;
        // Fixed-point halves of the view; centerCamera and updateCamera subtract halfScreenWidth
        // from an actor's x to put it mid-screen.
        halfScreenWidth = viewWidth >> 1;
        halfScreenHeight = viewHeight >> 1;
        cameraOffset = halfScreenWidth;
        layoutX = 40 + ((screenWidth - baseWidth) >> 1);

        // Settings, saved game state and the age gate are read first, since language, soundOn, the
        // volumes and ageGate are used below and by the first state.
        SaveState.loadMenuSettings(true);
        SaveState.loadGameState(true);
        SaveState.loadAgeGate();
        // The loop below writes each upgrade's category into column 1 of Actor.upgrades after the
        // saved progress is in, so categories always come from upgradeCategories.
        loadProgress();
        for (int i = 0; i < upgradeCategories.length; i++) {
            Actor.upgrades[i][1] = upgradeCategories[i];
        }
        // Both services are created at every init, and a purchase the billing service already
        // records lifts trial mode before anything is shown.
        billing = new com.solsatra.external.billing.Billing();
        network = new com.solsatra.external.network.Network();
        if (billing.isPurchased(FULL_VERSION)) {
            trialMode = false;
        }
        // Mirrors the full version: true once trial mode is off.
        SaveState.purchaseLocked = !trialMode;

        SpriteSoundManager.initSound(0);
        for (int i = 0; i < SOUND_COUNT; i++) {
            // Music gets a player of its own, so it can loop and change volume alone.
            SpriteSoundManager.setUsePlayers(isMusic(i));
            SpriteSoundManager.loadSound("/3", i);
        }
        // Back to the shared mixer for anything loaded later.
        SpriteSoundManager.setUsePlayers(false);
        SpriteSoundManager.initCells(screenWidth, screenHeight, 0, 0);

        // A language counts as chosen once a record with an offered language was saved.
        boolean languageChosen = !SaveState.isNewRecord && getLanguageIndex(language) != -1;
        // A saved language that is not offered falls back to the first entry of languages; an
        // offered one loads its table by index.
        if (getLanguageIndex(language) == -1) {
            selectLanguage(languages[0]);
        } else {
            loadStrings(getLanguageIndex(language));
        }
        // Cinematics are plain byte tracks with no GL textures, so they load here, unlike the
        // sprites that wait for the first frame.
        loadCinematics();

        // The language list comes first while no language has been chosen. The state is entered
        // by the first frame, on the thread that runs the frames.
        requestState(languageChosen ? 1 : 27);
    }

    /**
     * Every start, the first included: the frame loop runs again and sound comes back after a
     * short sleep.
     */
    @Override
    public void resume() {
        // Input is dropped first, so a touch still down from before the pause counts only after it
        // is lifted.
        clearInput();
        super.resume();
        // The music comes back later through refreshAfterSleep, so resume itself does not wait for
        // the sleep.
        new Thread(new SleepFlagTask()).start();
    }

    @Override
    public void pause() {
        // A level in play goes to its pause menu, so it does not run on when the app returns.
        if (currentState == 10 && !levelOver && !MenuElement.menuActive) {
            // Applied by the first update after the return, which then shows the level's pause
            // menu.
            nextState = 7;
        }
        // The stops go to the sound thread first: with GLLib.paused set, onPause would run the
        // sound pass on this thread, and that pass waits for a sound to play when none is active.
        SpriteSoundManager.onPause();
        super.pause();
        // Both flags let refreshAfterSleep or the main menu start the music again after the
        // return.
        musicPlaying = false;
        MenuElement.musicResumePending = true;
        // Settings changed since the last save are written here so a pause does not lose them.
        if (settingsChanged) {
            saveSettings();
        }
    }

    /**
     * Called by SleepFlagTask 600 ms after a resume: redraw and bring the music back.
     */
    static void refreshAfterSleep() {
        // Only raises redrawRequested; paint clears it.
        setRefresh(true);
        // The main menu resumes its music itself once musicResumePending is seen.
        if (currentState != 5) {
            resumeMusic();
            MenuElement.musicResumePending = false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The frame
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void update() {
        // Nothing runs until init has requested a first state, and sleeping holds the whole frame.
        if (sleeping || (currentState < 0 && nextState < 0)) {
            return;
        }
        // sprites null is the marker that the first frame's loading has not happened; textures
        // need the GL context, which init does not have.
        if (sprites == null) {
            loadGraphics();
        }
        // Touch is read before the state change, so a state entered this frame sees this frame's
        // tap and release.
        readTouch();
        if (nextState != -1) {
            int state = nextState;
            nextState = -1;
            // The change asked for during the last frame lands here, before this frame's logic, so
            // exit and enter phases never run in the middle of a state's update.
            setState(state);
        }
        // stateTime is reset by setState, so states 1 and 2 time out 1500 ms after they were
        // entered.
        stateTime += GLLib.frameTime;
        switch (currentState) {
            case 1:
                if (stateTime > 1500 || touchReleased) {
                    requestState(2);
                }
                break;
            case 2:
                if (stateTime > 1500 || touchReleased) {
                    requestState(4);
                }
                break;
            case 3:
                // The loading screen is drawn once before the level is built behind it.
                if (loadingFrames++ == 1) {
                    // setState reset loadingFrames to 0, so the first update in state 3 only
                    // counts it up and paint draws the loading screen; the second update sees 1
                    // and builds the level.
                    buildLevel();
                    requestState(stateAfterLoading);
                }
                break;
            case 4:
                if (GLLib.isKeyPressed(KEY_FIRE) || touchReleased) {
                    requestState(5);
                }
                break;
            case 10:
                updateLevel();
                break;
            case 30:
            case 31:
                socialEnabled = isConnected();
                // The message count is read whenever a network object exists, connected or not;
                // the status text only while connected.
                messageCount = network != null ? network.getMessageCount() : 0;
                statusText = isConnected() ? network.getStatusText() : null;
                break;
        }
        // MenuElement's update phase runs for every state, after Game's own logic for it.
        MenuElement.handleScreenEvent(currentState, 1);
        // The cinematic hotspots read taps, so a tap not taken this frame is dropped.
        keysPressed[0] = false;
    }

    private static int loadingFrames;

    /** GLLib has cleared the screen and reset clip, colour and effects before this. */
    @Override
    protected void paint() {
        if (currentState < 0) {
            return;
        }
        // The pause menu (7) sits over the frozen level, so the level is drawn in both states.
        if (currentState == 10 || currentState == 7) {
            drawLevel();
        }
        // A menu over a hidden HUD still draws: the draw phase is skipped only while no menu is
        // active.
        if (!(currentState == 10 && hudHidden && !MenuElement.menuActive)) {
            MenuElement.handleScreenEvent(currentState, 2);
        }
        if (flashTimer > 0) {
            // The flash fades out over its length: full alpha at the start.
            int alpha = 255 * flashTimer / flashLength;
            // Alpha goes in the top byte and only the colour's low 24 bits are kept. With
            // flashScreen's length of 8, flashLength is 320, and at 160 left alpha is 255 * 160 /
            // 320 = 127.
            int color = alpha << 24 | flashColor & 0xFFFFFF;
            GLLib.fillGradientRect(0.0f, 0.0f, screenWidth, screenHeight, color, color, 4);
        }
        redrawRequested = false;
    }

    /**
     * Leaves the current state (exit phase), then enters n (enter phase).
     */
    static void setState(int n) {
        // Leaving the options (6) or the pause menu (7) writes changed settings, so they are saved
        // once per visit rather than per tap.
        if (currentState == 6 || currentState == 7) {
            if (settingsChanged) {
                saveSettings();
            }
        }
        // currentState is -1 only before the first state, which has no exit phase to run.
        if (currentState >= 0) {
            MenuElement.handleScreenEvent(currentState, 3);
        }
        previousState = currentState;
        currentState = n;
        stateTime = 0;
        // Both counters start over for the new state; case 3 of update relies on loadingFrames
        // being 0.
        loadingFrames = 0;
        // Menus close with their screen; the stack has only one row.
        while (MenuElement.menuActive) {
            // popMenu is called until menuActive goes false, so a new state never inherits an open
            // dialog.
            MenuElement.popMenu();
        }
        overlay = OVERLAY_NONE;
        // Back from the shop the level map shows its panel again (MenuElement reopens it).
        levelPanelOpen = n == 22 && previousState == 26 && MenuElement.reopenPending;
        // The enter phase runs after currentState is updated, so whatever it reads or requests
        // sees the new state.
        MenuElement.handleScreenEvent(n, 0);
        if (n == 27) {
            // State 27 is the language list itself.
            overlay = OVERLAY_LANGUAGE;
        }
        // Music follows the new state last, after its enter phase.
        playStateMusic();
    }

    /** State changes from button actions wait for the next frame, so the drawing one ends first. */
    private static void requestState(int n) {
        // Only the last request of a frame survives, since each one overwrites nextState.
        nextState = n;
    }

    static void setSoftKeys(int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    static void setRefresh(boolean refresh) {
        redrawRequested = refresh;
    }

    // ---------------------------------------------------------------------------------------------
    // Buttons
    // ---------------------------------------------------------------------------------------------

    /**
     * What the button with this touch index does; MenuElement.activeTouchId carries the button's
     * touch id (column 15). -1 means nothing was touched.
     */
    static void handleMenuAction(int touchIndex) {
        if (touchIndex == -1) {
            return;
        }
        // Read once, before the switch, as the parameter of level, help, shop and language
        // buttons; a negative value means the button carries none.
        int param = MenuElement.activeTouchId;
        switch (touchIndex) {
            case 1:
                // The about screen's back button while in trial: it offers the full version first.
                if (trialMode) {
                    ask(ASK_BUY_FROM_ABOUT, STR_BUY_FULL_VERSION);
                } else {
                    requestState(5);
                }
                break;
            case 2:
                requestState(6);
                break;
            case 3:
                requestState(11);
                break;
            case 4:
                requestState(12);
                break;
            case 5:
                requestState(29);
                break;
            case 6:
                if (isExtraAvailable()) {
                    requestState(30);
                }
                break;
            case 7:
                requestState(5);
                break;
            case 8:
                if (param >= 0) {
                    MenuElement.showHelpPage(param);
                }
                break;
            case 9:
                // Turning sound off stops every sound at once; turning it on restarts only the
                // current music, and effects play again as they are next started.
                soundOn = !soundOn;
                if (soundOn) {
                    resumeMusic();
                } else {
                    stopAllSounds();
                }
                settingsChanged = true;
                MenuElement.layoutSliders();
                break;
            case 10: {
                // The value comes from the pointer's x over the focused track, so a drag fires
                // this case repeatedly; an unchanged value is ignored so saving and relayout
                // happen only on a real change.
                int volume = sliderValue();
                if (volume >= 0 && volume != musicVolume) {
                    musicVolume = volume;
                    // The playing music changes volume at once; effects take the new volume from
                    // their next playSound.
                    if (currentMusic >= 0) {
                        SpriteSoundManager.setSoundVolume(currentMusic, musicVolume);
                    }
                    settingsChanged = true;
                    MenuElement.layoutSliders();
                }
                break;
            }
            case 11: {
                int volume = sliderValue();
                if (volume >= 0 && volume != soundVolume) {
                    soundVolume = volume;
                    settingsChanged = true;
                    MenuElement.layoutSliders();
                }
                break;
            }
            case 12:
                showLanguageList();
                break;
            case 13:
                mirroredLayout = !mirroredLayout;
                MenuElement.updateHandSwitch();
                break;
            case 14:
                // Main menu "continue", and the alert's second button
                if (overlay == OVERLAY_ALERT) {
                    closeOverlay();
                    leaveLevel();
                } else {
                    // Elsewhere, the main menu's continue goes straight to the level map.
                    requestState(22);
                }
                break;
            case 15:
                // A level button slides the level's panel in; the panel's play button starts it.
                if (levelPanelOpen) {
                    // A tap that carries no level starts the one the panel was opened for, kept in
                    // selectedIndex.
                    chooseLevel(param >= 0 ? param : selectedIndex);
                } else {
                    openLevelPanel(param);
                }
                break;
            case 16:
                // The shop remembers to go back to the level map; button 27 sets 7 instead when it
                // opens from the pause menu.
                shopReturnState = 22;
                requestState(26);
                break;
            case 17:
                // The alert's first button: try again
                closeOverlay();
                retryLevel();
                break;
            case 18:
                if (param >= 0 && param <= 2) {
                    MenuElement.expandCategory(param);
                }
                break;
            case 19:
                selectShopItem(param);
                break;
            case 20:
                // With no parameter the item last chosen through selectShopItem is bought; with
                // none chosen, -1 is refused by buyUpgrade.
                buyUpgrade(param >= 0 ? param : selectedShopItem);
                break;
            case 21:
                // reopenPending asks MenuElement to slide the level panel back in, which setState
                // then records in levelPanelOpen.
                MenuElement.reopenPending = shopReturnState == 22;
                requestState(shopReturnState);
                break;
            case 22:
            case 26:
                // The resume buttons act only from the pause menu, going back to the level that is
                // still loaded.
                if (currentState == 7) {
                    requestState(10);
                }
                break;
            case 23:
                ask(ASK_RESTART, STR_RESTART_CONFIRM);
                break;
            case 24:
                // Pausing is refused once the level is won or lost, so the pause menu never covers
                // the loss alert or the results.
                if (currentState == 10 && !levelOver) {
                    requestState(7);
                }
                break;
            case 25:
                useSpecial();
                break;
            case 27:
                // The pause menu's shop opens only once SaveState reports the shop unlocked.
                if (SaveState.isShopUnlocked()) {
                    shopReturnState = 7;
                    requestState(26);
                }
                break;
            case 28:
                ask(ASK_LEAVE_LEVEL, STR_LEAVE_LEVEL_CONFIRM);
                break;
            case 29:
                MenuElement.statsChanged = true;
                requestState(22);
                break;
            case 30:
                requestState(16);
                break;
            case 31: {
                // "No" on a question
                int asked = pendingAsk;
                // pendingAsk was copied before closeOverlay cleared it; "no" on the post-level
                // offer still goes to the results, and on the about screen's offer still returns
                // to the main menu.
                closeOverlay();
                if (asked == ASK_BUY_AFTER_LEVEL) {
                    requestState(16);
                } else if (asked == ASK_BUY_FROM_ABOUT) {
                    requestState(5);
                }
                break;
            }
            case 32:
                ask(ASK_BUY, STR_BUY_FULL_VERSION);
                break;
            case 33:
                openLink(1);
                break;
            case 34:
                openLink(2);
                break;
            case 35:
                ask(ASK_QUIT_GAME, STR_QUIT_CONFIRM);
                break;
            case 36:
                openLink(3);
                break;
            case 37:
                MenuElement.scrollOptions();
                break;
            case 38:
                MenuElement.scrollByDelta();
                break;
            case 39:
                nextShopTutorialStep();
                break;
            case 40:
                requestState(31);
                break;
            case 41:
                requestState(5);
                break;
            case 42:
                // The skip button moves the first splash (1) on to the second (2), and any other
                // state to the title (4).
                requestState(currentState == 1 ? 2 : 4);
                break;
            case 43:
                minimize();
                break;
            case 44:
                // The level panel closes with its screen built anew.
                levelPanelOpen = false;
                requestState(22);
                break;
            case 45:
                ask(ASK_RESET, STR_RESET_CONFIRM);
                break;
            case 101:
                // OK on an overlay
                if (overlay == OVERLAY_LANGUAGE) {
                    closeOverlay();
                    // Confirming a language is the first-run answer, the age gate included.
                    ageGate = 1;
                    SaveState.saveAgeGate();
                    saveSettings();
                    // Confirming from the first-run list moves on to the first splash; from the
                    // options the screen underneath stays.
                    if (currentState == 27) {
                        requestState(1);
                    }
                } else {
                    closeOverlay();
                    // A dialog the actors waited on lets them go; the gauge game then starts.
                    if (dialog != null) {
                        setPopup(null);
                    }
                    // gaugePending is raised only by startDialog, so only the OK of such a dialog
                    // starts a gauge round.
                    if (gaugePending) {
                        gaugePending = false;
                        gaugeRunning = true;
                        // A round starts with an empty gauge and its whole time.
                        gaugeValue = 100;
                        gaugeTimer = GAUGE_TIME;
                    }
                }
                break;
            case 106:
                // "Yes" on a question
                answerYes();
                break;
            case 110:
                pickLanguage(param);
                break;
            case 112:
                closeOverlay();
                break;
            case 113:
                // Main menu "new game": the first level
                chooseLevel(0);
                break;
            case 114:
                // Score screen in trial mode: the full version is offered before the results
                ask(ASK_BUY_AFTER_LEVEL, STR_BUY_FULL_VERSION);
                break;
        }
    }

    /** Volume 0 to 100 from the pointer over the focused slider track, -1 without one. */
    private static int sliderValue() {
        MenuElement track = MenuElement.focusElement;
        if (track == null || track.hitBounds == null) {
            return -1;
        }
        int left = track.hitBounds[0];
        int width = track.hitBounds[2] - left;
        if (width <= 0) {
            return -1;
        }
        // Example: a track from x 100 to 300 and the pointer at 250 give (250 - 100) * 100 / 200 =
        // 75; a pointer left of the track gives a negative value, clamped to 0.
        return GLLib.max(0, GLLib.min(100, (GLLib.getPointerX() - left) * 100 / width));
    }

    /** Asks a yes/no question (buttons 106 and 31); the answer runs in answerYes. */
    private static void ask(int what, int textId) {
        // Refused while any menu is open, so a second question never replaces the first and
        // pendingAsk always belongs to the dialog on screen.
        if (MenuElement.menuActive) {
            return;
        }
        pendingAsk = what;
        overlay = OVERLAY_DIALOG;
        MenuElement.showDialog(-1, textId, null, 106, 31);
    }

    /** A message with one OK button (101). */
    private static void inform(int textId) {
        // Like ask it shows nothing while a menu is open; answerYes closes the question first so
        // its message can appear.
        if (MenuElement.menuActive) {
            return;
        }
        overlay = OVERLAY_INFO;
        MenuElement.showMenuScreen(textId, 101);
    }

    private static void closeOverlay() {
        // Pops exactly one menu level, then forgets the overlay kind and any pending question.
        MenuElement.popMenu();
        overlay = OVERLAY_NONE;
        pendingAsk = ASK_NONE;
    }

    private static void answerYes() {
        // Copied before closeOverlay clears pendingAsk, and the overlay is closed first so inform
        // can open its own message.
        int asked = pendingAsk;
        closeOverlay();
        switch (asked) {
            case ASK_QUIT_GAME:
                minimize();
                break;
            case ASK_RESTART:
                // A restart reloads the level through the loading screen; buildLevel drops any
                // checkpoint on the way.
                startLevel(currentLevel);
                break;
            case ASK_LEAVE_LEVEL:
                leaveLevel();
                break;
            case ASK_RESET:
                resetProgress();
                inform(STR_RESET_DONE);
                break;
            case ASK_BUY:
            case ASK_BUY_AFTER_LEVEL:
            case ASK_BUY_FROM_ABOUT:
                // All three offers buy the same item; only the one after a level also goes on to
                // the results.
                if (purchaseFullVersion()) {
                    inform(STR_PURCHASED);
                    if (asked == ASK_BUY_AFTER_LEVEL) {
                        requestState(16);
                    }
                } else {
                    inform(STR_NOT_PURCHASED);
                }
                break;
        }
    }

    /**
     * The billing call. trialMode is lifted only when the purchase is confirmed paid.
     */
    static boolean purchaseFullVersion() {
        // A null service or an unconfirmed purchase leaves trial mode on and changes nothing.
        if (billing == null || !billing.purchase(FULL_VERSION)) {
            return false;
        }
        trialMode = false;
        SaveState.purchaseLocked = true;
        // The indicator lives on screen 9, so it is refreshed at once when the purchase happens
        // there.
        if (MenuElement.currentScreen == 9) {
            MenuElement.updateIndicator();
        }
        return true;
    }

    private static void minimize() {
        try {
            // A failed platform request is ignored and the game simply stays up.
            GloftAS2M.instance.platformRequest("MIDlet://minimize");
        } catch (Exception e) {
        }
    }

    /** The links of screen 20 open the addresses the manifest gives as Link-1 to Link-3. */
    private static void openLink(int n) {
        String url = GloftAS2M.instance.getAppProperty("Link-" + n);
        if (url != null) {
            try {
                GloftAS2M.instance.platformRequest(url);
            } catch (Exception e) {
            }
        }
    }

    private static void showLanguageList() {
        if (MenuElement.menuActive) {
            return;
        }
        overlay = OVERLAY_LANGUAGE;
        // The same call pickLanguage uses to show the list again, with 110 for a row and 101 for
        // OK.
        MenuElement.showLanguageList(7, -1, null, 110, 101);
    }

    /**
     * A language row was touched: switch to it and show the list again with it highlighted.
     */
    private static void pickLanguage(int index) {
        if (index < 0 || index >= languages.length) {
            return;
        }
        // Over a screen, updateLanguageList switches and lays its texts out again; the first-run
        // list has no screen under it.
        if (MenuElement.currentScreen == -1) {
            selectLanguage(languages[index]);
        } else {
            MenuElement.updateLanguageList(index);
        }
        settingsChanged = true;
        // The list is popped and shown again in the new language, and marked as the language
        // overlay so OK (101) is taken as the language confirmation.
        MenuElement.popMenu();
        MenuElement.showLanguageList(7, -1, null, 110, 101);
        overlay = OVERLAY_LANGUAGE;
    }

    // ---------------------------------------------------------------------------------------------
    // Level map and shop
    // ---------------------------------------------------------------------------------------------

    private static void chooseLevel(int index) {
        if (index < 0 || index >= LEVEL_COUNT) {
            return;
        }
        // The trial plays the first level only.
        if (trialMode && index > 0) {
            ask(ASK_BUY, STR_BUY_FULL_VERSION);
            return;
        }
        // Checked after the trial prompt, so in trial any level past the first asks to buy even
        // while locked; debugFlags[7] lifts the lock.
        if (index > unlockedLevel && !debugFlags[7]) {
            return;
        }
        selectedIndex = index;
        // Example: index 2 starts level id 66.
        startLevel(FIRST_LEVEL_ID + index);
    }

    /** Checks the level can be played, then slides its panel in (rows 24-33 of screen 2). */
    private static void openLevelPanel(int index) {
        // Here the lock is checked before the trial prompt, so a locked level returns silently
        // while an unlocked one in trial asks to buy.
        if (index < 0 || index >= LEVEL_COUNT || (index > unlockedLevel && !debugFlags[7])) {
            return;
        }
        if (trialMode && index > 0) {
            ask(ASK_BUY, STR_BUY_FULL_VERSION);
            return;
        }
        selectedIndex = index;
        MenuElement.activeTouchId = index;
        MenuElement.layoutLevelPanel(true, true);
        // From now on button 15 starts a level instead of opening the panel; setState clears this
        // unless the shop sends the map back with reopenPending.
        levelPanelOpen = true;
    }

    /** Back to a first start's progress: no level won, no coins, no upgrades, no tutorial seen. */
    private static void resetProgress() {
        unlockedLevel = 0;
        SaveState.coins = 0;
        for (int i = 0; i < LEVEL_COUNT; i++) {
            SaveState.bestScores[i] = 0;
        }
        for (int i = 0; i < upgradePrices.length; i++) {
            Actor.upgrades[i][0] = 0;
        }
        SaveState.tutorialFlags = 0;
        tutorialDone = false;
        // Only the values above and SaveState's game state are reset; language, sound settings and
        // the purchase stay as they are.
        SaveState.resetGameState(false);
        SaveState.save(true);
        MenuElement.refreshMenuLayout();
    }

    private static int selectedShopItem = -1;

    private static void selectShopItem(int id) {
        // Ids outside upgradePrices are ignored, so -1 (nothing chosen) does nothing.
        if (id < 0 || id >= upgradePrices.length) {
            return;
        }
        selectedShopItem = id;
        if (MenuElement.tutorialStep == 4) {
            // Tutorial step 4 waits for the item to be taken; expandCategory moves it on.
            Actor.selectedUpgrade = id;
            // Column 1 of the upgrade's row is its category, which init filled from
            // upgradeCategories.
            MenuElement.expandCategory(Actor.upgrades[id][1]);
            return;
        }
        MenuElement.highlightSlot();
    }

    /**
     * Buys one of upgrade id with coins, or equips it when one is owned already.
     */
    static void buyUpgrade(int id) {
        if (id < 0 || id >= upgradePrices.length) {
            return;
        }
        if (Actor.isUpgradeLocked(id)) {
            MenuElement.showMessage(STR_UPGRADE_LOCKED);
            return;
        }
        // A coin purchase happens when none is owned or the item is already the selected one, so
        // buying on the equipped item buys another; with one owned and another item selected, the
        // tap only equips.
        if (Actor.upgrades[id][0] <= 0 || Actor.selectedUpgrade == id) {
            int price = upgradePrices[id];
            // Example: 120 coins buys upgrade 5 (price 120) and leaves 0; 119 coins shows the
            // no-coins message and changes nothing.
            if (!isEncodedAtLeast(SaveState.coins, price)) {
                MenuElement.showMessage(STR_NO_COINS);
                return;
            }
            SaveState.coins = addEncoded(SaveState.coins, -price);
            Actor.upgrades[id][0]++;
            playSound(SND_COIN);
        }
        Actor.selectedUpgrade = id;
        // Coins, counts and the selection are saved at once, also when the tap only equipped.
        SaveState.save(true);
        MenuElement.expandCategory(Actor.upgrades[id][1]);
    }

    /**
     * The tutorial's screen-wide button (row 112) lies over the shop, so each tap comes here. Step
     * 4 waits for the upgrade it points at (row 120, upgrade 1); step 5 shows its words, and the
     * tap after them ends the tutorial.
     */
    private static void nextShopTutorialStep() {
        int step = MenuElement.tutorialStep;
        if (step == 4) {
            // Only a tap inside element 120's area selects the item; other taps in step 4 do
            // nothing.
            if (isPointerIn(0, MenuElement.getElement(120).hitBounds)) {
                selectShopItem(1);
            }
        } else if (step >= 0 && step < 5) {
            // Steps 0 to 4 other than the waiting step 4 hand the current step to
            // showTutorialStep.
            MenuElement.showTutorialStep(step);
        } else if (step == 5 && (SaveState.tutorialFlags & 2) == 0) {
            // Seen for good from its last step on.
            MenuElement.showTutorialStep(5);
            SaveState.tutorialFlags |= 2;
            SaveState.save(true);
        } else if (step == 5) {
            // Once bit 2 of tutorialFlags is set, the next tap on step 5 ends the tutorial and
            // calls expandCategory with -1.
            MenuElement.endTutorial();
            MenuElement.expandCategory(-1);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sound
    // ---------------------------------------------------------------------------------------------

    static boolean isMusic(int id) {
        // These five ids get their own player in init and the music volume in playSound; every
        // other id is an effect.
        return id == MUSIC_MENU || id == MUSIC_LEVEL || id == 49 || id == 59 || id == 83;
    }

    /**
     * Plays sound id; loops 0 repeats it until stopped; a higher priority number is replaced
     * first. Music and effects play at their own volume, and nothing plays with the sound off.
     * The third value is 0 at every caller and picks nothing: the mixer finds the channel.
     */
    static void playSound(int id, int loops, int channel, int priority) {
        // Out-of-range ids and calls with sound off return before the mixer is touched, so
        // playMusic can still record currentMusic while sound is off.
        if (!soundOn || id < 0 || id >= SOUND_COUNT) {
            return;
        }
        SpriteSoundManager.playSound(id, loops, isMusic(id) ? musicVolume : soundVolume, priority, false, 0);
    }

    static void playSound(int id, int loops) {
        // Music gets 0 and effects 5, so under the rule above an effect gives way before music
        // does.
        playSound(id, loops, 0, isMusic(id) ? 0 : 5);
    }

    static void playSound(int id) {
        // loops 1 plays once.
        playSound(id, 1);
    }

    static void playSfx(int id) {
        playSound(id);
    }

    static void playSoundOnce(int id) {
        playSound(id);
    }

    static void playSoundEx(int id, int loops) {
        playSound(id, loops);
    }

    static void playSoundWithOptions(int id, int loops, int channel, int priority) {
        playSound(id, loops, channel, priority);
    }

    static void startSound(int id, int loops) {
        playSound(id, loops);
    }

    static void playLoopSound(int id, int loops) {
        playSound(id, loops);
    }

    static void playLoopSound(int id) {
        // loops 0 repeats until stopped, per the rule on playSound.
        playSound(id, 0);
    }

    static void playLoopingSound(int id, int loops) {
        playSound(id, loops);
    }

    static void startLoop(int id, int loops) {
        playSound(id, loops);
    }

    static void playSoundLoop(int id, int loops) {
        playSound(id, loops);
    }

    static void triggerEffect(int id, int loops) {
        playSound(id, loops);
    }

    /** Music replaces the music playing before it and loops. */
    static void playMusic(int id) {
        // Asking for the music already sounding does nothing, so setState can call this on every
        // state change without restarting the tune.
        if (id == currentMusic && musicPlaying) {
            return;
        }
        // A different track stops the old one first; that stopSound also raises
        // musicResumePending, which this call leaves raised.
        if (currentMusic >= 0 && currentMusic != id) {
            stopSound(currentMusic);
        }
        currentMusic = id;
        playSound(id, 0);
        // With sound off playSound plays nothing, so musicPlaying stays false and resumeMusic
        // starts the track when sound comes back on.
        musicPlaying = soundOn;
    }

    static void stopSound(int id, int fadeTime) {
        if (id < 0 || id >= SOUND_COUNT) {
            return;
        }
        SpriteSoundManager.stopSound(id, fadeTime);
        // Stopping the current music marks it for resumption, which refreshAfterSleep and the main
        // menu act on.
        if (id == currentMusic) {
            musicPlaying = false;
            MenuElement.musicResumePending = true;
        }
    }

    static void stopSound(int id) {
        stopSound(id, 0);
    }

    static void stopLoop(int id) {
        stopSound(id);
    }

    /** No sound is paused here: stopSound stops it, and a cinematic starts it again. */
    static boolean isSoundPaused(int id) {
        return false;
    }

    static void resumeSound(int id) {
        // Music restarts looping, an effect plays once.
        playSound(id, isMusic(id) ? 0 : 1);
    }

    /** Music has a player of its own and no channel, so its state is kept here. */
    static boolean isSoundPlaying(int id) {
        if (id == currentMusic && isMusic(id)) {
            return musicPlaying;
        }
        return SpriteSoundManager.isPlaying(id);
    }

    static boolean isSoundEnabled() {
        return soundOn;
    }

    /** The music of the current state comes back, if the sound is on. */
    static void resumeMusic() {
        // Only the recorded track is restarted, and only while it counts as stopped, so a second
        // call does not start it twice.
        if (currentMusic >= 0 && soundOn && !musicPlaying) {
            playSound(currentMusic, 0);
            musicPlaying = true;
        }
    }

    private static void playStateMusic() {
        int music;
        // Example: entering the results (24) after a win finds the level music already stopped by
        // completeLevel, leaves currentMusic at -1 and so lets the victory tune play alone.
        switch (currentState) {
            case 10:
            case 7:
                music = levelMusic;
                break;
            case 3:
            case 16:
            case 24:
                music = -1;
                break;
            default:
                music = MUSIC_MENU;
                break;
        }
        if (music == -1) {
            if (currentMusic >= 0) {
                stopSound(currentMusic);
            }
            currentMusic = -1;
        } else {
            playMusic(music);
        }
    }

    private static void stopAllSounds() {
        // Every id is stopped directly rather than through stopSound, so musicResumePending is
        // left alone and currentMusic is kept for resumeMusic.
        for (int i = 0; i < SOUND_COUNT; i++) {
            SpriteSoundManager.stopSound(i, 0);
        }
        musicPlaying = false;
    }

    static void vibrate(int duration, int strength) {
        // Vibration follows the sound switch: with sound off nothing buzzes.
        if (!soundOn) {
            return;
        }
        android.os.Vibrator vibrator = (android.os.Vibrator) com.solsatra.android.wrapper.ContextHolder.getContext()
                .getSystemService(android.content.Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Only duration reaches the Vibrator, as milliseconds.
            vibrator.vibrate(duration);
        }
    }

    private static void saveSettings() {
        // Cleared before the write, so one save covers every change made so far.
        settingsChanged = false;
        SaveState.saveMenuSettings(true);
    }

    // ---------------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------------

    static String getString(int id) {
        // Missing ids come back as an empty string, so a text id past the loaded table draws
        // nothing instead of throwing.
        return (id >= 0 && id < strings.length && strings[id] != null) ? strings[id] : "";
    }

    static int getLanguageIndex(int lang) {
        // Example: with languages {1, 2}, id 2 gives 1 and id 3 gives -1.
        for (int i = 0; i < languages.length; i++) {
            if (languages[i] == lang) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Switches to language lang and loads its strings. False when it is not offered or is the
     * current one already.
     */
    static boolean selectLanguage(int lang) {
        int index = getLanguageIndex(lang);
        // The stringsLanguage test lets the first call load even when lang already equals
        // language, as at start where language is 1 and no table is loaded.
        if (index == -1 || (lang == language && stringsLanguage == lang)) {
            return false;
        }
        language = lang;
        loadStrings(index);
        return true;
    }

    /**
     * Pack "/1": entry index = one language: u16 count, then per string u16 byte length and the
     * UTF-8 bytes.
     */
    private static void loadStrings(int index) {
        // The pack is closed before decoding, so only the raw entry is held while the table is
        // built.
        GLLib.openPack("/1");
        byte[] data = GLLib.readPackEntry(index);
        GLLib.closePack();
        // The count and lengths are masked to 16 unsigned bits, so 40000 reads as 40000, not as a
        // negative short.
        int count = GLLib.readShort(data, 0) & 0xFFFF;
        String[] table = new String[count];
        int offset = 2;
        for (int i = 0; i < count; i++) {
            // Example: a count of 2, then length 3 with "abc" and length 1 with "x", gives {"abc",
            // "x"} and leaves offset at 2 + 2 + 3 + 2 + 1 = 10.
            int length = GLLib.readShort(data, offset) & 0xFFFF;
            offset += 2;
            table[i] = new String(data, offset, length, java.nio.charset.StandardCharsets.UTF_8);
            offset += length;
        }
        // The new table replaces the old only once it is fully built.
        strings = table;
        stringsLanguage = languages[index];
    }

    /**
     * Fills fonts[i] from pack "/4", which the caller has opened; a font also gets its char map
     * from pack "/5" (an empty entry means a sprite sheet).
     */
    static void loadFont(int i) {
        Sprite sprite = new Sprite();
        // Entry i is read from the caller's pack before "/5" is opened, and "/4" is opened again
        // at the end so the caller's closePack closes the pack it expects.
        sprite.load(GLLib.readPackEntry(i), 0);
        GLLib.openPack("/5");
        byte[] map = GLLib.readPackEntry(i);
        GLLib.closePack();
        if (map != null && map.length >= 4) {
            // Four bytes per char-map entry: a 10-byte entry gives two ints and its last two bytes
            // are ignored.
            int[] charMap = new int[map.length >> 2];
            for (int k = 0; k < charMap.length; k++) {
                charMap[k] = GLLib.readInt(map, k << 2);
            }
            sprite.loadCharMap(charMap);
        }
        fonts[i] = sprite;
        GLLib.openPack("/4");
    }

    static void setFontLineSpacing(int spacing) {
        // Only font 1, the one loadGraphics loads, changes.
        fonts[1].setLineSpacing(spacing);
    }

    static String formatNumber(int n) {
        return Integer.toString(n);
    }

    /**
     * Textures need the GL context, so the first frame loads the graphics: the main font (1), measured
     * before any text shows (menu sprites load on first use), and the game sprites.
     */
    private static void loadGraphics() {
        GLLib.openPack("/4");
        fonts = new Sprite[packSize()];
        loadFont(1);
        GLLib.closePack();
        // Sprites load after "/4" is closed, from their own pack.
        loadSprites();
    }

    /** Pack "/2": entry i is the sprite of sprites[i]. */
    private static void loadSprites() {
        GLLib.openPack("/2");
        sprites = new Sprite[packSize()];
        for (int i = 0; i < sprites.length; i++) {
            byte[] data = GLLib.readPackEntry(i);
            // An empty entry leaves its slot null, so users of sprites must expect gaps.
            if (data.length > 0) {
                sprites[i] = new Sprite();
                sprites[i].load(data, 0);
            }
        }
        GLLib.closePack();
    }

    /** Entries in the open pack: readPackEntry answers null past the last one. */
    private static int packSize() {
        int count = 0;
        // Counting reads every entry once, so a pack whose entries are then loaded is read twice
        // over.
        while (GLLib.readPackEntry(count) != null) {
            count++;
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------------
    // Encoded values. Score and coins are kept plain: enc(a) + enc(b) = enc(a + b).
    // ---------------------------------------------------------------------------------------------

    static int decodeValue(int value) {
        // Identity: values are stored plain, so decoding, adding and comparing are plain
        // arithmetic.
        return value;
    }

    static int addEncoded(int value, int plain) {
        return value + plain;
    }

    static boolean isEncodedAtLeast(int value, int plain) {
        return decodeValue(value) >= plain;
    }

    static int incrementStat(int value, int n) {
        return addEncoded(value, n);
    }

    static int increment(int value, int n) {
        return incrementStat(value, n);
    }

    static int packValue(int value) {
        return value;
    }

    static int newSeed() {
        return GLLib.random(1, 128);
    }

    /** The saved progress: coins, highest level, best scores and the shop. */
    private static void loadProgress() {
        SaveState.loadShop();
        SaveState.coins = SaveState.savedCoins;
        // A saved level outside 0 to 7 is clamped, e.g. 9 becomes 7 and -1 becomes 0.
        unlockedLevel = GLLib.max(0, GLLib.min(LEVEL_COUNT - 1, SaveState.savedLevel));
        for (int i = 0; i < LEVEL_COUNT; i++) {
            SaveState.bestScores[i] = SaveState.savedBestScores[i];
        }
    }

    /** The results add 3400 when the level was finished with full health. */
    static boolean hasScoreBonus() {
        // A player at or above the maximum counts; with no player there is no bonus.
        return Actor.player != null && Actor.player.health >= Actor.getMaxHealth();
    }

    static void submitResults() {
        if (isConnected()) {
            // Sends the level index derived from the id, e.g. id 66 as 2.
            network.submitScore(getLevelIndex(currentLevel), decodeValue(SaveState.score));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Social and network
    // ---------------------------------------------------------------------------------------------

    static boolean isConnected() {
        return network != null && network.isConnected();
    }

    static String getNetworkStatus() {
        return network != null ? network.getStatus() : "off";
    }

    /** The social entry of the main menu: once the age gate is answered, while no external screen is up. */
    static boolean isExtraAvailable() {
        return ageGate != 0 && !ExternalScreen.isActive();
    }

    /** The saved progress, as the levels won; "0" hides the options' reset button. */
    static String getSaveInfo() {
        return formatNumber(unlockedLevel);
    }

    // ---------------------------------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void pointerPressed(int x, int y) {
        // Edges accumulate until readTouch clears them, so a press and a release between two
        // frames both reach the next frame.
        pointerEdges |= 1;
        pointerHeld = true;
    }

    @Override
    protected void pointerReleased(int x, int y) {
        pointerEdges |= 2;
        pointerHeld = false;
    }

    /** This frame's touch: went down, held, went up (a quick tap can do all in one frame). */
    private static void readTouch() {
        boolean down = pointerHeld;
        boolean pressed = (pointerEdges & 1) != 0;
        boolean released = (pointerEdges & 2) != 0;
        pointerEdges = 0;
        // The block lifts only on a frame where the finger is up and no new press arrived, so a
        // touch held across clearInput is ignored until lifted.
        if (touchBlocked && !down && !pressed) {
            touchBlocked = false;
        }
        touchDown = !touchBlocked && down;
        touchPressed = !touchBlocked && pressed;
        touchReleased = !touchBlocked && released;
        touchX = GLLib.getPointerX();
        touchY = GLLib.getPointerY();
        // Only a fresh press in a level becomes the frame's tap, which cinematic hotspots and
        // skipping read through keysPressed[0].
        if (touchPressed && currentState == 10) {
            keysPressed[0] = true;
        }
    }

    /**
     * Index of this frame's touch event of that kind for pointer id: 1 went down, 2 held, 6 went
     * up; -1 when there is none. Only pointer 0 exists.
     */
    static int findTouchEvent(int id, int kind) {
        // Kinds other than 1, 2 and 6 always give -1, and 0 is the only event index there is.
        if (id != 0) {
            return -1;
        }
        switch (kind) {
            case 1:
                return touchPressed ? 0 : -1;
            case 2:
                return touchDown ? 0 : -1;
            case 6:
                return touchReleased ? 0 : -1;
        }
        return -1;
    }

    /** Area is a rectangle {l, t, r, b} or a four-point polygon of eight values. */
    private static boolean contains(int[] area, int x, int y) {
        if (area == null) {
            return false;
        }
        if (area.length >= 8) {
            // Inside a convex quad when the point is on the same side of all four edges.
            int sign = 0;
            for (int i = 0; i < 4; i++) {
                int x1 = area[i << 1];
                int y1 = area[(i << 1) + 1];
                int x2 = area[((i + 1) & 3) << 1];
                int y2 = area[(((i + 1) & 3) << 1) + 1];
                // The sign of this cross product tells which side of the edge the point lies on.
                // Example: square (0,0), (10,0), (10,10), (0,10) and point (5,5): the first edge
                // gives 10 * 5 - 0 * 5 = 50 and the others are positive too, so the point is
                // inside.
                int cross = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
                // A point exactly on an edge's line gives 0 and is skipped, so points on the
                // border count as inside.
                if (cross != 0) {
                    if (sign == 0) {
                        sign = cross > 0 ? 1 : -1;
                    } else if ((cross > 0 ? 1 : -1) != sign) {
                        return false;
                    }
                }
            }
            return true;
        }
        // Rectangles are half-open: left and top inclusive, right and bottom exclusive, so {0, 0,
        // 10, 10} holds x 0 to 9.
        return x >= area[0] && x < area[2] && y >= area[1] && y < area[3];
    }

    static boolean isPressedIn(int[] area) {
        return touchPressed && contains(area, touchX, touchY);
    }

    static boolean isHeldIn(int[] area) {
        return touchDown && contains(area, touchX, touchY);
    }

    /** The second value is always false in the callers: the release is not consumed. */
    static boolean isReleasedIn(int[] area, boolean consume) {
        boolean in = touchReleased && contains(area, touchX, touchY);
        if (in && consume) {
            // Consuming clears the release for the rest of the frame, so later tests see none.
            touchReleased = false;
        }
        return in;
    }

    static boolean isPointerIn(int id, int[] area) {
        // Tests the last pointer position whether or not the finger is down; only the block after
        // clearInput makes it false.
        return id == 0 && !touchBlocked && contains(area, touchX, touchY);
    }

    /** Takes the tap of this frame, once. */
    static boolean consumeTap() {
        boolean tap = keysPressed[0];
        keysPressed[0] = false;
        return tap;
    }

    /** Drops the input pending now; a touch still down counts only after it is lifted. */
    static void clearInput() {
        touchBlocked = true;
        pointerEdges = 0;
        touchPressed = false;
        touchDown = false;
        touchReleased = false;
        keysPressed[0] = false;
    }

    static void resetInput() {
        clearInput();
    }

    /**
     * A cinematic holds the player (Actor.isPaused, cinematic setting 1/4) until it ends; the HUD,
     * its overlays and the level countdown stop with it. A menu over the HUD is not a pause: the
     * HUD screen must keep updating and drawing it.
     */
    static boolean isPaused() {
        return Actor.isPaused;
    }

    static void setControlsLocked(boolean locked) {
        inputLocked = locked;
    }

    // ---------------------------------------------------------------------------------------------
    // Starting, winning and losing a level
    // ---------------------------------------------------------------------------------------------

    /** Goes through the loading screen to level id. */
    static void startLevel(int level) {
        currentLevel = level;
        // Both current and pending are set, so the build behind the loading screen loads this same
        // id.
        pendingLevel = level;
        stateAfterLoading = 10;
        // buildLevel runs on the second update of the loading state, after the loading screen has
        // been drawn once.
        requestState(3);
    }

    /** Runs behind the loading screen: a new session and a fresh level. */
    private static void buildLevel() {
        saveFlags = 0;
        // Order matters: the old checkpoint and actors go first, then the level's state and the
        // session's score, coins and clock, then the data loads, the upgrade applies and
        // restartLevel starts the clock and camera from the new player.
        SaveState.releaseSnapshot();
        Actor.resetGame();
        resetLevelState();
        SaveState.score = 0;
        SaveState.levelCoins = 0;
        SaveState.levelClock = 0;
        loadLevel(pendingLevel);
        applyUpgrade();
        restartLevel();
        stateFlags |= 1;
    }

    /**
     * The shop's selected upgrade is used up by the level that starts: its category gives the
     * power (0 rage, 1 speed, 2 shield).
     */
    private static void applyUpgrade() {
        hasRage = false;
        hasSpeed = false;
        hasShield = false;
        int id = Actor.selectedUpgrade;
        // Example: upgrade 4 selected with 2 owned: one is used, 1 is left, and its category 1
        // gives speed for this level. With none owned the level runs with no power.
        if (id >= 0 && id < upgradePrices.length && Actor.upgrades[id][0] > 0) {
            Actor.upgrades[id][0]--;
            switch (Actor.upgrades[id][1]) {
                case 0:
                    hasRage = true;
                    break;
                case 1:
                    hasSpeed = true;
                    break;
                case 2:
                    hasShield = true;
                    break;
            }
        }
    }

    /** Clears what belongs to one level before it is loaded again. */
    static void resetLevelState() {
        levelOver = false;
        alertPending = false;
        deathTimer = 0;
        endLevelRequested = false;
        saveRequested = false;
        stageCleared = false;
        stageIndex = 0;
        objectiveIndex = 0;
        waveData = null;
        waveCount = 0;
        activeCinematic = null;
        renderer = null;
        currentEvent = null;
        playerControl = true;
        inputLocked = false;
        walkTargetX = -1;
        quakeActive = false;
        quakeOffset = 0;
        flashTimer = 0;
        scrollActive = false;
        scrollSpeed = 0;
        scrollStep = 0;
        scrollMode = 0;
        scrollTarget = null;
        scrollAccel = 0;
        markerPassed = false;
        eventFlag = false;
        eventFlags = 0;
        flagTriggered = false;
        currentZone[0] = currentZone[1] = 0;
        previousZone[0] = previousZone[1] = 0;
        tutorialMode = false;
        tutorialPrompt = false;
        tutorialArrow = false;
        tutorialFinished = false;
        gaugeRunning = false;
        gaugePending = false;
        // setPopup and setDirector clear each whole group of alias fields at once.
        setPopup(null);
        setDirector(null);
        activePopup = null;
        queuedPopup = null;
        activeHint = null;
        hasLevelStats = true;
        // A fresh array, so the statistics of the last level are not shared with anything still
        // holding the old one.
        levelStats = new int[6];
        // Clearing the pause lets the new level's actors and HUD run even if a cinematic was
        // holding them when the last level ended.
        Actor.isPaused = false;
    }

    /**
     * After a load or a checkpoint restore: the player, camera, clock and HUD start over from where
     * the level stands.
     */
    static void restartLevel() {
        levelOver = false;
        deathTimer = 0;
        running = true;
        firstFrame = true;
        playerControl = true;
        skipEnabled = true;
        scrollLockPending = true;
        if ((saveFlags & 4) != 0) {
            // A restore brings back the clock of the checkpoint.
            levelTime = timerStart;
        } else {
            levelTime = 0;
            if (Actor.player != null) {
                Actor.player.health = Actor.getMaxHealth();
            }
            Actor.energy = 0;
        }
        if (levelTimeLimit > 0) {
            // countdownStart is set back by levelTime, so the countdown counts as already run that
            // long: a restore with timerStart 20000 and a 60-second limit leaves 40000 ms.
            Actor.countdownStart = SaveState.levelClock - levelTime;
            Actor.countdownLength = levelTimeLimit * 1000;
        }
        centerCamera();
        int index = getLevelIndex(currentLevel);
        // The start cinematic plays only on a fresh start, never after a restore, and the first
        // level skips it once its tutorial is done.
        if (levelStartCinematic > 0 && (saveFlags & 4) == 0 && !(index == 0 && tutorialDone)) {
            int cinematic = Cinematic.findCinematicIndex(levelStartCinematic);
            if (cinematic >= 0) {
                // Marks that this cinematic ending with its tutorial finished completes the first
                // level's tutorial for good.
                tutorialPending = index == 0;
                startCinematic(cinematic, true);
            }
        }
    }

    static void restartCoopLevel(boolean restored) {
        restartLevel();
    }

    /** Drops the session: the values a new level or a return to the menus must not keep. */
    static void clearSession() {
        timer = 0;
        timerStart = 0;
        timeLeft = 0;
        hasShield = false;
        hasSpeed = false;
        hasRage = false;
        hasLevelStats = false;
        waveCount = 0;
        for (int i = 0; i < slotValues.length; i++) {
            slotValues[i] = 0;
        }
        selection = -1;
    }

    static void setSelection(int value) {
        selection = value;
    }

    /** The end-of-level trigger reached (or a cinematic asked for it): the level is won. */
    static void completeLevel() {
        // Winning and losing both set levelOver, so whichever comes first holds and the other
        // returns here.
        if (levelOver) {
            return;
        }
        levelOver = true;
        running = false;
        int index = getLevelIndex(currentLevel);
        // The results screen (16) adds the level's bonuses to the score: 1 the clear, 3 the health
        // left, 2 a percentage for a level without a hit taken. The time left adds at once.
        Actor.levelBonuses[index][1] = CLEAR_BONUS;
        // Example: 50 health left gives 50 * 20 = 1000; negative health counts as 0.
        Actor.levelBonuses[index][3] = Actor.player != null ? GLLib.max(0, Actor.player.health) * 20 : 0;
        Actor.levelBonuses[index][2] = levelStats[1] == 0 ? 10 : 0;
        if (levelTimeLimit > 0) {
            // Example: 45000 ms left adds 450 points.
            SaveState.score = addEncoded(SaveState.score, GLLib.max(0, timeLeft / 100));
        }
        // Winning the last level (index 7) unlocks nothing more, and an earlier win unlocks the
        // next level only if it was not already.
        if (index + 1 > unlockedLevel && index + 1 < LEVEL_COUNT) {
            unlockedLevel = index + 1;
        }
        // All sounds stop, the level music included, so the victory tune plays alone;
        // playStateMusic for state 24 then keeps the music off.
        stopAllSounds();
        playSound(SND_VICTORY, 1);
        requestState(24);
    }

    /** Health gone or time up: the alert offers to try again (17) or go to the level map (14). */
    private static void loseLevel() {
        if (levelOver) {
            return;
        }
        levelOver = true;
        running = false;
        playSound(SND_LOSE);
        alertPending = true;
        showLevelAlert();
    }

    private static void showLevelAlert() {
        // Deferred while a menu is open; updateLevel calls this every frame after the level ends,
        // so the alert appears once the menu closes.
        if (alertPending && !MenuElement.menuActive) {
            alertPending = false;
            overlay = OVERLAY_ALERT;
            MenuElement.showAlert(-1, -1, getString(STR_LEVEL_FAILED), 17, 14);
        }
    }

    /** Again from the last checkpoint, or from the start without one. */
    private static void retryLevel() {
        if (continueCount > 0) {
            continueCount--;
        }
        // With a checkpoint the level is not reloaded: the snapshot is restored into the loaded
        // actors and state 10 is entered directly, without the loading screen.
        if (SaveState.hasSnapshot()) {
            SaveState.restoreSnapshot();
            SaveState.releaseSnapshot();
            levelOver = false;
            stateFlags |= 1;
            requestState(10);
        } else {
            startLevel(currentLevel);
        }
    }

    private static void leaveLevel() {
        running = false;
        stopAllSounds();
        // The checkpoint is dropped and the progress saved before the map shows.
        SaveState.releaseSnapshot();
        SaveState.save(true);
        requestState(22);
    }

    /** Cinematic action 10: a checkpoint here. */
    static void saveProgress() {
        levelStats[5]++;
        // pendingLevel is set so a later rebuild reloads this level.
        pendingLevel = currentLevel;
        SaveState.saveCheckpoint();
    }

    static int getLevelIndex(int level) {
        // Example: id 66 gives 2; ids below 64 give 0 and ids above 71 give 7, so any id reads a
        // valid entry.
        return GLLib.max(0, GLLib.min(LEVEL_COUNT - 1, level - FIRST_LEVEL_ID));
    }

    // ---------------------------------------------------------------------------------------------
    // Level loading
    // ---------------------------------------------------------------------------------------------

    /**
     * Builds level id from pack "/7", entry id - 64. An entry is a run of little-endian shorts:
     * <pre>
     * width height            pixel size of the main map (layer 4)
     * walkTop walkBottom      the band, in pixels, the player and the enemies walk in
     * flags                   level predicates: 1 depth, 2 side view, 4 alt input, 8 wide map,
     *                         16 tall map, 32 co-op, 64 second path, 128 bottom aligned, 256 alt layout
     * music timeLimit startCinematic   sound id, seconds (0 none), cinematic id (0 none)
     * layerCount, then per layer:
     *     layer sprite cols rows parallax wrapX wrapY
     *     runCount, runCount x (count cell)     cells of 32x32 pixels, -1 empty
     *     runCount, runCount x (count flag)     collision flags per cell
     * waypointCount, then 13 shorts each        ObjectDef rows
     * actorCount, then 22 shorts each           Actor rows as Actor.init reads them: kind, group,
     *                                           x, y, sprite, anim, sequence, transform, flags,
     *                                           level, scale, ... (per kind)
     * </pre>
     * The player is the row of kind 2 ([11] its hit power); Actor's code runs the others: enemies
     * of kind 6 ([12] reach, [13] health, [15] attack delay, [20] hit damage), triggers of kind 3
     * ([10] type: 10 checkpoint, 20 end of level; [11..14] their zone) and the map layers (kinds
     * 8000-8005). Actor rows come in the order of their groups, the map layers (groups 6000 and
     * up) last, so the checkpoint walk finds them in the same order every time.
     */
    static void loadLevel(int level) {
        currentLevel = level;
        GLLib.openPack("/7");
        // getLevelIndex clamps, so the entry read is always one of the eight.
        byte[] data = GLLib.readPackEntry(getLevelIndex(level));
        GLLib.closePack();
        // A one-element array serves as the read cursor that next and nextRow advance.
        int[] at = {0};
        int width = next(data, at);
        int height = next(data, at);
        int walkTop = next(data, at);
        int walkBottom = next(data, at);
        levelFlags = next(data, at);
        levelMusic = next(data, at);
        levelTimeLimit = next(data, at);
        levelStartCinematic = next(data, at);

        // Pixel values become 8.8 fixed point: a map 3200 px wide gives worldWidth 819200.
        worldWidth = width << 8;
        playArea[0] = 0;
        playArea[1] = walkTop << 8;
        playArea[2] = width << 8;
        playArea[3] = walkBottom << 8;
        topY = walkTop << 8;
        groundY = walkBottom << 8;
        groundHeight = groundY;
        centerLineX = width >> 1;
        originX = 0;
        originY = 0;

        // All six layers are cleared first, so a layer the new level does not define keeps no
        // cells from the last level and hitsLayer answers false for it.
        for (int i = 0; i < 6; i++) {
            layerCells[i] = null;
            layerFlags[i] = null;
            SpriteSoundManager.initCell(i);
        }
        int layers = next(data, at);
        for (int l = 0; l < layers; l++) {
            int layer = next(data, at);
            int sprite = next(data, at);
            int cols = next(data, at);
            int rows = next(data, at);
            // layer must be 0 to 5, the size of these arrays.
            layerParallax[layer] = next(data, at);
            int wrapX = next(data, at);
            int wrapY = next(data, at);
            // Two bytes per cell: (cols * rows) << 1, since * binds tighter than <<. Cells no run
            // covers stay 0.
            byte[] cells = new byte[cols * rows << 1];
            int runs = next(data, at);
            // Example: runs (3, 5) then (2, -1) write id 5 into cells 0 to 2 and -1 into cells 3
            // and 4.
            for (int r = 0, cell = 0; r < runs; r++) {
                int count = next(data, at);
                int id = next(data, at);
                for (int k = 0; k < count; k++, cell++) {
                    GLLib.writeShort(cells, cell << 1, id);
                }
            }
            byte[] flags = new byte[cols * rows];
            runs = next(data, at);
            for (int r = 0, cell = 0; r < runs; r++) {
                int count = next(data, at);
                int flag = next(data, at);
                for (int k = 0; k < count; k++, cell++) {
                    flags[cell] = (byte) flag;
                }
            }
            // A 4-byte header with the column and row counts, as defineCellLayer takes them.
            byte[] header = new byte[4];
            GLLib.writeShort(header, 0, cols);
            GLLib.writeShort(header, 2, rows);
            layerCells[layer] = cells;
            layerFlags[layer] = flags;
            layerCols[layer] = cols;
            layerRows[layer] = rows;
            // defineCellLayer repacks the flags it is given, so it gets a copy.
            SpriteSoundManager.defineCellLayer(layer, header, cells, flags.clone(), sprites[sprite], false, 0, wrapX, wrapY);
        }

        int waypoints = next(data, at);
        for (int w = 0; w < waypoints; w++) {
            // Each waypoint row is 13 shorts; the cursor must step past all of them to reach the
            // actor count.
            ObjectDef.addEntry(nextRow(data, at, 13));
        }

        // Cleared first so Actor.player comes only from this level's kind-2 row; without one it
        // stays null, and controlPlayer and drawLevel then return at once.
        Actor.player = null;
        int actors = next(data, at);
        // The snapshot size starts at 4 bytes and grows by each actor's snapshot size.
        int bufferSize = 4;
        for (int a = 0; a < actors; a++) {
            short[] row = nextRow(data, at, 22);
            Actor actor = Actor.createActor(row[0], row);
            // If several rows have kind 2, the last one becomes the player.
            if (row[0] == KIND_PLAYER) {
                Actor.player = actor;
            }
            if (actor.stats != null) {
                bufferSize += SaveState.getSnapshotSize(actor.kind, actor.stats.length);
            }
        }
        // Once all exist, each actor takes its first state: the links between them by id, the
        // enemies' timers and health, the player's health, the boxes.
        for (int a = 0; a < Actor.enemyCount; a++) {
            Actor.enemies[a].initState();
        }
        if (Actor.dataBuffer == null) {
            // The HUD counters' countdowns (Actor.restartCountdown, tickCountdowns).
            Actor.dataBuffer = new byte[3];
        }
        // A restore reloads the level and then reads the buffer, so a big enough one is kept.
        if (SaveState.saveBuffer == null || SaveState.saveBuffer.length < bufferSize) {
            SaveState.saveBuffer = new byte[bufferSize];
        }
    }

    private static int next(byte[] data, int[] at) {
        // A value keeps whatever sign GLLib.readShort gives; loadStrings masks with 0xFFFF where
        // it needs unsigned lengths.
        int value = GLLib.readShort(data, at[0]);
        at[0] += 2;
        return value;
    }

    private static short[] nextRow(byte[] data, int[] at, int length) {
        short[] row = new short[length];
        for (int i = 0; i < length; i++) {
            row[i] = (short) next(data, at);
        }
        return row;
    }

    static void setWaveCount(int count) {
        waveCount = count;
    }

    /** The levels keep no wave state of their own: a restore takes the actors' saved states. */
    static boolean hasWaveChange() {
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Cinematics and events
    // ---------------------------------------------------------------------------------------------

    /**
     * Pack "/8": one entry per cinematic: id, track count, then per track its byte length and
     * bytes (the format Cinematic reads).
     */
    private static void loadCinematics() {
        GLLib.openPack("/8");
        int count = packSize();
        cinematicIds = new int[count];
        cinematicTracks = new byte[count][][];
        // Index c in both arrays is the cinematic's index; its id is only in cinematicIds.
        for (int c = 0; c < count; c++) {
            byte[] data = GLLib.readPackEntry(c);
            int[] at = {0};
            cinematicIds[c] = next(data, at);
            byte[][] tracks = new byte[next(data, at)][];
            for (int t = 0; t < tracks.length; t++) {
                // Each track is copied out of the entry, so the entry buffer is not kept once the
                // loop ends.
                tracks[t] = new byte[next(data, at)];
                System.arraycopy(data, at[0], tracks[t], 0, tracks[t].length);
                at[0] += tracks[t].length;
            }
            cinematicTracks[c] = tracks;
        }
        GLLib.closePack();
    }

    /** Argument bytes of cinematic command op (100 and up), from Cinematic's own table. */
    static int getCommandSize(int op) {
        int i = op - 100;
        // Example: op 103 reads argSizes[3]; ops below 100 or past the table give 0.
        return (i >= 0 && i < Cinematic.argSizes.length) ? Cinematic.argSizes[i] : 0;
    }

    /**
     * Plays the cinematic at index (not id). With lockInput it holds the player until it ends with
     * Actor.isPaused, the pause that its setting 4 sets: no controls, the HUD and the actors'
     * countdowns stand still, and the fighters hold (holdFighters).
     */
    static void startCinematic(int index, boolean lockInput) {
        if (index < 0 || index >= cinematicTracks.length) {
            return;
        }
        if (activeCinematic != null && !activeCinematic.isFinished()) {
            activeCinematic.stop();
        }
        activeCinematic = new Cinematic();
        activeCinematic.startCinematic(index);
        activeCinematic.reset();
        cutscenePlaying = true;
        cutsceneSkipped = false;
        // Without lockInput, any pause left by an earlier cinematic is lifted.
        Actor.isPaused = lockInput;
    }

    static void playCinematic(int index, boolean lockInput) {
        startCinematic(index, lockInput);
    }

    private static void updateCinematics() {
        if (activeCinematic != null) {
            // A tap skips the cinematic, once per game, while skipping is allowed. The tap does
            // nothing else: the player, whom the skipped cinematic lets go in this same frame,
            // sees no touch until the finger is lifted.
            if (keysPressed[0] && skipEnabled && !skipUsed && !activeCinematic.skipping && activeCinematic.isRunning()
                    && !activeCinematic.isWaiting()) {
                activeCinematic.skipping = true;
                skipUsed = true;
                cutsceneSkipped = true;
                clearInput();
            }
            activeCinematic.update(GLLib.frameTime);
            // A skipped cinematic runs a step per update call: it runs through to its end (or a
            // hotspot round's wait) within this frame.
            for (int steps = 0; activeCinematic != null && activeCinematic.skipping && !activeCinematic.isFinished()
                    && !activeCinematic.isWaiting() && steps < 2000; steps++) {
                activeCinematic.update(GLLib.frameTime);
            }
            if (activeCinematic != null && activeCinematic.isFinished()) {
                // A finished cinematic lets go of everything it may have held: input, the pause
                // and the camera, which goes back to following the player.
                activeCinematic = null;
                cutscenePlaying = false;
                inputLocked = false;
                Actor.isPaused = false;
                if (tutorialPending && tutorialFinished) {
                    tutorialDone = true;
                    tutorialPending = false;
                }
                setCameraMode(0);
            }
        }
        // Events run alongside the cinematic and pause nothing.
        if (currentEvent != null) {
            currentEvent.update(GLLib.frameTime);
            // Null-checked again in case the event's own update cleared currentEvent.
            if (currentEvent != null && currentEvent.isFinished()) {
                currentEvent = null;
                eventRunning = false;
            }
        }
    }

    /**
     * Runs the cinematic with this id as the current event; ids without a cinematic do nothing.
     */
    static void runEvent(int id) {
        int index = Cinematic.findCinematicIndex(id);
        // Only one event at a time: an id asked for while one runs is dropped, not queued.
        if (index < 0 || (currentEvent != null && !currentEvent.isFinished())) {
            return;
        }
        currentEvent = new Cinematic();
        currentEvent.startCinematic(index);
        currentEvent.reset();
        eventRunning = true;
        eventScript = cinematicTracks[index];
        eventCount++;
    }

    static void startEvent(int id) {
        runEvent(id);
    }

    static void triggerEvent(int id) {
        runEvent(id);
    }

    static void runScript(int id) {
        runEvent(id);
    }

    static void notifyEvent(int id) {
        triggerEvent(id);
    }

    static void resetEvents() {
        currentEvent = null;
        eventRunning = false;
        eventCount = 0;
    }

    static void startTutorial() {
        tutorialMode = true;
        tutorialPrompt = true;
        tutorialArrow = true;
        tutorialFinished = false;
        MenuElement.updateHud(16, -1);
    }

    static void showTitleCard() {
        MenuElement.updateHud(14, -1);
    }

    static void hideTitleCard() {
        MenuElement.updateHud(15, -1);
    }

    static void showObjective() {
        MenuElement.updateHud(11, -1);
    }

    static void hideObjective() {
        MenuElement.updateHud(12, -1);
    }

    static void completeObjective() {
        MenuElement.updateHud(13, -1);
        playSound(19);
    }

    /** Cinematic action 17: the level's menu opens. */
    static void openMap() {
        if (currentState == 10 && !levelOver) {
            requestState(7);
        }
    }

    static void beginSequence() {
        // Puts the camera back on the player and locks the controls until endIntroSequence.
        cameraMode = 0;
        setControlsLocked(true);
    }

    static void endIntroSequence() {
        setControlsLocked(false);
        scrollAccel = 0;
    }

    static void startScene(int scene) {
        stageIndex = scene;
        centerCamera();
    }

    static void addLevelCoins(int coins) {
        SaveState.levelCoins = addEncoded(SaveState.levelCoins, coins);
        // Counted both in the session coins and in statistic 2, then shown on the HUD.
        levelStats[2] += coins;
        updateHud();
    }

    /** The end of Actor.takeDamage, the player's hit taken: counted, and the phone buzzes. */
    static void onUnitHit() {
        levelStats[1]++;
        vibrate(70, 10);
    }

    static void setFlag(int id, int value) {
        if (id >= 0 && id < gameInts.length) {
            gameInts[id] = value;
        }
    }

    static void setLightingMode(int mode) {
        lightingMode = mode;
        dimLayer4 = mode != 0;
    }

    // ---------------------------------------------------------------------------------------------
    // HUD, popups, dialogs
    // ---------------------------------------------------------------------------------------------

    static void updateHud() {
        MenuElement.updateHud(2, decodeValue(SaveState.score));
        MenuElement.updateHud(6, decodeValue(SaveState.levelCoins));
    }

    static void refreshHud() {
        updateHud();
    }

    /** 0 hides the HUD (a cinematic has the screen), anything else shows it. */
    static void setHudMode(int mode) {
        hudHidden = mode == 0;
    }

    static boolean isTimerHidden() {
        return hudHidden || cutscenePlaying;
    }

    /** Cinematic command 101: a hotspot round starts, the HUD steps aside. */
    static void refreshLayout() {
        MenuElement.updateHud(1, -1);
    }

    static void showMessage(int textId, int soundId) {
        MenuElement.showMessage(textId);
        playSound(soundId);
    }

    /** Message textId in a box; the actors wait until it is closed with OK (101). */
    static void startDialog(int textId) {
        // Replacing the dialog group drops any dialog already held.
        setPopup(new Popup(textId, 0));
        dialog.show();
        // With a menu already open only the Popup is kept, and the message box itself is not put
        // up.
        if (!MenuElement.menuActive) {
            overlay = OVERLAY_INFO;
            MenuElement.showMenuScreen(textId, 101);
        }
        // Raised so the OK that closes this dialog starts a gauge round.
        gaugePending = true;
    }

    static void stopGauge() {
        gaugeRunning = false;
        gaugeTimer = 0;
        setPopup(null);
    }

    static void setPopup(Popup popup) {
        dialog = popup;
        activeDialog = popup;
        primaryHelper = popup;
    }

    static void setDirector(Popup popup) {
        director = popup;
        activeMenu = popup;
        secondaryHelper = popup;
        activeScreen = popup;
    }

    /**
     * A modal step the actors wait on: a dialog, the director of a scripted scene or a popup.
     * State 1 while it holds the actors, 3 once they may run again, 5 when it is gone.
     */
    static final class Popup {
        int state;
        int textId;
        /**
         * Frames left while held; 0 means held until something else changes the state, as for the
         * dialogs startDialog makes.
         */
        int timer;
        Actor owner;

        Popup(int textId, int frames) {
            this.textId = textId;
            this.timer = frames;
        }

        boolean isState(int s) {
            return state == s;
        }

        boolean isInState(int s) {
            return isState(s);
        }

        boolean hasState(int s) {
            return isState(s);
        }

        boolean hasStage(int s) {
            return isState(s);
        }

        void setState(int s) {
            state = s;
        }

        boolean isReady() {
            return state == 0;
        }

        void show() {
            state = 1;
            // The dialog group's own popup gets its message screen from startDialog, so only other
            // popups become activePopup and put up their text here.
            if (this != dialog) {
                activePopup = this;
                if (queuedPopup == this) {
                    queuedPopup = null;
                }
                // A negative textId shows no message.
                if (textId >= 0) {
                    MenuElement.showMessage(textId);
                }
            }
        }

        /** The actor is held for the given frames, then let go. */
        void schedule(int frames, Actor actor) {
            owner = actor;
            timer = frames;
            state = 1;
        }

        void update() {
            if (state == 1) {
                // Example: schedule(2, a): the first update leaves 1 frame, the second reaches 0
                // and moves to 3, the third to 5. A timer of 0 never counts, so such a popup stays
                // at 1.
                if (timer > 0 && --timer == 0) {
                    state = 3;
                }
            } else if (state == 3) {
                state = 5;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playing a level
    // ---------------------------------------------------------------------------------------------

    private static void updateLevel() {
        if (levelOver) {
            // A lost level whose alert could not be shown yet shows it now.
            showLevelAlert();
            return;
        }
        // An open menu freezes the level: no time passes and no actor runs while a dialog or menu
        // is up.
        if (MenuElement.menuActive) {
            return;
        }
        int dt = GLLib.frameTime;
        // levelTime and SaveState.levelClock advance together by the frame's milliseconds; the
        // countdown below is measured on levelClock.
        levelTime += dt;
        timer = levelTime;
        SaveState.levelClock += dt;

        // Script flags are taken before the cinematics run, so a flag a cinematic raises now is
        // taken on the next frame.
        consumeRequests();
        updateCinematics();
        if (director != null) {
            director.update();
        }
        // The player is driven and the fighters held before Actor's frame, so the enemies react to
        // this frame's player state and boxes.
        controlPlayer();
        holdFighters();
        // Actor's own frame: every actor near the view takes its logic (the enemies' AI, the
        // triggers), and the draw list is built.
        Actor.updateActors(Actor.enemies, Actor.enemyCount);
        countFallen();
        Actor.compactEnemies();
        Actor.tickCountdowns();
        // afterHits compares with the health controlPlayer recorded before Actor's frame, so it
        // sees exactly the damage dealt during updateActors.
        afterHits();
        updateCamera();
        updateShake();
        if (flashTimer > 0) {
            // flashTimer counts milliseconds down here, and only in a running level.
            flashTimer = GLLib.max(0, flashTimer - dt);
        }
        if (levelTimeLimit > 0) {
            // Example: a 60-second limit started at levelClock 0, with levelClock now 45000,
            // leaves 60000 - 45000 = 15000 ms.
            timeLeft = GLLib.max(0, Actor.countdownLength - (SaveState.levelClock - Actor.countdownStart));
            if (timeLeft == 0) {
                loseLevel();
            }
        }
        firstFrame = false;
        if (endLevelRequested) {
            endLevelRequested = false;
            completeLevel();
        }
        if (Actor.player != null && Actor.player.health <= 0) {
            // The player is down (takeDamage put it in state 5): the fall plays before the alert.
            deathTimer += dt;
            if (deathTimer > 1500) {
                loseLevel();
            }
        }
    }

    /** Flags set by cinematics and scripts are taken here, once each. */
    private static void consumeRequests() {
        if (saveRequested) {
            saveRequested = false;
            // A requested checkpoint is taken at the top of the frame, before any actor moves.
            saveProgress();
        }
        if (eventFlag) {
            eventFlag = false;
            eventFlags |= 0x40;
        }
        if (flagTriggered) {
            flagTriggered = false;
            stageCleared = true;
        }
        if (markerPassed) {
            markerPassed = false;
            scrollLocked = false;
        }
        if (scrollActive) {
            scrollActive = false;
            // scrollActive is one-shot: it turns autoScroll on and is cleared, and autoScroll then
            // stays on.
            autoScroll = true;
        }
        // The alarm a cinematic switches on is the switch kind-5 actors wait for.
        switchOn = alarmEnabled;
    }

    private static boolean canControl() {
        // All five must hold: the player exists and lives, no cinematic pause, no locked input and
        // control not taken away.
        return playerControl && !inputLocked && !Actor.isPaused && Actor.player != null
                && Actor.player.health > 0;
    }

    /**
     * The player's controller, which Actor's code lacks: it turns the keys and touches into the
     * player's touch keys, then moves the player and sets its state in the numbers the enemies
     * react to. The hit itself lands in the enemies' own update (engageTarget), on the enemy the
     * player locked on.
     */
    private static void controlPlayer() {
        Actor player = Actor.player;
        if (player == null) {
            return;
        }
        // Recorded before any actor runs, for afterHits.
        lastHealth = player.health;
        // Zeroed while control is off, so the player's touch keys never hold a stale press.
        player.touchKeys = canControl() ? readPlayerKeys(player) : 0;
        // The boxes the enemies test the player with: hit (0), attack (1), body (100) and the aim
        // box (99) they close in on.
        player.updateCombatBoxes();
        player.updateBounds(99);
        if (player.aura != null && player.aura.isEnded()) {
            // The hit aura ends the time in which takeDamage ignores further hits.
            player.aura = null;
        }
        if (player.health <= 0 || !canControl()) {
            return;
        }
        if (player.state == PLAYER_HIT || player.state == PLAYER_SPECIAL) {
            // An attack cannot be cancelled: until its sequence ends, no move or new hit is taken.
            if (!player.isEnded()) {
                return;
            }
            setPlayerState(player, PLAYER_IDLE, -1);
        }
        if (player.isTouchKeyPressed(TOUCH_HIT)) {
            // The hit key is released as it is used, so the same press does not hit again.
            player.releaseTouchKey(TOUCH_HIT);
            attack(player, PLAYER_HIT);
            return;
        }
        int dx = (player.isTouchKeyPressed(TOUCH_RIGHT) ? 1 : 0) - (player.isTouchKeyPressed(TOUCH_LEFT) ? 1 : 0);
        int dy = 0;
        if (GLLib.isKeyHeld(KEY_UP)) {
            dy--;
        }
        if (GLLib.isKeyHeld(KEY_DOWN)) {
            dy++;
        }
        // Per frame, in fixed point: 4 px, or 6 px with the speed upgrade; vertical steps are half
        // that.
        int speed = (hasSpeed ? 6 : 4) << 8;
        if (walkTargetX >= 0 && dx == 0 && dy == 0) {
            int ddx = walkTargetX - player.worldX;
            int ddy = walkTargetY - player.worldY;
            // Example: target 20 px right and 3 px down at 4 px speed gives dx 1 and dy 1, as 3 px
            // exceeds the 2 px half step. At 3 px right and 1 px down both are 0 and the target is
            // dropped.
            dx = GLLib.abs(ddx) > speed ? (ddx > 0 ? 1 : -1) : 0;
            dy = GLLib.abs(ddy) > speed >> 1 ? (ddy > 0 ? 1 : -1) : 0;
            if (dx == 0 && dy == 0) {
                walkTargetX = -1;
            }
        }
        if (dx != 0 || dy != 0) {
            // Each axis is clamped on its own to the play area, so walking into an edge still
            // slides along the other axis.
            player.setWorldPosition(clampX(player.worldX + dx * speed), clampY(player.worldY + dy * (speed >> 1)));
            // Bit 1 of extraFlags turns the actor to the left.
            if (dx < 0) {
                player.addFlags(1);
            } else if (dx > 0) {
                player.clearFlags(1);
            }
            if (player.state != PLAYER_WALK) {
                setPlayerState(player, PLAYER_WALK, -1);
            }
        } else if (player.state != PLAYER_IDLE) {
            setPlayerState(player, PLAYER_IDLE, -1);
        }
    }

    /**
     * The touch keys of this frame: the arrow keys held (left, right), the fire key (the hit), and
     * a touch in the level: near the player it hits, elsewhere the player walks there.
     */
    private static int readPlayerKeys(Actor player) {
        int keys = 0;
        if (GLLib.isKeyHeld(KEY_LEFT)) {
            keys |= TOUCH_LEFT;
            // Arrow keys cancel a touch walk, so the keys and a touch target never pull against
            // each other.
            walkTargetX = -1;
        }
        if (GLLib.isKeyHeld(KEY_RIGHT)) {
            keys |= TOUCH_RIGHT;
            walkTargetX = -1;
        }
        if (GLLib.isKeyPressed(KEY_FIRE)) {
            keys |= TOUCH_HIT;
        }
        if ((touchPressed || touchDown) && !onHudButton(touchX, touchY)) {
            // Screen pixels become world fixed point by adding the camera, e.g. a touch at x 100
            // with cameraX at 500 px gives world x 600 px.
            int x = cameraX + (touchX << 8);
            int y = cameraY + (touchY << 8);
            // A fresh press within 100 px across and 80 px up or down of a point 30 px above the
            // player's position is a hit.
            if (touchPressed && GLLib.abs(x - player.worldX) < 100 << 8 && GLLib.abs(y - player.worldY + (30 << 8)) < 80 << 8) {
                keys |= TOUCH_HIT;
                walkTargetX = -1;
            } else if (!touchPressed || walkTargetX >= 0 || GLLib.abs(x - player.worldX) >= 100 << 8) {
                walkTargetX = clampX(x);
                walkTargetY = clampY(y);
            }
        }
        return keys;
    }

    /** A touch on a button of the HUD is the button's, not the player's. */
    private static boolean onHudButton(int x, int y) {
        MenuElement[] screen = MenuElement.currentScreen < 0 ? null : MenuElement.elements[MenuElement.currentScreen];
        for (int i = 0; screen != null && i < screen.length; i++) {
            int[] r = screen[i] == null || !screen[i].visible ? null : screen[i].getTouchArea();
            // Hidden elements and areas with no width are skipped, so an empty or collapsed button
            // does not take touches.
            if (r != null && r[2] > r[0] && contains(r, x, y)) {
                return true;
            }
        }
        return false;
    }

    /** The state with its own sequence (sequenceForState); loops -1 forever, 1 once. */
    private static void setPlayerState(Actor player, int state, int loops) {
        // Only a state with its own sequence changes the animation; otherwise the current sequence
        // keeps playing.
        player.moveBy(state);
        int sequence = player.sequenceForState(state);
        if (sequence >= 0) {
            player.setSequence(sequence, loops);
        }
    }

    /**
     * The player turns to the nearest enemy within reach and locks on it (Actor's engageTarget
     * lets only the locked enemy take the hit), then plays the hit once.
     */
    private static void attack(Actor player, int state) {
        Actor target = null;
        // Starting at 160 px, only an enemy nearer than that across and within 40 px up or down
        // can be chosen, and the loop keeps the closest.
        int best = 160 << 8;
        for (int i = 0; i < Actor.enemyCount; i++) {
            Actor enemy = Actor.enemies[i];
            // Enemies already released (flag 262144, as countFallen reads it) or at zero health
            // are passed over.
            if ((enemy.kind == 6 || enemy.kind == 7) && enemy.health > 0 && !enemy.hasExtraFlag(262144)
                    && GLLib.abs(enemy.worldY - player.worldY) < 40 << 8 && GLLib.abs(enemy.worldX - player.worldX) < best) {
                best = GLLib.abs(enemy.worldX - player.worldX);
                target = enemy;
            }
        }
        if (target != null) {
            player.lockOn(target);
        } else {
            // With nobody in reach, the previous lock is dropped.
            player.attacker = null;
        }
        setPlayerState(player, state, 1);
        playSound(SND_SWING);
    }

    /**
     * While a cinematic holds the player (Actor.isPaused), the fighters hold too, so that none
     * lands a hit on a player who cannot act: Actor.updateLogic skips an actor with flag2 131072,
     * the flag that Actor's own scripted steps hold the player with.
     */
    private static void holdFighters() {
        for (int i = 0; i < Actor.enemyCount; i++) {
            Actor enemy = Actor.enemies[i];
            // Only fighters (kinds 6 and 7) are held or let go; other kinds keep the flag as it
            // was.
            if (enemy.kind == 6 || enemy.kind == 7) {
                if (Actor.isPaused) {
                    enemy.addFlags(131072);
                } else {
                    enemy.clearFlags(131072);
                }
            }
        }
    }

    /** Game's part after the actors' frame: the shield's halving of the hits the player took. */
    private static void afterHits() {
        Actor player = Actor.player;
        if (player != null && hasShield && player.health > 0 && player.health < lastHealth) {
            // Example: 80 health at the frame start and 60 after: half of the 20 lost, 10, comes
            // back, leaving 70. A 1-point hit gives nothing back, and a hit down to 0 is not
            // softened.
            player.health += (lastHealth - player.health) >> 1;
        }
    }

    private static int clampX(int x) {
        // Right edge exclusive: with playArea[2] at 3200 px, the largest x is one fixed-point unit
        // below it.
        return GLLib.max(playArea[0], GLLib.min(playArea[2] - 1, x));
    }

    private static int clampY(int y) {
        return GLLib.max(playArea[1], GLLib.min(playArea[3] - 1, y));
    }

    /** The HUD's special button (full energy): the player's special attack, twice the power. */
    private static void useSpecial() {
        Actor player = Actor.player;
        // Usable only in a level, by a living player, with the energy bar full; the bar empties at
        // once.
        if (currentState != 10 || player == null || player.health <= 0 || Actor.energy < Actor.getMaxEnergy()) {
            return;
        }
        Actor.energy = 0;
        levelStats[3]++;
        shakeScreen(6, 6, 10);
        attack(player, PLAYER_SPECIAL);
        MenuElement.updateHud(8, -1);
    }

    /**
     * The enemies that Actor's code released this frame (their fall ends in release, state 13)
     * count before compactEnemies drops them: score, coins, energy for the special, the HUD.
     */
    private static void countFallen() {
        for (int i = 0; i < Actor.enemyCount; i++) {
            Actor enemy = Actor.enemies[i];
            // An enemy counts on the frame its release flag is seen; compactEnemies then drops it,
            // so it is counted once.
            if ((enemy.kind == 6 || enemy.kind == 7) && enemy.hasExtraFlag(262144)) {
                enemiesKilled++;
                levelStats[0]++;
                SaveState.score = addEncoded(SaveState.score, KILL_SCORE);
                SaveState.levelCoins = addEncoded(SaveState.levelCoins, KILL_COINS);
                levelStats[2] += KILL_COINS;
                playSound(SND_COIN);
                if (Actor.energy < Actor.getMaxEnergy()) {
                    // Each kill adds a third of the maximum plus one, so three kills always fill
                    // the bar: with a maximum of 100, 34 + 34 + 34 is capped at 100.
                    Actor.energy = GLLib.min(Actor.getMaxEnergy(), Actor.energy + Actor.getMaxEnergy() / 3 + 1);
                    MenuElement.updateHud(7, 1);
                }
                refreshHud();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Camera
    // ---------------------------------------------------------------------------------------------

    static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraZ = 0;
        cameraMode = 0;
        cameraTarget = null;
        customBoundsEnabled = false;
        quakeActive = false;
        quakeOffset = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        autoScroll = false;
        updateViewRects();
    }

    private static void centerCamera() {
        if (Actor.player != null) {
            cameraX = Actor.player.worldX - halfScreenWidth;
            // The player is placed mid-screen across and two thirds down, then the camera is
            // clamped and the view rectangles follow.
            cameraY = Actor.player.worldY - (viewHeight * 2 / 3);
        }
        clampCamera();
        updateViewRects();
    }

    /**
     * The camera follows the player (mode 0) or cameraTarget (mode 3), or is left to a cinematic
     * track (mode 1); it stays inside the map and the camera zones.
     */
    private static void updateCamera() {
        if (cameraMode != 1) {
            Actor target = cameraMode == 3 && cameraTarget != null ? cameraTarget : Actor.player;
            if (autoScroll) {
                // Under autoScroll the target moves on by scrollSpeed every frame, so no actor
                // steers the horizontal follow.
                cameraTargetX = cameraX + scrollSpeed;
            } else if (target != null) {
                cameraTargetX = target.worldX - halfScreenWidth;
            }
            // Example: camera at 1000 px and target at 1400 px: the camera moves (1400 - 1000) / 4
            // = 100 px this frame and 75 the next, closing in without overshooting. With
            // scrollLocked only a target to the left is followed.
            if (!scrollLocked || cameraTargetX < cameraX) {
                // Eases a quarter of the way each frame.
                cameraX += (cameraTargetX - cameraX) >> 2;
            }
            if (target != null) {
                // The vertical follow always runs, under autoScroll and scrollLocked too.
                cameraY += (target.worldY - viewHeight * 2 / 3 - cameraY) >> 2;
            }
        }
        // In mode 1 only the clamp and the view update run, so a cinematic moving cameraX is still
        // held inside the limits.
        clampCamera();
        updateViewRects();
    }

    private static void clampCamera() {
        // Camera zones narrow Actor.cameraLimits before they are read.
        Actor.applyCameraZones();
        int left = Actor.cameraLimits[0];
        int top = Actor.cameraLimits[1];
        // The limits bound the view's far edge, so the view size is taken off the right and
        // bottom.
        int right = Actor.cameraLimits[2] - viewWidth;
        int bottom = Actor.cameraLimits[3] - viewHeight;
        if (customBoundsEnabled && customBounds != null) {
            left = GLLib.max(left, customBounds[0] << 8);
            top = GLLib.max(top, customBounds[1] << 8);
            right = GLLib.min(right, (customBounds[2] << 8) - viewWidth);
            bottom = GLLib.min(bottom, (customBounds[3] << 8) - viewHeight);
        }
        // max(left, right) keeps the range valid when the map is narrower than the view: with
        // limits 0 to 600 px and an 800 px view, right is -200 px and the camera stays at 0.
        cameraX = GLLib.max(left, GLLib.min(GLLib.max(left, right), cameraX));
        cameraY = GLLib.max(top, GLLib.min(GLLib.max(top, bottom), cameraY));
    }

    private static void updateViewRects() {
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + viewWidth;
        viewRect[3] = cameraY + viewHeight;
        // Half a screen is added on every side: an 800 x 480 view at 0,0 gives -400, -240, 1200,
        // 720 in pixels.
        wideViewRect[0] = cameraX - halfScreenWidth;
        wideViewRect[1] = cameraY - halfScreenHeight;
        wideViewRect[2] = viewRect[2] + halfScreenWidth;
        wideViewRect[3] = viewRect[3] + halfScreenHeight;
        viewX = cameraX;
        viewY = cameraY;
        viewMidX = cameraX + halfScreenWidth;
        viewMidY = cameraY + halfScreenHeight;
        scrollX = cameraX;
        cameraPos = cameraY >> 8;
        viewZ = cameraZ;
        // Map layers scroll with the camera, each at its parallax percentage.
        for (int layer = 0; layer < 6; layer++) {
            if (layerCells[layer] != null) {
                // Example: cameraX at 1000 px and a parallax of 50 put the layer at 500 px; 100
                // moves with the camera, 0 stays still.
                SpriteSoundManager.setCellOffset(layer, (cameraX >> 8) * layerParallax[layer] / 100, (cameraY >> 8) * layerParallax[layer] / 100);
            }
        }
    }

    static int getCameraOffsetY() {
        // The quake swing in fixed point, changing sign each frame while the quake runs.
        return quakeOffset;
    }

    /** Screen-space fixed point to world units at the current zoom. */
    static int toWorld(int value) {
        // Example: at zoom 200, 1000 becomes 500; at the default 100 it is unchanged.
        return value * 100 / getZoom();
    }

    static boolean isRectVisible(int[] rect) {
        // Only checks that the rectangle has width and height; its position against the view is
        // not compared.
        return rect != null && rect[2] > rect[0] && rect[3] > rect[1];
    }

    /** While a cinematic holds the camera, the scripted actors freeze. */
    static boolean isFreezeActive() {
        return cameraMode == 1 && cutscenePlaying;
    }

    // Shake, quake and flash

    /** Shakes the view for period frames by up to intensity pixels. */
    static void shakeScreen(int type, int intensity, int period) {
        shakeActive = true;
        // A shorter call never cuts a running shake short, but the intensity is replaced by the
        // new one, with 1 as the least.
        shakeTimer = GLLib.max(shakeTimer, period);
        shakeIntensity = GLLib.max(1, intensity);
    }

    static void startShake(int type, int intensity, int period) {
        shakeScreen(type, intensity, period);
    }

    static void startEffect(int type, int intensity, int period) {
        shakeScreen(type, intensity, period);
    }

    /** Actor.applyShieldDecay's (4, 0, 5), a unit's health run out: the screen shakes. */
    static void shakeOnDeath(int type, int intensity, int period) {
        shakeScreen(type, intensity, period);
    }

    /** A coloured flash of length frames (type and speed pick nothing else here). */
    static void startEffect(int type, int speed, int color, int length) {
        flashColor = color;
        // The length is multiplied by 40 and counted down in milliseconds per level frame, so 8
        // gives 320; 0 or less is raised to 1, giving 40.
        flashLength = GLLib.max(1, length) * 40;
        flashTimer = flashLength;
    }

    static void flashScreen(int rgb) {
        startEffect(0, 0, rgb, 8);
    }

    /** A new level starts without the screen effects of the last one. */
    static void resetEffects() {
        shakeTimer = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        quakeActive = false;
        quakeOffset = 0;
        flashTimer = 0;
        zoom = 100;
        zoomEnabled = false;
        setLightingMode(0);
    }

    static boolean isShaking() {
        return shakeTimer > 0;
    }

    private static void updateShake() {
        if (shakeTimer > 0) {
            shakeTimer--;
            shakeOffsetX = GLLib.random(-shakeIntensity, shakeIntensity + 1) << 8;
            shakeOffsetY = GLLib.random(-shakeIntensity, shakeIntensity + 1) << 8;
        } else {
            shakeActive = false;
            shakeOffsetX = 0;
            shakeOffsetY = 0;
        }
        if (quakeActive) {
            // Example: strength 5 and decay 2 give offsets +5 px, then -3 px, and the third frame
            // ends the quake with offset 0.
            quakeOffset = (quakeOffset > 0 ? -quakeStrength : quakeStrength) << 8;
            quakeStrength -= GLLib.max(1, quakeDecay);
            if (quakeStrength <= 0) {
                quakeActive = false;
                quakeOffset = 0;
            }
        }
    }

    // Zoom and clip for the actors' drawing

    static int getZoom() {
        return zoom;
    }

    static void applyZoom(int percent, boolean on) {
        if (on && percent != 100) {
            GLLib.pushEffect(18);
            GLLib.setEffectParam(18, 1, percent);
        }
    }

    static void resetZoom() {
        if (zoom != 100) {
            GLLib.popEffect(18);
        }
    }

    /** Every frame is drawn whole on GL. */
    static boolean isPartialRedraw() {
        return false;
    }

    /** The playfield clip {x, y, w, h}. */
    static int[] getClip() {
        // A new array each call, covering the whole screen.
        return new int[] {0, 0, screenWidth, screenHeight};
    }

    /** Clips to clip {x, y, w, h}; with keep the clip before it comes back on resetClip. */
    static void setClip(int[] clip, boolean keep) {
        if (keep) {
            savedClip[0] = GLLib.getClipX();
            savedClip[1] = GLLib.getClipY();
            savedClip[2] = GLLib.getClipWidth();
            savedClip[3] = GLLib.getClipHeight();
        }
        // clip is {x, y, w, h}, not the {l, t, r, b} of the view rectangles.
        GLLib.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    static void resetClip() {
        GLLib.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /** Map layer layerId, plane 0 (a cell) or 1 (a collision flag), under box (fixed point). */
    static boolean hitsLayer(int plane, int layerId, int[] box) {
        if (layerId < 0 || layerId >= 6 || layerCells[layerId] == null || box == null) {
            return false;
        }
        int cols = layerCols[layerId];
        int rows = layerRows[layerId];
        // Fixed point to pixels (>> 8), then pixels to 32-pixel cells (>> 5): a box from x 0 to 70
        // px spans columns 0 to 2. Rows and columns are clamped into the layer, so a box partly
        // outside tests only the cells it overlaps.
        int c0 = GLLib.max(0, (box[0] >> 8) >> 5);
        int c1 = GLLib.min(cols - 1, (box[2] >> 8) >> 5);
        int r0 = GLLib.max(0, (box[1] >> 8) >> 5);
        int r1 = GLLib.min(rows - 1, (box[3] >> 8) >> 5);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int cell = r * cols + c;
                // Plane 0 looks for any cell whose id is not 0xFFFF, the empty id; plane 1 for any
                // non-zero flag. The first hit ends the search.
                if (plane == 0 ? (GLLib.readShort(layerCells[layerId], cell << 1) & 0xFFFF) != 0xFFFF : layerFlags[layerId][cell] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A hotspot answers to its group's input: a tap in rect, any tap, or the fire key. */
    static boolean checkHit(int input, int[] rect) {
        switch (input) {
            case 0:
                // The tap is consumed only when it lands inside, so another tap-inside hotspot
                // tested after this one can still take it.
                if (rect != null && keysPressed[0] && contains(rect, touchX, touchY)) {
                    keysPressed[0] = false;
                    return true;
                }
                return false;
            case 1:
                return consumeTap();
            default:
                // The fire key is only read, never consumed.
                return GLLib.isKeyPressed(KEY_FIRE);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Level predicates (from the level's flags)
    // ---------------------------------------------------------------------------------------------

    static boolean isDepthMode() {
        return (levelFlags & 1) != 0;
    }

    static boolean useDepthSort() {
        return isDepthMode();
    }

    static boolean useScreenBounds() {
        return isDepthMode();
    }

    static boolean useScreenCoords() {
        return isDepthMode();
    }

    static boolean usesSpritePosition() {
        return isDepthMode();
    }

    static boolean isScreenScaled() {
        return isDepthMode();
    }

    static boolean isSideView() {
        return (levelFlags & 2) != 0;
    }

    static boolean isFlippedView() {
        return isSideView();
    }

    static boolean isAltInputMode() {
        return (levelFlags & 4) != 0;
    }

    static boolean usesWideMap() {
        return (levelFlags & 8) != 0;
    }

    static boolean usesTallMap() {
        return (levelFlags & 16) != 0;
    }

    static boolean isWideArea() {
        return usesWideMap();
    }

    static boolean isExtendedArea() {
        return usesTallMap();
    }

    static boolean hasExtendedView() {
        return usesWideMap();
    }

    static boolean hasOverlayView() {
        return usesTallMap();
    }

    static boolean isCoopMode() {
        return (levelFlags & 32) != 0;
    }

    static boolean isSecondPath() {
        // Game mode 1 turns the second path on for every level.
        return (levelFlags & 64) != 0 || gameMode == 1;
    }

    static boolean isBottomAligned() {
        return (levelFlags & 128) != 0;
    }

    static boolean isAltLayout() {
        return (levelFlags & 256) != 0;
    }

    /** The left-handed HUD of the options. */
    static boolean isMirroredLayout() {
        return mirroredLayout;
    }

    // ---------------------------------------------------------------------------------------------
    // Drawing a level
    // ---------------------------------------------------------------------------------------------

    private static void drawLevel() {
        if (Actor.player == null) {
            return;
        }
        // The draw list of this frame's updateActors; each actor's render places it on the screen
        // (the shake moves the kinds render names) and draws it by kind, the map layers included.
        Actor.drawAll();
        // The renderers, Cinematic's renderer among them, sit in Actor's slots.
        Actor.updateRenderers();
        // A full-screen clip is restored so the HUD that paint draws next is not cut by a clip an
        // actor left.
        GLLib.setClip(0, 0, screenWidth, screenHeight);
    }
}
