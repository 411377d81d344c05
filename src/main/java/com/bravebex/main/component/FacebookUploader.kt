/*
 * Uploads a local video file to a Graph API video endpoint in three phases. initUpload sends the
 * file size and stores the session id, video id and first byte window the server returns.
 * transferChunk posts the bytes in that window as multipart form data and stores the next window
 * from the reply, and finishUpload closes the session and returns the video id. The ids and
 * offsets are shared state, so calls must go in that order, with transferChunk repeated while
 * hasPendingBytes is true. Every JSON reply passes checkError before any field is read.
 */
package com.bravebex.main.component

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal class FacebookUploader(token: String, private val videoFile: File) {

    /**
     * The token is put in place of %s as given, without URL encoding.
     */
    private val uploadUrl: URL = URL(String.format(getGraphUrl(), token))

    /**
     * Both ids stay 0 until initUpload succeeds; the later phases send sessionId as it stands.
     */
    private var sessionId: Long = 0
    private var videoId: Long = 0

    /**
     * The server's window covers bytes startOffset up to endOffset - 1. The start values 0 and -1
     * differ, so hasPendingBytes is true before initUpload runs.
     */
    private var startOffset: Int = 0
    private var endOffset: Int = -1

    fun initUpload() {
        val data = HashMap<String, String>()
        data.put(getPhaseKeyValue(), getPhaseStartValue())
        data.put(getFileSizeKeyValue(), videoFile.length().toString())

        // The start request has only two form fields and needs no extra headers.
        val result: String = postRequest(uploadUrl, data, null)

        val responseJsonObject = JSONObject(result)
        // Checking for an error first turns a server error into a RuntimeException with its
        // message, not a JSONException from a missing key.
        checkError(responseJsonObject)

        sessionId = responseJsonObject.getLong(getSessionIdKeyValue())
        videoId = responseJsonObject.getLong(getVideoIdKeyValue())
        startOffset =responseJsonObject.getInt(getStartOffsetKeyValue())
        endOffset = responseJsonObject.getInt(getEndOffsetKeyValue())
    }

    /**
     * Returns the number of bytes sent in this call, or 0 when the window is already closed.
     */
    fun transferChunk(): Int {
        if (!hasPendingBytes()) {
            return 0
        }

        val data = HashMap<String, String>()
        data.put(getPhaseKeyValue(), getPhaseTransferValue())
        data.put(getSessionIdKeyValue(), sessionId.toString())
        data.put(getStartOffsetKeyValue(), startOffset.toString())

        FileInputStream(videoFile).use {
            val response = uploadChunk(uploadUrl, data, videoFile, startOffset, endOffset)
            val responseJsonObject = JSONObject(response)
            checkError(responseJsonObject)

            // This is computed before the offsets are replaced, so the size belongs to the chunk
            // just sent. Example: a window of 0..1048576 returns 1048576, even if the reply moves
            // the window to 1048576..2097152.
            val chunkSize = endOffset - startOffset
            startOffset = responseJsonObject.getInt(getStartOffsetKeyValue())
            endOffset = responseJsonObject.getInt(getEndOffsetKeyValue())

            return chunkSize
        }
    }

    fun finishUpload(): Long {
        val data = HashMap<String, String>()
        data.put(getPhaseKeyValue(), getPhaseFinishValue())
        data.put(getSessionIdKeyValue(), sessionId.toString())

        val result = postRequest(uploadUrl, data, null)

        val resultJsonObject = JSONObject(result)
        checkError(resultJsonObject)

        // A reply with no error field can still report failure through success = false, which is
        // also turned into an exception.
        if (!resultJsonObject.getBoolean(getSuccessKeyValue())) {
            throw RuntimeException("Facebook can't supply video")
        }

        return videoId
    }

    fun hasPendingBytes(): Boolean {
        // The server signals that no bytes remain by returning equal start and end offsets.
        return startOffset != endOffset
    }

    private fun checkError(json: JSONObject) {
        if (json.has("error")) {
            val errorJson = json.getJSONObject("error")
            val message = errorJson.getString("message")

            // error_user_msg is preferred over the general message when both are present.
            throw RuntimeException(if (errorJson.has("error_user_msg")) errorJson.getString("error_user_msg") else message)
        }
    }

    /**
     * Joins the entries as name=value pairs separated by '&', each URL-encoded as UTF-8. HashMap
     * gives no fixed order, so the pair order may vary, and an empty map gives an empty string.
     */
    private fun encodeParams(data: HashMap<String, String>): String {
        val builder = StringBuilder()
        var isFirstParam = true
        data.entries.forEach { entry ->
            val name = entry.key
            val value = entry.value

            if (isFirstParam) {
                isFirstParam = false
            } else {
                builder.append("&")
            }

            builder.append(URLEncoder.encode(name, "UTF-8"))
            builder.append("=")
            builder.append(URLEncoder.encode(value, "UTF-8"))
        }

        return builder.toString()
    }

    private fun postRequest(url: URL, data: HashMap<String, String>?, headers: HashMap<String, String>?): String {
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true

        headers?.entries?.forEach { entry -> connection.setRequestProperty(entry.key, entry.value) }

        val outputStream = connection.outputStream
        if (data != null) {
            BufferedWriter(OutputStreamWriter(outputStream, "UTF-8")).use { writer ->
                writer.write(encodeParams(data))
                writer.flush()
            }
        }

        // Reading responseCode completes the request. Non-2xx replies are read from errorStream so
        // their JSON error body still reaches checkError.
        val responseCode = connection.responseCode
        val inputStream = if (responseCode in 200..299) connection.inputStream else connection.errorStream

        try {
            BufferedInputStream(inputStream).use { reader ->
                return readStreamText(reader)
            }
        } finally {
            // Runs after the body is read, whether reading returns or throws.
            connection.disconnect()
        }
    }

    /**
     * Builds the multipart body by hand. First comes one binary part named video_file_chunk with
     * the window's bytes, then one text part for each data entry, then the closing delimiter.
     */
    private fun uploadChunk(url: URL,
                            data: HashMap<String, String>,
                            videoFile: File,
                            startOffset: Int,
                            endOffset: Int): String {
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Connection", "Keep-Alive")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=${getMaskValue()}")

        DataOutputStream(connection.outputStream).use { stream ->
            stream.writeBytes("${getBoundaryPrefixValue()}${getMaskValue()}${getLineEndValue()}")
            stream.writeBytes("Content-Disposition: form-data; name=\"video_file_chunk\"; filename=\"${videoFile.name}\"${getLineEndValue()}")
            stream.writeBytes("Content-Transfer-Encoding: binary${getLineEndValue()}")
            stream.writeBytes(getLineEndValue())

            FileInputStream(videoFile).use {
                val buffer = ByteArray(1024 * 1024)
                var bytesRead: Int
                var totalBytesRead = startOffset

                // Moves the file position to the first byte of the window before the reads start.
                it.skip(totalBytesRead.toLong())

                bytesRead = it.read(buffer)

                while (bytesRead != -1) {
                    // This read reaches or crosses endOffset, so only the bytes before it are
                    // written. Example: a window of 0..1500000 with this 1 MiB buffer writes
                    // 1048576 bytes from the first read, then 1500000 - 1048576 = 451424 bytes
                    // from the second.
                    if (totalBytesRead + bytesRead >= endOffset) {
                        stream.write(buffer, 0, endOffset - totalBytesRead)
                        break
                    }

                    stream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    bytesRead = it.read(buffer)
                }
            }

            // Ends the binary part so that the next boundary line starts on a line of its own.
            stream.writeBytes(getLineEndValue())

            // posting other values
            data.entries.forEach { entry ->
                val name = entry.key
                val value = entry.value

                stream.writeBytes("${getBoundaryPrefixValue()}${getMaskValue()}${getLineEndValue()}")
                stream.writeBytes("Content-Disposition: form-data; name=\"$name\"${getLineEndValue()}")
                stream.writeBytes(getLineEndValue())
                stream.writeBytes(value)
                stream.writeBytes(getLineEndValue())
            }

            // The closing delimiter is the boundary with "--" on both sides, which ends the
            // multipart body.
            stream.writeBytes("${getBoundaryPrefixValue()}${getMaskValue()}${getBoundaryPrefixValue()}${getLineEndValue()}")
            stream.flush()

            // As in postRequest, this sends the request and picks the stream that holds the reply
            // body.
            val responseCode = connection.responseCode

            val resultStream = if (responseCode in 200..299) connection.inputStream else connection.errorStream

            try {
                BufferedInputStream(resultStream).use { reader ->
                    return readStreamText(reader)
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        /**
         * The single %s is filled with the access token when uploadUrl is built.
         */
        private val graphUrlFormat = "https://graph-video.facebook.com/v2.8/me/videos?access_token=%s"

        fun getGraphUrl() = graphUrlFormat

        private val bufferSize: Int = 1024

        /**
         * Reads the whole stream as text, 1024 chars at a time, using the platform default
         * charset. An empty stream gives an empty string.
         */
        private fun readStreamText(stream: InputStream): String {
            val reader = BufferedReader(InputStreamReader(stream))
            val buffer = CharArray(getBufferSizeValue())
            var charsRead: Int = reader.read(buffer)

            val resultBuilder = StringBuilder()
            while (charsRead != -1) {
                resultBuilder.append(buffer, 0, charsRead)
                charsRead = reader.read(buffer)
            }

            return resultBuilder.toString()
        }

        private fun getBufferSizeValue() = bufferSize

        private val phaseKey: String = "upload_phase"
        fun getPhaseKeyValue(): String = phaseKey

        private val sessionIdKey: String = "upload_session_id"
        fun getSessionIdKeyValue(): String = sessionIdKey

        private val phaseStart: String = "start"
        fun getPhaseStartValue(): String = phaseStart

        private val phaseTransfer: String = "transfer"
        fun getPhaseTransferValue(): String = phaseTransfer

        private val phaseFinish: String = "finish"
        fun getPhaseFinishValue(): String = phaseFinish

        private val videoIdKey: String = "video_id"
        fun getVideoIdKeyValue(): String = videoIdKey

        private val startOffsetKey: String = "start_offset"
        fun getStartOffsetKeyValue(): String = startOffsetKey

        private val endOffsetKey: String = "end_offset"
        fun getEndOffsetKeyValue(): String = endOffsetKey

        private val successKey: String = "success"
        fun getSuccessKeyValue(): String = successKey

        private val fileSizeKey: String = "file_size"
        fun getFileSizeKeyValue(): String = fileSizeKey

        /**
         * Serves as the multipart boundary in the Content-Type header and in every delimiter line,
         * so the two must stay the same.
         */
        private val maskString = "*****"
        private fun getMaskValue(): String = maskString

        /**
         * Multipart delimiter and header lines must end in CRLF.
         */
        private val lineEnd = "\r\n"
        private fun getLineEndValue(): String = lineEnd

        private val boundaryPrefix = "--"
        private fun getBoundaryPrefixValue(): String = boundaryPrefix
    }
}
