/*
 * Static native entry points into the client's native code, covering client status and stop, model
 * render checks, connection setup, retry and cancel, a diagnostics endpoint, pausing, outbound
 * chat and GUI byte payloads, the tab list and replies to the last dialog. The class holds no
 * state of its own, and every result comes straight from native code.
 */
package com.lorneto.launcher.core.game;

public final class ClientPlugin {
    /**
     * The private constructor keeps the class uninstantiable, since every member is static.
     */
    private ClientPlugin() {
    }

    public static native int status();

    public static native void stop();

    public static native boolean canRenderModel(int model);

    public static native boolean configureConnection(String host, String login, int port);

    public static native boolean configureDiagnostics(String endpoint);

    public static native int connectionStatus();

    public static native boolean retryConnection();

    public static native void cancelConnection();

    public static native void setPaused(boolean paused);

    public static native boolean sendChat(byte[] message);

    public static native boolean sendGui(int screen, byte[] data);

    public static native boolean openTab();

    public static native boolean refreshTab();

    public static native int lastDialogId();

    public static native boolean replyDialog(
        int dialogId,
        int response,
        int listItem,
        byte[] inputText
    );
}
