/*
 * Process-wide holder for a single value, the client storage root, which is set once and looked up
 * by the key STORAGE_ROOT.
 */
package com.norvavex.bronline.game.core;

public final class AppLocalValues {
    public static final AppLocalValues instance = new AppLocalValues();

    /**
     * Volatile so that readers, which take no lock, see the root written under the synchronized
     * initializer.
     */
    private volatile String storageRoot;

    private AppLocalValues() {
    }

    public static AppLocalValues getInstance() {
        return instance;
    }

    /**
     * The root must be absolute and end in "/client/files/". Calling again with the same root is
     * allowed, but a different root throws.
     */
    public synchronized void initializeStorageRoot(String root) {
        if (root == null || !root.startsWith("/") || !root.endsWith("/client/files/")) {
            throw new IllegalArgumentException("Expected client/files/ storage root");
        }
        if (storageRoot != null && !storageRoot.equals(root)) {
            throw new IllegalStateException("Runtime already initialized");
        }
        storageRoot = root;
    }

    /**
     * Returns null for any other key, and also before initialization.
     */
    public String getAppLocalValue(String key) {
        return "STORAGE_ROOT".equals(key) ? storageRoot : null;
    }

    public boolean hasAppLocalValue(String key) {
        return "STORAGE_ROOT".equals(key) && storageRoot != null;
    }
}
