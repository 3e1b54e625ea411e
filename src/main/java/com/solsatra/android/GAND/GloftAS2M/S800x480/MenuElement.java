package com.solsatra.android.GAND.GloftAS2M.S800x480;

import javax.microedition.lcdui.Font;

import com.solsatra.external.screen.ExternalScreen;

/**
 * A single element of a menu screen: a text, a sprite frame, an animation or a
 * touch area. Each menu screen is loaded as an array of MenuElements.
 */
public final class MenuElement implements LayoutConstants {
    /**
     * True while a dialog, alert, loading or message screen is on the menu stack.
     */
    public static boolean menuActive;
    /**
     * Bounds of the highlight from highlightSlot. While set, a release inside it keeps other touch
     * elements, except touch index 20, from taking focus.
     */
    private static int[] hitRect;
    private static int screenOffsetX;
    private static int screenOffsetY;
    /**
     * Adjusted layout rows per screen id 0 to 22, filled once by loadScreen.
     */
    private static Object[] spriteDataCache = new Object[23];
    /**
     * Built elements per screen id; null while a screen is not loaded.
     */
    public static MenuElement[][] elements = new MenuElement[23][];
    public static MenuElement focusElement = null;
    private static MenuElement scrollElement = null;
    private static MenuElement scrollParent = null;
    /**
     * -1 when no screen is current; reset in the exit phase.
     */
    public static int currentScreen = -1;
    /**
     * Touch index of the element activated this frame, -1 for none; cleared by clearFocus after
     * each draw pass.
     */
    public static int dragIndex = -1;
    public static int dragParam = -1;
    private static int savedDragParam = -1;
    static boolean reopenPending = false;
    static boolean skipRefresh = false;
    private static int stackDepth = -1;
    /**
     * One row per stacked menu: [0] screen id, [1] title string id, [2] message string id, [3] and
     * [4] touch indices of the two buttons, [5] cleared by popMenu. There is only one row, so
     * stackDepth can reach only 0, and a second show call before popMenu indexes past the array.
     */
    private static int[][] menuStack = new int[1][6];
    private static String[] menuStackTitles = new String[1];
    public static boolean musicStopPending = false;
    private static Font messageFont = null;
    private static boolean messageVisible = false;
    private static int messageTimer = 0;
    private static int messageId = -1;
    static boolean statsChanged = false;
    /**
     * Items per upgrade category. Category j has its header at slotStartIds[j], its toggle at +1,
     * and items of five elements each from +2. Its three-element highlights start at
     * slotEndIds[j]. For category 1 that means items 54 to 73 and highlights 74 to 85, with
     * category 2 starting at 86.
     */
    private static int[] layoutCountA = {5, 4, 3};
    private static int[] slotStartIds = {10, 52, 86};
    private static int[] slotEndIds = {37, 74, 103};
    /**
     * Highlight base used in the tutorial, holding layoutCountB rows of three elements.
     */
    private static int[] layoutIdsB = {130};
    private static int[] layoutCountB = {3};
    /**
     * Tutorial step on the upgrade screen, -1 outside it; showStage advances it.
     */
    public static int subState = -1;
    public static boolean touchMode = false;
    public static int lastProgress = 0;
    /**
     * Per level index: [0] to [3] are score marks, and [4] to [6] are the coins for reaching marks
     * 0 to 2. Rewards add up, so on level 0 a score of 9000 earns 50 + 75 coins. [3] marks the end
     * of the score bar.
     */
    private static int[][] levelThresholds = {{2000, 8000, 10000, 12000, 50, 75, 100}, {2000, 6900, 8900, 9500, 50, 75, 100}, {2000, 10000, 14000, 20000, 100, 125, 150}, {2000, 9000, 12000, 19000, 100, 125, 150}, {2000, 9000, 12000, 18000, 100, 125, 150}, {2000, 7000, 9000, 15000, 100, 125, 150}, {2000, 12000, 13000, 15000, 100, 150, 200}, {2000, 10000, 11000, 15000, 100, 150, 200}};
    int posX;
    int posY;
    private Sprite sprite;
    private int frameIndex;
    int paletteIndex;
    private int spriteFrame;
    int touchState;
    int[] hitBounds;
    private int[] hitPolygon;
    /**
     * This element's copy of its layout row. Columns 8, 14 and 15 are rewritten at run time.
     */
    private short[] data;
    /**
     * Slot 0 is the running event kind, -1 for none. Type 117 gets five slots and keeps the drag
     * delta in slot 4.
     */
    private int[] eventType;
    /**
     * Slots 0 to 2 hold the completion action and its two targets; the later slots are event
     * specific. Each event setter allocates a new array.
     */
    private int[] eventData;
    /**
     * Marquee state: [3] offset, [4] step interval, [5] and [6] box origin, [7] text width, [8]
     * text height, [9] frame countdown.
     */
    private int[] scrollData;
    private long flags;
    private int elementType;
    private int elementId;
    private int elementIndex;
    boolean visible;
    private int frameOffset;
    /**
     * 100 means no effect; draw applies an effect only when it differs.
     */
    private int alpha = 100;
    private int alphaOverlay = 100;
    private SpriteSoundManager animator = null;
    private String spriteText = null;

    private void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    private void setRange(final int n, final int n2) {
        this.setEventTargets(n, n2, -1);
    }

    /**
     * The animator is created on first use; with no sprite, the call stops after creating it.
     */
    private void playAnimation(final int n, final int n2) {
        if (this.animator == null) {
            (this.animator = new SpriteSoundManager()).setAnimation(this.sprite);
        }
        if (this.sprite == null) {
            GLLib.debugTrace();
            return;
        }
        this.animator.setSequenceWithReset(n, n2, true);
    }

    /**
     * Pushes overlay screen 16 with message string id n and button touch index n2; -1 hides the
     * button.
     */
    public static void showMenuScreen(final int n, final int n2) {
        MenuElement.menuActive = true;
        ++MenuElement.stackDepth;
        MenuElement.menuStack[MenuElement.stackDepth][0] = 16;
        MenuElement.menuStack[MenuElement.stackDepth][2] = n;
        MenuElement.menuStack[MenuElement.stackDepth][3] = n2;
        loadScreen(16, true, true, true);
        final MenuElement element = MenuElement.elements[16][0];
        // Touch index 31 selects frame 0 for the background.
        if (MenuElement.menuStack[MenuElement.stackDepth][3] == 31) {
            element.frameOffset = 0;
        }
        if (MenuElement.menuStack[MenuElement.stackDepth][2] != -1) {
            MenuElement.elements[16][1].setSpriteTextId(MenuElement.menuStack[MenuElement.stackDepth][2]);
        }
        if (MenuElement.menuStack[MenuElement.stackDepth][3] == -1) {
            MenuElement.elements[16][2].visible = false;
        }
        else {
            // A touch area is built only when column 14 holds a valid key, so it is rebuilt after
            // the index changes.
            MenuElement.elements[16][2].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][3];
            MenuElement.elements[16][2].applyTouchArea();
        }
        if (MenuElement.menuStackTitles[MenuElement.stackDepth] != null) {
            MenuElement.elements[16][1].setSpriteText(MenuElement.menuStackTitles[MenuElement.stackDepth]);
        }
        MenuElement.elements[16][0].setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Screen lifecycle for game state uy. Phase n is 0 enter, 1 update, 2 draw, 3 exit. The shared
     * code after the switch runs for every state.
     */
    public static void handleScreenEvent(final int uy, final int n) {
        switch (uy) {
            case 2: {
                if (n == 0) {
                    loadScreen(17, true, true, false);
                }
                if (n == 3) {
                    unloadScreen(17);
                    break;
                }
                break;
            }
            case 1: {
                if (n == 0) {
                    loadScreen(18, true, true, false);
                    MenuElement.elements[18][0].setFadeEvent(-16777216, 0, 0, Game.screenWidth, Game.screenHeight, false);
                }
                if (n == 3) {
                    unloadScreen(18);
                    break;
                }
                break;
            }
            case 16: {
                if (n == 0) {
                    loadScreen(7, true, true, false);
                    // The result rows start hidden; the completion actions set up below reveal
                    // them one after another.
                    for (int i = 4; i <= 40; ++i) {
                        getElement(i).setVisible(false);
                    }
                    if (Game.hasScoreBonus()) {
                        SaveState.score = Game.addEncoded(SaveState.score, 3400);
                    }
                    // an is the score before any bonus; aD and aD2 are the two flat bonuses. Each
                    // is shown on its own row.
                    final int an = SaveState.score;
                    final int aD = Actor.getBonus(1, -1);
                    final int aD2 = Actor.getBonus(3, -1);
                    SaveState.score = Game.addEncoded(SaveState.score, aD + aD2);
                    final int n3 = SaveState.score * Actor.getBonus(2, -1) / 100;
                    SaveState.score += n3;
                    SaveState.coins += SaveState.bonusScore;
                    final int ad = SaveState.score;
                    for (int j = 0; j < 5; ++j) {
                        for (int k = 0; k < 4; ++k) {
                            // Rows are seven elements apart starting at 4, with four columns each.
                            // For language 17, columns 1 to 3 sit three elements further on: row
                            // 1, column 3 is 14, or 17.
                            int n4 = j * 7 + 4 + k;
                            if (Game.language == 17 && k != 0) {
                                n4 += 4;
                                --n4;
                            }
                            final MenuElement element = getElement(n4);
                            // Column 0 waits for its animation to end, then reveals the rest of
                            // its row.
                            if (k == 0) {
                                if (n4 == 4) {
                                    element.setVisible(true);
                                }
                                element.clearFlag(4);
                                element.restartAnimation();
                                element.setStateEvent(-1, true, -1, -1);
                                if (Game.language == 17) {
                                    element.setEventTargets(0, n4 + 4, n4 + 6);
                                }
                                else {
                                    element.setEventTargets(0, n4 + 1, n4 + 3);
                                }
                            }
                            else if (k == 1) {
                                // Column 1 fades from 300 down to 100. When done it shows column 0
                                // of the next row; the last row shows 39 and 40 instead.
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
                                    element.setSpriteText(Game.formatNumber(0));
                                    int n5;
                                    if (n4 == 35 || n4 == 38) {
                                        n5 = Game.decodeValue(ad);
                                    }
                                    else if (n4 == 14 || n4 == 17) {
                                        n5 = aD;
                                    }
                                    else if (n4 == 21 || n4 == 24) {
                                        n5 = Game.decodeValue(an);
                                    }
                                    else if (n4 == 28 || n4 == 31) {
                                        n5 = Game.decodeValue(n3);
                                    }
                                    else if (n4 == 7 || n4 == 10) {
                                        n5 = aD2;
                                    }
                                    else {
                                        n5 = 0;
                                    }
                                    // The count-up starts at 1/15 of the target per frame and
                                    // speeds up by a tenth of that each frame. Example: 3000 steps
                                    // 200, 220, 240 and reaches the target on the 11th frame.
                                    // Sound 18 starts on the first frame, and action 3 stops it
                                    // when the count ends.
                                    final int n6 = n5 / 15;
                                    final int n7 = n5 / 15 / 10;
                                    element.eventType[0] = 7;
                                    element.eventData = new int[9];
                                    element.eventData[3] = 0;
                                    element.eventData[4] = n5;
                                    element.eventData[5] = n6;
                                    element.eventData[6] = n7;
                                    element.eventData[7] = 18;
                                    element.eventData[8] = 0;
                                    element.resetEventData();
                                    element.setRange(3, 18);
                                }
                            }
                        }
                    }
                    // Best scores are stored decoded; the comparison itself is done on the encoded
                    // score.
                    final int dF = Game.getLevelIndex(Game.currentLevel);
                    if (Game.isEncodedAtLeast(SaveState.score, SaveState.bestScores[dF])) {
                        SaveState.bestScores[dF] = Game.decodeValue(SaveState.score);
                    }
                    // Each reached mark adds its own reward, so passing mark 2 also pays for marks
                    // 0 and 1.
                    if (Game.isEncodedAtLeast(SaveState.score, MenuElement.levelThresholds[dF][0])) {
                        SaveState.coins = Game.addEncoded(SaveState.coins, MenuElement.levelThresholds[dF][4]);
                    }
                    if (Game.isEncodedAtLeast(SaveState.score, MenuElement.levelThresholds[dF][1])) {
                        SaveState.coins = Game.addEncoded(SaveState.coins, MenuElement.levelThresholds[dF][5]);
                    }
                    if (Game.isEncodedAtLeast(SaveState.score, MenuElement.levelThresholds[dF][2])) {
                        SaveState.coins = Game.addEncoded(SaveState.coins, MenuElement.levelThresholds[dF][6]);
                    }
                    SaveState.save(true);
                    Game.submitResults();
                }
                if (n == 3) {
                    unloadScreen(7);
                    break;
                }
                break;
            }
            case 4: {
                if (n == 0) {
                    loadScreen(0, true, true, false);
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
                if (n == 3) {
                    unloadScreen(0);
                    break;
                }
                break;
            }
            case 3: {
                // Nothing is loaded or unloaded while the loading screen is hidden.
                if (!Game.loadingHidden) {
                    if (n == 0) {
                        loadScreen(11, true, true, false);
                        final MenuElement element2 = getElement(2);
                        if (Game.loadingType == 10) {
                            // Column 8 holds the first level-name string id; the level index picks
                            // the one for the current level.
                            element2.setSpriteTextId(element2.data[8] + Game.getLevelIndex(Game.currentLevel));
                        }
                        else {
                            element2.visible = false;
                        }
                    }
                    if (n == 3) {
                        unloadScreen(11);
                        break;
                    }
                    break;
                }
                break;
            }
            case 10: {
                if (n == 0) {
                    boolean b = true;
                    // Returning from state 7 without bit 0 of stateFlags does not rebuild the HUD
                    // elements. The upgrade offsets below are therefore added only to freshly
                    // built elements.
                    if (Game.previousState == 7 && (Game.stateFlags & 0x1) == 0x0) {
                        b = false;
                    }
                    loadScreen(5, b, true, false);
                    if (Game.language == 17) {
                        getElement(1).visible = false;
                        getElement(2).visible = false;
                    }
                    else {
                        getElement(38).visible = false;
                        getElement(39).visible = false;
                    }
                    if (b) {
                        final MenuElement element3 = getElement(25);
                        // Upgrades use every second frame from the layout frame, so upgrade 2 adds
                        // 4.
                        element3.frameIndex = getElement(25).frameIndex + (Actor.selectedUpgrade << 1);
                        element3.restartAnimation();
                        getElement(28).frameOffset = getElement(28).frameOffset + Actor.selectedUpgrade;
                        updateHud(2, Game.decodeValue(SaveState.score));
                        updateHud(6, Game.decodeValue(SaveState.bonusScore));
                    }
                    MenuElement.lastProgress = Actor.player.health;
                    updateHudBars();
                    // Bit 0 is cleared so the next return from state 7 keeps the HUD.
                    Game.stateFlags &= 0xFFFFFFFE;
                }
                if (n == 1) {
                    // Elements 18, 19 and 0 keep updating while paused; the rest of the screen is
                    // updated in the shared code only when not paused.
                    getElement(18).updateElement();
                    getElement(19).updateElement();
                    getElement(0).updateElement();
                    if (Game.isPaused()) {
                        break;
                    }
                    updateHudBars();
                    if (Actor.player.health > 0) {
                        final boolean b2 = Actor.player.health < MenuElement.lastProgress;
                        // A rise from 0 is not treated as healing.
                        final boolean b3 = Actor.player.health > MenuElement.lastProgress && MenuElement.lastProgress != 0;
                        final int zl = Actor.baseMaxHealth;
                        final int jc = Actor.getMaxHealth();
                        // Bar widths scale with maximum health over base health. Base 100, maximum
                        // 150 and a 200-pixel bar give n8 = 150 and n9 = 300, and health 75 maps
                        // to n11 = 150.
                        final int n8 = jc * 100 / zl;
                        final boolean b4 = n8 != 100;
                        final MenuElement element4 = getElement(7);
                        final int[] bounds = element4.getBounds();
                        final int n9 = n8 * (bounds[2] - bounds[0]) / 100;
                        final int n10 = MenuElement.lastProgress * n9 / jc;
                        final int n11 = Actor.player.health * n9 / jc;
                        final MenuElement element5 = getElement(6);
                        final MenuElement element6 = getElement(9);
                        // When maximum health differs from base, elements 6 and 9 mark the bar
                        // from the scaled maximum onward.
                        if (b4) {
                            element5.visible = true;
                            element5.setRectEvent(bounds[0] + n9, bounds[1], bounds[2], bounds[3]);
                            element6.visible = true;
                            element6.posX = bounds[0] + n9;
                        }
                        else {
                            element5.visible = false;
                            element6.visible = false;
                        }
                        if (b2) {
                            final MenuElement element7 = getElement(8);
                            element7.setVisible(true);
                            // A trail that is already moving keeps its current right edge, so a
                            // second hit extends the same trail instead of restarting from the old
                            // health.
                            if (element7.hasEvent(5)) {
                                element7.setMoveEvent(bounds[0] + n11, bounds[1], element7.eventData[5], bounds[3], bounds[0] + n11, 2, -1, -1, false, 0);
                            }
                            else {
                                // The trail shrinks from the old health position to the new one
                                // after 10 frames. It starts at 1 pixel per frame and gains 1 each
                                // frame.
                                element7.setMoveEvent(bounds[0] + n11, bounds[1], bounds[0] + n10, bounds[3], bounds[0] + n11, 2, -1, -1, false, 10);
                            }
                            element4.setRectEvent(bounds[0], bounds[1], bounds[0] + n11, bounds[3]);
                        }
                        else if (b3) {
                            final MenuElement element8 = getElement(10);
                            element8.setVisible(true);
                            // The shift binds after the sum, so this is the vertical middle of the
                            // bar.
                            element8.setPosition(bounds[0] + n11, bounds[1] + bounds[3] >> 1);
                            element8.playAnimation(element8.frameIndex, 1);
                            element8.startAnimation(-1, false);
                            element4.setRectEvent(bounds[0], bounds[1], bounds[0] + n11, bounds[3]);
                        }
                        else {
                            element4.setRectEvent(bounds[0], bounds[1], bounds[0] + n10, bounds[3]);
                        }
                        MenuElement.lastProgress = Actor.player.health;
                    }
                    if (Actor.countdownLength > 0 && !Game.isTimerHidden()) {
                        getElement(33).setVisible(true);
                        getElement(34).setVisible(true);
                        getElement(35).setVisible(true);
                        getElement(36).setVisible(true);
                        getElement(32).setVisible(true);
                        // Remaining whole seconds. 125 seconds shows as digits 2, 0 and 5 on
                        // elements 33 to 35, each offset from the first digit frame in element
                        // 33's column 8.
                        final int n12 = (int)((Actor.countdownStart + Actor.countdownLength - SaveState.extraCounter) / 1000L);
                        final int n13 = n12 / 60;
                        final int n14 = n12 % 60;
                        final MenuElement element9 = getElement(33);
                        element9.setFrameOffset(n13 + element9.data[8]);
                        getElement(34).setFrameOffset(element9.data[8] + n14 / 10);
                        getElement(35).setFrameOffset(n14 % 10 + element9.data[8]);
                    }
                    else {
                        getElement(33).setVisible(false);
                        getElement(34).setVisible(false);
                        getElement(35).setVisible(false);
                        getElement(36).setVisible(false);
                        getElement(32).setVisible(false);
                    }
                    final MenuElement element10 = getElement(31);
                    final MenuElement element11 = getElement(29);
                    final MenuElement element12 = getElement(30);
                    final boolean b5 = Actor.leader != null && Actor.leader.hasStatusFlag(16)
                            && (Actor.leader.isDefenseBuilding() || Actor.leader.isEmptyBuilding() || Actor.leader.isCastleBuilding() || Actor.leader.isMineBuilding());
                    if (!b5) {
                        element10.setVisible(false);
                        element11.setVisible(false);
                        element12.setVisible(false);
                    }
                    else {
                        element10.setVisible(true);
                        final short n15 = Actor.leader.stats[12];
                        // Picks the icon frame by the leader's column 12, which must be 0 to 5;
                        // entries 1 and 4 give -1.
                        element10.setFrameOffset(new int[]{14, -1, 15, 13, -1, 13}[n15]);
                        element11.setVisible(true);
                        element12.setVisible(true);
                        final int[] bounds2 = element11.getBounds();
                        // Fill width is the leader's health divided by Actor.getSubtype(leader).
                        final int n16 = (bounds2[2] - bounds2[0]) * Actor.leader.health / Actor.getSubtype(Actor.leader);
                        element12.setRectEvent(bounds2[0], bounds2[1], n16 + bounds2[0], bounds2[3]);
                    }
                }
                // The action is handled and focus cleared here, before the shared draw code. Its
                // second handleMenuAction call therefore sees dragIndex -1.
                if (n == 2 && !Game.debugFlags[17]) {
                    if (Game.language == 17) {
                        getElement(1).setVisible(false);
                        getElement(2).setVisible(false);
                    }
                    else {
                        getElement(38).setVisible(false);
                        getElement(39).setVisible(false);
                    }
                    getElement(18).draw();
                    getElement(19).draw();
                    getElement(0).draw();
                    Game.handleMenuAction(MenuElement.dragIndex);
                    clearFocus();
                    break;
                }
                break;
            }
            case 5: {
                if (n == 0) {
                    loadScreen(1, true, true, false);
                    final MenuElement element13 = MenuElement.elements[1][1];
                    final MenuElement element14 = MenuElement.elements[1][2];
                    // With a level unlocked, the button reads string 53 and uses touch index 14;
                    // otherwise it reads string 47 and uses index 113.
                    if (Game.unlockedLevel > 0) {
                        element14.setSpriteText(Game.getString(53));
                        element13.data[14] = 14;
                    }
                    else {
                        element13.data[14] = 113;
                        element14.setSpriteText(Game.getString(47));
                    }
                }
                if (n == 1) {
                    if (Game.isExtraAvailable()) {
                        getElement(11).visible = true;
                    }
                    else {
                        getElement(11).visible = false;
                    }
                    // Music resumes once, when a stop is pending and the call shown returns false.
                    if (!android.support.v4.content.a.isRunning() && MenuElement.musicStopPending) {
                        Game.resumeMusic();
                        MenuElement.musicStopPending = false;
                    }
                }
                if (n == 3) {
                    unloadScreen(1);
                    break;
                }
                break;
            }
            case 6: {
                if (n == 0) {
                    loadScreen(9, true, true, false);
                    // Language 17 shows its own variants of these elements at fixed x positions
                    // and hides the others.
                    if (Game.language == 17) {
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
                    // Column 11 of the scroll container names its parent, whose rectangle bounds
                    // scrolling and clipping.
                    if (MenuElement.scrollElement != null && MenuElement.scrollElement.data[11] != -1) {
                        MenuElement.scrollParent = getElementById(MenuElement.scrollElement.data[11]);
                    }
                    refreshMenuLayout();
                }
                if (n == 3) {
                    unloadScreen(9);
                    break;
                }
                break;
            }
            case 7: {
                if (n == 0) {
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
                    final MenuElement element15 = getElement(3);
                    // A locked shop shows the frame two past the normal one, gets flag 9 and loses
                    // its touch area.
                    if (!SaveState.isShopUnlocked()) {
                        element15.setFlag(9);
                        element15.playAnimation(element15.frameIndex + 2, -1);
                        element15.clearTouchArea();
                    }
                    else {
                        element15.clearFlag(9);
                        element15.playAnimation(element15.frameIndex, -1);
                        element15.applyTouchArea();
                    }
                    layoutSliders();
                    Game.getSaveInfo();
                    getElement(1).setVisible(false);
                    getElement(2).setVisible(false);
                }
                if (n == 3) {
                    unloadScreen(3);
                    break;
                }
                break;
            }
            case 22: {
                if (n == 0) {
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
                    updateUpgrades(false);
                    updateMenuButtons();
                    // The HUD panel slides back only when returning from state 26 with a reopen
                    // pending; the flag is cleared either way.
                    if (Game.previousState == 26 && MenuElement.reopenPending) {
                        layoutHud(true, false);
                    }
                    MenuElement.reopenPending = false;
                }
                if (n == 1) {
                    updateMenuButtons();
                }
                if (n == 3) {
                    SaveState.save(true);
                    unloadScreen(2);
                    break;
                }
                break;
            }
            case 11: {
                if (n == 0) {
                    loadScreen(4, true, true, false);
                    updateCursor(0);
                }
                if (n == 3) {
                    unloadScreen(4);
                    break;
                }
                break;
            }
            case 24: {
                if (n == 0) {
                    loadScreen(8, true, true, false);
                    MenuElement.skipRefresh = false;
                    if (Game.language == 17) {
                        getElement(4).setVisible(false);
                        getElement(5).setVisible(false);
                        getElement(6).setVisible(true);
                        getElement(7).setVisible(true);
                        getElement(7).setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.score)));
                    }
                    else {
                        getElement(4).setVisible(true);
                        getElement(5).setVisible(true);
                        getElement(6).setVisible(false);
                        getElement(7).setVisible(false);
                        getElement(5).setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.score)));
                    }
                    final int dF2 = Game.getLevelIndex(Game.currentLevel);
                    final MenuElement element16 = getElement(3);
                    element16.setSpriteTextId(element16.data[8] + dF2);
                    final MenuElement element17 = getElement(9);
                    final int[] bounds3 = element17.getBounds();
                    final int n17 = MenuElement.levelThresholds[dF2][0];
                    int posX = getElement(11).posX;
                    // Trial mode changes button 22's touch index.
                    if (Game.trialMode) {
                        getElement(22).data[14] = 114;
                    }
                    // Below mark 0, the fill stops short of marker 11 in proportion to the score.
                    // Left 100, marker 300 and score 1000 of 2000 give 200.
                    if (!Game.isEncodedAtLeast(SaveState.score, n17)) {
                        final int n18 = (posX - bounds3[0]) * Game.decodeValue(SaveState.score) / n17;
                        posX = bounds3[0] + n18;
                    }
                    // The bar's right edge grows from its left edge at 4 pixels per frame and
                    // stays as a clip rectangle once it arrives.
                    element17.setMoveEvent(bounds3[0], bounds3[1], bounds3[0], bounds3[3], posX, 2, 4, 0, true, 0);
                    MenuElement.lastProgress = 0;
                    Game.startSound(18, 0);
                }
                if (n == 1) {
                    final MenuElement element18 = getElement(9);
                    final MenuElement element19 = getElement(11);
                    final MenuElement element20 = getElement(15);
                    final MenuElement element21 = getElement(19);
                    final MenuElement element22 = getElement(13);
                    final MenuElement element23 = getElement(17);
                    final MenuElement element24 = getElement(21);
                    final int dF3 = Game.getLevelIndex(Game.currentLevel);
                    final int n19 = MenuElement.levelThresholds[dF3][0];
                    final int n20 = MenuElement.levelThresholds[dF3][1];
                    final int n21 = MenuElement.levelThresholds[dF3][2];
                    final int n22 = MenuElement.levelThresholds[dF3][3];
                    final int n23 = MenuElement.levelThresholds[dF3][4];
                    final int n24 = MenuElement.levelThresholds[dF3][5];
                    final int n25 = MenuElement.levelThresholds[dF3][6];
                    // Slot 5 is the bar's current right edge. It keeps that slot after the move
                    // turns into a plain clip rectangle.
                    final int n26 = element18.eventData[5];
                    final int lastProgress = MenuElement.lastProgress;
                    // Crossing a marker this frame reveals its medal and reward text, then extends
                    // the fill toward the next marker. The extension is proportional to the score
                    // between marks: markers 300 and 500 with marks 2000 and 8000 put a score of
                    // 5000 at 400.
                    if (MenuElement.lastProgress < element19.posX && n26 >= element19.posX) {
                        element19.setVisible(true);
                        element19.setOpacity(300);
                        element19.setFadeInEvent(-10, -5, 100);
                        element19.setEventTargets(1, element19.elementIndex + 1, element19.elementIndex + 2);
                        if (Game.language == 17) {
                            element22.setSpriteText(new StringBuffer().append(Game.formatNumber(n23)).append("+").toString());
                        }
                        else {
                            element22.setSpriteText(new StringBuffer("+").append(Game.formatNumber(n23)).toString());
                        }
                        Game.playSound(19);
                        final int[] bounds4 = element18.getBounds();
                        int posX2;
                        if (Game.isEncodedAtLeast(SaveState.score, n20)) {
                            posX2 = element20.posX;
                        }
                        else {
                            posX2 = element19.posX + (element20.posX - element19.posX) * (Game.decodeValue(SaveState.score) - n19) / (n20 - n19);
                        }
                        // Each later segment moves one pixel per frame slower: 3, then 2, then 1.
                        element18.setMoveEvent(bounds4[0], bounds4[1], MenuElement.lastProgress, bounds4[3], posX2, 2, 3, 0, true, 0);
                    }
                    else if (MenuElement.lastProgress < element20.posX && n26 >= element20.posX) {
                        element20.setVisible(true);
                        element20.setOpacity(300);
                        element20.setFadeInEvent(-10, -5, 100);
                        element20.setEventTargets(1, element20.elementIndex + 1, element20.elementIndex + 2);
                        if (Game.language == 17) {
                            element23.setSpriteText(new StringBuffer().append(Game.formatNumber(n24)).append("+").toString());
                        }
                        else {
                            element23.setSpriteText(new StringBuffer("+").append(Game.formatNumber(n24)).toString());
                        }
                        Game.playSound(19);
                        final int[] bounds5 = element18.getBounds();
                        int posX3;
                        if (Game.isEncodedAtLeast(SaveState.score, n21)) {
                            posX3 = element21.posX;
                        }
                        else {
                            posX3 = element20.posX + (element21.posX - element20.posX) * (Game.decodeValue(SaveState.score) - n20) / (n21 - n20);
                        }
                        element18.setMoveEvent(bounds5[0], bounds5[1], MenuElement.lastProgress, bounds5[3], posX3, 2, 2, 0, true, 0);
                    }
                    else if (MenuElement.lastProgress < element21.posX && n26 >= element21.posX) {
                        element21.setVisible(true);
                        element21.setOpacity(300);
                        element21.setFadeInEvent(-10, -5, 100);
                        element21.setEventTargets(1, element21.elementIndex + 1, element21.elementIndex + 2);
                        if (Game.language == 17) {
                            element24.setSpriteText(new StringBuffer().append(Game.formatNumber(n25)).append("+").toString());
                        }
                        else {
                            element24.setSpriteText(new StringBuffer("+").append(Game.formatNumber(n25)).toString());
                        }
                        Game.playSound(19);
                        final int[] bounds6 = element18.getBounds();
                        int posX4;
                        if (Game.isEncodedAtLeast(SaveState.score, n22)) {
                            posX4 = bounds6[2];
                        }
                        else {
                            // Past the last marker, the fill runs to the bar's right end at mark
                            // 3.
                            posX4 = element21.posX + (bounds6[2] - element21.posX) * (Game.decodeValue(SaveState.score) - n21) / (n22 - n21);
                        }
                        element18.setMoveEvent(bounds6[0], bounds6[1], MenuElement.lastProgress, bounds6[3], posX4, 2, 1, 0, true, 0);
                    }
                    MenuElement.lastProgress = n26;
                    // Holding any key sets the acceleration to 1, so the fill speeds up; releasing
                    // sets it back to 0.
                    if (element18.hasEvent(5)) {
                        if (GLLib.isAnyKeyHeld()) {
                            element18.eventData[10] = 1;
                        }
                        else {
                            element18.eventData[10] = 0;
                        }
                    }
                    else if (lastProgress < MenuElement.lastProgress) {
                        // Reached when no move is running but the edge advanced since the last
                        // frame, so sound 18 stops once the fill has stopped.
                        Game.stopSound(18);
                    }
                }
                if (n == 3) {
                    Game.stopSound(4);
                    Game.stopSound(18);
                    unloadScreen(8);
                    break;
                }
                break;
            }
            case 12: {
                if (n == 0) {
                    loadScreen(10, true, true, false);
                    if (Game.trialMode) {
                        MenuElement.elements[10][1].data[14] = 1;
                    }
                    final MenuElement element25 = getElement(6);
                    final String e = GloftAS2M.instance.getAppProperty("MIDlet-Version");
                    element25.setSpriteText(GLLib.formatString(element25.spriteText, e));
                    getElement(2);
                    // Element 6's text offset starts moved down by the gap between elements 2 and
                    // 3; scrollByDelta caps it at the same gap.
                    final int n27 = getElement(2).posY - getElement(3).posY;
                    final int[] scrollData = element25.scrollData;
                    scrollData[3] += n27;
                }
                if (n == 3) {
                    unloadScreen(10);
                    break;
                }
                break;
            }
            case 25: {
                if (n == 0) {
                    loadScreen(12, true, true, false);
                }
                if (n == 3) {
                    unloadScreen(12);
                    break;
                }
                break;
            }
            case 26: {
                if (n == 0) {
                    loadScreen(13, true, true, false);
                    if (Game.language == 17) {
                        getElement(3).visible = false;
                        getElement(4).visible = false;
                    }
                    else {
                        getElement(6).visible = false;
                        getElement(7).visible = false;
                    }
                    MenuElement.subState = 0;
                    // isTouchMode resets subState to -1 outside the tutorial, so the check below
                    // sees 0 only in the tutorial.
                    if (!isTouchMode() && Game.previousState == 3) {
                        hideLevelSlots();
                        // Arriving from state 3 outside the tutorial opens the category taken from
                        // Actor.upgrades for the current level id.
                        buildLevelGrid(Actor.upgrades[Actor.getLevelId() - 64][1]);
                        break;
                    }
                    buildLevelGrid(-1);
                    if (isTouchMode() && MenuElement.subState == 0) {
                        showStage(MenuElement.subState);
                    }
                }
                if (n == 3) {
                    // The highlight bounds belong to this screen and are dropped with it.
                    MenuElement.hitRect = null;
                    unloadScreen(13);
                    break;
                }
                break;
            }
            case 31: {
                if (n == 0) {
                    loadScreen(22, true, true, false);
                    hidePanel();
                }
                if (n == 3) {
                    unloadScreen(22);
                    break;
                }
                break;
            }
            case 30: {
                if (n == 0) {
                    loadScreen(21, true, true, false);
                    setupSaveSlots();
                }
                if (n == 3) {
                    unloadScreen(21);
                    break;
                }
                break;
            }
            case 27: {
                if (n == 0) {
                    showLoading(7, -1, null, 110, 101);
                }
                break;
            }
            case 28: {
                if (n == 0) {
                    loadScreen(14, true, true, false);
                }
                if (n == 3) {
                    unloadScreen(14);
                    break;
                }
                break;
            }
            case 29: {
                if (n == 0) {
                    loadScreen(20, true, true, false);
                    Game.fonts[1].measure(Game.getString(5));
                    final int width = Sprite.getTextWidth();
                    // Hit boxes for the three centred links are sized to their text. Screen width
                    // 800 and text width 200 give 306 to 506; the +6 matches the underline offset
                    // used when drawing.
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
                if (n == 3) {
                    unloadScreen(20);
                    break;
                }
                break;
            }
        }
        // Every enter phase requests a redraw and resets input after the screen is built.
        if (n == 0) {
            Game.setRefresh(true);
            Game.resetInput();
        }
        if (n == 1) {
            // Paused gameplay keeps its screen and menus frozen.
            if (!(Game.currentState == 10 && Game.isPaused())) {
                updateScreen(MenuElement.currentScreen);
                updateCurrentScreen();
            }
            // Key 24 opens the state's menu only when no menu is up and nothing was activated this
            // frame.
            if (MenuElement.dragIndex == -1 && GLLib.isKeyPressed(24) && !MenuElement.menuActive) {
                openMenuForState();
            }
            if (Game.currentState == 30) {
                if (GLLib.isKeyPressed(19)) {
                    // With no continues left the game goes to state 29, otherwise to state 4.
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
                        GloftAS2M.instance.platformRequest("MIDlet://minimize");
                    }
                    catch (Exception ex) {
                    }
                }
            }
            else if (MenuElement.dragIndex == -1) {
                if (GLLib.isKeyPressed(19)) {
                    // In states 27, 1, 2 and 4 the back key minimises the application; in state 13
                    // it does nothing.
                    if (Game.currentState != 27 && Game.currentState != 1 && Game.currentState != 2 && Game.currentState != 4) {
                        if (Game.currentState != 13) {
                            boolean b8 = false;
                            // With a menu up, the back key acts as its button. The index is slot 3
                            // for screen 16 and slot 4 for the others.
                            if (MenuElement.menuActive) {
                                int n28;
                                if (MenuElement.menuStack[MenuElement.stackDepth][0] == 16) {
                                    n28 = MenuElement.menuStack[MenuElement.stackDepth][3];
                                }
                                else {
                                    n28 = MenuElement.menuStack[MenuElement.stackDepth][4];
                                }
                                setFocus(null, n28, -1);
                                b8 = true;
                            }
                            if (!b8) {
                                openMenuForState();
                                // Otherwise the back key triggers the screen's own back button if
                                // it is touchable. Message 174 is shown when nothing was
                                // activated.
                                int k = -1;
                                if (Game.currentState == 5) {
                                    k = 35;
                                }
                                else if (Game.currentState == 22) {
                                    if (getElement(34).isTouchable()) {
                                        k = getElement(34).getTouchIndex();
                                    }
                                    else if (getElement(23).isTouchable()) {
                                        k = getElement(23).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 26) {
                                    if (getElement(156).isTouchable()) {
                                        k = getElement(156).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 12) {
                                    if (getElement(1).isTouchable()) {
                                        k = getElement(1).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 11) {
                                    if (getElement(1).isTouchable()) {
                                        k = getElement(1).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 6) {
                                    if (getElement(47).isTouchable()) {
                                        k = getElement(47).getTouchIndex();
                                    }
                                }
                                else if (Game.currentState == 28 && getElement(5).isTouchable()) {
                                    k = getElement(5).getTouchIndex();
                                }
                                if (k != -1) {
                                    setFocus(null, k, -1);
                                }
                                if (MenuElement.dragIndex == -1) {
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
            // A message lasts 64 update frames from its last showMessage call.
            if (--MenuElement.messageTimer <= 0) {
                MenuElement.messageVisible = false;
            }
            if (Game.activePopup != null) {
                Game.activePopup.update();
                if (Game.activePopup.hasState(5)) {
                    Game.activePopup = null;
                    // A queued popup is shown only after the active one reaches state 5.
                    if (Game.queuedPopup != null && Game.queuedPopup.isReady()) {
                        Game.queuedPopup.show();
                    }
                }
            }
            if (Game.currentState == 29 && GLLib.touchEnabled) {
                MenuElement.elements[20][5].setPaletteIndex(1);
                MenuElement.elements[20][7].setPaletteIndex(1);
                MenuElement.elements[20][9].setPaletteIndex(1);
            }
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
            // While the network status reads "on", the social elements shown above are hidden
            // again.
            if ((Game.currentState == 30 || Game.currentState == 31) && Game.getNetworkStatus().equals("on")) {
                if (Game.currentState == 30) {
                    setupSaveSlots();
                }
                if (Game.currentState == 31) {
                    hidePanel();
                }
            }
            // Once the external screen has been seen active, leaving it moves on exactly as the
            // back key does in this state.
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
            if (Game.currentState == 24 && Game.language == 17) {
                getElement(12).setPosX(310);
                getElement(16).setPosX(450);
                getElement(20).setPosX(580);
                getElement(13).setPosX(250);
                getElement(17).setPosX(390);
                getElement(21).setPosX(520);
            }
        }
        if (n == 2) {
            if (!(Game.currentState == 10 && (Game.isPaused() || Game.debugFlags[17]))) {
                drawScreen(MenuElement.currentScreen);
                drawCurrentScreen();
            }
            Game.handleMenuAction(MenuElement.dragIndex);
            clearFocus();
            if (Game.currentState == 29) {
                // Elements 5, 7 and 9 of screen 20 get an underline. A two-pixel dark line is
                // drawn first, then a one-pixel white line over its top row, offset per language.
                for (int l2 = 0; l2 < 10; ++l2) {
                    if (l2 == 5 || l2 == 7 || l2 == 9) {
                        int n29 = 0;
                        if (l2 == 5) {
                            n29 = 5;
                        }
                        else if (l2 == 7) {
                            n29 = 6;
                        }
                        else if (l2 == 9) {
                            n29 = 189;
                        }
                        Game.fonts[1].measure(localizedText(n29));
                        final int textHeight = Game.fonts[1].getTextHeight(1);
                        final int textWidth = Sprite.getTextWidth();
                        int n31 = 15;
                        int n30 = 6;
                        if (n29 == 189) {
                            n30 = 0;
                        }
                        if (Game.language == 17) {
                            if (n29 == 6) {
                                n31 = 25;
                            }
                            else {
                                n31 = 20;
                            }
                        }
                        if (Game.language == 15) {
                            if (n29 == 5) {
                                n31 += 10;
                            }
                            else if (n29 == 6) {
                                n31 += 10;
                            }
                            else if (n29 == 189) {
                                n31 += 5;
                            }
                        }
                        // The underline's y comes from column 3 of that row's layout.
                        final short n32 = getSpriteData(20)[l2][3];
                        GLLib.setColor(2843772);
                        GLLib.fillRect(Game.screenWidth / 2 - textWidth / 2 + n30, n32 + textHeight + n31, textWidth, 2.0f);
                        GLLib.setColor(16777215);
                        GLLib.fillRect(n30 + (Game.screenWidth / 2 - textWidth / 2), n32 + textHeight + n31, textWidth, 1.0f);
                    }
                }
            }
            if (MenuElement.messageVisible && MenuElement.messageFont != null) {
                String aU;
                if (Game.language == 15) {
                    aU = GLLib.getText(MenuElement.messageId);
                }
                else {
                    aU = localizedText(MenuElement.messageId);
                }
                GLLib.setColor(0);
                final char[] charArray = aU.toCharArray();
                final int charsWidth = MenuElement.messageFont.charsWidth(charArray, 0, charArray.length);
                final int height = MenuElement.messageFont.getHeight();
                // The message box is the text width plus 40 by the font height plus 20, centred.
                // Anchor 17 is TOP|HCENTER, with the text a quarter line above centre.
                final int n33 = charsWidth + 40;
                final int n34 = height + 20;
                final int n35 = Game.screenWidth >> 1;
                final int n36 = Game.screenHeight >> 1;
                GLLib.fillGradientRect((float)(n35 - (n33 >> 1)), (float)(n36 - (n34 >> 1)), (float)n33, (float)n34, -530949542, -530949542, 4);
                GLLib.setColor(16777215);
                GLLib.setFont(MenuElement.messageFont);
                GLLib.drawString(aU, n35, n36 - (height >> 2), 17);
            }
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
        if (n == 3) {
            MenuElement.currentScreen = -1;
            Game.redrawRequested = true;
            MenuElement.scrollElement = null;
            MenuElement.scrollParent = null;
        }
    }

    /**
     * Applies HUD change n with value n2. It is ignored unless the HUD screen 5 is current and the
     * player is alive. Paired codes show and hide the same element: 0/1 counter, 4/5 element 37,
     * 9/10 full or normal energy, 11 to 13, 14/15, 16/17.
     */
    public static void updateHud(final int n, final int n2) {
        if (MenuElement.currentScreen != 5 || Actor.player.health <= 0) {
            return;
        }
        switch (n) {
            case 0:
            case 1: {
                final MenuElement element = getElement(3);
                final MenuElement element2 = getElement(4);
                if (n == 1) {
                    element.visible = false;
                    element2.visible = false;
                    break;
                }
                element2.visible = true;
                element.visible = true;
                element2.setSpriteText(Game.formatNumber(n2));
                // String 130 is used for exactly one, 129 otherwise.
                if (n2 == 1) {
                    element.setSpriteTextId(130);
                }
                else {
                    element.setSpriteTextId(129);
                }
                element.resetOpacity();
                element.startPulse(10, 6, 175, 100);
                element2.startPulse(10, 6, 175, 100);
                break;
            }
            case 2: {
                MenuElement element3 = getElement(15);
                if (Game.language == 17) {
                    element3 = getElement(17);
                }
                if (n2 > 0) {
                    element3.setSpriteText(Game.formatNumber(n2));
                    element3.resetOpacity();
                    element3.startPulse(10, 6, 175, 100);
                    break;
                }
                element3.setSpriteText(Game.formatNumber(n2));
                break;
            }
            case 4:
            case 5: {
                final MenuElement element4 = getElement(37);
                if (n == 4) {
                    element4.visible = true;
                    break;
                }
                element4.visible = false;
                break;
            }
            case 6: {
                final MenuElement element5 = getElement(2);
                ((Game.language == 17) ? getElement(39) : element5).setSpriteText(Game.formatNumber(n2));
                break;
            }
            case 7: {
                getElement(26).visible = false;
                final int ji = Actor.getMaxEnergy();
                final int zw = Actor.energy;
                final MenuElement element6 = getElement(27);
                // n2 == 1 starts an overlay ramp from 50 toward 100, 5 per frame with no
                // acceleration. When energy is full, its completion sends code 9.
                if (n2 == 1) {
                    element6.visible = true;
                    element6.alphaOverlay = 50;
                    element6.eventType[0] = 2;
                    element6.eventData = new int[8];
                    element6.eventData[3] = 5;
                    element6.eventData[4] = 5;
                    element6.eventData[5] = 0;
                    element6.eventData[6] = 100;
                    element6.eventData[7] = 50;
                    element6.setEventTargets(-1, -1, -1);
                    if (zw >= ji) {
                        element6.setEventTargets(2, 9, -1);
                    }
                    element6.playAnimation(element6.frameIndex, -1);
                    break;
                }
                element6.visible = false;
                if (zw >= ji) {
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
                final MenuElement element8 = getElement(28);
                final MenuElement element9 = getElement(25);
                final MenuElement element10 = getElement(22);
                // The layout position is restored first, so mirror shifts never accumulate over
                // calls.
                if (Game.isMirroredLayout()) {
                    element9.setPosition(element9.data[2], element9.data[3]);
                    element9.applyTouchArea();
                }
                if (n == 9) {
                    element7.visible = true;
                    element9.visible = true;
                    if (Game.isMirroredLayout()) {
                        final int n3 = element9.hitBounds[0];
                        final int n4 = element9.hitBounds[1];
                        // Mirror shift: on an 800-wide screen, a hit box from 10 to 110 moves by
                        // 800 - 10 - 110 = 680, to 690 to 790. Element 23 gets the same shift so
                        // it stays with element 25.
                        final int n5 = Game.screenWidth - n3;
                        final int n6 = Game.screenHeight - n4;
                        final int n7 = n5 - element9.hitBounds[2];
                        final int n8 = n6 - element9.hitBounds[3];
                        element9.setPosition(element9.data[2] + n7, element9.data[3] + n8);
                        element9.applyTouchArea();
                        element7.setPosition(element7.data[2] + n7, element7.data[3] + n8);
                    }
                    else {
                        getElement(24).visible = false;
                    }
                    element8.visible = false;
                    if (Actor.energy > Actor.getMaxEnergy()) {
                        // Energy above maximum fills element 22 from the bottom: 30 over a maximum
                        // of 100 on an 80-pixel bar gives 24 pixels.
                        final int n9 = Actor.energy - Actor.getMaxEnergy();
                        element10.visible = true;
                        final int[] bounds = element10.getBounds();
                        final int n10 = n9 * (bounds[3] - bounds[1]) / Actor.getMaxEnergy();
                        element10.setRectEvent(bounds[0], bounds[3] - n10, bounds[2], bounds[3]);
                        break;
                    }
                    element10.visible = false;
                }
                else {
                    element7.visible = false;
                    element9.visible = false;
                    getElement(24).visible = true;
                    element8.visible = true;
                    element10.visible = false;
                }
                break;
            }
            case 11:
            case 12:
            case 13: {
                final MenuElement element11 = getElement(11);
                if (n == 11) {
                    element11.visible = true;
                    break;
                }
                if (n == 13) {
                    element11.playAnimation(element11.frameIndex + 1, -1);
                    break;
                }
                element11.visible = false;
                element11.restartAnimation();
                break;
            }
            case 14:
            case 15: {
                final MenuElement element12 = getElement(12);
                if (n == 14) {
                    element12.visible = true;
                    break;
                }
                element12.visible = false;
                break;
            }
            case 16:
            case 17: {
                final MenuElement element13 = getElement(13);
                if (n == 16) {
                    element13.visible = true;
                    break;
                }
                element13.visible = false;
                break;
            }
        }
    }

    /**
     * Clip rectangle (n, n2) to (n3, n4) whose right edge moves toward n5. Slot 8 is always 2, so
     * slot 5 is the edge that moves. It moves n7 pixels per frame, the step changes by n8 each
     * frame, and it starts after n9 delay frames. At the end, b keeps the final rectangle as a
     * rect event; otherwise the element hides. Targets are reset here, so set them afterwards.
     */
    private void setMoveEvent(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final boolean b, final int n9) {
        this.eventType[0] = 5;
        (this.eventData = new int[13])[3] = n;
        this.eventData[4] = n2;
        this.eventData[5] = n3;
        this.eventData[6] = n4;
        this.eventData[7] = n5;
        this.eventData[8] = 2;
        this.eventData[9] = n7;
        this.eventData[10] = n8;
        this.eventData[11] = (b ? 1 : 0);
        this.eventData[12] = n9;
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Fills an n4 x n5 rectangle at 0,0 with colour n. b draws it after the element's own graphics
     * instead of before. n2 and n3 are not stored.
     */
    private void setFadeEvent(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        this.eventType[0] = 3;
        (this.eventData = new int[9])[3] = n;
        this.eventData[4] = 0;
        this.eventData[5] = 0;
        this.eventData[6] = n4;
        this.eventData[7] = n5;
        this.eventData[8] = (b ? 1 : 0);
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Pushes screen 6 with message string n2 and button touch indices n3 and n4; s replaces the
     * message text.
     */
    public static void showDialog(final int n, final int n2, final String s, final int n3, final int n4) {
        MenuElement.menuActive = true;
        ++MenuElement.stackDepth;
        MenuElement.menuStack[MenuElement.stackDepth][1] = -1;
        MenuElement.menuStack[MenuElement.stackDepth][0] = 6;
        MenuElement.menuStack[MenuElement.stackDepth][2] = n2;
        MenuElement.menuStack[MenuElement.stackDepth][3] = n3;
        MenuElement.menuStack[MenuElement.stackDepth][4] = n4;
        if (s != null) {
            MenuElement.menuStackTitles[MenuElement.stackDepth] = s;
        }
        pushMenu();
    }

    /**
     * Waits for the animation to end, then runs subtype n (0 replays or restarts). The element is
     * hidden unless b, and the completion action runs.
     */
    private void setStateEvent(final int n, final boolean b, final int n2, final int n3) {
        this.eventType[0] = 6;
        (this.eventData = new int[7])[3] = n;
        this.eventData[4] = (b ? 1 : 0);
        this.eventData[5] = -1;
        this.eventData[6] = -1;
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Builds one MenuElement per layout row. Columns 0 to 8 mean the same for every type: 0 type,
     * 1 id, 2 and 3 position, 4 flags, 6 font, 7 palette, 8 text id, frame or sequence. Columns 9
     * to 15 depend on the type: text box size for 112; pressed frame, hit offset and size, touch
     * index and touch id for 115/116; first id, last id and parent id for 117.
     */
    private static void createElements(final int n, final boolean b, final boolean b2) {
        // Rebuilding a loaded screen drops its old elements first. References kept from before
        // then point at detached objects.
        if (MenuElement.elements[n] != null) {
            unloadScreen(n);
        }
        final int length = getSpriteData(n).length;
        MenuElement.elements[n] = new MenuElement[length];
        for (int i = 0; i < length; ++i) {
            MenuElement.elements[n][i] = new MenuElement();
            final MenuElement fresh = MenuElement.elements[n][i];
            fresh.data = null;
            fresh.flags = 0L;
            fresh.elementType = -1;
            fresh.elementId = -1;
            fresh.elementIndex = -1;
            fresh.posX = 0;
            fresh.posY = 0;
            fresh.visible = true;
            fresh.sprite = null;
            fresh.frameOffset = -1;
            fresh.frameIndex = -1;
            fresh.paletteIndex = -1;
            fresh.animator = null;
            fresh.spriteFrame = -1;
            fresh.spriteText = null;
            MenuElement.elements[n][i].elementIndex = i;
            // A row that throws keeps whatever fields were set so far, and the loop moves on to
            // the next row.
            try {
                final MenuElement e = MenuElement.elements[n][i];
                final short[] array = getSpriteData(n)[i];
                e.data = new short[array.length];
                GLLib.arrayCopy(array, 0, e.data, 0, array.length);
                e.elementType = e.data[0];
                e.elementId = e.data[1];
                e.setPosition(e.data[2], e.data[3]);
                e.flags = e.data[4];
                // Types 117 to 119 keep paletteIndex at -1. For the others, 0 or below in column 7
                // means palette 0.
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
                        e.setSpriteTextId((Game.currentState == 27) ? -1 : array[8]);
                        // Recomputed after the text is set, because setSpriteText can change the
                        // alignment flags.
                        e.spriteFrame = e.applyAnchor(e.flags);
                        break;
                    }
                    case 113:
                    case 115: {
                        e.eventType = new int[1];
                        e.loadSpriteSheet();
                        e.updateOffset();
                        break;
                    }
                    case 114:
                    case 116: {
                        e.eventType = new int[1];
                        e.loadSpriteSheet();
                        e.frameIndex = array[8];
                        // Flag bit 4 selects -1 instead of 1 as the second argument;
                        // restartAnimation uses the same rule.
                        e.playAnimation(e.frameIndex, (e.hasFlag(4) ? -1 : 1));
                        e.animator.setPosition(e.posX, e.posY);
                        break;
                    }
                    case 117: {
                        e.eventType = new int[5];
                        // The last type-117 row becomes the scroll container. handleScreenEvent
                        // clears it only in the exit phase.
                        MenuElement.scrollElement = e;
                        break;
                    }
                }
                // Flag bit 0 hides the element until an event or caller shows it.
                e.visible = !e.hasFlag(0);
                e.applyTouchArea();
                e.clearEvent();
            }
            catch (Exception ex) {}
        }
        setCurrentScreen(n, b, b2);
        // Columns 9 and 10 hold the ids of the first and last scrolled element and are turned into
        // indices in columns 1 and 2. This runs after setCurrentScreen because findElementIndex
        // searches the current screen.
        if (MenuElement.scrollElement != null) {
            final short n2 = MenuElement.scrollElement.data[9];
            final short n3 = MenuElement.scrollElement.data[10];
            MenuElement.scrollElement.data[1] = (short)findElementIndex(n2);
            MenuElement.scrollElement.data[2] = (short)findElementIndex(n3);
        }
    }

    /**
     * Loads layout n from pack "/6" or from the cache. b decides whether element objects are
     * built; b3 marks an overlay, which does not become the current screen.
     */
    private static void loadScreen(final int n, final boolean b, final boolean b2, final boolean b3) {
        // A cached layout skips the pack read. With b false the existing element objects are kept
        // as they are.
        if (MenuElement.spriteDataCache[n] != null) {
            if (b) {
                createElements(n, true, b3);
            }
            setCurrentScreen(n, true, b3);
            return;
        }
        GLLib.closePack();
        GLLib.openPack("/6");
        final byte[] bytes = GLLib.readPackEntry(n);
        GLLib.debugTrace();
        // A pack entry is a run of rows. Each row is a length byte followed by that many two-byte
        // values. At most 200 rows fit this scratch table.
        final short[][] rows = new short[200][];
        int count = 0;
        int offset = 0;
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
        // The cache keeps rows that are already shifted. The screen size is applied once per
        // screen, and later loads reuse the adjusted positions.
        MenuElement.spriteDataCache[n] = layout;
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
                // Anchor 0 keeps the 800x480 position. 1 centres vertically, 2 pins to the bottom,
                // 3 centres horizontally, 5 centres horizontally and pins to the bottom, 6 pins to
                // the right, 7 pins right and centres vertically, 8 pins bottom-right. Any other
                // value centres on both axes. Example: on 854x480, dx is 54, so anchor 3 moves x
                // by 27 and anchor 6 by 54.
                switch (anchor) {
                    case 0:
                        break;
                    case 1: {
                        final short y = layout[i][3];
                        // For a negative offset the half is taken as -(-dy >> 1), so it rounds
                        // toward zero like the positive case. With dy = -5, dy >> 1 would give -3,
                        // while this gives -2.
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
        if (b) {
            createElements(n, true, b3);
        }
    }

    /**
     * Moves both cursor elements by the same delta, so their relative offset is kept. When level 1
     * is the last unlocked, element 120 uses 113 and 114 instead.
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
        // Text draws from scrollData, so its box origin moves too.
        if (element2.scrollData != null) {
            element2.scrollData[5] += dx;
            element2.scrollData[6] += dy;
        }
    }

    private static void setFocus(final MenuElement focusElement, final int dragIndex, final int dragParam) {
        MenuElement.dragIndex = dragIndex;
        MenuElement.dragParam = dragParam;
        MenuElement.focusElement = focusElement;
    }

    /**
     * Limits the element to the parent's layout rectangle (columns 2, 3, 6, 7). A clip event
     * entirely outside is cleared and one overlapping is trimmed. A touch area not wholly inside
     * is removed.
     */
    private static void clipElement(final MenuElement menuElement, final MenuElement menuElement2) {
        if (menuElement2 != null) {
            final int[] array = new int[4];
            final int[] array2 = new int[4];
            array2[0] = menuElement2.data[2];
            array2[1] = menuElement2.data[3];
            array2[2] = array2[0] + menuElement2.data[6];
            array2[3] = array2[1] + menuElement2.data[7];
            if (menuElement.hasEvent(4) || menuElement.hasEvent(5)) {
                array[0] = menuElement.eventData[3];
                array[2] = menuElement.eventData[5];
                array[1] = menuElement.eventData[4];
                array[3] = menuElement.eventData[6];
                final int overlap = rectIntersect(array, array2);
                if (overlap == 2) {
                    menuElement.clearEvent();
                }
                else if (overlap == 1) {
                    menuElement.eventData[3] = (array[0] < array2[0]) ? array2[0] : array[0];
                    menuElement.eventData[5] = (array[2] > array2[2]) ? array2[2] : array[2];
                    menuElement.eventData[4] = (array[1] < array2[1]) ? array2[1] : array[1];
                    menuElement.eventData[6] = (array[3] > array2[3]) ? array2[3] : array[3];
                }
            }
            if (menuElement.isTouchable()) {
                array[0] = menuElement.hitBounds[0];
                array[2] = menuElement.hitBounds[2];
                array[1] = menuElement.hitBounds[1];
                array[3] = menuElement.hitBounds[3];
                if (rectIntersect(array, array2) != 0) {
                    menuElement.clearTouchArea();
                }
            }
        }
    }

    /**
     * Moves HUD groups 24 to 28 and 29 to 33 so each group's first element sits at Game.layoutX.
     * b2 slides them in; otherwise they jump and their touch areas are rebuilt. Example: layoutX
     * 40 with element 24 at -200 shifts the group by 240.
     */
    public static void layoutHud(final boolean b, final boolean b2) {
        final int vk = Game.layoutX;
        final int n = vk - getElement(24).posX;
        if (!b2) {
            // Without animation, the parameter stored by the last animated call is restored.
            MenuElement.dragParam = MenuElement.savedDragParam;
        }
        for (int i = 24; i <= 28; ++i) {
            final MenuElement element = getElement(i);
            if (b2) {
                // Slides right at 20 pixels per frame, gaining 4 each frame: x advances by 20, 44,
                // 72 in total until the target.
                element.setScrollEvent(20, 4, element.posX + n);
            }
            else {
                element.posX += n;
                element.applyTouchArea();
                if (element.isSpriteElement() && element.scrollData != null) {
                    element.scrollData[5] += n;
                }
            }
            if (i == 26) {
                element.frameIndex = element.data[8] + Actor.selectedUpgrade;
                element.playAnimation(element.frameIndex, 1);
            }
        }
        final int n4 = vk - getElement(29).posX;
        for (int j = 29; j <= 33; ++j) {
            final MenuElement element2 = getElement(j);
            if (b2) {
                // The second group slides left with the same speeds.
                element2.setScrollEvent(-20, -4, element2.posX + n4);
            }
            else {
                element2.posX += n4;
                element2.applyTouchArea();
                if (element2.isSpriteElement() && element2.scrollData != null) {
                    element2.scrollData[5] += n4;
                }
            }
            if (j == 32) {
                if (!b2) {
                    element2.setFrame(MenuElement.dragParam);
                    getElement(34).visible = true;
                }
                else {
                    element2.setFrame(MenuElement.dragParam);
                    if (isTouchMode()) {
                        final MenuElement element3 = getElement(35);
                        element2.setEventTargets(1, 34, 35);
                        Game.playSound(13);
                        // The overlay fades in from 50 and shows element 36 when done.
                        element3.alpha = 50;
                        element3.setFadeInEvent(10, 3, 100);
                        element3.setEventTargets(1, 36, -1);
                    }
                    else {
                        element2.setEventTargets(1, 34, -1);
                    }
                    MenuElement.savedDragParam = MenuElement.dragParam;
                }
            }
            else if (j == 30 || j == 31) {
                element2.setSpriteTextId(element2.data[8] + MenuElement.dragParam);
                if (b2 && element2.scrollData != null) {
                    element2.setScrollEvent(-20, -4, element2.posX + n4);
                }
                if (!b2 && element2.scrollData != null) {
                    element2.posX += n4;
                    element2.scrollData[5] += n4;
                }
            }
        }
        updateUpgrades(true);
        getElement(23).setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, true);
        getElement(23).clearTouchArea();
    }

    /**
     * Sets and lays out the text. Text taller than the box scrolls vertically when flag 5 is set.
     * Text wider than the box scrolls horizontally when flag 6 is set. Any exception leaves the
     * element with no text and no scrolling.
     */
    private void setSpriteText(final String s) {
        try {
            final int n = 2;
            this.spriteText = s;
            final short[] layoutText = this.sprite.layoutText(s, this.data[9], this.data[10]);
            this.sprite.measure(s);
            final int textWidth = Sprite.getTextWidth();
            final int lineCount = Sprite.getFrameTotal(layoutText);
            // Height is (first line height + gap) x line count. Three lines of 20 with gap 2 give
            // 66, which scrolls in a 60-pixel box.
            final int n3 = (Sprite.getLineHeight(layoutText, 0) + this.sprite.getLineGap()) * lineCount;
            // For language 15 these strings get flag 3, which applyAnchor reads as bottom
            // alignment.
            if ((Game.getString(47).equals(s) || Game.getString(37).equals(s) || Game.getString(49).equals(s) || Game.getString(5).equals(s) || Game.getString(6).equals(s) || Game.getString(6).equals(s) || Game.getString(44).equals(s) || Game.getString(102).equals(s)) && Game.language == 15) {
                this.setFlag(3);
            }
            if (Game.getString(165).equals(s)) {
                if (Game.language == 15) {
                    this.clearFlag(6);
                    this.setFlag(5);
                }
                else {
                    this.clearFlag(5);
                    this.setFlag(6);
                }
            }
            if (n3 > this.data[10] && this.hasFlag(5)) {
                this.initScrollData(1);
                // Vertical scrolling switches from bottom (bit 3) to top (bit 1) alignment.
                this.clearFlag(3);
                this.setFlag(1);
                this.spriteFrame = this.applyAnchor(this.flags);
                this.scrollData[5] = this.data[2];
                this.scrollData[6] = this.data[3];
                this.scrollData[7] = this.data[9];
                this.scrollData[8] = n3;
            }
            else if (textWidth > this.data[9] && this.hasFlag(6)) {
                this.initScrollData(1);
                // Horizontal scrolling aligns right (bit 4) for language 17 and left (bit 2)
                // otherwise, matching the scroll direction in updateElement.
                this.clearFlag((Game.language == 17) ? 2 : 4);
                this.setFlag((Game.language == 17) ? 4 : n);
                this.spriteFrame = this.applyAnchor(this.flags);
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
     * Maps flag bits to MIDP Graphics anchors and places the element in its box (position columns
     * 2, 3, size 9, 10). Bit 1 means top, bit 3 bottom, otherwise vertical centre. Bit 2 means
     * left, bit 4 right, otherwise horizontal centre. Example: box x 100 with width 200 and no
     * horizontal bit gives posX 200.
     */
    private int applyAnchor(final long n) {
        int n2 = 0;
        if ((0x2L & n) != 0x0L) {
            n2 = 16;
        }
        else if ((0x8L & n) != 0x0L) {
            n2 = 32;
        }
        else {
            n2 = 2;
        }
        if ((0x4L & n) != 0x0L) {
            n2 |= 0x4;
        }
        else if ((0x10L & n) != 0x0L) {
            n2 |= 0x8;
        }
        else {
            n2 |= 0x1;
        }
        if ((n2 & 0x4) != 0x0) {
            this.posX = this.data[2];
        }
        if ((n2 & 0x1) != 0x0) {
            this.posX = this.data[2] + (this.data[9] >> 1);
        }
        if ((n2 & 0x8) != 0x0) {
            this.posX = this.data[2] + this.data[9];
        }
        if ((n2 & 0x10) != 0x0) {
            this.posY = this.data[3];
        }
        if ((n2 & 0x2) != 0x0) {
            this.posY = this.data[3] + (this.data[10] >> 1);
        }
        if ((n2 & 0x20) != 0x0) {
            this.posY = this.data[3] + this.data[10];
        }
        return n2;
    }

    /**
     * Alpha ramp. Alpha changes by the step in slot 4, which starts at n and changes by n2 each
     * frame, until it reaches n3. It then heads to n4 with the step reversed and completes there.
     * b removes the touch area until the ramp completes.
     */
    private void setDefaultEvent(final int n, final int n2, final int n3, final int n4, final boolean b) {
        this.eventType[0] = 1;
        (this.eventData = new int[8])[3] = n;
        this.eventData[4] = n;
        this.eventData[5] = n2;
        this.eventData[6] = n3;
        this.eventData[7] = n4;
        if (b) {
            this.clearTouchArea();
        }
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Press feedback. Always raises alpha to 110 once (101, 103, 106, 110) and keeps the touch
     * area.
     */
    private void resetEvent(final int n, final int n2, final int n3, final boolean b) {
        this.setDefaultEvent(1, 1, 110, 110, false);
    }

    /**
     * Pushes screen 19 with fixed button indices 17 and 14; its animation frame depends on the
     * current level id.
     */
    public static void showAlert(final int n, final int n2, final String s, final int n3, final int n4) {
        MenuElement.menuActive = true;
        ++MenuElement.stackDepth;
        MenuElement.menuStack[MenuElement.stackDepth][1] = -1;
        MenuElement.menuStack[MenuElement.stackDepth][0] = 19;
        MenuElement.menuStack[MenuElement.stackDepth][2] = -1;
        MenuElement.menuStack[MenuElement.stackDepth][3] = 17;
        MenuElement.menuStack[MenuElement.stackDepth][4] = 14;
        if (s != null) {
            MenuElement.menuStackTitles[MenuElement.stackDepth] = s;
        }
        loadScreen(19, true, true, true);
        final MenuElement background = MenuElement.elements[19][0];
        final MenuElement element = MenuElement.elements[19][2];
        element.visible = true;
        element.frameIndex = Actor.getLevelId() - 64 + element.data[8] - 1;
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
        if (MenuElement.menuStackTitles[MenuElement.stackDepth] != null) {
            MenuElement.elements[19][4].setSpriteText(MenuElement.menuStackTitles[MenuElement.stackDepth]);
        }
        background.setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Only a built, non-overlay screen becomes current. Overlays (screens 6, 15, 16, 19) pass b2 =
     * true, so getElement keeps addressing the screen underneath. Overlay elements are reached
     * through elements[n][i] instead.
     */
    private static void setCurrentScreen(final int currentScreen, final boolean b, final boolean b2) {
        if (b && !b2) {
            MenuElement.currentScreen = currentScreen;
        }
    }

    private static short[][] getSpriteData(final int n) {
        return (spriteDataCache[n] == null) ? null : ((short[][])spriteDataCache[n]);
    }

    /**
     * The screen must be loaded.
     */
    private static void unloadScreen(final int n) {
        for (int i = 0; i < MenuElement.elements[n].length; ++i) {
            MenuElement.elements[n][i] = null;
        }
        MenuElement.elements[n] = null;
    }

    private static boolean isScreenLoaded(final int n) {
        return n != -1 && MenuElement.elements != null && MenuElement.elements[n] != null;
    }

    /**
     * Touch indices 0 to 49 and 101 upward get a touch area; 50 to 100 and negatives do not.
     */
    private static boolean isValidKey(final int n) {
        return (n >= 0 && n <= 49) || n >= 101;
    }

    /**
     * While a menu is on the stack, only the screen at the top of the stack is updated. The screen
     * beneath stays frozen but is still drawn.
     */
    private static void updateScreen(final int n) {
        if (isScreenLoaded(n)) {
            if (!MenuElement.menuActive || n == MenuElement.menuStack[MenuElement.stackDepth][0]) {
                for (int i = 0; i < MenuElement.elements[n].length; ++i) {
                    if (MenuElement.elements[n][i] != null) {
                        MenuElement.elements[n][i].updateElement();
                    }
                }
            }
        }
    }

    private void initScrollData(final int n) {
        this.scrollData = new int[10];
        this.scrollData[3] = 0;
        this.scrollData[4] = 1;
        this.scrollData[9] = 1;
        this.setEventTargets(-1, -1, -1);
    }

    private boolean hasEvent(final int n) {
        return this.eventType != null && this.eventType[0] == n;
    }

    private void setFrame(final int n) {
        if (this.elementType == 115 || this.elementType == 116) {
            this.data[15] = (short)n;
            return;
        }
        GLLib.debugTrace();
    }

    /**
     * Searches the current screen and returns null when no element has id n.
     */
    private static MenuElement getElementById(final int n) {
        for (int i = 0; i < MenuElement.elements[MenuElement.currentScreen].length; ++i) {
            if (MenuElement.elements[MenuElement.currentScreen][i].elementId == n) {
                return MenuElement.elements[MenuElement.currentScreen][i];
            }
        }
        return null;
    }

    /**
     * Indexes the current screen only, never an overlay.
     */
    public static MenuElement getElement(final int n) {
        new StringBuffer("s_gui_element[").append(MenuElement.currentScreen).append("] is null");
        GLLib.debugTrace();
        new StringBuffer("s_gui_element[").append(MenuElement.currentScreen).append("][").append(n).append("]  is null");
        GLLib.debugTrace();
        return MenuElement.elements[MenuElement.currentScreen][n];
    }

    /**
     * Flags come from a short, so the layout can set only bits 0 to 15.
     */
    private boolean hasFlag(final int n) {
        return (this.flags & (long)(1 << n)) != 0x0L;
    }

    private void setFlag(final int n) {
        this.flags |= (long)(1 << n);
    }

    private void setOpacity(final int alpha) {
        this.alpha = alpha;
    }

    /** Returns 0 if the first rectangle lies inside the second, 1 if they overlap, 2 if they are apart. */
    private static int rectIntersect(final int[] array, final int[] array2) {
        int n = 0;
        // Touching edges count as apart: a right edge equal to the other's left edge gives 2.
        if (array[0] >= array2[2] || array[2] <= array2[0] || array[3] <= array2[1] || array[1] >= array2[3]) {
            n = 2;
        }
        else if (array[0] < array2[0] || array[2] > array2[2] || array[3] > array2[3] || array[1] < array2[1]) {
            n = 1;
        }
        return n;
    }

    /**
     * Pushes screen 15, the language list, with fixed title string 7 and button indices 110 and
     * 101.
     */
    public static void showLoading(final int n, final int n2, final String s, final int n3, final int n4) {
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
        updateLevelList(-1);
        MenuElement.elements[15][14].data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][4];
        MenuElement.elements[15][14].applyTouchArea();
    }

    private void resetOpacity() {
        this.alpha = 100;
    }

    private void restartAnimation() {
        if (this.animator != null) {
            this.playAnimation(this.frameIndex, (this.hasFlag(4) ? -1 : 1));
        }
    }

    /**
     * Returns a zero rectangle for types without sprite frames and for animations not yet started.
     */
    private int[] getBounds() {
        final int[] array = new int[4];
        if (this.elementType == 116 || this.elementType == 114) {
            if (this.animator != null) {
                final Sprite animation = this.animator.getAnimation();
                animation.getFrameRect(array, animation.getFrameModuleAt(this.animator.getSequence(), 0), this.posX, this.posY, 0);
            }
        }
        else if (this.elementType == 115 || this.elementType == 113) {
            this.sprite.getFrameRect(array, this.frameOffset, this.posX, this.posY, 0);
        }
        return array;
    }

    /**
     * Ends the clip started in draw for the first scrolled element. It runs even when this element
     * is hidden.
     */
    private void clipScrollArea() {
        if (MenuElement.scrollElement != null && this.elementId == MenuElement.scrollElement.data[10]) {
            GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    /**
     * Builds screen 6 from the top stack row, with frame 0 on the background for button index 106
     * or 31.
     */
    private static void pushMenu() {
        loadScreen(6, true, true, true);
        final MenuElement element = MenuElement.elements[6][0];
        if (MenuElement.menuStack[MenuElement.stackDepth][3] == 106 || MenuElement.menuStack[MenuElement.stackDepth][3] == 31) {
            element.frameOffset = 0;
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
        if (MenuElement.menuStackTitles[MenuElement.stackDepth] != null) {
            MenuElement.elements[6][6].setSpriteText(MenuElement.menuStackTitles[MenuElement.stackDepth]);
        }
        element.setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
    }

    /**
     * Removes the top row. If rows remain, the new top is rebuilt as screen 6.
     */
    public static void popMenu() {
        if (MenuElement.menuActive) {
            MenuElement.menuStack[MenuElement.stackDepth][0] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][2] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][3] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][4] = -1;
            MenuElement.menuStack[MenuElement.stackDepth][5] = -1;
            MenuElement.menuStackTitles[MenuElement.stackDepth] = null;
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
            updateScreen(MenuElement.menuStack[MenuElement.stackDepth][0]);
        }
    }

    private static void drawCurrentScreen() {
        if (MenuElement.menuActive) {
            drawScreen(MenuElement.menuStack[MenuElement.stackDepth][0]);
        }
    }

    private static void setupSaveSlots() {
        if (Game.statusText != null && !Game.statusText.equals("")) {
            MenuElement.elements[21][1].setSpriteText(Game.statusText);
            getElement(1).visible = false;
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

    private static void openMenuForState() {
        int n = -1;
        if (Game.currentState == 10) {
            n = 24;
        }
        else if (Game.currentState == 7) {
            n = 26;
        }
        if (n != -1) {
            setFocus(null, n, -1);
        }
    }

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

    public static void hideOverlay() {
        final MenuElement element = getElement(35);
        final MenuElement element2 = getElement(36);
        element.visible = false;
        element2.visible = false;
    }

    private static void updateMenuButtons() {
        final MenuElement element = getElement(35);
        final MenuElement element2 = getElement(32);
        if (!element.visible) {
            element2.applyTouchArea();
            return;
        }
        element2.clearTouchArea();
    }

    /**
     * The tutorial is active on level 1 until bit 1 of tutorialFlags is set. Calling this updates
     * touchMode and, outside the tutorial, resets subState to -1.
     */
    private static boolean isTouchMode() {
        if (Game.unlockedLevel == 1 && (SaveState.tutorialFlags & 0x2) == 0x0) {
            MenuElement.touchMode = true;
            return true;
        }
        MenuElement.touchMode = false;
        MenuElement.subState = -1;
        return false;
    }

    /**
     * Restores the touch areas that showStage removed.
     */
    public static void resetLevelSelect() {
        hideLevelSlots();
        for (int i = 10; i <= 111; ++i) {
            getElement(i).applyTouchArea();
        }
        MenuElement.subState = -1;
    }

    private static void hideLevelSlots() {
        for (int i = 112; i < 156; ++i) {
            getElement(i).visible = false;
        }
    }

    public static int findSelectedSlot() {
        for (int i = 0; i < 3; ++i) {
            if (getElement(MenuElement.slotStartIds[i] + 2).visible) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the three-element highlight for the focused item. Item 17 in category 0 is row (17 -
     * 12) / 5 = 1, so highlight 37 + 3 = 40 fades in and reveals 41 and 42. In the tutorial the
     * base is 130 and rows count from item 115.
     */
    public static void highlightSlot() {
        if (MenuElement.subState != 5) {
            final int selectedSlot = findSelectedSlot();
            hideSlotRow(selectedSlot);
            final int n = MenuElement.slotStartIds[selectedSlot];
            int n4 = MenuElement.slotEndIds[selectedSlot];
            int n3 = (MenuElement.focusElement.elementIndex - (n + 2)) / 5;
            if (isTouchMode() && MenuElement.subState != -1) {
                n4 = MenuElement.layoutIdsB[selectedSlot];
                n3 = (MenuElement.focusElement.elementIndex - 115) / 5;
                getElement(141).visible = false;
            }
            final int index = n4 + n3 * 3;
            final MenuElement element = getElement(index);
            MenuElement.hitRect = element.getBounds();
            element.visible = true;
            element.alpha = 50;
            element.setFadeInEvent(10, 3, 100);
            element.setEventTargets(1, index + 1, index + 2);
        }
    }

    /**
     * Energy fills from the bottom: 40 of 100 on an 80-pixel bar gives 32 pixels. Full energy
     * switches the HUD to code 9, otherwise code 10.
     */
    private static void updateHudBars() {
        final boolean jJ = Actor.hasEnergyBar();
        if (Game.language == 17) {
            getElement(14).visible = false;
            getElement(15).visible = false;
            getElement(16).visible = true;
            getElement(17).visible = true;
        }
        if (jJ) {
            final int ji = Actor.getMaxEnergy();
            final int zw = Actor.energy;
            final MenuElement element = getElement(21);
            element.visible = true;
            final int[] bounds = element.getBounds();
            final int n = (bounds[3] - bounds[1]) * zw / ji;
            element.setRectEvent(bounds[0], bounds[3] - n, bounds[2], bounds[3]);
            if (zw >= ji) {
                updateHud(9, -1);
            }
            else {
                updateHud(10, -1);
            }
        }
    }

    public static void clearStars() {
        for (int i = 0; i < 40; ++i) {
            if (i != 0) {
                MenuElement.elements[5][i].visible = false;
            }
        }
    }

    /**
     * Applies the drag delta stored in the container's eventType[4]. It is clamped so the
     * content's top stays at or above the parent's top and its bottom at or below the parent's
     * bottom. Example: parent 100 to 400, content top 90, delta +20 becomes +10.
     */
    public static void scrollLevelMap() {
        int n = MenuElement.scrollElement.eventType[4];
        final int posY = MenuElement.scrollParent.posY;
        final int n2 = MenuElement.scrollParent.data[7] + posY;
        if (n > 0) {
            if (MenuElement.scrollElement.posY + n > posY) {
                n = posY - MenuElement.scrollElement.posY;
            }
        }
        else if (n < 0 && MenuElement.scrollElement.posY + MenuElement.scrollElement.data[7] + n < n2) {
            n = n2 - MenuElement.scrollElement.posY - MenuElement.scrollElement.data[7];
        }
        final short first = MenuElement.scrollElement.data[1];
        final short last = MenuElement.scrollElement.data[2];
        if (n != 0) {
            MenuElement clip = null;
            if (MenuElement.scrollParent != null) {
                clip = MenuElement.scrollParent;
            }
            // Rect and move events, touch areas and marquee boxes hold absolute coordinates, so
            // they shift together with the element.
            for (int i = first; i <= last; ++i) {
                final MenuElement element = getElement(i);
                element.setPosition(element.posX, element.posY + n);
                if (element != MenuElement.scrollElement) {
                    if (element.hasEvent(4) || element.hasEvent(5)) {
                        element.eventData[4] += n;
                        element.eventData[6] += n;
                    }
                    if ((element.elementType == 116 || element.elementType == 115) && !element.hasFlag(9)) {
                        element.applyTouchArea();
                    }
                    clipElement(element, clip);
                    if (element.scrollData != null) {
                        element.scrollData[6] += n;
                    }
                }
            }
        }
        layoutSliders();
        final MenuElement element2 = getElement(45);
        final MenuElement element3 = getElement(46);
        final int[] bounds = element2.getBounds();
        final int[] bounds2 = element3.getBounds();
        // Thumb travel is track height minus thumb height, and position = travel x scrolled /
        // overflow. Travel 200 with 100 scrolled of a 400 overflow puts the thumb 50 below its
        // layout y.
        final int n8 = bounds[3] - bounds[1] - (bounds2[3] - bounds2[1]);
        final int n9 = MenuElement.scrollElement.data[7] - MenuElement.scrollParent.data[7];
        element3.posY = n8 * (MenuElement.scrollElement.data[3] - MenuElement.scrollElement.posY) / n9 + element3.data[3];
    }

    public static void refreshMenuLayout() {
        layoutSliders();
        updateTopBar();
        updateIndicator();
        final String bS = Game.getSaveInfo();
        if (bS == null || (bS != null && bS.equals("0"))) {
            getElement(34).visible = false;
            getElement(35).visible = false;
        }
    }

    public static void updateIndicator() {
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

    /**
     * Volume 0 to 100 becomes a fill width: 50 on a 200-pixel bar gives 100 pixels and puts the
     * knob at left + 100. With sound disabled, both bars are empty. Screen 3 holds the same
     * controls at other indices.
     */
    public static void layoutSliders() {
        int n = 0;
        int n2 = Game.screenHeight;
        if (MenuElement.scrollParent != null) {
            n = MenuElement.scrollParent.posY;
            n2 = MenuElement.scrollParent.data[7] + n;
        }
        final boolean oe = Game.soundOn;
        int vb = Game.musicVolume;
        int vc = Game.soundVolume;
        if (!oe) {
            vb = 0;
            vc = 0;
        }
        int n3 = 4;
        int n4 = 6;
        int n5 = 5;
        int n6 = 9;
        int n7 = 10;
        int n8 = 11;
        int n9 = 14;
        int n10 = 15;
        int n11 = 16;
        if (MenuElement.currentScreen == 3) {
            n3 = 17;
            n4 = 19;
            n5 = 18;
            n6 = 21;
            n7 = 22;
            n8 = 23;
            n9 = 25;
            n10 = 26;
            n11 = 27;
        }
        final MenuElement element = getElement(n3);
        element.visible = true;
        element.applyTouchArea();
        clipElement(element, MenuElement.scrollParent);
        final MenuElement element2 = getElement(n6);
        final MenuElement element3 = getElement(n9);
        if (oe) {
            element.setFrameBase(38);
            getElement(n4).visible = true;
            getElement(n5).visible = false;
            element2.applyTouchArea();
            clipElement(element2, MenuElement.scrollParent);
            element3.applyTouchArea();
            clipElement(element3, MenuElement.scrollParent);
        }
        else {
            element.setFrameBase(37);
            getElement(n4).visible = false;
            getElement(n5).visible = true;
            element2.clearTouchArea();
            element3.clearTouchArea();
        }
        final int[] bounds = element2.getBounds();
        final MenuElement element4 = getElement(n7);
        if (vb > 0) {
            final int n12 = vb * (bounds[2] - bounds[0]) / 100;
            element4.visible = true;
            element4.setRectEvent(bounds[0], n, bounds[0] + n12, n2);
            clipElement(element4, MenuElement.scrollParent);
            getElement(n8).posX = n12 + bounds[0];
        }
        else {
            element4.visible = false;
            getElement(n8).posX = bounds[0];
        }
        final int[] bounds2 = element3.getBounds();
        final MenuElement element5 = getElement(n10);
        if (vc > 0) {
            final int n13 = vc * (bounds2[2] - bounds2[0]) / 100;
            element5.visible = true;
            element5.setRectEvent(bounds2[0], n, bounds2[0] + n13, n2);
            clipElement(element5, MenuElement.scrollParent);
            getElement(n11).posX = bounds2[0] + n13;
        }
        else {
            element5.visible = false;
            getElement(n11).posX = bounds2[0];
        }
    }

    private void clearFlag(final int n) {
        this.flags &= (long)(~(1 << n));
    }

    private static int findElementIndex(final int n) {
        for (int i = 0; i < MenuElement.elements[MenuElement.currentScreen].length; ++i) {
            if (MenuElement.elements[MenuElement.currentScreen][i].elementId == n) {
                return MenuElement.elements[MenuElement.currentScreen][i].elementIndex;
            }
        }
        return -1;
    }

    private static void drawScreen(final int n) {
        if (isScreenLoaded(n) && MenuElement.elements[n] != null) {
            GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            for (int i = 0; i < MenuElement.elements[n].length; ++i) {
                MenuElement.elements[n][i].draw();
            }
        }
    }

    private void setPosX(final int posX) {
        this.posX = posX;
    }

    private void setFrameBase(final int n) {
        if (this.elementType == 115 || this.elementType == 113) {
            this.data[8] = (short)n;
        }
    }

    private void setFrameOffset(final int frameOffset) {
        this.frameOffset = frameOffset;
    }

    private void setSpriteTextId(final int n) {
        if (n != -1) {
            this.setSpriteText(Game.getString(n));
        }
    }

    public static void showLevelIntro(final int n) {
        showMenuScreen(n, 101);
    }

    public static void setMenuCode(final int n) {
        MenuElement.elements[6][1].data[15] = (short)n;
    }

    /**
     * n >= 0 switches to language n and re-lays out every text element from its layout row.
     * Elements inside the scroll range get the current scroll offset back, because layout rows
     * hold unscrolled positions. n < 0 sets up the language list on screen 15.
     */
    public static void updateLevelList(final int n) {
        int n2 = 0;
        if (n >= 0) {
            if (Game.selectLanguage(Game.languages[n])) {
                final int n3 = MenuElement.scrollElement.posY - MenuElement.scrollElement.data[3];
                for (int i = 0; i < MenuElement.elements[MenuElement.currentScreen].length; ++i) {
                    final MenuElement e = MenuElement.elements[MenuElement.currentScreen][i];
                    if (e.elementType == 112) {
                        int n4 = 0;
                        if (MenuElement.scrollElement != null && MenuElement.scrollElement.data[9] != -1 && MenuElement.scrollElement.data[10] != -1) {
                            final int firstIndex = findElementIndex(MenuElement.scrollElement.data[9]);
                            final int lastIndex = findElementIndex(MenuElement.scrollElement.data[10]);
                            if (i >= firstIndex && i <= lastIndex) {
                                n4 = n3;
                            }
                        }
                        e.loadSpriteSheet();
                        e.scrollData = null;
                        e.flags = e.data[4];
                        e.setPosition(e.data[2], e.data[3]);
                        e.setSpriteTextId(MenuElement.elements[MenuElement.currentScreen][i].data[8]);
                        e.spriteFrame = e.applyAnchor(e.flags);
                        if (e.scrollData != null) {
                            e.scrollData[6] += n4;
                        }
                        e.posY = n4 + e.posY;
                    }
                }
            }
        }
        else {
            final MenuElement element = MenuElement.elements[15][0];
            // With no language picked yet, the title and button are hidden and the background uses
            // another fill colour.
            if (Game.getLanguageIndex(Game.language) == -1) {
                MenuElement.elements[15][1].visible = false;
                MenuElement.elements[15][14].visible = false;
                element.setFadeEvent(-2130706433, 0, 0, Game.screenWidth, Game.screenHeight, false);
            }
            else {
                MenuElement.elements[15][1].visible = true;
                MenuElement.elements[15][14].visible = true;
                element.setFadeEvent(Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight, false);
            }
            while (n2 < Game.languages.length) {
                final MenuElement element2 = MenuElement.elements[15][n2 + 2];
                element2.data[14] = (short)MenuElement.menuStack[MenuElement.stackDepth][3];
                element2.applyTouchArea();
                // The current language, or one just released on, shows frames two further on.
                if (n2 == Game.getLanguageIndex(Game.language) || element2.touchState == 3) {
                    element2.data[8] += 2;
                    element2.frameOffset = element2.data[8];
                }
                else {
                    element2.frameOffset = element2.data[8];
                }
                ++n2;
            }
        }
    }

    public static boolean isLevelOpen(final int n) {
        return MenuElement.menuActive && MenuElement.menuStack[MenuElement.stackDepth][2] == 31;
    }

    /**
     * Restarts the 64-frame timer even while a message is shown, replacing it.
     */
    public static void showMessage(final int messageId) {
        if (!MenuElement.messageVisible) {
            MenuElement.messageVisible = true;
        }
        MenuElement.messageId = messageId;
        MenuElement.messageTimer = 64;
        if (MenuElement.messageFont == null) {
            MenuElement.messageFont = Font.getFont(0, 0, 16);
        }
    }

    private static String localizedText(final int n) {
        return Game.getString(n);
    }

    /**
     * Builds the touch area from the current position, so rebuild it after every move. For 115/116
     * with a valid touch index: when sprite.countPaletteMatches(module, 0) returns 4, the area is
     * a four-point polygon; otherwise it is a rectangle from columns 10 to 13 (offset, then size).
     * Type 117 gets an empty rectangle.
     */
    private void applyTouchArea() {
        boolean b = false;
        if ((this.elementType == 115 && isValidKey(this.data[14])) || (this.elementType == 116 && isValidKey(this.data[14]))) {
            if (this.sprite != null) {
                int frameModuleAt = this.data[8];
                if (this.elementType == 116) {
                    frameModuleAt = this.sprite.getFrameModuleAt(this.data[8], 0);
                }
                if (frameModuleAt >= 0) {
                    if (this.sprite.countPaletteMatches(frameModuleAt, 0) == 4) {
                        b = true;
                        this.hitPolygon = new int[8];
                        this.sprite.collectSegments(frameModuleAt, 0, this.hitPolygon);
                        int frameXAt = 0;
                        int frameYAt = 0;
                        if (this.elementType == 116) {
                            frameXAt = this.sprite.getAFrameOffsetX(this.data[8], 0);
                            frameYAt = this.sprite.getAFrameOffsetY(this.data[8], 0);
                        }
                        // Even slots are x and odd slots y; animations also add the frame's own
                        // offset.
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
            if (!b) {
                this.hitBounds = new int[4];
                this.hitBounds[0] = this.posX + this.data[10];
                this.hitBounds[1] = this.posY + this.data[11];
                this.hitBounds[2] = this.hitBounds[0] + this.data[12];
                this.hitBounds[3] = this.hitBounds[1] + this.data[13];
            }
        }
        else if (this.elementType == 117) {
            this.hitBounds = new int[4];
        }
        if (this.hitBounds != null) {
            Actor.clampToScreen(this.hitBounds);
        }
    }

    /** The touch area as updateElement takes it: hitBounds, or else the frame's outline. */
    int[] getTouchArea() {
        return this.hitBounds != null ? this.hitBounds : this.hitPolygon;
    }

    private void clearTouchArea() {
        this.hitBounds = null;
        this.hitPolygon = null;
    }

    /**
     * Expands category i and collapses the others. -1 hides the tutorial slots and opens the
     * category of the selected upgrade.
     */
    public static void buildLevelGrid(int i) {
        if (i == -1) {
            hideLevelSlots();
            i = Actor.upgrades[Actor.selectedUpgrade][1];
        }
        getElement(8).visible = false;
        getElement(9).visible = false;
        final MenuElement element = getElement(4);
        ((Game.language == 17) ? getElement(7) : element).setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.coins)));
        for (int j = 0; j < 3; ++j) {
            for (int k = MenuElement.slotStartIds[j] + 2; k < MenuElement.slotEndIds[j]; ++k) {
                getElement(k).visible = false;
            }
            hideSlotRow(j);
            final int n = MenuElement.layoutCountA[j];
            final int n2 = MenuElement.slotStartIds[j];
            final int n3 = n2 + 2;
            if (j != i) {
                final MenuElement element2 = getElement(n2);
                element2.frameIndex = element2.data[8];
                element2.playAnimation(element2.frameIndex, 1);
                getElement(n2 + 1).visible = false;
                for (int l = 0; l < n; ++l) {
                    for (int n4 = 0; n4 < 5; ++n4) {
                        getElement(l * 5 + n3 + n4).visible = false;
                    }
                }
            }
            else {
                final MenuElement element3 = getElement(n2);
                element3.frameIndex = element3.data[8] + 1;
                element3.playAnimation(element3.frameIndex, 1);
                final MenuElement element4 = getElement(n2 + 1);
                element4.visible = true;
                // Header frame is 1 or 2 (3 or 4 for category 1), set by the state of upgrade 7, 8
                // or 9. Category 1 also reflects upgrades 5 and 6.
                if (j >= 0 && j <= 2) {
                    final int[] array = { 7, 8, 9 };
                    int n5;
                    if (Actor.hasUpgradeState(array[j], 1)) {
                        n5 = ((j == 1) ? 3 : 1);
                    }
                    else if (Actor.isUpgradeOwned(array[j])) {
                        n5 = ((j == 1) ? 4 : 2);
                    }
                    else if (j == 1) {
                        if (Actor.isUpgradeOwned(5)) {
                            n5 = 1;
                        }
                        else if (Actor.isUpgradeOwned(6)) {
                            n5 = 2;
                        }
                        else {
                            n5 = 0;
                        }
                    }
                    else {
                        n5 = 0;
                    }
                    element4.frameIndex = n5 + element4.data[8];
                    element4.playAnimation(element4.frameIndex, 1);
                }
                else {
                    GLLib.debugTrace();
                }
                // Each item uses five elements: the item, markers at +1, +2 and +4, and its count
                // text at +3.
                for (int n6 = 0; n6 < n; ++n6) {
                    final int n7 = n6 * 5 + n3;
                    final MenuElement element5 = getElement(n7);
                    element5.visible = true;
                    final int touchId = element5.getTouchId();
                    if (Actor.isUpgradeLocked(touchId)) {
                        element5.setFlag(8);
                    }
                    else {
                        element5.clearFlag(8);
                    }
                    if (Actor.hasUpgradeState(touchId, 0)) {
                        element5.setFlag(8);
                    }
                    else if (Actor.hasUpgradeState(touchId, 1)) {
                        element5.setFlag(8);
                        getElement(n7 + 1).visible = true;
                        getElement(n7 + 2).visible = true;
                        getElement(n7 + 4).visible = true;
                        final MenuElement element6 = getElement(n7 + 3);
                        element6.visible = true;
                        element6.setSpriteText(Game.formatNumber(Actor.upgrades[touchId][0]));
                    }
                    else if (Actor.selectedUpgrade == touchId) {
                        // Tutorial step 4 also moves the cursor to element 120 and advances the
                        // tutorial.
                        if (Game.unlockedLevel == 1 && MenuElement.subState == 4 && touchId == 1) {
                            final MenuElement element7 = getElement(120);
                            element7.frameIndex = Actor.selectedUpgrade + 24;
                            element7.playAnimation(element7.frameIndex, 1);
                            moveCursorTo(element7);
                            if (MenuElement.subState == 4) {
                                showStage(MenuElement.subState);
                            }
                        }
                        element5.frameIndex = Actor.selectedUpgrade + 24;
                        element5.playAnimation(element5.frameIndex, 1);
                        moveCursorTo(element5);
                    }
                    else {
                        element5.frameIndex = element5.data[8] + 1;
                        element5.playAnimation(element5.frameIndex, 1);
                    }
                }
            }
        }
    }

    /**
     * Tutorial step n: each step sets subState to n + 1, except step 5, which leaves it. Touch on
     * grid elements 10 to 86 is removed.
     */
    public static void showStage(final int n) {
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
        if (n == 0) {
            element3.visible = true;
            element3.setFlag(8);
            element4.visible = true;
            element11.visible = true;
            element11.playAnimation(element11.frameIndex, -1);
            MenuElement.subState = 1;
        }
        if (n == 1) {
            element4.visible = false;
            getElement(142).visible = true;
            MenuElement.subState = 2;
        }
        if (n == 2) {
            for (int j = 0; j < 5; ++j) {
                getElement(j + 120).visible = true;
            }
            getElement(142).visible = false;
            getElement(123).setSpriteText(Game.formatNumber(Actor.upgrades[element3.data[15]][0]));
            element2.visible = true;
            element7.visible = true;
            element7.playAnimation(element7.frameIndex, -1);
            MenuElement.subState = 3;
        }
        if (n == 3) {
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
            MenuElement.subState = 4;
        }
        if (n == 4) {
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
            MenuElement.subState = 5;
        }
        if (n == 5) {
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
     * An element can be touched only if it has a touch area, is visible and does not have flag 9.
     */
    private boolean isTouchable() {
        return (this.hitBounds != null || this.hitPolygon != null) && this.visible && !this.hasFlag(9);
    }

    /**
     * Hides category n's highlights, plus the tutorial highlights when level 1 is the last
     * unlocked, and forgets hitRect.
     */
    public static void hideSlotRow(final int n) {
        if (Game.unlockedLevel == 1 && n == 0) {
            for (int i = 0; i < MenuElement.layoutCountB[n]; ++i) {
                for (int j = 0; j < 3; ++j) {
                    getElement(MenuElement.layoutIdsB[n] + i * 3 + j).visible = false;
                }
            }
        }
        for (int k = 0; k < MenuElement.layoutCountA[n]; ++k) {
            for (int l = 0; l < 3; ++l) {
                getElement(MenuElement.slotEndIds[n] + k * 3 + l).visible = false;
            }
        }
        MenuElement.hitRect = null;
    }

    private boolean isSpriteElement() {
        return this.elementType == 112;
    }

    /**
     * Runs for visible elements once per update in this order: touch handling, the running event,
     * text count-up and marquee, then the animator.
     */
    private void updateElement() {
        if (!this.visible) {
            return;
        }
        if (this.hitBounds != null || this.hitPolygon != null) {
            final int touchIndex = this.getTouchIndex();
            final int touchId = this.getTouchId();
            int[] array;
            if (this.hitBounds != null) {
                array = this.hitBounds;
            }
            else {
                array = this.hitPolygon;
            }
            // Whether touch event kinds 2 and 6 are queued drives the held and released branches
            // below.
            int n;
            if (Game.findTouchEvent(0, 2) != -1) {
                n = 1;
            }
            else {
                n = 0;
            }
            int n2;
            if (Game.findTouchEvent(0, 6) != -1) {
                n2 = 1;
            }
            else {
                n2 = 0;
            }
            boolean b = Game.isPressedIn(array);
            boolean b2 = Game.isHeldIn(array);
            boolean b3 = Game.isReleasedIn(array, false);
            // For the focused element, the layout rectangles of the elements named by ids in
            // columns 12 and 13 count as hits too.
            if (MenuElement.focusElement == this) {
                if (MenuElement.focusElement.data[12] != -1) {
                    final MenuElement elementById = getElementById(MenuElement.focusElement.data[12]);
                    final int[] array2 = new int[4];
                    array2[0] = elementById.data[2];
                    array2[1] = elementById.data[3];
                    array2[2] = elementById.data[2] + elementById.data[6];
                    array2[3] = elementById.data[3] + elementById.data[7];
                    b = Game.isPressedIn(array2);
                    b2 = Game.isHeldIn(array2);
                    b3 = Game.isReleasedIn(array2, false);
                }
                if (!b && !b2 && !b3 && MenuElement.focusElement.data[13] != -1) {
                    final MenuElement elementById2 = getElementById(MenuElement.focusElement.data[13]);
                    final int[] array4 = new int[4];
                    array4[0] = elementById2.data[2];
                    array4[1] = elementById2.data[3];
                    array4[2] = elementById2.data[2] + elementById2.data[6];
                    array4[3] = elementById2.data[3] + elementById2.data[7];
                    b = Game.isPressedIn(array4);
                    b2 = Game.isHeldIn(array4);
                    b3 = Game.isReleasedIn(array4, false);
                }
                if ((b || b2 || b3) && MenuElement.dragIndex == -1) {
                    // While a highlight is shown, a release inside it clears this element's event
                    // instead of giving it focus. Touch index 20 is exempt.
                    if (MenuElement.hitRect != null && Game.isReleasedIn(MenuElement.hitRect, false) && touchIndex != 20) {
                        this.clearEvent();
                    }
                    else {
                        setFocus(this, touchIndex, touchId);
                    }
                    // The focus element's eventType needs five slots for the drag delta, and only
                    // type 117 allocates five.
                    if (!b2) {
                        MenuElement.focusElement.eventType[4] = 0;
                    }
                    else {
                        MenuElement.focusElement.eventType[4] = (short)(GLLib.getPointerY() - GLLib.getPrevPointerY());
                    }
                }
            }
            else if (b || b2 || b3) {
                // A press only counts when the pointer is also held inside.
                if (b && !b2) {
                    b = false;
                }
                // touchState: 0 idle, 1 pressed, 2 held, 3 released inside, 4 latched by flag 7.
                // Flag 5 takes focus on press and flag 6 on hold.
                if (this.touchState == 0 && b) {
                    this.touchState = 1;
                    if (this.hasFlag(5) && MenuElement.dragIndex == -1) {
                        if (MenuElement.hitRect != null && Game.isReleasedIn(MenuElement.hitRect, false) && touchIndex != 20) {
                            this.clearEvent();
                        }
                        else {
                            setFocus(this, touchIndex, touchId);
                        }
                    }
                    this.onPress();
                }
                if (this.touchState == 0 && b2) {
                    this.onPress();
                }
                if (!b3 && n != 0) {
                    if (b2) {
                        this.touchState = 2;
                        if (this.hasFlag(6) && MenuElement.dragIndex == -1) {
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
                            if (MenuElement.dragIndex == -1) {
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
                if (n2 != 0) {
                    this.onRelease();
                    if (b3) {
                        if (MenuElement.dragIndex == -1) {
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
                this.touchState = 0;
                this.onRelease();
            }
        }
        if (this.eventType != null && this.eventType[0] != -1) {
            if (this.eventData == null) {
                GLLib.log("m_eventData is null");
            }
            else if (this.hasEvent(0)) {
                // Horizontal slide. The step in slot 4 grows by slot 5, and the move stops exactly
                // at slot 6, where the touch area is rebuilt.
                final int posX = this.posX;
                int newX = this.posX + this.eventData[4];
                this.eventData[4] += this.eventData[5];
                if ((this.eventData[4] > 0 && newX >= this.eventData[6]) || (this.eventData[4] < 0 && newX <= this.eventData[6])) {
                    newX = this.eventData[6];
                    this.applyTouchArea();
                    this.runEvent(true);
                }
                if (this.scrollData != null) {
                    this.scrollData[5] += newX - posX;
                }
                this.posX = newX;
            }
            else if (this.hasEvent(1)) {
                this.alpha += this.eventData[4];
                this.eventData[4] += this.eventData[5];
                if ((this.eventData[4] > 0 && this.alpha >= this.eventData[6]) || (this.eventData[4] < 0 && this.alpha <= this.eventData[6])) {
                    this.alpha = this.eventData[6];
                    // Reaching the first target while a second target is set reverses the step and
                    // its change. Reaching the last target rebuilds the touch area and completes
                    // the event.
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
                // Delay frames run down first. Then the edge picked by slot 8 moves (0 left, 1
                // top, 2 right, 3 bottom) and its step grows by slot 10.
                if (this.eventData[12] > 0) {
                    --this.eventData[12];
                }
                else {
                    boolean b4 = false;
                    int n12 = -1;
                    if (this.eventData[8] == 2) {
                        n12 = 5;
                    }
                    else if (this.eventData[8] == 0) {
                        n12 = 3;
                    }
                    else if (this.eventData[8] == 3) {
                        n12 = 6;
                    }
                    else if (this.eventData[8] == 1) {
                        n12 = 4;
                    }
                    if (n12 != -1) {
                        this.eventData[n12] += this.eventData[9];
                        if ((this.eventData[9] > 0 && this.eventData[n12] >= this.eventData[7]) || (this.eventData[9] < 0 && this.eventData[n12] <= this.eventData[7])) {
                            this.eventData[n12] = this.eventData[7];
                            b4 = true;
                        }
                    }
                    if (b4) {
                        // Slot 11 equal to 1 keeps the final rectangle as a clip event. Otherwise
                        // the element hides and the event is cleared.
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
                boolean b5 = false;
                // Only animation types with an animator can finish this event; other types wait
                // forever.
                if ((this.elementType == 114 || this.elementType == 116) && this.animator != null && this.animator.isEnded()) {
                    b5 = true;
                }
                if (b5) {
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
                if (this.hasEvent(7)) {
                    // The sound in slot 7 starts on the first frame only; slot 8 becomes -1
                    // afterwards.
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
                // The marquee moves every second frame, because slot 4 (1) reloads the countdown.
                // Vertical text moves 2 pixels up and restarts below the box. Horizontal text
                // moves 5 pixels left, or right for language 17, and restarts at the opposite
                // side.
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
            this.animator.advance(GLLib.frameTime);
            this.animator.setPosition(this.posX, this.posY);
        }
    }

    /**
     * Pages 0 to 8 wrap around: page 0 has neighbours 8 and 1, page 8 has 7 and 0. The label reads
     * "n / 9", or "9 ~ n" for language 17.
     */
    public static void updateCursor(final int n) {
        final MenuElement element = getElement(6);
        final MenuElement element2 = getElement(5);
        final MenuElement element3 = getElement(4);
        final MenuElement element4 = getElement(7);
        int i = n - 1;
        int n2 = n + 1;
        if (i < 0) {
            i = 8;
        }
        if (n2 >= 9) {
            n2 = 0;
        }
        if (Game.language == 16) {
            if (n != 2 && n != 0) {
                Game.setFontLineSpacing(1);
            }
            else {
                Game.fonts[1].setLineSpacing(10);
            }
        }
        element2.setFrame(i);
        element3.setFrame(n2);
        element.setSpriteTextId(element.data[8] + n);
        if (Game.language == 17) {
            element4.setSpriteText(new StringBuffer("9 ~ ").append(n + 1).toString());
        }
        else {
            element4.setSpriteText(new StringBuffer().append(n + 1).append(" / 9").toString());
        }
    }

    private static void clearFocus() {
        MenuElement.dragIndex = -1;
        MenuElement.dragParam = -1;
        MenuElement.focusElement = null;
    }

    private void resetEventData() {
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Types 118 and 119 keep their event.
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

    private int getTouchIndex() {
        short n = -1;
        if (this.elementType == 115 || this.elementType == 116 || this.elementType == 117) {
            if (this.elementType == 117) {
                n = this.data[8];
            }
            else {
                n = this.data[14];
            }
        }
        else {
            GLLib.debugTrace();
        }
        return n;
    }

    /**
     * Type 117 has no id and returns -1.
     */
    private int getTouchId() {
        short n = -1;
        if (this.elementType == 115 || this.elementType == 116 || this.elementType == 117) {
            if (this.elementType != 117) {
                n = this.data[15];
            }
        }
        else {
            GLLib.log(new StringBuffer("cannot be here!!! DO NOT HAVE TOUCH EVENT INDEX!!!  type : ").append(this.elementType).toString());
        }
        return n;
    }

    /**
     * Flag 8 or touch index 20 suppresses press feedback. The feedback is the pressed frame from
     * column 9, or the alpha bump from resetEvent when there is none.
     */
    private void onPress() {
        if (this.hasFlag(8) || this.getTouchIndex() == 20) {
            return;
        }
        if (this.elementType == 115) {
            if (this.data[9] != -1) {
                this.frameOffset = this.data[9];
            }
            else if (!this.hasEvent(1)) {
                this.resetEvent(1, 1, 110, false);
            }
        }
        else if (this.data[9] != -1) {
            this.playAnimation(this.data[9], -1);
        }
        else if (!this.hasEvent(1)) {
            this.resetEvent(1, 1, 110, false);
        }
    }

    /**
     * Undoes the press feedback, leaving an alpha ramp that is still running alone.
     */
    private void onRelease() {
        if (this.elementType == 115) {
            if (this.data[9] != -1) {
                this.updateOffset();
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

    private void updateOffset() {
        if (this.elementType == 115 || this.elementType == 113) {
            this.frameOffset = this.data[8];
        }
    }

    public static void updateTopBar() {
        final boolean ip = Game.isMirroredLayout();
        MenuElement element = getElement(19);
        if (Game.language == 17) {
            element = getElement(20);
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
        if (!ip) {
            element.setFrameBase(38);
            getElement(22).visible = true;
            getElement(21).visible = false;
        }
        else {
            element.setFrameBase(37);
            getElement(22).visible = false;
            getElement(21).visible = true;
        }
    }

    /**
     * Adds the container's drag delta to element 6's text offset, capped at the gap between
     * elements 2 and 3.
     */
    public static void scrollByDelta() {
        final MenuElement element = getElement(6);
        getElement(2);
        final int n = getElement(2).posY - getElement(3).posY;
        if (element.scrollData[3] + MenuElement.scrollElement.eventType[4] > n) {
            element.scrollData[3] = n;
        }
        else {
            element.scrollData[3] += MenuElement.scrollElement.eventType[4];
        }
    }

    private void startAnimation(final int n, final boolean b) {
        this.setStateEvent(n, b, -1, -1);
    }

    public static void showText(final String s, final int n) {
        showDialog(-1, -1, s, 112, 101);
    }

    /**
     * Has no effect unless an event with data is running, so call it after the event setter.
     * Action n: 0 shows elements n2 to n3 (n3 = -1 means only n2); 1 shows n2 and n3; 2 sends HUD
     * code n2; 3 stops sound n2; -1 does nothing.
     */
    private void setEventTargets(final int n, final int n2, final int n3) {
        if (this.eventType[0] != -1 && this.eventData != null) {
            this.eventData[0] = n;
            this.eventData[1] = n2;
            this.eventData[2] = n3;
        }
    }

    private void setScrollEvent(final int n, final int n2, final int n3) {
        this.eventType[0] = 0;
        (this.eventData = new int[9])[4] = n;
        this.eventData[5] = n2;
        this.eventData[6] = n3;
        this.clearTouchArea();
        this.setEventTargets(-1, -1, -1);
    }

    /**
     * Ramps alpha to 100 starting with step n and change n2. From 300 with -10/-5 it goes 290,
     * 275, 255 and on to 100. From 50 with 10/3 it goes 60, 73, 89, 100.
     */
    private void setFadeInEvent(final int n, final int n2, final int n3) {
        this.setDefaultEvent(n, n2, 100, 100, true);
    }

    /**
     * b clears the event after the action runs.
     */
    private void runEvent(final boolean b) {
        if (this.eventData[0] != -1) {
            switch (this.eventData[0]) {
                case 2: {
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
                    if (this.eventData[1] != -1) {
                        int n = this.eventData[1];
                        int n2 = this.eventData[2];
                        if (n2 == -1) {
                            n2 = this.eventData[1];
                        }
                        while (n <= n2) {
                            getElement(n).visible = true;
                            ++n;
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
        if (b) {
            this.clearEvent();
        }
    }

    /**
     * Always the same pulse, whatever the arguments: alpha 110, 126, 148, then 175; back down 165,
     * 149, 127, then 100. The touch area returns at 100.
     */
    private void startPulse(final int n, final int n2, final int n3, final int n4) {
        this.setDefaultEvent(10, 6, 175, 100, true);
    }

    private void setVisible(final boolean visible) {
        this.visible = visible;
    }

    private void setRectEvent(final int n, final int n2, final int n3, final int n4) {
        this.eventType[0] = 4;
        (this.eventData = new int[13])[3] = n;
        this.eventData[4] = n2;
        this.eventData[5] = n3;
        this.eventData[6] = n4;
    }

    /**
     * b selects the pass: fills with slot 8 equal to 1 draw after the element, the others before
     * it.
     */
    private void drawHighlight(final boolean b) {
        if (this.eventData == null || !this.hasEvent(3)) {
            return;
        }
        if (b && this.eventData[8] != 1) {
            return;
        }
        if (!b && this.eventData[8] == 1) {
            return;
        }
        GLLib.fillGradientRect((float)this.eventData[4], (float)this.eventData[5], (float)this.eventData[6], (float)this.eventData[7], this.eventData[3], this.eventData[3], 4);
    }

    /**
     * Eight levels, each with button 2 + 2i and medal 3 + 2i (level 3 uses 8 and 9). Levels above
     * Game.unlockedLevel are hidden unless debug flag 7 is set. The medal follows the best score
     * against marks 2, 1 and 0, and the just-finished level plays its award animation while
     * statsChanged is set.
     */
    private static void updateUpgrades(boolean b) {
        if (Game.language == 15) {
            getElement(20).posY = getElement(20).data[3] + 10;
        }
        if (MenuElement.statsChanged) {
            Game.playSound(65);
        }
        final int vq = Game.unlockedLevel;
        MenuElement element2 = getElement(22);
        if (Game.language == 17) {
            element2 = getElement(38);
        }
        for (int i = 0; i < 8; ++i) {
            final int n2 = MenuElement.levelThresholds[i][0];
            final int n3 = MenuElement.levelThresholds[i][1];
            final int n4 = MenuElement.levelThresholds[i][2];
            boolean b2 = true;
            if (i > vq && !Game.debugFlags[7]) {
                b2 = false;
            }
            final int n5 = (i << 1) + 2;
            final MenuElement element3 = getElement(n5);
            final MenuElement element4 = getElement(n5 + 1);
            if (SaveState.bestScores[i] >= n4) {
                if (MenuElement.statsChanged && i == vq - 1) {
                    element4.playAnimation(54, 1);
                }
                else {
                    element4.playAnimation(0, 1);
                }
            }
            else if (SaveState.bestScores[i] >= n3) {
                if (MenuElement.statsChanged && i == vq - 1) {
                    element4.playAnimation(55, 1);
                }
                else {
                    element4.playAnimation(2, 1);
                }
            }
            else if (SaveState.bestScores[i] >= n2) {
                if (MenuElement.statsChanged && i == vq - 1) {
                    element4.playAnimation(56, 1);
                }
                else {
                    element4.playAnimation(1, 1);
                }
            }
            else {
                element4.visible = false;
            }
            element4.updateOffset();
            if (!b2) {
                element3.visible = false;
            }
            else if (MenuElement.statsChanged && i == vq) {
                element3.playAnimation(i + 5, 1);
                element3.startAnimation(0, true);
                // Once the newly unlocked level animates, b stays true, so this level and every
                // later one lose their touch area in this pass.
                b = true;
            }
            if (b || !b2) {
                element3.clearTouchArea();
            }
            else if (element3.hitBounds == null && element3.hitPolygon == null) {
                element3.applyTouchArea();
            }
        }
        element2.setSpriteText(Game.formatNumber(Game.decodeValue(SaveState.coins)));
        MenuElement.statsChanged = false;
    }

    public static void setSlotVisibility(final boolean b) {
        getElement(18).visible = b;
        getElement(19).visible = b;
    }

    /**
     * The element whose id is the scroll container's first id starts clipping to the parent
     * rectangle. The element with the last id restores the full-screen clip. Everything between
     * them in index order is clipped.
     */
    public final void draw() {
        boolean b = false;
        if (MenuElement.scrollElement != null && this.elementId == MenuElement.scrollElement.data[9] && MenuElement.scrollParent != null) {
            GLLib.setClip(MenuElement.scrollParent.data[2], MenuElement.scrollParent.data[3], MenuElement.scrollParent.data[6], MenuElement.scrollParent.data[7]);
        }
        if (!this.visible) {
            this.clipScrollArea();
        }
        if (this.visible) {
            // The caller's clip is saved here and restored after a clip event is drawn.
            final int bn = GLLib.getClipX();
            final int bo = GLLib.getClipY();
            final int bp = GLLib.getClipWidth();
            final int bq = GLLib.getClipHeight();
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
                            // Converts the overlay percentage to 0 to 255: 50 gives 127.
                            GLLib.setEffectParam(12, 1, this.alphaOverlay * 255 / 100);
                        }
                        final int bn2 = GLLib.getClipX();
                        final int bo2 = GLLib.getClipY();
                        final int bp2 = GLLib.getClipWidth();
                        final int bq2 = GLLib.getClipHeight();
                        int n = 0;
                        int n2 = 0;
                        short[] lines;
                        if (this.scrollData != null) {
                            if (Game.debugFlags[13]) {
                                GLLib.setColor(65280);
                                GLLib.drawRect((float)this.scrollData[5], (float)this.scrollData[6], (float)this.data[9], (float)this.data[10]);
                            }
                            // The marquee box is intersected with the current clip. Vertical
                            // scrolling clips both axes; horizontal scrolling clips x only.
                            final int[] array = { this.scrollData[5], this.scrollData[6], this.scrollData[5] + this.data[9], this.scrollData[6] + this.data[10] };
                            array[0] = ((array[0] < bn2) ? bn2 : array[0]);
                            array[2] = ((array[2] > bn2 + bp2) ? (bn2 + bp2) : array[2]);
                            array[1] = ((array[1] < bo2) ? bo2 : array[1]);
                            array[3] = ((array[3] > bo2 + bq2) ? (bo2 + bq2) : array[3]);
                            array[2] = ((array[2] - array[0] > 0) ? (array[2] - array[0]) : 0);
                            array[3] = ((array[3] - array[1] > 0) ? (array[3] - array[1]) : 0);
                            lines = this.sprite.layoutText(this.spriteText, this.scrollData[7], this.data[10]);
                            if (this.hasFlag(5)) {
                                GLLib.setClip(array[0], array[1], array[2], array[3]);
                                n2 = this.scrollData[3];
                            }
                            else {
                                GLLib.setClip(array[0], bo2, array[2], bq2);
                                n = this.scrollData[3];
                            }
                            b = true;
                        }
                        else {
                            lines = this.sprite.layoutText(this.spriteText, this.data[9], this.data[10]);
                        }
                        if (this.hasFlag(7)) {
                            // Flag 7 blinks: drawn while frameCounter % 16 is 9 to 15, so 7 of
                            // every 16 frames.
                            if (Game.frameCounter % 16 > 8) {
                                this.sprite.drawPage(GLLib.graphics, this.spriteText, lines, n + this.posX, n2 + this.posY, 0, -1, this.spriteFrame);
                            }
                        }
                        else if (this.alpha != 100) {
                            this.sprite.drawStringScaled(GLLib.graphics, this.spriteText, this.posX + n, this.posY + n2, this.spriteFrame, this.alpha);
                        }
                        else {
                            this.sprite.drawPage(GLLib.graphics, this.spriteText, lines, n + this.posX, n2 + this.posY, 0, -1, this.spriteFrame);
                        }
                        this.sprite.setPaletteIndex(currentPalette);
                        if (this.alphaOverlay != 100 || this.alpha != 100) {
                            GLLib.popEffects();
                        }
                        if (b) {
                            GLLib.setClip(bn2, bo2, bp2, bq2);
                        }
                    }
                    break;
                }
                case 115:
                case 113: {
                    if (this.sprite != null) {
                        this.drawHighlight(false);
                        final int currentPalette2 = this.sprite.getCurrentPalette();
                        this.sprite.setPaletteIndex(this.paletteIndex);
                        if (this.frameOffset != -1) {
                            if (this.alpha != 100 || this.alphaOverlay != 100) {
                                if (this.alpha != 100) {
                                    GLLib.pushEffect(18);
                                    GLLib.setEffectParam(this.alpha);
                                }
                                if (this.alphaOverlay != 100) {
                                    GLLib.pushEffect(12);
                                    GLLib.setEffectParam(12, 1, this.alphaOverlay * 255 / 100);
                                }
                            }
                            this.sprite.paintFrame(GLLib.graphics, this.frameOffset, this.posX, this.posY, 0);
                            if (this.alpha != 100 || this.alphaOverlay != 100) {
                                GLLib.popEffects();
                            }
                        }
                        this.sprite.setPaletteIndex(currentPalette2);
                        this.drawHighlight(true);
                    }
                    break;
                }
                case 116:
                case 114: {
                    if (this.animator != null) {
                        this.drawHighlight(false);
                        if (this.animator.getAnimation() != null) {
                            this.animator.setTransform(this.paletteIndex);
                            if (this.alpha == 100 && this.alphaOverlay == 100) {
                                this.animator.paint();
                            }
                            else {
                                if (this.alpha != 100) {
                                    this.animator.setAlpha(this.alpha);
                                }
                                if (this.alphaOverlay != 100) {
                                    this.animator.setTint(this.alphaOverlay * 255 / 100);
                                }
                                Actor.drawActor(this.animator, -1, -1);
                                this.animator.setAlpha(-1);
                                this.animator.setTint(-1);
                            }
                            this.drawHighlight(true);
                        }
                    }
                    break;
                }
            }
            if (this.hasEvent(4) || this.hasEvent(5)) {
                GLLib.setClip(bn, bo, bp, bq);
                if (Game.debugFlags[13]) {
                    GLLib.setColor(65280);
                    GLLib.drawRect((float)this.eventData[3], (float)this.eventData[4], (float)(this.eventData[5] - this.eventData[3]), (float)(this.eventData[6] - this.eventData[4]));
                }
            }
            if (Game.debugFlags[13]) {
                GLLib.setColor(255);
                if (this.hitBounds != null) {
                    GLLib.drawRect((float)this.hitBounds[0], (float)this.hitBounds[1], (float)(this.hitBounds[2] - this.hitBounds[0]), (float)(this.hitBounds[3] - this.hitBounds[1]));
                }
                else if (this.hitPolygon != null) {
                    // Debug outline of the four-point polygon; the last line closes it.
                    for (int n4 = 0; n4 < 6; n4 += 2) {
                        GLLib.drawLine(this.hitPolygon[n4], this.hitPolygon[n4 + 1], this.hitPolygon[n4 + 2], this.hitPolygon[n4 + 3]);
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
