package com.lorneto.launcher.data.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A fresh WorkManager for this test's application, installed the way work-testing does it (as the
 * delegate instance), since WorkManager.initialize works once per JVM and Robolectric runs no
 * manifest providers. Robolectric leaves the application's processName null, so the default process
 * is named: otherwise the in-process GreedyScheduler takes this for a secondary process and never
 * runs the work (only the system JobScheduler, which Robolectric doesn't run, would get it).
 */
fun useTestWorkManager(context: Context) {
    WorkManagerImpl.getInstance()?.close()
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().setExecutor(Executors.newCachedThreadPool())
        .setDefaultProcessName(context.packageName).build()))
}

/**
 * Waits up to 20 s for background work, keeping the main looper going. Robolectric's connectivity
 * never calls back by itself, so a validated network is reported to WorkManager's network
 * constraint trackers meanwhile.
 */
fun waitForWork(context: Context, condition: () -> Boolean) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
    }
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
