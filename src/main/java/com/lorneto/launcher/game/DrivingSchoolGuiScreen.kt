/*
 * Draws the driving-school dialog as a Compose screen that renders whatever DrivingSchoolState it
 * receives and reports user choices as integer action codes through onAction, or a close through
 * onClose. A question bank is read once from a bundled JSON asset and used only to look up
 * category names, question text and answers. If it fails to load, an error line replaces the stage
 * body. The stage selects one of four bodies: selection, intro with a start button, question with
 * image and answers, and result. During a question, one effect sends FINISH when the deadline
 * passes and another recomputes a once-per-second countdown for the header; both restart whenever
 * the stage or the deadline changes.
 */
package com.lorneto.launcher.game

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientDrivingSchoolProtocol
import com.lorneto.launcher.core.game.DrivingSchoolState
import com.lorneto.launcher.core.game.SchoolCatalog
import com.lorneto.launcher.core.game.SchoolStage
import kotlin.collections.getOrNull
import kotlin.math.max
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Apart from the cached catalog and the countdown, the screen keeps no state of its own, so stage,
 * pending and deadline change only when the caller passes a new DrivingSchoolState after an
 * action.
 */
@Composable
fun DrivingSchoolGuiScreen(
    state: DrivingSchoolState,
    onAction: (Int) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Keep one instance for this dialog instead of parsing on each recomposition.
    val catalog = remember {
        // Any missing asset, read error or parse exception is caught and turned into null by
        // getOrNull, which shows the error text at the stage slot instead of crashing. Because
        // remember has no keys, the read happens once during first composition and a failure stays
        // null for the dialog's lifetime.
        runCatching {
            // use closes the reader even when JSONObject or SchoolCatalog.parse throws.
            context.assets.open("config/driving-school.json").bufferedReader().use { reader ->
                SchoolCatalog.parse(JSONObject(reader.readText()))
            }
        }.getOrNull()
    }
    // Keyed on stage and deadline: a change to either cancels the running delay and starts over,
    // so a new deadline replaces the old one and leaving QUESTION cancels the automatic finish.
    LaunchedEffect(state.stage, state.deadlineElapsed) {
        if (state.stage == SchoolStage.QUESTION) {
            val deadline = state.deadlineElapsed
            if (deadline != null) {
                // The deadline is compared with SystemClock.elapsedRealtime, so deadlineElapsed
                // must be on that clock. A deadline 5,000 ms ahead waits 5,000 ms; one already
                // past is clamped to 0 and FINISH is sent at once.
                delay(max(deadline - SystemClock.elapsedRealtime(), 0L))
                // Sent once per stage and deadline pair; if the state does not change afterwards,
                // the effect does not fire again.
                onAction(ClientDrivingSchoolProtocol.FINISH)
            }
        }
    }
    // Uses the same keys as the effect above, so the timer restarts in step with the automatic
    // finish.
    val countdown by produceState<Int?>(null, state.stage, state.deadlineElapsed) {
        if (state.stage != SchoolStage.QUESTION) {
            value = null
        } else {
            // A question without a deadline returns without setting a value, so no new countdown
            // starts.
            val deadline = state.deadlineElapsed ?: return@produceState
            while (true) {
                // Recomputed from the clock on each tick rather than decremented, so delay drift
                // does not accumulate. Integer division truncates: 65,400 ms left gives 65 and
                // 4,999 ms gives 4, so the display can reach 0 up to a second before FINISH fires.
                value = (max(deadline - SystemClock.elapsedRealtime(), 0L) / 1000).toInt()
                // The loop stops at zero, so 0 stays displayed until the state changes.
                if (value == 0) break
                delay(1000L)
            }
        }
    }
    // Full-screen translucent backdrop; safeContentPadding keeps the dialog clear of system bars
    // and display cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x88000000))
            .safeContentPadding()
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        // widthIn caps the panel on wide screens, and fillMaxSize takes the rest of the available
        // space.
        Surface(
            modifier = Modifier
                .widthIn(max = 1_120.dp)
                .fillMaxSize(),
            shape = RoundedCornerShape(10.dp),
            color = Color(0xF0191919)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            // The title's weight(1f) pushes the counter, timer and close button to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Visual03Image("img_car", modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    "АВТОШКОЛА",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier.weight(1f)
                )
                // The question counter appears only in QUESTION, showing number and total exactly
                // as the state holds them.
                state.takeIf { it.stage == SchoolStage.QUESTION }?.let {
                    Text(
                        "${it.number} / ${it.total}",
                        fontSize = 13.sp,
                        color = Color.LightGray
                    )
                }
                // Formats as minutes and zero-padded seconds: 65 gives "1:05" and 9 gives "0:09".
                // The leading spaces separate it from the counter.
                countdown?.let { secs ->
                    Text(
                        "  ${secs / 60}:${(secs % 60).toString().padStart(2, '0')}",
                        fontSize = 12.sp,
                        color = Color(0xFFFFA5B2)
                    )
                }
                // Close is available in every stage and while an action is pending, and it calls
                // onClose directly rather than sending an action code.
                Visual03IconButton(
                    "ic_close_in_red_oval",
                    "Закрыть автошколу",
                    onClick = onClose,
                    modifier = Modifier.testTag("donor-close")
                )
            }

                val localCatalog = catalog
                // On a failed load only the stage body is replaced; the header, message line and
                // pending line still render.
                if (localCatalog == null) {
                    Text(
                        "Не удалось загрузить вопросы автошколы. Проверьте установку приложения.",
                        color = Color(0xFFFFADAD)
                    )
                } else when (state.stage) {
                    // The selection body receives the full state, the catalog and onAction, so its
                    // choices go out through the same callback.
                    SchoolStage.SELECT -> Visual03SchoolSelection(state, localCatalog, onAction)
                    SchoolStage.INTRO -> {
                        // weight(1f) gives the scrolling text the remaining height, keeping the
                        // start button below it on screen.
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth()
                        ) {
                            item {
                                Text(
                                    "Вы выбрали категорию. В этом окружении есть локальный банк вопросов; серверная база остаётся каноническим источником. Ограничение времени на вопросы и таймер действий выделены красным по умолчанию.",
                                    fontSize = 15.sp,
                                    color = Color(0xFFE8EEF7)
                                )
                            }
                            item {
                                // A null selection maps to -1, so getOrNull yields null and
                                // orEmpty shows blank text; an out-of-range index gives the same
                                // blank.
                                val category = localCatalog.categories.getOrNull(state.selected ?: -1).orEmpty()
                                Text(
                                    category,
                                    fontSize = 16.sp,
                                    color = Color(0xFFED5269),
                                    modifier = Modifier.padding(vertical = 12.dp)
                                )
                            }
                            item {
                                Text(
                                    "После нажатия «Начать экзамен» загрузится серверный вопрос. Ответы отправляются на базу и не подсвечиваются локально.",
                                    fontSize = 12.sp,
                                    color = Color(0xFF99ABC2)
                                )
                            }
                        }
                        // Disabled while any action is pending, so a second START cannot be sent
                        // until the caller clears pending.
                        Button(
                            onClick = { onAction(ClientDrivingSchoolProtocol.START) },
                            enabled = state.pending == null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("school-start"),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text("Начать экзамен") }
                    }
                    SchoolStage.QUESTION -> {
                        // questionId is one-based against the catalog list: id 1 reads index 0. A
                        // null id becomes 0, giving index -1 and a null question, so the
                        // placeholder text shows with no answer buttons; an id past the list
                        // behaves the same.
                        val question = localCatalog.questions.getOrNull((state.questionId ?: 0) - 1)
                        Row(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The 0.30 and 0.7 weights split the row width roughly 30/70 between
                            // the image column and the answers list.
                            Column(
                                modifier = Modifier.weight(0.30f).fillMaxHeight(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The raw id is passed on, so a null id becomes 0 and falls to the
                                // default drawable in schoolImage.
                                Image(
                                    painter = painterResource(schoolImage(state.questionId ?: 0)),
                                    contentDescription = "Иллюстрация вопроса",
                                    modifier = Modifier.weight(1f).fillMaxWidth().testTag("school-question-image"),
                                    contentScale = ContentScale.Fit
                                )
                                Text("Верных ответов: ${state.correct}", fontSize = 11.sp, color = Color.LightGray, modifier = Modifier.padding(vertical = 8.dp))
                            }
                            LazyColumn(
                                modifier = Modifier.weight(0.7f).fillMaxHeight().testTag("school-answers"),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                item {
                                    // The placeholder shows whenever the id has no catalog entry.
                                    Text(question?.text ?: "Получаем вопрос сервера…", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                                }
                                // Each answer sends `ANSWER_BASE` plus its zero-based
                                // position. Only the button whose action is pending is disabled,
                                // so other answers stay clickable meanwhile.
                                question?.answers?.let { answers ->
                                    itemsIndexed(answers) { index, answer ->
                                        Button(
                                            onClick = { onAction(ClientDrivingSchoolProtocol.ANSWER_BASE + index) },
                                            enabled = state.pending != ClientDrivingSchoolProtocol.ANSWER_BASE + index,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .heightIn(min = 46.dp)
                                                .testTag("school-answer-${index + 1}"),
                                            shape = RoundedCornerShape(8.dp)
                                        ) {
                                            // Adding the index to the Char 'A' labels answers in
                                            // order: index 0 gives "A)" and index 2 gives "C)".
                                            Text("${'A' + index})  $answer")
                                        }
                                    }
                                }
                                // Finish is the last list item, so it scrolls with the answers. It
                                // sends the same FINISH code as the timeout and is disabled only
                                // while FINISH itself is pending.
                                item {
                                    TextButton(
                                        onClick = { onAction(ClientDrivingSchoolProtocol.FINISH) },
                                        enabled = state.pending != ClientDrivingSchoolProtocol.FINISH,
                                        modifier = Modifier.heightIn(min = 48.dp).testTag("school-finish")
                                    ) { Text("Пропустить и завершить зачёт") }
                                }
                            }
                        }
                    }
                    SchoolStage.RESULT -> {
                        Column(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // passed is nullable and only true counts as passed, so null shows the
                            // failure image, title, colour and hint; the same check is repeated in
                            // each of the four places.
                            Visual03Image(
                                if (state.passed == true) "img_emoji_positive" else "img_emoji_crying",
                                modifier = Modifier.size(60.dp)
                            )
                            Text(
                                if (state.passed == true) "ТЕОРИЯ СДАНА" else "ТЕОРИЯ НЕ СДАНА",
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (state.passed == true) Color(0xFF73D69B) else Color(0xFFED5269)
                            )
                            // Both counts come from the state rather than the catalog, so the
                            // total matches whatever the state reports.
                            Text("Правильных ответов: ${state.correct} / ${state.total}", fontSize = 16.sp, color = Color.White, modifier = Modifier.padding(12.dp))
                            Text(
                                if (state.passed == true) "Дальнейшие указания придут от сервера." else "Можно повторно обратиться в автошколу.",
                                fontSize = 13.sp,
                                color = Color.LightGray
                            )
                        }
                        // Like the header button, this calls onClose and sends no action code.
                        Button(
                            onClick = onClose,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("school-result-close")
                        ) { Text("Закрыть") }
                    }
                }

            // The message and pending lines sit outside the stage switch, so they show under any
            // body, including the catalog error; maxLines caps the message height.
            state.message?.let {
                Text(it, color = Color(0xFFFFADAD), fontSize = 12.sp, maxLines = 3)
            }
            // Shown whenever pending holds any action code, whichever button sent it.
            if (state.pending != null) {
                Text(
                    "Ожидаем ответ сервера…",
                    color = Color.LightGray,
                    fontSize = 11.sp
                )
            }
            }
        }
    }
}


/** Maps a question id to its bundled illustration. */
private fun schoolImage(id: Int): Int = when (id) {
    // Returns a drawable resource id for painterResource. Ids 2, 3, 10, 37, 38 and 43, anything
    // above 47, and zero or negative ids fall to the default. The pairs 4 and 39, 6 and 40, 7 and
    // 41, and 8 and 42 each share one drawable.
    1 -> R.drawable.donor_ds_icon_1
    4, 39 -> R.drawable.donor_ds_icon_4
    5 -> R.drawable.donor_ds_icon_5
    6, 40 -> R.drawable.donor_ds_icon_6
    7, 41 -> R.drawable.donor_ds_icon_7
    8, 42 -> R.drawable.donor_ds_icon_8
    9 -> R.drawable.donor_ds_icon_9
    11 -> R.drawable.donor_ds_icon_11
    12 -> R.drawable.donor_ds_icon_12
    13 -> R.drawable.donor_ds_icon_13
    14 -> R.drawable.donor_ds_icon_14
    15 -> R.drawable.donor_ds_icon_15
    16 -> R.drawable.donor_ds_icon_16
    17 -> R.drawable.donor_ds_icon_17
    18 -> R.drawable.donor_ds_icon_18
    19 -> R.drawable.donor_ds_icon_19
    20 -> R.drawable.donor_ds_icon_20
    21 -> R.drawable.donor_ds_icon_21
    22 -> R.drawable.donor_ds_icon_22
    23 -> R.drawable.donor_ds_icon_23
    24 -> R.drawable.donor_ds_icon_24
    25 -> R.drawable.donor_ds_icon_25
    26 -> R.drawable.donor_ds_icon_26
    27 -> R.drawable.donor_ds_icon_27
    28 -> R.drawable.donor_ds_icon_28
    29 -> R.drawable.donor_ds_icon_29
    30 -> R.drawable.donor_ds_icon_30
    31 -> R.drawable.donor_ds_icon_31
    32 -> R.drawable.donor_ds_icon_32
    33 -> R.drawable.donor_ds_icon_33
    34 -> R.drawable.donor_ds_icon_34
    35 -> R.drawable.donor_ds_icon_35
    36 -> R.drawable.donor_ds_icon_36
    44 -> R.drawable.donor_ds_icon_44
    45 -> R.drawable.donor_ds_icon_45
    46 -> R.drawable.donor_ds_icon_46
    47 -> R.drawable.donor_ds_icon_47
    else -> R.drawable.donor_ds_icon_default
}
