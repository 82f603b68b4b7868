/*
 * Renders the driving school from a category packet, picks a category, then switches the state to
 * a question and answers it. The same int callback reports both choices.
 * ClientDrivingSchoolProtocol.action reads each int against the state it was made in.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDrivingSchoolProtocol
import com.lorneto.launcher.core.game.DrivingSchoolState
import com.lorneto.launcher.core.game.SchoolStage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class DrivingSchoolGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun categoryChoiceAndAnswerAreSent() {
        // a holds one status per category and p one price per category.
        val select = ClientDrivingSchoolProtocol.receive(null, JSONObject("""{"o":1,"t":1,"a":[0,1,2,1,0],"p":[100,200,300,400,500]}"""))!!
        val sent = mutableListOf<Int>()
        // Kept in mutableStateOf so the test can move the screen to the QUESTION stage.
        var state by mutableStateOf<DrivingSchoolState>(select)
        compose.setContent { DonorGuiScreen(state, { sent += it }, {}, {}, {}, {}, { _, _ -> }, {}) }
        // Only categories with status 1 can be chosen: the second card's button sends its index.
        compose.onAllNodesWithContentDescription("Получить лицензию")[0].performClick()
        // runOnIdle applies the change on the UI thread once idle. copy keeps the category data
        // and sets question 1 of 20.
        compose.runOnIdle { state = select.copy(stage = SchoolStage.QUESTION, selected = 1, total = 20, number = 1, questionId = 3) }
        compose.onNodeWithTag("school-answer-2").performClick()
        // The category choice reports 1 and answer-2 reports 101.
        assertEquals(listOf(1, 101), sent)
        assertEquals("""{"t":1,"s":1}""", ClientDrivingSchoolProtocol.action(select, sent[0]).toString())
        // 101 is read against the question state and becomes t 3 with cq 1.
        assertEquals("""{"t":3,"cq":1}""", ClientDrivingSchoolProtocol.action(state, sent[1]).toString())
    }
}
