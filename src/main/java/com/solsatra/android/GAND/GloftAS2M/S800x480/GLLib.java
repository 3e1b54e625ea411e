/*
 * Drives a fixed-rate frame loop and draws through the frame's GL10. The loop thread only posts
 * redraw requests. onSurfaceDraw then holds glLock, swaps in the key and touch input queued by the
 * UI thread, runs update unless paused, resets GL and drawing state in beginFrame, and calls
 * paint. All drawing helpers (shapes, gradients, text, textured regions under an effect stack)
 * read static state such as colour, clip, effects and pivot, plus the GL10 stored in GLWrapper.gl.
 * Around this sit 8.8 fixed-point and 256-step angle math, little-endian byte packing, whole-file
 * resource packs and one-record stores.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.GameCanvas;

/**
 * The static library under Game: the frame loop, input, drawing on GL, the effects stack, fixed
 * point and angle math, resource packs and record stores. All drawing state is static.
 *
 * A frame: the loop thread asks for one every frameInterval ms with postInvalidate; onSurfaceDraw
 * then, on the GL thread, takes the input that arrived since the last frame, calls update() and
 * paint(). Both run on the GL thread, so textures made while updating (Sprite.load) have the GL
 * context.
 */
public class GLLib extends GameCanvas {
    /** Largest Bezier step t: 1.0 in 8.8 fixed point. */
    public static final int bezierMax = 256;
    /** Rotation units (degrees) per quarter turn. */
    public static final int rotationStep = 90;
    /** Step, in 8.8 fixed point (one pixel), by which a blocked actor is nudged sideways. */
    public static final int nudgeStep = 256;

    /** Time between frames asked by the loop thread, in ms. */
    static final int frameInterval = 40;
    /** Duration of the last frame, in ms. */
    public static int frameTime;
    /**
     * Incremented once per onSurfaceDraw, whether paused or not, so it counts drawn frames.
     */
    public static int frameCounter;
    /** The application is paused: no update runs and the sound thread starts nothing. */
    public static boolean paused;
    public static boolean touchEnabled = true;
    /** The drawing target passed to every Sprite paint; it carries no state. */
    public static Marker graphics = new Marker();

    /**
     * The live loop thread. runLoop keeps looping only while this field still points at its own
     * thread, so pause ends a loop by clearing it and resume starts a fresh one.
     */
    private static Thread loopThread;
    /**
     * Start of the last drawn frame in ms. 0 means no frame since resume, so the next frameTime
     * falls back to frameInterval instead of counting the paused time.
     */
    private static long lastFrameStart;
    /**
     * Set by the constructor and onSizeChanged. beginFrame uses them for viewport and projection,
     * and setClip uses the height to flip y for the scissor.
     */
    private static int surfaceWidth;
    private static int surfaceHeight;
    /**
     * Held for the whole of onSurfaceDraw and between beginGLCalls and endGLCalls. Being
     * reentrant, the GL thread may call beginGLCalls from update or paint without blocking itself.
     */
    private static final ReentrantLock glLock = new ReentrantLock();

    public GLLib() {
        surfaceWidth = getWidth();
        surfaceHeight = getHeight();
    }

    // --------------------------------------------------------------------------------------------
    // Frame loop and the hooks Game overrides

    /** The game's logic for one frame of frameTime ms; called on the GL thread before paint. */
    protected void update() {
    }

    /** Draws the frame; the screen is cleared and clip, colour and effects are reset before. */
    protected void paint() {
    }

    /** Touch hooks, called on the GL thread before update, in the order the touches came. */
    protected void pointerPressed(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /** Starts (or restarts) the frame loop. */
    public void resume() {
        // Clearing lastFrameStart makes the first frame after resume report frameTime 40 rather
        // than the length of the pause.
        paused = false;
        lastFrameStart = 0;
        // A loop that is still running is kept, so calling resume twice never starts a second
        // loop.
        if (loopThread == null) {
            loopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runLoop();
                }
            }, "GLLibLoop");
            loopThread.start();
        }
    }

    /** Stops the frame loop; paused stays true until resume. */
    public void pause() {
        paused = true;
        // Clearing the field first ends the loop even if the interrupt lands outside sleep,
        // because the while check fails on the next round; the interrupt ends a sleep at once.
        Thread thread = loopThread;
        loopThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Paces redraw requests on an absolute schedule: next advances by 40 ms each round, so time
     * spent posting shortens the sleep. Example: next 1000, now 1010 after posting gives next 1040
     * and a sleep of 30.
     */
    private void runLoop() {
        Thread self = Thread.currentThread();
        long next = System.currentTimeMillis();
        while (loopThread == self) {
            postInvalidate();
            next += frameInterval;
            long now = System.currentTimeMillis();
            // A late frame does not make the next ones come faster.
            if (next < now) {
                next = now;
            }
            try {
                Thread.sleep(Math.max(1L, next - now));
            } catch (InterruptedException e) {
                // The interrupt from pause ends the thread here.
                return;
            }
        }
    }

    @Override
    public void onSurfaceDraw(GL10 gl) {
        glLock.lock();
        try {
            // The static drawing methods and setClip fetch the frame's GL10 from this field.
            GLWrapper.gl = gl;
            long now = System.currentTimeMillis();
            // Example: frames starting at 1000 and 1043 give frameTime 43; the first frame after
            // resume gives 40.
            frameTime = lastFrameStart == 0 ? frameInterval : (int) (now - lastFrameStart);
            lastFrameStart = now;
            frameCounter++;
            // Input is taken before update, so the pointer hooks and isKeyPressed see this frame's
            // input. It is taken even while paused, so the pointer hooks still run then.
            applyInput();
            if (!paused) {
                update();
            }
            // beginFrame runs after update, so effects, colour, clip and scalePosition left by
            // update are reset and paint starts from the same state every frame.
            beginFrame(gl);
            paint();
        } finally {
            // Unlocking in finally means an exception in update or paint cannot leave beginGLCalls
            // blocked for good.
            glLock.unlock();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // The next beginFrame reads these, so viewport, projection and clip follow the new size
        // from the next frame on.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public static int getScreenWidth() {
        return surfaceWidth;
    }

    public static int getScreenHeight() {
        return surfaceHeight;
    }

    /**
     * Sets up 2D drawing in screen pixels. glOrthof with bottom = surfaceHeight and top = 0 puts
     * the origin at the top left with y growing down, as MIDP drawing expects. The depth test is
     * off, so later draws cover earlier ones, and blending mixes by source alpha. The vertex array
     * stays enabled for every draw of the frame.
     */
    private static void beginFrame(GL10 gl) {
        gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, surfaceWidth, surfaceHeight, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // The effect stack, scalePosition, colour and clip are reset every frame, but pivotX and
        // pivotY are not.
        popEffects();
        scalePosition = false;
        color = 0xFF000000;
        // setClip comes last because it needs GLWrapper.gl, which onSurfaceDraw has just stored.
        setClip(0, 0, surfaceWidth, surfaceHeight);
    }

    /** GL work off the frame (texture uploads) waits for the frame being drawn, and the reverse. */
    public static void beginGLCalls() {
        // Blocks while a frame is drawn on the GL thread. Each call must be paired with endGLCalls
        // on the same thread, because a ReentrantLock may only be released by its owner.
        glLock.lock();
    }

    public static void endGLCalls() {
        glLock.unlock();
    }

    /** New textures filter linearly; Sprite pads their transparent edges against bleeding. */
    public static boolean isLinearFiltering() {
        return true;
    }

    public static boolean isFillEdgesEnabled() {
        return isLinearFiltering();
    }

    public static void releaseMemory() {
        // Only a request to collect; the runtime decides whether anything is freed.
        System.gc();
    }

    // --------------------------------------------------------------------------------------------
    // Input. Keys are game key indices: 19 back, 24 menu, 2/4/8/16 left/right/up/down, 5 fire.

    private static final Object inputLock = new Object();
    /**
     * Bit n is set while game key n is down. The highest index used, 24, fits an int.
     */
    private static int keysHeld;
    /**
     * keysPressed is the snapshot for the current frame; pendingKeys gathers new presses between
     * frames under inputLock.
     */
    private static int keysPressed;
    private static int pendingKeys;
    // touches since the last frame: kind (0 down, 1 move, 2 up), x, y
    private static final int[] touches = new int[3 * 32];
    /**
     * Number of queued touch triples, at most 32.
     */
    private static int touchCount;
    /**
     * The GL thread's copy of the queue, so the hooks run without holding inputLock while new
     * touches keep arriving.
     */
    private static final int[] frameTouches = new int[touches.length];
    /**
     * pointerDown, pointerX and pointerY follow the queued touches in order, so after a frame they
     * hold the last touch of that frame.
     */
    private static boolean pointerDown;
    private static int pointerX;
    private static int pointerY;
    /**
     * pointerY as it was before this frame's touches were replayed.
     */
    private static int prevPointerY;

    /**
     * Maps Android key codes to the game key indices used as bit positions. It returns -1 for any
     * other key, so onKeyEvent returns false and leaves that event to the system.
     */
    private static int gameKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return 19;
            case KeyEvent.KEYCODE_MENU:
                return 24;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 4;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 8;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 16;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return 5;
            default:
                return -1;
        }
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int key = gameKey(event.getKeyCode());
        if (key < 0) {
            return false;
        }
        synchronized (inputLock) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the first down event (repeat count 0) marks a press, so holding a key gives
                // exactly one isKeyPressed frame while auto-repeat only keeps the held bit set.
                if (event.getRepeatCount() == 0) {
                    pendingKeys |= 1 << key;
                }
                keysHeld |= 1 << key;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // Release clears only the held bit. A press and release within one frame still
                // reads as pressed in the next frame, but not as held.
                keysHeld &= ~(1 << key);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int kind;
        // Only pointer 0 is followed: getX and getY without an index read it, and
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP fall to default and return false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                kind = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                kind = 1;
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is queued as a release, so pointerDown is cleared when the gesture is taken
            // away.
            case MotionEvent.ACTION_CANCEL:
                kind = 2;
                break;
            default:
                return false;
        }
        synchronized (inputLock) {
            // A full queue (no frames for a while) drops the newest touches.
            if (touchCount < touches.length / 3) {
                touches[touchCount * 3] = kind;
                touches[touchCount * 3 + 1] = (int) event.getX();
                touches[touchCount * 3 + 2] = (int) event.getY();
                touchCount++;
            }
        }
        return true;
    }

    /**
     * Under inputLock, moves pending presses into keysPressed and copies out the touch queue,
     * emptying both; the hooks run after the lock is released. keysPressed is replaced rather than
     * ORed, so a press counts for one frame only.
     */
    private void applyInput() {
        int count;
        synchronized (inputLock) {
            keysPressed = pendingKeys;
            pendingKeys = 0;
            count = touchCount;
            System.arraycopy(touches, 0, frameTouches, 0, count * 3);
            touchCount = 0;
        }
        // Saved before the replay, so with several moves in one frame getPointerY() -
        // getPrevPointerY() adds them all up; a frame without touches gives 0.
        prevPointerY = pointerY;
        // Example: a down at (10,20) and a move to (10,35) in one frame call
        // pointerPressed(10,20), then pointerDragged(10,35), leaving pointerY at 35 and
        // prevPointerY at its old value.
        for (int i = 0; i < count * 3; i += 3) {
            pointerX = frameTouches[i + 1];
            pointerY = frameTouches[i + 2];
            if (frameTouches[i] == 0) {
                pointerDown = true;
                pointerPressed(pointerX, pointerY);
            } else if (frameTouches[i] == 1) {
                pointerDragged(pointerX, pointerY);
            } else {
                pointerDown = false;
                pointerReleased(pointerX, pointerY);
            }
        }
    }

    /** The key went down since the last frame. */
    public static boolean isKeyPressed(int key) {
        // The shift binds tighter than &, so this tests bit key of the frame's presses; key must
        // be 0..31.
        return (keysPressed & 1 << key) != 0;
    }

    /** The key is held down. */
    public static boolean isKeyHeld(int key) {
        return (keysHeld & 1 << key) != 0;
    }

    /** A key or the pointer is held down. */
    public static boolean isAnyKeyHeld() {
        // A held touch counts like a held key.
        return keysHeld != 0 || pointerDown;
    }

    public static int getPointerX() {
        return pointerX;
    }

    public static int getPointerY() {
        return pointerY;
    }

    /** Pointer Y at the previous frame; getPointerY() - getPrevPointerY() is this frame's drag. */
    public static int getPrevPointerY() {
        return prevPointerY;
    }

    // --------------------------------------------------------------------------------------------
    // Fixed point (8.8) and integer math

    public static int toFixed(int v) {
        // Example: 3 becomes 768; fromFixed shifts arithmetically, so it floors: 384 gives 1 and
        // -384 gives -2.
        return v << 8;
    }

    public static int fromFixed(int v) {
        return v >> 8;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static float abs(float v) {
        return v < 0 ? -v : v;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * The bounds come first and the value last: clamp(0, 255, 300) gives 255.
     */
    public static int clamp(int min, int max, int v) {
        return v < min ? min : v > max ? max : v;
    }

    /** Keeps a scale-derived effect parameter within a byte, 0..255. */
    public static int clampScale(int v) {
        return clamp(0, 255, v);
    }

    /** Speeds in actor stats are already 8.8 steps per frame. */
    public static int toSpeed(int v) {
        return v;
    }

    public static int sqrt(int v) {
        // Truncates: 10 gives 3. A negative v gives NaN, which the int cast turns into 0.
        return (int) Math.sqrt(v);
    }

    public static int distance(int dx, int dy) {
        // Squaring in double avoids int overflow for large 8.8 distances; the result is truncated,
        // so (3,4) gives 5 and (1,1) gives 1.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Integer log2: 32 gives 5. */
    public static int log2(int v) {
        // Rounds down, so 33 also gives 5; 0 gives -1 because numberOfLeadingZeros(0) is 32.
        return 31 - Integer.numberOfLeadingZeros(v);
    }

    public static boolean sameSign(int a, int b) {
        // The XOR's sign bit is clear exactly when both signs match; zero counts as positive, so
        // (0,5) is true and (0,-1) is false.
        return (a ^ b) >= 0;
    }

    // --------------------------------------------------------------------------------------------
    // Angles: 256 steps per turn; cos and sin are scaled by 256, so callers write cos(a) * r >> 8.

    private static final int[] sinTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Worked values: entry 64 (a quarter turn) is 256, entry 128 rounds to 0, entry 192 is
            // -256.
            sinTable[i] = (int) Math.round(Math.sin(i * Math.PI / 128) * 256);
        }
    }

    public static int sin(int angle) {
        // Masking wraps any int, negative ones too: -1 & 255 is 255, so sin(-1) equals sin(255).
        return sinTable[angle & 255];
    }

    public static int cos(int angle) {
        // cos is sin a quarter turn later: cos(0) reads entry 64, which is 256.
        return sinTable[(angle + 64) & 255];
    }

    /** Angle 0..255 of the vector (dx, dy), x first: cos gives its x direction, sin its y. */
    public static int atan2(int dx, int dy) {
        // With y down, (0,10) gives 64 and (-1,0) gives 128. A negative result from Math.atan2
        // wraps through the mask, so (0,-10) gives -64 & 255 = 192.
        return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
    }

    public static int degreesToAngle(int degrees) {
        // Truncates toward zero and does not wrap: 90 gives 64, 1 gives 0 and -90 gives -64;
        // wrapAngle, or the mask inside sin and cos, brings such values into range.
        return degrees * 256 / 360;
    }

    public static int wrapAngle(int angle) {
        return angle & 255;
    }

    /** Size of the box holding a w by h box turned by rotation degrees: out[0] wide, out[1] high. */
    public static void rotateSize(int rotation, int w, int h, int[] out) {
        // Example: 90 degrees turns 100 by 50 into 50 by 100, and 45 degrees turns 100 by 100 into
        // 141 by 141.
        double a = Math.toRadians(rotation);
        double c = Math.abs(Math.cos(a));
        double s = Math.abs(Math.sin(a));
        out[0] = (int) Math.round(w * c + h * s);
        out[1] = (int) Math.round(w * s + h * c);
    }

    // --------------------------------------------------------------------------------------------
    // Curves and geometry; results stay in static fields

    private static int curveX;
    private static int curveY;
    private static int intersectX;
    private static int pointX;
    private static int pointY;

    /** Quadratic Bezier from (x0, y0) over (cx, cy) to (x1, y1) at t in 1/256 (0..bezierMax). */
    public static void computeBezier(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        long u = 256 - t;
        // The weights u², 2ut and t² always add up to 65536, so >> 16 divides them out, and longs
        // keep 8.8 coordinates from overflowing. Example: t 128 from x 0 over 256 to 512 gives (0
        // + 8388608 + 8388608) >> 16 = 256.
        curveX = (int) ((u * u * x0 + 2 * u * t * cx + (long) t * t * x1) >> 16);
        curveY = (int) ((u * u * y0 + 2 * u * t * cy + (long) t * t * y1) >> 16);
    }

    public static int bezierX() {
        return curveX;
    }

    public static int bezierY() {
        return curveY;
    }

    /** 1 when segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4), else 0; see getIntersectX. */
    public static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // d is the cross product of the two directions; 0 means parallel or collinear, which
        // counts as no crossing even when collinear segments overlap.
        long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
        if (d == 0) {
            return 0;
        }
        // a / d and c / d are the crossing's positions along the first and second segment. Making
        // d positive lets the 0..d checks below stand in for a division, and the ends count as
        // touching.
        long a = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
        long c = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
        if (d < 0) {
            d = -d;
            a = -a;
            c = -c;
        }
        if (a < 0 || a > d || c < 0 || c > d) {
            return 0;
        }
        // Example: (0,0)-(10,0) against (5,-5)-(5,5) gives d 100, a 50 and c 50, so x is 0 + 10 *
        // 50 / 100 = 5. Only x is kept, and the long division truncates toward zero.
        intersectX = (int) (x1 + (x2 - x1) * a / d);
        return 1;
    }

    /** X of the crossing last found by intersectSegments. */
    public static int getIntersectX() {
        return intersectX;
    }

    /** The box (x1,y1)-(x2,y2), corners in any order, overlaps rect {left, top, right, bottom}. */
    public static boolean intersectsRect(int[] rect, int x1, int y1, int x2, int y2) {
        // The edges are inclusive, so a box that only shares an edge with the rect overlaps.
        return rect[0] <= max(x1, x2) && rect[2] >= min(x1, x2) && rect[1] <= max(y1, y2) && rect[3] >= min(y1, y2);
    }

    /** Non-zero when the segment touches the rect (rx, ry, rw, rh). */
    public static int lineIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        int right = rx + rw;
        int bottom = ry + rh;
        // A first endpoint inside counts at once, because a segment lying wholly inside crosses no
        // edge; intersectX is then left as it was.
        if (x1 >= rx && x1 <= right && y1 >= ry && y1 <= bottom) {
            return 1;
        }
        // The edges are tested top, right, bottom, left. The bitwise | runs all four tests, so
        // getIntersectX ends up holding the crossing with the last edge hit in that order.
        return intersectSegments(x1, y1, x2, y2, rx, ry, right, ry) | intersectSegments(x1, y1, x2, y2, right, ry, right, bottom)
                | intersectSegments(x1, y1, x2, y2, rx, bottom, right, bottom) | intersectSegments(x1, y1, x2, y2, rx, ry, rx, bottom);
    }

    /** A scratch point kept for the caller. */
    public static void setPointX(int x) {
        pointX = x;
    }

    public static void setPointY(int y) {
        pointY = y;
    }

    public static int getPointX() {
        return pointX;
    }

    public static int getPointY() {
        return pointY;
    }

    // --------------------------------------------------------------------------------------------
    // Random

    private static final Random randomGenerator = new Random();

    /** Uniform in [min, max): max itself never comes. */
    public static int random(int min, int max) {
        // nextInt needs a positive bound, so an empty or reversed range returns min without
        // drawing: random(3,3) gives 3.
        return max > min ? min + randomGenerator.nextInt(max - min) : min;
    }

    public static int nextRandom() {
        return randomGenerator.nextInt();
    }

    public static long randomLong() {
        return randomGenerator.nextLong();
    }

    // --------------------------------------------------------------------------------------------
    // Little-endian byte packing, arrays and text

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static short readShort(byte[] data, int offset) {
        // The low byte is masked, and the high byte's sign extension is cut off by the short cast:
        // bytes 34 12 give 0x1234, and FF FF give -1.
        return (short) (data[offset] & 0xFF | data[offset + 1] << 8);
    }

    public static int readInt(byte[] data, int offset) {
        // The top byte needs no mask, because its sign extension is shifted out past bit 31.
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
    }

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static void writeShort(byte[] data, int offset, int value) {
        // The casts keep the low 8 bits, so any bits above 16 are dropped.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        // Example: 0x12345678 is written as the bytes 78 56 34 12.
        writeShort(data, offset, value);
        writeShort(data, offset + 2, value >> 16);
    }

    public static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void fill(int[] array, int value) {
        Arrays.fill(array, value);
    }

    private static String[] texts;

    public static String getText(int id) {
        return texts[id];
    }

    /** The text with every "%s" replaced by value. */
    public static String formatString(String text, String value) {
        // A literal replace, not a regex: "Level %s" with "3" gives "Level 3".
        return text.replace("%s", value);
    }

    /**
     * Reverses, in place, each run of right-to-left letters (and the spaces inside it) among the
     * first length chars, so that they are drawn left to right in reading order; codes and other
     * chars stay where they are. The one caller passes both flags true, which is what this does.
     */
    public static void reorderText(char[] text, int length, boolean reverseRuns, boolean keepCodes) {
        // A run starts at a right-to-left char and spans the right-to-left chars and spaces after
        // it. end stops just after the last right-to-left char, so trailing spaces stay outside
        // the run. end is always past i, so the walk always advances.
        int i = 0;
        while (i < length) {
            if (!isRightToLeft(text[i])) {
                i++;
                continue;
            }
            int end = i;
            for (int j = i; j < length && (isRightToLeft(text[j]) || text[j] == ' '); j++) {
                if (text[j] != ' ') {
                    end = j + 1;
                }
            }
            // Example with right-to-left letters A and B: "xA B y" has the run A, space, B at
            // indices 1..3, which becomes B, space, A, giving "xB A y"; the space at index 4 is
            // not moved.
            for (int a = i, z = end - 1; a < z; a++, z--) {
                char c = text[a];
                text[a] = text[z];
                text[z] = c;
            }
            i = end;
        }
    }

    private static boolean isRightToLeft(char c) {
        // Only the strong R and AL classes count; digits and neutrals do not, so a number inside a
        // right-to-left run splits it into two runs, each reversed on its own.
        byte d = Character.getDirectionality(c);
        return d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    // --------------------------------------------------------------------------------------------
    // Log and debug hooks

    public static void log(String message) {
        Log.d("GLLib", message);
    }

    /** priority is an android.util.Log level (3 debug, 6 error). */
    public static void log(String message, String tag, int priority) {
        Log.println(priority, tag, message);
    }

    /** Marks a check or trace point; it does nothing. */
    public static void debugTrace() {
    }

    // --------------------------------------------------------------------------------------------
    // Resource packs

    private static String packName;
    /**
     * The whole pack file is held in memory; packOffsets holds where each entry's 5-byte header
     * starts, and packName is set only once a pack has loaded fully.
     */
    private static byte[] packData;
    private static int[] packOffsets;
    /** Type key of the entry read last: 0 plain data, else the media type (1 WAV, 2 MIDI). */
    public static int packEntryType;
    /**
     * Set by every successful readPackEntry and not cleared by closePack.
     */
    private static String resourcePath;
    private static int resourceIndex;

    /*
     * A pack named "/6" is the class-path resource "/6" (file src/main/resources/6). Little-endian:
     *   u16 count
     *   count entries, each: u8 type, s32 length, then length bytes
     * Entry i is the i-th (0-based). type is 0 for plain data; for sounds it is the media-type key
     * (1 = WAV, 2 = MIDI) that readPackEntry leaves in packEntryType.
     */
    public static void openPack(String name) {
        // Opening the open pack again keeps it as it is. Any other name drops the current pack
        // first, so a failed open leaves no pack open.
        if (name.equals(packName)) {
            return;
        }
        closePack();
        // Names starting with "/" are resolved from the class-path root.
        InputStream in = GLLib.class.getResourceAsStream(name);
        if (in == null) {
            log("no pack " + name);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole stream into memory; the loop stops at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            byte[] data = bytes.toByteArray();
            // The count is read as unsigned, up to 65535: header bytes 03 00 give 3 entries.
            int[] offsets = new int[readShort(data, 0) & 0xFFFF];
            int offset = 2;
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = offset;
                // Each entry is a 5-byte header (type, then length) followed by its body. Example:
                // entry 0 at offset 2 with length 10 puts entry 1 at 17.
                offset += 5 + readInt(data, offset + 1);
            }
            // These are assigned only after every offset is computed, so an unreadable pack leaves
            // none open.
            packData = data;
            packOffsets = offsets;
            packName = name;
        } catch (IOException e) {
            log("pack " + name + " unreadable: " + e);
        }
    }

    /** The bytes of entry index of the open pack, or null when there is no such entry. */
    public static byte[] readPackEntry(int index) {
        if (packData == null || index < 0 || index >= packOffsets.length) {
            return null;
        }
        int offset = packOffsets[index];
        // packEntryType, resourcePath and resourceIndex change only on a successful read; a null
        // result leaves them as they were.
        packEntryType = packData[offset] & 0xFF;
        resourcePath = packName;
        resourceIndex = index;
        // Returns a copy, so callers may change it without touching the pack. Example: a header at
        // 17 has its type at 17, its length at 18..21 and its body from 22.
        return Arrays.copyOfRange(packData, offset + 5, offset + 5 + readInt(packData, offset + 1));
    }

    public static void closePack() {
        // After closing, opening even the same name reads the file again.
        packName = null;
        packData = null;
        packOffsets = null;
    }

    /** Pack name of the entry read last. */
    public static String getCurrentResourcePath() {
        return resourcePath;
    }

    public static int getCurrentResourceIndex() {
        return resourceIndex;
    }

    // --------------------------------------------------------------------------------------------
    // Record stores: one record (id 1) per store

    public static byte[] rmsLoad(String name) {
        try {
            // false means the store is not created, so a missing store throws RecordStoreException
            // and gives null. An empty store also gives null, and the store is closed on every
            // path.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void rmsSave(String name, byte[] data) throws RecordStoreException {
        // true creates the store if it is missing. The first save adds the record, which becomes
        // id 1; later saves overwrite id 1, so the store keeps one record. Failures reach the
        // caller.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /** key is taken as given and not used: the record store has no key. Null when there is no record. */
    public static byte[] rmsRead(String name, String key) {
        return rmsLoad(name);
    }

    public static void rmsWrite(String name, byte[] data, String key) throws RecordStoreException {
        rmsSave(name, data);
    }

    // --------------------------------------------------------------------------------------------
    // Media

    private static int mediaType;

    /** Media-type key (packEntryType) of the next sound; the player also finds the type in the bytes. */
    public static void setMediaType(int type) {
        mediaType = type;
    }

    // --------------------------------------------------------------------------------------------
    // Effects: a stack of (id, params). 12 alpha: param 1 = 0..255. 18 scale: param 0 = rotation in
    // degrees (-1 or 0 none), 1 = scale %, 2 = alpha 0..255, 3 and 4 are kept for the caller. 19
    // tint: param 0 = ARGB, param 1 = 1 lays the colour over the texels at its alpha. They apply to
    // drawRegion; setScalePosition(true) also scales positions under 18.

    private static final int[] effectIds = new int[16];
    private static final int[][] effectParams = new int[16][5];
    private static int effectCount;
    /**
     * Reset to false by every beginFrame.
     */
    private static boolean scalePosition;
    /**
     * Not reset per frame: the pivot stays until it is set again. It is in unscaled pixels, and
     * drawRegion multiplies it by the scale.
     */
    private static int pivotX;
    private static int pivotY;

    public static void pushEffect(int id) {
        // A 17th push is ignored, so a later pop of that id removes an older push instead.
        if (effectCount < effectIds.length) {
            int[] params = effectParams[effectCount];
            // Rows are reused, so old values are cleared first. The defaults are: 12 fully opaque,
            // 18 unrotated at 100% and opaque, any other id all zeros.
            Arrays.fill(params, 0);
            if (id == 12) {
                params[1] = 255;
            } else if (id == 18) {
                params[0] = -1;
                params[1] = 100;
                params[2] = 255;
            }
            effectIds[effectCount++] = id;
        }
    }

    /**
     * Searches from the top down, so the latest push of an id wins; it gives -1 when the id is not
     * on the stack. Every effect getter and setter goes through it.
     */
    private static int topEffect(int id) {
        for (int i = effectCount - 1; i >= 0; i--) {
            if (effectIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Removes the latest push of id. */
    public static void popEffect(int id) {
        // The entries above the removed one move down. Rows are swapped rather than copied, so no
        // two slots share an array. Example: [12, 18] pop(12) leaves [18] with 18's own
        // parameters.
        int i = topEffect(id);
        if (i >= 0) {
            effectCount--;
            for (; i < effectCount; i++) {
                effectIds[i] = effectIds[i + 1];
                int[] params = effectParams[i];
                effectParams[i] = effectParams[i + 1];
                effectParams[i + 1] = params;
            }
        }
    }

    /** all removes every push of id, not only the latest. */
    public static void popEffect(int id, boolean all) {
        popEffect(id);
        // With all set, this repeats until no push of id is left.
        while (all && topEffect(id) >= 0) {
            popEffect(id);
        }
    }

    public static void popEffects() {
        // Only the count is reset; old rows are cleared by the next pushEffect.
        effectCount = 0;
    }

    public static boolean isEffectActive(int id) {
        return topEffect(id) >= 0;
    }

    /** Sets a parameter of the latest push of id. */
    public static void setEffectParam(int id, int index, int value) {
        // Does nothing when id is not on the stack; index must be 0..4.
        int i = topEffect(id);
        if (i >= 0) {
            effectParams[i][index] = value;
        }
    }

    /** The scale % of effect 18. */
    public static void setEffectScale(int scale) {
        setEffectParam(18, 1, scale);
    }

    public static int getEffectParam(int id, int index) {
        int i = topEffect(id);
        // Gives 0 when id is not on the stack.
        return i >= 0 ? effectParams[i][index] : 0;
    }

    /** Draws go to GL at once, so there is nothing to hold back until a flush. */
    public static void setAutoFlush(boolean auto) {
    }

    public static int getScaleX() {
        // 100 when no scale effect is on the stack. There is one scale parameter, so getScaleY
        // returns the same value.
        return isEffectActive(18) ? getEffectParam(18, 1) : 100;
    }

    public static int getScaleY() {
        return getScaleX();
    }

    public static int getRotation() {
        // The -1 default and an absent effect both come out as 0, which drawRegion treats as no
        // rotation.
        return max(0, getEffectParam(18, 0));
    }

    /** On, the pushed scale (18) moves the positions too, so a grid of cells drawn at unscaled steps stays joined. */
    public static void setScalePosition(boolean on) {
        scalePosition = on;
    }

    public static boolean isScalePosition() {
        return scalePosition;
    }

    /** Rotation centre, relative to the drawn region's position. */
    public static void setPivotX(int x) {
        pivotX = x;
    }

    public static void setPivotY(int y) {
        pivotY = y;
    }

    // --------------------------------------------------------------------------------------------
    // Paint filters: the current PaintState, and per sprite source (pack name, entry index) the
    // filters listed in paintStates.

    private static PaintState paintState;
    /**
     * Each entry pairs a pack name (label) and an entry index (code) with a PaintState (handle);
     * findPaintState returns the first match, or null.
     */
    static NamedCode[] paintStates = new NamedCode[0];

    public static boolean isPaintFilterEnabled() {
        return paintState != null;
    }

    public static PaintState getCurrentPaintState() {
        return paintState;
    }

    public static void setPaintState(PaintState state) {
        paintState = state;
    }

    public static PaintState findPaintState(String name, int index) {
        for (NamedCode entry : paintStates) {
            if (entry.code == index && entry.label.equals(name)) {
                return entry.handle;
            }
        }
        return null;
    }

    public static int applyPaintFilter(int argb, PaintState state) {
        int filter = state.color;
        // Each RGB channel is scaled by the filter's channel / 255; the colour's alpha is kept and
        // the filter's is ignored. Example: 0xFF808080 with filter 0x00FF8000 gives red 128, green
        // 128 * 128 / 255 = 64 and blue 0, so 0xFF804000.
        return argb & 0xFF000000 | ((argb >> 16 & 0xFF) * (filter >> 16 & 0xFF) / 255) << 16
                | ((argb >> 8 & 0xFF) * (filter >> 8 & 0xFF) / 255) << 8 | (argb & 0xFF) * (filter & 0xFF) / 255;
    }

    // --------------------------------------------------------------------------------------------
    // Drawing on the frame's GL10, in screen pixels

    private static int color = 0xFF000000;
    private static Font font;
    private static Paint textPaint;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * 512 floats is 256 points, shared by all shape draws. vertexCount counts the points queued
     * for the next draw and is reset after each draw. A full circle arc needs 62 points, including
     * the fan's centre.
     */
    private static final FloatBuffer vertexBuffer = floatBuffer(512);
    /**
     * texBuffer holds s and t for 4 corners, colorBuffer RGBA for 4 corners.
     */
    private static final FloatBuffer texBuffer = floatBuffer(8);
    private static final FloatBuffer colorBuffer = floatBuffer(16);
    private static int vertexCount;
    // per MIDP transform: s then t of the source, as 0 = p, 1 = 1 - p, 2 = q, 3 = 1 - q of the
    // destination (p across, q down)
    private static final byte[] transformUV = { 0, 2, 0, 3, 1, 2, 1, 3, 2, 0, 2, 1, 3, 0, 3, 1 };

    private static FloatBuffer floatBuffer(int floats) {
        // GL reads client arrays from direct buffers in native byte order, 4 bytes per float.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** MIDP colour: RGB only, drawn opaque. */
    public static void setColor(int rgb) {
        // The filter is applied when the colour is set, so changing paintState later does not
        // recolour a colour that is already set; setColorWithAlpha skips the filter.
        color = 0xFF000000 | rgb;
        if (paintState != null) {
            color = applyPaintFilter(color, paintState);
        }
    }

    public static void setColorWithAlpha(int argb) {
        color = argb;
    }

    public static void setFont(Font f) {
        font = f;
    }

    public static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        GL10 gl = GLWrapper.gl;
        if (gl != null) {
            gl.glEnable(GL10.GL_SCISSOR_TEST);
            // The GL scissor counts y from the bottom, so y is flipped: clip y 10 with height 100
            // on a 480 surface gives scissor y 370. Negative sizes become 0, and before any GL10
            // is stored only the fields change.
            gl.glScissor(x, surfaceHeight - y - height, max(0, width), max(0, height));
        }
    }

    public static int getClipX() {
        return clipX;
    }

    public static int getClipY() {
        return clipY;
    }

    public static int getClipWidth() {
        return clipWidth;
    }

    public static int getClipHeight() {
        return clipHeight;
    }

    private static void vertex(float x, float y) {
        // Absolute puts leave the buffer's position alone; drawVertices rewinds it to 0 before
        // handing the buffer to GL.
        vertexBuffer.put(vertexCount * 2, x);
        vertexBuffer.put(vertexCount * 2 + 1, y);
        vertexCount++;
    }

    private static void glColor(GL10 gl, int argb, float alpha) {
        // >>> 24 reads alpha unsigned, so an alpha byte of FF gives 255 rather than -1; alpha
        // further scales it.
        gl.glColor4f((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f * alpha);
    }

    /**
     * Draws the queued points in the current colour and empties the queue. Inside fillGradientRect
     * the colour array is on, and its colours win over this glColor.
     */
    private static void drawVertices(int mode) {
        GL10 gl = GLWrapper.gl;
        glColor(gl, color, 1f);
        vertexBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(mode, 0, vertexCount);
        vertexCount = 0;
    }

    public static void fillRect(float x, float y, float w, float h) {
        // The corners go top left, top right, bottom left, bottom right, which is the order a
        // triangle strip needs to make two triangles covering exactly w by h.
        vertex(x, y);
        vertex(x + w, y);
        vertex(x, y + h);
        vertex(x + w, y + h);
        drawVertices(GL10.GL_TRIANGLE_STRIP);
    }

    /** MIDP outline: covers w + 1 by h + 1 pixels. */
    public static void drawRect(float x, float y, float w, float h) {
        vertex(x, y);
        vertex(x + w, y);
        vertex(x + w, y + h);
        vertex(x, y + h);
        drawVertices(GL10.GL_LINE_LOOP);
    }

    public static void drawLine(float x1, float y1, float x2, float y2) {
        vertex(x1, y1);
        vertex(x2, y2);
        drawVertices(GL10.GL_LINES);
    }

    public static void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        vertex(x1, y1);
        vertex(x2, y2);
        vertex(x3, y3);
        drawVertices(GL10.GL_TRIANGLES);
    }

    // points of the arc of the ellipse centred at (cx, cy) with radii rx, ry; MIDP angles: degrees,
    // 0 at three o'clock, counter-clockwise
    private static void arcVertices(float cx, float cy, float rx, float ry, int start, int arc) {
        // One segment per 6 degrees and at least one: an arc of 90 gives 15 segments over 16
        // points, an arc of 5 gives 1. Subtracting the sine makes positive angles turn
        // counter-clockwise on the y-down screen; a negative arc goes clockwise.
        int steps = max(1, abs(arc) / 6);
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(start + (double) arc * i / steps);
            vertex(cx + (float) Math.cos(a) * rx, cy - (float) Math.sin(a) * ry);
        }
    }

    public static void fillArc(float x, float y, float w, float h, int start, int arc) {
        // The centre goes first, so the fan closes the pie slice of the ellipse fitted to the box.
        vertex(x + w / 2, y + h / 2);
        arcVertices(x + w / 2, y + h / 2, w / 2, h / 2, start, arc);
        drawVertices(GL10.GL_TRIANGLE_FAN);
    }

    public static void drawArc(float x, float y, float w, float h, int start, int arc) {
        // An open line strip, so no chord is drawn back to the start.
        arcVertices(x + w / 2, y + h / 2, w / 2, h / 2, start, arc);
        drawVertices(GL10.GL_LINE_STRIP);
    }

    /** MIDP drawRoundRect: corners are quarter ellipses of arcW by arcH; with arcs the size, an ellipse. */
    public static void drawEllipse(int x, int y, int w, int h, int arcW, int arcH) {
        float rx = arcW / 2f;
        float ry = arcH / 2f;
        // The corner arcs go top right, top left, bottom left, bottom right, one after another
        // counter-clockwise, so the loop's joining lines form the straight sides and the closing
        // line joins the last arc to the first.
        arcVertices(x + w - rx, y + ry, rx, ry, 0, 90);
        arcVertices(x + rx, y + ry, rx, ry, 90, 90);
        arcVertices(x + rx, y + h - ry, rx, ry, 180, 90);
        arcVertices(x + w - rx, y + h - ry, rx, ry, 270, 90);
        drawVertices(GL10.GL_LINE_LOOP);
    }

    /**
     * Rect shading from argb1 to argb2: mode 4 left to right, 8 right to left, 16 top to bottom, 32
     * bottom to top. Alpha is kept.
     */
    public static void fillGradientRect(float x, float y, float w, float h, int argb1, int argb2, int mode) {
        // Swapping the colours reduces the two reversed modes to 4 and 16.
        if (mode == 8 || mode == 32) {
            int c = argb1;
            argb1 = argb2;
            argb2 = c;
        }
        boolean across = mode == 4 || mode == 8;
        // The corners follow fillRect's vertex order. Across gives argb1 on the left and argb2 on
        // the right; otherwise argb1 is on top and argb2 at the bottom, and GL blends in between.
        int[] corners = { argb1, across ? argb2 : argb1, across ? argb1 : argb2, argb2 };
        for (int i = 0; i < 4; i++) {
            int c = corners[i];
            colorBuffer.put(i * 4, (c >> 16 & 0xFF) / 255f);
            colorBuffer.put(i * 4 + 1, (c >> 8 & 0xFF) / 255f);
            colorBuffer.put(i * 4 + 2, (c & 0xFF) / 255f);
            colorBuffer.put(i * 4 + 3, (c >>> 24) / 255f);
        }
        GL10 gl = GLWrapper.gl;
        // The colour array is on only for this draw, so every other draw takes its colour from
        // glColor.
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        colorBuffer.position(0);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        fillRect(x, y, w, h);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    /** fillGradientRect for colours with alpha below 255: beginFrame turns blending on, so it is the same. */
    public static void fillGradientRectAlpha(float x, float y, float w, float h, int argb1, int argb2, int mode) {
        fillGradientRect(x, y, w, h, argb1, argb2, mode);
    }

    /** Text in the current font and colour at a MIDP anchor (20 top left, 17 top centre, 36 bottom left). */
    public static void drawString(String text, int x, int y, int anchor) {
        // Renders the text into a temporary bitmap exactly stringWidth by height, uploads it as a
        // texture, draws it through drawRegion and releases it, making a new texture on every
        // call. Text of width 0 draws nothing.
        Font f = font != null ? font : Font.getInstance();
        int w = f.stringWidth(text);
        int h = f.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
        }
        Paint paint = f.applyTo(textPaint);
        // The Paint that f.applyTo returns gets the full ARGB colour; effects 12, 18 and 19 still
        // apply through drawRegion.
        paint.setColor(color);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float ascent = -paint.ascent();
        // Drawing at y = ascent puts the tops of the glyphs at the top of the bitmap.
        new Canvas(bitmap).drawText(text, 0, ascent, paint);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();
        // Anchor 64 (baseline) moves y up by the ascent so the baseline lands on y, and the flag
        // is cleared; the box is then placed from its top.
        if ((anchor & 64) != 0) {
            y -= (int) ascent;
            anchor &= ~64;
        }
        GLTexture texture = GLTexture.create(pixels, w, h);
        drawRegion(texture, 0, 0, w, h, 0, x, y, anchor);
        texture.release();
    }

    /**
     * MIDP drawRegion of a GLTexture: the source rect (srcX, srcY, w, h) under MIDP transform at the
     * anchor. Effects 12, 18 and 19 apply.
     */
    public static void drawRegion(GLTexture texture, int srcX, int srcY, int width, int height, int transform,
            float x, float y, int anchor) {
        // Transforms 4..7 turn the region a quarter turn, so width and height swap.
        float w = transform >= 4 ? height : width;
        float h = transform >= 4 ? width : height;
        float alpha = 1f;
        float scaleX = 1f;
        float scaleY = 1f;
        int i = topEffect(12);
        if (i >= 0) {
            // Alpha from effect 12 is multiplied by the alpha of effect 18: 128 and 255 give about
            // 0.5.
            alpha = effectParams[i][1] / 255f;
        }
        i = topEffect(18);
        if (i >= 0) {
            alpha *= effectParams[i][2] / 255f;
            scaleX = getScaleX() / 100f;
            scaleY = getScaleY() / 100f;
            // The position itself is scaled, so at 50% x 200 becomes 100, and cells drawn at
            // 32-pixel steps keep touching at 16 pixels.
            if (scalePosition) {
                x *= scaleX;
                y *= scaleY;
            }
            w *= scaleX;
            h *= scaleY;
        }
        int rotation = getRotation();
        // The pivot is taken from the given point before the anchor shifts it, not from the
        // region's top-left corner.
        float centreX = x + pivotX * scaleX;
        float centreY = y + pivotY * scaleY;
        // 8 right and 1 horizontal centre; 32 bottom and 2 vertical centre; other bits leave the
        // point. Example: anchor 17 with w 100 at x 400 gives x 350.
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w / 2;
        }
        if ((anchor & 32) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h / 2;
        }
        // Texture coordinates are fractions of the texture's texWidth and texHeight, not of the
        // region's size.
        float u0 = srcX / (float) texture.texWidth;
        float du = width / (float) texture.texWidth;
        float v0 = srcY / (float) texture.texHeight;
        float dv = height / (float) texture.texHeight;
        // The corners follow the strip order from p and q; the transform table picks each corner's
        // s and t from p, 1 - p, q or 1 - q.
        for (int corner = 0; corner < 4; corner++) {
            int p = corner & 1;
            int q = corner >> 1;
            vertex(x + p * w, y + q * h);
            int[] pq = { p, 1 - p, q, 1 - q };
            texBuffer.put(corner * 2, u0 + pq[transformUV[transform * 2]] * du);
            texBuffer.put(corner * 2 + 1, v0 + pq[transformUV[transform * 2 + 1]] * dv);
        }
        GL10 gl = GLWrapper.gl;
        // The matrix turns the quad about the pivot and is pushed and popped, so other draws are
        // not turned. With y down, positive degrees turn it clockwise on screen.
        if (rotation != 0) {
            gl.glPushMatrix();
            gl.glTranslatef(centreX, centreY, 0);
            gl.glRotatef(rotation, 0, 0, 1);
            gl.glTranslatef(-centreX, -centreY, 0);
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getTextureId());
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        texBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
        vertexBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        // White with alpha under the default MODULATE mode keeps the texel colours and scales only
        // their alpha.
        gl.glColor4f(1, 1, 1, alpha);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        i = topEffect(19);
        // The tint pass draws the same quad a second time, and only when param 1 is 1; otherwise
        // effect 19 changes nothing here.
        if (i >= 0 && effectParams[i][1] == 1) {
            // the texels' shape in the tint colour: colour from glColor, alpha from texel x glColor
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_REPLACE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_PRIMARY_COLOR);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL10.GL_TEXTURE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL11.GL_PRIMARY_COLOR);
            glColor(gl, effectParams[i][0], alpha);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            // Puts back MODULATE, the mode the plain pass of every textured draw relies on.
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        if (rotation != 0) {
            gl.glPopMatrix();
        }
        // The quad was drawn here rather than by drawVertices, so the queue has to be emptied
        // here.
        vertexCount = 0;
    }
}
