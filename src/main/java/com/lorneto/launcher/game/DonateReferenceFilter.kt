/*
 * Turns two optional text bounds into an inclusive price range filter, or null when either text is
 * malformed or the bounds are reversed; empty text leaves that side open.
 */
package com.lorneto.launcher.game

data class DonateReferenceFilter(
    val minimum: Int? = null,
    val maximum: Int? = null,
) {
    fun accepts(price: Int): Boolean =
        (minimum == null || price >= minimum) && (maximum == null || price <= maximum)

    companion object {
        private fun parseNumber(text: String): Int? {
            return if (text.isEmpty() || !text.all { it in '0'..'9' }) {
                null
            } else {
                // Digits that overflow Int make toIntOrNull return null, so an oversized bound
                // counts as invalid.
                text.toIntOrNull()?.takeIf { it >= 0 }
            }
        }

        fun parse(low: String, high: String): DonateReferenceFilter? {
            val parsedLow = parseNumber(low)
            val parsedHigh = parseNumber(high)
            val lowInvalid = low.isNotEmpty() && parsedLow == null
            val highInvalid = high.isNotEmpty() && parsedHigh == null
            // Example: low "50" and high "20" give 50 > 20, so parse returns null; equal bounds
            // pass.
            val reversed = parsedLow != null && parsedHigh != null && parsedLow > parsedHigh
            return if (lowInvalid || highInvalid || reversed) {
                null
            } else {
                DonateReferenceFilter(parsedLow, parsedHigh)
            }
        }
    }
}
