/*
 * Runs a coroutine loop that reads the stored reminders each tick and passes them to the pure step
 * function with the lead time and the keys already rung. It then deletes ended rows, rings at most
 * one due reminder through a callback, and sleeps until the next due time or a poke. The shown set
 * is the only state kept between ticks. The tray balloon and the wording helpers are separate from
 * the loop.
 */
package org.jallero.desktop.guide

import java.awt.Color
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.jallero.desktop.data.DesktopStore
import org.jallero.player.catalog.Reminder

/**
 * Polls the stored reminders while the app runs: rings the earliest due one, drops rows whose
 * programme has ended, and can show a system-tray balloon for a reminder.
 */
class Reminders(private val store: DesktopStore) {

  // Wakes the polling loop early; conflated, so repeated pokes collapse into one wake-up.
  private val wake = Channel<Unit>(Channel.CONFLATED)
  /**
   * Never suspends: on a conflated channel a pending wake is simply replaced.
   */
  fun poke() { wake.trySend(Unit) }

  /** One tick of the polling, pure so the choice is testable without a clock. */
  data class Step(
    /** The live, due reminder with the earliest start, or null. */
    val due: Reminder?,
    /** Rows whose programme has ended — cull these so dead rows never accumulate. */
    val ended: List<Reminder>,
    /** Milliseconds until the earliest future firing, clamped to 1–60 s. */
    val waitMs: Long,
  )

  fun start(scope: CoroutineScope, lead: () -> Int, onDue: (Reminder) -> Unit): Job =
    scope.launch {
      while (true) {
        val now = System.currentTimeMillis()
        // A transient store failure must not kill the loop: skip this tick, retry soon.
        val step = runCatching {
          // lead() is read every tick, so a changed setting applies on the next poll; 5 minutes
          // becomes 300_000 ms.
          step(store.reminders(), lead().toLong() * 60_000L, now, shown)
        }.getOrNull() ?: Step(null, emptyList(), 30_000L)
        step.ended.forEach {
          // Each drop is guarded on its own; a row that fails to drop is in ended again on the
          // next tick and is retried.
          runCatching { store.dropRemind(it.pid, it.chid, it.start) }
        }
        step.due?.let {
          // The key is marked before the callback, so the row, which stays stored until it ends,
          // never rings again on later ticks.
          shown.add(key(it))
          onDue(it)
        }
        // Sleep until this tick's horizon, or wake early when poked. When we just rang,
        // re-check in a second (the next reminder may already be due).
        withTimeoutOrNull(if (step.due != null) 1_000L else step.waitMs) { wake.receive() }
      }
    }
  // Keys already rung this session; polls are sequential, so it needs no lock.
  private val shown = HashSet<String>()

  /** Identifies one reminder: the same programme on two channels gives two keys. */
  fun key(r: Reminder) = "${r.pid}|${r.chid}|${r.start}"

  /**
   * Resolve one poll. Ended rows are separated out first; of the live, unseen rows the due one
   * with the earliest start is chosen, and the wait runs to the earliest future due time.
   */
  fun step(all: List<Reminder>, leadMs: Long, now: Long, seen: Set<String> = emptySet()): Step {
    // A row whose end equals now already counts as ended and is never rung.
    val ended = all.filter { it.end <= now }
    val live = all.filter { it.end > now && key(it) !in seen }
    // Of everything already due, ring only the earliest start.
    val due = live.filter { dueAt(it, leadMs) <= now }.minByOrNull { it.start }
    // Earliest future firing by due time, so the loop wakes when anything first goes due.
    val next = live.filter { dueAt(it, leadMs) > now }.map { dueAt(it, leadMs) }.minOrNull()
    // With no future firing the wait is 60 s; a firing 90 s away still waits only 60 s, and one
    // 200 ms away waits 1 s.
    return Step(due, ended, (next?.minus(now) ?: 60_000L).coerceIn(1_000L, 60_000L))
  }

  /** A system-tray balloon that reaches the eye even with the window hidden. */
  private var trayIcon: TrayIcon? = null
  /**
   * If the tray is unsupported, nothing is shown and the result is still a success; AWT errors
   * come back as a failure.
   */
  fun notifyDesktop(r: Reminder): Result<Unit> = runCatching {
    if (SystemTray.isSupported()) {
      val tray = SystemTray.getSystemTray()
      // Reuse one icon across notifications instead of adding a new one each time.
      val icon = trayIcon ?: run {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.color = Color(0x4F, 0xC2, 0xB9)
        g.fillOval(1, 1, 14, 14)
        g.dispose()
        // trayIcon is stored only after tray.add succeeds, so a failed add leaves it null and the
        // next call builds a new icon.
        TrayIcon(img, "Flex Player").also {
          it.isImageAutoSize = true
          tray.add(it)
          trayIcon = it
        }
      }
      icon.displayMessage(
        r.title,
        "${whenText(r.start, System.currentTimeMillis())} on ${r.channel}",
        TrayIcon.MessageType.INFO,
      )
    }
  }

  companion object {
    val LEADS = listOf(0, 1, 2, 5) // minutes

    /** Plain words for a lead time in minutes. */
    fun leadLabel(min: Int) = when (min) {
      0 -> "At the start"
      1 -> "1 minute before"
      else -> "$min minutes before"
    }

    /** A reminder is due once its start minus the lead has been reached. */
    fun dueAt(r: Reminder, leadMs: Long) = r.start - leadMs

    /** Time phrasing relative to [now]: within 30 s of the start it reads "Starting now". */
    fun whenText(start: Long, now: Long): String {
      val d = start - now
      return when {
        abs(d) < 30_000 -> "Starting now"
        // Future minutes round up: 61 s ahead gives (61_000 + 59_999) / 60_000 = 2. Past minutes
        // round down but never go below 1, so 45 s ago reads "1 min ago".
        d > 0L -> "Starts in ${(d + 59_999) / 60_000} min"
        else -> "Started ${max(1L, -d / 60_000)} min ago"
      }
    }
  }
}
