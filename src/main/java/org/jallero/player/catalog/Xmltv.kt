/*
 * Reads XMLTV guides as a stream: the channel section is handed on as one map of ids to display
 * names, then each wanted programme as a Prog. Guides are large, so no document tree is built.
 */
package org.jallero.player.catalog

import java.io.BufferedInputStream
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

object Xmltv {
    private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    private val OFFSET = Regex("^([+-])(\\d{2}):?(\\d{2})$")
    private val CHANNEL_TEXTS = setOf("display-name")
    private val PROG_TEXTS = setOf("title", "desc")

    /** The guide as XML bytes, whether the download is gzip or plain. */
    fun unpack(input: InputStream): InputStream {
        val b = BufferedInputStream(input, 65536)
        b.mark(2)
        val gz = b.read() == 0x1f && b.read() == 0x8b
        b.reset()
        return if (gz) BufferedInputStream(GZIPInputStream(b, 65536), 65536) else b
    }

    /** The key both sides of a match by channel name use: lower-case words, no quality tags. */
    fun normName(name: String): String = PublicGuide.keys(name)?.compact ?: ""

    /**
     * Streams [input]: [onChannels] gets every channel id with its display names once the channel
     * section is read; [onProg] gets each programme whose channel id passes [filter] and whose
     * times read.
     */
    fun parse(
        input: InputStream,
        filter: (String) -> Boolean = { true },
        onChannels: (Map<String, List<String>>) -> Unit = {},
        onProg: (Prog) -> Unit,
    ) {
        val f = XMLInputFactory.newInstance()
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        val r = f.createXMLStreamReader(input)
        val chans = LinkedHashMap<String, MutableList<String>>()
        var told = false
        try {
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) continue
                when (r.localName) {
                    "channel" -> {
                        val id = r.getAttributeValue(null, "id") ?: continue
                        val names = chans.getOrPut(id) { ArrayList(2) }
                        readChild(r, CHANNEL_TEXTS) { el, text -> if (el == "display-name" && text.isNotBlank()) names += text.trim() }
                    }
                    "programme" -> {
                        if (!told) { told = true; onChannels(chans) }
                        val id = r.getAttributeValue(null, "channel") ?: continue
                        val start = time(r.getAttributeValue(null, "start"))
                        val stop = time(r.getAttributeValue(null, "stop"))
                        if (!filter(id) || start == null || stop == null || stop <= start) continue
                        var title: String? = null
                        var desc: String? = null
                        readChild(r, PROG_TEXTS) { el, text ->
                            if (el == "title" && title == null) title = text.trim()
                            if (el == "desc" && desc == null) desc = text.trim()
                        }
                        onProg(Prog(id, start, stop, title.orEmpty(), desc.orEmpty()))
                    }
                }
            }
            if (!told) onChannels(chans)
        } finally {
            r.close()
        }
    }

    /** Walks the element just opened to its end, handing on the text of its children named in [texts]. */
    private fun readChild(r: XMLStreamReader, texts: Set<String>, each: (String, String) -> Unit) {
        var depth = 1
        while (r.hasNext()) {
            when (r.next()) {
                XMLStreamConstants.START_ELEMENT ->
                    if (depth == 1 && r.localName in texts) each(r.localName, r.elementText) else depth++
                XMLStreamConstants.END_ELEMENT -> if (--depth == 0) return
            }
        }
    }

    /** "yyyyMMddHHmmss +zzzz" in epoch ms; no offset reads as UTC; null when it doesn't read. */
    private fun time(s: String?): Long? {
        val t = s?.trim() ?: return null
        if (t.length < 14) return null
        return try {
            val local = LocalDateTime.parse(t.substring(0, 14), STAMP)
            val rest = t.substring(14).trim()
            val off = if (rest.isEmpty()) ZoneOffset.UTC else {
                val m = OFFSET.matchEntire(rest) ?: return null
                val sec = (m.groupValues[2].toInt() * 3600 + m.groupValues[3].toInt() * 60) *
                    (if (m.groupValues[1] == "-") -1 else 1)
                ZoneOffset.ofTotalSeconds(sec)
            }
            local.toInstant(off).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }
}
