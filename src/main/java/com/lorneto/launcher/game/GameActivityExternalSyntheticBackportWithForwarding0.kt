/*
 * Declares an empty class with no members and no behaviour of its own.
 */
package com.lorneto.launcher.game

class `GameActivity$$ExternalSyntheticBackportWithForwarding0`
