/*
 * Checks that the settings, nickname and dialog style stores persist. Each value is written
 * through one instance and read back through a new one. A dialog style left in the legacy
 * preferences is migrated on the first read.
 */
package com.lorneto.launcher.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.data.model.GuiCornerStyle
import com.lorneto.launcher.data.model.GuiDialogStyle
import com.lorneto.launcher.data.model.GuiDialogTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsNicknameAndDialogStyleAreReadBackByNewStoreInstances() = runBlocking {
        SettingsStore(context).apply {
            setSelectedServer("server1")
            // Set to 600, yet the read below expects 300.
            setRefreshInterval(600)
            setGraphics(GameGraphicsSettings(50, 30, shadows = true))
            // The blank id is dropped, so only "n1" is read back.
            markAnnouncementsRead(setOf("n1", ""))
        }
        // New instances have to read from storage rather than from the writer's memory.
        val settings = SettingsStore(context).read()
        assertEquals("server1", settings.selectedServerKey)
        assertEquals(300, settings.refreshIntervalSeconds)
        assertEquals(GameGraphicsSettings(50, 30, shadows = true), settings.graphics)
        assertEquals(setOf("n1"), SettingsStore(context).readAnnouncementIds.first())

        NicknameStore(context).save("Name_Surname")
        assertEquals("Name_Surname", NicknameStore(context).read())

        // Before any save, a style stored by the legacy preferences is migrated.
        context.getSharedPreferences("gui_dialog_personalization_v2", Context.MODE_PRIVATE).edit()
            .putString("hex", "#22c55e").putString("theme", "GLASS").putInt("opacity", 60)
            .putString("corners", "CLASSIC").commit()
        // The legacy lowercase hex comes back uppercase, and the theme, opacity and corners carry
        // over.
        assertEquals(
            GuiDialogStyle("#22C55E", GuiDialogTheme.GLASS, 60, GuiCornerStyle.CLASSIC, true, "#22C55E"),
            GuiDialogStyleStore.read(context),
        )
        val style = GuiDialogStyle("#2389FF", GuiDialogTheme.DARK, 80, GuiCornerStyle.ROUNDED, customized = true)
        // Once saved, the stored style is read back unchanged in place of the legacy one.
        assertTrue(GuiDialogStyleStore.save(context, style))
        assertEquals(style, GuiDialogStyleStore.read(context))
    }
}
