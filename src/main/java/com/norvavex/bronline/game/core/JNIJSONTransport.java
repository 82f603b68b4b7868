/*
 * Static callbacks that hand client events to the current GameActivity. Each one fetches
 * GameActivity.current() and drops the event when there is no activity or a required array is
 * null. sendJsonData goes the other way, into JNILib. Several methods are fixed answers: no
 * record-audio permission, no fingerprint support and an empty clipboard.
 */
package com.norvavex.bronline.game.core;

import com.lorneto.launcher.game.GameActivity;

public final class JNIJSONTransport {
    private JNIJSONTransport() {
    }

    public static void onJsonDataIncoming(int screen, byte[] data) {
        GameActivity activity = GameActivity.current();
        if (activity != null && data != null) {
            activity.receive(screen, data);
        }
    }

    public static void sendJsonData(int screen, byte[] data) {
        JNILib.sendJsonData(screen, data);
    }

    public static void onDialogRPCIncoming(
        int dialog,
        int type,
        byte[] title,
        byte[] content,
        byte[] left,
        byte[] right
    ) {
        GameActivity activity = GameActivity.current();
        if (activity != null && title != null && content != null && left != null && right != null) {
            activity.showNativeDialog(dialog, type, title, content, left, right);
        }
    }

    public static void showErrorDialog(String message) {
        GameActivity activity = GameActivity.current();
        if (activity != null) {
            // A null message is replaced by a fixed default text, so fail always receives a
            // string.
            activity.fail(message == null ? "Ошибка игрового клиента" : message);
        }
    }

    /**
     * Returns at once, without waiting for anything.
     */
    public static void awaitDialogClose() {
    }

    public static boolean doRecordAudioPermissionGranted() {
        return false;
    }

    public static boolean doFingerPrintSupport() {
        return false;
    }

    public static byte[] getClipboardString() {
        // An empty array rather than null, so the caller always gets a valid byte array.
        return new byte[0];
    }

    public static void rmlRequestKeyboard() {
        GameActivity activity = GameActivity.current();
        if (activity != null) {
            activity.requestKeyboard();
        }
    }

    public static void rmlCloseKeyboard() {
        GameActivity activity = GameActivity.current();
        if (activity != null) {
            activity.closeKeyboard();
        }
    }

    /**
     * The open state is ignored.
     */
    public static void keyboardOpened(boolean opened) {
    }

    public static void onSpawn() {
        GameActivity activity = GameActivity.current();
        if (activity != null) {
            activity.onSpawned();
        }
    }

    public static void closeAllWindows() {
        GameActivity activity = GameActivity.current();
        if (activity != null) {
            // The false flag here and the true flag in closeAllWindowsExSAMP are the only
            // difference between the two methods.
            activity.closeClientWindows(false);
        }
    }

    public static void closeAllWindowsExSAMP() {
        GameActivity activity = GameActivity.current();
        if (activity != null) {
            activity.closeClientWindows(true);
        }
    }

    /**
     * Player list results are ignored.
     */
    public static void OnRequestPlayersCompleted(int playerRpc, int[] ids, String[] names) {
    }

    public static void onTabEvent(
        int[] ids,
        byte[] names,
        int[] levels,
        int[] pings,
        int top
    ) {
        GameActivity activity = GameActivity.current();
        // The top value is passed through unchecked, because only the arrays are null-checked.
        if (activity != null && ids != null && names != null && levels != null && pings != null) {
            activity.receiveTab(ids, names, levels, pings, top);
        }
    }
}
