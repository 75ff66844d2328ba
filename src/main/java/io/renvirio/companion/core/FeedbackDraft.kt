/*
 * Turns a finished diagnostics snapshot into a plain-text feedback draft, and into a URL whose
 * fragment carries that draft.
 */
package io.renvirio.companion.core

import java.net.URLEncoder

object FeedbackDraft {
    private const val URL = "https://feedback.example/feedback#garnemex-diag-v1="

    fun text(snapshot: FieldDiagRecorder.Snapshot): String? {
        if (snapshot.recording || !snapshot.hasReport) return null
        val lines = snapshot.reportText.lines()
        // Only a 12-line report that starts with the expected header is accepted; any other report
        // yields null.
        if (lines.size != 12 || lines.first() != "[GarneMex 30s 脱敏自检 v2]") return null
        // Each line is cut at ', focus=' or ', strike=', so 'a=1, focus=x' becomes 'a=1'.
        val body = lines.joinToString("\n") { line ->
            line.substringBefore(", focus=").substringBefore(", strike=")
        }
        val draft = "${snapshot.issue.label} · ${snapshot.durationSec} 秒\n$body"
        return draft.takeIf { it.length <= 3_000 }
    }

    /**
     * URLEncoder writes spaces as '+' and a literal plus as '%2B', so the replace changes only
     * spaces, turning them into %20.
     */
    fun link(snapshot: FieldDiagRecorder.Snapshot): String? =
        text(snapshot)?.let { draft ->
            URL + URLEncoder.encode(draft, "UTF-8").replace("+", "%20")
        }
}
