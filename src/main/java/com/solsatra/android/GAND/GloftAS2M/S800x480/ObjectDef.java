/*
 * Keeps level object definitions in a static table of at most 200 entries, filled from short
 * arrays and looked up by id. addEntry copies fixed array slots into a new entry and turns the
 * position into 8-bit fixed point. findEntry returns the first entry with a matching id.
 * clearEntries only resets the count, so later adds overwrite the old slots.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

// Level object definition read from short data and kept in a static table
public final class ObjectDef {
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int width;
    public int height;
    public int offsetX;
    public int frame;
    public int flags = 0;
    public int entryType;
    public int posX;
    public int posY;
    private int entryId;
    private static ObjectDef[] entries = new ObjectDef[200];
    private static int entryCount;

    public ObjectDef() {
        posX = -1;
        posY = -1;
    }

    public ObjectDef(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Reads slots 1 to 12, so data needs at least 13 elements. Slot 0 is never read. Once 200
     * entries are held, further calls are dropped without notice.
     */
    public static void addEntry(short[] data) {
        if (entryCount < 200) {
            ObjectDef entry = new ObjectDef();
            // Example: data[2] = 3 gives posX = 768.
            entry.posX = data[2] << 8;
            entry.posY = data[3] << 8;
            entry.entryId = data[1];
            entry.entryType = data[4];
            entry.width = data[5];
            entry.height = data[6];
            entry.flags = data[7];
            entry.offsetX = data[8];
            entry.frame = data[9];
            entry.hitX = data[10];
            entry.hitY = data[11];
            entry.hitWidth = data[12];
            entries[entryCount] = entry;
            entryCount++;
            GLLib.debugTrace();
        }
    }

    /**
     * With duplicate ids the earliest added entry wins. Returns null when nothing matches or the
     * table is empty.
     */
    static ObjectDef findEntry(int id) {
        if (entryCount > 0) {
            for (int i = 0; i < entryCount; i++) {
                if (entries[i].entryId == id) {
                    return entries[i];
                }
            }

        }
        return null;
    }

    public static void clearEntries() {
        entryCount = 0;
    }
}
