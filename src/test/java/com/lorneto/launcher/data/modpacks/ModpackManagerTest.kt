/*
 * Exercises modpack install, restore and crash recovery on a one-file client whose texture reads
 * "base" before the install and "modded" after. The first test goes through the manager, with the
 * catalog and archive served by LoopbackHttps and work run by the test WorkManager. The other two
 * tests drive ModpackStore directly and inject a fault at a named install stage. They then check
 * the file on disk and what a later manager or store does with it. catalog builds the JSON for one
 * pack that targets the same plan, client version and texture variant.
 */
package com.lorneto.launcher.data.modpacks

import android.content.Context
import android.system.Os
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.data.cache.CacheEntry
import com.lorneto.launcher.data.cache.CacheManifest
import com.lorneto.launcher.data.cache.CacheManifestRepository
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.LoopbackHttps
import com.lorneto.launcher.data.cache.LoopbackHttps.Companion.reply
import com.lorneto.launcher.data.cache.TextureVariant
import com.lorneto.launcher.data.download.useTestWorkManager
import com.lorneto.launcher.data.download.waitForWork
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Installs the Os shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ModpackManagerTest.DirectorySyncOs::class])
class ModpackManagerTest {
    /** Robolectric's Os.open can't open a directory, which GameStorageManager fsyncs after each replace. */
    @Implements(Os::class)
    class DirectorySyncOs {
        companion object {
            /**
             * Every Os.open returns an unattached descriptor, and fsync and close do nothing, so
             * each directory sync counts as done.
             */
            @JvmStatic @Implementation fun open(path: String, flags: Int, mode: Int): FileDescriptor = FileDescriptor()
            @JvmStatic @Implementation fun fsync(descriptor: FileDescriptor) = Unit
            @JvmStatic @Implementation fun close(descriptor: FileDescriptor) = Unit
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val storage = GameStorageManager(context)

    @Test
    fun installsFromCatalogAndRestoresTheOriginal() = runBlocking {
        useTestWorkManager(context)
        val path = "files/textures/car.btx"
        // Four bytes, the size the manifest entry gives.
        val base = File(storage.clientDirectory, path).apply { parentFile!!.mkdirs(); writeText("base") }
        val plan = CachePlan.create(CacheManifest(listOf(CacheEntry("car.btx", "files/textures/", 4, "", 1))), TextureVariant.ETC2)
        CacheManifestRepository(context).savePlan(plan)
        val modded = "modded".toByteArray()
        // A zip whose only entry sits at the same relative path as the client file.
        val zip = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry(path)); it.write(modded) } }.toByteArray()
        LoopbackHttps { exchange ->
            if (exchange.requestURI.path == "/pack.zip") exchange.reply(200, zip) else exchange.reply(200, catalog(exchange.localAddress.port, plan, path, modded, zip).toByteArray())
        }.use { server ->
            val scope = CoroutineScope(Dispatchers.IO)
            val manager = ModpackManager(context, storage).also { it.bind(scope) }
            // Loading the catalog fills state.packs, and the pack must be the only one there.
            manager.configureCatalog(server.base + "sborka.json")
            val pack = manager.state.value.packs.single()

            manager.install(pack)
            // Done only when the registry's active spec is this pack and the phase reads success.
            waitForWork(context) { manager.state.value.registry.active?.spec == pack && manager.state.value.phase == "success" }
            assertEquals("modded", base.readText())

            manager.restore()
            waitForWork(context) { manager.state.value.registry.active == null && manager.state.value.phase == "success" }
            assertEquals("base", base.readText())
            scope.cancel()
        }
    }

    @Test
    fun anInstallCutOffMidwayIsRolledBackWhenTheManagerStarts() = runBlocking {
        useTestWorkManager(context)
        val path = "files/textures/car.btx"
        val base = File(storage.clientDirectory, path).apply { parentFile!!.mkdirs(); writeText("base") }
        val plan = CachePlan.create(CacheManifest(listOf(CacheEntry("car.btx", "files/textures/", 4, "", 1))), TextureVariant.ETC2)
        CacheManifestRepository(context).savePlan(plan)
        val modded = "modded".toByteArray()
        // Port 443 is never contacted. The archive size and hash are simply taken from the modded
        // bytes.
        val pack = ModpackCatalogParser.parse(catalog(443, plan, path, modded, modded)).single() // no archive is fetched here
        // The fault hook receives the stage name. Throwing at applied stops the install once the
        // modded file is in place.
        val crashing = ModpackStore(storage.clientDirectory, storage.modpacksDirectory, fault = { if (it == "applied") throw ProcessDeath() })
        // Stages the payload by hand in this store's payload directory for the pack.
        File(crashing.payload(pack), path).apply { parentFile!!.mkdirs(); writeBytes(modded) }
        // runCatching catches the Error here, after it has passed through the store's own
        // handling.
        runCatching { crashing.install(pack, storage.modpackEnvironment()) }
        assertEquals("modded", base.readText())
        // The crash leaves the modded file and a recovery flag behind.
        assertTrue(storage.modpackStore().recoveryRequired)

        val scope = CoroutineScope(Dispatchers.IO)
        val manager = ModpackManager(context, storage).also { it.bind(scope) }
        // Binding the manager starts the recovery. It ends with the flag cleared, the base file
        // back and no active pack.
        waitForWork(context) { !manager.state.value.recoveryRequired && manager.state.value.phase == "success" }
        assertEquals("base", base.readText())
        assertNull(manager.state.value.registry.active)
        scope.cancel()
    }

    @Test
    fun aFailureAfterTheCommitKeepsTheNewOriginalsSoTheRestoreStillWorks() = runBlocking {
        val path = "files/textures/car.btx"
        val base = File(storage.clientDirectory, path).apply { parentFile!!.mkdirs(); writeText("base") }
        val plan = CachePlan.create(CacheManifest(listOf(CacheEntry("car.btx", "files/textures/", 4, "", 1))), TextureVariant.ETC2)
        CacheManifestRepository(context).savePlan(plan)
        val modded = "modded".toByteArray()
        val pack = ModpackCatalogParser.parse(catalog(443, plan, path, modded, modded)).single()
        // Fails at committed, with the modded file already in place.
        val failing = ModpackStore(storage.clientDirectory, storage.modpacksDirectory, fault = { if (it == "committed") throw IOException("directory sync failed") })
        File(failing.payload(pack), path).apply { parentFile!!.mkdirs(); writeBytes(modded) }
        assertThrows(IOException::class.java) { failing.install(pack, storage.modpackEnvironment()) }
        assertEquals("modded", base.readText())

        // A fresh store still finds the originals saved for this install and puts "base" back.
        storage.modpackStore().restoreOriginals()
        assertEquals("base", base.readText())
    }

    /** Stands for the process being killed: an Error passes the store's own rollback. */
    private class ProcessDeath : Error()

    /**
     * Builds a one-pack catalog. It holds the archive URL on the given port with the archive's
     * size and SHA-256. Compatibility lists client version 16.21.0, the fingerprint of the given
     * plan for that version, and ETC2. There is one file entry with the size and SHA-256 of the
     * modded content.
     */
    private fun catalog(port: Int, plan: CachePlan, path: String, file: ByteArray, zip: ByteArray) = JSONObject()
        .put("schemaVersion", 1)
        .put("modpacks", JSONArray().put(JSONObject()
            .put("schemaVersion", 1).put("id", "red-car").put("name", "Red car").put("description", "A red car").put("version", "1")
            .put("archiveUrl", "https://127.0.0.1:$port/pack.zip").put("archiveSize", zip.size).put("archiveSha256", ModpackHash.bytes(zip))
            .put("compatibility", JSONObject()
                .put("clientVersions", JSONArray().put("16.21.0"))
                .put("baseCacheFingerprints", JSONArray().put(ModpackEnvironment.from(plan, "16.21.0").baseFingerprint))
                .put("textureVariants", JSONArray().put("ETC2")))
            .put("files", JSONArray().put(JSONObject().put("path", path).put("size", file.size).put("sha256", ModpackHash.bytes(file))))))
        .toString()
}
