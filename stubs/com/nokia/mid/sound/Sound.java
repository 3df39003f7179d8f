// Stand-in for the Nokia UI API's Sound, the phone's speaker (a device, not rebuilt here): it
// takes the tone data and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
