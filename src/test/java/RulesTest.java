/*
 * Pins the game's lower-level rules by calling the canvas's helpers directly: terrain lookup,
 * aiming, angles, the sprite list, shot limits, hit tests, scoring, pickups, the bridge, the
 * cheat, pausing, records and image loading. Most tests start a game, then use stand to empty the
 * field and put the player at a chosen world point before running frames or single helpers.
 * Several loops reset readyTimer or frame on each step so that only one rule decides the outcome.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, related cases grouped.
 */
public class RulesTest extends Phone {

    /** Puts a standing player at world x (a column edge) and y, with the field empty. */
    private void stand(int x, int y) {
        clearField();
        game.enemyIndex = 27;
        game.spawnTimer = 1;
        // cx + playerX is the player's world x: stand(680, 152) gives cx 624 and playerX 56.
        game.cx = x - 56;
        game.playerX = 56;
        game.playerY = y;
        game.playerState = 0;
    }

    @Test
    public void terrainAtReadsColumnEdges() {
        byte[] col = game.col;
        // Columns 300 to 303 at row 5 (y 40): ground, water, water, nothing; 4 under column 301.
        col[300 * 30 + 5] = 0;
        col[301 * 30 + 5] = 1;
        col[302 * 30 + 5] = 1;
        col[301 * 30 + 6] = 4;

        // In mode 0 the column edges 2400 and 2408 return their cells, 0 and 1, while 2404
        // mid-column gives 10 and 2424, column 303, gives 100.
        assertEquals(10, game.terrainAt(2404, 40, 0));
        assertEquals(0, game.terrainAt(2400, 40, 0));
        assertEquals(1, game.terrainAt(2408, 40, 0));
        assertEquals(100, game.terrainAt(2424, 40, 0));

        // Mode 1 gives -1 at y 44, inside row 5 but off its top, and 0 at 2408 where mode 0 gave
        // 1. Y 240 is row 30, one past the last row, and gives -2.
        assertEquals(-1, game.terrainAt(2404, 44, 1));
        assertEquals(0, game.terrainAt(2404, 40, 1));
        assertEquals(1, game.terrainAt(2412, 40, 1));
        assertEquals(0, game.terrainAt(2408, 40, 1));
        assertEquals(1, game.terrainAt(2416, 40, 1));
        assertEquals(-1, game.terrainAt(2432, 40, 1));
        assertEquals(-2, game.terrainAt(2432, 240, 1));

        // Mode 2 differs from mode 1 only at 2408, where it reads 1.
        assertEquals(0, game.terrainAt(2404, 40, 2));
        assertEquals(1, game.terrainAt(2412, 40, 2));
        assertEquals(1, game.terrainAt(2408, 40, 2));

        // Mode 3 reads 1 from 2404 through 2424 and 0 at 2436, column 304.
        assertEquals(1, game.terrainAt(2404, 40, 3));
        assertEquals(1, game.terrainAt(2424, 40, 3));
        assertEquals(0, game.terrainAt(2436, 40, 3));
    }

    @Test
    public void terrainMovesThePlayer() {
        startGame();
        // The ledge (x 640 to 767, y 152) may be dropped through; the floor under it may not.
        stand(680, 152);
        // Key 0 on the ledge drops through it (state 2) to the floor at 200; DOWN plus FIRE on
        // that floor leaves y at 200.
        tap(Canvas.KEY_NUM0);
        frame();
        assertEquals(2, game.playerState);
        framesUntil(10, () -> game.playerState == 0);
        assertEquals(200, game.playerY);
        press(DOWN);
        frame();
        assertEquals(1, game.playerState);
        tap(FIRE);
        frame();
        assertEquals(200, game.playerY);
        release(DOWN);

        // Walking off the ledge's end falls to the floor.
        stand(752, 152);
        press(RIGHT);
        // Starting 16 px before the ledge's end at 767, the player passes it within 10 frames,
        // falls and lands at 200.
        framesUntil(10, () -> game.playerState == 2);
        framesUntil(10, () -> game.playerState == 0);
        assertEquals(200, game.playerY);
        release(RIGHT);

        // Water from x 960 to 1087: stepping in swims, down dives and holds fire, ground leaves it.
        stand(944, 200);
        // From 944, 16 px at 4 px a frame reach the water at 960, well within the 6 frames
        // allowed.
        press(RIGHT);
        framesUntil(6, () -> game.playerState == 4);
        release(RIGHT);
        press(DOWN);
        // Diving lets the live shots run out and fires none for 9 more frames; surfacing fires
        // again within 3.
        framesUntil(30, () -> game.shotCount == 0);
        frames(9);
        assertEquals(0, game.shotCount);
        release(DOWN);
        frames(3);
        assertTrue(game.shotCount > 0);
        press(RIGHT);
        framesUntil(40, () -> game.playerState == 0);
        // The player leaves the water at world x 1092, one 4 px step past its last pixel, 1087.
        assertEquals(1092, game.cx + game.playerX);
    }

    @Test
    public void aimFollowsKeysAndPose() {
        startGame();
        // Each key is released before aim is read, so aim keeps its value: key 1 gives 3, 7 gives
        // 5, 9 gives 7 and UP gives 2.
        int[][] cases = {{Canvas.KEY_NUM1, 3}, {Canvas.KEY_NUM7, 5}, {Canvas.KEY_NUM9, 7}, {UP, 2}};
        for (int[] c : cases) {
            press(c[0]);
            frame();
            release(c[0]);
            assertEquals(c[1], game.aim);
        }
        // Down aims straight down only in a jump.
        tap(FIRE);
        frame();
        press(DOWN);
        frame();
        assertEquals(6, game.aim);
        assertEquals(3, game.playerState);
        release(DOWN);
    }

    @Test
    public void atan2TableSectorsAndWrapDelta() {
        // Angles run in 64 steps a turn from the first point to the second, with 0 toward +y and
        // 16 toward +x; the diagonals land halfway, at 24, 40 and 56.
        assertEquals(0, game.atan2Table(0, 0, 0, 5));
        assertEquals(16, game.atan2Table(0, 0, 5, 0));
        assertEquals(32, game.atan2Table(0, 0, 0, -5));
        assertEquals(48, game.atan2Table(0, 0, -5, 0));
        assertEquals(24, game.atan2Table(0, 0, 3, -3));
        assertEquals(40, game.atan2Table(0, 0, -3, -3));
        assertEquals(56, game.atan2Table(0, 0, -3, 3));
        // From (10, 10) to (50, -2) is dx 40, dy -12, about 17 degrees past +x toward -y, nearly 3
        // steps past 16, hence 19.
        assertEquals(19, game.atan2Table(10, 10, 50, -2));

        // wrapDelta gives the signed step from the first value to the second around a circle of n.
        // In 12, 11 to 1 is +2 and 1 to 11 is -2, and a half turn, 6, is positive either way.
        assertEquals(2, game.wrapDelta(11, 1, 12));
        assertEquals(-2, game.wrapDelta(1, 11, 12));
        assertEquals(6, game.wrapDelta(0, 6, 12));
        assertEquals(6, game.wrapDelta(6, 0, 12));
        assertEquals(0, game.wrapDelta(4, 4, 12));
        assertEquals(-1, game.wrapDelta(5, 4, 12));
    }

    @Test
    public void spriteListSurvivesChangesDuringAWalk() {
        startGame();
        clearField();
        // A ball on its way down bursts: it leaves the list and adds a burst at the tail.
        int ball = game.addSprite(16, game.cx + 200, 220, 4, 0, 0);
        int a = game.addSprite(14, game.cx + 200, 100, 0, 0, 0);
        int b = game.addSprite(13, game.cx + 200, 100, 0, 0, 0);
        // One walk removes the ball and appends a burst (type 14). a and b were stepped from 0 to
        // 1 in int 3, the burst added during the walk still holds 0, and a becomes the head
        // because the ball was first.
        game.runSprites();
        assertEquals(-1, game.sprites[ball * 8 + 6]);
        assertEquals(1, game.sprites[a * 8 + 3]);
        assertEquals(1, game.sprites[b * 8 + 3]);
        assertEquals(3, game.sprNumber);
        assertEquals(a, game.firstSprite);
        int burst = game.lastSprite;
        assertEquals(14, game.sprites[burst * 8]);
        assertEquals(0, game.sprites[burst * 8 + 3]);
        // Removing an already free slot changes nothing; the count stays 3.
        game.removeSprite(ball);
        assertEquals(3, game.sprNumber);

        // Stage clear: bursts stay, the sniper dies, turrets and ball droppers burst, the rest go.
        int sniper = game.addSprite(8, game.cx + 100, 160, 1, 0, 0);
        game.addSprite(5, game.cx + 100, 160, 0, 0, 0);
        game.addSprite(9, game.cx + 100, 160, 0, 0, 0);
        game.addSprite(1, game.cx + 100, 160, 0, 0, 0);
        // expireSprites sets the sniper's int 3 to 2, removes types 1, 5 and 9, leaves four bursts
        // and takes the count from 7 to 6.
        game.expireSprites();
        assertEquals(2, game.sprites[sniper * 8 + 3]);
        assertEquals(0, count(1) + count(5) + count(9));
        assertEquals(4, count(14));
        assertEquals(6, game.sprNumber);
    }

    @Test
    public void shotLimitOfEachWeaponKind() {
        startGame();
        clearField();
        int[] kinds = {0, 1, 2, 3, 4, 10};
        int[] limits = {4, 6, 3, 3, 15, 4};
        for (int k = 0; k < kinds.length; k++) {
            clearShots();
            game.weapon = kinds[k];
            int most = 0;
            for (int i = 0; i < 8; i++) {
                // frame is reset before every call so each call is the same frame step; eight
                // calls reach every limit, the spread's 15 in three volleys of 5.
                game.frame = 0;
                game.updateShots();
                most = Math.max(most, game.shotCount);
            }
            assertEquals("kind " + kinds[k], limits[k], most);
        }
        // The spread's first volley goes five ways around the aim.
        clearShots();
        game.weapon = 4;
        game.frame = 0;
        game.updateShots();
        int directions = 0;
        // Each direction sets one bit, so the check needs exactly 0, 1, 2, 14 and 15 and ignores
        // their order.
        for (int i = 0; i < 5; i++) directions |= 1 << game.shots[i * 5 + 4];
        assertEquals(1 << 0 | 1 << 1 | 1 << 2 | 1 << 14 | 1 << 15, directions);
    }

    @Test
    public void hitByShotHitsPlayerAndOverlaps() {
        startGame();
        clearField();
        clearShots();
        game.addShot(100, 100, 0, 0);
        game.addShot(105, 104, 0, 0);
        game.addShot(200, 100, 0, 0);
        // The box (96, 96, 10, 10) covers the shots at (100, 100) and (105, 104). With true they
        // are removed, 3 shots to 1, and a type 12 sprite is added for each.
        assertEquals(-1, game.hitByShot(0, 0, 50, 50));
        assertEquals(1, game.hitByShot(96, 96, 10, 10, true));
        assertEquals(1, game.shotCount);
        assertEquals(2, count(12));
        // A kind 3 shot counts where it orbits, 16 px from its centre.
        game.addShot(300, 100, 0, 3);
        game.frame = 0;
        // A box on the kind 3 shot's centre misses, and one reaching 16 px around it hits.
        assertEquals(-1, game.hitByShot(298, 98, 4, 4));
        assertEquals(0, game.hitByShot(280, 80, 40, 40));

        int x = game.playerX;
        int y = game.playerY;
        // At readyTimer 10 the call with true reports no hit while the plain call reports the
        // overlap. At 30, roundClear still blocks it, and otherwise the hit sets playerState 6.
        game.readyTimer = 10;
        assertFalse(game.hitsPlayer(x - 2, y - 10, 4, 4, true));
        assertTrue(game.hitsPlayer(x - 2, y - 10, 4, 4));
        assertFalse(game.hitsPlayer(x + 20, y - 10, 4, 4));
        game.readyTimer = 30;
        game.roundClear = true;
        assertFalse(game.hitsPlayer(x - 2, y - 10, 4, 4, true));
        game.roundClear = false;
        assertTrue(game.hitsPlayer(x - 40, y - 60, 80, 100, true));
        assertEquals(6, game.playerState);

        // Argument order matters: a second box inside or across the first counts, but the first
        // box lying inside the second (the last case) does not.
        assertTrue(game.overlaps(0, 0, 10, 10, 5, 5, 2, 2));
        assertTrue(game.overlaps(0, 0, 10, 10, 8, -5, 4, 20));
        assertFalse(game.overlaps(0, 0, 10, 10, 11, 0, 2, 2));
        assertFalse(game.overlaps(0, 0, 10, 10, 5, 11, 2, 2));
        assertFalse(game.overlaps(4, 0, 2, 10, 0, 0, 10, 10));
    }

    @Test
    public void enemiesBallsAndBodiesKill() {
        startGame();
        int[][] killers = {{16, 0}, {0, 0}};
        for (int[] k : killers) {
            stand(1600, 200);
            // At readyTimer 30 hits count, so a ball 10 px above the feet and a soldier 4 px ahead
            // each kill within one frame.
            game.readyTimer = 30;
            int x = game.cx + game.playerX;
            if (k[0] == 16) game.addSprite(16, x, game.playerY - 10, 2, 0, 0);
            else game.addSprite(0, x + 4, game.playerY, 0, 0, 0);
            frame();
            assertEquals("type " + k[0], 6, game.playerState);
        }
    }

    @Test
    public void killsPayTheirPoints() {
        startGame();
        // type, y so that standing shots (y 186) meet it, points
        int[][] enemies = {{1, 160, 500}, {2, 168, 500}, {5, 168, 300}, {6, 152, 500}, {7, 168, 500},
            {8, 160, 500}, {9, 180, 1000}};
        for (int[] e : enemies) {
            stand(1600, 200);
            // The enemy stands 60 px ahead, and the wait ends when its slot is freed or its type
            // changes. readyTimer 0 keeps the player alive meanwhile. Type 5 pays 300, type 9 pays
            // 1000 and the rest pay 500.
            int slot = game.addSprite(e[0], game.cx + game.playerX + 60, e[1], 0, 0, 0);
            int score = game.score;
            framesUntil(400, () -> {
                game.readyTimer = 0;
                return game.sprites[slot * 8 + 6] == -1 || game.sprites[slot * 8] != e[0];
            });
            assertEquals("type " + e[0], score + e[2], game.score);
        }
    }

    @Test
    public void pickupsChangeTheKind() {
        startGame();
        // Rows are {weapon before, pickup kind, weapon after}. The results fit a 10 that is kept
        // once reached plus the new kind, while kind 10 adds 10 to a plain kind: 3 becomes 13, and
        // 13 becomes 11 with kind 1. Each pickup pays 1000.
        int[][] cases = {{13, 1, 11}, {3, 10, 13}, {11, 4, 14}, {0, 2, 2}};
        for (int[] c : cases) {
            stand(1600, 200);
            game.weapon = c[0];
            int score = game.score;
            game.addSprite(11, game.cx + game.playerX, game.playerY, c[1], 11, 0);
            frame();
            assertEquals(c[2], game.weapon);
            assertEquals(score + 1000, game.score);
        }
        // Boxes and capsules drop the kind their record holds.
        stand(1600, 200);
        game.weapon = 1;
        // The box drops the kind in its fourth argument, 4, and the capsule 240 px further on
        // drops its own, 3.
        game.addSprite(2, game.cx + 100, 168, 4, 5, 0);
        framesUntil(30, () -> count(11) == 1);
        game.addSprite(3, game.cx + 240 + 100, 168, 3, 0, 0);
        framesUntil(30, () -> count(11) == 2);
        int kinds = 0;
        for (int i = 0; i < 60; i++) {
            if (game.sprites[i * 8 + 6] != -1 && game.sprites[i * 8] == 11) kinds |= 1 << game.sprites[i * 8 + 3];
        }
        assertEquals(1 << 3 | 1 << 4, kinds);
    }

    @Test
    public void bridgeCollapsesSegmentBySegment() {
        startGame();
        // The bridge's floor is columns 170 to 185 at row 25; its record spawns once the view
        // reaches it.
        stand(1336, 200);
        game.enemyIndex = 13;
        // enemyIndex 13 and spawnX 1320 bring up the bridge's record in the next frame: four type
        // 4 sprites, one for each four-column segment at columns 170, 174, 178 and 182.
        game.spawnX = 1320;
        frame();
        assertEquals(4, count(4));
        press(RIGHT);
        // Segments empty in order as the player walks on, each within 12 frames of the one before.
        framesUntil(20, () -> game.col[170 * 30 + 25] == -1);
        assertEquals(2, game.col[174 * 30 + 25]);
        framesUntil(12, () -> game.col[174 * 30 + 25] == -1);
        assertEquals(2, game.col[178 * 30 + 25]);
        release(RIGHT);
        // Standing on a segment as it goes: the player falls.
        framesUntil(12, () -> game.col[178 * 30 + 25] == -1);
        // 182 * 8 - 56 = 1400, so the player stands at world x 1456 on the last segment.
        game.cx = 182 * 8 - 56;
        game.playerX = 56;
        game.playerY = 200;
        game.playerState = 0;
        framesUntil(12, () -> game.playerState == 2);
    }

    @Test
    public void cheatMissRestarts() {
        for (int i = 0; i < 11; i++) tap(CHEAT[i]);
        // A wrong twelfth key resets cheatIndex to 0, so the right key after it enables nothing.
        tap(Canvas.KEY_NUM5);
        assertEquals(0, game.cheatIndex);
        tap(Canvas.KEY_POUND);
        assertFalse(game.cheatEnabled);
        // A missing key that is the first of the sequence starts it again at once.
        for (int i = 0; i < 3; i++) tap(CHEAT[i]);
        // UP where DOWN was due counts as the first key of a new try, so the index becomes 1, not
        // 0.
        tap(UP);
        assertEquals(1, game.cheatIndex);
    }

    @Test
    public void pauseIsRefusedInStageClearAndTheLastDeath() {
        startGame();
        // Stage clear blocks both the pause key and hideNotify, and so does the last death. A live
        // player is paused by hideNotify and shows state 6 on the next frame.
        game.roundClear = true;
        tap(SOFT_LEFT);
        game.hideNotify();
        assertFalse(game.paused);
        game.roundClear = false;
        game.lives = 0;
        game.playerState = 6;
        midlet.pauseApp();
        tap(SOFT_LEFT);
        assertFalse(game.paused);
        game.playerState = 0;
        game.hideNotify();
        assertTrue(game.paused);
        frame();
        assertEquals(6, game.state);
    }

    @Test
    public void recordIntRoundTripAndDefault() {
        // A missing store returns the given default. Written values keep only their low 16 bits:
        // 65535 survives, and 65541 reads back as 5.
        assertEquals(77, game.recordInt(true, "NO SUCH STORE", 77));
        game.recordInt(false, "ROUND TRIP", 9999);
        assertEquals(9999, game.recordInt(true, "ROUND TRIP", 0));
        game.recordInt(false, "ROUND TRIP", 65535);
        assertEquals(65535, game.recordInt(true, "ROUND TRIP", 0));
        game.recordInt(false, "ROUND TRIP", 65536 + 5);
        assertEquals(5, game.recordInt(true, "ROUND TRIP", 0));
    }

    @Test
    public void loadImagesKeepsFilledSlots() {
        Image kept = game.images[5];
        game.images[6] = null;
        game.images[9] = null;
        game.images[22] = null;
        // The filled slot keeps its image while slots 6, 9 and 22 are loaded again, so the range
        // from 4 reaches 22, which nineteen slots fill exactly.
        game.loadImages("c", 4, 19);
        assertSame(kept, game.images[5]);
        assertNotNull(game.images[6]);
        assertEquals(50, game.images[9].getWidth());
        assertEquals(10, game.images[22].getHeight());
    }
}
