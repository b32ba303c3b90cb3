/*
 * Downloads one image URL, taken from the shared download stack in HttpJScript, into a folder
 * named by the app_name_store string under the public Pictures directory. It then asks the media
 * scanner to index the file and shows a completion or failure dialog. HttpJScript.startDownload
 * pushes a URL and starts this task, and each run pops at most one URL. The context is held
 * weakly, and both dialog paths cast it to Activity.
 */
package com.mivirio.mystampbox.client

import android.app.Activity
import android.content.Context
import android.media.MediaScannerConnection
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import com.mivirio.mystampbox.R
import com.mivirio.mystampbox.activity.MainActivity
import com.mivirio.mystampbox.util.DebugLog
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

class DownloadImageAsync(private val weakContext: WeakReference<Context>) : AsyncTask<Void?, String?, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            // An empty stack counts as success, so a run with nothing queued does nothing.
            if (HttpJScript.downloadStack.size() == 0) {
                return true
            }
            val imgUrl = HttpJScript.downloadStack.pop()
            Log.d(TAG, "Downloading:  $imgUrl")
            val url = URL(imgUrl)
            val filename = getFilenameFromURL(url)
            val conn =
                url.openConnection() as HttpURLConnection
            conn.allowUserInteraction = false
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            conn.connect()
            // Any status other than 200 is thrown as IOException, so it reaches the same failure
            // dialog as network errors.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException()
            }
            val inputStream = conn.inputStream
            val appName = weakContext.get()!!.getString(R.string.app_name_store)
            val directory =
                "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)}/$appName"

            makeDirectory(directory)
            val file = File(directory, filename)
            // Rejects names that resolve outside the target folder after canonicalisation; for
            // example, a last segment of ".." would resolve above the folder and fail this check.
            if (file.canonicalFile.parentFile != File(directory).canonicalFile) {
                throw IOException("Invalid file name: $filename")
            }

            val outputStream = FileOutputStream(file)
            val stream = DataInputStream(inputStream)
            val output = DataOutputStream(BufferedOutputStream(outputStream))
            // The finally block closes both streams even when the copy fails partway.
            try {
                val buffer = ByteArray(4096)
                var length = 0
                // read returns -1 at end of stream, and each chunk of up to 4096 bytes is written
                // as received.
                while ((stream.read(buffer).also { length = it }) != -1) {
                    output.write(buffer, 0, length)
                }
            } finally {
                // Close everything
                stream.close()
                output.close()
            }

            // The scanned path is built the same way as the saved file; the callback only logs.
            MediaScannerConnection.scanFile(
                weakContext.get(),
                arrayOf("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)}/$appName/$filename"),
                null
            ) { path, uri ->
                Log.d("DownloadImage", "Scanned $path:")
                Log.d("DownloadImage", "-> uri= $uri")
            }
            DebugLog.e(TAG, "FINISH--------------")
            val message = "スタンプは「$appName」フォルダに保存されています。"
            MainActivity.showDialog(
                "ダウンロード完了しました",
                message,
                weakContext.get() as Activity
            )
        } catch (e: IOException) {
            DebugLog.e(TAG, e.toString())
            MainActivity.showDialog(
                "ダウンロードが失敗しました。",
                "",
                weakContext.get() as Activity
            )
            return false
        }
        return true
    }

    /**
     * Takes the last non-empty segment after '/' in the URL's path-plus-query, then cuts it at the
     * first '?'. For example, "/img/a.png?x=1" splits to "", "img", "a.png?x=1" and yields
     * "a.png", while "/img/dir/" yields "dir".
     */
    private fun getFilenameFromURL(url: URL): String {
        var filename = url.file
        filename = filename.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[filename.split("/".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray().size - 1]
        if (filename.indexOf("?") > -1) {
            filename =
                filename.substring(0, filename.indexOf("?"))
        }
        return filename
    }

    /**
     * Creates the folder and any missing parents, and returns true if it already exists.
     */
    private fun makeDirectory(strDirPath: String?): Boolean {
        val newPath = File(strDirPath)
        return if (!newPath.exists()) {
            newPath.mkdirs()
        } else true
    }

    companion object {
        val TAG: String = DownloadImageAsync::class.java.name
    }
}
