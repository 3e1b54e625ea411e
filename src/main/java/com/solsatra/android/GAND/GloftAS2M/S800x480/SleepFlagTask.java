package com.solsatra.android.GAND.GloftAS2M.S800x480;

// Marks the game as sleeping, waits 600 ms, refreshes it and clears the flag again.
final class SleepFlagTask implements Runnable {
    @Override
    public final void run() {
        try {
            // The flag stays set for the 600 ms wait and the refresh that follows it.
            Game.sleeping = true;
            Thread.sleep(600L);
            Game.refreshAfterSleep();
            Game.sleeping = false;
        } catch (Exception e) {
        }
    }
}
