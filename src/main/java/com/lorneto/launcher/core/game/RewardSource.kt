package com.lorneto.launcher.core.game

/** Where the open rewards screen's items come from. */
enum class RewardSource {
    /**
     * Kept separate from BP and MARKETPLACE so callers can tell the source apart.
     */
    UNKNOWN,
    BP,
    MARKETPLACE,
}
