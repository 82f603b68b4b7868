/*
 * The outcomes a runtime check can report, from CHECKING through failure causes to VERIFIED.
 */
package com.lorneto.launcher.runtime

enum class RuntimeReason {
    CHECKING,
    UNPROVISIONED,
    UNSIGNED,
    BAD_DOCUMENT,
    BAD_SIGNATURE,
    EXPIRED,
    FUTURE_DATE,
    ROLLBACK,
    EQUIVOCATION,
    NETWORK,
    TRANSPORT,
    APK_SIGNATURE,
    CACHE,
    CLOCK,
    DISABLED,
    VERIFIED,
}
