/*
 * Exercises three guards around paid actions. The cases screen will not open a case unless the
 * server flags the safe protocol, and it locks once an outcome is unknown. The donation journal
 * stores one pending SKU per player and server. The request gate lets one request out until the
 * server confirms it.
 */
package com.lorneto.launcher.core.game

import java.io.IOException
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gates in front of paid actions refuse what they are written to refuse. */
@RunWith(RobolectricTestRunner::class)
class PurchaseGatesTest {
    /**
     * Cases packet with case 5, award 9, "q1" 100 and "cv" set to the given safe flag; bonus
     * objects go into "cb".
     */
    private fun catalog(safe: Int, bonuses: String = "") = JSONObject(
        """{"t":1,"cs":5,"cc":[{"id":5,"cot":1,"du":0}],"bc":1000,"pc":0,"bcc":0,"cb":[$bonuses],"aw":[{"id":9,"n":"Приз","sp":10}],"q1":100,"cv":$safe}""",
    )

    @Test
    fun casesOpenNeedsTheSafeProtocolAndLocksAnUnknownOutcome() {
        val unsafe = ClientDonorGuiProtocol.receive(null, 73, catalog(0)) as CasesState
        // With "cv":0, prepare throws instead of building an open request.
        assertThrows(IllegalArgumentException::class.java) { ClientCasesProtocol.prepare(unsafe, CasesAction.Open(5, 1)) }

        val safe = ClientDonorGuiProtocol.receive(null, 73, catalog(1)) as CasesState
        val (opening, open) = ClientCasesProtocol.prepare(safe, CasesAction.Open(5, 1))
        // The open request repeats case 5 and type 1, and adds "v":1 and the "q1" value as "q".
        assertEquals("""{"t":2,"cs":5,"type":1,"v":1,"q":100}""", open.toString())
        // timedOut marks the outcome unknown, and from then on even a refresh is refused.
        val lost = ClientCasesProtocol.timedOut(opening)
        assertTrue(lost.unknown)
        assertThrows(IllegalArgumentException::class.java) { ClientCasesProtocol.prepare(lost, CasesAction.Refresh) }
        // A success reply lists prize 9 in "pr", counts one case opened and points the player to
        // the rewards section.
        val won = ClientDonorGuiProtocol.receive(opening, 73,
            JSONObject("""{"t":2,"s":1,"cs":5,"type":1,"pr":[9],"bc":900,"pc":0,"bcc":1}""")) as CasesState
        assertEquals(listOf(9), won.results)
        assertEquals(1, won.opened)
        assertEquals("Награды сохранены сервером. Получение доступно в разделе наград.", won.message)
        // journalId combines case 57 and type 2 into 572, and restored turns that id back into a
        // state with an unknown outcome.
        assertEquals(572, ClientCasesProtocol.journalId(CasesAction.Open(57, 2)))
        assertTrue(ClientCasesProtocol.restored(572)!!.unknown)

        val withBonus = ClientDonorGuiProtocol.receive(null, 73, catalog(1, """{"id":3,"state":2}""")) as CasesState
        // A lost bonus request leaves the state unknown until a "t":7 reply with "s":1 confirms
        // it.
        val bonusLost = ClientCasesProtocol.timedOut(ClientCasesProtocol.prepare(withBonus, CasesAction.Bonus(3)).first)
        val bonusSaved = ClientDonorGuiProtocol.receive(bonusLost, 73, JSONObject("""{"t":7,"s":1}""")) as CasesState
        // After that confirmation a refresh is allowed again and sends "t":8.
        assertEquals("""{"t":8}""", ClientCasesProtocol.prepare(bonusSaved, CasesAction.Refresh).second.toString())
    }

    @Test
    fun donationJournalKeepsOnePendingSkuPerPlayer() {
        val root = Files.createTempDirectory("journal").toFile()
        // The journal is keyed by nickname, host and port under a temporary directory.
        val journal = DonationRequestJournal(root, "Nick", "127.0.0.1", 7777)
        // SKU 123 is refused as an argument.
        assertThrows(IllegalArgumentException::class.java) { journal.reserve(123) }
        journal.reserve(2)
        // A journal opened as "NICK" sees the reservation, so nicknames are matched regardless of
        // case.
        assertEquals(2, DonationRequestJournal(root, "NICK", "127.0.0.1", 7777).restore())
        // While SKU 2 is pending, reserving or completing another SKU throws IOException.
        assertThrows(IOException::class.java) { journal.reserve(3) }
        assertThrows(IOException::class.java) { journal.complete(3) }
        // Another port reads a separate journal and finds nothing.
        assertNull(DonationRequestJournal(root, "Nick", "127.0.0.1", 7778).restore())
        journal.complete(2)
        // Completing the pending SKU clears it, so restore returns null.
        assertNull(journal.restore())
        root.deleteRecursively()
    }

    @Test
    fun requestGateLetsOneRequestOutUntilTheServerAnswers() {
        val gate = Donor106RequestGate()
        var sent = 0
        // A send lambda that returns false does not count as sent, so the gate stays open.
        assertFalse(gate.submit { false })
        assertTrue(gate.submit { sent++; true })
        // While a request is out, submit returns false without calling the lambda.
        assertFalse(gate.submit { sent++; true })
        assertEquals(1, sent)
        // Only the server's confirmation reopens the gate.
        gate.confirmedByServer()
        assertTrue(gate.submit { true })
    }
}
