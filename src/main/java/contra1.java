/*
 * Runs a side-scrolling shooting game on a MIDP phone. The MIDlet shows one full-screen canvas and
 * starts its thread, which asks for a repaint about every 70 ms; each paint call both advances and
 * draws one frame of whatever state the state field selects. Key callbacks leave held keys in the
 * keys bit set and one-shot requests in fire, paused and dropDown, which the next paint reads and
 * clears. A play frame reads input, moves the player against the collision map col and draws the
 * tile map. It then moves player shots, spawns scripted and random enemies, and paints and updates
 * the linked sprite table, whose enemies test hits against the shots and the player. Positions are
 * in world units of half a pixel with cx as the camera x, drawn at half scale into a 120 by 120
 * area centred by offsetX and offsetY, and the best score is kept in a record store in hundreds.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the Display and the single GameCanvas; each lifecycle callback below only forwards to that
 * canvas, which holds every piece of game state.
 */
public final class contra1 extends MIDlet {

    private Display display;
    private GameCanvas gameCanvas;
    /**
     * True until the first startApp. startApp is called again on every resume, so this flag makes
     * sure only the first call starts the frame thread and a resume never adds a second run()
     * loop.
     */
    private boolean firstStart = true;
    
    public contra1(){
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas();
    }
        
    public void startApp() {
        if (firstStart){
            firstStart = false;
            display.setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
        }
        else {
            display.setCurrent(gameCanvas);
            // resume() has an empty body, so coming back only shows the canvas again. The frame
            // thread is never stopped, and a pause asked for in pauseApp turns into the pause
            // screen at the end of the next play frame.
            gameCanvas.resume();
        }
    }
    
    /**
     * Repeats the steps of hideNotify, so the game reacts the same way whether the application is
     * paused or only the canvas is hidden.
     */
    public void pauseApp() {
        gameCanvas.stopMusicIfPlaying();
        
        // ready lets fire act at once on the menu's start item and on the game-over screen;
        // without it those wait until fire has been pending for more than 100 frames.
        gameCanvas.ready = true;
        
        // Asks for a pause only in play (state 2) and never during the round-clear sequence. The
        // one refused case is the last life being lost, lives 0 with playerState 6 or 7, where
        // there is nothing left to resume.
        if (gameCanvas.state == 2 && (gameCanvas.lives > 0 || gameCanvas.playerState < 6) && !gameCanvas.roundClear) gameCanvas.paused = true;

        // Drops every held key bit. keyReleased is the only other place bits are cleared, so a key
        // still marked down on return would keep the player walking or aiming.
        gameCanvas.keys = 0;
    }
    
    /**
     * Only stops the music. The best score was written when the menu was last entered, so nothing
     * is saved here.
     */
    public void destroyApp(boolean unconditional) {
        gameCanvas.stopMusicIfPlaying();
    }

    /**
     * Holds all game state. run() paces frames, paint() advances and draws one frame per call,
     * keyPressed and keyReleased feed keys and the one-shot flags, and every helper below works on
     * the shared fields and on the Graphics kept from the first paint.
     */
    class GameCanvas extends FullCanvas implements Runnable {
    
        /**
         * Stays 0 until the first paint calls resetSeed, so the Random built in the constructor
         * starts from seed 0 and only differs from run to run after that reseed.
         */
        public long seedTime;
        /**
         * Time the current frame started; run() sleeps until 70 ms after it before asking for the
         * next paint.
         */
        public long lastFrameTime;
        public long now;
        /**
         * Makes paint keep its Graphics, reseed and enter the loading state only on its first
         * call.
         */
        public boolean firstPaint;
        /**
         * Graphics saved from the first paint and used by every drawing helper, which is why
         * updateShots, paintSprite, drawSprite and drawDigits take no Graphics argument. All of
         * them are called from inside paint.
         */
        public Graphics graphics;
        
        /**
         * Margins that centre the 120 by 120 pixel play area on a larger screen. Every draw adds
         * them, and the end of paint blacks out everything outside that square.
         */
        public int offsetX;
        public int offsetY;
        
        /**
         * 205 slots filled in ranges: 0-3 from t, 4-22 from c, 23-115 from g, 116-201 from bg and
         * 202-204 from the three loading pictures. Entering the menu frees 23-204, starting a game
         * frees 0-3, and each stage start loads 23-201 again.
         */
        public Image[] images;
        
        public Font font;
        public Random random;

        /**
         * Points. Every award in updateSprite is a multiple of 100, which lets best be stored
         * divided by 100 without loss.
         */
        public int score;
        /**
         * Best score in points. recordInt loads and saves it in hundreds, and it is 20000 when
         * nothing was stored.
         */
        public int best;
        /**
         * 0 loading, 1 menu, 2 play, 3 scrolling picture, 4 stage intro, 5 game over, 6 pause, 7
         * sound menu. paint switches on it each frame, and keyPressed reads it to decide what a
         * key means.
         */
        public int state;
        public int menuItem;
        /**
         * Set with every change of state so that the next paint runs that state's one-time set-up
         * and then clears it. keyPressed ignores most keys while it is set.
         */
        public boolean enterState;
        /**
         * Per-state counter: the loading step, frames with fire pending on the menu and game-over
         * screens, the vertical offset of the scrolling picture (0 to -120), or frames of the
         * stage intro.
         */
        public int stateTimer;
        /**
         * Animation counter. Play wraps it at 24, the menu and game over at 8, and loading lets it
         * count up. Player shots fire only on multiples of 3.
         */
        public int frame;
        /**
         * Set when the boss loses its last hit. While it is true there is no firing, no movement
         * input and no player hit, and clearingRound steps the end-of-stage sequence.
         */
        public boolean roundClear;
        public int clearingRound;
        /**
         * Set when a cleared stage hands over to the next. loseLife at that stage's start then
         * keeps weapon and clears the flag, so only that one respawn keeps the gun.
         */
        public boolean keepWeapon;
        /**
         * Sixteen-step table peaking at 256. For a direction d in 0..15, sins[(4 + d) % 16] gives
         * the x step and sins[(8 + d) % 16] the y step, scaled by speed / 256. Direction 0 moves
         * right, 4 up, 8 left and 12 down.
         */
        public short[] sins;
        /**
         * One-shot request from a key press, consumed by paint. In play it jumps or drops through
         * the floor, elsewhere it confirms a menu item. Shots do not depend on it, because
         * updateShots fires on its own.
         */
        public boolean fire;
        /**
         * Request flag with two meanings: during play it asks the frame to switch to pause state
         * 6, and in state 6 it asks to resume.
         */
        public boolean paused;
        /**
         * Set by key 0 during play. The next play frame drops a standing player through the floor
         * where terrainAt type 2 allows it, then clears the flag.
         */
        public boolean dropDown;
        /**
         * Held-key bits: bit n for digit key n (1-9), then by game action bit 12 up, 13 left, 14
         * right, 15 down and 16 fire.
         */
        public int keys;
        /**
         * Rebuilt from scratch each play frame out of keysSnapshot; movement, aiming and lying
         * down read it.
         */
        public int input;
        /**
         * Copy of keys taken once per frame; every key test in that frame reads this copy, so all
         * of them see the same keys.
         */
        public int keysSnapshot;
        
        /**
         * Stage tile map of 420 columns of 30 rows, stored column by column (index column * 30 +
         * row). -1 is empty, and any other value v draws images[v + 116].
         */
        public byte[] tileMap;
        /**
         * Collision map with the same layout as tileMap. terrainAt reads it, and type 4 segments
         * write -1 into it when they collapse, which is why play reloads it at each stage start.
         */
        public byte[] col;
        /**
         * Scripted enemies: 108 bytes read as 27 records of 4 bytes, consumed in order by
         * spawnEnemies.
         */
        public byte[] enemyData;
        public int enemyIndex;
        public int spawnX;
        
        /**
         * Player x on screen in the 240-unit view, not in the world. The world x is cx + playerX,
         * which is what terrainAt receives, and pixels are half of it.
         */
        public int playerX;
        /**
         * World y of the player's feet. terrainAt is probed at this row, and the box in hitsPlayer
         * is measured from it.
         */
        public int playerY;
        /**
         * 0 standing or running, 1 lying, 2 falling, 3 jumping, 4 in water, 5 ducked in water for
         * one frame, 6 hit and thrown, 7 lying after the throw. States 5 and above can neither be
         * hit nor fire.
         */
        public int playerState;
        /**
         * 0 facing right, 1 facing left. Left input sets 1 and lowers playerX by 4, and the death
         * throw moves against this direction.
         */
        public int directionX;
        /**
         * Aim in eight steps, with aim * 2 as the 16-step direction: 0 right, 1 up-right, 2 up, 3
         * up-left, 4 left, 5 down-left, 6 down, 7 down-right.
         */
        public int aim;
        /**
         * Frame counter for the jump (state 3) and the death states 6 and 7. paint zeroes it after
         * every frame in any other state, so a new jump needs it at 0.
         */
        public int actionTimer;
        /**
         * The units digit 0-4 selects the gun, and a tens digit of 1 adds 4 to shot speed. A
         * pickup of kind 10 sets the tens digit, and any other kind replaces the units.
         */
        public int weapon;
        /**
         * Counts from 0 to 30 after each respawn. Below 30 the player blinks, enemies hold fire,
         * and neither contact nor enemy shots kill.
         */
        public int readyTimer;
        /**
         * Spare lives; the life in play is not counted. A new game at 3 shows 2 icons once the
         * stage start has called loseLife, and the game ends when loseLife takes it below 0.
         */
        public int lives;
        /**
         * Camera world x, always a multiple of 4. Walking scrolls it up to 2976, and after that
         * the frame scrolls it on its own to 3072.
         */
        public int cx;
        /**
         * 1 on, 0 off. It gates playSound and picks images[10 + soundEffects] in the sound menu.
         */
        public int soundEffects;
        
        /**
         * Player shots in 15 slots of 5 shorts: [0] is 1 when used, [1] world x, [2] y, [3] the
         * weapon value when fired and [4] the 16-step direction.
         */
        public short[] shots;
        /**
         * Count of used slots. addShot refuses at 15 and updateShots stops walking slots once it
         * drops to 0, so it must match the number of [0] flags that are set.
         */
        public int shotCount;
        
        /**
         * Sprite table of 60 slots, 8 ints each. [0] is the type, [1] the world x, [2] the y, and
         * [3] and [4] hold per-type state. [5] is a per-type counter, or for type 4 the slot of
         * the next chain segment. [6] and [7] are the previous and next slots. A [6] of -1 marks a
         * free slot, and -2 in [6] or [7] means there is no neighbour. Live slots form a doubly
         * linked list from firstSprite to lastSprite in the order they were added.
         */
        public int[] sprites;
        /**
         * Set by removeSprite to the removed slot's neighbours. runSprites and expireSprites use
         * next to go on walking after the current slot was removed and its own link cleared.
         */
        public int prev;
        public int next;
        /**
         * Count of live slots. runSprites and expireSprites take it as the number of steps to
         * walk, and addSprite tests it for 0 to start a new list.
         */
        public int sprNumber;
        /**
         * firstSprite and lastSprite are the head and tail slots of the sprite list.
         */
        public int firstSprite;
        public int lastSprite;
        /**
         * Arctangent lookup of 64 entries indexed tx + ty * 8 with both in 0..7; atan2Table folds
         * the other quadrants onto it.
         */
        public int[] atan;
        /**
         * Twelve entries that key presses on the menu must match in order; each is compared with
         * both the raw key code and its game action.
         */
        public int[] cheat;
        public int cheatIndex;
        public boolean cheatEnabled;
        /**
         * Counts 0 to spawnPeriod - 1, one step per play frame; spawnRandomEnemy only acts on
         * frames where it is 0.
         */
        public int spawnTimer;
        /**
         * 36 minus 8 per cleared stage, never below 24. Stage 0 waits 36 frames between random
         * spawns (about 2.5 s at 70 ms), stage 1 waits 28 and later stages 24.
         */
        public int spawnPeriod;
        /**
         * False after a group of three spawns, so the next random spawn is a single soldier, which
         * sets it true again.
         */
        public boolean canSpawnGroup;
        public int roundNumber;
        /**
         * Five sounds built from soundData in loading step 100; index 4 is played with play(0),
         * the others with play(1).
         */
        public Sound[] sounds;
        /**
         * Index of the playing sound, or -1 when none is playing; stopMusicIfPlaying tests it.
         */
        public int currentSound;
        /**
         * Sound asked for by setPendingSound, or -1. paint starts it at its top, after stopping
         * any current sound.
         */
        public int pendingSound;
        /**
         * While true, paint skips its black fill and state 6 draws only its three pause images.
         */
        public boolean pauseScreen;
        /**
         * Canvas size read once in the constructor. offsetX and offsetY, drawSprite's skip test
         * and the border fill at the end of paint all use it.
         */
        public int screenWidth;
        public int screenHeight;
        
        /**
         * Data for the five entries of sounds, passed unchanged to the Sound constructor in
         * loading step 100.
         */
        byte[][] soundData;
        /**
         * Lets fire act at once on the menu's start item and on the game-over screen; without it
         * those wait until fire has been pending for more than 100 frames.
         */
        public boolean ready;
        /**
         * Set by the menu's quit item. run() sees it on its next loop, calls notifyDestroyed and
         * returns.
         */
        public boolean quitRequested;
        /**
         * The enclosing MIDlet, kept for notifyDestroyed.
         */
        private final contra1 midlet;

        
        /**
         * Reads or writes one 16-bit value, low byte first, in record 1 of the store called name.
         * If a read fails, including on a store with no record, the caller's val comes back
         * unchanged, so best, read with 0, gets 0 when nothing was saved. Values above 65535 lose
         * their high bits; best is stored in hundreds, at most 9999.
         */
        public int recordInt(boolean read, String name, int val)
        {
            try {
                if (read){
                    byte[]b = loadRecord(name);
                    // loadRecord returns null on failure, so indexing b throws a
                    // NullPointerException that is caught below, and val keeps the default. Bytes
                    // 250 and 3 read as 3 * 256 + 250 = 1018.
                    val = (b[1] & 0xff) << 8 | b[0] & 0xff;
                }
                else {
                    byte[]b = new byte[2];
                    b[0] = (byte)(val & 0xff);
                    b[1] = (byte)(val>>8 & 0xff);
                    saveRecord(name, b, 2);
                }
            } catch (Exception e){
            }
            return val;
        }
                
        
        /**
         * Answers terrain questions from col around world point (x, y), with the cell index x / 8
         * * 30 + y / 8. Type 0 probes one cell for walking, type 1 tests landing, type 2 tests
         * whether dropping through the floor is allowed and type 3 whether anything is left to
         * stand on; unknown types return 0. Things move in steps of 4, so x is either on the
         * 8-grid or halfway between, and types 1 to 3 read one cell when halfway and the two cells
         * either side when on the grid.
         */
        public int terrainAt(int x, int y, int type) 
        {
            if (type == 0) {
                // Off the grid the walker is mid-cell and 10 comes back. That is neither 1 nor
                // 100, so every caller keeps moving without a state change.
                if (x % 8 != 0) return 10;
                // Values 0 to 2 come back as they are; anything else, such as -1, gives 100, which
                // walking callers treat as an edge to fall from. For example, x 64 and y 176 read
                // index 8 * 30 + 22 = 262.
                if (col[x / 8 * 30 + y / 8] >= 0 && col[x / 8 * 30 + y / 8] <= 2) return col[x / 8 * 30 + y / 8];
                return 100;
            } else if (type == 1) {
                // Landing is only possible on a row boundary; anywhere else -1 keeps the caller
                // falling another 8.
                if (y % 8 == 0) {
                    // Halfway x: the one cell under the feet. x 100 reads column (100 - 4) / 8 =
                    // 12.
                    if (x % 8 != 0 && col[(x - 4) / 8 * 30 + y / 8] >= 0 && col[(x - 4) / 8 * 30 + y / 8] <= 2) {
                        return col[(x - 4) / 8 * 30 + y / 8];
                    }
                    // On the grid the feet straddle two columns: x 96 reads columns 12 and 11, and
                    // landing needs either of them to be 0 to 2. 1 comes back only when both are
                    // 1, so a 1 beside a 0 or 2 returns 0.
                    if (x % 8 == 0 && (col[x / 8 * 30 + y / 8] >= 0 && col[x / 8 * 30 + y / 8] <= 2
                            || col[(x - 8) / 8 * 30 + y / 8] >= 0 && col[(x - 8) / 8 * 30 + y / 8] <= 2)) {
                        if (col[x / 8 * 30 + y / 8] == 1 && col[(x - 8) / 8 * 30 + y / 8] == 1) {
                            return 1; 
                        }
                        return 0;
                    }
                    // -2 at y 240 and -1 elsewhere are both negative, and every caller shown only
                    // tests for >= 0, so both mean keep falling.
                    if (y == 240) return -2;   
                    return -1;
                }
                return -1;
            } else if (type == 2) { 
                // Reads the row under the feet, (y + 8) / 8. It returns 0, meaning a drop is
                // allowed, unless a cell there is 4; on the grid both cells must differ from 4.
                if (x % 8 != 0 && col[(x - 4) / 8 * 30 + (y + 8) / 8] != 4) {
                    return 0;
                }
                if (x % 8 == 0 && col[(x - 8) / 8 * 30 + (y + 8) / 8] != 4 && 
                col[x / 8 * 30 + (y + 8) / 8] != 4) {
                    return 0;
                }
                return 1;
            } else if (type == 3) {
                // 0 only when every cell read on the feet row is -1, the value a collapsed segment
                // leaves behind.
                if (x % 8 != 0 && col[(x - 4) / 8 * 30 + y / 8] == -1) return 0;
                if (x % 8 == 0 && col[(x - 8) / 8 * 30 + y / 8] == -1 && col[x / 8 * 30 + y / 8] == -1) return 0;
                return 1;
            }
            
            return 0;
        }
        
        /**
         * Starts a life by dropping the player in from y 0: state 3 with actionTimer 8 skips the
         * rising part of a jump and falls at once. It also runs at every stage start, so each
         * stage costs a life, and the stage clear pays it back with lives++.
         */
        public void loseLife() 
        {
            playerY = 0;
            playerState = 3;
            directionX = 0;
            actionTimer = 8;
            readyTimer = 0;
            // Every ordinary death resets the gun to 0, the speed digit included; keepWeapon only
            // spares the first respawn after a stage clear.
            if (!keepWeapon) weapon = 0;
            keepWeapon = false;
            lives--;
            placePlayer();
            // A respawn never puts the player past screen x 100; if placePlayer stepped further
            // right over gaps, 56 is used instead.
            if (playerX > 100) playerX = 56;

            // lives counts spares, so this is the call that spent a life when none were left;
            // state 5 is game over.
            if (lives < 0) {
                state = 5;
                enterState = true;
            }
        }
        
        /**
         * Picks a respawn x. Away from the stage start it tries 24 + cx % 8 and steps right 8 at a
         * time until hasGround finds footing: at cx 404 it tries 28, then 36, and so on. At cx 0
         * it uses 56.
         */
        public void placePlayer() 
        {
            if (cx != 0) {
                playerX = 24 + cx % 8;
                while (!hasGround(playerX / 8)) {
                    playerX += 8;
                }
            } else {
                playerX = 56;
            }
        }
        
        
        /**
         * Takes x as a column offset from the camera's first column cx / 8. Returns true if any of
         * the 30 rows has 0 in both that column and the next; values 1 and 2 do not count here.
         */
        public boolean hasGround(int x) 
        {
            for (int y = 0; y < 30; y++) {
                if (col[((cx / 8) + x) * 30 + y] == 0 && 
                col[((cx / 8) + x + 1) * 30 + y] == 0) {
                    return true;
                }
            }
            return false;
        }
        
        
        /**
         * Draws each digit as a 7 by 7 cell of images[4], digit d at source x 7 * d; any other
         * character only advances 8 pixels. x and y are in the 120 pixel area, so padLeft's spaces
         * right-align: the padded '   500' at 62 puts its digits at 86, 94 and 102.
         */
        public void drawDigits(String text, int x, int y) 
        {
            char[] c = text.toCharArray();
            int offset = 0;
            
            for (int i = 0; i < c.length; i++) {
                if (c[i] >= '0' && c[i] <= '9') {
                    drawSprite(4, x + offset, y, 7 * (c[i] - '0'), 0, 7, 7);
                    offset += 8;
                } else {
                    offset += 8;
                }
            }
        }
        
        
        
        /**
         * Draws the w by h window of images[index] that starts at (x, y) in the source, placed at
         * (dx, dy) in the 120 pixel area. The image is shifted by (-x, -y) and a w by h clip keeps
         * only that window. Positions at or past the right or bottom edge and empty sizes draw
         * nothing, and the clip goes back to the whole screen afterwards so later drawImage calls
         * are not cut.
         */
        public void drawSprite(int index, int dx, int dy, int x,int y,int w,int h) 
        { 
            if (dx >= screenWidth || dy >= screenHeight) return;
            if (w <= 0 || h <= 0) return;
            graphics.setClip(dx + offsetX, dy + offsetY, w, h); 
            graphics.drawImage(images[index], offsetX + dx - x, offsetY + dy - y, 
                Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        
        
        /**
         * Pads with spaces on the left up to width: "500" at width 6 gives "   500". Strings
         * already width long or longer are returned unchanged.
         */
        public String padLeft(String s, int width) 
        {
            int len = s.length();
            
            if (width <= len) {
                return s;
            }
            
            for (int i = 0; i < width - len; i++) {
                    s = " " + s;
            }
            
            return s;
        }
        
        
        /**
         * Moves and draws every player shot, then tries to fire. Firing needs no key: every third
         * frame a new volley goes out if the shots in flight are under the gun's limit, the player
         * is below state 5 and the round is not being cleared.
         */
        public void updateShots() 
        {
            
            // l never changes, so the walk covers all 15 slots but stops as soon as shotCount
            // reaches 0.
            for (int i = 0, l = 0; i < 15 && l < shotCount; i++) {
                if (shots[i * 5] == 1) {
                    int drawX = shots[i * 5 + 1] - cx;
                    
                    int drawY = shots[i * 5 + 2];
                    
                    // Kind 3 shots circle their path point at a radius of 16. The phase (24 -
                    // frame + i) * 4 moves four table steps a frame, one turn every four frames,
                    // and i staggers the slots by a quarter turn; hitByShot applies the same
                    // offset.
                    if (shots[i * 5 + 3] % 10 == 3) {
                        drawX += 16 * sins[(4 + (24-frame + i) * 4) % 16] / 256;
                        drawY += 16 * sins[(8 + (24-frame + i) * 4) % 16] / 256;
                    }

                    // World units are halved to pixels, and each image is centred by subtracting
                    // half its size in units, 4 or 8. Kind 2 picks one of images 77 to 80 from its
                    // direction.
                    switch (shots[i * 5 + 3] % 10) {
                        case 0: 
                            graphics.drawImage(images[74], offsetX + (drawX - 4) / 2, offsetY + (shots[i * 5 + 2] - 4) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1: 
                        case 4:
                            graphics.drawImage(images[75], offsetX + (drawX - 4) / 2, offsetY + (shots[i * 5 + 2] - 4) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            graphics.drawImage(images[77 + shots[i * 5 + 4] / 2 % 4], 
                                offsetX + (drawX - 8) / 2, offsetY + (shots[i * 5 + 2] - 8) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(images[76], offsetX + (drawX - 4) / 2, offsetY + (drawY - 4) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                   
                    // Speed per frame along the direction: 12, plus 4 with a tens digit in the
                    // weapon, minus 4 for kind 3. Weapon 11 moves 16 units a frame: straight right
                    // 16 * 256 / 256 = 16, and diagonally 16 * 181 / 256 = 11 on each axis after
                    // integer division.
                    int speed = 12;
                    
                    if (shots[i * 5 + 3] >= 10) {
                        speed += 4;
                    }
                    
                    if (shots[i * 5 + 3] % 10 == 3) {
                        speed -= 4;
                    }
                   
                    shots[i * 5 + 1] += speed * sins[(4 + shots[i * 5 + 4]) % 16] / 256;
                    shots[i * 5 + 2] += speed * sins[(8 + shots[i * 5 + 4]) % 16] / 256;
                   
                    int screenX = shots[i * 5 + 1] - cx;
                    
                    // A shot is freed once it is more than 10 units outside the 240-unit view,
                    // with x taken relative to cx.
                    if (screenX < -10 || screenX >= 250 || shots[i * 5 + 2] < -10 || 
                    shots[i * 5 + 2] >= 250) {
                        shots[i * 5] = 0;
                        shotCount--;
                    }
                }
            }

            // frame wraps at 24, so volleys can start on 8 of every 24 frames. The limits are four
            // shots for kind 0, six for 1, one for 2 and three for 3. Kind 2 fires three shots per
            // volley, so with a limit of 1 the next volley waits until all three are gone.
            if (frame % 3 == 0) {
                int limit = 4;
                if (weapon % 10 == 1) {
                    limit = 6;
                } else if (weapon % 10 == 2) {
                    limit = 1;
                } else if (weapon % 10 == 3) {
                    limit = 3;
                }
                
                int inFlight = shotCount;
                // Kind 4 counts spreads by dividing the slots in use by 5. 15 slots give 3, which
                // is still under its limit of 4, so for this gun the cap of 15 in addShot is what
                // stops new shots.
                if (weapon % 10 == 4) inFlight = shotCount / 5;
                
                if (inFlight < limit && playerState < 5 && !roundClear) {
                    int kind = weapon % 10;
                    int muzzleX = playerX;
                    // Muzzle offsets from the player's screen x and feet y. This default serves
                    // the jump (state 3) and any aim without a case below; each case moves it to
                    // the gun's end for that pose and aim.
                    int muzzleY = playerY - 22; //standing

                    if (playerState == 0 || playerState == 2) {
                        if (aim == 4) {
                            muzzleX = playerX - 17;
                            muzzleY = playerY - 18;
                        } else if (aim == 0) {
                            muzzleX = playerX + 17;
                            muzzleY = playerY - 18;
                        } else if (aim == 2) {
                            if (directionX == 0) {
                                muzzleX = playerX + 8;
                                muzzleY = playerY - 40;
                            } else {
                                muzzleX = playerX - 8;
                                muzzleY = playerY - 40;
                            }
                        } else if (aim == 1) {
                            muzzleX = playerX + 18;
                            muzzleY = playerY - 34;
                        } else if (aim == 3) {
                            muzzleX = playerX - 18;
                            muzzleY = playerY - 34;
                        } else if (aim == 5) {
                            muzzleX = playerX - 19;
                            muzzleY = playerY - 5;
                        } else if (aim == 7) {
                            muzzleX = playerX + 19;
                            muzzleY = playerY - 5;
                        }
                    } else if (playerState == 1) {
                        // Lying: the gun is low and level, 22 units ahead of the body on the
                        // facing side.
                        if (directionX == 0) {
                            muzzleX = playerX + 22;
                            muzzleY = playerY - 4; 
                        } else {
                            muzzleX = playerX - 22;
                            muzzleY = playerY - 4;
                        }
                    } else if (playerState == 4) {
                        // In water the gun sits lower. There are no downward aims here, because
                        // down in water enters state 5, which cannot fire.
                        if (aim == 2) {
                            if (directionX == 0) {
                                muzzleX = playerX + 5;
                                muzzleY = playerY - 22; 
                            } else {
                                muzzleX = playerX - 5;
                                muzzleY = playerY - 22;
                            }
                        } else if (aim == 4) {
                            muzzleX = playerX - 12;
                            muzzleY = playerY;
                        } else if (aim == 0) {
                            muzzleX = playerX + 12;
                            muzzleY = playerY;
                        } else if (aim == 1) {
                            muzzleX = playerX + 13;
                            muzzleY = playerY - 16;
                        } else if (aim == 3) {
                            muzzleX = playerX - 13;
                            muzzleY = playerY - 16;
                        }
                    }

                    // A spread of up to five shots: the aim, then one and two steps either side.
                    // Aim 0 gives direction 0, then 1 and 15, then 2 and 14. Side pairs are added
                    // only while shotCount is under 14, so a pair is never split.
                    if (kind == 4) {
                        addShot(muzzleX + cx, muzzleY + 4, aim * 2, weapon);

                        if (shotCount < 14) {
                            addShot(muzzleX + cx, muzzleY + 4, (aim * 2 + 1) % 16, weapon);
                            addShot(muzzleX + cx, muzzleY + 4, (aim * 2 + 15) % 16, weapon);
                        }

                        if (shotCount < 14) {
                            addShot(muzzleX + cx, muzzleY + 4, (aim * 2 + 2) % 16, weapon);
                            addShot(muzzleX + cx, muzzleY + 4, (aim * 2 + 14) % 16, weapon);
                        }
                    } else if (kind == 2) { 
                        addShot(muzzleX + cx + 8 * sins[(4 + aim * 2) % 16] / 256, muzzleY + 4 + 8 * sins[(8 + aim * 2) % 16] / 256, aim * 2, weapon);
                        addShot(muzzleX + cx, muzzleY + 4, aim * 2, weapon);
                        addShot(muzzleX + cx - 8 * sins[(4 + aim * 2) % 16] / 256, muzzleY + 4 - 8 * sins[(8 + aim * 2) % 16] / 256, aim * 2, weapon);
                    } else if (kind == 3) {
                        addShot(muzzleX + cx, muzzleY + 4, aim * 2, weapon);
                    } else if (kind == 0 || kind == 1) {
                        addShot(muzzleX + cx, muzzleY + 4, aim * 2, weapon);
                    }
                }
            }
        }
        
        
        /**
         * Takes the first unused of the 15 slots and casts the coordinates to short. When the
         * table is full the shot is dropped without notice.
         */
        public void addShot(int x, int y, int direction, int weaponValue) 
        {
            if (shotCount >= 15) return;

            for (int i = 0; i < 15; i++) {
                if (shots[i * 5] == 0) {
                    shots[i * 5] = 1; //used
                    shots[i * 5 + 1] = (short)x; 
                    shots[i * 5 + 2] = (short)y;
                    shots[i * 5 + 4] = (short)direction;
                    shots[i * 5 + 3] = (short)weaponValue;
                    shotCount++;
                    break;
                }
            }
        }
        
        
        /**
         * Spawns enemy records in file order once their x reaches the right edge of the view, cx +
         * 240. Each record's x is a step from the previous one, so spawnX accumulates: steps of 30
         * and then 4 place enemies at 240 and 272. enemyIndex never goes back within a stage.
         */
        public void spawnEnemies() 
        {
            // each record: x step / 8, y / 8, sprite type, sprite state
            while (enemyIndex < enemyData.length / 4 && 
            enemyData[enemyIndex * 4] * 8 + spawnX <= cx + 240) {

                spawnX += enemyData[enemyIndex * 4] * 8;
                
                // Type 4 records become four linked segments 32 units apart. They are added right
                // to left so that each one's [5] can hold the slot of the segment on its right,
                // with -1 on the last. Their [3] values 0, 1, 1 and 2 from left to right select
                // the left-end, middle and right-end images.
                if (enemyData[enemyIndex * 4 + 2] == 4) {
                    int id1 = addSprite(enemyData[enemyIndex * 4 + 2], spawnX + 96, enemyData[enemyIndex * 4 + 1] * 8, 2, 0, -1);
                    int id2 = addSprite(enemyData[enemyIndex * 4 + 2], spawnX + 64, enemyData[enemyIndex * 4 + 1] * 8, 1, 0, id1);
                    int id3 = addSprite(enemyData[enemyIndex * 4 + 2], spawnX + 32, enemyData[enemyIndex * 4 + 1] * 8, 1, 0, id2);
                    addSprite(enemyData[enemyIndex * 4 + 2], spawnX, enemyData[enemyIndex * 4 + 1] * 8, 0, 0, id3);
                } else {
                    // Any other type takes its start state from the record's fourth byte; for
                    // types 2 and 3 that value is the pickup kind they drop.
                    addSprite(enemyData[enemyIndex * 4 + 2], spawnX, enemyData[enemyIndex * 4 + 1] * 8, enemyData[enemyIndex * 4 + 3], 0, 0);
                }
                enemyIndex++;
            }
        }
        
        
        /**
         * Claims the lowest free slot, one whose [6] is -1, fills it and links it at the tail.
         * Returns the slot, or -1 when all 60 are taken, in which case the sprite is simply not
         * created; a type 4 chain then gets -1 as a link and stops there.
         */
        public int addSprite(int type, int x, int y, int state, int state2, int counter) 
        {
            try {
                int index = 0;
                boolean found = false;
                for (int i = 0; i < 60; i++) {
                    if (sprites[i * 8 + 6] == -1) {
                        index = i;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    sprites[index * 8 + 0] = type;
                    sprites[index * 8 + 1] = x;
                    sprites[index * 8 + 2] = y;
                    sprites[index * 8 + 3] = state;
                    sprites[index * 8 + 4] = state2;
                    sprites[index * 8 + 5] = counter;
                    // An empty list starts over at this slot. firstSprite and lastSprite may still
                    // hold -2 from removing the last sprite, so they are set here and not read.
                    if (sprNumber == 0) {
                        firstSprite = index;
                        lastSprite = index;
                        sprites[index * 8 + 6] = -2;
                        sprites[index * 8 + 7] = -2;
                    } else {
                        sprites[lastSprite * 8 + 7] = index;
                        sprites[index * 8 + 6] = lastSprite;
                        sprites[index * 8 + 7] = -2;
                        lastSprite = index;
                    }
                    sprNumber++;
    
                    return index;
                }
            } catch (Exception e) {
                
            }
            return -1;
        }
        
        
        /**
         * Unlinks slot i, marks it free with -1 in both links and saves its old neighbours in prev
         * and next. A second call on the same slot returns at once because [6] is already -1, so
         * removing a sprite twice in one frame changes nothing more.
         */
        public void removeSprite(int i) 
        {
            try {
                if (sprites[i * 8 + 6] == -1) return;
                // When the head or tail goes, its neighbour takes its place. Removing the last
                // sprite leaves firstSprite and lastSprite at -2 until the next addSprite resets
                // them.
                if (firstSprite == i) {
                    firstSprite = sprites[i * 8 + 7];
                }
                if (lastSprite == i) {
                    lastSprite = sprites[i * 8 + 6];
                }
                // Neighbours are patched only when they exist; -2 marks the ends of the list.
                if (sprites[i * 8 + 6] >= 0) {
                    sprites[(sprites[i * 8 + 6]) * 8 + 7] = sprites[i * 8 + 7];
                }
                if (sprites[i * 8 + 7] >= 0) {
                    sprites[(sprites[i * 8 + 7]) * 8 + 6] = sprites[i * 8 + 6];
                }
                prev = sprites[i * 8 + 6];
                next = sprites[i * 8 + 7];
    
                sprites[i * 8 + 6] = -1;
                sprites[i * 8 + 7] = -1;
                sprNumber--;
            } catch (Exception e) {
                
            }
        }
        
        
        /**
         * Paints and then updates each live sprite once, head to tail, so every sprite is drawn
         * where it was before this frame's move. The step count is fixed at the start, and sprites
         * added during the walk sit after the old tail, so they first run next frame.
         */
        public void runSprites() 
        {
            int index = firstSprite;
            int numOfRuns = sprNumber;
            for (int k = 0; k < numOfRuns; k++) {
                paintSprite(index);
                updateSprite(index);
                index = sprites[index * 8 + 7];
                // A slot removed during its own update has [7] set to -1; next, saved by
                // removeSprite, is the slot that followed it.
                if (index == -1) {
                    index = next;
                }
            }
        }
        
        
        /**
         * Same as removeSprite; the type 4 collapse calls it.
         */
        public void killSprite(int i) 
        {
            removeSprite(i);
        }
        
        
        public int hitByShot(int x, int y, int w, int h) 
        {
            return hitByShot(x, y, w, h, false);
        }
        
        
        /**
         * Checks every live player shot against the box x..x+w, y..y+h, edges included, frees each
         * shot inside it and returns -1 for no hit or the number of hits minus one, so callers
         * test >= 0. With explode, each hit leaves a type 12 spark at the shot point. Sprites run
         * in list order, so a shot is used up by the first sprite whose box holds it.
         */
        public int hitByShot(int x, int y, int w, int h, boolean explode) 
        {
            int hit = -1;
            for (int i = 0; i < 15; i++) {
                if (shots[i * 5 + 0] == 1) {
                    int shotX = shots[i * 5 + 1];
                    int shotY = shots[i * 5 + 2];
                    
                    if (shots[i * 5 + 3] % 10 == 3) {
                        shotX += 16 * sins[(4 + (24-frame + i) * 4) % 16] / 256;
                        shotY += 16 * sins[(8 + (24-frame + i) * 4) % 16] / 256;
                        // For a circling shot the box also grows by 1 on each side. The change is
                        // made to the parameters, so it adds up once for each circling shot tested
                        // in the same call.
                        x--; y--; w += 2; h += 2;
                    }

                    if (shotX >= x && shotX <= x + w && shotY >= y && shotY <= y + h) {
                        if (explode) addSprite(12, shotX, shotY, 0, 0, 0);
                        removeShot(i);
                        hit++;
                    }
                }
            }
            return hit;
        }
        
        
        public void removeShot(int i) 
        {
            shots[i * 5 + 0] = 0; //unused
            shotCount--;
        }
        
        
        public boolean hitsPlayer(int x, int y, int w, int h) 
        {
            return hitsPlayer(x, y, w, h, false);
        }
        
        
        /**
         * Builds the player's box in screen units from playerX and playerY for the current state,
         * then tests it against the caller's box, which must use the same screen units: callers
         * pass screenX, not world x. With checkRemove a hit starts the death sequence; pickups
         * call without it.
         */
        public boolean hitsPlayer(int x, int y, int w, int h, boolean checkRemove) 
        {
            int w2 = 16;
            int h2 = 0;
            int x2 = playerX - 8;
            int y2 = playerY;

            // Standing and falling use 16 by 32 reaching 8 below playerY, lying and in water 16
            // tall from playerY - 8, and the jump 16 tall ending at playerY.
            if (playerState == 0 || playerState == 2) {
                h2 = 32;
                y2 = playerY - 32 + 8;
            } else if (playerState == 1) {
                h2 = 16;
                y2 = playerY - 16 + 8;
            } else if (playerState == 3) {
                h2 = 16;
                y2 = playerY - 32 + 8 + 8;
            } else if (playerState == 4) {
                h2 = 16;
                y2 = playerY - 16 + 8;
            }

            // No hit at all in states 5 to 7 or during the round clear, and for checkRemove
            // callers none until readyTimer reaches 30; the && binds before the ||.
            if (playerState >= 5 || readyTimer != 30 && checkRemove || roundClear) {
                return false;
            }

            boolean hit = false;

            // overlaps only finds the second box when one of its vertical edges lies inside the
            // first box's x span, so the wider box goes first; otherwise a wide box enclosing the
            // 16-wide player would be missed. A 2 by 2 enemy shot is tested inside the player box.
            if (w >= w2) {
                hit = overlaps(x, y, w, h, x2, y2, w2, h2);
            } else {
                hit = overlaps(x2, y2, w2, h2, x, y, w, h);
            }

            if (hit && checkRemove) {
                playerState = 6;
                actionTimer = 1;
            }
            
            return hit;
        }

    
        /**
         * True when one of box 1's left or right edges lies within box 0's x span and box 1's y
         * span either has an edge inside box 0's or covers it. Edges count as touching, so boxes
         * 0..10 and 10..20 overlap.
         */
        public boolean overlaps(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) 
        {
            if (x1 >= x0 && x1 <= x0 + w0 || x1 + w1 >= x0 && x1 + w1 <= x0 + w0) {
                if (y1 >= y0 && y1 <= y0 + h0 || y1 + h1 >= y0 && y1 + h1 <= y0 + h0) {
                    return true;
                }
                if (y1 <= y0 && y1 + h1 >= y0 + h0) {
                    return true;
                }
            }
            return false;
        }  
        
        
        /**
         * Aims at a point 12 above the player's feet; x must be in screen units, like playerX.
         */
        public int angleToPlayer(int x, int y) 
        {
            return atan2Table(x, y, playerX, playerY - 12);
        }
        
        
        /**
         * Angle from (x0, y0) to (x1, y1) on a 64-step circle. Both differences are halved
         * together until each is within -7..7, which keeps their ratio roughly. The first quadrant
         * reads atan[tx + ty * 8], and the others use 32 - a, 64 - a and 32 + a. For example tx
         * 40, ty 0 halves three times to 5, 0 and reads index 5. Enemy code adds 48 modulo 64 to
         * line this angle up with its shot directions.
         */
        public int atan2Table(int x0, int y0, int x1, int y1) 
        {
            int tx = x1 - x0;
            int ty = y1 - y0;

            while (ty >= 8 || ty <= -8) {
                tx /= 2;
                ty /= 2;
            }

            if (0 <= tx) {
                while (8 <= tx) {
                    tx /= 2;
                    ty /= 2;
                }
                if (0 <= ty) {
                    return atan[tx + ty * 8];
                }
                return (32 - atan[tx - ty * 8]);
            }

            while (-8 >= tx) {
                tx /= 2;
                ty /= 2;
            }
            if (0 <= ty) {
                return (64 - atan[-tx + ty * 8]);
            }
            return (32 + atan[-tx - ty * 8]);
        }

        
        /**
         * Signed shortest step from a to b on a ring of m values. With m 12: a 11 and b 1 give
         * -10, which is past -6, so the result is 2; a 1 and b 11 give -2; a difference of exactly
         * half, 6 or -6, comes back as 6.
         */
        public int wrapDelta(int a, int b, int m) 
        {
            if (a == b) return 0;

            if (b - a > 0 && b - a <= m / 2) {
                return b - a;
            } else if (b - a > m / 2) {
                return (b - a) - m; 
            } else if (b - a < 0 && b - a > -m / 2) {
                return b - a;
            } else if (b - a <= -m / 2) {
                return (b - a) + m;
            }
            return 0;
        }
        
        
        /**
         * Runs once, on the frame the stage is cleared, and empties the field: explosions (types
         * 12 to 14) play on, type 8 switches to its die state, types 5 and 9 leave an explosion,
         * and everything else is removed. Explosions added here land after the old tail and this
         * walk does not visit them.
         */
        public void expireSprites() 
        {
            int index = firstSprite;
            int numOfRuns = sprNumber;
            
            for (int k = 0; k < numOfRuns; k++) {
                int y = sprites[index * 8 + 2];
                int x = sprites[index * 8 + 1];
                if (sprites[index * 8 + 0] == 12 || sprites[index * 8 + 0] == 13 || sprites[index * 8 + 0] == 14) {
                    // explosions keep playing
                } else if (sprites[index * 8 + 0] == 8) {
                    // State 2 with [5] 0 makes updateSprite play the type 8 fall-back animation,
                    // which ends in an explosion.
                    sprites[index * 8 + 3] = 2;
                    sprites[index * 8 + 5] = 0;
                } else if (sprites[index * 8 + 0] == 5) {
                    addSprite(14, x + 16, y + 16, 0, 0, 0);
                    removeSprite(index);
                } else if (sprites[index * 8 + 0] == 9) {
                    addSprite(14, x + 8, y + 4, 0, 0, 0);
                    removeSprite(index);
                } else {
                    removeSprite(index);
                }
                index = sprites[index * 8 + 7];
                if (index == -1) {
                    index = next;
                }
            }
        }
        
        
        /**
         * Adds random soldiers at the right edge of the view every spawnPeriod frames, only while
         * cx is between 12 and 2760. Candidate rows are 10 to 29 where isFreeColumn finds footing,
         * and with none there is no spawn. When cx is past 56 and the last spawn was single, one
         * time in six three soldiers come, 24 units apart on the same row.
         */
        public void spawnRandomEnemy() 
        {
            if (cx <= 12 || cx >= 2760) return;
            if (spawnTimer != 0) return; 
            
            int[] free = new int[20];
            int fi = 0;
            
            for (int y = 10; y < 30; y++) {
                if (isFreeColumn(y)) {
                    free[fi++] = y;
                }
            }
            
            if (fi == 0) return;
            
            if (Math.abs(random.nextInt()) % 6 == 0 && 
                    cx > 56 && 
                    canSpawnGroup) {
                
                int y = free[Math.abs(random.nextInt()) % fi] * 8;

                // Soldiers start in state 0 with [4] 0, so they run left toward the player; y is
                // the row times 8.
                addSprite(0, cx + 240, y, 0, 0, 0);
                addSprite(0, cx + 264, y, 0, 0, 0);
                addSprite(0, cx + 288, y, 0, 0, 0);
                canSpawnGroup = false;
            } else {
                addSprite(0, cx + 240, free[Math.abs(random.nextInt()) % fi] * 8, 0, 0, 0);
                canSpawnGroup = true;
            }
        }
        
        
        /**
         * Row y counts as free if the cells at the right edge of the view are 0 or 2 there. On the
         * grid it reads the columns under cx + 240 and cx + 232; halfway, three columns around cx
         * + 236. At cx 400 it checks columns 80 and 79.
         */
        public boolean isFreeColumn(int y) 
        {
            if (cx % 8 == 0) {
                if ((col[(cx + 240) / 8 * 30 + y] == 0 || col[(cx + 240) / 8 * 30 + y] == 2) &&
                    (col[(cx + 232) / 8 * 30 + y] == 0 || col[(cx + 232) / 8 * 30 + y] == 2)) {
                    return true;
                }
            } else {
                if ((col[(cx + 244) / 8 * 30 + y] == 0 || col[(cx + 244) / 8 * 30 + y] == 2) &&
                    (col[(cx + 236) / 8 * 30 + y] == 0 || col[(cx + 236) / 8 * 30 + y] == 2) &&
                    (col[(cx + 228) / 8 * 30 + y] == 0 || col[(cx + 228) / 8 * 30 + y] == 2)) {
                    return true;
                }  
            }
            return false;
        }
        
        
        /**
         * Fills images[index] to images[index + numOfImages - 1] from the resource name.
         * Slots that already hold an image are skipped in the stream, so a partial reload keeps
         * them and the rest stay aligned.
         */
        public void loadImages(String name,int index,int numOfImages) 
        {
            try {
                System.gc();
                InputStream is = this.getClass().getResourceAsStream(name);

                // header of numOfImages + 1 big-endian values; each image is as long as the difference of two neighbours
                byte[] data = new byte[(numOfImages + 1) * 2];
                is.read(data);

                for (int i = 0; i < numOfImages; i++) {
                    // Only the difference between neighbouring offsets is used, as a length,
                    // because the images are read in sequence; offsets 100 and 340 give a 240-byte
                    // image.
                    int from = ((data[i * 2] & 0xff) << 8) | (data[i * 2 + 1] & 0xff);
                    int to = ((data[i * 2 + 2] & 0xff) << 8) | (data[i * 2 + 3] & 0xff);

                    if (images[i + index] == null) {
                        byte[] imageData = new byte[to - from];
                        try {
                            is.read(imageData);
                        } catch (Throwable e) {
                            System.out.println("Load Data Eror3");
                        }
                        try {
                            images[i + index] = Image.createImage(imageData, 0, to - from);
                        } catch (Throwable e) {
                            System.out.println("Load Data Eror2" + e.toString());
                        }
                    } else {
                        is.skip(to - from);
                    }
                }
                is.close();
                is = null;
            } catch (Exception e) {
                System.out.println("A" + e.toString());
            }
            System.gc();
        }
        
        
        /**
         * Calls the collector until free memory stops growing: each pass compares with the
         * previous reading, and the loop ends on the first pass that frees nothing more.
         */
        public void collectGarbage() 
        {
            long freeMemory1 = Runtime.getRuntime().freeMemory();
            long freeMemory2;              
            do {
                freeMemory2 = freeMemory1;
                Runtime.getRuntime().gc();
                freeMemory1 = Runtime.getRuntime().freeMemory();
            } while (freeMemory1 > freeMemory2);
        }

        
        /**
         * Draws sprite i at half scale into the 120 pixel area from its screen x (world x minus
         * cx) and y, picking the image from its type and state fields. It changes no state, so
         * runSprites can call it before updateSprite.
         */
        public void paintSprite(int i) 
        {
            int screenX = sprites[i * 8 + 1] - cx;
            int y = sprites[i * 8 + 2];
            
            switch(sprites[i * 8 + 0]) {
                // Soldier: [4] (0 left, 1 right) selects a block of five images from 111. Running
                // cycles the first three, states 1 and 2 use the fourth and fifth, and state 3
                // uses images[72].
                case 0:
                    if (sprites[i * 8 + 3] == 0) {
                        graphics.drawImage(images[111 + frame / 2 % 3 + sprites[i * 8 + 4] *5], offsetX + (screenX - 12) / 2, offsetY + (y - 32) / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 1) {
                        graphics.drawImage(images[114 + sprites[i * 8 + 4] *5], offsetX + (screenX - 12) / 2, offsetY + (y - 32) / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 2) {
                        graphics.drawImage(images[115 + sprites[i * 8 + 4] *5], offsetX + (screenX - 12) / 2, offsetY + (y - 32) / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 3) {
                        graphics.drawImage(images[72], offsetX + (screenX - 16) / 2, offsetY + (y - 24) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                // [4] is the pose 0 to 5 chosen when it fires; on the three firing counts 20, 25
                // and 30 the image 6 further on is shown.
                case 1:
                    if (sprites[i * 8 + 3] == 1) {//shooting
                        if (sprites[i * 8 + 5] == 20 || sprites[i * 8 + 5] == 25 || sprites[i * 8 + 5] == 30) {                           
                            graphics.drawImage(images[92 + sprites[i * 8 + 4] + 6], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(images[92 + sprites[i * 8 + 4]], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (sprites[i * 8 + 3] == 2) {//die
                        graphics.drawImage(images[94], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 3) {
                        graphics.drawImage(images[93], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:
                    // [4] 0 and 99 show the first 16 by 16 cell of sheet 81. Values 1 to 20 show
                    // cell ([4] - 1) / 4, so each of cells 0 to 4 is held for four frames; [4] 10
                    // shows cell 2, at source x 32.
                    if (sprites[i * 8 + 4] == 0 || sprites[i * 8 + 4] == 99) {
                        drawSprite(81, screenX / 2, y / 2, 0, 0, 16, 16);
                    } else if (sprites[i * 8 + 4] > 0) {
                        if (sprites[i * 8 + 4] < 21) {
                            drawSprite(81, screenX / 2, y / 2, (sprites[i * 8 + 4] - 1) / 4 % 5 * 16, (sprites[i * 8 + 4] - 1) / 4 / 5 * 16, 16, 16);
                        }
                    }
                    break;
                case 3:
                    // Drawn only after the first update, which moves it from its spawn point; the
                    // y offset is the same triangle wave updateSprite uses, times 4.
                    if (sprites[i * 8 + 4] > 0) {
                        int wave = 0;
                        if (sprites[i * 8 + 5] < 8) {
                            wave = sprites[i * 8 + 5];
                        } else if (sprites[i * 8 + 5] < 24) {
                            wave = 16 - sprites[i * 8 + 5];
                        } else if (sprites[i * 8 + 5] < 32) {
                            wave = sprites[i * 8 + 5] - 32;
                        }

                        graphics.drawImage(images[82], offsetX + screenX / 2, offsetY + (y + wave * 4) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 4:
                    // A three-frame animation on top and two bottom halves chosen by [3]: 0 is the
                    // left end, 1 a middle and 2 the right end of the chain.
                    graphics.drawImage(images[143 + frame / 4 % 3], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    if (sprites[i * 8 + 3] == 0) {
                        graphics.drawImage(images[146], offsetX + screenX / 2, offsetY + (y + 16) / 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(images[147], offsetX + (screenX + 16) / 2, offsetY + (y + 16) / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 1) {
                        graphics.drawImage(images[147], offsetX + screenX / 2, offsetY + (y + 16) / 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(images[147], offsetX + (screenX + 16) / 2, offsetY + (y + 16) / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 2) {
                        graphics.drawImage(images[147], offsetX + screenX / 2, offsetY + (y + 16) / 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(images[148], offsetX + (screenX + 16) / 2, offsetY + (y + 16) / 2, Graphics.TOP | Graphics.LEFT);
                    }      
                    break;
                case 5:
                    // Cells of sheet 81: idle cycles cells 5 to 7, the opening step shows cell 8,
                    // and the active gun shows cell 9 + [3] for its 12 directions. [3] 6 shows
                    // cell 15, at source (0, 48).
                    if (sprites[i * 8 + 4] == 0 || sprites[i * 8 + 4] == 99) {
                        drawSprite(81, screenX / 2, y / 2, (5 + frame / 4 % 3) % 5 * 16, (5 + frame / 4 % 3) / 5 * 16, 16, 16);
                    } else if (sprites[i * 8 + 4] % 10 < 3) {
                        drawSprite(81, screenX / 2, y / 2, 3 * 16, 16, 16, 16);
                    } else if (sprites[i * 8 + 4] % 10 == 3) {
                        drawSprite(81, screenX / 2, y / 2, (9 + sprites[i * 8 + 3]) % 5 * 16, (9 + sprites[i * 8 + 3]) / 5 * 16, 16, 16);
                    }
                    break;
                case 6:
                    if (sprites[i * 8 + 3] == 1) {
                        if (sprites[i * 8 + 4] < 16) {
                            graphics.drawImage(images[88 + sprites[i * 8 + 5] * 2], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(images[89 + sprites[i * 8 + 5] * 2], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (sprites[i * 8 + 3] == 2) {
                        graphics.drawImage(images[94], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 3) {
                        graphics.drawImage(images[93], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 7:
                    // Only the active state is drawn: cell 21 + animation * 3 + [3], with [3] 0 to
                    // 2 as the barrel pose, which covers cells 21 to 29 of sheet 81.
                    if (sprites[i * 8 + 4] % 10 == 1) {
                        drawSprite(81, screenX / 2, y / 2, (21 + (frame / 4 % 3) * 3 + sprites[i * 8 + 3]) % 5 * 16, (21 + (frame / 4 % 3) * 3 + sprites[i * 8 + 3]) / 5 * 16, 16, 16);
                    }
                    break;
                case 8:
                    if (sprites[i * 8 + 3] == 1) {
                        if (sprites[i * 8 + 5] < 20) {
                            graphics.drawImage(images[90], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(images[92 + sprites[i * 8 + 4]], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (sprites[i * 8 + 3] == 2) {
                        graphics.drawImage(images[94], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 3) {
                        graphics.drawImage(images[93], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 9: {
                    int px = 0;
                    // Shifts the first image 4 units on count 14, the update on which a ball is
                    // dropped.
                    if (sprites[i * 8 + 5] == 14) px = 4;
                    
                    if (sprites[i * 8 + 3] == 0) {
                        graphics.drawImage(images[175], offsetX + (screenX + px) / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(images[192], offsetX + (screenX + 16) / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    } else if (sprites[i * 8 + 3] == 1) {
                        graphics.drawImage(images[175], offsetX + (screenX + px) / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(images[176], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 10: //--------------boss------------
                    graphics.drawImage(images[187 + frame / 4 % 3], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 11:
                    // Pickup kind 10 uses images[83]; any other kind uses images[83 + kind].
                    if (sprites[i * 8 + 3] == 10) {
                        graphics.drawImage(images[83], offsetX + (screenX - 12) / 2, offsetY + (y - 16 - 8) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(images[83 + sprites[i * 8 + 3]], offsetX + (screenX - 12) / 2, offsetY + (y - 16 - 8) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 12:
                    graphics.drawImage(images[104], offsetX + (screenX - 8) / 2, offsetY + (y - 8) / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 13:
                    // Explosion frames advance every second update: [3] 0 to 5 give images 105 to
                    // 107 here, and type 14 below gives 108 and 109.
                    graphics.drawImage(images[105 + sprites[i * 8 + 3] / 2], offsetX + (screenX - 16) / 2, offsetY + (y - 16) / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 14:
                    graphics.drawImage(images[108 + sprites[i * 8 + 3] / 2], offsetX + (screenX - 16) / 2, offsetY + (y - 16) / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 15:
                    graphics.drawImage(images[110], offsetX + (screenX - 4) / 2, offsetY + (y - 4) / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 16:
                    graphics.drawImage(images[73], offsetX + screenX / 2, offsetY + y / 2, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
        
        
        /**
         * Advances one sprite by one frame. x is its world position and screenX the same minus
         * cx; removal checks use screenX against the 240 px view.
         */
        public void updateSprite(int i) 
        {
            int screenX = sprites[i * 8 + 1] - cx;
            int y = sprites[i * 8 + 2];
            int x = sprites[i * 8 + 1];
           
            switch(sprites[i * 8 + 0]) {
                case 0:
                    if (sprites[i * 8 + 3] == 0) { //running
                        // Left runners ([4] 0) probe the cell at x - 8 ahead of them, right
                        // runners the cell at x. A 1 or a 100 (no walking ground) starts a jump
                        // with [5] 0. The probe runs before and after the 4-unit move, but both
                        // use the x read before it.
                        if (sprites[i * 8 + 4] == 0) {
                            if (x - 8 > 0) {
                                int r = terrainAt(x - 8, y, 0);
                                if (r >= 0) {
                                    if (r == 1) {
                                        if (sprites[i * 8 + 3] == 0) { sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0; }
                                    } else if (r == 100 && sprites[i * 8 + 3] == 0) {
                                        sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0;
                                    }
                                }
                            }
                            
                            sprites[i * 8 + 1] -= 4; 
                            
                            if (x - 8 > 0) {
                                int r = terrainAt(x - 8, y, 0);
                                if (r >= 0) {
                                    if (r == 1) {
                                        if (sprites[i * 8 + 3] == 0) { sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0; }
                                    } else if (r == 100 && sprites[i * 8 + 3] == 0) {
                                        sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0;
                                    }
                                }
                            }
                        } else if (sprites[i * 8 + 4] == 1) {
                            if (x - 8 > 0) {
                                int r = terrainAt(x, y, 0);
                                if (r >= 0) {
                                    if (r == 1) {
                                        if (sprites[i * 8 + 3] == 0) { sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0; }
                                    } else if (r == 100 && sprites[i * 8 + 3] == 0) {
                                        sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0;
                                    }
                                }
                            }
                            
                            sprites[i * 8 + 1] += 4; 
                            
                            if (x - 8 > 0) {
                                int r = terrainAt(x, y, 0);
                                if (r >= 0) {
                                    if (r == 1) {
                                        if (sprites[i * 8 + 3] == 0) { sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0; }
                                    } else if (r == 100 && sprites[i * 8 + 3] == 0) {
                                        sprites[i * 8 + 3] = 1; sprites[i * 8 + 5] = 0;
                                    }
                                }
                            }
                        }

                        // A 16 by 24 box in world units. A hit starts the fall-back state 2, and
                        // break skips the contact test for this frame.
                        int hit = hitByShot(x - 8, y - 16, 16, 24, true);

                        if (hit >= 0) {
                            sprites[i * 8 + 3] = 2;
                            sprites[i * 8 + 5] = 0;
                            break;
                        }

                        // The contact box is in screen units; touching the player kills through
                        // checkRemove.
                        hitsPlayer(screenX - 4, y - 8, 8, 16, true);
                    } else if (sprites[i * 8 + 3] == 1) {
                        // Jump: up 8 while [5] is 0 to 2, still at 3 and 4, then each frame either
                        // lands through terrainAt type 1 or drops 8. Landing on 0 or 2 resumes
                        // running, landing on 1 enters state 3, which lasts three frames, and
                        // falling past 280 removes it.
                        if (sprites[i * 8 + 5] <= 4) { //------jump
                            if (sprites[i * 8 + 5] < 3) {
                                sprites[i * 8 + 2] -= 8;
                            }
                            sprites[i * 8 + 5]++;
                        } else if (x - 8 > 0) {
                            int r = terrainAt(x, y, 1);
                            
                            if (r >= 0) {
                                if (r == 0 || r == 2) {
                                    sprites[i * 8 + 3] = 0;
                                } else {
                                    sprites[i * 8 + 3] = 3;
                                    sprites[i * 8 + 5] = 0;
                                }
                            } else {
                                sprites[i * 8 + 2] += 8;

                                if (sprites[i * 8 + 2] > 280) {
                                    removeSprite(i);
                                }
                            }
                        }
                        
                        if (sprites[i * 8 + 4] == 0) {
                            sprites[i * 8 + 1] -= 4;
                        } else if (sprites[i * 8 + 4] == 1) {
                            sprites[i * 8 + 1] += 4;
                        }
                        
                        int hit = hitByShot(x - 8, y - 24, 16, 24, true);
                        
                        if (hit >= 0) {
                            sprites[i * 8 + 3] = 2;
                            sprites[i * 8 + 5] = 0;
                            break;
                        }
                        
                        hitsPlayer(screenX - 4, y - 16, 8, 16, true);
                    } else if (sprites[i * 8 + 3] == 2) {//die
                        // Falls back against its running direction, 4 across and 4 up a frame.
                        // When [5] reaches 4, an explosion replaces it and 100 points are added.
                        sprites[i * 8 + 5]++;
                        
                        if (sprites[i * 8 + 4] == 0) {
                            sprites[i * 8 + 1] += 4;
                        } else if (sprites[i * 8 + 4] == 1) {
                            sprites[i * 8 + 1] -= 4;
                        }

                        sprites[i * 8 + 2] -= 4;
                        
                        if (sprites[i * 8 + 5] > 3) { //remove
                            addSprite(13, x, y - 12, 0, 0, 0);
                            score += 100;
                            removeSprite(i);
                        }
                    } else if (sprites[i * 8 + 3] == 3) {
                        sprites[i * 8 + 5]++;
                        if (sprites[i * 8 + 5] > 2) {
                            removeSprite(i);
                        }
                    }

                    // Soldiers leave only past the edge they run toward: left runners below screenX
                    // 0, right runners beyond 256.
                    if (screenX < 0 && sprites[i * 8 + 4] == 0 ||
                    screenX > 256 && sprites[i * 8 + 4] == 1) {
                        removeSprite(i);
                    }               
                    break;
                case 1:
                    // Becomes active on its first update with pose 3, the pose used for shots
                    // straight left.
                    if (sprites[i * 8 + 3] == 0) {
                        sprites[i * 8 + 4] = 3;
                        sprites[i * 8 + 3] = 1;
                    } else if (sprites[i * 8 + 3] == 1) {
                        // [5] runs 0 to 39. Shots go out on counts 20, 25 and 30 when the player
                        // is alive and has finished blinking, so three shots every 40 frames.
                        sprites[i * 8 + 5] = (sprites[i * 8 + 5] + 1) % 40;

                        if (playerState < 6 && readyTimer == 30 && (sprites[i * 8 + 5] == 20 || sprites[i * 8 + 5] == 25 || sprites[i * 8 + 5] == 30)) { //shooting
                            int enemyX = screenX + 12;
                            int enemyY = y + 32 - 12;
                            // The angle is shifted by 48 modulo 64, and then bands, mostly 4 wide,
                            // each map to one of the 16 shot directions with their own muzzle
                            // offset and pose in [4]. For example a 20 falls in 18 to 21 and fires
                            // direction 5 from (x + 4, y + 4) with pose 2.
                            int a = (angleToPlayer(enemyX, enemyY) + 48) % 64;
                            
                            if (a >= 2 && a < 6) {
                                addSprite(15, x + 21, y + 4, 1, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 6 && a < 10) {
                                addSprite(15, x + 21, y + 4, 2, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 10 && a < 14) {
                                addSprite(15, x + 21, y + 4, 3, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 14 && a < 16) {
                                addSprite(15, x + 21, y + 4, 4, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 16 && a < 18) {
                                addSprite(15, x + 4, y + 4, 4, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 18 && a < 22) {
                                addSprite(15, x + 4, y + 4, 5, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 22 && a < 26) {
                                addSprite(15, x + 4, y + 4, 6, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 26 && a < 30) {
                                addSprite(15, x + 4, y + 4, 7, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 30 && a < 34) {
                                addSprite(15, x + 2, y + 13, 8, 0, 0);
                                sprites[i * 8 + 4] = 3;
                            } else if (a >= 34 && a < 38) {
                                addSprite(15, x + 2, y + 27, 9, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a >= 38 && a < 42) {
                                addSprite(15, x + 2, y + 27, 10, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a >= 42 && a < 46) {
                                addSprite(15, x + 2, y + 27, 11, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a >= 46 && a <= 48) { 
                                addSprite(15, x + 2, y + 27, 12, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a > 48 && a < 50) {
                                addSprite(15, x + 23, y + 27, 12, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 50 && a < 54) {
                                addSprite(15, x + 23, y + 27, 13, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 54 && a < 58) {
                                addSprite(15, x + 23, y + 27, 14, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 58 && a < 62) {
                                addSprite(15, x + 23, y + 27, 15, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 62 || a < 2) {
                                addSprite(15, x + 23, y + 13, 0, 0, 0);
                                sprites[i * 8 + 4] = 0;
                            }
                        }

                        // Its box is tested without sparks. A hit scores 500 and picks the fall
                        // direction from the pose: poses 2 to 4 give state 2, which drifts right,
                        // and the others state 3, which drifts left.
                        if (hitByShot(x, y + 8, 24, 32) >= 0) {
                            if (sprites[i * 8 + 4] >= 2 && sprites[i * 8 + 4] < 5) {
                                sprites[i * 8 + 3] = 2;
                            } else {
                                sprites[i * 8 + 3] = 3;
                            }
                            
                            sprites[i * 8 + 4] = 0;
                            score += 500;
                            break;
                        }

                        hitsPlayer(screenX + 8, y + 16, 8, 24, true);
                    } else if (sprites[i * 8 + 3] == 2) {//die
                        // [4] was reset to 0 on the hit and now counts three frames of drifting 8
                        // up and 8 across before the explosion.
                        sprites[i * 8 + 4]++;
                        sprites[i * 8 + 1] += 8;
                        sprites[i * 8 + 2] -= 8;
                        if (sprites[i * 8 + 4] >= 3) {
                            addSprite(13, x + 12, y + 20, 0, 0, 0);
                            removeSprite(i);
                        }
                    } else if (sprites[i * 8 + 3] == 3) {
                        sprites[i * 8 + 4]++;
                        sprites[i * 8 + 1] -= 8;
                        sprites[i * 8 + 2] -= 8;
                        if (sprites[i * 8 + 4] >= 3) {
                            addSprite(13, x + 12, y + 20, 0, 0, 0);
                            removeSprite(i);
                        }
                    }
                    
                    if (screenX < -32) {
                        removeSprite(i);
                    }
                    break;
                case 2:
                    // Wakes 36 px inside the right edge (screenX < 204), then cycles [4] through
                    // 1..20. At the left edge it is set to 99, which paints the still frame and
                    // never cycles again.
                    if (sprites[i * 8 + 4] == 0) {
                        if (screenX < 204) {
                            sprites[i * 8 + 4] = 1;
                        }
                    } else if (sprites[i * 8 + 4] > 0 && sprites[i * 8 + 4] < 21) {
                        sprites[i * 8 + 4] = sprites[i * 8 + 4] % 20 + 1;
                        
                        if (screenX <= 0) {
                            sprites[i * 8 + 4] = 99;
                        }
                    }
                    
                    // A shot touching it is always used up and sparks, but it is destroyed only
                    // once [4] is past 4, the still frame 99 included. Destroyed, it leaves an
                    // explosion, a pickup of kind [3] and 500 points.
                    if (hitByShot(x + 8, y + 8, 16, 16, true) >= 0 && sprites[i * 8 + 4] > 4) {
                        addSprite(14, x + 16, y + 16, 0, 0, 0);
                        addSprite(11, x + 16, y + 16, sprites[i * 8 + 3], 0, 0);
                        score += 500;
                        removeSprite(i);
                    }

                    if (screenX < -32) {
                        removeSprite(i);
                    }
                    break;
                case 3: {
                    // Spawned at the right edge, this type moves back 240 px on its first update.
                    // It then flies right 6 px a frame along the triangle wave and leaves past
                    // screenX 240.
                    if (sprites[i * 8 + 4] == 0) {
                        sprites[i * 8 + 1] -= 240;
                        sprites[i * 8 + 4] = 1;
                        break;
                    } 
                    
                    // Triangle wave over [5] 0 to 31: it rises to 7 while [5] is under 8, falls
                    // from 8 to -7 while under 24, then climbs from -8 to -1. Times 4 it moves y
                    // by up to 32; [5] 12 gives wave 4, so y + 16.
                    int wave = 0;
                    if (sprites[i * 8 + 5] < 8) {
                        wave = sprites[i * 8 + 5];
                    } else if (sprites[i * 8 + 5] < 24) {
                        wave = 16 - sprites[i * 8 + 5];
                    } else if (sprites[i * 8 + 5] < 32) {
                        wave = sprites[i * 8 + 5] - 32;
                    }
                    sprites[i * 8 + 1] += 6;
                    sprites[i * 8 + 5] = (sprites[i * 8 + 5] + 1) % 32;
                    
                    // The hit test and the drop use the waved y. A hit leaves an explosion and a
                    // pickup of kind [3], and no points.
                    if (hitByShot(x, y + wave * 4, 24, 16) >= 0) {//die
                        addSprite(14, x + 12, y + 8 + wave * 4, 0, 0, 0);
                        addSprite(11, x + 12, y + 8 + wave * 4, sprites[i * 8 + 3], 0, 0);
                        removeSprite(i);
                    }

                    if (screenX > 240) {
                        removeSprite(i);
                    }       
                    break;
                }
                case 4: // chained segments that blow up and remove the ground under them
                    // Only the left end (state 0) arms itself, once its screen x is below 124,
                    // starting its counter at 5. Every other segment waits for its left neighbour
                    // to set [4] to 1.
                    if (screenX < 124 && sprites[i * 8 + 4] == 0 && sprites[i * 8 + 3] == 0) {
                        sprites[i * 8 + 4] = 5;
                    } else if (sprites[i * 8 + 4] >= 1) {
                        if (sprites[i * 8 + 4] == 8) {
                            addSprite(14, x + 16, y, 0, 0, 0);
                        } else if (sprites[i * 8 + 4] == 9) {
                            addSprite(14, x + 8, y + 24, 0, 0, 0);
                        } else if (sprites[i * 8 + 4] == 10) {
                            addSprite(14, x + 24, y + 24, 0, 0, 0);
                        }
                        
                        // Armed segments count up each frame and set off explosions at counts 8, 9
                        // and 10, and past 10 the segment collapses. The left end goes from 5 to
                        // 11 in 6 frames, and each following segment from 1 to 11 in 10.
                        sprites[i * 8 + 4]++;
                        
                        if (sprites[i * 8 + 4] > 10) {//collapse
                            // Arms the segment on the right; the rightmost holds -1 here, so the
                            // chain ends with it.
                            if (sprites[i * 8 + 5] >= 0) 
                                sprites[(sprites[i * 8 + 5]) * 8 + 4] = 1;
                            
                            // The four cells of row y / 8 from x onward become -1 only if all four
                            // are 2, so cells of any other value stay as they were.
                            if (col[x / 8 * 30 + y / 8] == 2 &&    
                                col[(x + 8) / 8 * 30 + y / 8] == 2 &&      
                                col[(x + 16) / 8 * 30 + y / 8] == 2 &&      
                                col[(x + 24) / 8 * 30 + y / 8] == 2) {  
                                col[x / 8 * 30 + y / 8] = -1;    
                                col[(x + 8) / 8 * 30 + y / 8] = -1;
                                col[(x + 16) / 8 * 30 + y / 8] = -1;
                                col[(x + 24) / 8 * 30 + y / 8] = -1;
                            }
                            
                            // A standing player with nothing left underfoot (type 3 answers 0)
                            // starts falling at once.
                            if (playerState == 0 && terrainAt(cx + playerX, playerY, 3) == 0) {
                                playerState = 2;
                                playerY += 8;
                            }

                            killSprite(i);
                        }
                    } 
                    break;
                case 5: // turns toward the player in 12 steps
                    // Wakes at screen x 204 with [4] 81: units 1 begin the opening and the tens
                    // hold 8 hits. [3] 6 faces gun direction 6, which fires shot direction 8,
                    // straight left.
                    if (sprites[i * 8 + 4] % 10 == 0) { //idle
                        if (screenX < 204) {
                            sprites[i * 8 + 4] = 1;
                            sprites[i * 8 + 4] += 10 * 8;
                            sprites[i * 8 + 3] = 6;
                        }
                    } else if (sprites[i * 8 + 4] % 10 < 3) {//changing
                        // Opening takes two frames, units 1 and 2; at 3 the gun is active.
                        sprites[i * 8 + 4]++;
                    } else if (sprites[i * 8 + 4] % 10 == 3) {
                        if (screenX <= 0) {
                            sprites[i * 8 + 4] = 99;
                        }

                        // [5] cycles 0 to 19 and the gun acts on 14, once every 20 frames.
                        sprites[i * 8 + 5] = (sprites[i * 8 + 5] + 1) % 20;

                        if (playerState < 6 && readyTimer == 30 && sprites[i * 8 + 5] == 14) { //shooting
                            int enemyX = screenX + 16;
                            int enemyY = y + 32 - 16;
                            // The shifted angle picks the nearest of 12 gun directions, each tied
                            // to a shot direction out of 16, skipping 2, 6, 10 and 14. wrapDelta
                            // gives the turn needed from the current [3], and the gun fires only
                            // when that is within one step.
                            int a = (angleToPlayer(enemyX, enemyY) + 48) % 64;

                            int m = 0;

                            if (a >= 3 && a < 8) {
                                m = wrapDelta(sprites[i * 8 + 3], 1, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 27, y + 10, 1, 0, 0);
                                }
                            } else if (a >= 8 && a < 13) {
                                m = wrapDelta(sprites[i * 8 + 3], 2, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 22, y + 5, 3, 0, 0);
                                }
                            } else if (a >= 13 && a <= 19) {
                                m = wrapDelta(sprites[i * 8 + 3], 3, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 16, y + 4, 4, 0, 0);
                                }
                            } else if (a > 19 && a < 24) {
                                m = wrapDelta(sprites[i * 8 + 3], 4, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 10, y + 5, 5, 0, 0);
                                }
                            } else if (a >= 24 && a < 29) {
                                m = wrapDelta(sprites[i * 8 + 3], 5, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 5, y + 10, 7, 0, 0);
                                }
                            } else if (a >= 29 && a <= 35) {
                                m = wrapDelta(sprites[i * 8 + 3], 6, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 4, y + 16, 8, 0, 0);
                                }
                            } else if (a > 35 && a < 40) { 
                                m = wrapDelta(sprites[i * 8 + 3], 7, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 5, y + 22, 9, 0, 0);
                                }
                            } else if (a >= 40 && a < 45) {
                                m = wrapDelta(sprites[i * 8 + 3], 8, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 10, y + 27, 11, 0, 0);
                                }
                            } else if (a >= 45 && a <= 51) {
                                m = wrapDelta(sprites[i * 8 + 3], 9, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 16, y + 28, 12, 0, 0);
                                }
                            } else if (a > 51 && a < 56) {
                                m = wrapDelta(sprites[i * 8 + 3], 10, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 22, y + 27, 13, 0, 0);
                                }
                            } else if (a >= 56 && a < 61) {
                                m = wrapDelta(sprites[i * 8 + 3], 11, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 27, y + 22, 15, 0, 0);
                                }
                            } else if (a >= 61 || a <= 3) {
                                m = wrapDelta(sprites[i * 8 + 3], 0, 12);
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 28, y + 16, 0, 0, 0);
                                }
                            }
                            
                            // Two or more steps off, the counter jumps 10 ahead so the next try
                            // comes after 10 frames, not 20. [3] 6 with target 9 gives m 3: no
                            // shot, [5] goes from 14 to 4, and [3] turns to 7.
                            if (m <= -2 || m >= 2) {
                                sprites[i * 8 + 5] = (sprites[i * 8 + 5] + 10) % 20;
                            }
                            
                            // Turns one step per try toward the target, wrapping modulo 12.
                            if (m > 0) {
                                sprites[i * 8 + 3] = (sprites[i * 8 + 3] + 1) % 12;
                            } else if (m < 0) {
                                sprites[i * 8 + 3] = (sprites[i * 8 + 3] + 11) % 12;
                            }
                        }

                        // Each hit removes 10. From 83 it takes eight hits, 73, 63 and so on down
                        // to 3, which is under 10 and destroys it for 300 points.
                        if (hitByShot(x + 4, y + 4, 24, 24, true) >= 0) {
                            sprites[i * 8 + 4] -= 10;

                            if (sprites[i * 8 + 4] < 10) {
                                //die
                                addSprite(14, x + 16, y + 16, 0, 0, 0);
                                removeSprite(i);
                                score += 300;
                            }
                        }
                    }

                    if (screenX < -32) {
                        removeSprite(i);
                    }
                    break;
                case 6:
                    // The first update activates it with [5] 1, the same value a shot to the left
                    // sets.
                    if (sprites[i * 8 + 3] == 0) {
                        sprites[i * 8 + 5] = 1;
                        sprites[i * 8 + 3] = 1;
                    } else if (sprites[i * 8 + 3] == 1) {
                        // [4] cycles 0 to 39. It shoots on 16 toward whichever side the player is
                        // on, and only from 16 to 39 can it be shot or touched; below 16 shots
                        // pass through it.
                        sprites[i * 8 + 4] = (sprites[i * 8 + 4] + 1) % 40;

                        if (playerState < 6 && readyTimer == 30 && sprites[i * 8 + 4] == 16) { //shooting
                            if (playerX > screenX) { //towards player
                                sprites[i * 8 + 5] = 0;
                                addSprite(15, x + 23, y + 29, 0, 0, 0);
                            } else {
                                sprites[i * 8 + 5] = 1;
                                addSprite(15, x + 2, y + 29, 8, 0, 0);
                            }
                        }
                        
                        if (sprites[i * 8 + 4] >= 16 && sprites[i * 8 + 4] < 40) {
                            if (hitByShot(x, y + 24, 24, 16) >= 0) {
                                if (sprites[i * 8 + 5] == 0) {
                                    sprites[i * 8 + 3] = 3;
                                } else {
                                    sprites[i * 8 + 3] = 2;
                                }

                                sprites[i * 8 + 4] = 0;
                                score += 500;
                                break;
                            }
                            
                            hitsPlayer(screenX + 8, y + 24, 8, 16, true);
                        }
                    } else if (sprites[i * 8 + 3] == 2) {//die
                        sprites[i * 8 + 4]++;
                        sprites[i * 8 + 1] += 8;
                        sprites[i * 8 + 2] -= 8;
                        if (sprites[i * 8 + 4] >= 3) {
                            addSprite(13, x + 12, y + 20, 0, 0, 0);
                            removeSprite(i);
                        }
                    } else if (sprites[i * 8 + 3] == 3) {
                        sprites[i * 8 + 4]++;
                        sprites[i * 8 + 1] -= 8;
                        sprites[i * 8 + 2] -= 8;
                        if (sprites[i * 8 + 4] >= 3) {
                            addSprite(13, x + 12, y + 20, 0, 0, 0);
                            removeSprite(i);
                        }
                    }

                    if (screenX < -32) {
                        removeSprite(i);
                    }
                    break;
                case 7:
                    // Wakes at screen x 204 with eight hits in the tens of [4] and barrel pose [3]
                    // 2.
                    if (sprites[i * 8 + 4] % 10 == 0) { //idle
                        if (screenX < 204) {
                            sprites[i * 8 + 4] = 1;
                            sprites[i * 8 + 3] = 2;
                            sprites[i * 8 + 4] += 10 * 8;
                        }
                    } else if (sprites[i * 8 + 4] % 10 == 1) {
                        sprites[i * 8 + 5] = (sprites[i * 8 + 5] + 1) % 40;

                        if (playerState < 6 && readyTimer == 30 && (sprites[i * 8 + 5] == 20 || sprites[i * 8 + 5] == 25 || sprites[i * 8 + 5] == 30)) { //shooting
                            int enemyX = screenX + 16;
                            int enemyY = y + 16;
                            int a = (angleToPlayer(enemyX, enemyY) + 48) % 64;

                            int m = 0;

                            // Three shot bands: a 16 to 23 fires direction 5, 24 to 29 direction 7
                            // and 30 to 44 direction 8. m is the pose needed minus [3]; within one
                            // step it fires, and it turns one step toward the band either way.
                            // Outside 16 to 44, m stays 0: no shot and no turn.
                            if (a >= 16 && a < 24) {
                                m = 0 - sprites[i * 8 + 3];
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 9, y + 2, 5, 0, 0);
                                }
                            } else if (a >= 24 && a < 30) {
                                m = 1 - sprites[i * 8 + 3];
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 2, y + 9, 7, 0, 0);
                                }
                            } else if (a >= 30 && a < 45) {
                                m = 2 - sprites[i * 8 + 3];
                                if (m > -2 && m < 2) {
                                    addSprite(15, x + 1, y + 16, 8, 0, 0);
                                }
                            }
                            
                            if (m > 0) {
                                sprites[i * 8 + 3] = sprites[i * 8 + 3] + 1;
                            } else if (m < 0) {
                                sprites[i * 8 + 3] = sprites[i * 8 + 3] - 1;
                            }
                        }

                        // At the left edge [4] becomes 99, which matches no branch here or in
                        // paintSprite, so the sprite stays still and undrawn until it scrolls out
                        // past -32.
                        if (screenX <= 0) {
                            sprites[i * 8 + 4] = 99;
                        }

                        if (hitByShot(x, y, 32, 32, true) >= 0) {
                            sprites[i * 8 + 4] -= 10;

                            if (sprites[i * 8 + 4] < 10) {//die
                                addSprite(14, x + 16, y + 16, 0, 0, 0);
                                score += 500;
                                removeSprite(i);
                            }
                        }
                    }

                    if (screenX < -32) {
                        removeSprite(i);
                    }
                    break;
                // Works like type 1, but its counter lives in [5] and its box is live only for
                // counts 20 to 39; below 20, shots pass through and contact is harmless.
                case 8:
                    if (sprites[i * 8 + 3] == 0) {
                        sprites[i * 8 + 3] = 1;
                        sprites[i * 8 + 4] = 3;
                    } else if (sprites[i * 8 + 3] == 1) {
                        sprites[i * 8 + 5] = (sprites[i * 8 + 5] + 1) % 40;

                        if (playerState < 6 && readyTimer == 30 && (sprites[i * 8 + 5] == 20 || sprites[i * 8 + 5] == 25 || sprites[i * 8 + 5] == 30)) { //shooting
                            int enemyX = screenX + 12;
                            int enemyY = y + 32 - 12;
                            int a = (angleToPlayer(enemyX, enemyY) + 48) % 64;
                            
                            if (a >= 2 && a < 6) {
                                addSprite(15, x + 21, y + 4, 1, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 6 && a < 10) {
                                addSprite(15, x + 21, y + 4, 2, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 10 && a < 14) {
                                addSprite(15, x + 21, y + 4, 3, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 14 && a < 16) {
                                addSprite(15, x + 21, y + 4, 4, 0, 0);
                                sprites[i * 8 + 4] = 1;
                            } else if (a >= 16 && a < 18) {
                                addSprite(15, x + 4, y + 4, 4, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 18 && a < 22) {
                                addSprite(15, x + 4, y + 4, 5, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 22 && a < 26) {
                                addSprite(15, x + 4, y + 4, 6, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 26 && a < 30) {
                                addSprite(15, x + 4, y + 4, 7, 0, 0);
                                sprites[i * 8 + 4] = 2;
                            } else if (a >= 30 && a < 34) {
                                addSprite(15, x + 2, y + 13, 8, 0, 0);
                                sprites[i * 8 + 4] = 3;
                            } else if (a >= 34 && a < 38) {
                                addSprite(15, x + 2, y + 27, 9, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a >= 38 && a < 42) {
                                addSprite(15, x + 2, y + 27, 10, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a >= 42 && a < 46) {
                                addSprite(15, x + 2, y + 27, 11, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a >= 46 && a <= 48) { 
                                addSprite(15, x + 2, y + 27, 12, 0, 0);
                                sprites[i * 8 + 4] = 4;
                            } else if (a > 48 && a < 50) {
                                addSprite(15, x + 23, y + 27, 12, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 50 && a < 54) {
                                addSprite(15, x + 23, y + 27, 13, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 54 && a < 58) {
                                addSprite(15, x + 23, y + 27, 14, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 58 && a < 62) {
                                addSprite(15, x + 23, y + 27, 15, 0, 0);
                                sprites[i * 8 + 4] = 5;
                            } else if (a >= 62 || a < 2) {
                                addSprite(15, x + 23, y + 13, 0, 0, 0);
                                sprites[i * 8 + 4] = 0;
                            }
                        }

                        if (sprites[i * 8 + 5] >= 20 && sprites[i * 8 + 5] < 40) {
                            if (hitByShot(x, y + 8, 24, 32) >= 0) {
                                if (sprites[i * 8 + 4] >= 2 && sprites[i * 8 + 4] < 5) {
                                    sprites[i * 8 + 3] = 2;
                                } else {
                                    sprites[i * 8 + 3] = 3;
                                }
                                
                                sprites[i * 8 + 5] = 0;
                                score += 500;
                                break;
                            }

                            hitsPlayer(screenX + 8, y + 16, 8, 24, true);
                        }
                    } else if (sprites[i * 8 + 3] == 2) {//die
                        sprites[i * 8 + 5]++;
                        sprites[i * 8 + 1] += 8;
                        sprites[i * 8 + 2] -= 8;
                        if (sprites[i * 8 + 5] >= 3) {
                            addSprite(13, x + 12, y + 20, 0, 0, 0);
                            removeSprite(i);
                        }
                    } else if (sprites[i * 8 + 3] == 3) {
                        sprites[i * 8 + 5]++;
                        sprites[i * 8 + 1] -= 8;
                        sprites[i * 8 + 2] -= 8;
                        if (sprites[i * 8 + 5] >= 3) {
                            addSprite(13, x + 12, y + 20, 0, 0, 0);
                            removeSprite(i);
                        }
                    }

                    if (screenX < -32) {
                        removeSprite(i);
                    }
                    break;
                case 9: // drops type 16 balls
                    // Sets 16 hits in the tens of [4] on the first update.
                    if (sprites[i * 8 + 4] == 0) {
                        sprites[i * 8 + 4] = 1;
                        sprites[i * 8 + 4] += 10 * 16;
                    } else {
                        if (sprites[i * 8 + 4] % 10 == 1) {
                            // [5] cycles 0 to 19; on 14 it drops a type 16 ball with a random
                            // leftward speed of 1 to 8 in [4].
                            sprites[i * 8 + 5] = (sprites[i * 8 + 5] + 1) % 20;
                            if (sprites[i * 8 + 5] == 14) {
                                addSprite(16, x - 4, y, 0, Math.abs(random.nextInt()) % 8 + 1, 0);
                            }
                            if (hitByShot(x, y, 16, 8, true) >= 0) {
                                sprites[i * 8 + 4] -= 10;
                                if (sprites[i * 8 + 4] < 10) {
                                    addSprite(14, x + 8, y + 4, 0, 0, 0);
                                    score += 1000;
                                    removeSprite(i);
                                }
                            }
                        }
                    }
                    break;
                case 10: //BOSS
                    // The first update sets 32 hits. Each hit removes 10, and the last one scores
                    // 10000 and starts the round clear with clearingRound 0.
                    if (sprites[i * 8 + 4] == 0) {
                        sprites[i * 8 + 4] = 1;
                        sprites[i * 8 + 4] += 10 * 32;
                    } else if (sprites[i * 8 + 4] % 10 == 1) {
                        if (hitByShot(x, y + 4, 24, 24, true) >= 0) {
                            sprites[i * 8 + 4] -= 10;
                            if (sprites[i * 8 + 4] < 10) {
                                addSprite(14, x + 8, y + 4, 0, 0, 0);
                                score += 10000;
                                roundClear = true;
                                clearingRound = 0;
                                removeSprite(i);
                            }
                        }
                    }
                    break;
                case 11://weapon
                    // At [4] 6 it falls 8 a frame until terrainAt type 1 finds footing for a y
                    // between 1 and 239, then rests at 11.
                    if (sprites[i * 8 + 4] == 6) {//done animation
                        sprites[i * 8 + 2] += 8;
                        
                        if (y > 0 && y < 240 && terrainAt(x + 4, y, 1) >= 0) {
                            sprites[i * 8 + 4] = 11;//done
                        }
                    } else if (sprites[i * 8 + 4] < 6) {
                        // Below 6, [4] counts the rise: each frame y first snaps up to the 8-grid,
                        // or moves up 8 if already on it. Kind 3 skips from 5 straight to 6.
                        sprites[i * 8 + 4]++;
                        
                        if (sprites[i * 8 + 3] == 3) {
                            if (sprites[i * 8 + 4] == 5) {
                                sprites[i * 8 + 4] = 6;//done
                            }
                        }
                        
                        if (sprites[i * 8 + 2] % 8 != 0) {
                            sprites[i * 8 + 2] -= sprites[i * 8 + 2] % 8;
                        } else {
                            sprites[i * 8 + 2] -= 8;
                        }
                    }
                    // While rising or falling it drifts 4 units a frame, right first ([5] 0), and
                    // left for good once past screen x 228.
                    if (sprites[i * 8 + 4] <= 6) {
                         if (sprites[i * 8 + 5] == 0) {
                             sprites[i * 8 + 1] += 4;
                         } else {
                             sprites[i * 8 + 1] -= 4;
                         }

                        //x bounds
                        if (screenX > 228) {
                            sprites[i * 8 + 5] = 1;
                        }
                    }
                    
                    //collect
                    if (hitsPlayer(screenX - 12, y - 16 - 8, 24, 16)) {
                        // Kind 10 adds the tens digit and keeps the gun; any other kind replaces
                        // the gun and keeps the tens. Weapon 12 picking up kind 3 becomes 13, and
                        // weapon 3 picking up kind 10 becomes 13.
                        if (sprites[i * 8 + 3] == 10) {
                            weapon = weapon % 10 + 10;
                        } else {
                             weapon = sprites[i * 8 + 3] + weapon/10 * 10;
                        }
                        
                        score += 1000;
                        removeSprite(i);
                    }

                    if (screenX < -32 || y > 260) {
                        removeSprite(i);
                    }
                    break;
                case 12://shot explode
                    sprites[i * 8 + 3]++;
                    if (sprites[i * 8 + 3] == 2) removeSprite(i);
                    break;
                case 13://enemy explode
                    sprites[i * 8 + 3]++;
                    if (sprites[i * 8 + 3] == 6) removeSprite(i);
                    break;
                case 14://static explode
                    sprites[i * 8 + 3]++;
                    if (sprites[i * 8 + 3] == 4) removeSprite(i);
                    break;
                case 15://enemy's shot
                    // Moves 6 units a frame along the 16-step direction in [3]; diagonals move 6 *
                    // 181 / 256 = 4 on each axis.
                    sprites[i * 8 + 1] += 6 * sins[(4 + sprites[i * 8 + 3]) % 16] / 256;
                    sprites[i * 8 + 2] += 6 * sins[(8 + sprites[i * 8 + 3]) % 16] / 256;
                    
                    if (screenX < 0 || screenX > 240 || y < 0 || y > 240) {
                        removeSprite(i);
                    }
                    
                    // If it leaves the view and hits in the same frame, this second removeSprite
                    // returns at once.
                    if (hitsPlayer(screenX - 1, y - 1, 2, 2, true)) {
                        removeSprite(i);
                    }
                    break;
                case 16: //ball: rises, then falls and bursts on the ground
                    // [3] counts updates: up 4 for the first two, still for the next two, then
                    // down 8 a frame from the fifth, bursting when y reaches 222. All the while x
                    // drops by [4].
                    if (sprites[i * 8 + 3] < 2) {//start
                        sprites[i * 8 + 2] -= 4;
                    } else {
                        if (sprites[i * 8 + 3] >= 4) {
                            sprites[i * 8 + 2] += 8;
                            if (sprites[i * 8 + 2] >= 222) {
                                addSprite(14, x + 4, y + 4, 0, 0, 0);
                                removeSprite(i);
                            }
                        }
                    }

                    sprites[i * 8 + 1] -= sprites[i * 8 + 4];
                    sprites[i * 8 + 3]++;
                    
                    hitsPlayer(screenX + 2, y + 2, 4, 4, true);
                    break;
            } 
        }
        
        
        public void setPendingSound(int n) 
        {
            pendingSound = n;
        }
        
        
        public void stopMusicIfPlaying()
        {
            if (currentSound >= 0) stopMusic();
        }
        
        
        /**
         * currentSound is set to -1 even when nothing was playing.
         */
        public void stopMusic() 
        {
            try {
                if (currentSound >= 0) sounds[currentSound].stop();
                currentSound = -1;
            } catch (Exception e) {
                System.out.println("STOP MUSIC Error " + e.toString());
            }
        }

        
        /**
         * Starts sound i only when sound is on: index 4 with play(0), the others with play(1).
         * pendingSound is cleared either way, so a request made while sound is off is dropped, not
         * kept for later. currentSound takes pendingSound, which equals i for the call in paint.
         */
        public void playSound(int i) 
        {
            try {
                if (soundEffects > 0) {
                    if (i == 4) { //in-game music loops
                        sounds[i].play(0);
                    } else {
                        sounds[i].play(1);
                    }
                    currentSound = pendingSound;
                }
                pendingSound = -1;
            } catch (Exception e) {
                System.out.println("Play Music Error " + i + "," + e.toString());
            }
        }
        
        
        /**
         * Sets every field to its start-of-run value. The game itself begins in paint, which
         * resets state and the sound fields on its first call.
         */
        public GameCanvas() {
            midlet = contra1.this;
            
            firstPaint = true;
            images = new Image[205];
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            frame = 0;
            roundClear = false;
            clearingRound = 0;
            keepWeapon = false;
            sins = new short[]{0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
            fire = false;
            paused = false;
            dropDown = false;
            keys = 0;
            input = 0;
            keysSnapshot = 0;
            playerX = 40;
            playerY = 0;
            playerState = 3;
            directionX = 0;
            aim = 0;
            actionTimer = 8;
            weapon = 0;
            readyTimer = 0;
            lives = 3;
            cx = 0;
            soundEffects = 1;
            shots = new short[75];
            sprites = new int[480];
            prev = 0;
            next = 0;
            atan = new int[]{0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 
            14, 0, 4, 8, 10, 11, 12, 12, 13, 0, 3, 5, 8, 9, 10, 11, 11, 0, 2, 4, 
            6, 8, 9, 10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 0, 
            1, 2, 4, 5, 6, 7, 8};
            cheat = new int[]{1, 1, 6, 6, 2, 5, 2, 5, 42, 35, 42, 35};
            spawnTimer = 0;
            spawnPeriod = 36;
            canSpawnGroup = false;
            roundNumber = 0;
            sounds = new Sound[5];
            pauseScreen = false;
            soundData = new byte[][]{{2, 74, 58, 64, 4, 0, 23, 20, 77, 4, -102, 66, 8, 52, -46, 16, 56, -108, -107, -119, 114,
                    0, 0},
                    {2, 74, 58, 64, 4, 0, 43, 28, 78, 36, -24, 65, 4, 32, 66, -124, -22, 78, -92, 32, 70, -92, 24, -125,
                    109, 32, 66, 16, 73, 26, -112, 97, 42, -112, 97, 50, -128, 0},
                    {2, 74, 58, 64, 4, 0, 49, 28, 86, 5, 96, 86, 5, 104, 86, -124, 24, 94, 5, -32, 94, 5, -22, 78, 4,
                    -32, 78, 4, -24, 78, -124, 40, 66, -120, 53, 83, -107, 73, 58, -107, 0, 0},
                    {2, 74, 58, 64, 4, 0, -105, 40, 110, -122, 40, 74, -120, 51, 68, -103, -95, 74, 32, -35, 18, 110,
                    -123, -88, 70, -120, 49, 68, -106, -95, 26, 32, -59, 18, 110, -123, -88, 70, -120, 49, 68, -106,
                    -95, 42, 32, -59, 18, 110, -123, -88, 74, -120, 49, 68, -101, -95, 106, 17, -94, 12, 81, 38, -24,
                    90, -124, 104, -125, 20, 73, -70, 22, -95, 26, 32, -59, 18, 98, -123, 40, -125, 116, 45, 68, -104,
                    -95, 42, 32, -51, 11, 81, 38, 40, 82, -120, 55, 66, -44, 0},
                    {2, 74, 58, 64, 4, 0, -73, 30, -125, 68, 32, -60, -107, -87, 8, 19, -87, 88, -105, -87, -126, -112,
                    66, 13, 16, -125, 18, 86, -92, 32, 78, -91, 98, 94, -92, 74, 65, 8, 52, 66, 12, 73, 90, -112, -127,
                    58, -107, -119, 122, -104, 41, 4, 32, -47, 8, 49, 37, 106, 66, 4, -22, 86, 37, -22, 68, -92, 16, 86,
                    -92, 32, 85, -124, 32, 93, -124, 32, 98, -92, 32, 98, -92, 16, 66, 5, -22, 66, 5, -40, 66, 6, 24,
                    66, 6, -86, 66, 6, -86, 66, 6, 42, 105, -91, 106, 66, 5, 88, 66, 5, -40, 66, 6, 42, 66, 6, 42, 65,
                    4, 32, 94, -92, 32, 93, -124, 32, 97, -124, 32, 105, 36, 32, -94, 105, 73, -62, 0, 0}};
            ready = true;
            quitRequested = false;
            
            //-----------------
            screenWidth = getWidth();
            screenHeight = getHeight();
            
            // Centres the 120 by 120 area: a 176-pixel-wide screen gives offsetX (176 - 120) / 2 =
            // 28, and smaller screens get 0.
            if (screenWidth >= 120) {
                offsetX = (screenWidth-120)/2;
            } else {
                offsetX = 0;
            }
            
            if (screenHeight >= 120) {
                offsetY = (screenHeight-120)/2;
            } else {
                offsetY = 0;
            }   
            //--------------
            
            random = new Random(seedTime);
        }
        
        
        public void resume() 
        {
        
        }
        
        
        /**
         * Reseeds from the time of the first paint and resets the clip to the whole screen before
         * anything is drawn.
         */
        private void resetSeed()
        {
            seedTime = System.currentTimeMillis();
            random.setSeed(seedTime);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        
       
        /**
         * Frame loop: it waits until 70 ms after the last frame start, records the new start, then
         * calls repaint and serviceRepaints, which returns only after paint has run. Each loop is
         * therefore one frame, about 14 per second, and time spent in paint counts toward the 70
         * ms. The canvas monitor is held for the whole loop body.
         */
        public void run() 
        {

            while(true) {
               
                synchronized(this) {
                    try {
                        now = System.currentTimeMillis();
                        // On the first loop lastFrameTime is 0, so there is no wait; otherwise the
                        // inner loop sleeps again until the clock reaches the last start plus 70
                        // ms.
                        while (now < lastFrameTime + 70) { 
                            Thread.sleep(lastFrameTime + 70 - now);
                            now = System.currentTimeMillis(); // next frame
                        }

                        lastFrameTime = System.currentTimeMillis();
                    } catch (InterruptedException ie) {
                        
                    }
                
                    if (!quitRequested) {
                        repaint();
                        serviceRepaints();
                    } else {
                        // Ends the application from the frame thread and stops the loop.
                        midlet.notifyDestroyed();
                        return;
                    }
                }
            }
        }

        
        public void showNotify() 
        {

        }


        /**
         * Does what pauseApp does: stops the music, asks for a pause during live play and drops
         * held keys.
         */
        public void hideNotify() 
        {
            stopMusicIfPlaying();
            
            ready = true;
            
            if (state == 2 && (lives > 0 || playerState < 6) && !roundClear) paused = true;

            keys = 0;
        }
        
        
        /**
         * Records the key in keys, then sets the one-shot flags the current state reads. Up, left,
         * down, right and fire are recognised by game action, so the mapping follows the device.
         */
        protected void keyPressed(int keyCode) 
        {
            if (keyCode == KEY_NUM1) keys |= 1 << 1;
            if (keyCode == KEY_NUM2) keys |= 1 << 2;
            if (keyCode == KEY_NUM3) keys |= 1 << 3;
            if (keyCode == KEY_NUM4) keys |= 1 << 4;
            if (keyCode == KEY_NUM5) keys |= 1 << 5;
            if (keyCode == KEY_NUM6) keys |= 1 << 6;
            if (keyCode == KEY_NUM7) keys |= 1 << 7;
            if (keyCode == KEY_NUM8) keys |= 1 << 8;
            if (keyCode == KEY_NUM9) keys |= 1 << 9;
            
            if (getGameAction(keyCode) == UP) keys |= 1 << 12;
            if (getGameAction(keyCode) == LEFT) keys |= 1 << 13;
            if (getGameAction(keyCode) == DOWN) keys |= 1 << 15;
            if (getGameAction(keyCode) == RIGHT) keys |= 1 << 14;
            if (getGameAction(keyCode) == FIRE) keys |= 1 << 16;

            // Menu: fire marks the choice, and paint acts on it. Until then up and down, or 2 and
            // 8, move the cursor around four items, (menuItem + 3) % 4 being one step up.
            if (state == 1 && !enterState) {
                if (getGameAction(keyCode) == FIRE) {
                    fire = true;
                } else if (!fire) { //menu
                    if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
                        menuItem = (menuItem + 3) % 4;
                    } else if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                        menuItem = (menuItem + 1) % 4;
                    } //menu
                    
                    // A matching key advances cheatIndex, and the twelfth match sets cheatEnabled.
                    // A mismatch restarts at 0 and tries the same key as the first entry, so a
                    // wrong key can still begin a new attempt.
                    if (!cheatEnabled) {
                        if (keyCode == cheat[cheatIndex] || getGameAction(keyCode) == cheat[cheatIndex]) {
                            cheatIndex++;
                            if (cheatIndex == 12) {
                                cheatEnabled = true;
                                cheatIndex = 0;
                            }
                        } else {
                            cheatIndex = 0;
                            if (keyCode == cheat[cheatIndex] || getGameAction(keyCode) == cheat[cheatIndex]) {
                                cheatIndex++;
                            }
                        }
                    }
                }
            } else if (state == 3) {//intro
                if (getGameAction(keyCode) == FIRE) {
                    fire = true;
                }
            } else if (state == 2 && !enterState) {//game
                // In play both fire and 5 jump, and 0 asks to drop through the floor.
                if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                    fire = true;
                } else if (keyCode == KEY_NUM0) {
                    dropDown = true;
                } 
                
                // -6 pauses during play under the same rule as hideNotify.
                if (keyCode == -6 && (lives > 0 || playerState < 6) &&
                !roundClear) paused = true;
            } else if (state == 6 && !enterState) {//pause
                // In the pause state, paused means resume; -7 leaves the game for the menu.
                if (keyCode == -6) { //Left Soft Key
                    paused = true;
                } else if (keyCode == -7) { //Right Soft Key
                    pauseScreen = false;
                    state = 1;
                    enterState = true;
                }
            } else if (state == 7 && !enterState) {//sound menu
                if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                    fire = true;
                } else {
                    // With only two items, up and down both toggle between them.
                    if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
                        menuItem = (menuItem + 1) % 2;
                    } else if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                        menuItem = (menuItem + 1) % 2;
                    }
                }
            } else if (state == 5 && !enterState) {//game over
                // On game over, fire or 5 asks to return to the menu.
                if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                    fire = true;
                } 
            }
        }
        
        
        /**
         * Clears only the bits keyPressed set; flags such as fire stay set until paint uses them.
         */
        protected void keyReleased(int keyCode) 
        {
            if (keyCode == KEY_NUM1) keys &= ~(1 << 1);
            if (keyCode == KEY_NUM2) keys &= ~(1 << 2);
            if (keyCode == KEY_NUM3) keys &= ~(1 << 3);
            if (keyCode == KEY_NUM4) keys &= ~(1 << 4);
            if (keyCode == KEY_NUM5) keys &= ~(1 << 5);
            if (keyCode == KEY_NUM6) keys &= ~(1 << 6);
            if (keyCode == KEY_NUM7) keys &= ~(1 << 7);
            if (keyCode == KEY_NUM8) keys &= ~(1 << 8);
            if (keyCode == KEY_NUM9) keys &= ~(1 << 9);
            
            if (getGameAction(keyCode) == UP) keys &= ~(1 << 12);
            if (getGameAction(keyCode) == LEFT) keys &= ~(1 << 13);
            if (getGameAction(keyCode) == DOWN) keys &= ~(1 << 15); 
            if (getGameAction(keyCode) == RIGHT) keys &= ~(1 << 14);
            if (getGameAction(keyCode) == FIRE) keys &= ~(1 << 16);
        }
        
        
         
        /**
         * Writes len bytes of b as record 1 of store name, creating the store if needed. It adds
         * the record when the store is empty and overwrites record 1 otherwise. Returns false on
         * any failure, including a failed close.
         */
        private final boolean saveRecord(String name, byte[] b, int len) 
        {
            boolean ret = false;
            RecordStore recordStore = null;

            try {
                RecordStore.listRecordStores();
                recordStore = RecordStore.openRecordStore(name, true);

                if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(b,0,len);		
                }
                else {
                        recordStore.setRecord(1, b, 0, len);
                }
                ret = true;
            }

            catch(Exception e) {
                ret = false;
            }

            finally {
                try {
                    if(recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch(Exception e) {
                    ret = false;
                }
            }
            return ret;
        }


        /**
         * Returns record 1 of store name, or null. openRecordStore creates an empty store the
         * first time, and getRecord(1) on it throws, so the first read gives null.
         */
        private final byte[] loadRecord(String name)
        {
            byte[] data = null;
            RecordStore recordStore = null;			

            try {
                recordStore = RecordStore.openRecordStore(name, true);
                data = recordStore.getRecord(1);
            }

            catch(Exception e) {
                data = null;
            }

            finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch(Exception e) {
                
                }
            }
            return data;
        }

        
        /**
         * One call is one game frame: set-up on the first call, any pending sound, the black fill,
         * the current state's logic and drawing, then the margins blacked out. Logic and drawing
         * are mixed within each state, so the order of its steps matters.
         */
        public void paint(Graphics g)
        {
            if (firstPaint) {
                graphics = g;
                
                firstPaint = false;
                resetSeed();
                state = 0;
                enterState = true;
                
                currentSound = -1;
                pendingSound = -1;
                stateTimer = 0;
            }
            
            graphics.setFont(font);
            
            // Sounds asked for by setPendingSound start here, before drawing, after the current
            // one is stopped.
            if (pendingSound >= 0) {
                stopMusicIfPlaying();
                playSound(pendingSound);
            }

            if (!pauseScreen) {
                graphics.setColor(0,0,0);
                graphics.fillRect(0,0,120+offsetX*2,120+offsetY*2);
                graphics.setColor(255,255,255);
            }
            
            switch(state) {
                case 0://loading
                    // Loading does one step per frame with the picture animating between steps:
                    // stateTimer goes 0, 10, 20, 50, 100, 101, 106, and then the menu starts. A
                    // failure in step 101 leaves it there to try again on the next frame.
                    if (stateTimer == 0) {
                        try
                        {
                            images[202] = Image.createImage("/load0.png"); 
                        }
                        catch (Exception e)
                        {
                            System.out.println("Load Error "+e.toString());
                        }
                        frame = 0;
                        stateTimer = 10;

                    } else if (stateTimer == 10) {
                        try
                        {
                            images[203] = Image.createImage("/load1.png"); 
                        }
                        catch (Exception e)
                        {
                            System.out.println("Load Error "+e.toString());
                        }
                        stateTimer = 20;
                    } else if (stateTimer == 20) {
                        try
                        {
                            images[204] = Image.createImage("/load2.png"); 
                        }
                        catch (Exception e)
                        {
                            System.out.println("Load Error "+e.toString());
                        }
                        stateTimer = 50;
                    } else if (stateTimer == 50) {
                        try {
                            // Slots 4 to 22 from c, which include the digit strip images[4] and
                            // the menu images up to 22.
                            loadImages("c",4,19); 
                        } catch(Exception e) {
                            System.out.println("Png Error "+e.toString());
                        }
                        stateTimer = 100;
                    } else if (stateTimer == 100) { //load sound
                        try {
                            for (int i = 0; i < 5; i++) {
                                sounds[i] = new Sound(soundData[i], 1);
                            }
                        } catch (Exception e) {
                            System.out.println("SOUND LOAD ERROR "+e.toString());
                        }
                        stateTimer = 101;
                    } else if (stateTimer == 101) {
                        try {
                            InputStream is = this.getClass().getResourceAsStream("st01.bin");
                            // The three stage files: 12600 bytes each for tileMap and col (420
                            // columns of 30) and 108 for enemyData. The col read here is replaced
                            // at each stage start.
                            tileMap = new byte[12600];
                            is.read(tileMap);
                            is.close(); is = null;
                            System.gc();

                            is = this.getClass().getResourceAsStream("st01.pz");
                            col = new byte[12600];
                            is.read(col);
                            is.close(); is = null;
                            System.gc();

                            is = this.getClass().getResourceAsStream("st01e.bin");
                            enemyData = new byte[108];
                            is.read(enemyData);
                            is.close(); is = null;
                            System.gc();  
                            
                            stateTimer = 106;
                        } catch (Exception e) {
                            System.out.println("DATA "+e.toString());
                        }
                    } else if (stateTimer == 106) {
                        // best comes back in hundreds; 0, the value when nothing was stored, gives
                        // the default 20000.
                        best = recordInt(true, "CONTRA1", 0);
                        best *= 100;
                        if (best == 0) best = 20000;
                        state = 1;
                        enterState = true;
                    }
                        
                    // Each of the first three frames loads the picture it then shows, so slots
                    // 202, 203 and 204 are filled by the time frame % 3 reaches them.
                    graphics.drawImage(images[202 + frame % 3], offsetX + 0, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                    frame++;
                    break;
                case 1://menu
                    // Menu set-up: frees the play and loading images (23 to 204), collects garbage
                    // until no more is freed, loads the title images 0 to 3 if starting a game
                    // freed them, resets the game counters and stores best.
                    if (enterState) {
                        images[202] = null;
                        images[203] = null;
                        images[204] = null;
                        for (int i = 0; i < 86; i++) {
                            images[i + 116] = null;
                        }
                        System.gc();
                        for (int i = 0; i < 93; i++) {
                            images[i + 23] = null;
                        }
                        collectGarbage();

                        try {
                            if (images[0] == null) loadImages("t",0,4);
                        } catch (Exception e) {
                            System.out.println("PNG Error "+e.toString());
                        }
                        
                        menuItem = 0;
                        roundNumber = 0;
                        lives = 3;
                        score = 0;
                        keepWeapon = false;
                        cheatEnabled = false;
                        cheatIndex = 0;
                        // Stored in hundreds: 12300 goes out as 123 and comes back as 12300, with
                        // no loss because scores move in hundreds.
                        best /= 100;
                        recordInt(false, "CONTRA1", best);
                        best *= 100;
                        frame = 0;
                        stateTimer = 0;
                        setPendingSound(0);
                        fire = false;
                        enterState = false;
                    }
                    
                    graphics.drawImage(images[0], offsetX + 61, offsetY + 57, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[1], offsetX + 25, offsetY + 16, Graphics.TOP | Graphics.LEFT);
                    // After fire, the first item's label blinks, shown on frames 0, 1, 4 and 5 of
                    // the 8.
                    if (!fire || frame / 2 % 2 == 0) {
                        graphics.drawImage(images[5], offsetX + 25, offsetY + 54, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawImage(images[6], offsetX + 25, offsetY + 66, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[7], offsetX + 25, offsetY + 78, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[8], offsetX + 25, offsetY + 90, Graphics.TOP | Graphics.LEFT);
                    
                    // The cursor sits on the selected row; rows are 12 pixels apart starting at y
                    // 57.
                    graphics.drawImage(images[20], offsetX + 13, offsetY + 54 + 3 + 12 * menuItem, Graphics.TOP | Graphics.LEFT);
                    
                    graphics.drawImage(images[3],offsetX + 21, offsetY +110, Graphics.TOP | Graphics.LEFT);
                    
                    if (fire) {
                        if (menuItem == 0 && (ready || stateTimer > 100)) {//start game
                            for (int i = 0; i < 4; i++) {
                                images[i] = null;
                            }
                            System.gc();
                            if (cheatEnabled){
                                cheatIndex = 0;
                                cheatEnabled = false;
                            }
                            state = 4; //stage intro
                            enterState = true;
                            fire = false;
                        } else if (menuItem == 1) {//sound menu
                            state = 7;
                            enterState = true;
                            fire = false;
                        } else if (menuItem == 2) {//intro menu
                            state = 3;
                            enterState = true;
                            fire = false;
                        } else if (menuItem == 3) {//quit
                            stopMusicIfPlaying();
                            quitRequested = true;
                            fire = false;
                        }
                        stateTimer++;
                    } 
                    frame = (frame+1) % 8;
                    break;
                case 2: {//game
                    if (enterState) {
                        collectGarbage();
                        Runtime runtime = Runtime.getRuntime();
                        System.out.println("C:" + (runtime.totalMemory() - runtime.freeMemory()));
                        try {
                            // The menu emptied both ranges, so loadImages reads every image again;
                            // slots still filled would be skipped.
                            loadImages("bg", 116, 86);
                            loadImages("g", 23, 93);
                            // Reloads the collision map: a bridge that collapsed in an earlier stage
                            // or game cleared its floor there, and the stage spawns it again.
                            InputStream is = this.getClass().getResourceAsStream("st01.pz");
                            is.read(col);
                            is.close();
                        } catch (Exception e) {
                            System.out.println("Png Error " + e.toString());
                        }
                        System.out.println("D:" + (runtime.totalMemory() - runtime.freeMemory()));
                        playerX = 40;
                        directionX = 0;
                        aim = 0;
                        cx = 0;
                        enemyIndex = 0;
                        spawnX = 0;
                        // loseLife does the respawn: it spends the life a stage clear paid back,
                        // drops the player from y 0 and keeps or resets the gun according to
                        // keepWeapon.
                        loseLife();
                        shotCount = 0;
                        for (int i = 0; i < 15; i++) {
                            shots[i * 5] = 0;
                        }
                        // Marks every slot free and empties the list; addSprite rebuilds
                        // firstSprite and lastSprite.
                        for (int i = 0; i < 60; i++) {
                            sprites[i * 8 + 6] = -1;
                        }
                        sprNumber = 0;
                        firstSprite = -1;
                        lastSprite = -1;
                        spawnTimer = 0;
                        spawnPeriod = 36 - 8 * roundNumber;
                        if (spawnPeriod < 24) {
                            spawnPeriod = 24;
                        }
                        canSpawnGroup = false;
                        roundClear = false;
                        clearingRound = 0;
                        setPendingSound(4);
                        frame = 0;
                        fire = false;
                        paused = false;
                        enterState = false;
                        dropDown = false;
                        pauseScreen = false;
                    }

                    // input bits: 1 left, 2 up, 4 right, 8 down, 0x10 fire
                    input = 0;
                    // Maps keys to direction bits: 2, 4, 6 and 8 or the game actions give single
                    // directions, 1, 3, 7 and 9 give diagonals, and 5 or fire sets 0x10.
                    keysSnapshot = keys;
                    if ((keysSnapshot & 4) != 0 || (keysSnapshot & 0x1000) != 0) {
                        input |= 2;
                    }
                    if ((keysSnapshot & 0x10) != 0 || (keysSnapshot & 0x2000) != 0) {
                        input |= 1;
                    }
                    if ((keysSnapshot & 0x40) != 0 || (keysSnapshot & 0x4000) != 0) {
                        input |= 4;
                    }
                    if ((keysSnapshot & 0x100) != 0 || (keysSnapshot & 0x8000) != 0) {
                        input |= 8;
                    }
                    if ((keysSnapshot & 2) != 0) {
                        input |= 2;
                        input |= 1;
                    }
                    if ((keysSnapshot & 8) != 0) {
                        input |= 2;
                        input |= 4;
                    }
                    if ((keysSnapshot & 0x80) != 0) {
                        input |= 8;
                        input |= 1;
                    }
                    if ((keysSnapshot & 0x200) != 0) {
                        input |= 8;
                        input |= 4;
                    }
                    if ((keysSnapshot & 0x20) != 0 || (keysSnapshot & 0x10000) != 0) {
                        input |= 0x10;
                    }
                    // Opposite directions cancel: holding 1 and 6 gives left, up and right, which
                    // leaves only up.
                    if ((input & 2) != 0 && (input & 8) != 0) {
                        input &= ~2;
                        input &= ~8;
                    }
                    if ((input & 1) != 0 && (input & 4) != 0) {
                        input &= ~1;
                        input &= ~4;
                    }

                    // 1: leaving the water this frame, 2: entering it
                    int transition = 0;
                    // Falling lands through terrainAt type 1: on a 1 into state 4 with the
                    // entering frame, on 0 or 2 into standing. Otherwise it drops 8 a frame, and
                    // past 240 the death sequence starts.
                    if (playerState == 2) {
                        int r = terrainAt(cx + playerX, playerY, 1);
                        if (r >= 0) {
                            if (r != 0 && r != 2) {
                                playerState = 4;
                                transition = 2;
                            } else {
                                playerState = 0;
                            }
                        } else {
                            playerY += 8;
                            if (playerY > 240) {
                                playerState = 6;
                                actionTimer = 1;
                            }
                        }
                    } else if (playerState == 3) {
                        // Jump: while actionTimer is 1 to 6 the player rises 8 a frame, 48 in all,
                        // at 7 and 8 hangs, then falls as in state 2. A respawn enters with
                        // actionTimer 8 and so falls at once.
                        if (actionTimer <= 8) {
                            if (actionTimer < 7) {
                                playerY -= 8;
                            }
                            actionTimer++;
                        } else {
                            int r = terrainAt(cx + playerX, playerY, 1);
                            if (r >= 0) {
                                if (r != 0 && r != 2) {
                                    playerState = 4;
                                    transition = 2;
                                } else {
                                    playerState = 0;
                                }
                            } else {
                                playerY += 8;
                                if (playerY > 240) {
                                    playerState = 6;
                                    actionTimer = 1;
                                }
                            }
                        }
                    } else if (playerState == 6) {
                        // Thrown back 4 a frame against the facing direction, with the same screen
                        // and camera limits as walking: two frames up 8, two still, then down
                        // until footing, where state 7 begins. Past 280 the life is lost without
                        // lying down.
                        if (directionX == 0) {
                            if (playerX > 12) {
                                playerX -= 4;
                            }
                        } else if (playerX < 120) {
                            playerX += 4;
                        } else if (cx < 2976) {
                            cx += 4;
                        } else if (playerX < 144) {
                            playerX += 4;
                        }
                        // A pause asked for on the first frame of the last life's death is
                        // dropped.
                        if (actionTimer == 1 && lives == 0) {
                            paused = false;
                        }
                        if (actionTimer <= 4) {
                            if (actionTimer < 3) {
                                playerY -= 8;
                            }
                            actionTimer++;
                        } else if (terrainAt(cx + playerX, playerY, 1) >= 0) {
                            playerState = 7;
                            actionTimer = 0;
                        } else {
                            playerY += 8;
                            if (playerY > 280) {
                                loseLife();
                            }
                        }
                    } else if (playerState == 7) {
                        // Lies for 20 frames, then the next life starts or the game ends.
                        actionTimer++;
                        if (actionTimer > 20) {
                            loseLife();
                        }
                    }

                    boolean moving = false;
                    // The aim falls back to the facing direction every frame; only the inputs
                    // below set other values.
                    aim = directionX * 4;
                    if (playerState != 6 && playerState != 7 && !roundClear) {
                        boolean aimFree = true;
                        // Fire jumps from standing, or from lying drops through the floor where
                        // terrainAt type 2 allows it. actionTimer is 0 in every state but the jump
                        // and death states, so no new jump starts in mid-air.
                        if (fire && actionTimer == 0) {
                            if (playerState == 0) {
                                playerState = 3;
                                actionTimer = 1;
                            } else if (playerState == 1 && terrainAt(cx + playerX, playerY, 2) == 0) {
                                playerState = 2;
                                playerY += 8;
                            }
                        }
                        if (dropDown && actionTimer == 0 && playerState == 0 && terrainAt(cx + playerX, playerY, 2) == 0) {
                            playerState = 2;
                            playerY += 8;
                        }
                        fire = false;
                        dropDown = false;
                        // Lying is set again each frame from the down input below; here it first
                        // falls back to standing.
                        if (playerState == 1) {
                            playerState = 0;
                        }
                        // Walking left. In water with down held there is no horizontal move. Type
                        // 0 never returns a negative value, so the step is always taken: 100 (no
                        // ground ahead) makes a standing player fall, 1 turns standing into state
                        // 4 with the entering frame, and 0 or 2 turns state 4 back into standing
                        // with the leaving frame. The view never scrolls left, and x stops at 12.
                        if ((input & 1) != 0) {
                            directionX = 1;
                            moving = true;
                            if ((input & 8) == 0 || playerState != 4) {
                                int r = terrainAt(cx + playerX - 8, playerY, 0);
                                if (r == 100 && playerState == 0) {
                                    playerState = 2;
                                }
                                if (r >= 0) {
                                    if (r == 1) {
                                        if (playerState == 0) {
                                            playerState = 4;
                                            transition = 2;
                                        }
                                    } else if ((r == 2 || r == 0) && playerState == 4) {
                                        playerState = 0;
                                        transition = 1;
                                    }
                                    if (playerX > 12) {
                                        playerX -= 4;
                                    }
                                }
                                aim = 4;
                                if ((input & 2) != 0) {
                                    aim = 3;
                                    aimFree = false;
                                } else if ((input & 8) != 0 && playerState != 4) {
                                    aim = 5;
                                    aimFree = false;
                                }
                            }
                        } else if ((input & 4) != 0) {
                            // Walking right moves the player until screen x 120, then scrolls the
                            // camera until cx 2976, then moves the player on to 144.
                            directionX = 0;
                            moving = true;
                            if ((input & 8) == 0 || playerState != 4) {
                                int r = terrainAt(cx + playerX, playerY, 0);
                                if (r == 100 && playerState == 0) {
                                    playerState = 2;
                                }
                                if (r >= 0) {
                                    if (r == 1) {
                                        if (playerState == 0) {
                                            playerState = 4;
                                            transition = 2;
                                        }
                                    } else if ((r == 2 || r == 0) && playerState == 4) {
                                        playerState = 0;
                                        transition = 1;
                                    }
                                    if (playerX < 120) {
                                        playerX += 4;
                                    } else if (cx < 2976) {
                                        cx += 4;
                                    } else if (playerX < 144) {
                                        playerX += 4;
                                    }
                                }
                                aim = 0;
                                if ((input & 2) != 0) {
                                    aim = 1;
                                    aimFree = false;
                                } else if ((input & 8) != 0 && playerState != 4) {
                                    aim = 7;
                                    aimFree = false;
                                }
                            }
                        }
                        // Down alone lies down when standing, ducks in water and aims down in a
                        // jump; up alone aims up. With left or right held, the diagonal aims set
                        // above take over.
                        if ((input & 8) != 0 && aimFree) {
                            if (playerState == 0) {
                                playerState = 1;
                            } else if (playerState == 4) {
                                playerState = 5;
                            } else if (playerState == 3) {
                                aim = 6;
                            }
                        } else if ((input & 2) != 0 && aimFree) {
                            aim = 2;
                        }
                    }

                    // The lower band of the area is filled with one colour only while cx is below
                    // 2500.
                    if (cx < 2500) {
                        graphics.setColor(29679);
                        graphics.fillRect(offsetX + 0, offsetY + 84, 120, 36);
                    }
                    // Tiles are 8 world units, 4 pixels. Columns left of the view are drawn too,
                    // at negative x, so any part of their images that extends rightward shows. The
                    // first pass draws only tile 12 from 8 to 4 columns back, the second any tile
                    // from 3 columns back, and the third the 31 columns from cx / 8.
                    for (int column = 0; column < 5; column++) {
                        for (int row = 0; row < 30; row++) {
                            // The index test skips negative indexes, which occur near the start of
                            // the stage.
                            if (column * 30 + row + (cx / 8 - 8) * 30 >= 0 && tileMap[column * 30 + row + (cx / 8 - 8) * 30] != -1
                                    && tileMap[column * 30 + row + (cx / 8 - 8) * 30] == 12) {
                                graphics.drawImage(images[tileMap[column * 30 + row + (cx / 8 - 8) * 30] + 116],
                                        offsetX + ((column - 8) * 8 - cx % 8) / 2, offsetY + row * 8 / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    for (int column = 0; column < 3; column++) {
                        for (int row = 0; row < 30; row++) {
                            if (column * 30 + row + (cx / 8 - 3) * 30 >= 0 && tileMap[column * 30 + row + (cx / 8 - 3) * 30] != -1) {
                                graphics.drawImage(images[tileMap[column * 30 + row + (cx / 8 - 3) * 30] + 116],
                                        offsetX + ((column - 3) * 8 - cx % 8) / 2, offsetY + row * 8 / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    for (int column = 0; column < 31; column++) {
                        for (int row = 0; row < 30; row++) {
                            // The 12600 bound keeps reads inside the map near the end of the
                            // stage.
                            if (column * 30 + row + cx / 8 * 30 < 12600 && tileMap[column * 30 + row + cx / 8 * 30] != -1) {
                                graphics.drawImage(images[tileMap[column * 30 + row + cx / 8 * 30] + 116], offsetX + (column * 8 - cx % 8) / 2,
                                        offsetY + row * 8 / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    graphics.setColor(0, 0, 0);
                    // A 4 by 16 pixel black bar at world x 3216; it enters the area once cx passes
                    // 2976 and sits at pixel x 72 when cx is 3072.
                    graphics.fillRect(offsetX + (3216 - cx) / 2, offsetY + 60, 4, 16);

                    // The round clear spends 18 frames on explosions and the score panel, then the
                    // player walks right without input. clearingRound 0 is the frame the boss
                    // fell, and expireSprites runs only then.
                    if (roundClear) {
                        if (clearingRound == 0) {
                            paused = false;
                            setPendingSound(3);
                            expireSprites();
                            clearingRound++;
                        } else if (clearingRound > 0 && clearingRound <= 18) {
                            if (clearingRound == 1) {
                                addSprite(14, cx + 160, 176, 0, 0, 0);
                                addSprite(14, cx + 160, 208, 0, 0, 0);
                            } else if (clearingRound == 9) {
                                addSprite(14, cx + 192, 176, 0, 0, 0);
                                addSprite(14, cx + 192, 208, 0, 0, 0);
                            } else if (clearingRound == 17) {
                                addSprite(14, cx + 224, 176, 0, 0, 0);
                                addSprite(14, cx + 224, 208, 0, 0, 0);
                            } else if (clearingRound == 18) {
                                playerState = 0;
                                setPendingSound(2);
                            }
                            clearingRound++;
                        }
                        // The black panel behind the clear images widens at steps 9 and 17,
                        // together with the images drawn further down.
                        if (clearingRound < 9) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(offsetX + 72, offsetY + 80, 20, 32);
                        } else if (clearingRound < 17) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(offsetX + 72, offsetY + 80, 32, 32);
                        } else {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(offsetX + 72, offsetY + 80, 48, 32);
                        }
                        if (clearingRound > 18) {
                            // the player walks out of the stage on his own
                            directionX = 0;
                            moving = true;
                            aim = 0;
                            // playerX moves in steps of 4 from a multiple of 4, so it stops at
                            // exactly 144, where a jump starts. Past 144 it keeps going, and
                            // beyond 240 the next stage intro begins with the gun kept and a life
                            // added.
                            if (playerX < 144) {
                                int r = terrainAt(cx + playerX, playerY, 0);
                                if (r == 100 && playerState == 0) {
                                    playerState = 2;
                                }
                                if (r >= 0) {
                                    if (r == 1) {
                                        if (playerState == 0) {
                                            playerState = 4;
                                            transition = 2;
                                        }
                                    } else if ((r == 2 || r == 0) && playerState == 4) {
                                        playerState = 0;
                                        transition = 1;
                                    }
                                    if (playerX < 120) {
                                        playerX += 4;
                                    } else if (cx < 2976) {
                                        cx += 4;
                                    } else if (playerX < 144) {
                                        playerX += 4;
                                    }
                                }
                            } else if (playerX == 144 && playerState == 0) {
                                playerState = 3;
                                actionTimer = 1;
                                playerX += 4;
                            } else if (playerX > 144) {
                                playerX += 4;
                                if (playerX > 240) {
                                    state = 4;
                                    keepWeapon = true;
                                    enterState = true;
                                    lives++;
                                    roundNumber++;
                                }
                            }
                        }
                    }
                    // Order within a play frame: shots move first, then new enemies arrive, then
                    // sprites paint and update, testing against the shots' new positions; the
                    // player is drawn over them afterwards.
                    updateShots();
                    spawnEnemies();
                    spawnRandomEnemy();
                    runSprites();

                    // Player image: 23 plus pose offsets, 24 further on when facing left, except
                    // the water-entry frame 72 and the duck 71, which have no mirrored set.
                    int sprite = 0;
                    int dy = 0;
                    int dx = 0;
                    boolean mirrored = true;
                    if (playerState == 0 || playerState == 2) {
                        if (directionX == 0) {
                            dx = 4;
                        } else if (directionX == 1) {
                            dx = -4;
                        }
                    }
                    if (transition == 1) {
                        sprite = 37;
                        dy = 8;
                    } else if (transition == 2) {
                        sprite = 72;
                        mirrored = false;
                        dy = 8;
                    } else if (playerState == 0) {
                        sprite = 23;
                        if (aim != 5 && aim != 7) {
                            if (aim != 1 && aim != 3) {
                                if (aim == 2) {
                                    sprite += 10;
                                    dy -= 8;
                                }
                            } else {
                                sprite += 3;
                            }
                        } else {
                            sprite += 6;
                        }
                        if (moving) {
                            sprite += frame / 2 % 3;
                        }
                    } else if (playerState == 1) {
                        sprite = 32;
                        dy = 24;
                    } else if (playerState == 2) {
                        sprite = 24;
                    } else if (playerState == 3) {
                        sprite = 38 + frame / 2 % 4;
                        dy = 8;
                    } else if (playerState == 4) {
                        sprite = 34;
                        if (aim != 1 && aim != 3) {
                            if (aim == 2) {
                                sprite += 2;
                            }
                        } else {
                            sprite++;
                        }
                        dy = 8 + frame / 2 % 2 * 2;
                    } else if (playerState == 5) {
                        sprite = 71;
                        mirrored = false;
                        dy = 8 + frame / 4 % 2 * 2;
                    } else if (playerState == 6) {
                        sprite = 42 + frame / 2 % 4;
                        dy = 8;
                    } else if (playerState == 7) {
                        sprite = 46;
                        dy = 16;
                    }
                    if (mirrored && directionX == 1) {
                        sprite += 24;
                    }
                    // Blinks while readyTimer is under 30, drawn on frames 0, 1, 4, 5 and so on.
                    if (readyTimer == 30 || frame / 2 % 2 == 0) {
                        graphics.drawImage(images[sprite], offsetX + (playerX - 16 + dx) / 2, offsetY + (playerY - 40 + 8 + dy) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    // State 5 lasts only the frame it was set in; holding down sets it again on
                    // the next frame.
                    if (playerState == 5) {
                        playerState = 4;
                    }
                    // Outside the jump and death states actionTimer returns to 0, which the jump
                    // test above depends on.
                    if (playerState != 3 && actionTimer != 0 && playerState != 6 && playerState != 7) {
                        actionTimer = 0;
                    }
                    // At most four life icons, however many spares there are.
                    int lifeIcons = 4;
                    if (lives < 4) {
                        lifeIcons = lives;
                    }
                    for (int i = 0; i < lifeIcons; i++) {
                        graphics.drawImage(images[22], offsetX + 8 + i * 12, offsetY + 4, Graphics.TOP | Graphics.LEFT);
                    }
                    if (readyTimer < 30) {
                        readyTimer++;
                    }
                    // Caps the score at 999900, the most that six digits and the hundreds-based
                    // storage hold.
                    // It runs before best takes the score, so best keeps within it too.
                    if (score > 999900) {
                        score = 999900;
                    }
                    if (score > best) {
                        best = score;
                    }
                    // Past cx 2976 the view scrolls on its own to 3072 in 24 frames, while playerX
                    // drops by the same 4 as long as it is above 12, so the player stays at the
                    // same world x.
                    if (cx >= 2976 && cx < 3072) {
                        cx += 4;
                        if (playerX > 12) {
                            playerX -= 4;
                        }
                    }
                    if (roundClear) {
                        if (clearingRound > 0) {
                            graphics.drawImage(images[195], offsetX + 72, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[196], offsetX + 76, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[198], offsetX + 72, offsetY + 100, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[191], offsetX + 72, offsetY + 108, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[185], offsetX + 88, offsetY + 108, Graphics.TOP | Graphics.LEFT);
                        }
                        if (clearingRound >= 9) {
                            graphics.drawImage(images[197], offsetX + 92, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[197], offsetX + 96, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[197], offsetX + 100, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[199], offsetX + 92, offsetY + 104, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[199], offsetX + 96, offsetY + 104, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[199], offsetX + 100, offsetY + 104, Graphics.TOP | Graphics.LEFT);
                        }
                        if (clearingRound >= 17) {
                            graphics.drawImage(images[197], offsetX + 104, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[197], offsetX + 108, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[197], offsetX + 112, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[197], offsetX + 116, offsetY + 80, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[199], offsetX + 104, offsetY + 104, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[199], offsetX + 108, offsetY + 104, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[199], offsetX + 112, offsetY + 104, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[199], offsetX + 116, offsetY + 104, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    spawnTimer = (spawnTimer + 1) % spawnPeriod;
                    frame = (frame + 1) % 24;
                    // A pause request takes effect at the end of the frame, after everything was
                    // drawn, and stops the music.
                    if (paused) {
                        stopMusicIfPlaying();
                        state = 6;
                        pauseScreen = true;
                        paused = false;
                    }
                    break;
                }
                case 3://intro
                    if (enterState) {
                        stateTimer = 0;
                        enterState = false;
                    }

                    // Up and down scroll the picture: stateTimer moves by 2 a frame between 0 and
                    // -120, and the picture is drawn that many pixels up.
                    keysSnapshot = keys;
                    if ((keysSnapshot & 1 << 12) != 0 && (keysSnapshot & 1 << 15) == 0) {
                        if (stateTimer < 0) {
                            stateTimer += 2;
                        }
                    } else if ((keysSnapshot & 1 << 12) == 0 && (keysSnapshot & 1 << 15) != 0) {
                        if (stateTimer > -120) {
                            stateTimer -= 2;
                        }
                    }
                    
                    if (fire) {
                        state = 1;
                        enterState = true;
                        fire = false;
                    }
                    graphics.drawImage(images[2], offsetX + 0, offsetY + stateTimer, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4://stage intro
                    if (enterState) {
                        stateTimer = 0;
                        enterState = false;
                    }
                    
                    // The stage intro lasts 32 frames, about 2.2 seconds at 70 ms, then play
                    // starts.
                    stateTimer++;
                    
                    if (stateTimer >= 32) {
                        state = 2;
                        enterState = true;
                    }
                    
                    graphics.drawImage(images[14], offsetX + 13, offsetY + 19, Graphics.TOP | Graphics.LEFT);
                    
                    // One icon per spare life, 16 pixels apart.
                    for (int i = 0; i < lives; i++)
                        graphics.drawImage(images[22], offsetX + 13 + 16 * i, offsetY + 32, Graphics.TOP | Graphics.LEFT);
                    
                    graphics.drawImage(images[13], offsetX + 13, offsetY + 51, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[18], offsetX + 13, offsetY + 66, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[15], offsetX + 13, offsetY + 82, Graphics.TOP | Graphics.LEFT);
                    
                    // Score and best blink, shown on 4 frames out of 8.
                    if ((stateTimer / 4) % 2 == 0) {
                        drawDigits(padLeft(""+score, 6), 62, 20);
                        drawDigits(padLeft(""+best, 6), 62, 52);
                    }
                    break;
                case 5://game over
                    if (enterState) {
                        frame = 0;
                        setPendingSound(1);//game over
                        stateTimer = 0;
                        fire = false;
                        enterState = false;
                    }
                     
                    graphics.drawImage(images[14], offsetX + 13, offsetY + 19, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[13], offsetX + 13, offsetY + 51, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[19], offsetX + 13, offsetY+82, Graphics.TOP | Graphics.LEFT);
                    
                    if ((frame / 4) % 2 == 0) {
                        drawDigits(padLeft(""+score, 6), 62, 20);
                        drawDigits(padLeft(""+best, 6), 62, 52);
                    }
                    
                    // Fire returns to the menu, whose set-up stores best.
                    if (fire) {
                        if (ready || stateTimer > 100) { //back to menu
                            state = 1;
                            enterState = true;
                            fire = false;
                        }
                        stateTimer++;
                    }
                    
                    frame = (frame+1) % 8;
                    break;
                case 6://pause
                    graphics.drawImage(images[17], offsetX + 47, offsetY + 55,Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[12], offsetX + 2, offsetY + 110,Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[8], offsetX + 91, offsetY + 110,Graphics.TOP | Graphics.LEFT);
                    
                    // The -6 key sets paused, which resumes play and restarts the music.
                    // enterState stays false, so the play set-up does not run again.
                    if (paused) {
                        setPendingSound(4);//continue game
                        state = 2;
                        pauseScreen = false;
                        paused = false;
                    }
                    break;
                case 7://sound menu
                    if (enterState) {
                        menuItem = 0;
                        enterState = false;
                    }
                    
                    graphics.drawImage(images[16], offsetX + 46, offsetY + 16,Graphics.TOP | Graphics.LEFT);
                    
                    graphics.drawImage(images[9], offsetX + 22, offsetY + 49,Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[10+soundEffects], offsetX + 81, offsetY + 49,Graphics.TOP | Graphics.LEFT);
                    
                    graphics.drawImage(images[21], offsetX + 22, offsetY + 89,Graphics.TOP | Graphics.LEFT);
                    
                    graphics.drawImage(images[20], offsetX + 10, offsetY + 51 + 1 + 40 * menuItem, Graphics.TOP | Graphics.LEFT);
                    
                    if (fire) {
                        if (menuItem == 0) { //sound
                            // Toggles sound. Turning it off stops the music; turning it on plays
                            // nothing until the next sound request.
                            soundEffects = (soundEffects + 1) % 2;
                            
                            if (soundEffects == 0) {
                                stopMusicIfPlaying();
                                ready = true;
                            }
                        } else {
                            // The second item returns to the menu.
                            state = 1;
                            enterState = true;
                        }
                        fire = false;
                    } 
                    break;
            }
            // Blacks out the margins around the 120 by 120 area, hiding anything drawn past its
            // edges, such as tiles left of the view and sprites near the edges.
            graphics.setColor(0,0,0);
            graphics.fillRect(0,0,offsetX,screenHeight);
            graphics.fillRect(offsetX + 120,0,offsetX,screenHeight);
            graphics.fillRect(0,0,screenWidth,offsetY);
            graphics.fillRect(0,offsetY + 120,screenWidth,offsetY + 1);
        }
    }
}
