package com.solsatra.android.GAND.GloftAS2M.S800x480;

// Application entry class: creates the game on first start and forwards start and pause to it.
public class GloftAS2M extends javax.microedition.midlet.MIDlet {

    // Singleton instance
    public static GloftAS2M instance;
    /**
     * Created once on the first startApp() call and kept across later start and pause calls.
     */
    public static Game engine; // Primary game controller

    public GloftAS2M() {
        // Stored here so other code can reach the running application statically.
        instance = this;
    }

    // Creates and initialises the game on the first call, then resumes it
    @Override
    public final void startApp() {
        if (engine == null) {
            // Built only on the first start; later starts only call resume().
            engine = new Game(this, javax.microedition.lcdui.Display.getDisplay(this));
            engine.init();
        }
        engine.resume();
    }

    // Pauses the game
    @Override
    public final void pauseApp() {
        engine.pause();
    }
}
