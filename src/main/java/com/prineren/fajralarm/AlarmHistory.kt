/*
 * Converts alarm records to and from a JSON array string holding at most 30 entries. write
 * replaces any record with the same id, sorts newest scheduled first and trims; read parses back,
 * mapping absent or non-positive timestamps to null.
 */
package com.prineren.fajralarm

import org.json.JSONArray
import org.json.JSONObject

object AlarmHistory {
    private const val LIMIT = 30

    /**
     * Only the first 30 items are read; bad JSON, a missing field or an unknown kind empties the
     * whole result rather than giving a partial list. optLong gives 0 for absent keys, which
     * takeIf turns into null.
     */
    fun read(value: String?): List<AlarmRecord> = runCatching {
        val array = JSONArray(value ?: "[]")
        (0 until minOf(array.length(), LIMIT)).map {
            val item = array.getJSONObject(it)
            AlarmRecord(
                item.getString("id"), AlarmKind.valueOf(item.getString("kind")),
                item.getLong("scheduled"), item.optLong("played").takeIf { v -> v > 0 },
                item.optLong("ended").takeIf { v -> v > 0 },
                item.optLong("snoozed").takeIf { v -> v > 0 },
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Putting null removes the key in org.json, so unset timestamps are omitted; with 30 stored
     * records, a new one scheduled earlier than all of them is dropped by take.
     */
    fun write(records: List<AlarmRecord>, record: AlarmRecord): String {
        val array = JSONArray()
        (records.filterNot { it.id == record.id } + record)
            .sortedByDescending { it.scheduledAt }.take(LIMIT).forEach {
                array.put(JSONObject()
                    .put("id", it.id).put("kind", it.kind.name)
                    .put("scheduled", it.scheduledAt).put("played", it.playedAt)
                    .put("ended", it.stoppedAt).put("snoozed", it.snoozeTo))
            }
        return array.toString()
    }
}
