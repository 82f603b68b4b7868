/*
 * Feeds JSON packets into ClientDonorGuiProtocol.receive, which takes a numeric screen id and the
 * previous state, or null, and returns that screen's state. The ids used are 27 vehicle menu, 45
 * family, 34 storage, 17 and 16 taxi, 28 tuning, 66 admin tools. Per-screen prepare helpers return
 * a pair: the state marked as waiting, and the request JSON. A later reply with the same "t"
 * clears that mark. For a close packet and a confirmed leave, receive returns null instead of a
 * state. The last test parses a donor 106 catalog that is bound to the host and port it names.
 */
package com.lorneto.launcher.core.game

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Server packets of the donor-dispatched screens reach the state fields their screens read, and actions build the replies. */
class DonorGuiProtocolsTest {
    /**
     * Wraps a literal in org.json so each test reads like the packet on the wire.
     */
    private fun packet(text: String) = JSONObject(text)

    @Test
    fun vehicleMenuTogglesAnswersAndFails() {
        // "o":1 opens the menu, and the "s" array becomes the set of enabled entries.
        val open = ClientDonorGuiProtocol.receive(null, 27, packet("""{"o":1,"s":[8,12]}""")) as VehicleMenuState
        assertEquals(setOf(8, 12), open.enabled)
        // action builds the request from the entry id alone and leaves the state untouched.
        assertEquals("""{"t":10}""", ClientDonorGuiProtocol.action(open, 10).toString())
        // waiting marks entry 10 as pending, so the next toggle reply can be matched to it.
        val waiting = ClientDonorGuiProtocol.waiting(open, 10)
        // After the "t":10, "s":1 reply the set is {10, 12}: entry 10 is now listed, 8 no longer
        // is, and pending is cleared.
        val toggled = ClientDonorGuiProtocol.receive(waiting, 27, packet("""{"t":10,"s":1}""")) as VehicleMenuState
        assertEquals(setOf(12, 10), toggled.enabled)
        assertNull(toggled.pending)
        // error keeps the state but swaps the pending mark for the given message.
        val failed = ClientDonorGuiProtocol.error(waiting, "Нет связи")
        assertEquals("Нет связи", failed.message)
        assertNull(failed.pending)
        // "c":1 makes receive return null instead of a state.
        assertNull(ClientDonorGuiProtocol.receive(toggled, 27, packet("""{"c":1}""")))
    }

    @Test
    fun familyOpenHomeAndLeave() {
        // Opening the family menu fills canLeave, the unread notice count from "y" and the
        // nickname from "pn".
        val open = ClientDonorGuiProtocol.receive(null, 45,
            packet("""{"o":1,"n":"Семья","k":0,"m":5,"j":7,"pn":"Nick_Name","pi":12,"fx":1,"y":3,"b":0}""")) as FamilyMenuState
        assertTrue(open.canLeave)
        assertEquals(3, open.unreadNotices)
        assertEquals("Nick_Name", open.nickname)
        // Navigating to HOME sends page request "t":5 with id 0 and returns the state marked as
        // asking.
        val (asked, request) = ClientFamilyProtocol.prepare(open, FamilyAction.Navigate(FamilyPage.HOME))
        assertEquals("""{"t":5,"id":0}""", request.toString())
        // The home reply is turned into display strings: "am" as members, "r" as reputation and
        // the "my" pair joined as "1500 / 5000".
        val home = ClientDonorGuiProtocol.receive(asked, 45, packet("""{"t":5,"id":0,"am":4,"r":100,"my":[1500,5000]}""")) as FamilyMenuState
        assertEquals(mapOf("Участников" to "4", "Репутация" to "100", "Деньги на складе" to "1500 / 5000"), home.overview)
        assertNull(home.pending)
        // Leaving sends "t":10 with "s":0; the success reply makes receive return null.
        val (leaving, leave) = ClientFamilyProtocol.prepare(home, FamilyAction.Leave)
        assertEquals("""{"t":10,"s":0}""", leave.toString())
        assertNull(ClientDonorGuiProtocol.receive(leaving, 45, packet("""{"t":10,"s":1}""")))
    }

    @Test
    fun storageAndTaxiPackets() {
        // Storage screen 34: "cw" 120 becomes trunkMaxWeight, and the single "it" quadruple
        // becomes the one inventory item.
        val storage = ClientDonorGuiProtocol.receive(null, 34,
            packet("""{"o":1,"tb":0,"sl":4,"sb":4,"it":[[5,2,0,0]],"ic":[],"ai":[],"mw":30,"cw":120}""")) as StorageGuiState
        assertEquals(120, storage.trunkMaxWeight)
        // Moving the item to slot 1 with count 2 sends its id as "ga", old slot 0 as "os", new
        // slot as "ns" and the count as "v".
        val (moving, move) = ClientStorageProtocol.prepare(storage, StorageAction(StorageArea.INVENTORY, storage.inventory.single(), 1, 2))
        assertEquals("""{"t":0,"ga":5,"os":0,"ns":1,"v":2}""", move.toString())
        // The success reply carries only the item id; the resulting state sets needsSnapshot and
        // clears pending.
        val moved = ClientDonorGuiProtocol.receive(moving, 34, packet("""{"t":0,"s":1,"ga":5}""")) as StorageGuiState
        assertTrue(moved.needsSnapshot)
        assertNull(moved.pending)

        // Nine prices, 10 to 90, for the passenger screen's "p" array.
        val prices = (1..9).joinToString(",") { "${it * 10}" }
        val taxi = ClientDonorGuiProtocol.receive(null, 17,
            packet("""{"o":1,"p":[$prices],"pl":"Вокзал","x":10.5,"y":-3,"m":500,"ca":0}""")) as TaxiPassengerState
        assertEquals("Вокзал", taxi.destination)
        // Action 0 builds an order request that carries the destination coordinates "x" and "y"
        // unchanged.
        assertEquals("""{"t":0,"c":0,"r":0,"p":0,"x":10.5,"y":-3,"ma":10,"co":""}""", ClientDonorGuiProtocol.action(taxi, 0).toString())
        // Driver screen 16 with "t":1 holds a current order, whose duration comes from "ti".
        val driver = ClientDonorGuiProtocol.receive(null, 16, packet("""{"o":1,"t":1,"s":"A","e":"B","d":"2 км","ti":"5 мин","m":300,"ty":"Эконом"}""")) as TaxiDriverState
        assertEquals("5 мин", driver.order?.duration)
    }

    @Test
    fun tuningAndAdminToolsRepliesReachMessage() {
        val tuning = ClientDonorGuiProtocol.receive(null, 28, packet("""{"o":1,"w":0,"s":3,"j":1000,"m":5000,"n":"Тюнинг","k":[],"rf":1}""")) as TuningState
        val (repairing, repair) = ClientTuningProtocol.prepare(tuning, TuningAction.Refresh)
        // prepare stores the request's "t" as the pending mark, so a reply can be matched to it.
        assertEquals(repair.getInt("t"), repairing.pending)
        // timedOut drops the wait and sets a message saying the action can be retried and that
        // leaving waits for a server event.
        val timedOut = ClientTuningProtocol.timedOut(repairing)
        assertEquals("Сервер не подтвердил действие. Можно повторить; выход ожидает события сервера.", timedOut.message)

        // Admin tools open with the reporter's name, and the state's message says replying through
        // this screen is not available yet.
        val admin = ClientDonorGuiProtocol.receive(null, 66,
            packet("""{"o":1,"t":3,"pn":"Reporter","tr":"Помогите"}""")) as AdminToolsState
        assertEquals("Reporter", admin.nickname)
        assertEquals("Ответ через этот интерфейс пока недоступен.", admin.message)
    }

    @Test
    fun donor106CatalogIsBoundToItsServer() {
        val text = """{"schemaVersion":1,"host":"127.0.0.1","port":7777,
            "Tasks":[{"id":1,"title":"Задание","description":"Описание","money_reward":5,"score_reward":1,"token_reward":2}],
            "RewardTop":[{"place":1,"money_reward":100,"token_reward":3,"accessories_object_id":18645,"accessories_time":7,"additional_car":1}]}"""
        // The catalog names its own host and port, and parse compares them with the server passed
        // in.
        val catalog = Donor106ClientCatalog.parse(text, "127.0.0.1", 7777)
        assertEquals(2, catalog.tasks.single().tokens)
        // The JSON row has six values but the reward holds seven; the one with no JSON counterpart
        // is 0.
        assertEquals(FamilyReward106(1, 100, 0, 3, 18645, 7, 1), catalog.rewards.single())
        // A different port alone makes parse reject the catalog with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Donor106ClientCatalog.parse(text, "127.0.0.1", 7778) }
    }
}
