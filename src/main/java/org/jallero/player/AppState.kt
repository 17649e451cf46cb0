/*
 * Provides factories for Compose state holders (single values, ints, longs, maps and lists) that
 * all go through born. born creates each object inside its own mutable snapshot and applies it. If
 * any step fails, it creates the object directly instead, so callers always get a usable state
 * object.
 */
package org.jallero.player

import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Test hook: makes [born] behave as if applying its snapshot had failed. */
@VisibleForTesting
@Volatile var bornFailForTest = false

fun <T> appStateOf(value: T): MutableState<T> = born { mutableStateOf(value) }

fun appIntStateOf(value: Int): MutableIntState = born { mutableIntStateOf(value) }

fun appLongStateOf(value: Long): MutableLongState = born { mutableLongStateOf(value) }

fun <K, V> appStateMapOf(): SnapshotStateMap<K, V> = born { mutableStateMapOf() }

fun <T> appStateListOf(): SnapshotStateList<T> = born { mutableStateListOf() }

/**
 * Creates a state object inside its own short-lived mutable snapshot and applies it, so it is not
 * born inside whatever snapshot is current. When the snapshot can't be taken, the body throws or
 * the apply fails, the object is made the plain way instead.
 */
private fun <T> born(make: () -> T): T {
    // If taking the snapshot throws or yields null, isolation is skipped and the object is created
    // directly.
    val snap = runCatching { Snapshot.takeMutableSnapshot() }.getOrNull() ?: return make()
    val v =
        try {
            try {
                // enter makes the snapshot current only while make runs, so the new object is
                // recorded there rather than in the caller's snapshot.
                val made = snap.enter { make() }
                if (bornFailForTest) error("test: apply failed")
                val r = snap.apply()
                // After a failed apply the object is discarded, and null leads to a plain creation
                // below.
                if (r.succeeded) {
                    made
                } else {
                    // Logging is wrapped so that a logging failure cannot escape and bypass the
                    // fallback.
                    runCatching { Log.w("flex", "app state: made the plain way (apply failed)") }
                    null
                }
            } catch (e: Exception) {
                runCatching { Log.w("flex", "app state: made the plain way (${e.javaClass.simpleName})") }
                null
            }
        } finally {
            // The finally block disposes of the snapshot on every path, including a failed apply
            // or an exception.
            snap.dispose()
        }
    // When the isolated attempt failed, make runs a second time, now outside the disposed
    // snapshot.
    return v ?: make()
}
