/*
 * Registers Flutter plugins and two method channels for the Dart side. On the updater channel,
 * "downloadAndUpdate" builds a DownloadController and makes it the handler of the progress event
 * channel. It then starts the download and replies at once, so progress arrives only through the
 * event channel. On the secure channel, "securePage" sets FLAG_SECURE on the activity window and
 * "removeSecureFromPage" clears it. Unknown methods are answered with notImplemented.
 */
package pl.elrodex.lottodev.lotto

import android.view.WindowManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {
    private val METHOD_CHANNEL = "lotto.app.updater/methods"
    private val PROGRESS_CHANNEL = "lotto.app.updater/progress"
    private val METHOD_CHANNEL_SECURE = "lotto.app.secure/methods"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // One event channel is shared by all download calls; each call replaces its handler.
        val progressEventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, PROGRESS_CHANNEL)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "downloadAndUpdate" -> {
                    try {
                        // If either argument is missing, !! throws and the catch below reports it
                        // as an error result.
                        val url = call.argument<String>("url")!!
                        val fileName = call.argument<String>("fileName")!!
                        //Download the file
                        val updateController = DownloadController(window.context, url, fileName)
                        // Attached before starting, so a sink given by onListen goes to the
                        // controller that runs this download.
                        progressEventChannel.setStreamHandler(updateController)
                        updateController.startDownloadFile()

                        // Replies without waiting, since startDownloadFile only launches a
                        // coroutine.
                        result.success(null)
                    } catch (error: Exception) {
                        result.error(error.toString(), null, null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Security channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL_SECURE).setMethodCallHandler { call, result ->
            when (call.method) {
                "securePage" -> {
                    try {
                        // FLAG_SECURE stops screenshots and keeps the window content from showing
                        // on non-secure displays.
                        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                        result.success(null)
                    } catch (error: Exception) {
                        result.error(error.toString(), null, null)
                    }
                }
                "removeSecureFromPage" -> {
                    try {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        result.success(null)
                    } catch (error: Exception) {
                        result.error(error.toString(), null, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
