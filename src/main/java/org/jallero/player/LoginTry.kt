/*
 * Turns Xtream login attempts into one classified outcome and the message shown to the viewer. run
 * drives the attempts. For each address from candidates, it calls the supplied check and
 * classifies the Answer with why. If the result is NO_HTTPS, it retries the same authority over
 * plain http via httpOf. why walks the exception and its causes through chain, certProblem and
 * plainOnHttps to tell certificate failures, plain-http servers, busy servers and unreachable
 * hosts apart. Result.message and eventFields then turn that classification into viewer text and
 * event fields, while portalWords separately swaps a portal error for PORTAL_UNREACHABLE when the
 * host fails to resolve.
 */
package org.jallero.player

import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertPathBuilderException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException

import org.jallero.player.catalog.HttpStatus
import org.jallero.player.catalog.Login
import org.jallero.player.catalog.NOT_ACCEPTED_404
import org.jallero.player.catalog.Source
import org.jallero.player.catalog.Xtream

/**
 * Runs an Xtream login against one or more candidate addresses, classifies the
 * failure and picks the words shown to the viewer.
 */
object LoginTry {
    /** Upper bound on login attempts per run. */
    const val MAX = 3

    /**
     * Shown by Result.message whenever why is Why.UNREACHABLE.
     */
    const val UNREACHABLE = "We can't reach this server. Check the server address."

    /**
     * Returned only by portalWords, when resolving the address's host throws UnknownHostException.
     */
    const val PORTAL_UNREACHABLE =
        "We can't reach this portal. Check the portal address."

    /**
     * Shown for Why.BUSY, which why gives for server error statuses and for read timeouts.
     */
    const val BUSY = "The server isn't answering right now. Try again in a few minutes."

    const val BAD_CERT =
        "This server's security certificate isn't valid. Try the address with http:// if your provider gave you one."

    /** The raw outcome of one login check: the login, the failure cause and any refusal text from the server. */
    data class Answer(
        val login: Login,
        val cause: Throwable? = null,
        val refusedWords: String? = null,
    )

    /** Classification of a login outcome; [word] is the value logged in events. */
    enum class Why(val word: String) {
        /**
         * Each word is copied into the "why" field by eventFields, so changing one changes the
         * logged events.
         */
        OK("ok"),
        UNREACHABLE("unreachable"),
        NO_HTTPS("nohttps"),
        BAD_CERT("badcert"),
        REFUSED("refused"),
        BUSY("busy"),
        OTHER("other"),
    }

    /** The final outcome of a run; [fix] names which address variant produced it. */
    data class Result(
        val src: Source.Xtream,
        val login: Login,
        val why: Why,
        val tries: Int,
        val fix: String,
        val refusedWords: String? = null,
    ) {
        /**
         * Follows the login, not why, and run's early return on success depends on it.
         */
        val ok get() = login.ok

        /** The line to show the viewer for this outcome. */
        val message: String
            get() =
                when (why) {
                    Why.OK -> login.message
                    Why.UNREACHABLE -> UNREACHABLE
                    Why.BUSY -> BUSY
                    Why.BAD_CERT -> BAD_CERT
                    // The server's own refusal text wins over the fixed line when present.
                    Why.REFUSED -> refusedWords ?: NOT_ACCEPTED_404
                    // A NO_HTTPS result reaches the viewer only when the http retry was skipped or
                    // also failed the same way.
                    Why.NO_HTTPS, Why.OTHER -> login.message
                }
    }

    /** The exception and its causes, at most 10 links deep. */
    private fun chain(e: Throwable): Sequence<Throwable> = generateSequence<Throwable>(e) { it.chainStep() }.take(10)

    /** The next cause, or null when there is none or it points back at itself. */
    private fun Throwable.chainStep(): Throwable? {
        // The identity check stops a cause that points at itself; longer loops such as A to B to A
        // are cut by take(10) in chain.
        val c = cause ?: return null
        return c.takeIf { it !== this }
    }

    /** True when anything in the cause chain is a certificate or peer verification failure. */
    fun certProblem(e: Throwable): Boolean =
        chain(e).any {
            // Any link counts, so a certificate exception wrapped inside an SSLException still
            // makes this true.
            it is CertificateException ||
                it is CertPathValidatorException ||
                it is CertPathBuilderException ||
                it is SSLPeerUnverifiedException
        }

    /**
     * True when the TLS handshake failed in a way that suggests the server speaks plain http:
     * an [SSLProtocolException], or a bare [SSLException] with no cause. Certificate problems never count.
     */
    fun plainOnHttps(e: Throwable): Boolean =
        !certProblem(e) &&
            chain(e).any { ex ->
                ex is SSLProtocolException ||
                    (ex.javaClass == SSLException::class.java && ex.cause == null)
            }

    /** True when the address uses the default or 443 port; false when it can't be parsed. */
    private fun port443(base: String): Boolean =
        runCatching {
            val url = URL(base)
            url.port == -1 || url.port == 443
        }.getOrDefault(false)

    /** Classifies an [Answer] for [base]; [online] tells whether the device has a network. */
    fun why(
        a: Answer,
        base: String,
        online: Boolean = true,
    ): Why {
        // Order matters: a successful login beats any cause, and server refusal text beats any
        // exception.
        if (a.login.ok) return Why.OK
        if (a.refusedWords != null) return Why.REFUSED
        val e = a.cause ?: return Why.OTHER
        val https = base.startsWith("https://", ignoreCase = true)
        // For example, 503 or 522 gives BUSY, while 501 or 404 gives OTHER because neither is in
        // the set or range.
        if (e is HttpStatus) {
            val busy =
                e.code in
                    setOf(500, 502, 503, 504) ||
                    e.code in 520..524
            return if (busy) Why.BUSY else Why.OTHER
        }
        // Outside NetError, only an unknown host counts as unreachable, and only while online;
        // offline the same exception gives OTHER.
        if (e !is LoginNet.NetError) {
            return if (e is UnknownHostException && online) Why.UNREACHABLE else Why.OTHER
        }

        // A NetError with no cause cannot be classified further.
        val c = e.cause ?: return Why.OTHER
        // A failure while reading: only a timeout counts as a busy server.
        if (e.phase == LoginNet.Phase.READ) return if (c is SocketTimeoutException) Why.BUSY else Why.OTHER
        // Branch order matters: an unknown host is checked first, and certificate failures before
        // plain-http signs. A timeout while connecting over https counts as NO_HTTPS, which makes
        // run try http.
        return when {
            c is UnknownHostException -> if (online) Why.UNREACHABLE else Why.OTHER
            https && certProblem(c) -> Why.BAD_CERT
            https && plainOnHttps(c) -> Why.NO_HTTPS
            c is SocketTimeoutException -> if (https) Why.NO_HTTPS else Why.OTHER
            // Only refused connections and missing routes go further; any other connect-phase
            // cause gives OTHER.
            c !is ConnectException && c !is NoRouteToHostException -> Why.OTHER
            https && port443(base) -> Why.NO_HTTPS
            online -> Why.UNREACHABLE
            else -> Why.OTHER
        }
    }

    /**
     * Addresses to try, in order: the typed address normalized, then the cleaned-up one.
     * With [on] false only the normalized typed address is returned.
     */
    fun candidates(
        typed: String,
        on: Boolean,
    ): List<String> {
        // normalizeBase failing yields null, so the typed address is dropped instead of aborting.
        val first = runCatching { Xtream.normalizeBase(typed) }.getOrNull()
        // With on false the typed address skips the usable check.
        if (!on) return listOfNotNull(first)
        val clean =
            LoginPaste.cleanAddress(typed)
                .takeIf { it.isNotEmpty() }
                ?.let { runCatching { Xtream.normalizeBase(it) }.getOrNull() }
        // distinct drops the cleaned address when cleaning changed nothing. If the typed address
        // is unusable, the cleaned one becomes first, and run then labels it "none".
        return listOfNotNull(first?.takeIf(::usable), clean?.takeIf(::usable)).distinct()
    }

    /** An address is usable when it has no whitespace and parses to a URL with a host. */
    private fun usable(base: String): Boolean {
        if (base.any { it.isWhitespace() }) return false
        return runCatching { URL(base).host.isNotEmpty() }.getOrDefault(false)
    }

    /** The same authority over http for an https address; null otherwise or when it can't be parsed. */
    fun httpOf(base: String): String? =
        runCatching {
            val u = URL(base)
            if (u.protocol != "https") null else "http://" + u.authority
        }.getOrNull()

    /**
     * Tries the candidates in order, at most [MAX] attempts and within [budget]. An https address
     * classified as [Why.NO_HTTPS] is retried once over http. Moves on to the next candidate only
     * when the host was unreachable or lacked https.
     */
    fun run(
        cands: List<String>,
        user: String,
        pass: String,
        on: Boolean,
        online: () -> Boolean = { true },
        budget: LoginNet.Budget = LoginNet.Budget(),
        check: (Source.Xtream) -> Answer,
    ): Result {
        require(cands.isNotEmpty())
        var tries = 0
        // Holds every address attempted, http retries included, so a later candidate equal to an
        // earlier retry is skipped.
        val tried = LinkedHashSet<String>()
        var last: Result? = null

        // Both limits are checked before each attempt after the first, including the http retry,
        // so a budget already spent still gives the first candidate's answer.
        fun more() = tries < MAX && budget.left > 0

        fun attempt(
            base: String,
            fix: String,
        ): Result {
            tries++
            tried += base
            val src = Source.Xtream(base, user, pass)
            val a = check(src)
            // online() is only called after a failed login. With on false, classification is just
            // OK or OTHER.
            val w = if (on) why(a, base, if (a.login.ok) true else online()) else if (a.login.ok) Why.OK else Why.OTHER
            return Result(
                src = src,
                login = a.login,
                why = w,
                tries = tries,
                fix = fix,
                refusedWords = a.refusedWords,
            )
                .also { last = it }
        }
        // With on false there is exactly one attempt, with no limit check and no http retry.
        if (!on) return attempt(cands.first(), "none")

        for ((i, c) in cands.withIndex()) {
            if (i > 0 && !more()) break
            if (c in tried) continue
            // The first candidate is labelled "none" and later ones "clean"; an http retry is
            // labelled "http".
            var r = attempt(c, if (i == 0) "none" else "clean")
            if (r.why == Why.NO_HTTPS && more()) {
                val s = httpOf(c)
                // The retry is skipped when the address is not https or its http form was already
                // tried.
                if (s != null && s !in tried) r = attempt(s, "http")
            }
            if (r.ok) return r
            // Only UNREACHABLE and NO_HTTPS move on to the next candidate; REFUSED or BUSY on the
            // first candidate ends the run at once.
            if (r.why != Why.UNREACHABLE && r.why != Why.NO_HTTPS) return r
        }
        // Returns the latest attempt once the candidates or limits run out.
        return last!!
    }

    /**
     * When the portal message says it can't be reached and the device is online, checks whether
     * the host resolves; an unknown host turns the message into [PORTAL_UNREACHABLE].
     */
    fun portalWords(
        msg: String,
        base: String,
        online: Boolean,
        resolve: (String) -> Unit = { InetAddress.getAllByName(it) },
    ): String {
        // The prefix match is exact and case-sensitive; any other message passes through
        // unchanged.
        if (!msg.startsWith("The portal can't be reached") || !online) return msg
        val host = runCatching { URL(base).host }.getOrNull()
        if (host.isNullOrEmpty()) return msg
        return try {
            // The default resolver does a DNS lookup and discards the addresses; only whether it
            // throws matters.
            resolve(host)
            msg
        } catch (e: UnknownHostException) {
            PORTAL_UNREACHABLE
        } catch (e: Exception) {
            // Failures other than an unknown host keep the original message.
            msg
        }
    }

    /** An Xtream source when the playlist link is an Xtream one, otherwise a plain M3U source. */
    fun playlistBox(l: String): Source = Xtream.fromM3uLink(l) ?: Source.M3u(l)

    /** Fields for the login event. */
    fun eventFields(
        r: Result,
        pasted: Boolean,
    ) = mapOf("a" to if (r.ok) "ok" else "fail", "fix" to r.fix, "why" to r.why.word, "tries" to r.tries, "paste" to if (pasted) 1 else 0)
}
