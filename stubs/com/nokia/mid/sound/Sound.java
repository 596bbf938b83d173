/*
 * Plain stand-in for Nokia's UI API class Sound, the phone's tone player (a device), which no
 * registry serves. It keeps the tune's bytes, the loop count and whether it plays; it makes no
 * sound and does not decode the bytes.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private final int type;
    private int loop;
    private boolean playing;

    /**
     * Nokia's Sound prepares its tune from data and type so that play can sound it; this stub only
     * keeps them, and play and stop just set two fields.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * loop is the number of times to play, 0 for endless.
     */
    public void play(int loop) {
        this.loop = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
