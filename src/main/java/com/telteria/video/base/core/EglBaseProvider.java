package com.telteria.video.base.core;

import org.webrtc.EglBase;

/**
 * The one EGL context that every TelteriaVideoView renders with.
 */
public class EglBaseProvider {
    private static EglBase eglBase;

    public static synchronized EglBase provideEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }
}
