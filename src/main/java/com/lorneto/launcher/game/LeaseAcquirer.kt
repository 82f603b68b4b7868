package com.lorneto.launcher.game

import com.lorneto.launcher.data.storage.GameStorageManager

/**
 * Each invocation calls tryAcquireLease again and returns a new AutoCloseable, or null while the
 * lease is held elsewhere.
 */
internal fun leaseAcquirer(storage: GameStorageManager): () -> AutoCloseable? = storage::tryAcquireLease
