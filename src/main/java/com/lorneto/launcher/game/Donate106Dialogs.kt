/*
 * Draws two donate-shop popups in Compose on top of DonatePopup: a receipt dialog shown after a
 * purchase attempt, and a dialog for entering a custom amount of in-game rubles. Both read
 * LocalDonate106 first and pass most sizes through its dp and sp helpers, so they must be composed
 * under a provider of that local. State stays with the caller. The receipt, the required coins and
 * the typed amount come in as parameters, and user actions go back only through the passed
 * callbacks, which run from clicks or edits, not during composition.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateReceipt
import java.util.Locale

@Composable
fun Donate106ResultDialog(
    receipt: DonateReceipt,
    requiredCoins: Int?,
    onDeposit: () -> Unit,
    onDismiss: () -> Unit
) {
    // checkNotNull throws IllegalStateException when no LocalDonate106 value is provided above
    // this composable, so the dialog cannot render without one.
    val m = checkNotNull(LocalDonate106.current)
    val receiptText = donateText(receipt.message)
    // A deposit button appears only for a failed receipt that comes with a required coin count. A
    // failed receipt with null requiredCoins, or any successful receipt, gets the plain close
    // button. The coin number itself is not displayed here.
    val needsDeposit = !receipt.success && requiredCoins != null
    val buttonText = if (needsDeposit) "Пополнить Y-Coin" else "Понятно"
    val textMeasurer = rememberTextMeasurer()
    // The button is at least 90dp wide and grows with its upper-cased label.
    val textWidth = textMeasurer.measure(
        text = buttonText.uppercase(Locale.ROOT),
        style = LocalTextStyle.current.copy(fontSize = m.sp(11f), fontWeight = FontWeight.Bold)
    ).size.width
    // The measured pixels become dp through LocalDensity, the m.dp(12f) margin is added, and
    // coerceAtLeast raises anything shorter to m.dp(90f). For example, at density 2 a 160 px label
    // gives 80dp plus the margin.
    val buttonWidth = (with(LocalDensity.current) { textWidth.toDp() } + m.dp(12f)).coerceAtLeast(m.dp(90f))
    // bodyForMeasurement receives donateText of the message, while the Text below renders
    // donate106StyledText of the same message.
    DonatePopup(
        title = if (receipt.success) "Покупка подтверждена" else "Покупка отклонена",
        onDismiss = onDismiss,
        result = true,
        bodyForMeasurement = receiptText
    ) {
        // The icon resource switches on success: ic_check for a confirmed purchase, checkbox_red
        // for a declined one.
        DonateDrawable(
            DonateArtworkResources.find(
                if (receipt.success) "ic_check" else "checkbox_red"
            ),
            Modifier
                .padding(vertical = m.dp(9f))
                .size(m.dp(46f))
                .align(Alignment.CenterHorizontally)
                .testTag("donate-result-icon"),
            true
        )
        Text(
            text = donate106StyledText(receipt.message),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .testTag("donate-receipt"),
            color = Color.White,
            fontSize = m.sp(10f),
            textAlign = TextAlign.Center,
            lineHeight = m.sp(13f)
        )
        // The click handler and the test tag both follow needsDeposit, so tests can tell the
        // deposit path from the close path by tag.
        DonateActionButton(
            label = buttonText,
            onClick = if (needsDeposit) onDeposit else onDismiss,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = m.dp(10f))
                .padding(horizontal = m.dp(14f))
                .width(buttonWidth),
            tag = if (needsDeposit) "donate-receipt-deposit" else "donate-receipt-close",
            visualHeight = 28f,
            labelSize = 11f
        )
    }
}

@Composable
fun Donate106CustomMoneyDialog(
    amount: String,
    onAmount: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // This dialog has the same LocalDonate106 requirement as the receipt dialog.
    val m = checkNotNull(LocalDonate106.current)
    DonatePopup(
        title = "Покупка игровых рублей",
        onDismiss = onDismiss,
        input = true
    ) {
        // The field is fully controlled. It shows amount and sends every edit to onAmount
        // unchanged, so any digit filtering has to happen in the caller. KeyboardType.Number only
        // asks the keyboard for a numeric layout and does not reject other characters, such as
        // pasted text.
        BasicTextField(
            value = amount,
            onValueChange = onAmount,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = m.dp(24f))
                .padding(top = m.dp(12f))
                .heightIn(min = 48.dp)
                .testTag("donate-custom-amount"),
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(
                color = Color.White,
                fontSize = m.sp(11f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            cursorBrush = SolidColor(Color.White),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .background(Donate106Colors.Gray, RoundedCornerShape(13.dp))
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The grey hint is shown only while amount is empty. inner() is called after
                    // it, so the typed text and cursor are drawn over the hint area.
                    if (amount.isEmpty()) {
                        Donate106Label(
                            text = "Сумма игровых рублей",
                            modifier = Modifier.fillMaxWidth(),
                            size = m.sp(11f),
                            color = Color(0xFF8F8F8F),
                            align = TextAlign.Center
                        )
                    }
                    inner()
                }
            }
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = m.dp(10f))
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(m.dp(4f)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Donate106Label(
                "Курс обмена устанавливает сервер",
                size = m.sp(10f),
                bold = false,
                align = TextAlign.Center
            )
            Donate106Label(
                "Обмен на произвольную сумму временно недоступен. Выберите готовый денежный пакет.",
                size = m.sp(10f),
                modifier = Modifier.fillMaxWidth(),
                bold = false,
                align = TextAlign.Center
            )
        }
        // Both buttons take weight 1f, so they split the row equally after the 60.dp side padding
        // and the 16.dp gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .padding(horizontal = 60.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The submit button is disabled and has an empty handler, in line with the notice
            // above that custom exchange is unavailable. Cancel is the only button that acts, and
            // it calls onDismiss.
            DonateActionButton(
                label = "Обмен недоступен",
                onClick = {},
                enabled = false,
                modifier = Modifier.weight(1f),
                tag = "donate-custom-submit",
                visualHeight = 28f,
                labelSize = 11f
            )
            DonateActionButton(
                label = "Отмена",
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                neutral = true,
                tag = "donate-custom-cancel",
                visualHeight = 28f,
                labelSize = 11f
            )
        }
    }
}
