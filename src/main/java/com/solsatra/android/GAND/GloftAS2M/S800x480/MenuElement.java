/*
 * Builds, updates and draws the game's menu and HUD screens from layout rows, with one MenuElement
 * per row. loadScreen reads a screen's rows from pack "/6" into layoutCache and shifts anchored
 * positions for screens other than 800x480; createElements then turns the rows into
 * elements[screen]. getElement addresses the screen named by currentScreen, while overlay dialogs
 * pushed on menuStack are reached through elements[screen] directly. Each frame, handleScreenEvent
 * runs the state's enter, update, draw or exit code and then the shared code after it. In that
 * code, updateElement turns touches into a pending activeTouchIndex and advances one per-element
 * event (slide, scale ramp, opacity ramp, moving clip, animation end or count-up), draw paints the
 * element, and the draw phase hands the pending action to Game.handleMenuAction before clearing
 * it.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import javax.microedition.lcdui.Font;

import com.solsatra.external.screen.ExternalScreen;

/**
 * A single element of a menu screen: a text, a sprite frame, an animation or a
 * touch area. Each menu screen is loaded as an array of MenuElements.
 */
public final class MenuElement implements LayoutConstants {
    /**
     * True while an overlay row sits on menuStack; the show methods set it and popMenu clears it
     * once the stack is empty. While it is true, updateScreen freezes every screen but the
     * overlay's, and the back key focuses the overlay's button instead of the state's back button.
     */
    public static boolean menuActive;
    /**
     * Bounds of the upgrade highlight opened by highlightSlot. While set, a release inside it (for
     * any touch index but 20) clears the touched element's event instead of giving it focus.
     * hideSlotRow and the exit of state 26 reset it to null.
     */
    private static int[] hitRect;
    /**
     * Device width minus 800, and below it height minus 480, set for each anchored row in
     * loadScreen. They are negative on a smaller screen, so anchored rows move left or up.
     */
    private static int screenOffsetX;
    private static int screenOffsetY;
    /**
     * One slot per screen id 0 to 22, holding that screen's short[][] rows once loadScreen has
     * read them; later loads of the same screen take the rows from here instead of the pack.
     */
    private static Object[] layoutCache = new Object[23];
    /**
     * Built elements per screen id, in layout row order; an entry is null until createElements
     * runs and again after unloadScreen.
     */
    public static MenuElement[][] elements = new MenuElement[23][];
    /**
     * Element that claimed the pending action; on its next update it is tested against its linked
     * rectangles and stores the drag delta, and clearFocus resets it in the draw phase.
     */
    public static MenuElement focusElement = null;
    /**
     * The type-117 element of the last built screen. Its columns 9 and 10 name the first and last
     * element ids of the scrolled range, which createElements turns into indices in columns 1 and
     * 2; draw and clipScrollArea use the ids to start and end clipping.
     */
    private static MenuElement scrollElement = null;
    /**
     * Element whose layout rectangle (columns 2, 3, 6 and 7) is the viewport of the scrolled
     * range. State 6 looks it up by the id in column 11 of scrollElement, and it bounds both
     * scrolling and the slider fills.
     */
    private static MenuElement scrollParent = null;
    /**
     * Screen that getElement, getElementById and findElementIndex search; only a built non-overlay
     * screen becomes current, and every exit phase sets it back to -1.
     */
    public static int currentScreen = -1;
    /**
     * Touch index of the action waiting for Game.handleMenuAction, or -1. An element may claim it
     * only while it is -1, so the first element to react in a frame wins; keys and
     * openMenuForState set it too.
     */
    public static int activeTouchIndex = -1;
    /**
     * Touch id (column 15 of a type 115 or 116 element) that goes with activeTouchIndex;
     * layoutLevelPanel also uses it as the id whose texts the level panel shows.
     */
    public static int activeTouchId = -1;
    /**
     * Touch id captured when the level panel slides in, and restored into activeTouchId when the
     * panel is later placed without sliding.
     */
    private static int savedTouchId = -1;
    /**
     * Read and cleared only when state 22 is entered.
     */
    static boolean reopenPending = false;
    static boolean skipRefresh = false;
    /**
     * Index of the top row of menuStack, -1 when no overlay is open. Each show method increments
     * it before writing the row, and popMenu decrements it. menuStack and menuStackMessages hold a
     * single row.
     */
    private static int stackDepth = -1;
    /**
     * Columns of a row: 0 overlay screen id (6, 15, 16 or 19), 1 title string id, 2 message string
     * id, 3 first button touch index, 4 second button touch index. popMenu resets columns 0 and 2
     * to 5 to -1. A -1 in a string column leaves that text as laid out.
     */
    private static int[][] menuStack = new int[1][6];
    /**
     * Literal message text per stack row; when set, it replaces the message string after the
     * string id has been applied. popMenu clears it.
     */
    private static String[] menuStackMessages = new String[1];
    public static boolean musicResumePending = false;
    /**
     * Font for the centred message box, created on the first showMessage call and kept afterwards.
     */
    private static Font messageFont = null;
    private static boolean messageVisible = false;
    /**
     * Frames left for the message box: showMessage sets 64, and every update phase counts it down,
     * hiding the box once it reaches 0.
     */
    private static int messageTimer = 0;
    private static int messageId = -1;
    /**
     * When true, updateLevelButtons plays sound 65 and the medal and unlock animations of the
     * newest level, then clears it.
     */
    static boolean statsChanged = false;
    /**
     * Upgrade grid for three categories. Category j has a header at slotStartIds[j], a tier icon
     * after it, slotCounts[j] items of five elements from slotStartIds[j] + 2, and highlight rows
     * of three elements from slotEndIds[j]. Category 0 has items 12 to 36 and highlights 37 to 51;
     * category 1 has items 54 to 73 and highlights 74 to 85; category 2 has items 88 to 102 and
     * highlights 103 to 111.
     */
    private static int[] slotCounts = {5, 4, 3};
    private static int[] slotStartIds = {10, 52, 86};
    private static int[] slotEndIds = {37, 74, 103};
    /**
     * Highlight base used in the tutorial, holding tutorialHighlightCounts rows of three elements.
     */
    private static int[] tutorialHighlightIds = {130};
    /**
     * Three rows for category 0, so hideSlotRow hides elements 130 to 138 in level 1.
     */
    private static int[] tutorialHighlightCounts = {3};
    /**
     * Tutorial step on the upgrade screen, -1 outside it; showTutorialStep advances it.
     */
    public static int tutorialStep = -1;
    /**
     * Copy of the last isTutorialActive result.
     */
    public static boolean tutorialActive = false;
    /**
     * Progress remembered between frames. On the HUD it is the player health drawn last frame; on
     * the results bar screen (state 24) it is the bar's right edge seen last frame.
     */
    public static int lastProgress = 0;
    /**
     * One row per level index. Columns 0 to 2 are score marks that earn coins, column 3 is the
     * score that fills the state 24 bar, and columns 4 to 6 are the coins for reaching marks 0 to
     * 2. For level 0, a score of 9000 passes 2000 and 8000 and so adds 50 + 75 = 125 coins.
     */
    private static int[][] levelThresholds = {{2000, 8000, 10000, 12000, 50, 75, 100}, {2000, 6900, 8900, 9500, 50, 75, 100}, {2000, 10000, 14000, 20000, 100, 125, 150}, {2000, 9000, 12000, 19000, 100, 125, 150}, {2000, 9000, 12000, 18000, 100, 125, 150}, {2000, 7000, 9000, 15000, 100, 125, 150}, {2000, 12000, 13000, 15000, 100, 150, 200}, {2000, 10000, 11000, 15000, 100, 150, 200}};
    /**
     * Draw position; for text it is the anchor point that applyAnchor worked out from the layout
     * box.
     */
    int posX;
    int posY;
    /**
     * Font or sprite sheet taken from the Game.fonts slot named by column 6; it is shared with
     * every element that uses the same slot.
     */
    private Sprite sprite;
    /**
     * Animation sequence for types 114 and 116, and for headers and items whose sequence the code
     * picks; it starts as column 8.
     */
    private int frameIndex;
    /**
     * Palette used while drawing: layout column 7, or 0 when that is 0 or less.
     */
    int paletteIndex;
    /**
     * MIDP anchor bits returned by applyAnchor and passed to the text drawing calls.
     */
    private int textAnchor;
    /**
     * Touch phase: 0 idle, 1 pressed, 2 held, 3 released inside, 4 slid off with flag 7 set.
     * updateLanguageList treats 3 as a chosen row.
     */
    int touchState;
    /**
     * Touch rectangle as left, top, right and bottom in screen pixels; null when the element takes
     * no rectangular touches.
     */
    int[] hitBounds;
    /**
     * Four touch points as x, y pairs (eight ints), used when the frame defines exactly four
     * points.
     */
    private int[] hitPolygon;
    /**
     * Private copy of the element's layout row. Columns used here are 0 type, 1 id, 2 and 3
     * position, 4 flags, 5 anchor, 6 sprite slot or width, 7 palette or height, 8 string, frame or
     * sequence base, 9 and 10 box size or pressed frame and touch x offset, 11 to 13 touch offset
     * and size or linked ids, 14 touch index and 15 touch id. The meanings depend on the type.
     */
    private short[] data;
    /**
     * Slot 0 holds the running event type, -1 for none. Type 117 gets five slots, and slot 4 of
     * the focused container then holds the vertical drag delta that scrollOptions and
     * scrollByDelta read.
     */
    private int[] eventType;
    /**
     * Data of the running event. Slots 0 to 2 are the completion action and its two targets (see
     * setEventTargets); the slots from 3 on depend on the event type.
     */
    private int[] eventData;
    /**
     * Scrolling-text state: slot 3 current offset, 4 frames between steps, 5 and 6 box origin, 7
     * text width, 8 text height, 9 frames until the next step. It is null when the text fits its
     * box.
     */
    private int[] scrollData;
    /**
     * Bits from column 4, whose meaning depends on the type. Bit 0 hides the element when built, 4
     * repeats animations, 8 suppresses press feedback and 9 disables touch. For text, bits 1 to 4
     * choose the anchor, 5 and 6 allow vertical or horizontal scrolling, and bit 7 blinks it; for
     * touch elements bits 5 to 7 choose when focus is taken.
     */
    private long flags;
    /**
     * 112 text, 113 still frame, 114 animation, 115 touchable frame, 116 touchable animation, 117
     * scroll container; 118 and 119 get no eventType array.
     */
    private int elementType;
    /**
     * Layout id from column 1, matched by getElementById, findElementIndex and the scroll range
     * ids.
     */
    private int elementId;
    /**
     * Position in elements[screen], the index that getElement takes.
     */
    private int elementIndex;
    boolean visible;
    /**
     * Frame painted by types 113 and 115; -1 paints nothing.
     */
    private int frame;
    /**
     * Percent passed as a scale to every draw path (setEffectScale, drawStringScaled,
     * setScalePercent); 100 draws normally. The ramps of event type 1 drive it.
     */
    private int alpha = 100;
    /**
     * Opacity percent, converted to 0 to 255 when drawn; 100 is opaque. The ramps of event type 2
     * drive it.
     */
    private int alphaOverlay = 100;
    /**
     * Created on the first playAnimation, then advanced and moved to posX, posY at the end of each
     * updateElement.
     */
    private SpriteSoundManager animator = null;
    /**
     * Text last set; draw lays it out again on every frame.
     */
    private String spriteText = null;

    /**
     * Moves only the draw point; the touch area keeps its old place until applyTouchArea runs
     * again.
     */
    private void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Sets a single completion target. For action 0 or 1 only that element is shown, and for
     * action 3 that sound id is stopped; setRange(3, 18) on a counter stops sound 18 when the
     * counting ends.
     */
    private void setRange(final int action, final int target) {
        this.setEventTargets(action, target, -1);
    }

    /**
     * The animator is created and bound to the sprite before the null check, so it exists even
     * when the sheet failed to load. loops is -1 when flag 4 is set and 1 otherwise, as
     * restartAnimation passes it.
     */
    private void playAnimation(final int sequence, final int loops) {
        if (this.animator == null) {
            (this.animator = new SpriteSoundManager()).setAnimation(this.sprite);
        }
        if (this.sprite == null) {
            GLLib.debugTrace();
            return;
        }
        this.animator.setSequenceWithReset(sequence, loops, true);
    }

    /**
     * Pushes overlay screen 16 with message string textId and button touch index buttonIndex; -1
     * hides the button.
     */
    public static void showMenuScreen(final int textId, final int buttonIndex) {
        // Screen 16 loads as an overlay, so currentScreen keeps naming the screen below, and the
        // dialog's parts are reached through elements[16].
        MenuElement.menuActive = true;
        ++MenuElement.stackDepth;
        MenuElement.menuStack[MenuElement.stackDepth][0] = 16;
        MenuElement.menuStack[MenuElement.stackDepth][2] = textId;
        MenuElement.menuStack[MenuElement.stackDepth][3] = buttonIndex;
        loadScreen(16, true, true, true);
        final MenuElement background = MenuElement.elements[16][0];
        // Button index 31 shows the background at frame 0 instead of its layout frame.
        if (MenuElement.menuStack[MenuElement.stackDepth][3] == 31) {
            background.frame = 0;
        }
        // A string id replaces the layout text of element 1; -1 keeps the layout text.
        if (MenuElement.menuStack[MenuElement.stackDepth][2] != -1) {
            MenuElement.elements[16][1].setSpriteTextId(MenuElement.menuStack[MenuElement.stackDepth][2]);
        }
        if (MenuElement.menuStack[MenuElement.stackDepth][3] == -1) {
            MenuElement.elements[16][2].visible = false;
        }
        else {
            // A touch area is built only when column 14 holds a touchable index, so it is rebuilt
            // after the index changes.
            MenuElement.elements[16][2].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][3];
            MenuElement.elements[16][2].applyTouchArea();
        }
        // A literal message stored for this stack depth wins over the string id set above.
        if (MenuElement.menuStackMessages[MenuElement.stackDepth] != null) {
            MenuElement.elements[16][1].setSpriteText(MenuElement.menuStackMessages[MenuElement.stackDepth]);
        }
        // Covers the whole screen with a fill drawn before element 0's own graphics, beneath the
        // dialog.
        MenuElement.elements[16][0].setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Screen lifecycle for the given game state. The phase is 0 enter, 1 update, 2 draw, 3 exit.
     * The shared code after the switch runs for every state.
     */
    public static void handleScreenEvent(final int state, final int phase) {
        // The per-state code runs first. Each case loads its screen on enter (phase 0) and unloads
        // it on exit (phase 3), and states not listed here run only the shared code.
        switch (state) {
            case 2: {
                if (phase == 0) {
                    // State 2 shows screen 17 with no further set-up.
                    loadScreen(17, true, true, false);
                }
                if (phase == 3) {
                    unloadScreen(17);
                    break;
                }
                break;
            }
            case 1: {
                if (phase == 0) {
                    // Screen 18 gets a full-screen fill drawn behind element 0's graphics.
                    loadScreen(18, true, true, false);
                    MenuElement.elements[18][0].setFadeEvent(-16777216, 0, 0, Game.screenWidth, Game.screenHeight, false);
                }
                if (phase == 3) {
                    unloadScreen(18);
                    break;
                }
                break;
            }
            case 16: {
                if (phase == 0) {
                    // Results screen 7: elements 4 to 40 are hidden here and revealed one after
                    // another by the events set below.
                    loadScreen(7, true, true, false);
                    for (int i = 4; i <= 40; ++i) {
                        getElement(i).setVisible(false);
                    }
                    if (Game.hasScoreBonus()) {
                        // SaveState.score is kept encoded, so the bonus is added with
                        // Game.addEncoded, and plain values are read back through
                        // Game.decodeValue.
                        SaveState.score = Game.addEncoded(SaveState.score, 3400);
                    }
                    // baseScore is the score before any bonus; bonus1 and bonus3 are the two flat
                    // bonuses. Each is shown on its own row.
                    final int baseScore = SaveState.score;
                    final int bonus1 = Actor.getBonus(1, -1);
                    final int bonus3 = Actor.getBonus(3, -1);
                    SaveState.score = Game.addEncoded(SaveState.score, bonus1 + bonus3);
                    // The percentage bonus is worked out from the encoded score after the flat
                    // bonuses and added with plain addition; its shown value is decoded from
                    // percentBonus.
                    final int percentBonus = SaveState.score * Actor.getBonus(2, -1) / 100;
                    SaveState.score += percentBonus;
                    // Coins gathered in the level are added to the total here, before the
                    // threshold rewards below.
                    SaveState.coins += SaveState.levelCoins;
                    final int totalScore = SaveState.score;
                    // Row j of five uses elements j*7+4 to j*7+7: column 0 a title animation, 1 a
                    // zoom-in element, 2 untouched, 3 a counter. For language 17, columns 1 to 3
                    // sit three places further on, so row 1's counter is element 14 normally and
                    // 17 there.
                    for (int j = 0; j < 5; ++j) {
                        for (int k = 0; k < 4; ++k) {
                            int index = j * 7 + 4 + k;
                            if (Game.language == 17 && k != 0) {
                                index += 4;
                                --index;
                            }
                            final MenuElement element = getElement(index);
                            if (k == 0) {
                                // Only row 0's title is made visible now; each later title appears
                                // when the previous row's zoom ends.
                                if (index == 4) {
                                    element.setVisible(true);
                                }
                                // With flag 4 cleared, restartAnimation plays the title once, so
                                // its end event fires and shows the rest of the row: index+1 to
                                // index+3, or index+4 to index+6 for language 17.
                                element.clearFlag(4);
                                element.restartAnimation();
                                element.setAnimationEndEvent(-1, true, -1, -1);
                                if (Game.language == 17) {
                                    element.setEventTargets(0, index + 4, index + 6);
                                }
                                else {
                                    element.setEventTargets(0, index + 1, index + 3);
                                }
                            }
                            else if (k == 1) {
                                // setFadeInEvent brings the scale from 300 back to 100. Hidden
                                // elements do not advance events, so the zoom starts only when the
                                // title's end shows it; on arrival the next row's title ((j + 1) *
                                // 7 + 4, so 11 after row 0) appears, and the last row shows
                                // elements 39 and 40 instead.
                                element.setOpacity(300);
                                element.setFadeInEvent(-10, -5, 100);
                                if (j != 4) {
                                    element.setRange(1, (j + 1) * 7 + 4);
                                }
                                else {
                                    element.setEventTargets(1, 39, 40);
                                }
                            }
                            else if (k != 2) {
                                if (k == 3) {
                                    // The counter starts at 0 and counts up to the value chosen by
                                    // its element index, which has one index per language layout.
                                    element.setSpriteText(Game.formatNumber(0));
                                    int target;
                                    if (index == 35 || index == 38) {
                                        target = Game.decodeValue(totalScore);
                                    }
                                    else if (index == 14 || index == 17) {
                                        target = bonus1;
                                    }
                                    else if (index == 21 || index == 24) {
                                        target = Game.decodeValue(baseScore);
                                    }
                                    else if (index == 28 || index == 31) {
                                        target = Game.decodeValue(percentBonus);
                                    }
                                    else if (index == 7 || index == 10) {
                                        target = bonus3;
                                    }
                                    else {
                                        target = 0;
                                    }
                                    // The counter climbs by step, and step grows by stepChange
                                    // each frame. Target 3000 gives step 200 and change 20: 200,
                                    // 420, 660, 920 and so on, passing 3000 on the eleventh frame,
                                    // when 3000 is shown and sound 18 is stopped. A target below
                                    // 15 gives step 0, so that counter stays at 0 and never
                                    // completes.
                                    final int step = target / 15;
                                    final int stepChange = target / 15 / 10;
                                    // eventData is replaced directly here, so its zeroed slots 0
                                    // to 2 would read as action 0 aimed at element 0;
                                    // resetEventData sets them to -1 before setRange writes the
                                    // real target.
                                    element.eventType[0] = 7;
                                    element.eventData = new int[9];
                                    element.eventData[3] = 0;
                                    element.eventData[4] = target;
                                    element.eventData[5] = step;
                                    element.eventData[6] = stepChange;
                                    // Slots 7 and 8 start sound 18 with argument 0 on the
                                    // counter's first update; updateElement then sets slot 8 to
                                    // -1, so the sound starts only once.
                                    element.eventData[7] = 18;
                                    element.eventData[8] = 0;
                                    element.resetEventData();
                                    element.setRange(3, 18);
                                }
                            }
                        }
                    }
                    // The best score is stored decoded, while the comparison runs on the encoded
                    // score.
                    final int levelIndex = Game.getLevelIndex(Game.currentLevel);
                    if (Game.isEncodedAtLeast(SaveState.score, SaveState.bestScores[levelIndex])) {
                        SaveState.bestScores[levelIndex] = Game.decodeValue(SaveState.score);
                    }
                    // The threshold rewards add up: a score past mark 2 has also passed marks 0
                    // and 1 and collects all three coin amounts.
                    if (Game.isEncodedAtLeast(SaveState.score, MenuElement.levelThresholds[levelIndex][0])) {
                        SaveState.coins = Game.addEncoded(SaveState.coins, MenuElement.levelThresholds[levelIndex][4]);
                    }
                    if (Game.isEncodedAtLeast(SaveState.score, MenuElement.levelThresholds[levelIndex][1])) {
                        SaveState.coins = Game.addEncoded(SaveState.coins, MenuElement.levelThresholds[levelIndex][5]);
                    }
                    if (Game.isEncodedAtLeast(SaveState.score, MenuElement.levelThresholds[levelIndex][2])) {
                        SaveState.coins = Game.addEncoded(SaveState.coins, MenuElement.levelThresholds[levelIndex][6]);
                    }
                    // The save runs after every change to score, best score and coins.
                    SaveState.save(true);
                    Game.submitResults();
                }
                if (phase == 3) {
                    unloadScreen(7);
                    break;
                }
                break;
            }
            case 4: {
                if (phase == 0) {
                    loadScreen(0, true, true, false);
                    // Language 17 swaps the visible sets: elements 7 to 11 are shown and 2 to 6
                    // hidden.
                    if (Game.language == 17) {
                        for (int l = 2; l <= 11; ++l) {
                            if (l >= 7) {
                                getElement(l).visible = true;
                            }
                            else {
                                getElement(l).visible = false;
                            }
                        }
                    }
                }
                if (phase == 3) {
                    unloadScreen(0);
                    break;
                }
                break;
            }
            case 3: {
                // With Game.loadingHidden set, no screen is loaded or unloaded for state 3.
                if (!Game.loadingHidden) {
                    if (phase == 0) {
                        loadScreen(11, true, true, false);
                        final MenuElement element2 = getElement(2);
                        // Only a load that leads into state 10 names the level; the string id is
                        // column 8 plus the level index.
                        if (Game.stateAfterLoading == 10) {
                            element2.setSpriteTextId(element2.data[8] + Game.getLevelIndex(Game.currentLevel));
                        }
                        else {
                            element2.visible = false;
                        }
                    }
                    if (phase == 3) {
                        unloadScreen(11);
                        break;
                    }
                    break;
                }
                break;
            }
            case 10: {
                if (phase == 0) {
                    // Coming back from state 7 while bit 0 of stateFlags is clear, screen 5's
                    // existing elements and their HUD values are kept (loadScreen with build
                    // false). Bit 0 is cleared at the end of entry, so it must be set again for a
                    // later return from state 7 to rebuild.
                    boolean rebuild = true;
                    if (Game.previousState == 7 && (Game.stateFlags & 0x1) == 0x0) {
                        rebuild = false;
                    }
                    loadScreen(5, rebuild, true, false);
                    if (Game.language == 17) {
                        getElement(1).visible = false;
                        getElement(2).visible = false;
                    }
                    else {
                        getElement(38).visible = false;
                        getElement(39).visible = false;
                    }
                    if (rebuild) {
                        final MenuElement special = getElement(25);
                        // Fresh elements come from the layout, so these per-upgrade offsets are
                        // applied once per rebuild: two sequences per upgrade for element 25 and
                        // one frame per upgrade for element 28.
                        special.frameIndex = getElement(25).frameIndex + (Actor.selectedUpgrade << 1);
                        special.restartAnimation();
                        getElement(28).frame = getElement(28).frame + Actor.selectedUpgrade;
                        updateHud(2, Game.decodeValue(SaveState.score));
                        updateHud(6, Game.decodeValue(SaveState.levelCoins));
                    }
                    // Starting lastProgress at the current health keeps the first update from
                    // treating the bar as damaged or healed.
                    MenuElement.lastProgress = Actor.player.health;
                    updateHudBars();
                    Game.stateFlags &= 0xFFFFFFFE;
                }
                if (phase == 1) {
                    // These three elements are updated before the pause check, so they keep
                    // reacting while paused, when the shared update skips the HUD screen.
                    getElement(18).updateElement();
                    getElement(19).updateElement();
                    getElement(0).updateElement();
                    if (Game.isPaused()) {
                        break;
                    }
                    // updateHudBars runs on every unpaused frame and also sends HUD code 9 or 10
                    // according to the energy level.
                    updateHudBars();
                    if (Actor.player.health > 0) {
                        final boolean damaged = Actor.player.health < MenuElement.lastProgress;
                        final boolean healed = Actor.player.health > MenuElement.lastProgress && MenuElement.lastProgress != 0;
                        final int baseHealth = Actor.baseMaxHealth;
                        final int maxHealth = Actor.getMaxHealth();
                        // Bar widths scale with maximum health over base health. Base 100, maximum
                        // 150 and a 200-pixel bar give healthScale = 150 and barWidth = 300, and
                        // health 75 maps to healthWidth = 150.
                        final int healthScale = maxHealth * 100 / baseHealth;
                        final boolean scaled = healthScale != 100;
                        final MenuElement healthFill = getElement(7);
                        final int[] bounds = healthFill.getBounds();
                        final int barWidth = healthScale * (bounds[2] - bounds[0]) / 100;
                        final int lastWidth = MenuElement.lastProgress * barWidth / maxHealth;
                        final int healthWidth = Actor.player.health * barWidth / maxHealth;
                        final MenuElement maxBar = getElement(6);
                        final MenuElement maxMarker = getElement(9);
                        if (scaled) {
                            maxBar.visible = true;
                            maxBar.setRectEvent(bounds[0] + barWidth, bounds[1], bounds[2], bounds[3]);
                            maxMarker.visible = true;
                            maxMarker.posX = bounds[0] + barWidth;
                        }
                        else {
                            maxBar.visible = false;
                            maxMarker.visible = false;
                        }
                        // The trail covers the lost slice, from the new width to the old. After 10
                        // frames its right edge slides left toward the new width, 1, 2, 3 pixels
                        // and so on per frame, and the trail then hides. A hit while the trail is
                        // still running restarts it from its current right edge with no delay.
                        if (damaged) {
                            final MenuElement trail = getElement(8);
                            trail.setVisible(true);
                            if (trail.hasEvent(5)) {
                                trail.setMoveEvent(bounds[0] + healthWidth, bounds[1], trail.eventData[5], bounds[3], bounds[0] + healthWidth, 2, -1, -1, false, 0);
                            }
                            else {
                                trail.setMoveEvent(bounds[0] + healthWidth, bounds[1], bounds[0] + lastWidth, bounds[3], bounds[0] + healthWidth, 2, -1, -1, false, 10);
                            }
                            healthFill.setRectEvent(bounds[0], bounds[1], bounds[0] + healthWidth, bounds[3]);
                        }
                        else if (healed) {
                            final MenuElement heal = getElement(10);
                            heal.setVisible(true);
                            // The heal effect sits at the bar's new end, vertically centred at
                            // (top + bottom) >> 1, since + binds before >>.
                            heal.setPosition(bounds[0] + healthWidth, bounds[1] + bounds[3] >> 1);
                            heal.playAnimation(heal.frameIndex, 1);
                            heal.waitForAnimationEnd(-1, false);
                            healthFill.setRectEvent(bounds[0], bounds[1], bounds[0] + healthWidth, bounds[3]);
                        }
                        else {
                            // With neither damage nor healing, the fill keeps the width of the
                            // last health value.
                            healthFill.setRectEvent(bounds[0], bounds[1], bounds[0] + lastWidth, bounds[3]);
                        }
                        MenuElement.lastProgress = Actor.player.health;
                    }
                    // The countdown shows when a countdown length is set and the timer is not
                    // hidden. Time left is start plus length minus the level clock, in whole
                    // seconds; 95 seconds picks digit frames base + 1, base + 3 and base + 5, with
                    // the base taken from column 8 of element 33.
                    if (Actor.countdownLength > 0 && !Game.isTimerHidden()) {
                        getElement(33).setVisible(true);
                        getElement(34).setVisible(true);
                        getElement(35).setVisible(true);
                        getElement(36).setVisible(true);
                        getElement(32).setVisible(true);
                        final int totalSeconds = (int)((Actor.countdownStart + Actor.countdownLength - SaveState.levelClock) / 1000L);
                        final int minutes = totalSeconds / 60;
                        final int seconds = totalSeconds % 60;
                        final MenuElement firstDigit = getElement(33);
                        firstDigit.setFrame(minutes + firstDigit.data[8]);
                        getElement(34).setFrame(firstDigit.data[8] + seconds / 10);
                        getElement(35).setFrame(seconds % 10 + firstDigit.data[8]);
                    }
                    else {
                        getElement(33).setVisible(false);
                        getElement(34).setVisible(false);
                        getElement(35).setVisible(false);
                        getElement(36).setVisible(false);
                        getElement(32).setVisible(false);
                    }
                    final MenuElement leaderIcon = getElement(31);
                    final MenuElement leaderBar = getElement(29);
                    final MenuElement leaderFill = getElement(30);
                    // The leader's bar shows only for a leader with status flag 16 that is a
                    // defense, empty, castle or mine building according to the Actor checks.
                    final boolean showLeader = Actor.leader != null && Actor.leader.hasStatusFlag(16)
                            && (Actor.leader.isDefenseBuilding() || Actor.leader.isEmptyBuilding() || Actor.leader.isCastleBuilding() || Actor.leader.isMineBuilding());
                    if (!showLeader) {
                        leaderIcon.setVisible(false);
                        leaderBar.setVisible(false);
                        leaderFill.setVisible(false);
                    }
                    else {
                        leaderIcon.setVisible(true);
                        final short n15 = Actor.leader.stats[12];
                        // stats[12] values 0, 2, 3 and 5 map to icon frames 14, 15, 13 and 13.
                        // Values 1 and 4 map to -1, which paints no frame.
                        leaderIcon.setFrame(new int[]{14, -1, 15, 13, -1, 13}[n15]);
                        leaderBar.setVisible(true);
                        leaderFill.setVisible(true);
                        final int[] leaderBounds = leaderBar.getBounds();
                        // The fill width is the bar width scaled by the leader's health over
                        // Actor.getSubtype(leader): with a bar 60 wide, health 30 and 120 from
                        // getSubtype, the fill is 15 pixels.
                        final int fillWidth = (leaderBounds[2] - leaderBounds[0]) * Actor.leader.health / Actor.getSubtype(Actor.leader);
                        leaderFill.setRectEvent(leaderBounds[0], leaderBounds[1], fillWidth + leaderBounds[0], leaderBounds[3]);
                    }
                }
                // The action is handled and focus cleared here, before the shared draw code. Its
                // second handleMenuAction call therefore sees activeTouchIndex -1.
                if (phase == 2 && !Game.debugFlags[17]) {
                    if (Game.language == 17) {
                        getElement(1).setVisible(false);
                        getElement(2).setVisible(false);
                    }
                    else {
                        getElement(38).setVisible(false);
                        getElement(39).setVisible(false);
                    }
                    // Drawing these three here keeps them on screen while paused, when the shared
                    // drawScreen call below is skipped.
                    getElement(18).draw();
                    getElement(19).draw();
                    getElement(0).draw();
                    Game.handleMenuAction(MenuElement.activeTouchIndex);
                    clearFocus();
                    break;
                }
                break;
            }
            case 5: {
                if (phase == 0) {
                    loadScreen(1, true, true, false);
                    // The touch index changes but the touch area built from the layout is not
                    // rebuilt; getTouchIndex reads column 14 when the button is touched, so the
                    // new value is what the touch reports.
                    final MenuElement button = MenuElement.elements[1][1];
                    final MenuElement label = MenuElement.elements[1][2];
                    if (Game.unlockedLevel > 0) {
                        label.setSpriteText(Game.getString(53));
                        button.data[14] = 14;
                    }
                    else {
                        button.data[14] = 113;
                        label.setSpriteText(Game.getString(47));
                    }
                }
                if (phase == 1) {
                    if (Game.isExtraAvailable()) {
                        getElement(11).visible = true;
                    }
                    else {
                        getElement(11).visible = false;
                    }
                    // Music resumes once, when a resume is pending and the call shown returns
                    // false.
                    if (!android.support.v4.content.a.isRunning() && MenuElement.musicResumePending) {
                        Game.resumeMusic();
                        MenuElement.musicResumePending = false;
                    }
                }
                if (phase == 3) {
                    unloadScreen(1);
                    break;
                }
                break;
            }
            case 6: {
                if (phase == 0) {
                    loadScreen(9, true, true, false);
                    if (Game.language == 17) {
                        // Language 17 moves the option rows to other x positions and swaps which
                        // label set is shown.
                        getElement(10).setPosX(82);
                        getElement(9).setPosX(82);
                        getElement(4).setPosX(152);
                        getElement(15).setPosX(82);
                        getElement(14).setPosX(82);
                        getElement(5).setPosX(176);
                        getElement(6).setPosX(216);
                        getElement(20).setPosX(152);
                        getElement(3).setVisible(false);
                        getElement(8).setVisible(false);
                        getElement(13).setVisible(false);
                        getElement(18).setVisible(false);
                    }
                    else {
                        getElement(7).setVisible(false);
                        getElement(12).setVisible(false);
                        getElement(17).setVisible(false);
                        getElement(23).setVisible(false);
                    }
                    // The viewport is found by the id in column 11 of the scroll container built
                    // for this screen; layoutSliders clips to it when it is set.
                    if (MenuElement.scrollElement != null && MenuElement.scrollElement.data[11] != -1) {
                        MenuElement.scrollParent = getElementById(MenuElement.scrollElement.data[11]);
                    }
                    refreshMenuLayout();
                }
                if (phase == 3) {
                    unloadScreen(9);
                    break;
                }
                break;
            }
            case 7: {
                if (phase == 0) {
                    loadScreen(3, true, true, false);
                    if (Game.language == 17) {
                        getElement(21).setPosX(82);
                        getElement(22).setPosX(82);
                        getElement(23).setPosX(192);
                        getElement(25).setPosX(82);
                        getElement(26).setPosX(82);
                        getElement(27).setPosX(222);
                        getElement(17).setPosX(152);
                        getElement(18).setPosX(178);
                        getElement(19).setPosX(216);
                        getElement(16).setVisible(false);
                        getElement(20).setVisible(false);
                        getElement(24).setVisible(false);
                    }
                    else {
                        getElement(28).setVisible(false);
                        getElement(29).setVisible(false);
                        getElement(30).setVisible(false);
                    }
                    final MenuElement shopButton = getElement(3);
                    // A locked shop shows sequence base + 2, gets flag 9 so isTouchable fails, and
                    // loses its touch area.
                    if (!SaveState.isShopUnlocked()) {
                        shopButton.setFlag(9);
                        shopButton.playAnimation(shopButton.frameIndex + 2, -1);
                        shopButton.clearTouchArea();
                    }
                    else {
                        shopButton.clearFlag(9);
                        shopButton.playAnimation(shopButton.frameIndex, -1);
                        shopButton.applyTouchArea();
                    }
                    // currentScreen is 3 here, so layoutSliders picks its second set of element
                    // indices.
                    layoutSliders();
                    Game.getSaveInfo();
                    getElement(1).setVisible(false);
                    getElement(2).setVisible(false);
                }
                if (phase == 3) {
                    unloadScreen(3);
                    break;
                }
                break;
            }
            case 22: {
                if (phase == 0) {
                    Game.resumeRequested = false;
                    loadScreen(2, true, true, false);
                    if (Game.language == 17) {
                        getElement(21).visible = false;
                        getElement(22).visible = false;
                    }
                    else {
                        getElement(37).visible = false;
                        getElement(38).visible = false;
                    }
                    // With false, each shown level rebuilds a missing touch area, unless a newly
                    // unlocked level's animation turns touch off for the levels after it.
                    updateLevelButtons(false);
                    updateMenuButtons();
                    // The level panel slides back only when returning from state 26 with a reopen
                    // pending; the flag is cleared either way.
                    if (Game.previousState == 26 && MenuElement.reopenPending) {
                        layoutLevelPanel(true, false);
                    }
                    MenuElement.reopenPending = false;
                }
                if (phase == 1) {
                    updateMenuButtons();
                }
                if (phase == 3) {
                    // Progress is saved whenever the level select screen is left.
                    SaveState.save(true);
                    unloadScreen(2);
                    break;
                }
                break;
            }
            case 11: {
                if (phase == 0) {
                    loadScreen(4, true, true, false);
                    // Help always opens on page 0.
                    showHelpPage(0);
                }
                if (phase == 3) {
                    unloadScreen(4);
                    break;
                }
                break;
            }
            case 24: {
                if (phase == 0) {
                    loadScreen(8, true, true, false);
                    MenuElement.skipRefresh = false;
                    if (Game.language == 17) {
                        getElement(4).setVisible(false);
                        getElement(5).setVisible(false);
                        getElement(6).setVisible(true);
                        getElement(7).setVisible(true);
                        // Language 17 uses elements 6 and 7 for the score label and value, the
                        // other languages 4 and 5.
                        getElement(7).setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.score)));
                    }
                    else {
                        getElement(4).setVisible(true);
                        getElement(5).setVisible(true);
                        getElement(6).setVisible(false);
                        getElement(7).setVisible(false);
                        getElement(5).setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.score)));
                    }
                    final int levelIndex = Game.getLevelIndex(Game.currentLevel);
                    final MenuElement levelName = getElement(3);
                    levelName.setSpriteTextId(levelName.data[8] + levelIndex);
                    final MenuElement bar = getElement(9);
                    final int[] barBounds = bar.getBounds();
                    final int firstMark = MenuElement.levelThresholds[levelIndex][0];
                    int targetX = getElement(11).posX;
                    // In trial mode element 22 reports touch index 114; its touch area is not
                    // rebuilt.
                    if (Game.trialMode) {
                        getElement(22).data[14] = 114;
                    }
                    // Below the first mark the bar goes only part of the way. With the bar
                    // starting at 100, marker 0 at 300, score 1000 and mark 2000, the target x is
                    // 100 + 200 * 1000 / 2000 = 200.
                    if (!Game.isEncodedAtLeast(SaveState.score, firstMark)) {
                        final int fillWidth = (targetX - barBounds[0]) * Game.decodeValue(SaveState.score) / firstMark;
                        targetX = barBounds[0] + fillWidth;
                    }
                    // The clip starts with zero width, and its right edge grows 4 pixels per frame
                    // toward targetX, keeping the final rectangle when done.
                    bar.setMoveEvent(barBounds[0], barBounds[1], barBounds[0], barBounds[3], targetX, 2, 4, 0, true, 0);
                    // lastProgress starts at 0 so the first marker crossing is noticed; sound 18
                    // plays while the bar moves.
                    MenuElement.lastProgress = 0;
                    Game.startSound(18, 0);
                }
                if (phase == 1) {
                    final MenuElement bar = getElement(9);
                    final MenuElement marker0 = getElement(11);
                    final MenuElement marker1 = getElement(15);
                    final MenuElement marker2 = getElement(19);
                    final MenuElement reward0 = getElement(13);
                    final MenuElement reward1 = getElement(17);
                    final MenuElement reward2 = getElement(21);
                    final int levelIndex = Game.getLevelIndex(Game.currentLevel);
                    final int mark0 = MenuElement.levelThresholds[levelIndex][0];
                    final int mark1 = MenuElement.levelThresholds[levelIndex][1];
                    final int mark2 = MenuElement.levelThresholds[levelIndex][2];
                    final int mark3 = MenuElement.levelThresholds[levelIndex][3];
                    final int coins0 = MenuElement.levelThresholds[levelIndex][4];
                    final int coins1 = MenuElement.levelThresholds[levelIndex][5];
                    final int coins2 = MenuElement.levelThresholds[levelIndex][6];
                    // barEnd is the bar's current right edge: slot 5 of the running move, or of
                    // the rect event that a kept move turns into when it finishes.
                    final int barEnd = bar.eventData[5];
                    final int previousEnd = MenuElement.lastProgress;
                    // A marker is passed when the edge was left of it last frame and is at or
                    // beyond it now. Each crossing reveals that marker and its reward text, plays
                    // sound 19, and restarts the move from the previous edge with a smaller step:
                    // 3, then 2, then 1.
                    if (MenuElement.lastProgress < marker0.posX && barEnd >= marker0.posX) {
                        marker0.setVisible(true);
                        marker0.setOpacity(300);
                        marker0.setFadeInEvent(-10, -5, 100);
                        marker0.setEventTargets(1, marker0.elementIndex + 1, marker0.elementIndex + 2);
                        if (Game.language == 17) {
                            reward0.setSpriteText(new StringBuffer().append(Game.formatNumber(coins0)).append("+").toString());
                        }
                        else {
                            reward0.setSpriteText(new StringBuffer("+").append(Game.formatNumber(coins0)).toString());
                        }
                        Game.playSound(19);
                        final int[] barBounds = bar.getBounds();
                        int targetX;
                        if (Game.isEncodedAtLeast(SaveState.score, mark1)) {
                            targetX = marker1.posX;
                        }
                        else {
                            // Between two marks the target is interpolated: level 0 with score
                            // 5000 aims halfway from marker 0 to marker 1, since (5000 - 2000) /
                            // (8000 - 2000) = 1/2.
                            targetX = marker0.posX + (marker1.posX - marker0.posX) * (Game.decodeValue(SaveState.score) - mark0) / (mark1 - mark0);
                        }
                        bar.setMoveEvent(barBounds[0], barBounds[1], MenuElement.lastProgress, barBounds[3], targetX, 2, 3, 0, true, 0);
                    }
                    else if (MenuElement.lastProgress < marker1.posX && barEnd >= marker1.posX) {
                        marker1.setVisible(true);
                        marker1.setOpacity(300);
                        marker1.setFadeInEvent(-10, -5, 100);
                        marker1.setEventTargets(1, marker1.elementIndex + 1, marker1.elementIndex + 2);
                        if (Game.language == 17) {
                            reward1.setSpriteText(new StringBuffer().append(Game.formatNumber(coins1)).append("+").toString());
                        }
                        else {
                            reward1.setSpriteText(new StringBuffer("+").append(Game.formatNumber(coins1)).toString());
                        }
                        Game.playSound(19);
                        final int[] barBounds = bar.getBounds();
                        int targetX;
                        if (Game.isEncodedAtLeast(SaveState.score, mark2)) {
                            targetX = marker2.posX;
                        }
                        else {
                            targetX = marker1.posX + (marker2.posX - marker1.posX) * (Game.decodeValue(SaveState.score) - mark1) / (mark2 - mark1);
                        }
                        bar.setMoveEvent(barBounds[0], barBounds[1], MenuElement.lastProgress, barBounds[3], targetX, 2, 2, 0, true, 0);
                    }
                    else if (MenuElement.lastProgress < marker2.posX && barEnd >= marker2.posX) {
                        marker2.setVisible(true);
                        marker2.setOpacity(300);
                        marker2.setFadeInEvent(-10, -5, 100);
                        marker2.setEventTargets(1, marker2.elementIndex + 1, marker2.elementIndex + 2);
                        if (Game.language == 17) {
                            reward2.setSpriteText(new StringBuffer().append(Game.formatNumber(coins2)).append("+").toString());
                        }
                        else {
                            reward2.setSpriteText(new StringBuffer("+").append(Game.formatNumber(coins2)).toString());
                        }
                        Game.playSound(19);
                        final int[] barBounds = bar.getBounds();
                        int targetX;
                        if (Game.isEncodedAtLeast(SaveState.score, mark3)) {
                            targetX = barBounds[2];
                        }
                        else {
                            // Past mark 2 the bar aims at its own right edge once the score
                            // reaches column 3, or proportionally short of that edge.
                            targetX = marker2.posX + (barBounds[2] - marker2.posX) * (Game.decodeValue(SaveState.score) - mark2) / (mark3 - mark2);
                        }
                        bar.setMoveEvent(barBounds[0], barBounds[1], MenuElement.lastProgress, barBounds[3], targetX, 2, 1, 0, true, 0);
                    }
                    // lastProgress is updated after the checks, so at most one marker is handled
                    // per frame.
                    MenuElement.lastProgress = barEnd;
                    // Holding any key sets the step change to 1, so the bar speeds up by one pixel
                    // per frame; releasing sets it back to 0.
                    if (bar.hasEvent(5)) {
                        if (GLLib.isAnyKeyHeld()) {
                            bar.eventData[10] = 1;
                        }
                        else {
                            bar.eventData[10] = 0;
                        }
                    }
                    else if (previousEnd < MenuElement.lastProgress) {
                        Game.stopSound(18);
                    }
                }
                if (phase == 3) {
                    Game.stopSound(Game.SND_VICTORY);
                    Game.stopSound(18);
                    unloadScreen(8);
                    break;
                }
                break;
            }
            case 12: {
                if (phase == 0) {
                    loadScreen(10, true, true, false);
                    // In trial mode element 1 reports touch index 1; its touch area is not
                    // rebuilt.
                    if (Game.trialMode) {
                        MenuElement.elements[10][1].data[14] = 1;
                    }
                    final MenuElement text = getElement(6);
                    // The app's version property is inserted into the text through
                    // GLLib.formatString.
                    final String version = GloftAS2M.instance.getAppProperty("MIDlet-Version");
                    text.setSpriteText(GLLib.formatString(text.spriteText, version));
                    final int gap = getElement(2).posY - getElement(3).posY;
                    // The text starts lower by the distance between elements 3 and 2, and
                    // scrollByDelta later caps the offset at the same gap. The text must be a
                    // scrolling text, since its scrollData is written here.
                    text.scrollData[3] += gap;
                }
                if (phase == 3) {
                    unloadScreen(10);
                    break;
                }
                break;
            }
            case 25: {
                if (phase == 0) {
                    loadScreen(12, true, true, false);
                }
                if (phase == 3) {
                    unloadScreen(12);
                    break;
                }
                break;
            }
            case 26: {
                if (phase == 0) {
                    loadScreen(13, true, true, false);
                    if (Game.language == 17) {
                        getElement(3).visible = false;
                        getElement(4).visible = false;
                    }
                    else {
                        getElement(6).visible = false;
                        getElement(7).visible = false;
                    }
                    MenuElement.tutorialStep = 0;
                    // isTutorialActive resets tutorialStep to -1 outside the tutorial, so the check
                    // below sees 0 only in the tutorial.
                    if (!isTutorialActive() && Game.previousState == 3) {
                        hideTutorial();
                        // Arriving from state 3 outside the tutorial opens the category taken from
                        // Actor.upgrades for the current level id.
                        expandCategory(Actor.upgrades[Actor.getLevelId() - Game.FIRST_LEVEL_ID][1]);
                        break;
                    }
                    expandCategory(-1);
                    if (isTutorialActive() && MenuElement.tutorialStep == 0) {
                        showTutorialStep(MenuElement.tutorialStep);
                    }
                }
                if (phase == 3) {
                    // Leaving the upgrade screen forgets the highlight bounds, so they stop
                    // catching releases.
                    MenuElement.hitRect = null;
                    unloadScreen(13);
                    break;
                }
                break;
            }
            case 31: {
                if (phase == 0) {
                    loadScreen(22, true, true, false);
                    // Screen 22 starts with elements 4 to 7 hidden; the shared update code shows
                    // them according to the social state.
                    hidePanel();
                }
                if (phase == 3) {
                    unloadScreen(22);
                    break;
                }
                break;
            }
            case 30: {
                if (phase == 0) {
                    loadScreen(21, true, true, false);
                    // setupOnlineScreen hides elements 6 to 9, which the shared update code later
                    // shows according to the social state.
                    setupOnlineScreen();
                }
                if (phase == 3) {
                    unloadScreen(21);
                    break;
                }
                break;
            }
            case 27: {
                if (phase == 0) {
                    // State 27 opens the language list as an overlay; no screen is loaded beneath
                    // it here.
                    showLanguageList(7, -1, null, 110, 101);
                }
                break;
            }
            case 28: {
                if (phase == 0) {
                    loadScreen(14, true, true, false);
                }
                if (phase == 3) {
                    unloadScreen(14);
                    break;
                }
                break;
            }
            case 29: {
                if (phase == 0) {
                    loadScreen(20, true, true, false);
                    // Rows 4, 6 and 8 each get a touch rectangle as wide as their measured text,
                    // centred and shifted 6 pixels right: on an 800-pixel screen, a text 200 wide
                    // gives 306 to 506.
                    Game.fonts[1].measure(Game.getString(5));
                    final int width = Sprite.getTextWidth();
                    MenuElement.elements[20][4].hitBounds[0] = Game.screenWidth / 2 - width / 2 + 6;
                    MenuElement.elements[20][4].hitBounds[2] = width + MenuElement.elements[20][4].hitBounds[0];
                    Game.fonts[1].measure(Game.getString(6));
                    final int width2 = Sprite.getTextWidth();
                    MenuElement.elements[20][6].hitBounds[0] = Game.screenWidth / 2 - width2 / 2 + 6;
                    MenuElement.elements[20][6].hitBounds[2] = width2 + MenuElement.elements[20][6].hitBounds[0];
                    Game.fonts[1].measure(Game.getString(189));
                    final int width3 = Sprite.getTextWidth();
                    MenuElement.elements[20][8].hitBounds[0] = Game.screenWidth / 2 - width3 / 2 + 6;
                    MenuElement.elements[20][8].hitBounds[2] = width3 + MenuElement.elements[20][8].hitBounds[0];
                }
                if (phase == 3) {
                    unloadScreen(20);
                    break;
                }
                break;
            }
        }
        // Entering any state forces a redraw and drops input left over from the previous state.
        if (phase == 0) {
            Game.setRefresh(true);
            Game.resetInput();
        }
        if (phase == 1) {
            // The current screen updates first and the overlay after it; neither runs while the
            // HUD is paused.
            if (!(Game.currentState == 10 && Game.isPaused())) {
                updateScreen(MenuElement.currentScreen);
                updateCurrentScreen();
            }
            // Key 24 opens the state's menu only when no action is pending and no overlay is open.
            if (MenuElement.activeTouchIndex == -1 && GLLib.isKeyPressed(24) && !MenuElement.menuActive) {
                openMenuForState();
            }
            // Key 19 in state 30 continues to state 4 while continues remain, and to state 29
            // otherwise.
            if (Game.currentState == 30) {
                if (GLLib.isKeyPressed(19)) {
                    if (Game.continueCount <= 0) {
                        Game.setState(29);
                    }
                    else {
                        Game.setState(4);
                    }
                    Game.setSoftKeys(274647, 238556);
                }
            }
            else if (Game.currentState == 31) {
                if (GLLib.isKeyPressed(19)) {
                    try {
                        // State 31 asks the platform to minimise through MIDlet.platformRequest; a
                        // failure is ignored.
                        GloftAS2M.instance.platformRequest("MIDlet://minimize");
                    }
                    catch (Exception ex) {
                    }
                }
            }
            else if (MenuElement.activeTouchIndex == -1) {
                if (GLLib.isKeyPressed(19)) {
                    // Key 19 minimises in states 27, 1, 2 and 4 and does nothing in state 13.
                    // Elsewhere, an open overlay gets its button focused: column 3 for screen 16,
                    // which has one button, and column 4 for the others.
                    if (Game.currentState != 27 && Game.currentState != 1 && Game.currentState != 2 && Game.currentState != 4) {
                        if (Game.currentState != 13) {
                            boolean handled = false;
                            if (MenuElement.menuActive) {
                                int buttonIndex;
                                if (MenuElement.menuStack[MenuElement.stackDepth][0] == 16) {
                                    buttonIndex = MenuElement.menuStack[MenuElement.stackDepth][3];
                                }
                                else {
                                    buttonIndex = MenuElement.menuStack[MenuElement.stackDepth][4];
                                }
                                setFocus(null, buttonIndex, -1);
                                handled = true;
                            }
                            if (!handled) {
                                // Without an overlay, states 10 and 7 get their menu action from
                                // openMenuForState, and other states focus their back button when
                                // it is touchable. If no action was set, message 174 appears.
                                openMenuForState();
                                int backIndex = -1;
                                if (Game.currentState == 5) {
                                    backIndex = 35;
                                }
                                else if (Game.currentState == 22) {
                                    if (getElement(34).isTouchable()) {
                                        backIndex = getElement(34).getTouchIndex();
                                    }
                                    else if (getElement(23).isTouchable()) {
                                        backIndex = getElement(23).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 26) {
                                    if (getElement(156).isTouchable()) {
                                        backIndex = getElement(156).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 12) {
                                    if (getElement(1).isTouchable()) {
                                        backIndex = getElement(1).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 11) {
                                    if (getElement(1).isTouchable()) {
                                        backIndex = getElement(1).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 6) {
                                    if (getElement(47).isTouchable()) {
                                        backIndex = getElement(47).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 28 && getElement(5).isTouchable()) {
                                    backIndex = getElement(5).getTouchIndex();
                                }
                                if (backIndex != -1) {
                                    setFocus(null, backIndex, -1);
                                }
                                if (MenuElement.activeTouchIndex == -1) {
                                    showMessage(174);
                                }
                            }
                        }
                    }
                    else {
                        try {
                            GloftAS2M.instance.platformRequest("MIDlet://minimize");
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }
            // The message timer counts down on every update, whether or not a message is showing.
            if (--MenuElement.messageTimer <= 0) {
                MenuElement.messageVisible = false;
            }
            // When the active popup reaches state 5 it is dropped, and a queued popup that is
            // ready is shown in its place.
            if (Game.activePopup != null) {
                Game.activePopup.update();
                if (Game.activePopup.hasState(5)) {
                    Game.activePopup = null;
                    if (Game.queuedPopup != null && Game.queuedPopup.isReady()) {
                        Game.queuedPopup.show();
                    }
                }
            }
            // On touch devices the three rows of screen 20 use palette 1.
            if (Game.currentState == 29 && GLLib.touchEnabled) {
                MenuElement.elements[20][5].setPaletteIndex(1);
                MenuElement.elements[20][7].setPaletteIndex(1);
                MenuElement.elements[20][9].setPaletteIndex(1);
            }
            // With social features on, the online screens show their connect elements and the
            // element matching the social state. A connected player with messages gets palette 5
            // on the two message elements, otherwise palette 0.
            if (Game.socialEnabled) {
                if (Game.currentState == 30) {
                    getElement(8).setVisible(true);
                    getElement(9).setVisible(true);
                    if (Game.socialState == 1) {
                        getElement(7).setVisible(true);
                    }
                    if (Game.socialState == 4) {
                        getElement(6).setVisible(true);
                    }
                    if (Game.isConnected() && Game.messageCount > 0) {
                        MenuElement.elements[21][7].setPaletteIndex(5);
                        MenuElement.elements[21][6].setPaletteIndex(5);
                    }
                    else {
                        MenuElement.elements[21][7].setPaletteIndex(0);
                        MenuElement.elements[21][6].setPaletteIndex(0);
                    }
                }
                if (Game.currentState == 31) {
                    getElement(6).setVisible(true);
                    getElement(7).setVisible(true);
                    if (Game.socialState == 2) {
                        getElement(5).setVisible(true);
                    }
                    if (Game.socialState == 5) {
                        getElement(4).setVisible(true);
                    }
                    if (Game.isConnected() && Game.messageCount > 0) {
                        MenuElement.elements[22][5].setPaletteIndex(5);
                        MenuElement.elements[22][4].setPaletteIndex(5);
                    }
                    else {
                        MenuElement.elements[22][5].setPaletteIndex(0);
                        MenuElement.elements[22][4].setPaletteIndex(0);
                    }
                }
            }
            // While the network status reads "on", the online set-up runs again every frame,
            // hiding elements 6 to 9 in state 30 or 4 to 7 in state 31.
            if ((Game.currentState == 30 || Game.currentState == 31) && Game.getNetworkStatus().equals("on")) {
                if (Game.currentState == 30) {
                    setupOnlineScreen();
                }
                if (Game.currentState == 31) {
                    hidePanel();
                }
            }
            // Once the external screen has been open and then closes, state 30 moves on in the
            // same way as key 19 does.
            if (Game.currentState == 30) {
                if (ExternalScreen.isActive()) {
                    Game.externalScreenOpen = true;
                }
                if (!ExternalScreen.isActive() && Game.externalScreenOpen) {
                    if (Game.continueCount <= 0) {
                        Game.setState(29);
                    }
                    else {
                        Game.setState(4);
                    }
                    Game.setSoftKeys(274647, 238556);
                    Game.externalScreenOpen = false;
                }
            }
            // Language 17 places the markers and reward texts of screen 8 at fixed x positions on
            // every update.
            if (Game.currentState == 24 && Game.language == 17) {
                getElement(12).setPosX(310);
                getElement(16).setPosX(450);
                getElement(20).setPosX(580);
                getElement(13).setPosX(250);
                getElement(17).setPosX(390);
                getElement(21).setPosX(520);
            }
        }
        if (phase == 2) {
            if (!(Game.currentState == 10 && (Game.isPaused() || Game.debugFlags[17]))) {
                // The overlay draws after the current screen, so it covers it.
                drawScreen(MenuElement.currentScreen);
                drawCurrentScreen();
            }
            // The pending action is handed over once per frame and then cleared, so each touch or
            // key action runs once.
            Game.handleMenuAction(MenuElement.activeTouchIndex);
            clearFocus();
            if (Game.currentState == 29) {
                // Rows 5, 7 and 9 get an underline: a 2-pixel line in one colour, then a 1-pixel
                // white line over its top row. The y is the row's layout y plus the text height
                // plus 15, with other offsets for languages 17 and 15; x is centred on the text
                // and shifted 6 pixels, except for string 189.
                for (int row = 0; row < 10; ++row) {
                    if (row == 5 || row == 7 || row == 9) {
                        int stringId = 0;
                        if (row == 5) {
                            stringId = 5;
                        }
                        else if (row == 7) {
                            stringId = 6;
                        }
                        else if (row == 9) {
                            stringId = 189;
                        }
                        Game.fonts[1].measure(localizedText(stringId));
                        final int textHeight = Game.fonts[1].getTextHeight(1);
                        final int textWidth = Sprite.getTextWidth();
                        int offsetY = 15;
                        int offsetX = 6;
                        if (stringId == 189) {
                            offsetX = 0;
                        }
                        if (Game.language == 17) {
                            if (stringId == 6) {
                                offsetY = 25;
                            }
                            else {
                                offsetY = 20;
                            }
                        }
                        if (Game.language == 15) {
                            if (stringId == 5) {
                                offsetY += 10;
                            }
                            else if (stringId == 6) {
                                offsetY += 10;
                            }
                            else if (stringId == 189) {
                                offsetY += 5;
                            }
                        }
                        final short rowY = getLayout(20)[row][3];
                        GLLib.setColor(2843772);
                        GLLib.fillRect(Game.screenWidth / 2 - textWidth / 2 + offsetX, rowY + textHeight + offsetY, textWidth, 2.0f);
                        GLLib.setColor(16777215);
                        GLLib.fillRect(offsetX + (Game.screenWidth / 2 - textWidth / 2), rowY + textHeight + offsetY, textWidth, 1.0f);
                    }
                }
            }
            // The message box is centred on the screen, 40 pixels wider and 20 taller than the
            // text. Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred on x with
            // its top a quarter line above the centre.
            if (MenuElement.messageVisible && MenuElement.messageFont != null) {
                String message;
                // Language 15 takes the message from GLLib.getText instead of Game.getString.
                if (Game.language == 15) {
                    message = GLLib.getText(MenuElement.messageId);
                }
                else {
                    message = localizedText(MenuElement.messageId);
                }
                GLLib.setColor(0);
                final char[] charArray = message.toCharArray();
                final int charsWidth = MenuElement.messageFont.charsWidth(charArray, 0, charArray.length);
                final int height = MenuElement.messageFont.getHeight();
                final int boxWidth = charsWidth + 40;
                final int boxHeight = height + 20;
                final int centerX = Game.screenWidth >> 1;
                final int centerY = Game.screenHeight >> 1;
                GLLib.fillGradientRect(centerX - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight, -530949542, -530949542, 4);
                GLLib.setColor(16777215);
                GLLib.setFont(MenuElement.messageFont);
                GLLib.drawString(message, centerX, centerY - (height >> 2), 17);
            }
            // In state 30 a non-empty status text replaces element 1 of screen 21 and is painted
            // as a page a quarter of the way down in palette 0, with the font's palette restored
            // afterwards. Any exception is caught.
            if (Game.currentState == 30 && Game.statusText != null && !Game.statusText.equals("")) {
                try {
                    MenuElement.elements[21][1].setSpriteText(Game.statusText);
                    getElement(1).setVisible(false);
                    final int currentPalette = Game.fonts[1].getCurrentPalette();
                    Game.fonts[1].setPaletteIndex(0);
                    final short[] lines = Game.fonts[1].layoutText(Game.statusText, Game.screenWidth, Game.screenHeight);
                    Game.fonts[1].drawPage(Game.graphics, Game.statusText, lines, Game.layoutX + Game.textMarginX, Game.screenHeight / 4, 0, 99, 3);
                    Game.fonts[1].setPaletteIndex(currentPalette);
                }
                catch (Exception ex2) {
                    new StringBuffer("NVStexxt......").append(ex2);
                }
            }
        }
        // The exit phase clears the current screen, the scroll container and its parent, so the
        // next screen starts without them.
        if (phase == 3) {
            MenuElement.currentScreen = -1;
            Game.redrawRequested = true;
            MenuElement.scrollElement = null;
            MenuElement.scrollParent = null;
        }
    }

    /**
     * Applies a HUD change code with a value. It is ignored unless the HUD screen 5 is current and
     * the player is alive. Paired codes show and hide the same element: 0/1 counter, 4/5 element
     * 37, 9/10 full or normal energy, 11 to 13, 14/15, 16/17.
     */
    public static void updateHud(final int code, final int value) {
        // Codes come from game code and from event actions (runEvent action 2). Off the HUD, or
        // with a dead player, they do nothing, including the codes sent by updateHudBars.
        if (MenuElement.currentScreen != 5 || Actor.player.health <= 0) {
            return;
        }
        switch (code) {
            case 0:
            case 1: {
                final MenuElement counterLabel = getElement(3);
                final MenuElement counter = getElement(4);
                if (code == 1) {
                    counterLabel.visible = false;
                    counter.visible = false;
                    break;
                }
                counter.visible = true;
                counterLabel.visible = true;
                counter.setSpriteText(Game.formatNumber(value));
                // Value 1 picks string 130 for the label, and any other value picks 129.
                if (value == 1) {
                    counterLabel.setSpriteTextId(130);
                }
                else {
                    counterLabel.setSpriteTextId(129);
                }
                // resetOpacity makes the label's pulse start from scale 100; startPulse then rises
                // to 175 and falls back to 100.
                counterLabel.resetOpacity();
                counterLabel.startPulse(10, 6, 175, 100);
                counter.startPulse(10, 6, 175, 100);
                break;
            }
            case 2: {
                MenuElement score = getElement(15);
                if (Game.language == 17) {
                    score = getElement(17);
                }
                // Only a positive score pulses; a value of 0 or less just updates the text.
                if (value > 0) {
                    score.setSpriteText(Game.formatNumber(value));
                    score.resetOpacity();
                    score.startPulse(10, 6, 175, 100);
                    break;
                }
                score.setSpriteText(Game.formatNumber(value));
                break;
            }
            case 4:
            case 5: {
                final MenuElement bonusTime = getElement(37);
                if (code == 4) {
                    bonusTime.visible = true;
                    break;
                }
                bonusTime.visible = false;
                break;
            }
            case 6: {
                // Language 17 writes the coin count into element 39 instead of element 2.
                final MenuElement coins = getElement(2);
                ((Game.language == 17) ? getElement(39) : coins).setSpriteText(Game.formatNumber(value));
                break;
            }
            case 7: {
                getElement(26).visible = false;
                final int maxEnergy = Actor.getMaxEnergy();
                final int energy = Actor.energy;
                final MenuElement element6 = getElement(27);
                // value == 1 starts an overlay ramp from 50 toward 100, 5 per frame with no
                // acceleration. When energy is full, its completion sends code 9.
                if (value == 1) {
                    element6.visible = true;
                    element6.alphaOverlay = 50;
                    element6.eventType[0] = 2;
                    element6.eventData = new int[8];
                    element6.eventData[3] = 5;
                    element6.eventData[4] = 5;
                    element6.eventData[5] = 0;
                    element6.eventData[6] = 100;
                    element6.eventData[7] = 50;
                    // This clears the zeroed targets of the fresh eventData, so only a full bar
                    // sends code 9 at the end. After rising from 50 to 100 in 10 frames, the ramp
                    // turns and falls back to 50 in 10 more frames, and only then completes.
                    element6.setEventTargets(-1, -1, -1);
                    if (energy >= maxEnergy) {
                        element6.setEventTargets(2, 9, -1);
                    }
                    element6.playAnimation(element6.frameIndex, -1);
                    break;
                }
                // Any other value hides the overlay, and a full bar still gets code 9 at once.
                element6.visible = false;
                if (energy >= maxEnergy) {
                    updateHud(9, -1);
                }
                break;
            }
            case 8: {
                getElement(26).visible = true;
                updateHud(10, -1);
                break;
            }
            case 9:
            case 10: {
                final MenuElement element7 = getElement(23);
                final MenuElement upgradeIcon = getElement(28);
                final MenuElement special = getElement(25);
                final MenuElement overflowBar = getElement(22);
                // On a mirrored layout the special button first returns to its layout position, so
                // the mirror shift below is measured from unshifted bounds.
                if (Game.isMirroredLayout()) {
                    special.setPosition(special.data[2], special.data[3]);
                    special.applyTouchArea();
                }
                if (code == 9) {
                    element7.visible = true;
                    special.visible = true;
                    if (Game.isMirroredLayout()) {
                        final int left = special.hitBounds[0];
                        final int top = special.hitBounds[1];
                        // The shift moves the touch box so its right and bottom edges land where
                        // its left and top edges are mirrored: screen 800 and a box from 20 to 120
                        // give mirroredRight 780, shift 660, and a box from 680 to 780.
                        final int mirroredRight = Game.screenWidth - left;
                        final int mirroredBottom = Game.screenHeight - top;
                        final int shiftX = mirroredRight - special.hitBounds[2];
                        final int shiftY = mirroredBottom - special.hitBounds[3];
                        special.setPosition(special.data[2] + shiftX, special.data[3] + shiftY);
                        special.applyTouchArea();
                        element7.setPosition(element7.data[2] + shiftX, element7.data[3] + shiftY);
                    }
                    else {
                        getElement(24).visible = false;
                    }
                    upgradeIcon.visible = false;
                    // Energy above the maximum fills the overflow bar from its bottom: height 100,
                    // maximum 50 and energy 60 give 20 pixels.
                    if (Actor.energy > Actor.getMaxEnergy()) {
                        final int overflow = Actor.energy - Actor.getMaxEnergy();
                        overflowBar.visible = true;
                        final int[] bounds = overflowBar.getBounds();
                        final int fillHeight = overflow * (bounds[3] - bounds[1]) / Actor.getMaxEnergy();
                        overflowBar.setRectEvent(bounds[0], bounds[3] - fillHeight, bounds[2], bounds[3]);
                        break;
                    }
                    overflowBar.visible = false;
                }
                else {
                    element7.visible = false;
                    special.visible = false;
                    getElement(24).visible = true;
                    upgradeIcon.visible = true;
                    overflowBar.visible = false;
                }
                break;
            }
            case 11:
            case 12:
            case 13: {
                // Code 11 shows the bonus, 13 plays sequence base + 1, and 12 hides it and
                // restarts its base animation.
                final MenuElement bonus = getElement(11);
                if (code == 11) {
                    bonus.visible = true;
                    break;
                }
                if (code == 13) {
                    bonus.playAnimation(bonus.frameIndex + 1, -1);
                    break;
                }
                bonus.visible = false;
                bonus.restartAnimation();
                break;
            }
            case 14:
            case 15: {
                final MenuElement alert = getElement(12);
                if (code == 14) {
                    alert.visible = true;
                    break;
                }
                alert.visible = false;
                break;
            }
            case 16:
            case 17: {
                final MenuElement alert = getElement(13);
                if (code == 16) {
                    alert.visible = true;
                    break;
                }
                alert.visible = false;
                break;
            }
        }
    }

    /**
     * Clip rectangle (left, top) to (right, bottom) whose right edge moves toward targetRight.
     * Slot 8 is always 2, whatever edge holds, so slot 5 is the edge that moves. It moves step
     * pixels per frame, the step changes by stepChange each frame, and it starts after delay
     * frames. At the end, keepRect keeps the final rectangle as a rect event; otherwise the element
     * hides. Targets are reset here, so set them afterwards.
     */
    private void setMoveEvent(final int left, final int top, final int right, final int bottom, final int targetRight, final int edge, final int step, final int stepChange, final boolean keepRect, final int delay) {
        // updateElement reads slot 8 as the moving edge: 0 left (slot 3), 1 top (4), 2 right (5),
        // 3 bottom (6). draw clips to slots 3 to 6 while the event is type 5, and again as type 4
        // after a kept finish.
        this.eventType[0] = 5;
        (this.eventData = new int[13])[3] = left;
        this.eventData[4] = top;
        this.eventData[5] = right;
        this.eventData[6] = bottom;
        this.eventData[7] = targetRight;
        this.eventData[8] = 2;
        this.eventData[9] = step;
        this.eventData[10] = stepChange;
        this.eventData[11] = (keepRect ? 1 : 0);
        this.eventData[12] = delay;
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Fills a width x height rectangle at 0,0 with the colour. after draws it after the element's
     * own graphics instead of before. x and y are not stored.
     */
    private void setFadeEvent(final int color, final int x, final int y, final int width, final int height, final boolean after) {
        // drawFade passes slots 4 to 7 as x, y, width and height and slot 3 as both gradient
        // colours, so the fill is one flat colour.
        this.eventType[0] = 3;
        (this.eventData = new int[9])[3] = color;
        this.eventData[4] = 0;
        this.eventData[5] = 0;
        this.eventData[6] = width;
        this.eventData[7] = height;
        this.eventData[8] = (after ? 1 : 0);
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Pushes screen 6 with message string textId and button touch indices firstButton and
     * secondButton; text replaces the message text. titleId is not used: the dialog has no title.
     */
    public static void showDialog(final int titleId, final int textId, final String text, final int firstButton, final int secondButton) {
        MenuElement.menuActive = true;
        ++MenuElement.stackDepth;
        MenuElement.menuStack[MenuElement.stackDepth][1] = -1;
        MenuElement.menuStack[MenuElement.stackDepth][0] = 6;
        MenuElement.menuStack[MenuElement.stackDepth][2] = textId;
        MenuElement.menuStack[MenuElement.stackDepth][3] = firstButton;
        MenuElement.menuStack[MenuElement.stackDepth][4] = secondButton;
        if (text != null) {
            MenuElement.menuStackMessages[MenuElement.stackDepth] = text;
        }
        // pushMenu builds screen 6 from the row just written.
        pushMenu();
    }

    /**
     * Waits for the animation to end, then runs the subtype (0 replays or restarts). The element is
     * hidden unless keepVisible, and the completion action runs. sequence and loops are not used:
     * the replay slots are always -1, so subtype 0 restarts.
     */
    private void setAnimationEndEvent(final int subtype, final boolean keepVisible, final int sequence, final int loops) {
        // Only types 114 and 116 with an animator can finish this event; for other types
        // updateElement never completes it.
        this.eventType[0] = 6;
        (this.eventData = new int[7])[3] = subtype;
        this.eventData[4] = (keepVisible ? 1 : 0);
        this.eventData[5] = -1;
        this.eventData[6] = -1;
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Builds one element per layout row of screen, which loadScreen must already have cached. An
     * existing element array is unloaded first, so all state on the old elements is lost.
     */
    private static void createElements(final int screen, final boolean built, final boolean overlay) {
        if (MenuElement.elements[screen] != null) {
            unloadScreen(screen);
        }
        final int length = getLayout(screen).length;
        MenuElement.elements[screen] = new MenuElement[length];
        for (int i = 0; i < length; ++i) {
            MenuElement.elements[screen][i] = new MenuElement();
            final MenuElement fresh = MenuElement.elements[screen][i];
            fresh.data = null;
            fresh.flags = 0L;
            fresh.elementType = -1;
            fresh.elementId = -1;
            fresh.elementIndex = -1;
            fresh.posX = 0;
            fresh.posY = 0;
            fresh.visible = true;
            fresh.sprite = null;
            fresh.frame = -1;
            fresh.frameIndex = -1;
            fresh.paletteIndex = -1;
            fresh.animator = null;
            fresh.textAnchor = -1;
            fresh.spriteText = null;
            MenuElement.elements[screen][i].elementIndex = i;
            try {
                final MenuElement e = MenuElement.elements[screen][i];
                final short[] row = getLayout(screen)[i];
                // The row is copied, so per-element changes to columns such as 8 and 14 leave
                // layoutCache untouched and are lost at the next build.
                e.data = new short[row.length];
                GLLib.arrayCopy(row, 0, e.data, 0, row.length);
                e.elementType = e.data[0];
                e.elementId = e.data[1];
                e.setPosition(e.data[2], e.data[3]);
                e.flags = e.data[4];
                // Types 117 to 119 keep palette -1; column 7 of a 117 row is its height, which
                // scrollOptions reads.
                if (e.elementType != 117 && e.elementType != 118 && e.elementType != 119) {
                    if (e.data[7] <= 0) {
                        e.paletteIndex = 0;
                    }
                    else {
                        e.paletteIndex = e.data[7];
                    }
                }
                switch (e.elementType) {
                    case 112: {
                        e.eventType = new int[1];
                        e.loadSpriteSheet();
                        // In state 27, text rows are built without a string.
                        e.setSpriteTextId((Game.currentState == 27) ? -1 : row[8]);
                        // The anchor is computed after the text is set, because setting a text
                        // that must scroll changes the anchor flags.
                        e.textAnchor = e.applyAnchor(e.flags);
                        break;
                    }
                    case 113:
                    case 115: {
                        e.eventType = new int[1];
                        e.loadSpriteSheet();
                        // Frame types show the column 8 frame.
                        e.resetFrame();
                        break;
                    }
                    case 114:
                    case 116: {
                        e.eventType = new int[1];
                        e.loadSpriteSheet();
                        e.frameIndex = row[8];
                        // Animation types start the sequence in column 8, repeating when flag 4 is
                        // set, and the animator is placed at the element's position.
                        e.playAnimation(e.frameIndex, (e.hasFlag(4) ? -1 : 1));
                        e.animator.setPosition(e.posX, e.posY);
                        break;
                    }
                    case 117: {
                        e.eventType = new int[5];
                        // A screen with several 117 rows keeps the last one as scrollElement.
                        MenuElement.scrollElement = e;
                        break;
                    }
                }
                // Flag 0 hides the element at start; the touch area is built anyway, and
                // isTouchable checks visibility.
                e.visible = !e.hasFlag(0);
                e.applyTouchArea();
                // clearEvent sets slot 0 to -1, so no event runs until a setter starts one. Types
                // 118 and 119 are skipped there because they have no eventType array.
                e.clearEvent();
            }
            catch (Exception ex) {}
        }
        // setCurrentScreen must come before the index lookups below, because findElementIndex
        // searches currentScreen.
        setCurrentScreen(screen, built, overlay);
        if (MenuElement.scrollElement != null) {
            final short firstId = MenuElement.scrollElement.data[9];
            final short lastId = MenuElement.scrollElement.data[10];
            MenuElement.scrollElement.data[1] = (short)findElementIndex(firstId);
            MenuElement.scrollElement.data[2] = (short)findElementIndex(lastId);
        }
    }

    /**
     * Loads the screen's layout from pack "/6" or from the cache. build decides whether element
     * objects are built; overlay marks an overlay, which does not become the current screen.
     */
    private static void loadScreen(final int screen, final boolean build, final boolean b2, final boolean overlay) {
        // A cached layout skips the pack read. With build false the existing element objects are
        // kept as they are.
        if (MenuElement.layoutCache[screen] != null) {
            if (build) {
                createElements(screen, true, overlay);
            }
            setCurrentScreen(screen, true, overlay);
            return;
        }
        // Any open pack is closed before pack "/6" is read; the entry number is the screen id.
        GLLib.closePack();
        GLLib.openPack("/6");
        final byte[] bytes = GLLib.readPackEntry(screen);
        GLLib.debugTrace();
        final short[][] rows = new short[200][];
        int count = 0;
        int offset = 0;
        // Each row is a length byte followed by that many shorts; the buffer holds at most 200
        // rows.
        while (offset < bytes.length) {
            final int length = GLLib.readByte(bytes, offset) & 0xFF;
            rows[count] = new short[length];
            ++offset;
            for (int i = 0; i < length; ++i) {
                rows[count][i] = GLLib.readShort(bytes, offset);
                offset += 2;
            }
            ++count;
        }
        final short[][] layout = new short[count][];
        MenuElement.layoutCache[screen] = layout;
        for (int i = 0; i < count; ++i) {
            final int length = rows[i].length;
            layout[i] = new short[length];
            GLLib.arrayCopy(rows[i], 0, layout[i], 0, length);
            final short anchor = layout[i][5];
            if (anchor != -1) {
                // Shift the position for screens other than 800x480 according to the anchor.
                MenuElement.screenOffsetX = GLLib.getScreenWidth() - 800;
                MenuElement.screenOffsetY = GLLib.getScreenHeight() - 480;
                final int dx = MenuElement.screenOffsetX;
                final int dy = MenuElement.screenOffsetY;
                // Anchor codes: 1 adds half of dy, 2 all of dy, 3 half of dx, 5 half of dx and all
                // of dy, 6 all of dx, 7 all of dx and half of dy, 8 all of both, and 0 nothing;
                // any other value adds half of both. On a screen 854 wide dx is 54, so anchor 3
                // adds 27 and anchor 6 adds 54.
                switch (anchor) {
                    case 0:
                        break;
                    case 1: {
                        final short y = layout[i][3];
                        // The halving works on the magnitude, so odd negative offsets round toward
                        // zero: dy -81 moves the row up 40, where dy >> 1 would give -41.
                        layout[i][3] = (short)(dy < 0 ? y - (-dy >> 1) : y + (dy >> 1));
                        break;
                    }
                    case 2: {
                        layout[i][3] = (short)(layout[i][3] + dy);
                        break;
                    }
                    case 3: {
                        final short x = layout[i][2];
                        layout[i][2] = (short)(dx < 0 ? x - (-dx >> 1) : x + (dx >> 1));
                        break;
                    }
                    case 5: {
                        final short x = layout[i][2];
                        layout[i][2] = (short)(dx < 0 ? x - (-dx >> 1) : x + (dx >> 1));
                        layout[i][3] = (short)(layout[i][3] + dy);
                        break;
                    }
                    case 6: {
                        layout[i][2] = (short)(layout[i][2] + dx);
                        break;
                    }
                    case 7: {
                        layout[i][2] = (short)(layout[i][2] + dx);
                        final short y = layout[i][3];
                        layout[i][3] = (short)(dy < 0 ? y - (-dy >> 1) : y + (dy >> 1));
                        break;
                    }
                    case 8: {
                        layout[i][2] = (short)(layout[i][2] + dx);
                        layout[i][3] = (short)(layout[i][3] + dy);
                        break;
                    }
                    default: {
                        final short x = layout[i][2];
                        layout[i][2] = (short)(dx < 0 ? x - (-dx >> 1) : x + (dx >> 1));
                        final short y = layout[i][3];
                        layout[i][3] = (short)(dy < 0 ? y - (-dy >> 1) : y + (dy >> 1));
                        break;
                    }
                }
            }
        }
        GLLib.closePack();
        // With build false, a freshly read layout is cached but no elements are made and
        // currentScreen does not change.
        if (build) {
            createElements(screen, true, overlay);
        }
    }

    /**
     * Moves cursor elements 8 and 9 by the offset that puts element 8 on the target, so 9 keeps
     * its place relative to 8; in level 1 the tutorial item 120 uses 113 and 114 instead. Element
     * 8 at (100, 50) and a target at (160, 90) move both by (60, 40). Touch areas are not rebuilt.
     */
    private static void moveCursorTo(final MenuElement target) {
        MenuElement element = getElement(8);
        MenuElement element2 = getElement(9);
        if (Game.unlockedLevel == 1 && target.elementIndex == 120) {
            element = getElement(113);
            element2 = getElement(114);
        }
        element.visible = true;
        element2.visible = true;
        final int dx = target.posX - element.posX;
        final int dy = target.posY - element.posY;
        element.setPosition(element.posX + dx, element.posY + dy);
        element2.setPosition(element2.posX + dx, element2.posY + dy);
        // Scrolling text on element 9 keeps its box aligned with the move.
        if (element2.scrollData != null) {
            element2.scrollData[5] += dx;
            element2.scrollData[6] += dy;
        }
    }

    /**
     * Records the action that the draw phase passes to Game.handleMenuAction; key-driven actions
     * pass a null element.
     */
    private static void setFocus(final MenuElement element, final int touchIndex, final int touchId) {
        MenuElement.activeTouchIndex = touchIndex;
        MenuElement.activeTouchId = touchId;
        MenuElement.focusElement = element;
    }

    /**
     * Keeps an element inside parent's layout rectangle. A clip from a rect or move event that
     * lies fully outside is dropped, and one partly outside is trimmed. Any touch area not wholly
     * inside is removed, so half-hidden rows cannot be tapped. A null parent leaves the element
     * unchanged.
     */
    private static void clipElement(final MenuElement element, final MenuElement parent) {
        if (parent != null) {
            final int[] rect = new int[4];
            final int[] bounds = new int[4];
            bounds[0] = parent.data[2];
            bounds[1] = parent.data[3];
            bounds[2] = bounds[0] + parent.data[6];
            bounds[3] = bounds[1] + parent.data[7];
            if (element.hasEvent(4) || element.hasEvent(5)) {
                rect[0] = element.eventData[3];
                rect[2] = element.eventData[5];
                rect[1] = element.eventData[4];
                rect[3] = element.eventData[6];
                final int overlap = rectIntersect(rect, bounds);
                if (overlap == 2) {
                    element.clearEvent();
                }
                else if (overlap == 1) {
                    // With the parent spanning 100 to 400 vertically and a clip from 80 to 150,
                    // the clip becomes 100 to 150.
                    element.eventData[3] = (rect[0] < bounds[0]) ? bounds[0] : rect[0];
                    element.eventData[5] = (rect[2] > bounds[2]) ? bounds[2] : rect[2];
                    element.eventData[4] = (rect[1] < bounds[1]) ? bounds[1] : rect[1];
                    element.eventData[6] = (rect[3] > bounds[3]) ? bounds[3] : rect[3];
                }
            }
            if (element.isTouchable()) {
                rect[0] = element.hitBounds[0];
                rect[2] = element.hitBounds[2];
                rect[1] = element.hitBounds[1];
                rect[3] = element.hitBounds[3];
                if (rectIntersect(rect, bounds) != 0) {
                    element.clearTouchArea();
                }
            }
        }
    }

    /**
     * Moves the panel groups 24 to 28 and 29 to 33 so each group's first element sits at
     * Game.layoutX. With slide they slide in; otherwise they jump and their touch areas are
     * rebuilt. Example: layoutX 40 with element 24 at -200 shifts the group by 240.
     */
    public static void layoutLevelPanel(final boolean b, final boolean slide) {
        final int layoutX = Game.layoutX;
        final int leftShift = layoutX - getElement(24).posX;
        if (!slide) {
            // Without slide, the id saved by the last slide comes back, so the texts and button
            // below show that level again.
            MenuElement.activeTouchId = MenuElement.savedTouchId;
        }
        for (int i = 24; i <= 28; ++i) {
            final MenuElement leftElement = getElement(i);
            if (slide) {
                // Sliding removes the touch area; updateElement rebuilds it when the element
                // arrives.
                leftElement.setScrollEvent(20, 4, leftElement.posX + leftShift);
            }
            else {
                leftElement.posX += leftShift;
                leftElement.applyTouchArea();
                if (leftElement.isSpriteElement() && leftElement.scrollData != null) {
                    leftElement.scrollData[5] += leftShift;
                }
            }
            if (i == 26) {
                // Element 26 shows the selected upgrade's sequence, counted from column 8.
                leftElement.frameIndex = leftElement.data[8] + Actor.selectedUpgrade;
                leftElement.playAnimation(leftElement.frameIndex, 1);
            }
        }
        final int rightShift = layoutX - getElement(29).posX;
        for (int j = 29; j <= 33; ++j) {
            final MenuElement rightElement = getElement(j);
            if (slide) {
                rightElement.setScrollEvent(-20, -4, rightElement.posX + rightShift);
            }
            else {
                rightElement.posX += rightShift;
                rightElement.applyTouchArea();
                if (rightElement.isSpriteElement() && rightElement.scrollData != null) {
                    rightElement.scrollData[5] += rightShift;
                }
            }
            // Element 32 takes the level id as its touch id. When it slides in, its arrival shows
            // element 34 and, in the tutorial, 35; overlay 35 fades in from scale 50 and shows 36
            // when it ends. The targets are set after setScrollEvent because that call resets
            // them.
            if (j == 32) {
                if (!slide) {
                    rightElement.setTouchId(MenuElement.activeTouchId);
                    getElement(34).visible = true;
                }
                else {
                    rightElement.setTouchId(MenuElement.activeTouchId);
                    if (isTutorialActive()) {
                        final MenuElement overlay = getElement(35);
                        rightElement.setEventTargets(1, 34, 35);
                        Game.playSound(13);
                        overlay.alpha = 50;
                        overlay.setFadeInEvent(10, 3, 100);
                        overlay.setEventTargets(1, 36, -1);
                    }
                    else {
                        rightElement.setEventTargets(1, 34, -1);
                    }
                    MenuElement.savedTouchId = MenuElement.activeTouchId;
                }
            }
            else if (j == 30 || j == 31) {
                // Elements 30 and 31 show the string at column 8 plus the touch id.
                rightElement.setSpriteTextId(rightElement.data[8] + MenuElement.activeTouchId);
                if (slide && rightElement.scrollData != null) {
                    rightElement.setScrollEvent(-20, -4, rightElement.posX + rightShift);
                }
                if (!slide && rightElement.scrollData != null) {
                    rightElement.posX += rightShift;
                    rightElement.scrollData[5] += rightShift;
                }
            }
        }
        // updateLevelButtons(true) removes every level button's touch area while the panel is up.
        // Element 23 dims the screen after drawing its own graphics and takes no touches.
        updateLevelButtons(true);
        getElement(23).setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, true);
        getElement(23).clearTouchArea();
    }

    /**
     * Sets the text and decides from its measured size whether it scrolls: vertically when it is
     * taller than the box height (column 10) and flag 5 is set, horizontally when it is wider than
     * the box width (column 9) and flag 6 is set. A scrolling text is anchored to the box top or
     * start edge and records the box origin in scrollData. A null sprite throws inside, which
     * leaves no text and no scroll data.
     */
    private void setSpriteText(final String text) {
        try {
            this.spriteText = text;
            final short[] layoutText = this.sprite.layoutText(text, this.data[9], this.data[10]);
            this.sprite.measure(text);
            final int textWidth = Sprite.getTextWidth();
            final int lineCount = Sprite.getLineCount(layoutText);
            final int textHeight = (Sprite.getLineHeight(layoutText, 0) + this.sprite.getLineGap()) * lineCount;
            // For language 15 a few strings get flag 3, which applyAnchor reads as alignment to
            // the bottom of the box.
            if ((Game.getString(47).equals(text) || Game.getString(37).equals(text) || Game.getString(49).equals(text) || Game.getString(5).equals(text) || Game.getString(6).equals(text) || Game.getString(6).equals(text) || Game.getString(44).equals(text) || Game.getString(102).equals(text)) && Game.language == 15) {
                this.setFlag(3);
            }
            // String 165 scrolls vertically in language 15 and horizontally otherwise.
            if (Game.getString(165).equals(text)) {
                if (Game.language == 15) {
                    this.clearFlag(6);
                    this.setFlag(5);
                }
                else {
                    this.clearFlag(5);
                    this.setFlag(6);
                }
            }
            // Example: a box 120 tall holding four lines of height 30 with a gap of 2 needs 128
            // pixels, so with flag 5 the text scrolls upward from the box top.
            if (textHeight > this.data[10] && this.hasFlag(5)) {
                this.initScrollData(1);
                this.clearFlag(3);
                this.setFlag(1);
                this.textAnchor = this.applyAnchor(this.flags);
                this.scrollData[5] = this.data[2];
                this.scrollData[6] = this.data[3];
                this.scrollData[7] = this.data[9];
                this.scrollData[8] = textHeight;
            }
            else if (textWidth > this.data[9] && this.hasFlag(6)) {
                this.initScrollData(1);
                // Horizontal scrolling anchors to the left edge (flag 2), or to the right edge for
                // language 17 (flag 4).
                this.clearFlag((Game.language == 17) ? 2 : 4);
                this.setFlag((Game.language == 17) ? 4 : 2);
                this.textAnchor = this.applyAnchor(this.flags);
                this.scrollData[5] = this.data[2];
                this.scrollData[6] = this.data[3];
                this.sprite.measure(this.spriteText);
                this.scrollData[7] = textWidth;
            }
        }
        catch (Exception ex) {
            this.spriteText = null;
            this.scrollData = null;
        }
    }

    /**
     * Turns the flag bits into MIDP anchor bits (16 top, 32 bottom, 2 vertical centre; 4 left, 8
     * right, 1 horizontal centre) and places posX, posY on that point of the box given by columns
     * 2 and 3 (origin) and 9 and 10 (size). Bit 1 wins over bit 3 and bit 2 over bit 4; with
     * neither of a pair set, that axis is centred. A box at x 100 that is 200 wide, with no
     * horizontal bit, gives posX 200.
     */
    private int applyAnchor(final long bits) {
        int anchor = 0;
        if ((0x2L & bits) != 0x0L) {
            anchor = 16;
        }
        else if ((0x8L & bits) != 0x0L) {
            anchor = 32;
        }
        else {
            anchor = 2;
        }
        if ((0x4L & bits) != 0x0L) {
            anchor |= 0x4;
        }
        else if ((0x10L & bits) != 0x0L) {
            anchor |= 0x8;
        }
        else {
            anchor |= 0x1;
        }
        if ((anchor & 0x4) != 0x0) {
            this.posX = this.data[2];
        }
        if ((anchor & 0x1) != 0x0) {
            this.posX = this.data[2] + (this.data[9] >> 1);
        }
        if ((anchor & 0x8) != 0x0) {
            this.posX = this.data[2] + this.data[9];
        }
        if ((anchor & 0x10) != 0x0) {
            this.posY = this.data[3];
        }
        if ((anchor & 0x2) != 0x0) {
            this.posY = this.data[3] + (this.data[10] >> 1);
        }
        if ((anchor & 0x20) != 0x0) {
            this.posY = this.data[3] + this.data[10];
        }
        return anchor;
    }

    /**
     * Alpha ramp. Alpha changes by the step in slot 4, which starts at step and changes by
     * stepChange each frame, until it reaches target. It then heads to finalTarget with the step
     * reversed and completes there. clearTouch removes the touch area until the ramp completes.
     */
    private void setAlphaEvent(final int step, final int stepChange, final int target, final int finalTarget, final boolean clearTouch) {
        // Slot 3 keeps the first step so the return leg can restart from its negation; slot 4 is
        // the step in use.
        this.eventType[0] = 1;
        (this.eventData = new int[8])[3] = step;
        this.eventData[4] = step;
        this.eventData[5] = stepChange;
        this.eventData[6] = target;
        this.eventData[7] = finalTarget;
        if (clearTouch) {
            this.clearTouchArea();
        }
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Starts a ramp with fixed values: from 100 the scale steps 101, 103, 106 and stops at 110,
     * rebuilding the touch area, and onRelease brings it back to 100 once the ramp is over.
     */
    private void startPressFeedback(final int step, final int stepChange, final int target, final boolean clearTouch) {
        this.setAlphaEvent(1, 1, 110, 110, false);
    }

    /**
     * Opens screen 19 as an overlay with fixed values: no title or message id, first button touch
     * index 17 and second 14; of the arguments only text is stored. Element 2 plays the level
     * picture sequence: column 8 plus the level id minus Game.FIRST_LEVEL_ID minus 1.
     */
    public static void showAlert(final int titleId, final int textId, final String text, final int firstButton, final int secondButton) {
        MenuElement.menuActive = true;
        ++MenuElement.stackDepth;
        MenuElement.menuStack[MenuElement.stackDepth][1] = -1;
        MenuElement.menuStack[MenuElement.stackDepth][0] = 19;
        MenuElement.menuStack[MenuElement.stackDepth][2] = -1;
        MenuElement.menuStack[MenuElement.stackDepth][3] = 17;
        MenuElement.menuStack[MenuElement.stackDepth][4] = 14;
        if (text != null) {
            MenuElement.menuStackMessages[MenuElement.stackDepth] = text;
        }
        loadScreen(19, true, true, true);
        final MenuElement background = MenuElement.elements[19][0];
        final MenuElement element = MenuElement.elements[19][2];
        element.visible = true;
        element.frameIndex = Actor.getLevelId() - Game.FIRST_LEVEL_ID + element.data[8] - 1;
        element.playAnimation(element.frameIndex, 1);
        if (MenuElement.menuStack[MenuElement.stackDepth][1] != -1) {
            MenuElement.elements[19][3].setSpriteText(Game.getString(MenuElement.menuStack[MenuElement.stackDepth][1]));
        }
        if (MenuElement.menuStack[MenuElement.stackDepth][2] != -1) {
            MenuElement.elements[19][4].setSpriteText(Game.getString(MenuElement.menuStack[MenuElement.stackDepth][2]));
        }
        MenuElement.elements[19][7].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][3];
        MenuElement.elements[19][5].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][4];
        MenuElement.elements[19][7].applyTouchArea();
        MenuElement.elements[19][5].applyTouchArea();
        if (MenuElement.menuStackMessages[MenuElement.stackDepth] != null) {
            MenuElement.elements[19][4].setSpriteText(MenuElement.menuStackMessages[MenuElement.stackDepth]);
        }
        background.setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Only a built, non-overlay screen becomes current. Overlays (screens 6, 15, 16, 19) pass
     * overlay = true, so getElement keeps addressing the screen underneath. Overlay elements are
     * reached through elements[screen][i] instead.
     */
    private static void setCurrentScreen(final int screen, final boolean built, final boolean overlay) {
        if (built && !overlay) {
            MenuElement.currentScreen = screen;
        }
    }

    /**
     * Null until loadScreen has cached the screen.
     */
    private static short[][] getLayout(final int screen) {
        return (layoutCache[screen] == null) ? null : ((short[][])layoutCache[screen]);
    }

    /**
     * The screen must be built, since its array length is read first; the cached layout stays, so
     * the next load skips the pack.
     */
    private static void unloadScreen(final int screen) {
        for (int i = 0; i < MenuElement.elements[screen].length; ++i) {
            MenuElement.elements[screen][i] = null;
        }
        MenuElement.elements[screen] = null;
    }

    /**
     * Also rejects -1, the value currentScreen holds between states.
     */
    private static boolean isScreenLoaded(final int screen) {
        return screen != -1 && MenuElement.elements != null && MenuElement.elements[screen] != null;
    }

    /**
     * Touch indices from 50 to 100 and negative ones get no touch area: 113 and 14 are touchable,
     * 60 is not.
     */
    private static boolean isTouchableIndex(final int touchIndex) {
        return (touchIndex >= 0 && touchIndex <= 49) || touchIndex >= 101;
    }

    /**
     * While an overlay is open only the overlay's own screen updates, so the screen beneath
     * freezes and takes no touches.
     */
    private static void updateScreen(final int screen) {
        if (isScreenLoaded(screen)) {
            if (!MenuElement.menuActive || screen == MenuElement.menuStack[MenuElement.stackDepth][0]) {
                for (int i = 0; i < MenuElement.elements[screen].length; ++i) {
                    if (MenuElement.elements[screen][i] != null) {
                        MenuElement.elements[screen][i].updateElement();
                    }
                }
            }
        }
    }

    /**
     * The text moves one step every second frame: slot 9 counts down from 1, and when it drops
     * below 0 it is reloaded from slot 4 (1) and the offset moves.
     */
    private void initScrollData(final int n) {
        this.scrollData = new int[10];
        this.scrollData[3] = 0;
        this.scrollData[4] = 1;
        this.scrollData[9] = 1;
        this.setEventTargets(-1, -1, -1);
    }

    private boolean hasEvent(final int type) {
        return this.eventType != null && this.eventType[0] == type;
    }

    /**
     * Only types 115 and 116 carry a touch id, in column 15; other types keep none.
     */
    private void setTouchId(final int touchId) {
        if (this.elementType == 115 || this.elementType == 116) {
            this.data[15] = (short)touchId;
            return;
        }
        GLLib.debugTrace();
    }

    /**
     * Searches the current screen and returns null when no element has the id.
     */
    private static MenuElement getElementById(final int id) {
        // Returns the first match; overlay elements cannot be found this way.
        for (int i = 0; i < MenuElement.elements[MenuElement.currentScreen].length; ++i) {
            if (MenuElement.elements[MenuElement.currentScreen][i].elementId == id) {
                return MenuElement.elements[MenuElement.currentScreen][i];
            }
        }
        return null;
    }

    /**
     * Indexes the current screen, so overlay elements need elements[screen][i]; with currentScreen
     * -1, as after an exit phase, the array access throws.
     */
    public static MenuElement getElement(final int index) {
        new StringBuffer("s_gui_element[").append(MenuElement.currentScreen).append("] is null");
        GLLib.debugTrace();
        new StringBuffer("s_gui_element[").append(MenuElement.currentScreen).append("][").append(index).append("]  is null");
        GLLib.debugTrace();
        return MenuElement.elements[MenuElement.currentScreen][index];
    }

    /**
     * Flags come from a short column, so only bits 0 to 15 can be set from a layout row.
     */
    private boolean hasFlag(final int bit) {
        return (this.flags & (1 << bit)) != 0x0L;
    }

    private void setFlag(final int bit) {
        this.flags |= 1 << bit;
    }

    private void setOpacity(final int alpha) {
        this.alpha = alpha;
    }

    /** Returns 0 if the first rectangle lies inside the second, 1 if they overlap, 2 if they are apart. */
    private static int rectIntersect(final int[] rect, final int[] bounds) {
        // Rectangles are left, top, right, bottom. Against bounds 0, 0, 100, 100: 10, 10, 50, 50
        // gives 0; 90, 10, 120, 50 gives 1; 120, 0, 150, 50 gives 2.
        int result = 0;
        if (rect[0] >= bounds[2] || rect[2] <= bounds[0] || rect[3] <= bounds[1] || rect[1] >= bounds[3]) {
            result = 2;
        }
        else if (rect[0] < bounds[0] || rect[2] > bounds[2] || rect[3] > bounds[3] || rect[1] < bounds[1]) {
            result = 1;
        }
        return result;
    }

    /**
     * Opens screen 15 with fixed values: title string 7, rows that report touch index 110, and the
     * close button 101, whatever the other arguments are.
     */
    public static void showLanguageList(final int titleId, final int textId, final String text, final int firstButton, final int secondButton) {
        MenuElement.menuActive = true;
        ++MenuElement.stackDepth;
        MenuElement.menuStack[MenuElement.stackDepth][1] = 7;
        MenuElement.menuStack[MenuElement.stackDepth][0] = 15;
        MenuElement.menuStack[MenuElement.stackDepth][2] = -1;
        MenuElement.menuStack[MenuElement.stackDepth][3] = 110;
        MenuElement.menuStack[MenuElement.stackDepth][4] = 101;
        loadScreen(15, true, true, true);
        if (MenuElement.menuStack[MenuElement.stackDepth][1] != -1) {
            MenuElement.elements[15][1].setSpriteText(Game.getString(MenuElement.menuStack[MenuElement.stackDepth][1]));
        }
        updateLanguageList(-1);
        MenuElement.elements[15][14].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][4];
        MenuElement.elements[15][14].applyTouchArea();
    }

    private void resetOpacity() {
        this.alpha = 100;
    }

    /**
     * Does nothing before the first playAnimation.
     */
    private void restartAnimation() {
        if (this.animator != null) {
            this.playAnimation(this.frameIndex, (this.hasFlag(4) ? -1 : 1));
        }
    }

    /**
     * Frame rectangle at the current position: the first frame of the running sequence for
     * animations, the painted frame for still frames, and zeros for other types. Bars and sliders
     * take their extents from it.
     */
    private int[] getBounds() {
        final int[] rect = new int[4];
        if (this.elementType == 116 || this.elementType == 114) {
            if (this.animator != null) {
                final Sprite animation = this.animator.getAnimation();
                animation.getFrameRect(rect, animation.getFrameIdAt(this.animator.getSequence(), 0), this.posX, this.posY, 0);
            }
        }
        else if (this.elementType == 115 || this.elementType == 113) {
            this.sprite.getFrameRect(rect, this.frame, this.posX, this.posY, 0);
        }
        return rect;
    }

    /**
     * Called after the last element of the scrolled range draws, it restores the full-screen clip
     * that draw narrowed at the range's first element.
     */
    private void clipScrollArea() {
        if (MenuElement.scrollElement != null && this.elementId == MenuElement.scrollElement.data[10]) {
            GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    /**
     * Builds dialog screen 6 from the top stack row: column 1 is the title in element 5, column 2
     * the message in element 6, and columns 3 and 4 the touch indices of buttons 1 and 3, whose
     * touch areas are rebuilt. Button index 106 or 31 shows the background at frame 0.
     */
    private static void pushMenu() {
        loadScreen(6, true, true, true);
        final MenuElement background = MenuElement.elements[6][0];
        if (MenuElement.menuStack[MenuElement.stackDepth][3] == 106 || MenuElement.menuStack[MenuElement.stackDepth][3] == 31) {
            background.frame = 0;
        }
        if (MenuElement.menuStack[MenuElement.stackDepth][1] != -1) {
            MenuElement.elements[6][5].setSpriteText(Game.getString(MenuElement.menuStack[MenuElement.stackDepth][1]));
        }
        if (MenuElement.menuStack[MenuElement.stackDepth][2] != -1) {
            MenuElement.elements[6][6].setSpriteText(Game.getString(MenuElement.menuStack[MenuElement.stackDepth][2]));
        }
        MenuElement.elements[6][1].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][3];
        MenuElement.elements[6][3].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][4];
        MenuElement.elements[6][1].applyTouchArea();
        MenuElement.elements[6][3].applyTouchArea();
        if (MenuElement.menuStackMessages[MenuElement.stackDepth] != null) {
            MenuElement.elements[6][6].setSpriteText(MenuElement.menuStackMessages[MenuElement.stackDepth]);
        }
        background.setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Clears the top row; if a row remains below, pushMenu builds screen 6 again from it,
     * otherwise menuActive becomes false. Nothing happens when no overlay is open.
     */
    public static void popMenu() {
        if (MenuElement.menuActive) {
            MenuElement.menuStack[MenuElement.stackDepth][0] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][2] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][3] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][4] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][5] = -1;
            MenuElement.menuStackMessages[MenuElement.stackDepth] = null;
            --MenuElement.stackDepth;
            if (MenuElement.stackDepth >= 0) {
                pushMenu();
                return;
            }
            MenuElement.menuActive = false;
        }
    }

    private static void updateCurrentScreen() {
        if (MenuElement.menuActive) {
            // Updates the overlay screen named by the top stack row.
            updateScreen(MenuElement.menuStack[MenuElement.stackDepth][0]);
        }
    }

    private static void drawCurrentScreen() {
        if (MenuElement.menuActive) {
            drawScreen(MenuElement.menuStack[MenuElement.stackDepth][0]);
        }
    }

    /**
     * Puts a non-empty status text into element 1 of screen 21, hides the current screen's element
     * 1 and paints the text at once. Elements 6 to 9 are hidden until the social update shows
     * them.
     */
    private static void setupOnlineScreen() {
        if (Game.statusText != null && !Game.statusText.equals("")) {
            MenuElement.elements[21][1].setSpriteText(Game.statusText);
            getElement(1).visible = false;
            // The font's palette is saved and restored around drawing in palette 0.
            final int currentPalette = Game.fonts[1].getCurrentPalette();
            Game.fonts[1].setPaletteIndex(0);
            final short[] lines = Game.fonts[1].layoutText(Game.statusText, Game.screenWidth, Game.screenHeight);
            Game.fonts[1].drawPage(Game.graphics, Game.statusText, lines, Game.layoutX + Game.textMarginX, Game.screenHeight / 4, 0, 99, 3);
            Game.fonts[1].setPaletteIndex(currentPalette);
        }
        getElement(8).visible = false;
        getElement(9).visible = false;
        getElement(6).visible = false;
        getElement(7).visible = false;
    }

    private static void hidePanel() {
        getElement(6).visible = false;
        getElement(7).visible = false;
        getElement(4).visible = false;
        getElement(5).visible = false;
    }

    /**
     * States 10 and 7 turn the menu key into touch index 24 or 26; other states set nothing.
     */
    private static void openMenuForState() {
        int touchIndex = -1;
        if (Game.currentState == 10) {
            touchIndex = 24;
        }
        else if (Game.currentState == 7) {
            touchIndex = 26;
        }
        if (touchIndex != -1) {
            setFocus(null, touchIndex, -1);
        }
    }

    /**
     * Column 6 names a Game.fonts slot, and a slot outside the array leaves sprite null. A missing
     * font is loaded from pack "/4" on first use and then shared by every element using that slot.
     * Element 14 of the language list gets no sprite.
     */
    private void loadSpriteSheet() {
        if (this.data[6] < 0 || this.data[6] >= Game.fonts.length) {
            new StringBuffer("error when load sprite for ").append(this.elementId);
            GLLib.debugTrace();
            return;
        }
        if (Game.currentState == 27 && this.elementIndex == 14) {
            return;
        }
        if (Game.fonts[this.data[6]] == null) {
            GLLib.openPack("/4");
            Game.loadFont(this.data[6]);
        }
        this.sprite = Game.fonts[this.data[6]];
    }

    /**
     * Hides elements 35 and 36, the pair that layoutLevelPanel shows in the tutorial.
     */
    public static void hideOverlay() {
        final MenuElement element = getElement(35);
        final MenuElement element2 = getElement(36);
        element.visible = false;
        element2.visible = false;
    }

    /**
     * Element 32 is touchable only while element 35 is hidden; this runs on every update of state
     * 22.
     */
    private static void updateMenuButtons() {
        final MenuElement overlay = getElement(35);
        final MenuElement playButton = getElement(32);
        if (!overlay.visible) {
            playButton.applyTouchArea();
            return;
        }
        playButton.clearTouchArea();
    }

    /**
     * The tutorial is active on level 1 until bit 1 of tutorialFlags is set. Calling this updates
     * tutorialActive and, outside the tutorial, resets tutorialStep to -1.
     */
    private static boolean isTutorialActive() {
        if (Game.unlockedLevel == 1 && (SaveState.tutorialFlags & 0x2) == 0x0) {
            MenuElement.tutorialActive = true;
            return true;
        }
        MenuElement.tutorialActive = false;
        MenuElement.tutorialStep = -1;
        return false;
    }

    /**
     * Restores the touch areas that showTutorialStep removed.
     */
    public static void endTutorial() {
        hideTutorial();
        for (int i = 10; i <= 111; ++i) {
            getElement(i).applyTouchArea();
        }
        MenuElement.tutorialStep = -1;
    }

    /**
     * Hides elements 112 to 155.
     */
    private static void hideTutorial() {
        for (int i = 112; i < 156; ++i) {
            getElement(i).visible = false;
        }
    }

    /**
     * The open category is the one whose first item (header + 2) is visible; -1 when none is.
     */
    public static int findSelectedSlot() {
        for (int i = 0; i < 3; ++i) {
            if (getElement(MenuElement.slotStartIds[i] + 2).visible) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs focusElement set and a category open. The row is the focused item's offset from the
     * category's first item divided by five: in category 0, item 22 is row (22 - 12) / 5 = 2, so
     * highlight 37 + 2 * 3 = 43 fades in from scale 50, becomes hitRect and shows 44 and 45. In
     * the tutorial, rows count from 115 with base 130, and element 141 hides. Step 5 skips all of
     * this.
     */
    public static void highlightSlot() {
        if (MenuElement.tutorialStep != 5) {
            final int selectedSlot = findSelectedSlot();
            hideSlotRow(selectedSlot);
            final int slotStart = MenuElement.slotStartIds[selectedSlot];
            int highlightBase = MenuElement.slotEndIds[selectedSlot];
            int row = (MenuElement.focusElement.elementIndex - (slotStart + 2)) / 5;
            if (isTutorialActive() && MenuElement.tutorialStep != -1) {
                highlightBase = MenuElement.tutorialHighlightIds[selectedSlot];
                row = (MenuElement.focusElement.elementIndex - 115) / 5;
                getElement(141).visible = false;
            }
            final int index = highlightBase + row * 3;
            final MenuElement highlight = getElement(index);
            MenuElement.hitRect = highlight.getBounds();
            highlight.visible = true;
            highlight.alpha = 50;
            highlight.setFadeInEvent(10, 3, 100);
            highlight.setEventTargets(1, index + 1, index + 2);
        }
    }

    /**
     * Language 17 shows score elements 16 and 17 in place of 14 and 15. Energy fills element 21
     * from the bottom: a bar 80 tall at 30 of 60 energy shows 40 pixels. Each call sends HUD code
     * 9 when energy is full and 10 otherwise.
     */
    private static void updateHudBars() {
        final boolean hasEnergyBar = Actor.hasEnergyBar();
        if (Game.language == 17) {
            getElement(14).visible = false;
            getElement(15).visible = false;
            getElement(16).visible = true;
            getElement(17).visible = true;
        }
        if (hasEnergyBar) {
            final int maxEnergy = Actor.getMaxEnergy();
            final int energy = Actor.energy;
            final MenuElement energyBar = getElement(21);
            energyBar.visible = true;
            final int[] bounds = energyBar.getBounds();
            final int fillHeight = (bounds[3] - bounds[1]) * energy / maxEnergy;
            energyBar.setRectEvent(bounds[0], bounds[3] - fillHeight, bounds[2], bounds[3]);
            if (energy >= maxEnergy) {
                updateHud(9, -1);
            }
            else {
                updateHud(10, -1);
            }
        }
    }

    /**
     * Works through elements[5] directly, so it acts whatever screen is current; element 0 stays
     * visible.
     */
    public static void clearStars() {
        for (int i = 0; i < 40; ++i) {
            if (i != 0) {
                MenuElement.elements[5][i].visible = false;
            }
        }
    }

    /**
     * Moves the scrolled range by the drag delta stored in slot 4 of the container's eventType,
     * clamped so the content never uncovers the viewport. With a viewport from 100 to 400 and
     * content 500 tall at y -80, a drag of -50 moves only -20, leaving the content's bottom at
     * 400; a downward drag is cut so the top stays at 100. scrollParent must be set.
     */
    public static void scrollOptions() {
        int delta = MenuElement.scrollElement.eventType[4];
        final int top = MenuElement.scrollParent.posY;
        final int bottom = MenuElement.scrollParent.data[7] + top;
        if (delta > 0) {
            if (MenuElement.scrollElement.posY + delta > top) {
                delta = top - MenuElement.scrollElement.posY;
            }
        }
        else if (delta < 0 && MenuElement.scrollElement.posY + MenuElement.scrollElement.data[7] + delta < bottom) {
            delta = bottom - MenuElement.scrollElement.posY - MenuElement.scrollElement.data[7];
        }
        final short first = MenuElement.scrollElement.data[1];
        final short last = MenuElement.scrollElement.data[2];
        if (delta != 0) {
            MenuElement clip = null;
            if (MenuElement.scrollParent != null) {
                clip = MenuElement.scrollParent;
            }
            // Each element in the range moves together with its rect clip, its touch area (unless
            // flag 9 disables it) and its scrolling-text box, and is then clipped to the viewport.
            for (int i = first; i <= last; ++i) {
                final MenuElement element = getElement(i);
                element.setPosition(element.posX, element.posY + delta);
                if (element != MenuElement.scrollElement) {
                    if (element.hasEvent(4) || element.hasEvent(5)) {
                        element.eventData[4] += delta;
                        element.eventData[6] += delta;
                    }
                    if ((element.elementType == 116 || element.elementType == 115) && !element.hasFlag(9)) {
                        element.applyTouchArea();
                    }
                    clipElement(element, clip);
                    if (element.scrollData != null) {
                        element.scrollData[6] += delta;
                    }
                }
            }
        }
        layoutSliders();
        final MenuElement track = getElement(45);
        final MenuElement thumb = getElement(46);
        final int[] trackBounds = track.getBounds();
        final int[] thumbBounds = thumb.getBounds();
        // The thumb travels the track height less its own height, in proportion to how far the
        // content has scrolled from its layout y: travel 200, content 200 taller than the
        // viewport, and a scroll of 50 put the thumb 50 below its layout y.
        final int travel = trackBounds[3] - trackBounds[1] - (thumbBounds[3] - thumbBounds[1]);
        final int overflow = MenuElement.scrollElement.data[7] - MenuElement.scrollParent.data[7];
        thumb.posY = travel * (MenuElement.scrollElement.data[3] - MenuElement.scrollElement.posY) / overflow + thumb.data[3];
    }

    public static void refreshMenuLayout() {
        layoutSliders();
        updateHandSwitch();
        updateIndicator();
        final String saveInfo = Game.getSaveInfo();
        // With no save data (null or "0"), elements 34 and 35 hide.
        if (saveInfo == null || (saveInfo != null && saveInfo.equals("0"))) {
            getElement(34).visible = false;
            getElement(35).visible = false;
        }
    }

    public static void updateIndicator() {
        // Acts only on screen 9. While purchases are locked, element 26 shows sequence base + 2,
        // is disabled by flag 9 and loses its touch area.
        if (MenuElement.currentScreen == 9) {
            final MenuElement element = getElement(26);
            if (SaveState.purchaseLocked) {
                element.setFlag(9);
                element.playAnimation(element.frameIndex + 2, -1);
                element.clearTouchArea();
            }
            else {
                element.clearFlag(9);
                element.playAnimation(element.frameIndex, -1);
                element.applyTouchArea();
            }
        }
    }

    public static void layoutSliders() {
        // Fills span the whole viewport height (the full screen without scrollParent) and are then
        // clipped to it.
        int top = 0;
        int bottom = Game.screenHeight;
        if (MenuElement.scrollParent != null) {
            top = MenuElement.scrollParent.posY;
            bottom = MenuElement.scrollParent.data[7] + top;
        }
        final boolean soundOn = Game.soundOn;
        int musicVolume = Game.musicVolume;
        int soundVolume = Game.soundVolume;
        // Sound off draws both sliders empty and removes their touch areas, leaving only the
        // switch touchable.
        if (!soundOn) {
            musicVolume = 0;
            soundVolume = 0;
        }
        // These indices serve screen 9; screen 3 uses the second set below.
        int switchIndex = 4;
        int onIndex = 6;
        int offIndex = 5;
        int musicIndex = 9;
        int musicFillIndex = 10;
        int musicKnobIndex = 11;
        int soundIndex = 14;
        int soundFillIndex = 15;
        int soundKnobIndex = 16;
        if (MenuElement.currentScreen == 3) {
            switchIndex = 17;
            onIndex = 19;
            offIndex = 18;
            musicIndex = 21;
            musicFillIndex = 22;
            musicKnobIndex = 23;
            soundIndex = 25;
            soundFillIndex = 26;
            soundKnobIndex = 27;
        }
        final MenuElement soundSwitch = getElement(switchIndex);
        soundSwitch.visible = true;
        soundSwitch.applyTouchArea();
        clipElement(soundSwitch, MenuElement.scrollParent);
        final MenuElement musicSlider = getElement(musicIndex);
        final MenuElement soundSlider = getElement(soundIndex);
        if (soundOn) {
            // Frame base 38 means on and 37 off; the painted frame follows at the next resetFrame.
            soundSwitch.setFrameBase(38);
            getElement(onIndex).visible = true;
            getElement(offIndex).visible = false;
            musicSlider.applyTouchArea();
            clipElement(musicSlider, MenuElement.scrollParent);
            soundSlider.applyTouchArea();
            clipElement(soundSlider, MenuElement.scrollParent);
        }
        else {
            soundSwitch.setFrameBase(37);
            getElement(onIndex).visible = false;
            getElement(offIndex).visible = true;
            musicSlider.clearTouchArea();
            soundSlider.clearTouchArea();
        }
        final int[] musicBounds = musicSlider.getBounds();
        final MenuElement musicFill = getElement(musicFillIndex);
        if (musicVolume > 0) {
            // Volume is a percentage of the slider width: 60 on a slider 250 wide gives 150, and
            // the knob sits at the end of the fill. Volume 0 hides the fill and puts the knob at
            // the slider start.
            final int musicWidth = musicVolume * (musicBounds[2] - musicBounds[0]) / 100;
            musicFill.visible = true;
            musicFill.setRectEvent(musicBounds[0], top, musicBounds[0] + musicWidth, bottom);
            clipElement(musicFill, MenuElement.scrollParent);
            getElement(musicKnobIndex).posX = musicWidth + musicBounds[0];
        }
        else {
            musicFill.visible = false;
            getElement(musicKnobIndex).posX = musicBounds[0];
        }
        final int[] soundBounds = soundSlider.getBounds();
        final MenuElement soundFill = getElement(soundFillIndex);
        if (soundVolume > 0) {
            final int soundWidth = soundVolume * (soundBounds[2] - soundBounds[0]) / 100;
            soundFill.visible = true;
            soundFill.setRectEvent(soundBounds[0], top, soundBounds[0] + soundWidth, bottom);
            clipElement(soundFill, MenuElement.scrollParent);
            getElement(soundKnobIndex).posX = soundBounds[0] + soundWidth;
        }
        else {
            soundFill.visible = false;
            getElement(soundKnobIndex).posX = soundBounds[0];
        }
    }

    private void clearFlag(final int bit) {
        this.flags &= ~(1 << bit);
    }

    /**
     * Returns the index of the first element with the id on the current screen, or -1 when none
     * has it.
     */
    private static int findElementIndex(final int id) {
        for (int i = 0; i < MenuElement.elements[MenuElement.currentScreen].length; ++i) {
            if (MenuElement.elements[MenuElement.currentScreen][i].elementId == id) {
                return MenuElement.elements[MenuElement.currentScreen][i].elementIndex;
            }
        }
        return -1;
    }

    private static void drawScreen(final int screen) {
        if (isScreenLoaded(screen) && MenuElement.elements[screen] != null) {
            // Elements draw in layout order, so later rows cover earlier ones; each screen starts
            // from a full-screen clip.
            GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            for (int i = 0; i < MenuElement.elements[screen].length; ++i) {
                MenuElement.elements[screen][i].draw();
            }
        }
    }

    private void setPosX(final int posX) {
        this.posX = posX;
    }

    /**
     * Changes column 8 for types 115 and 113 only.
     */
    private void setFrameBase(final int frame) {
        if (this.elementType == 115 || this.elementType == 113) {
            this.data[8] = (short)frame;
        }
    }

    private void setFrame(final int frame) {
        this.frame = frame;
    }

    private void setSpriteTextId(final int stringId) {
        // -1 keeps the current text.
        if (stringId != -1) {
            this.setSpriteText(Game.getString(stringId));
        }
    }

    public static void showLevelIntro(final int textId) {
        // Opens screen 16 with the given text and button 101.
        showMenuScreen(textId, 101);
    }

    public static void setMenuCode(final int touchId) {
        // Sets the touch id of button 1 on dialog screen 6, which must be built.
        MenuElement.elements[6][1].data[15] = (short)touchId;
    }

    /**
     * A languageIndex >= 0 switches to that language and re-lays out every text element from its
     * layout row. Elements inside the scroll range get the current scroll offset back, because
     * layout rows hold unscrolled positions. A negative index sets up the language list on screen
     * 15.
     */
    public static void updateLanguageList(final int languageIndex) {
        int language = 0;
        if (languageIndex >= 0) {
            // When Game.selectLanguage returns false, nothing changes.
            if (Game.selectLanguage(Game.languages[languageIndex])) {
                // scrollOffset is how far the scrolled range has moved from its layout y.
                final int scrollOffset = MenuElement.scrollElement.posY - MenuElement.scrollElement.data[3];
                for (int i = 0; i < MenuElement.elements[MenuElement.currentScreen].length; ++i) {
                    final MenuElement e = MenuElement.elements[MenuElement.currentScreen][i];
                    if (e.elementType == 112) {
                        int offset = 0;
                        if (MenuElement.scrollElement != null && MenuElement.scrollElement.data[9] != -1 && MenuElement.scrollElement.data[10] != -1) {
                            final int firstIndex = findElementIndex(MenuElement.scrollElement.data[9]);
                            final int lastIndex = findElementIndex(MenuElement.scrollElement.data[10]);
                            if (i >= firstIndex && i <= lastIndex) {
                                offset = scrollOffset;
                            }
                        }
                        // Each text element is rebuilt from its layout row in the new language
                        // (sprite, flags, position, string and anchor), so a string that now
                        // scrolls, or no longer does, is set up again.
                        e.loadSpriteSheet();
                        e.scrollData = null;
                        e.flags = e.data[4];
                        e.setPosition(e.data[2], e.data[3]);
                        e.setSpriteTextId(MenuElement.elements[MenuElement.currentScreen][i].data[8]);
                        e.textAnchor = e.applyAnchor(e.flags);
                        if (e.scrollData != null) {
                            e.scrollData[6] += offset;
                        }
                        e.posY = offset + e.posY;
                    }
                }
            }
        }
        else {
            final MenuElement background = MenuElement.elements[15][0];
            // With no valid current language, the title and close button hide and a different fill
            // colour is used.
            if (Game.getLanguageIndex(Game.language) == -1) {
                MenuElement.elements[15][1].visible = false;
                MenuElement.elements[15][14].visible = false;
                background.setFadeEvent(-2130706433, 0, 0, Game.screenWidth, Game.screenHeight, false);
            }
            else {
                MenuElement.elements[15][1].visible = true;
                MenuElement.elements[15][14].visible = true;
                background.setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
            }
            while (language < Game.languages.length) {
                final MenuElement row = MenuElement.elements[15][language + 2];
                row.data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][3];
                row.applyTouchArea();
                // The current language's row, or a row released on, shows the frame two past its
                // base; column 8 itself is raised by 2 here.
                if (language == Game.getLanguageIndex(Game.language) || row.touchState == 3) {
                    row.data[8] += 2;
                    row.frame = row.data[8];
                }
                else {
                    row.frame = row.data[8];
                }
                ++language;
            }
        }
    }

    public static boolean isLevelOpen(final int n) {
        // True while an overlay whose message string id is 31 is open.
        return MenuElement.menuActive && MenuElement.menuStack[MenuElement.stackDepth][2] == 31;
    }

    public static void showMessage(final int messageId) {
        if (!MenuElement.messageVisible) {
            MenuElement.messageVisible = true;
        }
        MenuElement.messageId = messageId;
        // The box stays for 64 update frames, and a new call restarts the count.
        MenuElement.messageTimer = 64;
        if (MenuElement.messageFont == null) {
            // Font.getFont(0, 0, 16) asks MIDP for the system face in plain style and large size.
            MenuElement.messageFont = Font.getFont(0, 0, 16);
        }
    }

    private static String localizedText(final int stringId) {
        return Game.getString(stringId);
    }

    /**
     * Builds the touch area from the current position, so rebuild it after every move. For 115/116
     * with a valid touch index: when sprite.countPoints(module, 0) returns 4, the area is
     * a four-point polygon; otherwise it is a rectangle from columns 10 to 13 (offset, then size).
     * Type 117 gets an empty rectangle.
     */
    private void applyTouchArea() {
        boolean polygon = false;
        if ((this.elementType == 115 && isTouchableIndex(this.data[14])) || (this.elementType == 116 && isTouchableIndex(this.data[14]))) {
            if (this.sprite != null) {
                // For 116 the points come from the first frame of the sequence in column 8; for
                // 115, column 8 is the frame itself.
                int frameModuleAt = this.data[8];
                if (this.elementType == 116) {
                    frameModuleAt = this.sprite.getFrameIdAt(this.data[8], 0);
                }
                if (frameModuleAt >= 0) {
                    if (this.sprite.countPoints(frameModuleAt, 0) == 4) {
                        polygon = true;
                        this.hitPolygon = new int[8];
                        this.sprite.collectPoints(frameModuleAt, 0, this.hitPolygon);
                        int frameXAt = 0;
                        int frameYAt = 0;
                        if (this.elementType == 116) {
                            frameXAt = this.sprite.getAFrameOffsetX(this.data[8], 0);
                            frameYAt = this.sprite.getAFrameOffsetY(this.data[8], 0);
                        }
                        // The polygon points are frame-relative, so the element position (plus the
                        // animation frame offset for 116) is added to each x and y.
                        for (int i = 0; i < this.hitPolygon.length; ++i) {
                            if (i % 2 == 0) {
                                this.hitPolygon[i] += this.posX + frameXAt;
                            }
                            else {
                                this.hitPolygon[i] += this.posY + frameYAt;
                            }
                        }
                    }
                }
            }
            if (!polygon) {
                this.hitBounds = new int[4];
                // Rectangle: columns 10 and 11 are the offset from the position, 12 and 13 the
                // width and height. At (100, 50) with 0, 0, 80, 40 the box spans 100, 50 to 180,
                // 90.
                this.hitBounds[0] = this.posX + this.data[10];
                this.hitBounds[1] = this.posY + this.data[11];
                this.hitBounds[2] = this.hitBounds[0] + this.data[12];
                this.hitBounds[3] = this.hitBounds[1] + this.data[13];
            }
        }
        else if (this.elementType == 117) {
            this.hitBounds = new int[4];
        }
        // Only the rectangle is clamped to the screen; polygon points stay as computed.
        if (this.hitBounds != null) {
            Actor.clampToScreen(this.hitBounds);
        }
    }

    /** The touch area as updateElement takes it: hitBounds, or else the frame's outline. */
    int[] getTouchArea() {
        return this.hitBounds != null ? this.hitBounds : this.hitPolygon;
    }

    /**
     * Without either area, updateElement skips touch handling and isTouchable returns false.
     */
    private void clearTouchArea() {
        this.hitBounds = null;
        this.hitPolygon = null;
    }

    /**
     * Expands the given category and collapses the others. -1 hides the tutorial slots and opens
     * the category of the selected upgrade.
     */
    public static void expandCategory(int category) {
        if (category == -1) {
            hideTutorial();
            category = Actor.upgrades[Actor.selectedUpgrade][1];
        }
        // Cursor elements 8 and 9 hide; only the selected item brings them back, through
        // moveCursorTo.
        getElement(8).visible = false;
        getElement(9).visible = false;
        // Language 17 writes the coin total into element 7 instead of element 4.
        final MenuElement element = getElement(4);
        ((Game.language == 17) ? getElement(7) : element).setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.coins)));
        // Every category first hides its items and highlights; only the chosen one is shown again.
        for (int j = 0; j < 3; ++j) {
            for (int k = MenuElement.slotStartIds[j] + 2; k < MenuElement.slotEndIds[j]; ++k) {
                getElement(k).visible = false;
            }
            hideSlotRow(j);
            final int count = MenuElement.slotCounts[j];
            final int headerIndex = MenuElement.slotStartIds[j];
            final int firstItem = headerIndex + 2;
            // A closed category shows its header at sequence column 8, an open one at column 8 +
            // 1.
            if (j != category) {
                final MenuElement header = getElement(headerIndex);
                header.frameIndex = header.data[8];
                header.playAnimation(header.frameIndex, 1);
                getElement(headerIndex + 1).visible = false;
                for (int l = 0; l < count; ++l) {
                    for (int n4 = 0; n4 < 5; ++n4) {
                        getElement(l * 5 + firstItem + n4).visible = false;
                    }
                }
            }
            else {
                final MenuElement header = getElement(headerIndex);
                header.frameIndex = header.data[8] + 1;
                header.playAnimation(header.frameIndex, 1);
                final MenuElement tierIcon = getElement(headerIndex + 1);
                tierIcon.visible = true;
                // The tier icon's frame offset is 1 or 2 (3 or 4 for category 1), set by the state
                // of upgrade 7, 8 or 9. Category 1 also reflects upgrades 5 and 6.
                if (j >= 0 && j <= 2) {
                    final int[] array = { 7, 8, 9 };
                    int tierFrame;
                    if (Actor.hasUpgradeState(array[j], 1)) {
                        tierFrame = ((j == 1) ? 3 : 1);
                    }
                    else if (Actor.isUpgradeOwned(array[j])) {
                        tierFrame = ((j == 1) ? 4 : 2);
                    }
                    else if (j == 1) {
                        if (Actor.isUpgradeOwned(5)) {
                            tierFrame = 1;
                        }
                        else if (Actor.isUpgradeOwned(6)) {
                            tierFrame = 2;
                        }
                        else {
                            tierFrame = 0;
                        }
                    }
                    else {
                        tierFrame = 0;
                    }
                    tierIcon.frameIndex = tierFrame + tierIcon.data[8];
                    tierIcon.playAnimation(tierIcon.frameIndex, 1);
                }
                else {
                    GLLib.debugTrace();
                }
                for (int item = 0; item < count; ++item) {
                    final int itemIndex = item * 5 + firstItem;
                    final MenuElement itemElement = getElement(itemIndex);
                    itemElement.visible = true;
                    // The item's state comes from its touch id. A locked item or one in state 0
                    // gets flag 8 (no press feedback). State 1 also shows elements +1, +2 and +4
                    // and the count from Actor.upgrades in +3. The selected upgrade plays sequence
                    // id + 24 and takes the cursor, and any other item plays its base + 1.
                    final int touchId = itemElement.getTouchId();
                    if (Actor.isUpgradeLocked(touchId)) {
                        itemElement.setFlag(8);
                    }
                    else {
                        itemElement.clearFlag(8);
                    }
                    if (Actor.hasUpgradeState(touchId, 0)) {
                        itemElement.setFlag(8);
                    }
                    else if (Actor.hasUpgradeState(touchId, 1)) {
                        itemElement.setFlag(8);
                        getElement(itemIndex + 1).visible = true;
                        getElement(itemIndex + 2).visible = true;
                        getElement(itemIndex + 4).visible = true;
                        final MenuElement countText = getElement(itemIndex + 3);
                        countText.visible = true;
                        countText.setSpriteText(Game.formatNumber(Actor.upgrades[touchId][0]));
                    }
                    else if (Actor.selectedUpgrade == touchId) {
                        // In tutorial step 4 on level 1, with upgrade 1 selected, tutorial item
                        // 120 takes the selected look and the cursor first and the step is shown;
                        // the real item then takes the cursor.
                        if (Game.unlockedLevel == 1 && MenuElement.tutorialStep == 4 && touchId == 1) {
                            final MenuElement tutorialItem = getElement(120);
                            tutorialItem.frameIndex = Actor.selectedUpgrade + 24;
                            tutorialItem.playAnimation(tutorialItem.frameIndex, 1);
                            moveCursorTo(tutorialItem);
                            if (MenuElement.tutorialStep == 4) {
                                showTutorialStep(MenuElement.tutorialStep);
                            }
                        }
                        itemElement.frameIndex = Actor.selectedUpgrade + 24;
                        itemElement.playAnimation(itemElement.frameIndex, 1);
                        moveCursorTo(itemElement);
                    }
                    else {
                        itemElement.frameIndex = itemElement.data[8] + 1;
                        itemElement.playAnimation(itemElement.frameIndex, 1);
                    }
                }
            }
        }
    }

    /**
     * Shows a tutorial step: each step sets tutorialStep to step + 1, except step 5, which leaves
     * it. Touch on grid elements 10 to 86 is removed.
     */
    public static void showTutorialStep(final int step) {
        // Element 112 dims the screen after drawing its own graphics, for every step.
        final MenuElement element = getElement(112);
        element.setFadeEvent(-805306368, 0, 0, Game.screenWidth, Game.screenHeight, true);
        element.visible = true;
        final MenuElement element2 = getElement(139);
        final MenuElement element3 = getElement(120);
        final MenuElement element4 = getElement(143);
        final MenuElement element5 = getElement(144);
        final MenuElement element6 = getElement(154);
        final MenuElement element7 = getElement(140);
        final MenuElement element8 = getElement(149);
        final MenuElement element9 = getElement(125);
        final MenuElement element10 = getElement(152);
        final MenuElement element11 = getElement(141);
        final MenuElement element12 = getElement(150);
        for (int i = 10; i <= 86; ++i) {
            getElement(i).clearTouchArea();
        }
        // Step 0 shows tutorial item 120 without press feedback, hint 143 and the looping pointer
        // 141.
        if (step == 0) {
            element3.visible = true;
            element3.setFlag(8);
            element4.visible = true;
            element11.visible = true;
            element11.playAnimation(element11.frameIndex, -1);
            MenuElement.tutorialStep = 1;
        }
        if (step == 1) {
            element4.visible = false;
            getElement(142).visible = true;
            MenuElement.tutorialStep = 2;
        }
        // Step 2 shows the five item elements 120 to 124, with the count of the upgrade whose id
        // is in item 120's column 15.
        if (step == 2) {
            for (int j = 0; j < 5; ++j) {
                getElement(j + 120).visible = true;
            }
            getElement(142).visible = false;
            getElement(123).setSpriteText(Game.formatNumber(Actor.upgrades[element3.data[15]][0]));
            element2.visible = true;
            element7.visible = true;
            element7.playAnimation(element7.frameIndex, -1);
            MenuElement.tutorialStep = 3;
        }
        // Step 3 restores item 120's touch area and feedback and shows pointer 149 and elements
        // 146 to 148.
        if (step == 3) {
            element2.visible = false;
            element7.visible = false;
            for (int k = 0; k < 5; ++k) {
                getElement(k + 120).visible = false;
            }
            element3.visible = true;
            element3.clearFlag(8);
            element3.applyTouchArea();
            element3.frameIndex = element3.data[8] + 1;
            element3.playAnimation(element3.frameIndex, 1);
            element8.visible = true;
            element8.playAnimation(element8.frameIndex, -1);
            getElement(element5.elementIndex + 2).visible = true;
            getElement(element5.elementIndex + 4).visible = true;
            getElement(element5.elementIndex + 3).visible = true;
            MenuElement.tutorialStep = 4;
        }
        // Step 4 hides 133 to 135, shows 144, 145, 152 and 153, and hides 146 to 148 again.
        if (step == 4) {
            for (int l = 0; l < 3; ++l) {
                getElement(l + 133).visible = false;
            }
            element5.visible = true;
            getElement(element5.elementIndex + 1).visible = true;
            element10.visible = true;
            getElement(element10.elementIndex + 1).visible = true;
            element3.visible = true;
            element8.visible = false;
            getElement(element5.elementIndex + 2).visible = false;
            getElement(element5.elementIndex + 4).visible = false;
            getElement(element5.elementIndex + 3).visible = false;
            MenuElement.tutorialStep = 5;
        }
        // Step 5 switches to the final set (154, 155, 125 without feedback, 150 and 151) and hides
        // 113, 114, 120, 144, 145, 152 and 153.
        if (step == 5) {
            element3.visible = false;
            getElement(element.elementIndex + 1).visible = false;
            getElement(element.elementIndex + 2).visible = false;
            element5.visible = false;
            getElement(element5.elementIndex + 1).visible = false;
            element6.visible = true;
            getElement(element6.elementIndex + 1).visible = true;
            element9.visible = true;
            element9.setFlag(8);
            element3.visible = false;
            element10.visible = false;
            getElement(element10.elementIndex + 1).visible = false;
            element12.visible = true;
            getElement(element12.elementIndex + 1).visible = true;
        }
    }

    /**
     * Flag 9 disables an element even when its area exists.
     */
    private boolean isTouchable() {
        return (this.hitBounds != null || this.hitPolygon != null) && this.visible && !this.hasFlag(9);
    }

    /**
     * Hides the category's highlights, plus the tutorial highlights when level 1 is the last
     * unlocked, and forgets hitRect.
     */
    public static void hideSlotRow(final int category) {
        // Category 1 hides 74 to 85: four rows of three from slotEndIds[1].
        if (Game.unlockedLevel == 1 && category == 0) {
            for (int i = 0; i < MenuElement.tutorialHighlightCounts[category]; ++i) {
                for (int j = 0; j < 3; ++j) {
                    getElement(MenuElement.tutorialHighlightIds[category] + i * 3 + j).visible = false;
                }
            }
        }
        for (int k = 0; k < MenuElement.slotCounts[category]; ++k) {
            for (int l = 0; l < 3; ++l) {
                getElement(MenuElement.slotEndIds[category] + k * 3 + l).visible = false;
            }
        }
        MenuElement.hitRect = null;
    }

    /**
     * True only for type 112.
     */
    private boolean isSpriteElement() {
        return this.elementType == 112;
    }

    private void updateElement() {
        // Hidden elements take no touches and pause their events and animation.
        if (!this.visible) {
            return;
        }
        if (this.hitBounds != null || this.hitPolygon != null) {
            final int touchIndex = this.getTouchIndex();
            final int touchId = this.getTouchId();
            int[] area;
            if (this.hitBounds != null) {
                area = this.hitBounds;
            }
            else {
                area = this.hitPolygon;
            }
            int holdQueued;
            // Queued touch events of kinds 2 and 6 for pointer 0 decide below whether the press
            // continues or has ended this frame.
            if (Game.findTouchEvent(0, 2) != -1) {
                holdQueued = 1;
            }
            else {
                holdQueued = 0;
            }
            int releaseQueued;
            if (Game.findTouchEvent(0, 6) != -1) {
                releaseQueued = 1;
            }
            else {
                releaseQueued = 0;
            }
            boolean pressed = Game.isPressedIn(area);
            boolean held = Game.isHeldIn(area);
            boolean released = Game.isReleasedIn(area, false);
            // The focused element reacts to the layout rectangle of the element named by column
            // 12, or else by column 13, instead of its own area, so a drag can go on across that
            // region.
            if (MenuElement.focusElement == this) {
                if (MenuElement.focusElement.data[12] != -1) {
                    final MenuElement linked = getElementById(MenuElement.focusElement.data[12]);
                    final int[] rect = new int[4];
                    rect[0] = linked.data[2];
                    rect[1] = linked.data[3];
                    rect[2] = linked.data[2] + linked.data[6];
                    rect[3] = linked.data[3] + linked.data[7];
                    pressed = Game.isPressedIn(rect);
                    held = Game.isHeldIn(rect);
                    released = Game.isReleasedIn(rect, false);
                }
                if (!pressed && !held && !released && MenuElement.focusElement.data[13] != -1) {
                    final MenuElement linked = getElementById(MenuElement.focusElement.data[13]);
                    final int[] rect = new int[4];
                    rect[0] = linked.data[2];
                    rect[1] = linked.data[3];
                    rect[2] = linked.data[2] + linked.data[6];
                    rect[3] = linked.data[3] + linked.data[7];
                    pressed = Game.isPressedIn(rect);
                    held = Game.isHeldIn(rect);
                    released = Game.isReleasedIn(rect, false);
                }
                // Focus can be claimed again only while no action is pending. The drag delta is
                // the pointer's y movement since the previous frame while held, and 0 otherwise.
                if ((pressed || held || released) && MenuElement.activeTouchIndex == -1) {
                    // A release inside hitRect, except for touch index 20, cancels this element's
                    // event instead of focusing it.
                    if (MenuElement.hitRect != null && Game.isReleasedIn(MenuElement.hitRect, false) && touchIndex != 20) {
                        this.clearEvent();
                    }
                    else {
                        setFocus(this, touchIndex, touchId);
                    }
                    if (!held) {
                        MenuElement.focusElement.eventType[4] = 0;
                    }
                    else {
                        MenuElement.focusElement.eventType[4] = (short)(GLLib.getPointerY() - GLLib.getPrevPointerY());
                    }
                }
            }
            else if (pressed || held || released) {
                // A press counts only together with a hold in the area.
                if (pressed && !held) {
                    pressed = false;
                }
                // The idle state 0 goes to 1 on a press (taking focus when flag 5 is set), then to
                // 2 while held (taking focus with flag 6). If the hold moves out of the area, flag
                // 7 gives state 4 and focus, otherwise state 0. A queued release inside gives
                // state 3 and focus, and elsewhere state 0.
                if (this.touchState == 0 && pressed) {
                    this.touchState = 1;
                    if (this.hasFlag(5) && MenuElement.activeTouchIndex == -1) {
                        if (MenuElement.hitRect != null && Game.isReleasedIn(MenuElement.hitRect, false) && touchIndex != 20) {
                            this.clearEvent();
                        }
                        else {
                            setFocus(this, touchIndex, touchId);
                        }
                    }
                    this.onPress();
                }
                if (this.touchState == 0 && held) {
                    this.onPress();
                }
                if (!released && holdQueued != 0) {
                    if (held) {
                        this.touchState = 2;
                        if (this.hasFlag(6) && MenuElement.activeTouchIndex == -1) {
                            if (MenuElement.hitRect != null && Game.isReleasedIn(MenuElement.hitRect, false) && touchIndex != 20) {
                                this.clearEvent();
                            }
                            else {
                                setFocus(this, touchIndex, touchId);
                            }
                        }
                    }
                    else {
                        if (this.hasFlag(7)) {
                            this.touchState = 4;
                            if (MenuElement.activeTouchIndex == -1) {
                                if (MenuElement.hitRect != null && Game.isReleasedIn(MenuElement.hitRect, false) && touchIndex != 20) {
                                    this.clearEvent();
                                }
                                else {
                                    setFocus(this, touchIndex, touchId);
                                }
                            }
                        }
                        else {
                            this.touchState = 0;
                        }
                        this.onRelease();
                    }
                }
                if (releaseQueued != 0) {
                    this.onRelease();
                    if (released) {
                        if (MenuElement.activeTouchIndex == -1) {
                            if (MenuElement.hitRect != null && Game.isReleasedIn(MenuElement.hitRect, false) && touchIndex != 20) {
                                this.clearEvent();
                            }
                            else {
                                setFocus(this, touchIndex, touchId);
                            }
                        }
                        this.touchState = 3;
                    }
                    else {
                        this.touchState = 0;
                    }
                }
            }
            else {
                // With no touch in the area this frame, the state goes idle and the release
                // feedback runs.
                this.touchState = 0;
                this.onRelease();
            }
        }
        // At most one event runs per element; a null eventData is only logged.
        if (this.eventType != null && this.eventType[0] != -1) {
            if (this.eventData == null) {
                GLLib.log("m_eventData is null");
            }
            else if (this.hasEvent(0)) {
                // Slide: posX moves by the step, and the step grows by its change. From -200 with
                // 20 and 4 toward 40: -180, -156, -128, -96, -60, -20, 24, then 72 is clamped to
                // 40 on the eighth frame, the touch area is rebuilt and the action runs.
                final int oldX = this.posX;
                int newX = this.posX + this.eventData[4];
                this.eventData[4] += this.eventData[5];
                if ((this.eventData[4] > 0 && newX >= this.eventData[6]) || (this.eventData[4] < 0 && newX <= this.eventData[6])) {
                    newX = this.eventData[6];
                    this.applyTouchArea();
                    this.runEvent(true);
                }
                // The scrolling-text box moves with the element.
                if (this.scrollData != null) {
                    this.scrollData[5] += newX - oldX;
                }
                this.posX = newX;
            }
            else if (this.hasEvent(1)) {
                // Scale ramp: on reaching the target while the final target differs, the step
                // restarts from the negated first step and its change flips. On reaching the final
                // target, the touch area is rebuilt and the action runs.
                this.alpha += this.eventData[4];
                this.eventData[4] += this.eventData[5];
                if ((this.eventData[4] > 0 && this.alpha >= this.eventData[6]) || (this.eventData[4] < 0 && this.alpha <= this.eventData[6])) {
                    this.alpha = this.eventData[6];
                    if (this.eventData[6] != this.eventData[7]) {
                        this.eventData[6] = this.eventData[7];
                        if ((this.alpha < this.eventData[6] && this.eventData[3] < 0) || (this.alpha > this.eventData[6] && this.eventData[3] > 0)) {
                            this.eventData[4] = -this.eventData[3];
                            this.eventData[5] = -this.eventData[5];
                        }
                    }
                    else {
                        this.applyTouchArea();
                        this.runEvent(true);
                    }
                }
            }
            else if (this.hasEvent(2)) {
                // The opacity ramp works the same way on alphaOverlay but does not rebuild the
                // touch area.
                this.alphaOverlay += this.eventData[4];
                this.eventData[4] += this.eventData[5];
                if ((this.eventData[4] > 0 && this.alphaOverlay >= this.eventData[6]) || (this.eventData[4] < 0 && this.alphaOverlay <= this.eventData[6])) {
                    this.alphaOverlay = this.eventData[6];
                    if (this.eventData[6] != this.eventData[7]) {
                        this.eventData[6] = this.eventData[7];
                        if ((this.alphaOverlay < this.eventData[6] && this.eventData[3] < 0) || (this.alphaOverlay > this.eventData[6] && this.eventData[3] > 0)) {
                            this.eventData[4] = -this.eventData[3];
                            this.eventData[5] = -this.eventData[5];
                        }
                    }
                    else {
                        this.runEvent(true);
                    }
                }
            }
            else if (this.hasEvent(5)) {
                // Move: the delay runs out first, then the chosen edge shifts by the step and the
                // step grows by its change until the target is reached.
                if (this.eventData[12] > 0) {
                    --this.eventData[12];
                }
                else {
                    boolean reached = false;
                    int slot = -1;
                    if (this.eventData[8] == 2) {
                        slot = 5;
                    }
                    else if (this.eventData[8] == 0) {
                        slot = 3;
                    }
                    else if (this.eventData[8] == 3) {
                        slot = 6;
                    }
                    else if (this.eventData[8] == 1) {
                        slot = 4;
                    }
                    if (slot != -1) {
                        this.eventData[slot] += this.eventData[9];
                        if ((this.eventData[9] > 0 && this.eventData[slot] >= this.eventData[7]) || (this.eventData[9] < 0 && this.eventData[slot] <= this.eventData[7])) {
                            this.eventData[slot] = this.eventData[7];
                            reached = true;
                        }
                    }
                    if (reached) {
                        // Kept: the action runs first, while eventData still holds the targets,
                        // and setRectEvent then replaces eventData with the final rectangle. Not
                        // kept: the element hides and the action runs.
                        if (this.eventData[11] == 1) {
                            this.runEvent(false);
                            this.setRectEvent(this.eventData[3], this.eventData[4], this.eventData[5], this.eventData[6]);
                        }
                        else {
                            this.visible = false;
                            this.runEvent(true);
                        }
                    }
                    else {
                        this.eventData[9] += this.eventData[10];
                    }
                }
            }
            else if (this.hasEvent(6)) {
                boolean ended = false;
                // Animation end: subtype 0 restarts the animation and rebuilds the touch area when
                // no replay sequence is stored. Unless it is kept visible the element then hides,
                // and the action runs.
                if ((this.elementType == 114 || this.elementType == 116) && this.animator != null && this.animator.isEnded()) {
                    ended = true;
                }
                if (ended) {
                    switch (this.eventData[3]) {
                        case 0: {
                            if (this.eventData[5] != -1) {
                                this.playAnimation(this.eventData[5], this.eventData[6]);
                            }
                            else {
                                this.restartAnimation();
                                this.applyTouchArea();
                            }
                            break;
                        }
                    }
                    if (this.eventData[4] == 0) {
                        this.visible = false;
                    }
                    this.runEvent(true);
                }
            }
        }
        switch (this.elementType) {
            case 112: {
                // Count-up on text: the first update starts the stored sound once. Each frame the
                // value grows by the step, which grows by its change, and the formatted value is
                // shown; once it passes the target, the target itself is shown and the action
                // runs.
                if (this.hasEvent(7)) {
                    if (this.eventData[8] != -1 && this.eventData[7] >= 0) {
                        Game.startSound(this.eventData[7], this.eventData[8]);
                        this.eventData[8] = -1;
                    }
                    this.eventData[3] += this.eventData[5];
                    this.eventData[5] += this.eventData[6];
                    if ((this.eventData[5] > 0 && this.eventData[3] >= this.eventData[4]) || (this.eventData[5] < 0 && this.eventData[3] <= this.eventData[4])) {
                        this.setSpriteText(Game.formatNumber(this.eventData[4]));
                        this.runEvent(true);
                    }
                    else {
                        this.setSpriteText(Game.formatNumber(this.eventData[3]));
                    }
                }
                // Vertical scroll (flag 5) moves the text up 2 pixels per step and restarts it at
                // the box height once its bottom passes above the box top. Horizontal scroll moves
                // it 5 pixels left and restarts it at the box width once its right end passes the
                // box start; language 17 moves it right and restarts it at minus the text width.
                if (this.scrollData != null) {
                    --this.scrollData[9];
                    if (this.hasFlag(5)) {
                        if (this.scrollData[9] < 0) {
                            this.scrollData[9] = this.scrollData[4];
                            this.scrollData[3] -= 2;
                        }
                        if (this.posY + this.scrollData[3] + this.scrollData[8] < this.scrollData[6]) {
                            this.scrollData[3] = this.data[10];
                        }
                    }
                    else if (Game.language == 17) {
                        if (this.scrollData[9] < 0) {
                            this.scrollData[9] = this.scrollData[4];
                            this.scrollData[3] += 5;
                        }
                        if (this.posX + this.scrollData[3] - this.scrollData[7] > this.scrollData[5] + this.data[9]) {
                            this.scrollData[3] = -this.scrollData[7];
                        }
                    }
                    else {
                        if (this.scrollData[9] < 0) {
                            this.scrollData[9] = this.scrollData[4];
                            this.scrollData[3] -= 5;
                        }
                        if (this.posX + this.scrollData[3] + this.scrollData[7] < this.scrollData[5]) {
                            this.scrollData[3] = this.data[9];
                        }
                    }
                    break;
                }
                break;
            }
        }
        if (this.animator != null) {
            // The animator advances by the frame time and follows posX and posY, including
            // positions that events changed this frame.
            this.animator.advance(GLLib.frameTime);
            this.animator.setPosition(this.posX, this.posY);
        }
    }

    /**
     * Nine pages wrap around: page 0 sets previous to 8, and page 8 sets next to 0. The arrow
     * buttons carry the target pages as touch ids, and the page text is string column 8 plus the
     * page.
     */
    public static void showHelpPage(final int page) {
        final MenuElement pageText = getElement(6);
        final MenuElement previousButton = getElement(5);
        final MenuElement nextButton = getElement(4);
        final MenuElement pageLabel = getElement(7);
        int previousPage = page - 1;
        int nextPage = page + 1;
        if (previousPage < 0) {
            previousPage = 8;
        }
        if (nextPage >= 9) {
            nextPage = 0;
        }
        // Language 16 uses line spacing 10 on pages 0 and 2 and Game.setFontLineSpacing(1) on the
        // other pages.
        if (Game.language == 16) {
            if (page != 2 && page != 0) {
                Game.setFontLineSpacing(1);
            }
            else {
                Game.fonts[1].setLineSpacing(10);
            }
        }
        previousButton.setTouchId(previousPage);
        nextButton.setTouchId(nextPage);
        pageText.setSpriteTextId(pageText.data[8] + page);
        if (Game.language == 17) {
            pageLabel.setSpriteText(new StringBuffer("9 ~ ").append(page + 1).toString());
        }
        else {
            pageLabel.setSpriteText(new StringBuffer().append(page + 1).append(" / 9").toString());
        }
    }

    /**
     * Runs in each draw phase after the action has been handed over.
     */
    private static void clearFocus() {
        MenuElement.activeTouchIndex = -1;
        MenuElement.activeTouchId = -1;
        MenuElement.focusElement = null;
    }

    /**
     * Needed after eventData is assigned directly, so that the zeroed action slots become -1.
     */
    private void resetEventData() {
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Types 118 and 119 have no eventType array, so they are skipped.
     */
    private void clearEvent() {
        if (this.elementType == 118 || this.elementType == 119) {
            return;
        }
        this.eventType[0] = -1;
        if (this.eventData != null) {
            this.eventData = null;
        }
    }

    /**
     * Type 117 reads column 8, types 115 and 116 column 14; other types give -1.
     */
    private int getTouchIndex() {
        short index = -1;
        if (this.elementType == 115 || this.elementType == 116 || this.elementType == 117) {
            if (this.elementType == 117) {
                index = this.data[8];
            }
            else {
                index = this.data[14];
            }
        }
        else {
            GLLib.debugTrace();
        }
        return index;
    }

    /**
     * Column 15 for types 115 and 116; type 117 gives -1, and other types log and give -1.
     */
    private int getTouchId() {
        short id = -1;
        if (this.elementType == 115 || this.elementType == 116 || this.elementType == 117) {
            if (this.elementType != 117) {
                id = this.data[15];
            }
        }
        else {
            GLLib.log(new StringBuffer("cannot be here!!! DO NOT HAVE TOUCH EVENT INDEX!!!  type : ").append(this.elementType).toString());
        }
        return id;
    }

    /**
     * Flag 8 or touch index 20 suppresses press feedback. The feedback is the pressed frame from
     * column 9, or the alpha bump from startPressFeedback when there is none.
     */
    private void onPress() {
        if (this.hasFlag(8) || this.getTouchIndex() == 20) {
            return;
        }
        if (this.elementType == 115) {
            if (this.data[9] != -1) {
                this.frame = this.data[9];
            }
            else if (!this.hasEvent(1)) {
                this.startPressFeedback(1, 1, 110, false);
            }
        }
        else if (this.data[9] != -1) {
            this.playAnimation(this.data[9], -1);
        }
        else if (!this.hasEvent(1)) {
            this.startPressFeedback(1, 1, 110, false);
        }
    }

    /**
     * Undoes onPress: the still frame returns to column 8, or the animation restarts, or, when no
     * scale ramp is running, the scale returns to 100 and any other running event is cleared. It
     * runs on every frame that a touchable element's area goes untouched.
     */
    private void onRelease() {
        if (this.elementType == 115) {
            if (this.data[9] != -1) {
                this.resetFrame();
            }
            else if (!this.hasEvent(1)) {
                this.alpha = 100;
                this.clearEvent();
            }
        }
        else if (this.data[9] != -1) {
            this.restartAnimation();
        }
        else if (!this.hasEvent(1)) {
            this.alpha = 100;
            this.clearEvent();
        }
    }

    /**
     * Types 115 and 113 go back to the column 8 frame.
     */
    private void resetFrame() {
        if (this.elementType == 115 || this.elementType == 113) {
            this.frame = this.data[8];
        }
    }

    /**
     * The switch is element 19, or element 20 for language 17, which also moves elements 18, 21
     * and 22. The normal layout uses frame base 38 and shows 22; the mirrored layout uses 37 and
     * shows 21.
     */
    public static void updateHandSwitch() {
        final boolean mirrored = Game.isMirroredLayout();
        MenuElement handSwitch = getElement(19);
        if (Game.language == 17) {
            handSwitch = getElement(20);
        }
        if (Game.language == 17) {
            getElement(21).posX = 176;
            getElement(22).posX = 216;
            getElement(18).posX = 426;
            getElement(19).visible = false;
            getElement(20).visible = true;
        }
        else {
            getElement(19).visible = true;
            getElement(20).visible = false;
        }
        if (!mirrored) {
            handSwitch.setFrameBase(38);
            getElement(22).visible = true;
            getElement(21).visible = false;
        }
        else {
            handSwitch.setFrameBase(37);
            getElement(22).visible = false;
            getElement(21).visible = true;
        }
    }

    /**
     * Adds the drag delta to element 6's text offset on screen 10, capped at the gap between
     * elements 3 and 2 that state 12 starts from: gap 40, offset 30 and delta 20 give 40.
     */
    public static void scrollByDelta() {
        final MenuElement text = getElement(6);
        final int gap = getElement(2).posY - getElement(3).posY;
        if (text.scrollData[3] + MenuElement.scrollElement.eventType[4] > gap) {
            text.scrollData[3] = gap;
        }
        else {
            text.scrollData[3] += MenuElement.scrollElement.eventType[4];
        }
    }

    private void waitForAnimationEnd(final int subtype, final boolean keepVisible) {
        this.setAnimationEndEvent(subtype, keepVisible, -1, -1);
    }

    /**
     * Opens a dialog showing text, with buttons 112 and 101.
     */
    public static void showText(final String text, final int n) {
        showDialog(-1, -1, text, 112, 101);
    }

    /**
     * Has no effect unless an event with data is running, so call it after the event setter.
     * Action 0 shows elements first to second (second = -1 means only first); 1 shows first and
     * second; 2 sends HUD code first; 3 stops sound first; -1 does nothing.
     */
    private void setEventTargets(final int action, final int first, final int second) {
        if (this.eventType[0] != -1 && this.eventData != null) {
            this.eventData[0] = action;
            this.eventData[1] = first;
            this.eventData[2] = second;
        }
    }

    /**
     * Slide to targetX: slot 4 holds the step, 5 its change and 6 the target. The touch area is
     * removed until the element arrives.
     */
    private void setScrollEvent(final int step, final int stepChange, final int targetX) {
        this.eventType[0] = 0;
        (this.eventData = new int[9])[4] = step;
        this.eventData[5] = stepChange;
        this.eventData[6] = targetX;
        this.clearTouchArea();
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Ramps alpha to 100 starting with step and stepChange. From 300 with -10/-5 it goes 290,
     * 275, 255 and on to 100. From 50 with 10/3 it goes 60, 73, 89, 100.
     */
    private void setFadeInEvent(final int step, final int stepChange, final int target) {
        this.setAlphaEvent(step, stepChange, 100, 100, true);
    }

    /**
     * clear clears the event after the action runs.
     */
    private void runEvent(final boolean clear) {
        if (this.eventData[0] != -1) {
            switch (this.eventData[0]) {
                case 2: {
                    // HUD codes run only while screen 5 is current; elsewhere they are logged and
                    // dropped.
                    if (MenuElement.currentScreen != 5) {
                        GLLib.log("cannot execute hud event when is not in hud level");
                        break;
                    }
                    updateHud(this.eventData[1], -1);
                    break;
                }
                case 3: {
                    if (this.eventData[1] != -1) {
                        Game.stopSound(this.eventData[1]);
                        break;
                    }
                    break;
                }
                case 0: {
                    // Action 0 shows a range of elements: first 34 with second -1 shows only 34,
                    // and 11 with 13 shows three elements.
                    if (this.eventData[1] != -1) {
                        int index = this.eventData[1];
                        int last = this.eventData[2];
                        if (last == -1) {
                            last = this.eventData[1];
                        }
                        while (index <= last) {
                            getElement(index).visible = true;
                            ++index;
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.eventData[1] != -1) {
                        getElement(this.eventData[1]).visible = true;
                    }
                    if (this.eventData[2] != -1) {
                        getElement(this.eventData[2]).visible = true;
                        break;
                    }
                    break;
                }
            }
        }
        if (clear) {
            this.clearEvent();
        }
    }

    /**
     * Pulse with fixed values: scale 100 rises to 110, 126 and 148, caps at 175, turns, falls to
     * 165, 149 and 127, and completes at 100 on the eighth frame, rebuilding the touch area, which
     * stays removed meanwhile.
     */
    private void startPulse(final int step, final int stepChange, final int target, final int finalTarget) {
        this.setAlphaEvent(10, 6, 175, 100, true);
    }

    private void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * A rect event only clips drawing and never completes, so its zeroed action slots never run.
     * Slot 5 holds the right edge, as for a move, which is what state 24 reads after a kept move.
     */
    private void setRectEvent(final int left, final int top, final int right, final int bottom) {
        this.eventType[0] = 4;
        (this.eventData = new int[13])[3] = left;
        this.eventData[4] = top;
        this.eventData[5] = right;
        this.eventData[6] = bottom;
    }

    /**
     * after selects the pass: fills with slot 8 equal to 1 draw after the element, the others
     * before it.
     */
    private void drawFade(final boolean after) {
        if (this.eventData == null || !this.hasEvent(3)) {
            return;
        }
        if (after && this.eventData[8] != 1) {
            return;
        }
        if (!after && this.eventData[8] == 1) {
            return;
        }
        GLLib.fillGradientRect(this.eventData[4], this.eventData[5], this.eventData[6], this.eventData[7], this.eventData[3], this.eventData[3], 4);
    }

    /**
     * Language 15 places element 20 10 pixels below its layout y.
     */
    private static void updateLevelButtons(boolean disableTouch) {
        if (Game.language == 15) {
            getElement(20).posY = getElement(20).data[3] + 10;
        }
        if (MenuElement.statsChanged) {
            Game.playSound(65);
        }
        final int unlockedLevel = Game.unlockedLevel;
        MenuElement coins = getElement(22);
        if (Game.language == 17) {
            coins = getElement(38);
        }
        for (int i = 0; i < Game.LEVEL_COUNT; ++i) {
            final int mark0 = MenuElement.levelThresholds[i][0];
            final int mark1 = MenuElement.levelThresholds[i][1];
            final int mark2 = MenuElement.levelThresholds[i][2];
            boolean shown = true;
            if (i > unlockedLevel && !Game.debugFlags[7]) {
                shown = false;
            }
            // Level i uses button 2i + 2 and medal 2i + 3: level 3 has button 8 and medal 9.
            final int buttonIndex = (i << 1) + 2;
            final MenuElement button = getElement(buttonIndex);
            final MenuElement medal = getElement(buttonIndex + 1);
            // Medals compare the decoded best score with the level's three marks: sequences 0, 2
            // and 1 for marks 2, 1 and 0. For level unlockedLevel - 1 while statsChanged is set,
            // the award animations 54, 55 and 56 play instead. Below mark 0 the medal hides.
            if (SaveState.bestScores[i] >= mark2) {
                if (MenuElement.statsChanged && i == unlockedLevel - 1) {
                    medal.playAnimation(54, 1);
                }
                else {
                    medal.playAnimation(0, 1);
                }
            }
            else if (SaveState.bestScores[i] >= mark1) {
                if (MenuElement.statsChanged && i == unlockedLevel - 1) {
                    medal.playAnimation(55, 1);
                }
                else {
                    medal.playAnimation(2, 1);
                }
            }
            else if (SaveState.bestScores[i] >= mark0) {
                if (MenuElement.statsChanged && i == unlockedLevel - 1) {
                    medal.playAnimation(56, 1);
                }
                else {
                    medal.playAnimation(1, 1);
                }
            }
            else {
                medal.visible = false;
            }
            medal.resetFrame();
            if (!shown) {
                button.visible = false;
            }
            else if (MenuElement.statsChanged && i == unlockedLevel) {
                // The newly unlocked level plays sequence i + 5. When it ends, the animation-end
                // event restarts it and rebuilds its touch area, which is how that button becomes
                // touchable again.
                button.playAnimation(i + 5, 1);
                button.waitForAnimationEnd(0, true);
                // Once the newly unlocked level animates, disableTouch stays true, so this level
                // and every later one lose their touch area in this pass.
                disableTouch = true;
            }
            if (disableTouch || !shown) {
                button.clearTouchArea();
            }
            else if (button.hitBounds == null && button.hitPolygon == null) {
                button.applyTouchArea();
            }
        }
        coins.setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.coins)));
        MenuElement.statsChanged = false;
    }

    public static void setSlotVisibility(final boolean b) {
        getElement(18).visible = b;
        getElement(19).visible = b;
    }

    /**
     * Paints the element with its event's clip, palette, scale and opacity, then restores the
     * clip; with debug flag 13, clip rectangles and touch areas are outlined.
     */
    public final void draw() {
        boolean clipped = false;
        // Drawing the first element of the scrolled range narrows the clip to the viewport;
        // clipScrollArea widens it again after the last one, even when that element is hidden.
        if (MenuElement.scrollElement != null && this.elementId == MenuElement.scrollElement.data[9] && MenuElement.scrollParent != null) {
            GLLib.setClip(MenuElement.scrollParent.data[2], MenuElement.scrollParent.data[3], MenuElement.scrollParent.data[6], MenuElement.scrollParent.data[7]);
        }
        if (!this.visible) {
            this.clipScrollArea();
        }
        if (this.visible) {
            final int savedClipX = GLLib.getClipX();
            final int savedClipY = GLLib.getClipY();
            final int savedClipWidth = GLLib.getClipWidth();
            final int savedClipHeight = GLLib.getClipHeight();
            // A rect or move event clips this element to slots 3 to 6 as left, top, right, bottom;
            // the clip is restored afterwards.
            if (this.hasEvent(4) || this.hasEvent(5)) {
                GLLib.setClip(this.eventData[3], this.eventData[4], this.eventData[5] - this.eventData[3], this.eventData[6] - this.eventData[4]);
            }
            switch (this.elementType) {
                case 112: {
                    if (this.sprite != null && this.sprite.getCharMap() != null && this.spriteText != null) {
                        final int currentPalette = this.sprite.getCurrentPalette();
                        this.sprite.setPaletteIndex(this.paletteIndex);
                        if (this.alphaOverlay != 100) {
                            GLLib.pushEffect(12);
                            GLLib.setEffectParam(12, 1, this.alphaOverlay * 255 / 100);
                        }
                        final int clipX = GLLib.getClipX();
                        final int clipY = GLLib.getClipY();
                        final int clipWidth = GLLib.getClipWidth();
                        final int clipHeight = GLLib.getClipHeight();
                        int offsetX = 0;
                        int offsetY = 0;
                        short[] lines;
                        // Scrolling text is clipped to its box intersected with the current clip.
                        // The offset shifts the text vertically for flag 5 and horizontally
                        // otherwise, and the other axis keeps the full clip.
                        if (this.scrollData != null) {
                            if (Game.debugFlags[13]) {
                                GLLib.setColor(65280);
                                GLLib.drawRect(this.scrollData[5], this.scrollData[6], this.data[9], this.data[10]);
                            }
                            final int[] box = { this.scrollData[5], this.scrollData[6], this.scrollData[5] + this.data[9], this.scrollData[6] + this.data[10] };
                            box[0] = ((box[0] < clipX) ? clipX : box[0]);
                            box[2] = ((box[2] > clipX + clipWidth) ? (clipX + clipWidth) : box[2]);
                            box[1] = ((box[1] < clipY) ? clipY : box[1]);
                            box[3] = ((box[3] > clipY + clipHeight) ? (clipY + clipHeight) : box[3]);
                            box[2] = ((box[2] - box[0] > 0) ? (box[2] - box[0]) : 0);
                            box[3] = ((box[3] - box[1] > 0) ? (box[3] - box[1]) : 0);
                            lines = this.sprite.layoutText(this.spriteText, this.scrollData[7], this.data[10]);
                            if (this.hasFlag(5)) {
                                GLLib.setClip(box[0], box[1], box[2], box[3]);
                                offsetY = this.scrollData[3];
                            }
                            else {
                                GLLib.setClip(box[0], clipY, box[2], clipHeight);
                                offsetX = this.scrollData[3];
                            }
                            clipped = true;
                        }
                        else {
                            lines = this.sprite.layoutText(this.spriteText, this.data[9], this.data[10]);
                        }
                        // Flag 7 blinks the text: it is drawn while frameCounter % 16 is 9 to 15,
                        // which is 7 frames in 16.
                        if (this.hasFlag(7)) {
                            if (Game.frameCounter % 16 > 8) {
                                this.sprite.drawPage(GLLib.graphics, this.spriteText, lines, offsetX + this.posX, offsetY + this.posY, 0, -1, this.textAnchor);
                            }
                        }
                        else if (this.alpha != 100) {
                            this.sprite.drawStringScaled(GLLib.graphics, this.spriteText, this.posX + offsetX, this.posY + offsetY, this.textAnchor, this.alpha);
                        }
                        else {
                            this.sprite.drawPage(GLLib.graphics, this.spriteText, lines, offsetX + this.posX, offsetY + this.posY, 0, -1, this.textAnchor);
                        }
                        this.sprite.setPaletteIndex(currentPalette);
                        if (this.alphaOverlay != 100 || this.alpha != 100) {
                            GLLib.popEffects();
                        }
                        if (clipped) {
                            GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                    break;
                }
                case 115:
                case 113: {
                    if (this.sprite != null) {
                        // Fills from a fade event draw before or after the frame according to
                        // their slot 8; the scale and opacity effects wrap only the frame.
                        this.drawFade(false);
                        final int currentPalette = this.sprite.getCurrentPalette();
                        this.sprite.setPaletteIndex(this.paletteIndex);
                        if (this.frame != -1) {
                            if (this.alpha != 100 || this.alphaOverlay != 100) {
                                if (this.alpha != 100) {
                                    GLLib.pushEffect(18);
                                    GLLib.setEffectScale(this.alpha);
                                }
                                if (this.alphaOverlay != 100) {
                                    GLLib.pushEffect(12);
                                    GLLib.setEffectParam(12, 1, this.alphaOverlay * 255 / 100);
                                }
                            }
                            this.sprite.paintFrame(GLLib.graphics, this.frame, this.posX, this.posY, 0);
                            if (this.alpha != 100 || this.alphaOverlay != 100) {
                                GLLib.popEffects();
                            }
                        }
                        this.sprite.setPaletteIndex(currentPalette);
                        this.drawFade(true);
                    }
                    break;
                }
                case 116:
                case 114: {
                    if (this.animator != null) {
                        this.drawFade(false);
                        if (this.animator.getAnimation() != null) {
                            this.animator.setPalette(this.paletteIndex);
                            // Animations with a scale or opacity go through Actor.drawActor, after
                            // which both are reset to -1 on the animator.
                            if (this.alpha == 100 && this.alphaOverlay == 100) {
                                this.animator.paint();
                            }
                            else {
                                if (this.alpha != 100) {
                                    this.animator.setScalePercent(this.alpha);
                                }
                                if (this.alphaOverlay != 100) {
                                    this.animator.setOpacity(this.alphaOverlay * 255 / 100);
                                }
                                Actor.drawActor(this.animator, -1, -1);
                                this.animator.setScalePercent(-1);
                                this.animator.setOpacity(-1);
                            }
                            this.drawFade(true);
                        }
                    }
                    break;
                }
            }
            if (this.hasEvent(4) || this.hasEvent(5)) {
                GLLib.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                if (Game.debugFlags[13]) {
                    GLLib.setColor(65280);
                    GLLib.drawRect(this.eventData[3], this.eventData[4], this.eventData[5] - this.eventData[3], this.eventData[6] - this.eventData[4]);
                }
            }
            // Debug flag 13 outlines touch areas in one colour and marks type 118 positions.
            if (Game.debugFlags[13]) {
                GLLib.setColor(255);
                if (this.hitBounds != null) {
                    GLLib.drawRect(this.hitBounds[0], this.hitBounds[1], this.hitBounds[2] - this.hitBounds[0], this.hitBounds[3] - this.hitBounds[1]);
                }
                else if (this.hitPolygon != null) {
                    for (int i = 0; i < 6; i += 2) {
                        GLLib.drawLine(this.hitPolygon[i], this.hitPolygon[i + 1], this.hitPolygon[i + 2], this.hitPolygon[i + 3]);
                    }
                    GLLib.drawLine(this.hitPolygon[6], this.hitPolygon[7], this.hitPolygon[0], this.hitPolygon[1]);
                }
                if (this.elementType == 118) {
                    GLLib.fillRect(this.posX, this.posY, 5.0f, 5.0f);
                }
            }
            this.clipScrollArea();
        }
    }

    public final void setPaletteIndex(final int paletteIndex) {
        this.paletteIndex = paletteIndex;
    }

    public MenuElement() {
    }
}
