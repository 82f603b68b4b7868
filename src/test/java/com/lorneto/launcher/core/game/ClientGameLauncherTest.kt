/*
 * Drives ClientGameLauncher through each check it makes before opening the game screen. The test
 * changes one Robolectric-controlled device property at a time, so each launch gets past one more
 * check than the last. The checks come in this order: request fields, CPU ABI, memory page size,
 * OpenGL ES version, then the boot files named by the cache plan. Only when every check passes
 * does the launcher run its callback and start GameActivity with the request in intent extras.
 */
package com.lorneto.launcher.core.game

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.os.Build
import android.system.OsConstants
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.data.storage.GameStorageManager
import com.lorneto.launcher.game.GameActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowOs
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ClientGameLauncherTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun checksRequestDeviceAndFilesBeforeStartingTheGameActivity() = runBlocking {
        val storage = GameStorageManager(context)
        // Counts calls to the launcher's last constructor argument; it must stay zero for every
        // blocked launch and become one only on the started path.
        var paused = 0
        val launcher = ClientGameLauncher(context, storage, GameFilesChecker.create(context, storage)) { paused++ }
        val request = GameLaunchRequest("Nick_Name", "127.0.0.1", 7777)
        // An empty nickname is refused before any device property matters, with a fixed message
        // about the nickname and server address.
        assertEquals(GameLaunchResult.Blocked("Проверьте ник и адрес выбранного сервера."), launcher.launch(request.copy(nickname = "")))

        // Robolectric lets the test overwrite Build.SUPPORTED_ABIS; with only an x86_64 ABI the
        // launcher reports that the client supports ARM devices only.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64"))
        assertEquals(GameLaunchResult.Blocked("Клиент 16.21 поддерживает только ARM-устройства."), launcher.launch(request))
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        // A 16 KB page size is rejected; the test checks only that the message mentions the 4 KB
        // requirement, not its full wording.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 16_384)
        assertTrue((launcher.launch(request) as GameLaunchResult.Blocked).message.contains("4 КБ"))
        // With 4 KB pages the next check is the GL version, and the shadow ActivityManager does
        // not yet report ES 3.0.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4_096)
        assertEquals(GameLaunchResult.Blocked("Для клиента требуется OpenGL ES 3.0."), launcher.launch(request))
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x00030000 is ES 3.0 and
        // passes the GL check.
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x00030000 })

        // Boot files missing: blocked before the downloader is paused.
        assertTrue(launcher.launch(request) is GameLaunchResult.Blocked)
        assertEquals(0, paused)

        // Creates two one-byte boot files and a cache plan listing them with size 1, so every file
        // the plan names exists with the size it records.
        storage.ensureDirectories()
        listOf("common.bpc", "gui.bpc").forEach { File(storage.clientFilesDirectory, it).writeBytes(byteArrayOf(1)) }
        storage.writeAtomic(storage.cachePlanFile, """{"variant":"ETC2","revision":"","entries":[
            {"name":"common.bpc","path":"files/","size":1,"hash":"1","date":0},
            {"name":"gui.bpc","path":"files/","size":1,"hash":"2","date":0}]}""")
        assertEquals(GameLaunchResult.Started, launcher.launch(request))
        assertEquals(1, paused)
        // The started intent is read back from the shadow application; host, port and nickname
        // travel as extras under package-qualified keys.
        val intent = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component?.className)
        assertEquals("127.0.0.1", intent.getStringExtra("com.lorneto.launcher.game.HOST"))
        assertEquals(7777, intent.getIntExtra("com.lorneto.launcher.game.PORT", 0))
        assertEquals("Nick_Name", intent.getStringExtra("com.lorneto.launcher.game.NICKNAME"))
    }
}
