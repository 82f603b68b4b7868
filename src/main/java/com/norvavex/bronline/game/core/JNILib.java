package com.norvavex.bronline.game.core;

/**
 * Calls into the native client. Both methods are native, so they throw UnsatisfiedLinkError until
 * the client libraries are loaded.
 */
public final class JNILib {
    private JNILib() {
    }

    public static native void sendJsonData(int screen, byte[] data);

    /**
     * Coordinates are indexed by pointer id: (x1, y1) for id 0, (x2, y2) for id 1, (x3, y3) for id 2.
     */
    public static native void multiTouchEvent(int action, int pointerId, int x1, int y1, int x2, int y2, int x3, int y3);
}
