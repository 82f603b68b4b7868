/*
 * Turns asynchronous native model renders into Android bitmaps. A caller asks the singleton for a
 * render and gets back an id, or -1 if the request is rejected. The listener is stored under that
 * id until native code reports a result through onNativeRenderComplete, onNativeTextureSend or
 * onNativeRenderFailure. The pending map is the only state shared between the requesting threads
 * and the native callbacks. Removing an entry there, whether by a result, cancel or
 * clearListeners, ends that request, so any later callback for the id is dropped.
 */
package com.norvavex.bronline.game;

import android.graphics.Bitmap;

import com.lorneto.launcher.core.game.ClientModelPreview;
import com.lorneto.launcher.core.game.GamePreviewPose;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GameRender {
    /**
     * Called at most once per accepted id, with the decoded bitmap or null when decoding or
     * rendering failed.
     */
    public interface GameRenderListener {
        void OnRenderComplete(int id, Bitmap bitmap);
    }

    /**
     * Created lazily inside synchronized getInstance, so the native initGameRender call in the
     * constructor runs once, on first access.
     */
    private static GameRender instance;

    private final AtomicInteger nextId = new AtomicInteger(1024);
    /**
     * Listeners waiting for a native result, keyed by request id and capped at 32 entries by the
     * request checks.
     */
    private final ConcurrentHashMap<Integer, GameRenderListener> pending = new ConcurrentHashMap<>();

    private GameRender() {
        initGameRender();
    }

    public static synchronized GameRender getInstance() {
        if (instance == null) {
            instance = new GameRender();
        }
        return instance;
    }

    public int request(int type, int model, int r, int g, int hostSize, GameRenderListener listener) {
        // Picks a default zoom of 0.90 for type 2 and 0.78 for every other type.
        return requestWithZoom(type, model, r, g, hostSize, type == 2 ? 0.90f : 0.78f, listener);
    }

    public int requestWithZoom(int type, int model, int r, int g, int hostSize, float zoom, GameRenderListener listener) {
        if (!Float.isFinite(zoom) || zoom < 0.50f || zoom > 1.50f) {
            return -1;
        }
        // Accepts only types 0, 2 and 7, models 0..65535 and sizes 64..512, and rejects the
        // request when 32 renders are already pending.
        if ((type != 0 && type != 2 && type != 7) || model < 0 || model > 65535 || hostSize < 64 || hostSize > 512 || pending.size() >= 32 || listener == null) {
            return -1;
        }
        // Ids cycle through 1024..32760, skipping any still awaiting a result
        int id = nextId.getAndUpdate(value -> value >= 32760 ? 1024 : value + 1);
        // The loop always ends, because at most 32 ids are pending out of the 31737 in the cycle.
        // For example, after 32760 is issued the counter wraps, so the next call gets 1024.
        while (pending.containsKey(id)) {
            id = nextId.getAndUpdate(value -> value >= 32760 ? 1024 : value + 1);
        }
        // The listener is registered before the native call, so a result delivered during that
        // call still finds it.
        pending.put(id, listener);
        // The pose is fixed at 20 degrees on X and 180 on Y, while Z is 0 for type 2 and 45 for
        // the others. The host size is used for both width and height.
        float targetAngle = type == 2 ? 0.0f : 45.0f;
        try {
            nativeRequestRender(type, id, model, r, g, 20.0f, 180.0f, targetAngle, zoom, 0.0f, 0.0f, 0.0f, (float) hostSize, (float) hostSize);
        } catch (RuntimeException | LinkageError error) {
            pending.remove(id);
            throw error;
        }
        return id;
    }

    public int requestWithPose(int type, int model, int r, int g, int hostSize, float zoom, GamePreviewPose pose, GameRenderListener listener) {
        // Same checks as requestWithZoom, plus a valid pose and r and g each limited to 0..255.
        if (
            pose == null
            || !pose.valid()
            || !Float.isFinite(zoom)
            || zoom < 0.50f
            || zoom > 1.50f
            || (type != 0 && type != 2 && type != 7)
            || model < 0
            || model > 65535
            || r < 0
            || r > 255
            || g < 0
            || g > 255
            || hostSize < 64
            || hostSize > 512
            || pending.size() >= 32
            || listener == null
        ) {
            return -1;
        }
        int id = nextId.getAndUpdate(value -> value >= 32760 ? 1024 : value + 1);
        while (pending.containsKey(id)) {
            id = nextId.getAndUpdate(value -> value >= 32760 ? 1024 : value + 1);
        }
        pending.put(id, listener);
        try {
            nativeRequestRender(
                type,
                id,
                model,
                r,
                g,
                pose.getRotX(),
                pose.getRotY(),
                pose.getRotZ(),
                zoom,
                pose.getX(),
                pose.getY(),
                pose.getZ(),
                (float) hostSize,
                (float) hostSize
            );
        } catch (RuntimeException | LinkageError error) {
            pending.remove(id);
            throw error;
        }
        return id;
    }

    /**
     * Only forgets the listener, so a later native result for this id is ignored rather than
     * stopped.
     */
    public void cancel(int id) {
        pending.remove(id);
    }

    public void clearListeners() {
        pending.clear();
    }

    public void onNativeRenderComplete(int id, byte[] pixels, int width, int height) {
        // Removing before delivering means each id is delivered at most once, and unknown or
        // cancelled ids return here.
        GameRenderListener listener = pending.remove(id);
        if (listener == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            // A null decode result or a decoding exception leaves the bitmap null, but the
            // listener is still called.
            int[] decoded = ClientModelPreview.pixels(pixels, width, height);
            if (decoded != null) {
                bitmap = Bitmap.createBitmap(decoded, width, height, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(true);
            }
        } catch (RuntimeException | OutOfMemoryError ignored) {
        }
        listener.OnRenderComplete(id, bitmap);
    }

    /**
     * The reason code is not passed on, so the listener sees only a null bitmap.
     */
    public void onNativeRenderFailure(int id, int reason) {
        GameRenderListener listener = pending.remove(id);
        if (listener != null) {
            listener.OnRenderComplete(id, null);
        }
    }

    /**
     * Texture payloads go through the same decode and delivery path as render results.
     */
    public void onNativeTextureSend(int id, byte[] pixels, int width, int height) {
        onNativeRenderComplete(id, pixels, width, height);
    }

    private native void initGameRender();
    private native void nativeRequestRender(
        int type,
        int id,
        int model,
        int r,
        int g,
        float targetAngleX,
        float targetAngleY,
        float targetAngleZ,
        float zoom,
        float tx,
        float ty,
        float posZ,
        float w,
        float h
    );
}
