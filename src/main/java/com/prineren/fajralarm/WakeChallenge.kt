/*
 * Derives a sum question and a code from 1000 to 9999 from a session id, so one session always
 * gets the same values. Typed answers may use any Unicode decimal digits, so "٤٢" matches 42.
 */
package com.prineren.fajralarm

import kotlin.random.Random

object WakeChallenge {
    data class Question(val prompt: String, val answer: Int)

    fun question(sessionId: String): Question {
        val rng = Random(sessionId.hashCode() * 31)
        val a = rng.nextInt(7, 29)
        val b = rng.nextInt(6, 22)
        return Question("$a + $b = ؟", a + b)
    }

    fun code(sessionId: String): Int = Random(sessionId.hashCode()).nextInt(1000, 10000)

    fun matches(input: String, answer: Int): Boolean {
        // A non-digit character makes matches return false at once. Empty input becomes an empty
        // string, which also fails.
        val normalized = input.trim().map { char ->
            char.digitToIntOrNull()?.toString() ?: return false
        }.joinToString("")
        return normalized.toIntOrNull() == answer
    }
}
