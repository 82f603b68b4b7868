package com.lorneto.launcher.game

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.core.game.ClientDonateProtocol
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateItem
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A screen composed in a plain activity, read and driven through its semantics (windows and dialogs). */
internal class ScreenProbe(content: @Composable () -> Unit) {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        activity.setContent(content = content)
        idle()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    fun nodes(): List<SemanticsNode> {
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return windows.mapNotNull(::root).flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun labels(): List<String> = nodes().flatMap {
        listOfNotNull(it.config.getOrNull(SemanticsProperties.TestTag)) +
            it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text }
    }

    // The node with this tag, or the nearest ancestor that takes clicks.
    private fun clickable(tag: String): SemanticsNode {
        var node: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return checkNotNull(node) { "$tag is not clickable" }
    }

    fun enabled(tag: String) = SemanticsProperties.Disabled !in clickable(tag).config

    fun click(tag: String) {
        clickable(tag).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class DonateScreenTest {
    private val catalog = ClientDonateProtocol.catalog(
        ApplicationProvider.getApplicationContext<android.app.Application>().assets.open("config/donate-items.json").reader().use { it.readText() },
    )

    @Test
    fun openedOnTheSkinShelfTheShopBuysASkinOnlyAfterConfirmation() {
        val skin = catalog.first { it.type == 2 }
        val state = ClientDonateProtocol.receive(null, JSONObject("""{"o":1,"r":0,"d":${skin.basePrice},"k":2}"""))!!
        val bought = mutableListOf<Pair<DonateItem, DonateCarColor>>()
        val screen = ScreenProbe {
            DonateGuiScreen(state, catalog, null, emptyList(), {}, { item, color -> bought += item to color }, {}, {})
        }
        assertTrue("donate-item-${skin.id}" in screen.labels())
        screen.click("donate-item-buy-${skin.id}")
        assertTrue(bought.isEmpty())
        screen.click("donor-confirm-accept")
        assertEquals(listOf(skin), bought.map { it.first })
        val packet = ClientDonateProtocol.buy(state, skin)
        assertEquals(listOf(0, skin.basePrice, skin.id), listOf(packet.getInt("t"), packet.getInt("m"), packet.getInt("p")))
    }

    @Test
    fun aBalanceBelowThePriceKeepsTheConfirmationClosedToBuying() {
        val skin = catalog.first { it.type == 2 }
        val state = ClientDonateProtocol.receive(null, JSONObject("""{"o":1,"r":0,"d":${skin.basePrice - 1},"k":2}"""))!!
        val screen = ScreenProbe { DonateGuiScreen(state, catalog, null, emptyList(), {}, { _, _ -> error("bought") }, {}, {}) }
        screen.click("donate-item-buy-${skin.id}")
        assertFalse(screen.enabled("donor-confirm-accept"))
    }
}
