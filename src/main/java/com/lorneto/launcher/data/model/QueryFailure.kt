/*
 * Sorts query failures into timeouts, network errors and invalid responses.
 */
package com.lorneto.launcher.data.model

enum class QueryFailure {
    TIMEOUT,
    NETWORK,
    INVALID_RESPONSE
}
