package os.vehicle.bridge.elm

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

import os.vehicle.bridge.BridgeException
import os.vehicle.bridge.obd.ObdTransport

/**
 * Cliente ELM327 sobre un [ObdTransport]: comandos y respuestas pasan por [Elm327Codec].
 *
 * El bucle de telemetría y las llamadas RPC comparten el adaptador, así que va un comando
 * cada vez. El transporte espera sin límite; aquí cada comando tiene su plazo.
 */
class Elm327Client(private val transport: ObdTransport) {

    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Envía la secuencia de arranque en orden. */
    suspend fun initialize() {
        for (cmd in Elm327Codec.INIT_SEQUENCE) send(cmd)
    }

    /** Valor del [pid], o null si el vehículo no lo da. */
    suspend fun readPid(pid: Pid): Double? =
        Elm327Codec.parsePidValue(send(Elm327Codec.buildPidCommand(pid)), pid)

    /** Sobrepresión en bar a partir de MAP y, si se lee, la presión barométrica. */
    suspend fun readBoostBar(): Double? {
        val mapKpa = readPid(Pid.INTAKE_MAP) ?: return null
        return readPid(Pid.BAROMETRIC)?.let { Elm327Codec.boostFromMap(mapKpa, it) }
            ?: Elm327Codec.boostFromMap(mapKpa)
    }

    /** Códigos almacenados (modo 03). */
    suspend fun readDtc(): List<String> {
        val reply = send(Elm327Codec.CMD_READ_DTC)
        return Elm327Codec.parseDtcResponse(reply)
            ?: throw BridgeException(BridgeException.INTERNAL, "Respuesta DTC no válida: \"${reply.trim()}\"")
    }

    /** Borra los códigos (modo 04); true si el adaptador lo confirma. */
    suspend fun clearDtc(): Boolean = Elm327Codec.isClearDtcOk(send(Elm327Codec.CMD_CLEAR_DTC))

    /** Respuesta de texto del adaptador a [command]. */
    suspend fun raw(command: String, timeoutMs: Long): String = send(command, timeoutMs).trim()

    private suspend fun send(cmd: String, timeoutMs: Long = COMMAND_TIMEOUT_MS): String {
        // The command keeps reading after the caller's timeout, so a late reply is consumed here
        // and never taken for the reply of the next command.
        val reply = scope.async { mutex.withLock { transport.sendCommand(cmd) } }
        return try {
            withTimeoutOrNull(timeoutMs) { reply.await() }
        } catch (e: IOException) {
            throw BridgeException(BridgeException.NO_ADAPTER, "Conexión con el adaptador perdida: ${e.message}")
        } ?: throw BridgeException(BridgeException.TIMEOUT, "Sin respuesta a \"$cmd\" en $timeoutMs ms")
    }

    private companion object {
        /** Plazo de cada comando, en milisegundos. */
        const val COMMAND_TIMEOUT_MS = 5_000L
    }
}
