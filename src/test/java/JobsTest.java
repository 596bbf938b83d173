/*
 * Drives the game through each job a user sees, from the menu onward, with one JUnit test per job.
 * Each test runs single frames by calling paint and sends key presses straight to the canvas.
 * Every test inherits Phone's setup, so it begins on the menu (state 1, title music 0) with a
 * fresh MIDlet whose own frame thread is held. It ends through the quit path. The assertions read
 * the canvas's public fields, so the state numbers, sound numbers and array layouts used here must
 * change together with the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test for each job in ../shared/JOBS.md, in its order.
 */
public class JobsTest extends Phone {

    @Test
    public void startAndLoading() {
        // The MIDlet's own thread got here: canvas shown, menu open, title music on.
        assertTrue(game.isShown());
        assertEquals(1, game.state);
        assertEquals(0, game.currentSound);
        // 20000 is the best score read when no saved record exists; bestScore expects the same
        // value after deleting the store.
        assertEquals(20000, game.best);
        assertNotNull(game.images[4]);
        assertNotNull(game.images[22]);
        assertNotNull(game.sounds[4]);
        // enemyData keeps four ints per record, so 26 * 4 + 2 is the third int of record 26, index
        // 106.
        assertEquals(10, game.enemyData[26 * 4 + 2]);

        // Loading again shows the three loading images in turn, one a frame.
        game.state = 0;
        // Resetting state and stateTimer to 0 replays loading; image 203 still being null after
        // the first frame shows one loading image per frame.
        game.stateTimer = 0;
        frame();
        assertNotNull(game.images[202]);
        assertNull(game.images[203]);
        frame();
        assertNotNull(game.images[203]);
        frame();
        assertNotNull(game.images[204]);
        // Three loading frames plus these four, seven in all from stateTimer 0, bring the menu
        // back.
        frames(4);
        assertEquals(1, game.state);
    }

    @Test
    public void mainMenu() {
        // UP from item 0 wraps to item 3 and DOWN from 3 wraps back to 0, so the menu has items 0
        // to 3; keys 8 and 2 act as DOWN and UP.
        tap(UP);
        assertEquals(3, game.menuItem);
        tap(DOWN);
        assertEquals(0, game.menuItem);
        tap(Canvas.KEY_NUM8);
        assertEquals(1, game.menuItem);
        tap(Canvas.KEY_NUM2);
        assertEquals(0, game.menuItem);

        for (int key : CHEAT) tap(key);
        assertTrue(game.cheatEnabled);

        // FIRE on item 0 starts a game: one frame later the stage intro (state 4) runs and the
        // cheat flag has been cleared.
        tap(FIRE);
        frame();
        assertEquals(4, game.state);
        assertFalse(game.cheatEnabled);
    }

    @Test
    public void soundMenu() {
        tap(DOWN);
        tap(FIRE);
        frames(2);
        assertEquals(7, game.state);

        // The first FIRE turns effects off and stops the music, and a sound requested afterwards
        // does not start either.
        tap(FIRE);
        frame();
        assertEquals(0, game.soundEffects);
        assertEquals(-1, game.currentSound);
        game.setPendingSound(0);
        frame();
        assertEquals(-1, game.currentSound);

        // Turning effects back on still plays nothing while the sound menu is open; leaving it
        // brings back title music 0 two frames later.
        tap(FIRE);
        frame();
        assertEquals(1, game.soundEffects);
        assertEquals(-1, game.currentSound);

        tap(DOWN);
        tap(FIRE);
        frame();
        assertEquals(1, game.state);
        frames(2);
        assertEquals(0, game.currentSound);
    }

    @Test
    public void helpText() {
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        frames(2);
        assertEquals(3, game.state);

        // Holding DOWN scrolls 2 px a frame: -2 after one frame, and after 70 more it is clamped
        // at -120 instead of reaching -142.
        press(DOWN);
        frame();
        assertEquals(-2, game.stateTimer);
        frames(70);
        assertEquals(-120, game.stateTimer);
        release(DOWN);
        // UP scrolls back at the same speed; 70 frames exceed the 60 needed from -120, so it stops
        // at 0.
        press(UP);
        frames(70);
        assertEquals(0, game.stateTimer);
        release(UP);

        tap(FIRE);
        frame();
        assertEquals(1, game.state);
    }

    @Test
    public void quit() throws Exception {
        tap(UP);
        tap(FIRE);
        frame();
        assertTrue(game.quitRequested);
        assertEquals(-1, game.currentSound);

        // Only the MIDlet's own thread acts on quitRequested, so the held event thread is released
        // first; stopPhone then finds the MIDlet gone and returns at once.
        letRun();
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void stageIntroAndGameStart() {
        tap(FIRE);
        frame();
        assertEquals(4, game.state);
        // The intro lasts 32 frames counting the first: still state 4 after 1 + 31 frames,
        // gameplay (state 2) on frame 33.
        frames(31);
        assertEquals(4, game.state);
        frame();
        assertEquals(2, game.state);

        // The first gameplay frame loads the stage images and puts the player in state 3, the
        // state a FIRE tap gives, with two lives and the view at 0.
        frame();
        assertNotNull(game.images[23]);
        assertNotNull(game.images[116]);
        assertEquals(2, game.lives);
        assertEquals(3, game.playerState);
        assertEquals(0, game.cx);
        frame();
        assertEquals(4, game.currentSound);
    }

    @Test
    public void movingThePlayer() {
        startGame();
        assertEquals(56, game.playerX);
        assertEquals(200, game.playerY);

        // Walking moves 4 px a frame: 16 frames take playerX from 56 to its limit of 120, and the
        // 17th scrolls the view instead, so cx is 4.
        press(RIGHT);
        frames(17);
        assertEquals(120, game.playerX);
        assertEquals(4, game.cx);
        release(RIGHT);
        // Going left, playerX drops 108 px in 27 frames and then stops at 12; cx stays 4, so the
        // view never scrolls back.
        press(LEFT);
        frames(40);
        assertEquals(12, game.playerX);
        assertEquals(4, game.cx);
        release(LEFT);

        tap(FIRE);
        frame();
        assertEquals(3, game.playerState);
        framesUntil(20, () -> game.playerState == 0);
        press(DOWN);
        frame();
        assertEquals(1, game.playerState);
        release(DOWN);
        press(Canvas.KEY_NUM3);
        frame();
        assertEquals(1, game.aim);
        release(Canvas.KEY_NUM3);
        press(UP);
        frame();
        assertEquals(2, game.aim);
        release(UP);
        // The main floor has 4 under it, so key 0 drops nowhere.
        tap(Canvas.KEY_NUM0);
        frame();
        assertEquals(0, game.playerState);
        assertEquals(200, game.playerY);
    }

    @Test
    public void shootingAndWeapons() {
        startGame();
        int most = 0;
        // With no key held the default weapon keeps firing, never more than four shots at once.
        for (int i = 0; i < 30; i++) {
            frame();
            most = Math.max(most, game.shotCount);
        }
        assertEquals(4, most);

        // The weapon box ahead breaks under the shots and drops its pickup.
        framesUntil(100, () -> count(11) == 1);
        assertEquals(500, game.score);

        // The fourth argument, 10, is the kind this pickup gives; collecting it adds 1000 to the
        // box's 500.
        game.addSprite(11, game.cx + game.playerX, game.playerY, 10, 11, 0);
        frame();
        assertEquals(10, game.weapon);
        assertEquals(1500, game.score);
        // Kind 10 shots fly 16 px a frame instead of 12.
        framesUntil(10, () -> game.shots[0] == 1 && game.shots[3] == 10);
        // shots keeps five ints a shot: [0] is 1 while live, [1] its x, [3] its kind.
        int x = game.shots[1];
        frame();
        assertEquals(x + 16, game.shots[1]);
    }

    @Test
    public void enemiesAndScore() {
        startGame();
        assertEquals(1, game.enemyIndex);
        press(RIGHT);
        framesUntil(40, () -> game.cx == 80);
        release(RIGHT);
        assertEquals(2, game.enemyIndex);
        assertEquals(1, count(1));

        // With the field empty and spawnTimer 0, the next frame spawns soldiers (type 0). Each one
        // killed pays 100, so once all are gone the score equals 100 times their number.
        clearField();
        game.score = 0;
        game.spawnTimer = 0;
        frame();
        int soldiers = count(0);
        assertTrue(soldiers > 0);
        framesUntil(80, () -> count(0) == 0);
        assertEquals(100 * soldiers, game.score);
        assertTrue(game.playerState < 6);
    }

    @Test
    public void deathLivesAndGameOver() {
        startGame();
        clearField();
        // A type 15 sprite 10 px above the player's feet at his world x hits him: state 6, then a
        // respawn in state 3 with one life fewer.
        game.addSprite(15, game.cx + game.playerX, game.playerY - 10, 0, 0, 0);
        frame();
        assertEquals(6, game.playerState);
        framesUntil(60, () -> game.playerState == 3);
        assertEquals(1, game.lives);

        // Blinking after the respawn: an enemy shot passes through.
        game.addSprite(15, game.cx + game.playerX, game.playerY - 10, 0, 0, 0);
        frame();
        assertTrue(game.playerState < 6);

        // Waiting for readyTimer 30 ends the blinking, so the next hit counts; with no lives left
        // it leads to game over (state 5) and music 1.
        game.lives = 0;
        framesUntil(60, () -> game.playerState == 0 && game.readyTimer == 30);
        game.addSprite(15, game.cx + game.playerX, game.playerY - 10, 0, 0, 0);
        framesUntil(60, () -> game.state == 5);
        frames(2);
        assertEquals(1, game.currentSound);
        tap(FIRE);
        frame();
        assertEquals(1, game.state);
    }

    @Test
    public void stageClear() {
        startGame();
        // Walks the stage to the boss, jumping the pit at x 480 and onto the bridge at x 1360, which
        // collapses behind; enemies cannot hurt meanwhile.
        press(RIGHT);
        framesUntil(1500, () -> {
            // Zeroing readyTimer every frame is what keeps the player unhurt; a lost life would
            // fail the check below at once.
            game.readyTimer = 0;
            int x = game.cx + game.playerX;
            // World x 460 and 1356 are 20 and 4 px before the pit at 480 and the bridge at 1360.
            if ((x == 460 || x == 1356) && game.playerState == 0) tap(FIRE);
            assertEquals(2, game.lives);
            return game.roundClear;
        });
        release(RIGHT);
        // col holds 30 rows a column, so 170 * 30 + 25 is row 25 of column 170, the bridge's first
        // cell, emptied to -1.
        assertEquals(3072, game.cx);
        assertEquals(-1, game.col[170 * 30 + 25]);
        assertEquals(0, count(10));
        assertTrue(game.score >= 10000);
        int weapon = game.weapon;
        // The clear plays sound 3, then 2, then the next intro, where lives read 3; once the stage
        // runs they read 2 again and the weapon is kept.
        frames(2);
        assertEquals(3, game.currentSound);
        framesUntil(30, () -> game.currentSound == 2);
        framesUntil(100, () -> game.state == 4);
        assertEquals(3, game.lives);

        framesUntil(40, () -> game.state == 2 && !game.enterState);
        assertEquals(2, game.lives);
        // The next stage stands on a whole bridge again.
        assertEquals(2, game.col[170 * 30 + 25]);
        assertEquals(weapon, game.weapon);
        assertEquals(28, game.spawnPeriod);
    }

    @Test
    public void pauseAndResume() {
        startGame();
        // RIGHT stays held through the pause (state 6, music off); after its release a second
        // SOFT_LEFT resumes with stage music 4.
        press(RIGHT);
        tap(SOFT_LEFT);
        frame();
        assertEquals(6, game.state);
        assertEquals(-1, game.currentSound);
        release(RIGHT);
        tap(SOFT_LEFT);
        frames(2);
        assertEquals(2, game.state);
        assertEquals(4, game.currentSound);

        // The phone hides the game.
        press(RIGHT);
        // pauseApp clears the held keys and stops the music, and the next frame shows the pause
        // state.
        midlet.pauseApp();
        assertEquals(0, game.keys);
        assertEquals(-1, game.currentSound);
        frame();
        assertEquals(6, game.state);

        tap(SOFT_RIGHT);
        frame();
        assertEquals(1, game.state);
    }

    @Test
    public void bestScore() throws Exception {
        // Deleting the store, ignoring its absence, makes the restarted MIDlet read the 20000
        // default.
        try {
            RecordStore.deleteRecordStore("CONTRA1");
        } catch (Exception e) {
        }
        restart();
        assertEquals(20000, game.best);

        startGame();
        // A score above 999900 is cut to 999900 on the next frame, and best follows it.
        game.score = 1000300;
        frame();
        assertEquals(999900, game.score);
        assertEquals(999900, game.best);
        // Leaving through pause and SOFT_RIGHT keeps the best; restart reuses the same emulator
        // and in-memory store, so the new MIDlet reads 999900 back.
        tap(SOFT_LEFT);
        frame();
        tap(SOFT_RIGHT);
        frame();

        restart();
        assertEquals(999900, game.best);
    }
}
