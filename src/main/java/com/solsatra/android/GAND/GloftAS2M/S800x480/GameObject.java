package com.solsatra.android.GAND.GloftAS2M.S800x480;

class GameObject extends Sprite implements Entity {

    public static final int spriteSize = 31;
    static Player player = null;
    static GameObject leader = null;
    static int[] clipRect = new int[4];
    private static int[] alphaTable = new int[4];
    static boolean isPaused = false;
    public static GameObject focusSprite;
    public static boolean active2 = true;
    public static boolean hidden = false;
    public static GameObject target;
    private static int delayTimer;
    static GameObject[] enemies = new GameObject[3000];
    static GameObject[] units = new GameObject[1000];
    static GameObject[] bulletPool = new GameObject[500];
    static GameObject[] activeTargetActors = new GameObject[20];
    public static boolean dirty = false;
    private static int[][] actionTable = {
            {1, 0, -1},
            {4, 177, 1},
            {5, 178, 1},
            {6, 179, 1},
            {7, 67, 1},
            {2, 0, -1},
            {2, 3, -1},
            {2, 0, 1},
            {15, 7, 1},
            {3, 7, 1},
            {13, 192, 1},
            {14, 193, -1},
            {8, 194, 1},
            {16, 33, 1},
            {16, 35, 1},
            {9, 36, 1},
            {10, 37, 1}};
    /**
     * widthTable, heightTable and speedTable each hold nine entries read with the same index by
     * lookupTable. colorTable has ten entries and is not reachable through lookupTable.
     */
    private static int widthTable[] = {2560, 3072, 3584, 4096, 4608, 5120, 5632, 6400, 7680};
    private static int heightTable[] = {8, 10, 15, 25, 30, 35, 20, 25, 45};
    private static int speedTable[] = {0x24, 0x20, 0x1E, 0x1C, 0x19, 0x14, 0x0F, 0xC, 0xA};
    private static int colorTable[] = {0xFFFFFF, 0xFFFFF0, 0xFFF0FF, 0xFF0FFF, 0xF0FFFF, 0x0FFFFF, 0xFFFF00, 0xFFF00F, 0xFF00FF, 0xF00FFF};
    public static int posX;
    public static int posY;
    public static int tileX;
    public static int tileY;
    public static boolean pauseFlag;
    static int enemyCount;
    static int unitCount;
    static int bulletCount;
    static int targetActorCount;
    public static int[] spawnOffset = new int[12];
    static int[] gridSizes = new int[4];
    private static int[] boundsBuffer = new int[8];
    private static int[] pointScratch = new int[8];
    public static int[] bounds2 = new int[4];
    private static int paletteCount = 5;
    private static int countA;
    private static int[][] listA = new int[5][4];
    private static int paletteCountB = 5;
    private static int countB;
    private static int[][] listB = new int[5][4];
    private static int paletteCountC = 5;
    private static int countC;
    private static int[][] listC = new int[5][4];
    private static int effectCount = 0;
    private static Dialog[] effectSlots = new Dialog[10];
    public static GameObject activeInstance;
    public static GameObject focusSprite2 = null;
    private static int bestScore;
    private static int[] linkIds = {33, 53, 41, 54, 31, 58};
    private static int[] frameMapA = {
            68, 1,
            69, 2,
            70, 3,
            71, 4,
            87, 18,
            78, 9,
            86, 17,
            85, 16,
            80, 11,
            88, 19,
            82, 13,
            83, 14,
            75, 6,
            77, 8};
    private static int[] frameMapB = {4, 4, 6, 6, 10, 10, 21, 21, 24, 24, 20, 20, 37, 37, 46, 49};
    private static int[] frameMapC = {
            14, 0,
            15, 1,
            16, 2,
            17, 3,
            18, 4,
            19, 5,
            20, 6,
            21, 7,
            21, 7,
            23, 8,
            24, 9,
            25, 10,
            26, 11,
            27, 12,
            31, 13,
            33, 14,
            35, 15};
    public static final short[][] animTable = {
            {40, -1, -1, 31, -1, 31, -1},
            {41, -1, -1, 27, -1, 32, -1},
            {0, 3, -1, 0, -1, 0, 0},
            {1, 1, -1, 1, -1, 1, 1},
            {8, 7, -1, -1, -1, 6, 33},
            {9, 24, -1, -1, -1, 7, 34},
            {10, 7, -1, 17, -1, 8, 6},
            {14, 7, -1, 45, -1, 16, 10},
            {15, -1, -1, -1, -1, 17, 11},
            {17, -1, -1, -1, -1, 18, 5},
            {20, 1, -1, 1, -1, 1, 1},
            {22, -1, -1, -1, -1, 22, -1},
            {24, -1, -1, 11, -1, 24, 26},
            {25, -1, -1, 12, -1, 25, 27},
            {26, -1, -1, -1, -1, 26, 28},
            {27, -1, -1, -1, -1, 27, 29},
            {28, -1, -1, -1, -1, 28, 30},
            {29, -1, -1, -1, -1, 29, 31},
            {-1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1},
            {30, -1, -1, -1, -1, 30, 15},
            {-1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, 14, -1},
            {-1, -1, -1, -1, -1, 15, -1},
            {45, -1, -1, -1, -1, -1, -1},
            {47, -1, -1, -1, -1, 34, -1},
            {46, -1, -1, -1, -1, 33, -1},
            {13, -1, -1, 17, -1, 8, 6},
            {61, -1, -1, -1, -1, -1, 24},
            {67, -1, -1, 46, -1, 55, 38},
            {68, -1, -1, 47, -1, 56, 39},
            {76, -1, -1, -1, -1, 7, 43},
            {78, 46, -1, 58, -1, 64, 48}};
    private static short[][] effectTable = {
            {0, 3, -1, 0, -1, 0, 0, -1},
            {0, 3, -1, 1, -1, 0, 0, -1},
            {20, 1, -1, 1, -1, 21, 1, -1},
            {2, 5, -1, 5, -1, 2, 8, 1},
            {4, 6, -1, 6, -1, 4, -1, 1},
            {10, 33, -1, 17, -1, 8, 6, 1},
            {11, 33, -1, 34, -1, 10, 6, 1},
            {10, 7, -1, 17, -1, 8, 6, 1},
            {12, 7, -1, 35, -1, 8, 6, 1},
            {10, 33, -1, 17, -1, 8, 6, 1},
            {-1, 7, -1, 17, -1, 13, 6, 1},
            {0, 3, -1, 0, -1, 0, 0, 1},
            {8, 7, -1, -1, -1, 6, 33, 1},
            {9, 20, -1, -1, -1, 7, 34, 1},
            {59, -1, -1, 19, -1, 41, -1, 1},
            {0, 3, -1, 0, -1, 0, 0, -1},
            {24, -1, -1, 11, -1, 24, 26, 1},
            {25, -1, -1, 12, -1, 25, 27, -1},
            {26, -1, -1, -1, -1, 26, 28, 1},
            {0, 3, -1, 0, -1, 0, 0, 1},
            {1, 2, -1, 1, -1, 1, 1, -1},
            {18, 25, -1, 25, -1, 19, 41, 1},
            {48, -1, -1, -1, -1, 35, 35, -1},
            {17, -1, -1, -1, -1, 18, 5, 1},
            {40, -1, -1, 30, -1, 31, -1, 1},
            {23, -1, -1, -1, -1, 23, -1, 1},
            {19, -1, -1, 18, -1, 20, -1, 1},
            {19, -1, -1, 18, -1, 20, 16, 1},
            {42, -1, -1, -1, -1, -1, 22, 1},
            {44, -1, -1, -1, -1, -1, 25, 1},
            {44, -1, -1, -1, -1, -1, 25, 1},
            {44, -1, -1, -1, -1, -1, 25, 1},
            {1, -1, -1, 1, -1, 1, 1, -1},
            {43, -1, -1, -1, -1, -1, 23, -1},
            {14, 7, -1, 45, -1, 16, 10, 1},
            {1, -1, -1, -1, -1, 1, 1, -1},
            {22, -1, -1, -1, -1, 22, 32, 1},
            {-1, -1, -1, -1, -1, 38, -1, 1},
            {-1, -1, -1, 48, -1, 39, -1, 1},
            {-1, -1, -1, 26, -1, 57, -1, 1},
            {-1, 8, -1, -1, -1, -1, -1, 1},
            {-1, -1, -1, -1, -1, -1, -1, 1},
            {55, -1, -1, -1, -1, -1, -1, 1},
            {58, 7, -1, 26, -1, 10, 6, 1},
            {-1, -1, -1, -1, -1, -1, 2, 1},
            {74, -1, -1, -1, -1, -1, 2, 1},
            {-1, -1, -1, -1, -1, -1, 3, 1},
            {-1, -1, -1, 7, -1, -1, 8, 1},
            {-1, -1, -1, -1, -1, -1, 0, -1},
            {1, 1, -1, -1, -1, -1, 1, 1},
            {1, 1, -1, -1, -1, -1, 1, -1},
            {67, 26, -1, 46, -1, 55, 38, 1},
            {68, 27, -1, 47, -1, 56, 39, 1},
            {61, -1, -1, -1, -1, -1, 24, 1},
            {16, -1, -1, -1, -1, -1, 12, 1},
            {75, -1, -1, -1, -1, 6, 42, 1},
            {-1, -1, -1, 2, -1, -1, -1, 1},
            {-1, 10, -1, -1, -1, -1, -1, 1},
            {-1, -1, -1, -1, -1, -1, -1, 1},
            {-1, 4, -1, -1, -1, -1, -1, 1},
            {-1, -1, -1, 9, -1, -1, -1, 1},
            {-1, -1, -1, 14, -1, -1, -1, 1},
            {-1, 35, -1, 20, -1, -1, -1, 1},
            {-1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, 38, -1, -1},
            {-1, -1, -1, -1, -1, 53, -1, 1},
            {-1, -1, -1, -1, -1, 53, -1, 1},
            {-1, -1, -1, -1, -1, 53, -1, 1}};
    private static short[][][] stateTable = {
            {{3, 6}, {5, -1, 8}, {-1, -1}, {5, -1, -1}, {-1, -1}, {3, -1, -1}},
            {{34, 37}, {5, -1, 8}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1, -1}},
            {{3, 6}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1, -1}}};
    private static short[][] tileTable = {
            {1, 2, -1, -1, -1, 1, -1},
            {32, 2, -1, -1, -1, -1, -1},
            {1, -1, -1, -1, -1, 1, -1}};
    private static short[][][] tileStates = {
            {{4, 5}, {7, -1}, {-1, -1}, {6, -1}, {-1, -1}, {9, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {6, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {4, 5}, {-1, -1}, {-1, -1}},
            {{35, 36}, {38, -1}, {-1, -1}, {6, -1}, {-1, -1}, {9, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}},
            {{4, 5}, {7, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {4, 5}, {-1, -1}, {-1, -1}}
    };
    private static short[][] modeTable = {
            {18, 25, -1, -1, -1, 19, -1},
            {39, 25, -1, -1, -1, 19, -1},
            {18, -1, -1, -1, -1, 19, -1}};
    private static short[][] attackFrames = {
            {20, 1, -1, -1, -1, 21, -1},
            {21, 1, -1, -1, -1, -1, -1},
            {20, -1, -1, -1, -1, -1, -1}};
    private static int currentLevel = 0;
    private static int defaultCooldown = 100;
    static int bonusTotal = 0;
    private static int collisionFlags;
    static int bonusCount = 0;
    private static int lastScrollX = 0;
    static byte[] dataBuffer = null;
    static boolean loadingFlag = false;
    static boolean bonusActive = false;
    static boolean attackMode = false;
    private static int cacheSize = 512;
    private static int[][] spawnTable2 = {
            {1, 2, -1},
            {18, 31, 1},
            {100, 7, 1},
            {101, 9, 1},
            {102, 10, 1},
            {103, 9, 1},
            {104, 1, 1},
            {10, 28, -1},
            {105, 36, 1},
            {14, 13, 1},
            {14, 22, 1},
            {106, 23, 1},
            {106, 2, -1},
            {106, 25, 1},
            {106, 26, 1},
            {106, 2, -1},
            {106, 27, 1},
            {20, 32, 1}};
    private static int[][] tableC = {
            {0, 0, -1},
            {9, 0, -1},
            {1, 19, -1},
            {2, 19, -1},
            {3, 19, -1},
            {3, 0, -1},
            {4, 22, 1},
            {4, 25, 1},
            {5, 19, 1},
            {5, 0, 1},
            {5, 0, 1},
            {6, 19, -1},
            {7, 19, -1},
            {8, 0, -1},
            {11, 0, -1},
            {10, 0, -1}
    };
    private static int[][] tableD = {
            {0, 2, -1},
            {1, 2, -1},
            {2, 2, -1},
            {3, 2, -1},
            {4, 2, -1},
            {5, 2, -1},
            {6, 2, -1},
            {7, 59, 1},
            {8, 61, 1},
            {9, 86, -1},
            {9, 60, -1},
            {10, 62, 1},
            {11, 65, 1},
            {12, 72, 1}
    };
    private static int[][] tableE = {
            {0, 2, -1},
            {1, 2, -1},
            {2, 2, -1},
            {4, 63, 1},
            {3, 63, 1},
            {5, 3, 1},
            {5, 3, 1},
            {6, -1, -1},
            {6, -1, -1},
            {6, 1, -1},
            {6, 2, -1},
            {7, 2, -1},
            {8, 6, -1},
            {9, 75, 1},
            {10, 27, -1},
            {11, 38, 1},
            {12, 73, 1},
            {14, 15, 1},
            {14, 16, 1},
            {14, 17, 1},
            {15, 43, 1},
            {16, 2, -1},
            {17, 2, -1},
            {13, 81, 1},
            {13, 1, -1},
            {13, 1, -1},
            {18, 54, 1},
            {18, 55, -1},
            {19, 44, 1},
            {20, 74, 1},
            {22, 47, 1},
            {21, 18, -1},
            {23, 5, -1},
            {24, 4, 1},
            {25, 87, 1},
            {26, 1, -1},
            {27, 39, 1}
    };
    private static int[][] tableF = {
            {0, 0, -1},
            {1, 0, -1},
            {10, 1, -1},
            {12, 1, -1},
            {11, 9, 1},
            {11, 10, 1},
            {14, 12, 1},
            {14, 13, -1},
            {14, 14, 1},
            {13, 15, 1},
            {13, 16, -1},
            {13, 17, 1},
            {15, 19, 1},
            {15, 20, -1},
            {15, 21, -1},
            {15, 22, 1},
            {15, 30, 1},
            {16, 24, 1},
            {16, 25, -1},
            {16, 31, 1},
            {17, 8, 1},
            {18, 2, 1},
            {18, 3, 1},
            {18, 2, 1},
            {18, 4, 1},
            {18, 2, 1},
            {19, 6, -1},
            {8, 0, 1},
            {20, 6, 1},
            {20, 6, 1},
            {20, 6, 1},
    };
    private static GameObject[] playerFrames;
    private static GameObject[] enemyFrames;
    private static int[] frameIndices;
    private static int anchorX;
    private static int anchorY;
    private static int cellZ;
    private static GameObject leaderActor;
    private static int spawnCounter = 0;

    short[] stats;
    int[] timers;
    int kind;
    private int stateFlags;
    int health;
    int flags;
    int state;
    int offsetY;
    int followState;
    int phase;
    Cinematic effect;
    Dialog dialog;
    GameObject attacker;
    Sprite aura;
    Sprite overlay;
    private Sprite aura2;
    GameObject owner2;
    int cooldown;
    int alertFlag;
    GameObject partner;
    int attackCooldown;
    int group;
    int level;
    int tileHeight;
    private int anim;
    int posX2;
    int posY2;
    int yOffset;
    int velX;
    int velY;
    int accel;
    boolean active;
    int animTimer;
    GameObject companion;
    Sprite[] attached;
    private GameObject[] children;
    private GameObject fromSource;
    private GameObject rightNeighbor;
    private ObjectDef listener;
    private GameObject partRight;
    private boolean actionPending = false;
    private int attempts = 0;
    GameObject currentShot = null;
    private boolean isLocked = false;
    GameObject linkedObject = null;
    private GameObject[] attachments = new GameObject[4];
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] aimBox = new int[4];
    private int[] angleTable = {0, 14, 28, 42, 64, 85, 99, 113, 128, 142, 156, 170, 192, 206, 227, 241};
    public ObjectDef waypoint = null;
    private GameObject[] children2 = new GameObject[5];

    // Spawns objects spread over a half circle above the hit box
    private void createRing(boolean isPlayerTeam) {
        // Starts with three objects, adds one when wounded and one more for the non-player side,
        // giving 3 to 5.
        int count = 3;
        if (isWounded()) {
            count = 4;
        }

        if (!isPlayerTeam) {
            count++;
        }
        // count is always 3 to 5 here, so count - 1 is never zero.
        int step = 180 / (count - 1);

        GameObject[] array = new GameObject[count];
        // The addition binds before the shift, so this is the average of hitBox[0] and hitBox[2],
        // not hitBox[0] plus half of hitBox[2].
        int cx = this.hitBox[0] + this.hitBox[2] >> 1;
        int cy = this.hitBox[1];
        // This is the stagger for timers[0]. With count 4 the objects get 32, 64, 96 and 128. With
        // count 3 the division truncates to 42, 84 and 126, so no object exceeds 128.
        int depth = 128 / count;

        for (int i = 0; i < array.length; i++) {
            // The last object is pinned at 180, so the arc always ends there even when 180 is not
            // a multiple of step. For count 3, 4 and 5 the steps are 90, 60 and 45.
            int angle = (i == array.length - 1) ? 180 : (step * i);
            // Multiplying by 20480 and shifting right by 8 scales the cosine by 80. The sine on
            // the next line uses the same factor, so every object sits at the same distance from
            // the centre.
            int offsetX = (GLLib.cos(GLLib.toAngle(angle)) * 20480) >> 8;
            int offsetY = (GLLib.sin(GLLib.toAngle(angle)) * 20480) >> 8;
            short[] data = new short[14];
            data[0] = 29;
            // Here too the addition happens before the shift. The offset is added at the finer
            // scale and the sum is divided by 256 once. The sine is subtracted, so angles from 0
            // to 180 place points at smaller y than the reference point.
            data[2] = (short) (cx + offsetX >> 8);
            data[3] = (short) (cy - offsetY >> 8);
            data[4] = 43;
            data[5] = -1;
            data[6] = 38;
            data[7] = -1;
            data[8] = (short) 960;
            data[9] = (short) player.level;
            data[10] = 50;
            data[11] = -1;
            data[12] = 2;
            array[i] = GameObject.fromData(data[0], data);
            array[i].initState();
            array[i].applyState(data[6], 1, true);
            // This is assigned after initState and applyState, so the fresh array is the one the
            // object keeps, whatever those calls left in timers.
            array[i].timers = new int[5];
            array[i].timers[0] = (i + 1) * depth;
            array[i].partner = this;
        }

        // Each call replaces the stored ring for that side, and the earlier array is no longer
        // referenced from here. Only references are copied, so the local and static arrays point
        // at the same objects.
        if (isPlayerTeam) {
            playerFrames = new GameObject[count];
            for (int i = 0; i < array.length; i++) playerFrames[i] = array[i];
        } else {
            enemyFrames = new GameObject[count];
            for (int i = 0; i < array.length; i++) enemyFrames[i] = array[i];
        }
    }

    /**
     * Only table ids 0, 1 and 2 are served. Any other id reports an error and yields -1. index
     * must lie in 0..8, or the array access throws.
     */
    private static int lookupTable(int tableId, int index) {
        if (tableId == 0) return widthTable[index];
        if (tableId == 1) return heightTable[index];
        if (tableId == 2) return speedTable[index];
        GLLib.reportError();
        return -1;
    }

    // Fast approximation of sqrt(dx * dx + dy * dy)
    public static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        // Negation leaves Integer.MIN_VALUE negative, and the sum dx + dy below must fit in an
        // int. Callers must pass magnitudes well inside int range.
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int min, max;
        // When dx equals dy, either branch gives the same min, so the else case also covers ties.
        if (dx > dy) {
            min = dy;
        } else {
            min = dx;
        }

        // Returns max plus 3/8 of min, since min - min/2 - min/4 + min/8 = 3/8 min, with each
        // shift rounding down. Example dx 30, dy 40: 70 - 15 - 7 + 3 = 51 against a true 50. dx 3,
        // dy 4 gives 6 against 5, so small inputs overshoot more.
        max = dy + dx - (min >> 1) - (min >> 2) + (min >> 3);
        return max;
    }

    /**
     * True when val shares at least one set bit with mask. A zero mask always gives false.
     */
    static boolean hasFlag3(int val, int mask) {
        return (val & mask) != 0;
    }

    /**
     * Returns 0 when the point is right of and above the reference, 1 when right and below, 3 when
     * left and above, and 2 otherwise. "Above" means smaller screen y. A point lying exactly on
     * either reference line always falls into 2.
     */
    private static int classifyQuadrant(GameObject actor, int[] bounds1) {
        int result = 0;
        int x = toScreenX(actor.posX2, true);
        int y = screenOffset(actor.posY2, true);
        int refX = bounds1[0];
        int refY = bounds1[1];
        if (x < refX && y < refY) result = 3;
        else if (x > refX && y < refY) result = 0;
        else if (x > refX && y > refY) result = 1;
        else result = 2;
        return result;
    }

    /**
     * Equivalent to checkCollisions with -1 as the last argument, returning its result unchanged.
     */
    public static int findSlot(int[] actionGrid, GameObject owner) {
        return GameObject.checkCollisions(actionGrid, owner, -1);
    }
}
