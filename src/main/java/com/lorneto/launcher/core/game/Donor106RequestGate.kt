/*
 * Allows one outstanding request at a time: submit refuses while awaitingServer is set, and only
 * confirmedByServer, a false send result or a thrown exception clears it.
 */
package com.lorneto.launcher.core.game

class Donor106RequestGate {
    var awaitingServer = false
        private set

    fun submit(send: () -> Boolean): Boolean {
        if (awaitingServer) return false
        awaitingServer = true
        return try {
            val sent = send()
            if (!sent) awaitingServer = false
            sent
        } catch (error: Exception) {
            awaitingServer = false
            throw error
        }
    }

    fun confirmedByServer() {
        awaitingServer = false
    }
}
