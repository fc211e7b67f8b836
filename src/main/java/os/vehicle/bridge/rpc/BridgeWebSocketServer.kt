/*
 * Serves the bridge to local clients over a WebSocket bound to the loopback address. Opening a
 * connection registers a sink in the core, so native events are pushed to that connection as text
 * frames. Each incoming text frame is dispatched on the core's scope, and the response is sent
 * back on the same connection. Close and error both unregister the sink by the same
 * identity-derived id, so every callback must compute the id the same way.
 */
package os.vehicle.bridge.rpc

import android.util.Log
import java.net.InetSocketAddress
import kotlinx.coroutines.launch
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import os.vehicle.bridge.BridgeCore

/**
 * Servidor WebSocket local en `127.0.0.1:8722`.
 *
 * Cada conexión recibe un adaptador que entrega cada mensaje nativo como frame de
 * texto. Una conexión cerrada o con error retira su suscripción. Se rechaza el handshake que
 * trae `Origin`: lo envían los navegadores, no los clientes locales.
 */
class BridgeWebSocketServer(
    private val core: BridgeCore,
    port: Int = BRIDGE_WS_PORT,
) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    companion object {
        /** Puerto de escucha. */
        const val BRIDGE_WS_PORT = 8722
        private const val TAG = "VehicleBridge"
    }

    init {
        // Reuse lets a restarted server bind the port again while the old socket lingers; the
        // 30-second lost-connection timeout makes the library ping clients and drop silent ones.
        isReuseAddr = true
        connectionLostTimeout = 30
    }

    /**
     * The identity hash of the same connection object stays constant, so the sink and the
     * dispatcher see one stable id for the connection's lifetime.
     */
    private fun idOf(conn: WebSocket) = "ws-${System.identityHashCode(conn)}"

    override fun onStart() {
        Log.i(TAG, "Servidor WebSocket escuchando en 127.0.0.1:${port}")
    }

    override fun onWebsocketHandshakeReceivedAsServer(
        conn: WebSocket, draft: Draft, request: ClientHandshake,
    ): ServerHandshakeBuilder {
        // Throwing here aborts the handshake with a policy-violation close before onOpen runs, so
        // no sink is ever registered for the rejected client.
        if (request.hasFieldValue("Origin")) {
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "Origen no admitido: ${request.getFieldValue("Origin")}")
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // The isOpen check skips events that arrive after the socket closed but before onClose has
        // unregistered the sink.
        core.registerSink(idOf(conn)) { json -> if (conn.isOpen) conn.send(json) }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        core.unregisterSink(idOf(conn))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val id = idOf(conn)
        // Each message gets its own coroutine, so replies may reach the client in a different
        // order than the requests were sent.
        core.scope.launch {
            val response = core.dispatcher.dispatch(id, message)
            if (conn.isOpen) conn.send(response)
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        Log.w(TAG, "Error WebSocket: ${ex.message}")
        // The connection is null for server-wide errors, and then no sink is removed.
        if (conn != null) core.unregisterSink(idOf(conn))
    }
}
