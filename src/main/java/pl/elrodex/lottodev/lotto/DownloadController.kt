/*
 * Downloads a file from a URL into the app's external Downloads directory and reports progress to
 * Flutter as fractions through an EventChannel sink. Once progress reaches 1.0 it opens a view
 * intent so the user can install the package. onListen and onCancel set and clear the sink. The
 * download loop runs on an IO coroutine and posts every sink call to the main thread, waiting for
 * each post before reading more. Any exception deletes the partial file and sends an error event.
 */
package pl.elrodex.lottodev.lotto

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.content.FileProvider

import io.flutter.plugin.common.EventChannel

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DownloadController(val context: Context, val url: String, fileName: String) : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    /**
     * Resolved once at construction, so every download from this instance writes to the same path.
     */
    private val fileDestination = "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$fileName"

    fun startDownloadFile() = GlobalScope.launch(Dispatchers.IO) {
        val url = URL(url)
        var targetFile: File? = null

        try {
            val connection = url.openConnection()
            connection.connect()

            val length = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connection.contentLengthLong
            else connection.contentLength.toLong()

            // Assigned inside the try so the catch block can delete whatever was partly written.
            targetFile = File(fileDestination)

            // Delete if the file exists
            if (targetFile.exists()) targetFile.delete()

            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    // Start downloading file
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var current = 0L
                    var bytes = input.read(buffer)

                    while (bytes >= 0) {
                        output.write(buffer, 0, bytes)
                        current += bytes

                        // Cumulative fraction of the reported length; for example, 524288 bytes
                        // read of 2097152 gives 0.25.
                        val progress = current.toDouble() / length
                        // Flutter sink calls are made on the main thread; join makes the loop wait
                        // until each event is delivered, so events keep their order.
                        GlobalScope.launch(Dispatchers.Main) {
                            eventSink?.success(progress)

                            // Only the chunk whose total reaches the reported length ends the
                            // stream and opens the installer.
                            if (progress >= 1.0) {
                                // When progress reach 100%, close stream and show install option
                                eventSink?.endOfStream()
                                showInstallOption()
                            }
                        }.join()

                        bytes = input.read(buffer)
                    }
                }
            }
        } catch (e: Exception) {
            targetFile?.let {
                if (it.exists()) it.delete()
            }
            // The error is posted on the main thread, like the progress events.
            GlobalScope.launch(Dispatchers.Main) {
                eventSink?.error(e.toString(), null, null)
            }
        }
    }

    private fun showInstallOption() {
        val intent = Intent(Intent.ACTION_VIEW)

        // Set flag and data for API 24 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val apkUri = FileProvider.getUriForFile(
                    context,
                    "pl.lotto.lotto.provider",
                    File(fileDestination)
            )

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            intent.data = apkUri
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.setDataAndType(Uri.parse("$FILE_BASE_PATH$fileDestination"), APK_MIME_TYPE)
        }

        context.startActivity(intent)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Set when the Dart side starts listening; until then, progress sent through ?. is
        // dropped.
        this.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        // Cleared on cancel; the download keeps running but its events are no longer delivered.
        this.eventSink = null
    }

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val FILE_BASE_PATH = "file://"
        private const val PROVIDER_PATH = ".provider"
    }
}
