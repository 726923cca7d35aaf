package com.belvorix.base.util;

import android.media.MediaPlayer;

/**
 * The background music player. yypService creates it, and screens pause or restart it; it is
 * null while the service isn't running.
 */
public class SoundUtils {
    public static MediaPlayer mediaPlayer;
}
