/*
 * Keeps client state for a driving-school exam screen, advancing it from server messages and
 * building the player's requests. receive dispatches on message type t: 1 refreshes category
 * statuses and prices and confirms a category, 2 starts the exam, 3 delivers the next question and
 * 4 reports the result. Each accepted message bumps revision, and a malformed or out-of-order
 * message returns the current state unchanged. action checks the stage and any pending request
 * before building the JSON it returns.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

object ClientDrivingSchoolProtocol {
    const val START = 200
    const val FINISH = 201
    /**
     * Answer action ids are ANSWER_BASE plus the option index, so 100..103 send options 0..3.
     */
    const val ANSWER_BASE = 100
    /**
     * Fifteen minutes, which is 900_000 ms.
     */
    const val EXAM_MILLIS = 15 * 60_000L

    fun receive(
        current: DrivingSchoolState?,
        json: JSONObject,
        nowElapsed: Long? = null
    ): DrivingSchoolState? {
        // A c of 1 or an o of 0 clears the state.
        if (json.int("c") == 1) return null
        if (json.int("o") == 0) return null
        val opening = json.int("o") == 1
        // A message that does not open the screen is ignored when there is no state yet.
        if (!opening && current == null) return null
        val revision = (current?.revision ?: 0) + 1
        return when (json.int("t")) {
            1 -> {
                val statuses = vector(json.optJSONArray("a"), 0..3)
                    ?: return current
                val prices = vector(json.optJSONArray("p"), 0..10_000_000)
                    ?: return current
                // Reopening during INTRO or QUESTION only refreshes statuses and prices, so exam
                // progress is kept.
                if (
                    opening && current != null &&
                    current.stage in setOf(SchoolStage.INTRO, SchoolStage.QUESTION)
                ) {
                    return current.copy(
                        statuses = statuses,
                        prices = prices,
                        revision = revision
                    )
                }
                // A reopen from any stage other than SELECT starts over with a fresh state.
                val base = when {
                    current == null -> DrivingSchoolState(statuses = statuses, prices = prices)
                    opening && current.stage != SchoolStage.SELECT ->
                        DrivingSchoolState(statuses = statuses, prices = prices)
                    else -> current
                }
                when (json.int("s")) {
                    1 -> {
                        // A pending value in 0..4 is the category the player asked for; START
                        // (200) cannot be mistaken for one.
                        val selected = base.pending?.takeIf { it in 0..4 }
                        if (selected == null) base.copy(
                            statuses = statuses,
                            prices = prices,
                            revision = revision
                        ) else {
                            base.copy(
                                statuses = statuses,
                                prices = prices,
                                stage = SchoolStage.INTRO,
                                selected = selected,
                                pending = null,
                                revision = revision,
                                message = null
                            )
                        }
                    }
                    // A rejection clears the pending choice but stays in the same stage.
                    0 -> base.copy(
                        statuses = statuses,
                        prices = prices,
                        pending = null,
                        revision = revision,
                        message = "Сервер отклонил выбор категории."
                    )
                    else -> base.copy(
                        statuses = statuses,
                        prices = prices,
                        revision = revision
                    )
                }
            }
            2 -> {
                val base = current ?: return null
                if (base.stage != SchoolStage.INTRO) return current
                when (json.int("s")) {
                    0 -> base.copy(
                        pending = null,
                        revision = revision,
                        message = "Сервер не разрешил начало экзамена."
                    )
                    1 -> {
                        // Only totals from 1 to 47 are accepted.
                        val total = json.int("q")
                            ?.takeIf { it in 1..47 } ?: return current
                        // The start stays pending until the first question arrives.
                        base.copy(
                            stage = SchoolStage.QUESTION,
                            total = total,
                            number = 0,
                            questionId = null,
                            correct = 0,
                            pending = START,
                            revision = revision,
                            message = null,
                            deadlineElapsed = nowElapsed?.plus(EXAM_MILLIS)
                        )
                    }
                    else -> current
                }
            }
            3 -> {
                val base = current?.takeIf { it.stage == SchoolStage.QUESTION }
                    ?: return current
                val number = json.int("cq") ?: return current
                // Questions must arrive strictly in order: after question 3, only cq 4 is
                // accepted, and never a number past total.
                if (number != base.number + 1 || number !in 1..base.total) return current
                val question = json.int("b")
                    ?.takeIf { it in 1..47 } ?: return current
                val correct = json.int("a") ?: return current
                // The correct count must stay below the question number; before question 4, it can
                // be at most 3.
                if (correct !in 0..<number) return current
                // Clearing pending also releases the START hold once the first question arrives.
                base.copy(
                    number = number,
                    questionId = question,
                    correct = correct,
                    pending = null,
                    revision = revision,
                    message = null
                )
            }
            4 -> {
                val base = current?.takeIf { it.stage == SchoolStage.QUESTION }
                    ?: return current
                // Status 1 means passed, and the correct count may not exceed the total.
                val status = json.int("s")
                    ?.takeIf { it in 0..1 } ?: return current
                val correct = json.int("cq")
                    ?.takeIf { it in 0..base.total } ?: return current
                base.copy(
                    stage = SchoolStage.RESULT,
                    correct = correct,
                    passed = status == 1,
                    pending = null,
                    revision = revision,
                    message = null
                )
            }
            else -> current
        }
    }

    fun action(state: DrivingSchoolState, id: Int): JSONObject {
        // A pending request blocks every action except FINISH, which may still be sent over a
        // pending answer or START, but not twice.
        require(state.pending == null || (id == FINISH && state.pending != FINISH))
        return when (id) {
            in 0..4 -> {
                // Statuses always hold five entries because vector checks the length, so indices
                // 0..4 are in bounds.
                require(state.stage == SchoolStage.SELECT && state.statuses[id] == 1)
                JSONObject().put("t", 1).put("s", id)
            }
            START -> {
                require(state.stage == SchoolStage.INTRO && state.selected != null)
                JSONObject().put("t", 2)
            }
            in 100..103 -> {
                require(
                    state.stage == SchoolStage.QUESTION &&
                        state.questionId != null &&
                        state.number in 1..state.total
                )
                // Id 102 sends cq 2.
                JSONObject().put("t", 3).put("cq", id - ANSWER_BASE)
            }
            FINISH -> {
                // Finishing is allowed at any point during QUESTION, even before the first
                // question arrives.
                require(state.stage == SchoolStage.QUESTION)
                JSONObject().put("t", 4)
            }
            else -> error("Unknown school action")
        }
    }

    // Reads exactly five whole numbers within the range; a single nested array is unwrapped.
    private fun vector(raw: JSONArray?, range: IntRange): List<Int>? {
        val values = if (raw?.length() == 1 && raw.opt(0) is JSONArray) {
            raw.optJSONArray(0)
        } else {
            raw
        } ?: return null
        if (values.length() != 5) return null
        return (0..4).map { index ->
            val number = values.opt(index) as? Number ?: return null
            val value = number.toInt()
            // A fractional value is rejected: 2.5 truncates to 2, and 2.0 differs from 2.5.
            if (number.toDouble() != value.toDouble() || value !in range) return null
            value
        }
    }
}
