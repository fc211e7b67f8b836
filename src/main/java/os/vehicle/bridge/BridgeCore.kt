package os.vehicle.bridge

import android.content.Context
import android.util.Log

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import os.vehicle.bridge.elm.Elm327Client
import os.vehicle.bridge.obd.ObdTransport
import os.vehicle.bridge.obd.TransportFactory
import os.vehicle.bridge.rpc.BridgeDispatcher
import os.vehicle.bridge.telemetry.LocationTracker
import os.vehicle.bridge.telemetry.TelemetryLoop

/**
 * Núcleo puro del puente ELM327.
 *
 * GOBIERNA la conexión con el adaptador y es el dueño ÚNICO del
 * telemetry-loop. La sesión de telemetría es un RECURSO COMPARTIDO por
 * refcount: cada cliente suscribe; el loop corre mientras haya al menos
 * un suscriptor y se detiene cuando el último se va o se desconecta.
 *
 * Difusión por destinos (sinks): cada cliente registra un `sendText` con su id
 * de transporte (`registerSink`). `broadcastEvent` y `broadcastTelemetry`
 * emiten un evento a todos los sinks; en `broadcastTelemetry` solo los
 * SUSCRIPTORES de telemetría lo reciben.
 */
class BridgeCore(context: Context) {

    /** Alcance del core; lo cancela [shutdown]. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val config = BridgeConfig(context)
    val location = LocationTracker(context)
    private val appContext = context.applicationContext

    @Volatile var client: Elm327Client? = null
        private set

    @Volatile var transport: ObdTransport? = null
        private set

    /** Destinos de difusión: id de transporte RPC → entrega de texto. */
    private val sinks = ConcurrentHashMap<String, (String) -> Unit>()

    /** Ids de transporte suscritos a la telemetría. */
    private val subscribers: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    @Volatile var state: String = "disconnected"
        private set

    private val connMutex = Mutex()

    val telemetryLoop = TelemetryLoop(this)
    val dispatcher = BridgeDispatcher(this)

    // -- difusión y refcount de telemetría -------------------------------

    /** El cliente [id] entrega eventos salientes a través de [send]. */
    fun registerSink(id: String, send: (String) -> Unit) {
        sinks[id] = send
    }

    /** El cliente [id] se fue: deja de ser destino y de suscribir. */
    fun unregisterSink(id: String) {
        sinks.remove(id)
        // Without this, a departed client would keep the telemetry loop running.
        unsubscribe(id)
    }

    /** Suscribe [id] a la telemetría; arranca el loop si era el primero. */
    @Synchronized
    fun subscribe(id: String) {
        // The set holds each id once, so subscribing twice still needs only one unsubscribe.
        subscribers.add(id)
        telemetryLoop.start()
    }

    /** Desuscribe [id]; detiene el loop cuando no quedan suscriptores. */
    @Synchronized
    fun unsubscribe(id: String) {
        subscribers.remove(id)
        // The loop stops only when the set is empty. Removing an unknown id is harmless.
        if (subscribers.isEmpty()) telemetryLoop.stop()
    }

    fun hasSubscribers(): Boolean = subscribers.isNotEmpty()

    fun subscriberCount(): Int = subscribers.size

    /** Entrega `{event,data}` a todos los sinks (o solo suscriptores si [onlySubscribers]). */
    fun broadcastEvent(event: String, data: Any?, onlySubscribers: Boolean = false) {
        // JSONObject.put with a null value removes the key, so a null payload is sent as JSON null
        // to keep "data" present.
        val json = JSONObject().put("event", event).put("data", data ?: JSONObject.NULL).toString()
        for ((id, send) in sinks) {
            // Membership is checked per event, so a client that unsubscribes stops receiving
            // telemetry at once while still getting other events.
            if (onlySubscribers && id !in subscribers) continue
            // A failing sink is ignored so that the remaining clients still receive the event.
            runCatching { send(json) }
        }
    }

    /** Telemetría a los suscriptores. */
    fun broadcastTelemetry(telemetryJson: JSONObject) =
        broadcastEvent("telemetry", telemetryJson, onlySubscribers = true)

    private fun emitConnectionState(newState: String) {
        // State is updated before broadcasting, so a sink that reads state sees the new value.
        state = newState
        broadcastEvent("connection", JSONObject().put("state", newState))
    }

    // -- ciclo de vida de la conexión -------------------------------------

    /**
     * Conecta con el adaptador según la configuración.
     * @throws BridgeException error tipado si no se puede conectar
     */
    suspend fun connect(): JSONObject = connMutex.withLock {
        // An existing connection is returned as is, without reopening the transport.
        if (state == "connected" && client != null) {
            return@withLock JSONObject().put("state", "connected")
                .put("transport", transport?.name ?: JSONObject.NULL)
        }
        emitConnectionState("connecting")
        val t: ObdTransport = try {
            TransportFactory.create(appContext, config)
        } catch (e: Exception) {
            emitConnectionState("error")
            // A factory failure is rethrown unwrapped. Only failures from open or initialize are
            // turned into NO_ADAPTER.
            throw e
        }
        try {
            t.open()
            val c = Elm327Client(t)
            c.initialize()
            // Both fields are set only after initialize succeeds, so they never hold a
            // half-initialized client.
            transport = t
            client = c
            emitConnectionState("connected")
            Log.i(TAG, "Conectado al adaptador OBD por ${t.name}")
            JSONObject().put("state", "connected").put("transport", t.name)
        } catch (e: Exception) {
            // A close failure is ignored so the original connection error is what gets thrown.
            runCatching { t.close() }
            transport = null
            client = null
            emitConnectionState("error")
            Log.w(TAG, "Fallo al conectar: ${e.message}")
            throw if (e is BridgeException || e is CancellationException) e
            else BridgeException(BridgeException.NO_ADAPTER, "No se pudo conectar al adaptador: ${e.message}")
        }
    }

    /** Corta la conexión con limpieza completa. */
    suspend fun disconnect(): JSONObject = connMutex.withLock {
        // Telemetry stops even with subscribers left. Their ids are kept, and the next subscribe
        // starts the loop again.
        telemetryLoop.stop()
        runCatching { transport?.close() }
        transport = null
        client = null
        emitConnectionState("disconnected")
        JSONObject().put("state", "disconnected")
    }

    /** Cierre: corta limpio y cancela el alcance. */
    fun shutdown() {
        // Disconnect errors are ignored so the scope is always cancelled.
        runBlocking {
            runCatching { disconnect() }
        }
        scope.cancel()
    }

    private companion object {
        const val TAG = "VehicleBridge"
    }
}
