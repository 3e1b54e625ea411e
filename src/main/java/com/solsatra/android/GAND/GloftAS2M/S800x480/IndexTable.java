/*
 * Maps each of 145 named slots to one of 78 consecutive index values from 0 to 77, with several
 * runs of neighbouring slots sharing one value. The constants are compile-time ints, so any class
 * that implements or names this interface can use them directly as array offsets or switch labels.
 * The numbering rises monotonically with the slot number and never skips a value, which is why max
 * can serve as a table size.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Holds only constants; no methods, so implementing it just brings the names into scope.
 */
public interface IndexTable
{

    /**
     * The first slot starts the numbering at zero.
     */
    public static final int slot001 = 0;

    public static final int slot002 = 1;

    /**
     * Slots slot003 through slot007 all share index 2; any code that keys on the value cannot tell
     * these five slots apart.
     */
    public static final int slot003 = 2;

    public static final int slot004 = 2;

    public static final int slot005 = 2;

    public static final int slot006 = 2;

    public static final int slot007 = 2;

    /**
     * After a shared run, the next slot takes the following integer, so numbering stays gap-free:
     * 2 then 3.
     */
    public static final int slot008 = 3;

    public static final int slot009 = 4;

    /**
     * Slots slot010 through slot014 all resolve to index 5.
     */
    public static final int slot010 = 5;

    public static final int slot011 = 5;

    public static final int slot012 = 5;

    public static final int slot013 = 5;

    public static final int slot014 = 5;

    public static final int slot015 = 6;

    public static final int slot016 = 7;

    public static final int slot017 = 8;

    public static final int slot018 = 9;

    public static final int slot019 = 10;

    public static final int slot020 = 11;

    public static final int slot021 = 12;

    public static final int slot022 = 13;

    public static final int slot023 = 14;

    public static final int slot024 = 15;

    public static final int slot025 = 16;

    public static final int slot026 = 17;

    public static final int slot027 = 18;

    public static final int slot028 = 19;

    public static final int slot029 = 20;

    /**
     * Ten slots, slot030 through slot039, collapse onto index 21.
     */
    public static final int slot030 = 21;

    public static final int slot031 = 21;

    public static final int slot032 = 21;

    public static final int slot033 = 21;

    public static final int slot034 = 21;

    public static final int slot035 = 21;

    public static final int slot036 = 21;

    public static final int slot037 = 21;

    public static final int slot038 = 21;

    public static final int slot039 = 21;

    public static final int slot040 = 22;

    public static final int slot041 = 23;

    public static final int slot042 = 24;

    /**
     * The longest run before the final one: sixteen slots, slot043 through slot058, all give 25.
     */
    public static final int slot043 = 25;

    public static final int slot044 = 25;

    public static final int slot045 = 25;

    public static final int slot046 = 25;

    public static final int slot047 = 25;

    public static final int slot048 = 25;

    public static final int slot049 = 25;

    public static final int slot050 = 25;

    public static final int slot051 = 25;

    public static final int slot052 = 25;

    public static final int slot053 = 25;

    public static final int slot054 = 25;

    public static final int slot055 = 25;

    public static final int slot056 = 25;

    public static final int slot057 = 25;

    public static final int slot058 = 25;

    /**
     * Numbering resumes at 26 directly after the run of 25.
     */
    public static final int slot059 = 26;

    public static final int slot060 = 27;

    public static final int slot061 = 28;

    public static final int slot062 = 29;

    public static final int slot063 = 30;

    public static final int slot064 = 31;

    public static final int slot065 = 32;

    public static final int slot066 = 33;

    public static final int slot067 = 34;

    /**
     * Three slots, slot068 through slot070, share index 35.
     */
    public static final int slot068 = 35;

    public static final int slot069 = 35;

    public static final int slot070 = 35;

    public static final int slot071 = 36;

    public static final int slot072 = 37;

    public static final int slot073 = 38;

    public static final int slot074 = 39;

    public static final int slot075 = 40;

    public static final int slot076 = 41;

    public static final int slot077 = 42;

    public static final int slot078 = 43;

    public static final int slot079 = 44;

    public static final int slot080 = 45;

    public static final int slot081 = 46;

    public static final int slot082 = 47;

    public static final int slot083 = 48;

    public static final int slot084 = 49;

    public static final int slot085 = 50;

    public static final int slot086 = 51;

    public static final int slot087 = 52;

    public static final int slot088 = 53;

    public static final int slot089 = 54;

    public static final int slot090 = 55;

    public static final int slot091 = 56;

    public static final int slot092 = 57;

    public static final int slot093 = 58;

    public static final int slot094 = 59;

    public static final int slot095 = 60;

    /**
     * Slots slot096 through slot099 share index 61.
     */
    public static final int slot096 = 61;

    public static final int slot097 = 61;

    public static final int slot098 = 61;

    public static final int slot099 = 61;

    public static final int slot100 = 62;

    public static final int slot101 = 63;

    public static final int slot102 = 64;

    /**
     * Six slots, slot103 through slot108, share index 65.
     */
    public static final int slot103 = 65;

    public static final int slot104 = 65;

    public static final int slot105 = 65;

    public static final int slot106 = 65;

    public static final int slot107 = 65;

    public static final int slot108 = 65;

    public static final int slot109 = 66;

    public static final int slot110 = 67;

    public static final int slot111 = 68;

    public static final int slot112 = 69;

    public static final int slot113 = 70;

    public static final int slot114 = 71;

    public static final int slot115 = 72;

    public static final int slot116 = 73;

    public static final int slot117 = 74;

    public static final int slot118 = 75;

    public static final int slot119 = 76;

    /**
     * From here to slot145, all 26 slots give 77, the highest index in the table.
     */
    public static final int slot120 = 77;

    public static final int slot121 = 77;

    public static final int slot122 = 77;

    public static final int slot123 = 77;

    public static final int slot124 = 77;

    public static final int slot125 = 77;

    public static final int slot126 = 77;

    public static final int slot127 = 77;

    public static final int slot128 = 77;

    public static final int slot129 = 77;

    public static final int slot130 = 77;

    public static final int slot131 = 77;

    public static final int slot132 = 77;

    public static final int slot133 = 77;

    public static final int slot134 = 77;

    public static final int slot135 = 77;

    public static final int slot136 = 77;

    public static final int slot137 = 77;

    public static final int slot138 = 77;

    public static final int slot139 = 77;

    public static final int slot140 = 77;

    public static final int slot141 = 77;

    public static final int slot142 = 77;

    public static final int slot143 = 77;

    public static final int slot144 = 77;

    public static final int slot145 = 77;

    /**
     * One past the highest index, 77; since every value from 0 to 77 is used, this equals the
     * count of distinct indices, for example the length of an array indexed by any slot.
     */
    public static final int max = 78;
}
