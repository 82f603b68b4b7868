package com.lorneto.launcher.data.download

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Executors

/**
 * A fresh WorkManager for this test's application, installed the way work-testing does it (as the
 * delegate instance), since WorkManager.initialize works once per JVM and Robolectric runs no
 * manifest providers.
 */
fun useTestWorkManager(context: Context) {
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build()))
}
