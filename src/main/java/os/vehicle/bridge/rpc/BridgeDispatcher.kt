/*
 * Turns one JSON-RPC request string into one single-line JSON response string. dispatch parses the
 * envelope, then handle routes the method name either to BridgeCore or to the Elm327Client held by
 * the core; read and raw check their own params. Every failure except coroutine cancellation
 * becomes an error object that carries the request id. Methods that talk to the adapter need
 * core.client, which is only available after a connect.
 */
package os.vehicle.bridge.rpc

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import os.vehicle.bridge.BridgeCore
import os.vehicle.bridge.BridgeException
import os.vehicle.bridge.elm.Elm327Client
import os.vehicle.bridge.elm.Pid

/**
 * Enruta los métodos JSON-RPC del bridge a [BridgeCore] y a
 * [Elm327Client].
 *
 * Métodos:
 *  - `connect`      → resultado de [BridgeCore.connect]
 *  - `disconnect`   → resultado de [BridgeCore.disconnect]
 *  - `status`       → `{ state, transport, subscribers }`
 *  - `read`         → params `{ pid }` → `{ pid, value, unit }`
 *  - `raw`          → params `{ command, timeoutMs? }` → respuesta cruda
 *                     del adaptador como texto
 *  - `dtc`          → `[{ code, status }]`
 *  - `clearDtc`     → `{ cleared: bool }`
 *  - `subscribe`    → `{ subscribed: true }`
 *  - `unsubscribe`  → `{ subscribed: false }`
 */
class BridgeDispatcher(private val core: BridgeCore) {

    /**
     * Procesa una petición cruda y devuelve JSON de respuesta de una sola línea.
     * Los errores se devuelven como una respuesta de error bien formada.
     */
    suspend fun dispatch(clientId: String, requestJson: String): String {
        // id starts at -1 so that a malformed body still gets an error response with id -1. Once
        // the request is parsed, its id is echoed back in both results and errors.
        var id = -1
        return try {
            val req = try {
                JSONObject(requestJson)
            } catch (e: JSONException) {
                throw BridgeException(BridgeException.INVALID_REQUEST, "JSON malformado: ${e.message}")
            }
            // A missing id gives -1. A missing method gives an empty string, which handle rejects
            // as an unknown method.
            id = req.optInt("id", -1)
            val method = req.optString("method", "")
            // params can be null here; each handler checks for the fields it needs.
            val params = req.optJSONObject("params")
            val result = handle(clientId, method, params)
            JSONObject().put("id", id).put("result", result).toString()
        } catch (e: BridgeException) {
            errorResponse(id, e.code, e.message ?: "Error del bridge")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of becoming an INTERNAL error.
            // This catch must stay ahead of the generic Exception catch.
            throw e
        } catch (e: Exception) {
            errorResponse(id, BridgeException.INTERNAL, "Error interno: ${e.message}")
        }
    }

    private suspend fun handle(clientId: String, method: String, params: JSONObject?): Any {
        return when (method) {
            "connect" -> core.connect()
            "disconnect" -> core.disconnect()
            "status" -> JSONObject()
                .put("state", core.state)
                .put("transport", core.transport?.name ?: JSONObject.NULL)
                .put("subscribers", core.subscriberCount())
            "read" -> read(params)
            "raw" -> raw(params)
            "dtc" -> {
                val codes = requireClient().readDtc()
                JSONArray().apply {
                    // Every code read is reported with status "stored".
                    codes.forEach { put(JSONObject().put("code", it).put("status", "stored")) }
                }
            }
            "clearDtc" -> {
                val ok = requireClient().clearDtc()
                // The telemetry loop's DTC cache is invalidated only when the clear succeeds.
                if (ok) core.telemetryLoop.invalidateDtcCache()
                JSONObject().put("cleared", ok)
            }
            "subscribe" -> {
                core.subscribe(clientId)
                JSONObject().put("subscribed", true)
            }
            "unsubscribe" -> {
                core.unsubscribe(clientId)
                JSONObject().put("subscribed", false)
            }
            else -> throw BridgeException(
                BridgeException.INVALID_REQUEST,
                "Método desconocido: \"$method\"",
            )
        }
    }

    private suspend fun read(params: JSONObject?): JSONObject {
        // A missing params object, a missing pid, or an empty pid all lead to INVALID_REQUEST.
        val key = params?.optString("pid")?.takeIf { it.isNotEmpty() }
            ?: throw BridgeException(BridgeException.INVALID_REQUEST, "read requiere params.pid")
        val client = requireClient()
        // La presión de sobrealimentación (BOOST) se lee aparte y se devuelve en bares.
        if (key == "BOOST") {
            val value = client.readBoostBar()
            return JSONObject().put("pid", key).put("value", value ?: JSONObject.NULL).put("unit", "bar")
        }
        val pid = Pid.fromKey(key)
            ?: throw BridgeException(BridgeException.UNKNOWN_PID, "PID desconocido: \"$key\"")
        val value = client.readPid(pid)
        // A null reading becomes a JSON null, so the value key is kept.
        return JSONObject().put("pid", key).put("value", value ?: JSONObject.NULL).put("unit", pid.unit)
    }

    private suspend fun raw(params: JSONObject?): String {
        // Unlike pid, the command must not be blank, so a command of only whitespace is rejected.
        // params is non-null after this line.
        val command = params?.optString("command")?.takeIf { it.isNotBlank() }
            ?: throw BridgeException(BridgeException.INVALID_REQUEST, "Falta el parámetro \"command\"")
        // A missing, zero or negative timeoutMs falls back to RAW_TIMEOUT_MS; for example, -1
        // becomes 5000 while 2000 stays 2000.
        val timeout = params.optLong("timeoutMs", 0L).takeIf { it > 0 } ?: RAW_TIMEOUT_MS
        return requireClient().raw(command, timeout)
    }

    /**
     * A null core.client means there is no adapter connection yet.
     */
    private fun requireClient(): Elm327Client =
        core.client ?: throw BridgeException(
            BridgeException.NO_ADAPTER,
            "No hay conexión con el adaptador OBD (llama antes a connect)",
        )

    /**
     * Produces {"id":id,"error":{"code":code,"message":message}}; for example, a malformed body
     * gives id -1 with the INVALID_REQUEST code.
     */
    private fun errorResponse(id: Int, code: Int, message: String): String =
        JSONObject()
            .put("id", id)
            .put(
                "error",
                JSONObject().put("code", code).put("message", message),
            )
            .toString()

    private companion object {
        /** Timeout por defecto del comando raw, en milisegundos. */
        const val RAW_TIMEOUT_MS = 5_000L
    }
}
