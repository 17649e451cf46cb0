/*
 * The small shared pieces of the window: a side-list row, a list line with trailing actions, the
 * time formatter, the recordings folder's files and opening a file, and the video surface that
 * draws the player's frames.
 */
package org.jallero.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
import java.text.SimpleDateFormat
import org.jallero.desktop.live.RecordingPc
import org.jallero.desktop.video.VideoPlayer

/** One row of a side list, highlighted when [selected]. */
@Composable
fun SideItem(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().background(if (selected) C.sel else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) C.accent else C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** A list line: a title, a second line, an optional live dot and trailing actions. */
@Composable
fun Line(
    title: String,
    sub: String,
    liveDot: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (liveDot) {
            Box(Modifier.size(8.dp).background(C.bad, CircleShape))
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (sub.isNotEmpty()) Text(sub, color = C.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/** The time of day in the chosen 12/24-hour form. */
val hm: SimpleDateFormat get() = Clock.hm()

/** Opens a file with the system's program for it. */
fun open(f: File) { runCatching { Desktop.getDesktop().open(f) } }

/** The files in the recordings folder, newest first. */
fun listFiles(): List<File> =
    RecordingPc.folder.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }.orEmpty()

/** Draws [v]'s newest frame, kept in proportion, and redraws on each new frame. */
@Composable
fun VideoSurface(v: VideoPlayer, modifier: Modifier = Modifier) {
    val version = v.frames.version
    Canvas(modifier.background(Color.Black)) {
        if (version < 0) return@Canvas
        val b = v.frames.current() ?: return@Canvas
        if (b.width <= 0 || b.height <= 0) return@Canvas
        val s = minOf(size.width / b.width, size.height / b.height)
        val w = (b.width * s).toInt(); val h = (b.height * s).toInt()
        drawImage(b.asComposeImageBitmap(), dstOffset = IntOffset(((size.width - w) / 2).toInt(), ((size.height - h) / 2).toInt()),
            dstSize = IntSize(w, h))
    }
}
