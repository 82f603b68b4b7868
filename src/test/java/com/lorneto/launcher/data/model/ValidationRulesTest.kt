/*
 * Plain JVM tests of the input rules: server host validation and cfg parsing, nickname format,
 * version ordering and public JSON link rewriting. Each rule is checked with accepted and rejected
 * examples.
 */
package com.lorneto.launcher.data.model

import com.lorneto.launcher.core.validation.NicknameError
import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.core.version.VersionManager
import com.lorneto.launcher.data.config.CfgConfigParser
import com.lorneto.launcher.data.config.PublicJsonUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidationRulesTest {
    /**
     * Only the host varies; key, name and port stay fixed at values that pass with a good host.
     */
    private fun server(host: String) = ServerDefinition("key", "Name", host, 7777)

    @Test
    fun serverHostsAreIpv4LiteralsOrDnsNames() {
        listOf("127.0.0.1", "s1.game.example", "game-1.example").forEach { assertTrue(it, ServerDefinitionValidator.isValid(server(it))) }
        // Each host fails for one reason: an octet over 255, only three parts, a label starting
        // with a hyphen, an empty label, an underscore, or a leading space.
        listOf("256.0.0.1", "1.2.3", "-bad.example", "a..example", "host_name.example", " 1.2.3.4").forEach {
            assertFalse(it, ServerDefinitionValidator.isValid(server(it)))
        }
        val cfg = "[main]\nname=Main\nip=127.0.0.1\nport=7777\n[backup]\nname=Backup\nhost=s2.game.example\nport=7778\nenabled=0"
        // A section's host may come from ip or from host. enabled=0 turns a server off, and a
        // section without enabled stays on.
        assertEquals(listOf("main" to true, "backup" to false), CfgConfigParser().parseServers(cfg).map { it.key to it.enabled })
    }

    @Test
    fun nicknamesAreLatinNameUnderscoreSurname() {
        assertEquals(null, NicknameValidator.validate("Name_Surname"))
        assertEquals(NicknameError.EMPTY, NicknameValidator.validate(" "))
        // 25 characters give TOO_LONG rather than FORMAT.
        assertEquals(NicknameError.TOO_LONG, NicknameValidator.validate("Abcdefghijkl_Abcdefghijkl"))
        // A lowercase start, no surname, an empty surname, non-Latin letters and two underscores
        // all give FORMAT.
        listOf("name_surname", "Name", "Name_", "Имя_Фамилия", "Name_Sur_Name").forEach {
            assertEquals(it, NicknameError.FORMAT, NicknameValidator.validate(it))
        }
    }

    @Test
    fun versionsCompareByNumericPartsAndPreReleases() {
        assertTrue(VersionManager.isNewer("11.02", "11.10"))
        assertTrue(VersionManager.isNewer("11.02", "12"))
        // 11.02 and 11.2.0 count as equal, since parts compare as numbers and the missing third
        // part acts as zero.
        assertFalse(VersionManager.isNewer("11.02", "11.2.0"))
        assertTrue(VersionManager.isNewer("11.03-beta.2", "11.03"))
        // A pre-release ranks below its release, and numeric pre-release parts compare as numbers,
        // so beta.2 is below beta.10.
        assertTrue(VersionManager.isNewer("11.03-beta.2", "11.03-beta.10"))
        assertEquals(0, VersionManager.compare("11.02+build.5", "11.02"))
        listOf("", "v11", "11.", "11..2", "11.02-").forEach { assertFalse(it, VersionManager.isValid(it)) }
    }

    @Test
    fun dropboxShareLinksBecomeDirectAndFreshLinks() {
        val share = "https://www.dropbox.com/scl/fi/abc/servers.json?rlkey=k&dl=0"
        assertEquals("https://www.dropbox.com/scl/fi/abc/servers.json?rlkey=k&dl=1", PublicJsonUrl.direct(share))
        // fresh turns the link direct and appends a query parameter carrying the given number. A
        // link not of that form is returned untouched.
        assertEquals("https://www.dropbox.com/scl/fi/abc/servers.json?rlkey=k&dl=1&_yankyzz=5", PublicJsonUrl.fresh(share, 5))
        assertEquals("https://127.0.0.1:8443/servers.json", PublicJsonUrl.fresh("https://127.0.0.1:8443/servers.json", 5))
    }
}
