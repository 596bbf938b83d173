/*
 * Runs the game without a screen for JUnit: one MicroEmulator per JVM, a fresh MIDlet before every
 * test, and frames driven by the test. startPhone reaches the emulator and the private gameCanvas
 * through reflection, then waits for the menu while the MIDlet's thread runs freely. After that it
 * calls hold, and from then on tests advance the game only through frame, press and release.
 * stopPhone lifts the hold so the MIDlet quits on its own thread.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.fail;

/**
 * Starts contra1 in MicroEmulator's phone without a screen, as the host starts it, and waits
 * until the MIDlet's own frame thread has loaded and opened the menu. Then it holds the phone's
 * event thread, so the MIDlet's frames wait and a test drives the frames itself through paint.
 */
public abstract class Phone {
    /**
     * Negative key codes passed straight to keyPressed and keyReleased for the arrows, the centre
     * key and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The menu's twelve-key sequence that sets cheatEnabled, as the phone's keys. */
    static final int[] CHEAT = {UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT,
        Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_POUND};

    /**
     * Static, so initParams runs once; every later test and restart reuses this emulator and its
     * in-memory record store.
     */
    private static Common emulator;
    protected contra1 midlet;
    protected contra1.GameCanvas game;
    private Graphics screen;
    /**
     * The latch of the current hold; letRun counts it down, and a second countdown on the same
     * latch does nothing.
     */
    private CountDownLatch release;

    @Before
    public void startPhone() throws Exception {
        if (emulator == null) {
            // Headless keeps its Common in a private field; reading it through reflection lets the
            // parameters below be set here.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            // The system class loader makes the MIDlet's contra1 the same class this code casts
            // to, and the memory store keeps records only for this JVM.
            emulator.initParams(new ArrayList<>(Arrays.asList("--quiet", "--rms", "memory", "--appclassloader", "system", "contra1")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        midlet = (contra1) MIDletBridge.getCurrentMIDlet();
        Field field = contra1.class.getDeclaredField("gameCanvas");
        field.setAccessible(true);
        game = (contra1.GameCanvas) field.get(midlet);
        // The MIDlet's thread still runs freely here, so loading and the menu happen as on a
        // phone.
        await(() -> game.state == 1 && game.currentSound == 0);
        screen = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
        // Holding comes last; holding earlier would stall the loading awaited above.
        hold();
    }

    /** Ends the MIDlet through its own quit path and waits until the host has taken it down. */
    @After
    public void stopPhone() throws Exception {
        game.quitRequested = true;
        letRun();
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Quits and starts the MIDlet again, as a user does between two sessions. */
    protected void restart() throws Exception {
        stopPhone();
        startPhone();
    }

    /**
     * Blocks the phone's event thread with a serial call, so the frames that the MIDlet's thread
     * asks for wait until letRun.
     */
    private void hold() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        release = done;
        Display.getDisplay(midlet).callSerially(() -> {
            // Counting held down first lets hold return only once this call occupies the event
            // thread.
            held.countDown();
            try {
                // An interrupt ends the hold just as letRun does.
                done.await();
            } catch (InterruptedException e) {
            }
        });
        held.await();
    }

    /** Lets the MIDlet's own frames run again. */
    protected void letRun() {
        release.countDown();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms for up to 10 s; a condition that is already true returns without
        // sleeping.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    protected void frame() {
        // Painting into the offscreen image runs one game frame on the test thread.
        game.paint(screen);
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Runs frames until the condition holds, at most limit of them; fails otherwise. */
    protected void framesUntil(int limit, BooleanSupplier condition) {
        // The condition is checked before each frame, so it must hold after at most limit frames.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == limit) fail("not reached in " + limit + " frames");
            frame();
        }
    }

    protected void press(int key) {
        game.keyPressed(key);
    }

    protected void release(int key) {
        game.keyReleased(key);
    }

    protected void tap(int key) {
        press(key);
        release(key);
    }

    /** From the menu: starts a game and runs until the player has landed and can be hit. */
    protected void startGame() {
        tap(FIRE);
        // Waits for gameplay past its entry, then for landing and readyTimer 30, when hits first
        // count.
        framesUntil(40, () -> game.state == 2 && !game.enterState);
        framesUntil(60, () -> game.playerState == 0 && game.readyTimer == 30);
    }

    /** Removes every sprite, so a test places only the ones it needs. */
    protected void clearField() {
        // There are 60 sprite slots of 8 ints each; int 6 set to -1 marks a free slot and int 0
        // holds the type.
        for (int i = 0; i < 60; i++) game.removeSprite(i);
    }

    protected void clearShots() {
        for (int i = 0; i < 15; i++) game.shots[i * 5] = 0;
        game.shotCount = 0;
    }

    protected int count(int type) {
        int n = 0;
        for (int i = 0; i < 60; i++) {
            if (game.sprites[i * 8 + 6] != -1 && game.sprites[i * 8] == type) n++;
        }
        return n;
    }
}
