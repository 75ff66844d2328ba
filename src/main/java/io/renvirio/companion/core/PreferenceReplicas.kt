/*
 * Keeps preferences in two SharedPreferences stores, each carrying a revision number and a SHA-256
 * digest of its other entries. All reads and listener registrations go to the main store, while
 * every edit is applied to both stores with a higher revision and a fresh digest. The factory open
 * must run first: it picks the newer verified replica, keeps the discarded replica's extra keys
 * under renamed keys, and rewrites whichever store differs from that result. The editor and open
 * share the digest routine and the type-dispatching writer.
 */
package io.renvirio.companion.core

import android.content.SharedPreferences
import java.math.BigInteger
import java.security.MessageDigest

/**
 * Preferences kept in two stores. Every write bumps a revision counter and stores a digest,
 * so that [open] can pick the newest verified replica and repair the other one.
 */
class PreferenceReplicas private constructor(
    private val main: SharedPreferences,
    private val mirror: SharedPreferences,
) : SharedPreferences {
    /**
     * Each call returns a new editor whose pending values stay private to it until apply or
     * commit.
     */
    override fun edit(): SharedPreferences.Editor = Changes()
    /**
     * Reads see only the main store, so the mirror matters only to open and to the editor when it
     * writes.
     */
    override fun contains(key: String): Boolean = main.contains(key)
    override fun getAll(): Map<String, *> = main.all
    override fun getBoolean(key: String, defValue: Boolean): Boolean = main.getBoolean(key, defValue)
    override fun getFloat(key: String, defValue: Float): Float = main.getFloat(key, defValue)
    override fun getInt(key: String, defValue: Int): Int = main.getInt(key, defValue)
    override fun getLong(key: String, defValue: Long): Long = main.getLong(key, defValue)
    override fun getString(key: String, defValue: String?): String? = main.getString(key, defValue)
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? =
        main.getStringSet(key, defValues)
    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) = main.registerOnSharedPreferenceChangeListener(listener)
    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) = main.unregisterOnSharedPreferenceChangeListener(listener)

    companion object {
        private const val REV = "_pc_revision"
        private const val CHECK = "_pc_digest"

        // Fails when both replicas verify at the same revision with different contents, or when
        // neither verifies although one looks initialized. A main store that is entirely empty,
        // with no bookkeeping keys, passes through unchanged.
        fun open(main: SharedPreferences, mirror: SharedPreferences, previouslyInitialized: Boolean): PreferenceReplicas {
            val first = main.all
            val second = mirror.all
            val firstRevision = revision(first)
            val secondRevision = revision(second)
            // Equal revisions are allowed only with identical maps. For example, two stores both
            // at revision 3 that disagree on one value stop here.
            check(firstRevision == null || secondRevision == null || firstRevision != secondRevision || first == second) {
                "Conflicting preference replicas"
            }
            val selected = when {
                // On a tie the main store is chosen, and the check above ensures it equals the
                // mirror.
                firstRevision != null && (secondRevision == null || firstRevision >= secondRevision) -> first
                secondRevision != null -> second
                // Neither replica verifies. Any sign of earlier use, such as the caller's flag, a
                // non-empty mirror or a leftover revision or digest key in main, is treated as an
                // error rather than a fresh start.
                previouslyInitialized || second.isNotEmpty() ||
                    first.containsKey(REV) || first.containsKey(CHECK) ->
                    error("No verified preference replica")
                else -> first
            }
            if (firstRevision == null && secondRevision == null) return PreferenceReplicas(main, mirror)
            val other = if (selected === first) second else first
            // Selected always holds the revision and digest keys, so only ordinary keys can appear
            // here.
            val missing = other.keys - selected.keys
            val repaired = selected.toMutableMap()
            if (missing.isNotEmpty()) {
                // Keys only found in the discarded replica are kept under a prefixed, unused name.
                missing.forEach { key ->
                    var synthetic = "_pc_unverified_$key"
                    // Underscores are prepended until the name is free. For example, if
                    // _pc_unverified_a already exists, the next candidate is __pc_unverified_a.
                    while (synthetic in repaired || synthetic in other) synthetic = "_$synthetic"
                    repaired[synthetic] = other[key]
                }
                // Adding keys breaks the old digest, so the revision is raised and the digest
                // recomputed. A verified revision of 5 becomes 6.
                repaired[REV] = selected[REV] as Long + 1L
                repaired[CHECK] = repaired.checksum()
            }
            (if (selected === first) listOf(mirror, main) else listOf(main, mirror)).forEach { store ->
                val value = store.all
                // The store list visits the selected store last, so it keeps its verified contents
                // until the other store has committed. Stores already equal to the repaired map
                // are skipped.
                if (value != repaired) {
                    val editor = store.edit()
                    repaired.forEach { (key, item) -> editor.putValue(key, item) }
                    // Removing the original names of rescued keys leaves each rewritten store with
                    // exactly the repaired key set.
                    missing.filter(value::containsKey).forEach(editor::remove)
                    check(editor.commit())
                }
            }
            return PreferenceReplicas(main, mirror)
        }

        // A revision counts only when it is a positive Long and the stored digest matches one
        // recomputed over the same map. Otherwise the replica is null, meaning unverified.
        private fun revision(values: Map<String, *>) = (values[REV] as? Long)
            ?.takeIf { it > 0 && values[CHECK] == values.checksum() }

        private fun Map<String, *>.checksum(): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each field is prefixed with its length so that neighbouring fields cannot blend together.
            fun add(text: String) {
                val bytes = text.toByteArray()
                // Writes the UTF-8 byte count as four big-endian bytes before the bytes
                // themselves. For example, "ab" contributes 0,0,0,2 followed by its two bytes.
                for (i in 3 downTo 0) digest.update((bytes.size ushr (i * 8)).toByte())
                digest.update(bytes)
            }
            keys.filter { it != CHECK }.sorted().forEach { key ->
                add(key)
                when (val item = this[key]) {
                    is Set<*> -> {
                        add("set")
                        add(item.size.toString())
                        item.map { it as String }.sorted().forEach(::add)
                    }
                    else -> {
                        // Including the class name makes an Int 1 hash differently from a Long 1.
                        // A null value hashes as an empty name followed by "null".
                        add(item?.javaClass?.name.orEmpty())
                        add(item.toString())
                    }
                }
            }
            // The digest is rendered as unsigned hex without leading zeros, and verification
            // compares it against this same format.
            return BigInteger(1, digest.digest()).toString(16)
        }

        // Picks the typed setter from the runtime class, so an Int stays an Int and the digest
        // still matches after a rewrite.
        private fun SharedPreferences.Editor.putValue(key: String, value: Any?) = when (value) {
            is String -> putString(key, value)
            is Boolean -> putBoolean(key, value)
            is Long -> putLong(key, value)
            is Int -> putInt(key, value)
            is Float -> putFloat(key, value)
            is Set<*> -> putStringSet(key, value.map { it as String }.toSet())
            else -> error("Unsupported preference type")
        }
    }

    /** Editor that only adds or replaces values; removing keys is refused. */
    private inner class Changes : SharedPreferences.Editor {
        private val delta = mutableMapOf<String, Any?>()
        override fun putBoolean(key: String, value: Boolean) = apply { delta[key] = value }
        override fun putLong(key: String, value: Long) = apply { delta[key] = value }
        override fun putInt(key: String, value: Int) = apply { delta[key] = value }
        override fun putFloat(key: String, value: Float) = apply { delta[key] = value }
        /**
         * Null strings and sets are rejected, because the digest and the remove-free editor cannot
         * represent them.
         */
        override fun putString(key: String, value: String?) = apply { delta[key] = requireNotNull(value) }
        override fun putStringSet(key: String, values: MutableSet<String>?) =
            apply { delta[key] = requireNotNull(values).toSet() }
        override fun remove(key: String): SharedPreferences.Editor = error("No deletion in protected preferences")
        override fun clear(): SharedPreferences.Editor = error("No reset in protected preferences")
        override fun apply() {
            publish(false)
        }
        override fun commit(): Boolean = publish(true)

        /**
         * Locking on the outer instance keeps concurrent editors from computing the same next
         * revision.
         */
        private fun publish(sync: Boolean): Boolean = synchronized(this@PreferenceReplicas) {
            val updated = main.all.toMutableMap().apply {
                putAll(delta)
                // The revision follows main's stored value, so a store without one is written as
                // revision 1.
                this[REV] = main.getLong(REV, 0) + 1L
                this[CHECK] = checksum()
            }
            var committed = false
            // The mirror is written before main, and only entries whose value differs are put.
            listOf(mirror, main).forEach { store ->
                val current = store.all
                val editor = store.edit()
                updated.forEach { (key, value) -> if (current[key] != value) editor.putValue(key, value) }
                // With commit, the result is true if either store's commit succeeded. Apply always
                // returns false.
                if (sync) committed = editor.commit() || committed else editor.apply()
            }
            return committed
        }
    }
}
