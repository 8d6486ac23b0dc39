/*
 * Tests drive MainActivity's updater and secure channels under Robolectric the way the Dart side
 * would. DartSide sets up the activity, looks up the handlers that the activity registered on the
 * engine's messenger, and calls them with itself as the reply target, so every reply becomes an
 * entry in a list. A progress stream is read only after downloadAndUpdate has been called.
 * MainActivityTest serves a 50,000-byte file from a local HTTP server and checks the progress
 * events, the saved file, the started installer intent and the FLAG_SECURE toggling.
 */
package pl.elrodex.lottodev.lotto

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val UPDATER = "lotto.app.updater/methods"
const val SECURE = "lotto.app.secure/methods"

/** The app's Dart side: calls MainActivity's channels and keeps the replies. */
class DartSide : MethodChannel.Result, EventChannel.EventSink {
    val activity: MainActivity = buildActivity(MainActivity::class.java).setup().get()
    /**
     * Infix `and` binds tighter than `!=`, so this tests only the FLAG_SECURE bit.
     */
    val secure get() = activity.window.attributes.flags and FLAG_SECURE != 0
    private val replies = mutableListOf<Any?>()

    fun call(channel: String, method: String, arguments: Map<String, Any?> = mapOf()): List<Any?> {
        // Clearing first makes each call return only its own replies, and only those sent before
        // onMethodCall returns.
        replies.clear()
        (handler(channel) as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), this)
        return replies.toList()
    }

    fun update(url: String?, fileName: String?) = call(UPDATER, "downloadAndUpdate", mapOf("url" to url, "fileName" to fileName))

    fun listenToProgressUntilItEnds(): List<Any?> {
        replies.clear()
        (handler("lotto.app.updater/progress") as EventChannel.StreamHandler).onListen(null, this)
        // A String reply (an error, endOfStream or notImplemented) ends the wait, but a progress
        // number does not; the wait gives up after 20 seconds.
        val until = System.currentTimeMillis() + 20_000
        while (replies.none { it is String } && System.currentTimeMillis() < until) {
            // Idling the main looper runs events posted to it; the sleep gives background work
            // time to move on.
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        return replies.toList()
    }

    private fun handler(channel: String) = activity.flutterEngine.dartExecutor.binaryMessenger.handlers[channel]
    override fun success(result: Any?) { replies += result }
    /**
     * Non-success replies are stored as strings, which the tests match by prefix.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "error $errorCode" }
    override fun notImplemented() { replies += "notImplemented" }
    override fun endOfStream() { replies += "endOfStream" }
}

/** The README's start: MainActivity called as the Dart side calls it. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val dart = DartSide()
        // Unset properties come through as null arguments.
        println("downloadAndUpdate: " + dart.update(System.getProperty("url"), System.getProperty("fileName")))
        println("progress: " + dart.listenToProgressUntilItEnds())
        shadowOf(dart.activity).nextStartedActivity?.let { println("started: ${it.action} ${it.data}") }
        for (method in listOf("securePage", "removeSecureFromPage")) {
            println("$method: ${dart.call(SECURE, method)}, FLAG_SECURE set: ${dart.secure}")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * toByte wraps, so the bytes repeat 0 to 255 (for example, index 300 gives 44).
     */
    private val apk = ByteArray(50_000) { it.toByte() }
    /**
     * Port 0 lets the OS choose a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { body -> body.write(apk) } }
        start()
    }
    private val dart = DartSide()
    private val saved = File(dart.activity.getExternalFilesDir("Download"), "app.apk")

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadAndUpdateSavesFileStreamsProgressAndOpensInstaller() {
        // listOf(null) means exactly one success(null) reply.
        assertEquals(listOf(null), dart.update("http://127.0.0.1:${server.address.port}/app.apk", "app.apk"))
        val events = dart.listenToProgressUntilItEnds()
        // Every event before the last must be a Double; any other type makes the cast fail.
        val progress = events.dropLast(1).map { it as Double }
        // Progress must never decrease.
        assertEquals(progress.sorted(), progress)
        assertEquals(listOf(1.0, "endOfStream"), events.takeLast(2))
        assertArrayEquals(apk, saved.readBytes())
        val intent = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://pl.lotto.lotto.provider/download/app.apk", "${intent.data}")
    }

    @Test
    fun downloadAndUpdateFailuresReplyOrSendErrorAndLeaveNoFile() {
        // A URL that cannot be parsed gets an error on the method call itself, not on the stream.
        assertTrue("${dart.update("x", null)}".startsWith("[error"))
        assertEquals(listOf("notImplemented"), dart.call(UPDATER, "download"))
        // A file that already exists shows that a failure removes it, rather than just not
        // creating it.
        saved.writeText("older")
        // A path the server does not serve, then a port this test starts no server on.
        for (url in listOf("http://127.0.0.1:${server.address.port}/missing.apk", "http://127.0.0.1:1/app.apk")) {
            dart.update(url, "app.apk")
            assertTrue("${dart.listenToProgressUntilItEnds()}".startsWith("[error"))
            assertFalse(saved.exists())
        }
    }

    @Test
    fun securePageSetsAndRemoveSecureFromPageClearsFlagSecure() {
        assertEquals(listOf(null), dart.call(SECURE, "securePage"))
        assertTrue(dart.secure)
        assertEquals(listOf(null), dart.call(SECURE, "removeSecureFromPage"))
        assertFalse(dart.secure)
        // Any other method name gets notImplemented.
        assertEquals(listOf("notImplemented"), dart.call(SECURE, "secure"))
    }
}
