package os.vehicle.bridge

import android.content.Intent
import elm327.BridgeHost
import elm327.Elm327StandIn
import java.io.File
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.android.controller.ServiceController

/** A client of the bridge's WebSocket, as a tool in another process is: replies by id, events in order. */
class BridgeClient(headers: Map<String, String> = emptyMap()) :
    WebSocketClient(URI("ws://127.0.0.1:8722"), headers), AutoCloseable {

    private val replies = LinkedBlockingQueue<JSONObject>()
    val events = LinkedBlockingQueue<JSONObject>()
    private var nextId = 1

    init {
        check(connectBlocking(5, TimeUnit.SECONDS)) { "the bridge does not answer" }
    }

    fun call(method: String, params: JSONObject? = null): JSONObject {
        val id = nextId++
        send(JSONObject().put("id", id).put("method", method).putOpt("params", params).toString())
        return reply().also { assertEquals(id, it.getInt("id")) }
    }

    fun reply(): JSONObject = checkNotNull(replies.poll(10, TimeUnit.SECONDS)) { "no reply" }

    fun result(method: String, params: JSONObject? = null): Any = call(method, params).get("result")

    fun errorCode(method: String, params: JSONObject? = null): Int =
        call(method, params).getJSONObject("error").getInt("code")

    /** The data of the next event named [name]; other events before it are passed over. */
    fun event(name: String): JSONObject {
        while (true) {
            val event = checkNotNull(events.poll(10, TimeUnit.SECONDS)) { "no $name event" }
            if (event.getString("event") == name) return event.getJSONObject("data")
        }
    }

    override fun onMessage(message: String) {
        val json = JSONObject(message)
        if (json.has("event")) events.put(json) else replies.put(json)
    }

    override fun onOpen(handshake: ServerHandshake) {}
    override fun onClose(code: Int, reason: String, remote: Boolean) {}
    override fun onError(ex: Exception) {}
}

fun params(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

/** The ELM327 stand-in with the sample vehicle. */
fun standIn() = Elm327StandIn(File("stubs/elm327/vehicle.properties"))

/** Starts the bridge from the START broadcast with these extras, as the start command does. */
fun startWith(vararg extras: Pair<String, Any>): ServiceController<VehicleBridgeService> {
    val intent = Intent(BootReceiver.ACTION_START)
    for ((key, value) in extras) if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, "$value")
    return BridgeHost.startBridge(intent)
}
