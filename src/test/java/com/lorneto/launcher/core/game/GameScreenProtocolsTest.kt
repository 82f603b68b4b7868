/*
 * Covers the screen protocols that parse packets without the donor dispatcher. Each receive takes
 * the previous state, or null, and a JSON packet, and returns the next state; helper functions
 * build outgoing requests as JSONObject. Several replies also clear the waiting flag and message
 * left by an earlier request. The notification and tab protocols take an explicit clock value and
 * raw arrays, so the test can predict deadlines and ordering.
 */
package com.lorneto.launcher.core.game

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Auth, spawn, inventory, donate, notification and tab packets (outside the donor dispatcher). */
class GameScreenProtocolsTest {
    private fun packet(text: String) = JSONObject(text)

    @Test
    fun authAndSpawn() {
        // receive wraps its result, and .state is the screen state; an open packet with "r" and
        // "p" set starts at LOGIN with hasMail true.
        val login = ClientAuthProtocol.receive(null, packet("""{"o":1,"r":1,"p":1}""")).state!!
        assertEquals(AuthStage.LOGIN, login.stage)
        assertTrue(login.hasMail)
        // login needs no state: the remember flag true becomes "r":1 beside the password in "s".
        assertEquals("""{"t":6,"s":"secret1","r":1}""", ClientAuthProtocol.login("secret1", true).toString())
        // The state is pre-set as waiting with a message, to show that a "t":1 reply clears both
        // while moving to the PIN stage.
        val answered = ClientAuthProtocol.receive(login.copy(pending = true, message = "x"), packet("""{"t":1}""")).state!!
        assertEquals(AuthStage.PIN, answered.stage)
        assertFalse(answered.pending)
        assertNull(answered.message)

        // "m" lists spawn ids in server order, and selection sends the first one as "t".
        val spawn = ClientSpawnProtocol.receive(null, packet("""{"o":1,"m":[4,2]}"""))!!
        assertEquals(listOf(4, 2), spawn.choices.map { it.id })
        assertFalse(spawn.usedStationFallback)
        assertEquals("""{"t":4}""", ClientSpawnProtocol.selection(spawn).toString())
        // Without an "m" list the state falls back to the station and explains that no list was
        // received.
        val fallback = ClientSpawnProtocol.receive(null, packet("""{"o":1}"""))!!
        assertTrue(fallback.usedStationFallback)
        assertEquals("Список мест не получен. Можно попробовать появиться на вокзале.", fallback.message)
    }

    @Test
    fun inventoryPacketsCatalogAndPreview() {
        // "it" is a flat array read four numbers per item, which here yields items 7 and 134.
        val open = ClientInventoryProtocol.receive(null, packet("""{"o":1,"n":"Nick","sl":8,"m":100,"w":3,"mw":30,"it":[7,2,0,0,134,0,1,0],"ai":[]}"""))!!
        val item = open.inventory.first { it.id == 7 }
        // Action 19 on item 7 sends its id as "ga" along with "s":0.
        assertEquals("""{"t":19,"ga":7,"s":0}""", ClientInventoryProtocol.action(open, InventoryAction(19, item)).toString())
        // A "t":31 packet turns its "tx" text into the state's message.
        val failed = ClientInventoryProtocol.receive(open, packet("""{"t":31,"tx":"Нельзя"}"""))!!
        assertEquals("Нельзя", failed.message)
        // A reply naming an unknown slot still clears the pending action, but the message asks the
        // player to reopen the inventory.
        val unknownSlot = ClientInventoryProtocol.receive(open.copy(pending = InventoryAction(19, item)), packet("""{"t":19,"s":1,"i":40}"""))!!
        assertNull(unknownSlot.pending)
        assertEquals("Сервер прислал неизвестный слот. Откройте инвентарь заново.", unknownSlot.message)
        // catalog parses a separate JSON document into a map from item id to entry.
        val catalog = ClientInventoryProtocol.catalog("""{"items":[{"id":7,"name":"Аптечка","modelid":11738,"imageUrl":"a.png","renderType":2}]}""")
        assertEquals("a.png", catalog.getValue(7).image)
        // With a catalog entry the model id comes from it; without one the model id is 0 and the
        // render type is still 2.
        assertEquals(GamePreview(2, 11738), ClientInventoryProtocol.preview(item, catalog[7]))
        assertEquals(GamePreview(2, 0), ClientInventoryProtocol.preview(open.inventory.first { it.id == 134 }, null))
    }

    @Test
    fun donateOpenBuyAndReceipt() {
        // Opening copies "k" into category and fills the deposit fields from "nm" and "sv".
        val open = ClientDonateProtocol.receive(null, packet("""{"o":1,"r":10,"d":500,"k":2,"nm":"Nick","em":"a@b.c","sv":3}"""))!!
        assertEquals(2, open.category)
        assertEquals("Nick", open.depositNickname)
        assertEquals(3, open.depositServer)
        val skin = ClientDonateProtocol.catalog("""{"array":[{"internalId":2,"type":2,"header":"Скин","basePrice":300,"modelId":100}]}""").single()
        // buy sends the base price as "m" and the internal id as "p"; "c" is -1 for this item.
        val buy = ClientDonateProtocol.buy(open, skin)
        assertEquals("""{"t":0,"m":300,"p":2,"c":-1}""", buy.toString())
        // waiting marks the purchase in flight; the "t":0 reply then gives a receipt tied to the
        // state's revision, records "k" as required coins and clears pending.
        val waiting = ClientDonateProtocol.waiting(open, buy)
        val done = ClientDonateProtocol.receive(waiting, packet("""{"t":0,"y":1,"g":2,"s":200,"k":5000}"""))!!
        assertEquals(DonateReceipt(true, "Покупка подтверждена сервером.", 2, done.revision), done.receipt)
        assertEquals(5000, done.resultRequiredCoins)
        assertFalse(done.pending)
        // A "t":3 packet updates only the balances: "r" rubles and "s" coins.
        val balance = ClientDonateProtocol.receive(done, packet("""{"t":3,"r":15,"s":700}"""))!!
        assertEquals(15 to 700, balance.rubles to balance.coins)
    }

    @Test
    fun notificationsAndTab() {
        // The clock is passed in: "d" 10 at time 1 000 ms gives duration 10 000 and deadline 11
        // 000, and a new notification unhides the stack.
        val stack = ClientNotificationProtocol.receive(NotificationStack(hidden = true), packet("""{"t":4,"i":"Принять приглашение?","s":7,"b":1,"d":10}"""), 1_000L)
        val item = stack.items.single()
        assertFalse(stack.hidden)
        assertEquals(11_000L, item.deadline)
        assertEquals(10_000L, item.durationMillis)
        // reply echoes the notification's "s" and "b" and sends the chosen button as "t".
        assertEquals("""{"c":13,"t":0,"s":7,"b":1}""", ClientNotificationProtocol.reply(item, 0).toString())
        // Marking the key pending and then failed leaves the single item flagged with an error.
        val failed = ClientNotificationProtocol.failed(ClientNotificationProtocol.pending(stack, item.key), item.key).items.single()
        assertTrue(failed.error)
        // A keyboard packet hides the stack.
        assertTrue(ClientNotificationProtocol.receive(stack, packet("""{"keyboard":1}"""), 0L).hidden)

        // snapshot takes parallel arrays with one entry per player, with names joined by '|' as
        // ISO-8859-1 bytes.
        val players = ClientTabProtocol.snapshot(intArrayOf(3, 1), "Bob|Ann".toByteArray(Charsets.ISO_8859_1), intArrayOf(5, 2), intArrayOf(40, -1))!!
        val tab = ClientTabProtocol.receive(TabGuiState(message = "old"), players, 1)!!
        // The players come out as Ann then Bob, the reverse of input order, and the old message is
        // cleared.
        assertEquals(listOf("Ann", "Bob"), tab.players.map { it.nickname })
        assertNull(tab.message)
    }
}
