/*
 * Sends commands to an import server as HTTP POST requests, optionally streaming a file as the
 * request body, and reports whether the server accepted them. Control passes from post through
 * buildRequest, which builds the URL, opens the connection and writes any body, to
 * processResponse, which reads the reply, logs its message and disconnects. The server host comes
 * from configuration. A request that cannot be built, or a reply without a true "success" flag,
 * yields false.
 */
package garmetia.importer.util

import com.fasterxml.jackson.databind.JsonNode

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

import garmetia.importer.commands.Command

import sirius.kernel.commons.Json
import sirius.kernel.commons.Streams
import sirius.kernel.commons.Strings
import sirius.kernel.di.std.ConfigValue
import sirius.kernel.di.std.Register
import sirius.kernel.health.Exceptions
import sirius.kernel.health.Log

@Register(classes = [RESTHelper::class])
class RESTHelper {
    @ConfigValue("server.host")
    private lateinit var host: String

    fun post(command: Command, file: File): Boolean {
        val encodedName = Strings.urlEncode(file.name)
        // The URL-encoded file name is passed to the command, which folds it into the query
        // string.
        val parameters = command.getParameters("filename=${encodedName}")
        // An empty action makes the URL end in "/import/<service>/".
        return post(parameters = parameters, service = command.getService(), action = "", path = file.absolutePath)
    }

    // A path is only needed if body is required, for commands without body this should be null
    internal fun post(parameters: String, service: String, action: String, path: String? = null): Boolean {
        // A null connection means the failure was already logged or handled, so no response is
        // read.
        val conn = buildRequest(parameters, service, action, path) ?: return false
        return processResponse(conn)
    }

    /**
     * Build up the connection using the provided arguments
     *
     * @param parameters Parameters defining the action of the command sent to the server
     * @param service Service/API to send the request to
     * @param action Action to perform
     * @param path Path of the file which will be written to the request body
     *
     * @return The prepared connection, or null if it could not be built
     */
    private fun buildRequest(
        parameters: String,
        service: String,
        action: String,
        path: String?,
    ): HttpURLConnection? {
        try {
            var uri = String.format(URI_PATTERN, host, service, action)
            if (parameters.isNotEmpty()) {
                uri += "?$parameters"
            }

            val url = URI(uri).toURL()

            // Only the blurred form of the URL reaches the log.
            LOG.INFO("Building connection to " + blurPassword(url))

            val conn = url.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.useCaches = false
            conn.allowUserInteraction = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/octet-stream")

            // Without a path, no output stream is opened, and the request is sent when
            // processResponse asks for the response code.
            if (path.isNullOrEmpty()) {
                return conn
            }

            conn.doOutput = true

            val postFile = getFileFromPath(path)

            if (postFile == null) {
                LOG.SEVERE("Tried to build file rest connection but there was no valid file provided.")
                return null
            }

            // Fixed-length streaming sends the body without buffering it in memory. The declared
            // size must match the bytes copied below.
            val size = postFile.length()
            conn.setRequestProperty("Content-Length", size.toString())
            conn.setFixedLengthStreamingMode(size)
            LOG.INFO("Sending file of size: ${size}.")
            // The body is fully written here, before processResponse reads anything.
            conn.outputStream.use { os -> FileInputStream(postFile).use { Streams.transfer(it, os) } }
            return conn
        } catch (ex: IOException) {
            Exceptions.handle(ex)
            return null
        }
    }

    private fun blurPassword(url: URL): String {
        val matcher = PASSWORD_PATTERN.matcher(url.toString())
        // For example, "?user=x&password=secret&b=1" becomes "?user=x&password=********&b=1". $2
        // restores the "&" or the end of the string that followed the value.
        return matcher.replaceAll("password=********$2")
    }

    /**
     * A missing, directory, empty or unreadable file yields null, each case with its own log line.
     */
    private fun getFileFromPath(path: String): File? {
        val postFile = File(path)
        if (!postFile.exists()) {
            LOG.INFO("Provided file does not exist.")
            return null
        } else if (postFile.isDirectory) {
            LOG.INFO("Provided path points to a directory.")
            return null
        } else if (postFile.length() <= 0) {
            LOG.INFO("Provided file is of size zero.")
            return null
        } else if (!postFile.canRead()) {
            LOG.INFO("Provided file is not readable.")
            return null
        }

        return postFile
    }

    private fun processResponse(conn: HttpURLConnection): Boolean {
        try {
            // A non-200 status is only logged, and the body is still read, so a JSON reply with
            // "success" true still returns true.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                LOG.SEVERE("Failed! HTTP error code: " + conn.responseCode + " " + conn.responseMessage)
            }

            // An error status with an empty body has no error stream; that reads as an empty body.
            val response = String(fetchInputStream(conn)?.use { it.readAllBytes() } ?: ByteArray(0), StandardCharsets.UTF_8)

            val server = conn.getHeaderField("Server")
            LOG.INFO("Server: $server")
            // An empty body skips parsing and falls through to false.
            if (response.isNotEmpty()) {
                val node = Json.parseObject(response)
                val message = node["message"].asText()
                // A missing "success" counts as failure. "warn" only picks the log level of a
                // successful reply.
                if (Json.tryGet(node, "success").map(JsonNode::asBoolean).orElse(false)) {
                    if (Json.tryGet(node, "warn").map(JsonNode::asBoolean).orElse(false)) {
                        LOG.WARN("WARN: $message")
                    } else {
                        LOG.INFO("OK: $message")
                    }
                    return true
                } else {
                    LOG.WARN("ERROR: $message")
                }
            }
        } catch (ex: IOException) {
            Exceptions.handle(ex)
        } finally {
            // Runs on every path, including the early return above.
            conn.disconnect()
        }
        return false
    }

    /**
     * For error statuses, reading inputStream throws IOException, so errorStream is used instead.
     * It may be null when there is no body.
     */
    private fun fetchInputStream(conn: HttpURLConnection): InputStream? = try {
        conn.inputStream
    } catch (ignored: IOException) {
        conn.errorStream
    }

    companion object {
        private val LOG: Log = Log.get("rest")
        private const val URI_PATTERN = "%s/import/%s/%s"
        /**
         * Group 1 matches the password value up to the next "&" or the end of the string. Group 2
         * captures that delimiter.
         */
        private val PASSWORD_PATTERN = Pattern.compile("password=([^&]*)(&|\$)")
    }
}
