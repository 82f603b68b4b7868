/*
 * Decodes a school JSON payload into exactly five category names and 47 questions with four
 * answers each, throwing on any other shape.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

/** Parsed school payloads; [parse] validates and decodes them. */
data class SchoolCatalog(
    val categories: List<String>,
    val questions: List<SchoolQuestion>,
) {
    companion object {
        fun parse(json: JSONObject): SchoolCatalog {
            // Any schemaVersion other than 1 fails require, which throws IllegalArgumentException.
            require(json.int("schemaVersion") == 1)
            val rawCategories = json.getJSONArray("categories")
            require(rawCategories.length() == 5)
            // Each name is cleaned with a limit of 80 and must stay non-blank.
            val categories = (0 until 5).map { index ->
                ClientDonorGuiProtocol.clean(rawCategories.getString(index), 80).also { require(it.isNotBlank()) }
            }
            val rawQuestions = json.getJSONArray("questions")
            require(rawQuestions.length() == 47)
            val questions = (0 until 47).map { index ->
                val item = rawQuestions.getJSONObject(index)
                val id = item.int("id")
                // Ids must match array order, so the third question must carry id 3.
                require(id == index + 1)
                val rawAnswers = item.getJSONArray("answers")
                require(rawAnswers.length() == 4)
                // Text is cleaned with a limit of 1000 and each answer with 600, and blanks are
                // rejected.
                SchoolQuestion(
                    id = index + 1,
                    text = ClientDonorGuiProtocol.clean(item.getString("text"), 1_000).also { require(it.isNotBlank()) },
                    answers = (0 until 4).map { answer ->
                        ClientDonorGuiProtocol.clean(rawAnswers.getString(answer), 600).also { require(it.isNotBlank()) }
                    },
                )
            }
            // Reached only when every check has passed.
            return SchoolCatalog(categories, questions)
        }
    }
}
