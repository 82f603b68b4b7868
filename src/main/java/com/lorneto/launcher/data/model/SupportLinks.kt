/*
 * Holds support contact links; only technical support has a non-empty default.
 */
package com.lorneto.launcher.data.model

data class SupportLinks(
    val telegram: String = "",
    val website: String = "",
    val forum: String = "",
    val technicalSupport: String = "https://t.me/example_support",
)
