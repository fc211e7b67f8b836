/*
 * Opens a TCP connection to the OBD2 adapter at the configured host and port, and hands its
 * streams to the StreamObdTransport base through inputOrNull and outputOrNull. open must succeed
 * before either stream is non-null, and close sets both back to null.
 */
package os.vehicle.bridge.obd

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import os.vehicle.bridge.BridgeConfig
import os.vehicle.bridge.BridgeException

/**
 * Adaptador WiFi OBD2 por TCP.
 */
class WifiTransport(private val config: BridgeConfig) : StreamObdTransport() {

    override val name: String = "wifi"

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override suspend fun open() = withContext(Dispatchers.IO) {
        val sock = Socket()
        try {
            // Turns off Nagle batching so short adapter commands are sent right away.
            sock.tcpNoDelay = true
            sock.connect(InetSocketAddress(config.wifiHost, config.wifiPort), CONNECT_TIMEOUT_MS)
        } catch (e: IOException) {
            // Closes the unconnected socket before rethrowing, and ignores errors from that close,
            // so the caller sees the NO_ADAPTER BridgeException.
            runCatching { sock.close() }
            throw BridgeException(
                BridgeException.NO_ADAPTER,
                "No se pudo conectar al adaptador WiFi ${config.wifiHost}:${config.wifiPort}: ${e.message}",
            )
        }
        // The fields are assigned only after connect succeeds, so a failed open leaves them
        // unchanged.
        socket = sock
        input = sock.getInputStream()
        output = sock.getOutputStream()
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        // Errors from close are ignored and the fields are always cleared, so inputOrNull and
        // outputOrNull return null afterwards.
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    override fun inputOrNull(): InputStream? = input
    override fun outputOrNull(): OutputStream? = output

    private companion object {
        // Timeout de conexión TCP, en milisegundos.
        const val CONNECT_TIMEOUT_MS = 5000
    }
}
