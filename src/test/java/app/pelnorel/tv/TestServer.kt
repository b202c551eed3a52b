/*
 * Serves canned responses over HTTP/1.1 on a free loopback port for the player tests. One daemon
 * thread accepts connections and hands each to its own daemon thread, which reads one request,
 * records it, looks up routes by path without query, answers and closes the socket; a path with no
 * route gets a 404. A Response's cut and stallMs let a route send a truncated body or hold the
 * connection open.
 */
package app.pelnorel.tv

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** A loopback HTTP server for the tests: each path answers with its route's response. */
class TestServer : Closeable {
    /** [cut] >= 0 sends only that many body bytes and closes; [stallMs] waits that long after them. */
    class Response(
        val status: Int = 200,
        val body: ByteArray = ByteArray(0),
        val headers: Map<String, String> = emptyMap(),
        val cut: Int = -1,
        val stallMs: Long = 0,
    ) {
        constructor(text: String, type: String = "application/vnd.apple.mpegurl") :
            this(200, text.toByteArray(), mapOf("Content-Type" to type))
    }

    class Request(val path: String, val headers: Map<String, String>)

    /**
     * Thread-safe collections, as connection threads add requests and call routes while the test
     * thread reads and edits them.
     */
    val requests = CopyOnWriteArrayList<Request>()
    val routes = ConcurrentHashMap<String, (Request) -> Response>()
    /**
     * Port 0 lets the system choose a free port, which base then reports.
     */
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${socket.localPort}"

    init {
        thread(isDaemon = true, name = "TestServer") {
            while (!socket.isClosed) {
                // close() makes accept throw, which ends the loop.
                val s = runCatching { socket.accept() }.getOrNull() ?: break
                // Errors while serving are swallowed and the socket is closed either way.
                thread(isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
    }

    private fun serve(s: Socket) {
        // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
        val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        // The second token of the request line is the target; a connection closed before sending a
        // line gets no reply.
        val path = input.readLine()?.split(' ')?.getOrNull(1) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = input.readLine() ?: break
            if (line.isEmpty()) break
            // Names are lowercased, so tests look up range or user-agent; a repeated header keeps
            // its last value.
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        val request = Request(path.substringBefore('?'), headers)
        requests.add(request)
        val r = routes[request.path]?.invoke(request) ?: Response(404, "not found".toByteArray())
        val head = StringBuilder("HTTP/1.1 ${r.status} X\r\nConnection: close\r\n")
        // The declared length is the whole body even when cut is set, so with a cut of 30000 from
        // 100000 bytes the client sees a short read.
        if (r.headers.keys.none { it.equals("Content-Length", true) }) head.append("Content-Length: ${r.body.size}\r\n")
        r.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        val out = s.getOutputStream()
        out.write(head.append("\r\n").toString().toByteArray())
        // minOf keeps a cut larger than the body from reading past it.
        out.write(r.body, 0, if (r.cut >= 0) minOf(r.cut, r.body.size) else r.body.size)
        out.flush()
        // The stall comes after the bytes are flushed and before the socket is closed.
        if (r.stallMs > 0) Thread.sleep(r.stallMs)
    }

    /**
     * Stops accepting only; connections already being served run on.
     */
    override fun close() = socket.close()

    companion object {
        /** A media playlist of [count] segments of [seconds] each, from [sequence]; VOD when [end]. */
        fun playlist(count: Int, seconds: Int = 2, sequence: Int = 0, end: Boolean = true): String = buildString {
            append("#EXTM3U\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
            repeat(count) { append("#EXTINF:$seconds.0,\nseg${sequence + it}.ts\n") }
            if (end) append("#EXT-X-ENDLIST\n")
        }
    }
}
