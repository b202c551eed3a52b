package app.pelnorel.tv

import app.pelnorel.tv.start.DartScript
import org.json.JSONObject
import org.junit.After
import java.util.Collections

/** What the player tests share: MainActivity under the start's Dart side, what reached Dart, a loopback server. */
abstract class PlayerTest {
    protected val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    protected val script by lazy { DartScript { lines.add(it) } }
    protected val server = TestServer()
    protected val m = "app.pelnorel.tv/media3"
    protected val ev = "$m/events"

    @After
    fun closeServer() = server.close()

    protected fun run(steps: String) = script.run(steps.trimIndent())

    /** The Media3 bridge's events of [type], in arrival order. */
    protected fun events(type: String) = lines.filter { it.startsWith("event $ev ") }
        .map { JSONObject(it.substringAfter("$ev ")) }.filter { it.getString("type") == type }
}
