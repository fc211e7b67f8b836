package os.vehicle.bridge.telemetry

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import os.vehicle.bridge.BridgeCore
import os.vehicle.bridge.BridgeException
import os.vehicle.bridge.elm.Elm327Codec
import os.vehicle.bridge.elm.Pid
import kotlin.coroutines.coroutineContext

/**
 * Telemetry polling loop.
 *
 * While at least one client is subscribed (`BridgeCore.hasSubscribers`), this
 * reads the vehicle sensors and emits a `telemetry` event (~150 ms period).
 * While the ELM327 client is not connected the loop waits in standby.
 *
 * Location tracking runs for as long as the loop is running.
 */
class TelemetryLoop(private val core: BridgeCore) {

    /** Cached DTC list (null = unknown). */
    @Volatile private var dtcCache: List<String>? = null

    private var job: Job? = null

    /** Held by a run until its finally is done, so a loop started after stop() runs after it. */
    private val running = Mutex()

    /** Force a DTC re-read on the next cycle. */
    fun invalidateDtcCache() {
        dtcCache = null
    }

    /** Start the loop if not already running. */
    @Synchronized
    fun start() {
        // Once the loop breaks for lack of subscribers the job is no longer active, so a later
        // start() launches a fresh loop.
        if (job?.isActive == true) return
        job = core.scope.launch { running.withLock { run() } }
    }

    /** Stop the loop and GPS streaming. */
    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun run() {
        core.location.start()
        Log.i(TAG, "Bucle de telemetría iniciado")
        val slow = mutableMapOf<Pid, Double>()
        var odometerKm = core.config.odometerKm
        var lastTickMs = SystemClock.elapsedRealtime()
        var cycle = 0L
        try {
            while (coroutineContext.isActive) {
                if (!core.hasSubscribers()) break // sin suscriptores: parar el polling
                val tickStart = SystemClock.elapsedRealtime()
                val client = core.client

                if (client != null && core.state == "connected") {
                    try {
                        // Unread PIDs report 0.0, so an unreadable rpm also reports engineRunning
                        // as false.
                        val speed = client.readPid(Pid.SPEED) ?: 0.0
                        val rpm = client.readPid(Pid.RPM) ?: 0.0
                        val throttle = client.readPid(Pid.THROTTLE) ?: 0.0
                        val engineLoad = client.readPid(Pid.ENGINE_LOAD) ?: 0.0
                        val mapKpa = client.readPid(Pid.INTAKE_MAP)

                        // An empty map forces the slow read on the first connected cycle. A null
                        // reading keeps the previous value. If every slow PID returns null, the
                        // map stays empty and they are retried every cycle.
                        if (cycle % SLOW_EVERY == 0L || slow.isEmpty()) {
                            for (pid in SLOW_PIDS) {
                                slow[pid] = client.readPid(pid) ?: continue
                            }
                        }
                        // While the cache is null, the DTC read is retried every cycle.
                        // runCatching swallows any failure here, so a failed DTC read never
                        // triggers the error event or the backoff and leaves the cache unchanged.
                        if (cycle % DTC_EVERY == 0L || dtcCache == null) {
                            runCatching { dtcCache = client.readDtc() }
                        }

                        val now = SystemClock.elapsedRealtime()
                        // Elapsed milliseconds divided by 3,600,000 give hours, so speed times
                        // this is distance. For example, a 150 ms tick at speed 100 adds 100 × 150
                        // / 3,600,000 ≈ 0.0042 to the odometer.
                        val dtKm = (now - lastTickMs) / 3_600_000.0
                        lastTickMs = now
                        odometerKm += speed * dtKm
                        if (cycle % PERSIST_EVERY == 0L) core.config.odometerKm = odometerKm

                        val boost = mapKpa?.let {
                            // The fallback barometric value applies until Pid.BAROMETRIC has been
                            // read once.
                            Elm327Codec.boostFromMap(it, slow[Pid.BAROMETRIC] ?: 101.0)
                        } ?: 0.0

                        val t = buildTelemetry(
                            speed = speed,
                            rpm = rpm,
                            coolantTemp = slow[Pid.COOLANT_TEMP] ?: 0.0,
                            batteryVoltage = slow[Pid.CONTROL_MODULE_VOLTAGE] ?: 0.0,
                            turboPressure = boost,
                            fuelLevel = slow[Pid.FUEL_LEVEL] ?: 0.0,
                            engineLoad = engineLoad,
                            throttle = throttle,
                            fuelRate = slow[Pid.FUEL_RATE] ?: 0.0,
                            odometerKm = odometerKm,
                        )
                        core.broadcastTelemetry(t)
                    } catch (e: BridgeException) {
                        // Errores transitorios del bucle.
                        core.broadcastEvent(
                            "error",
                            JSONObject().put("code", e.code).put("message", e.message ?: ""),
                        )
                        delay(ERROR_BACKOFF_MS)
                    }
                    // Counts failed cycles too. After the 1000 ms backoff, elapsed already exceeds
                    // PERIOD_MS, so no extra delay follows.
                    cycle++
                    val elapsed = SystemClock.elapsedRealtime() - tickStart
                    // Sleeps only for the rest of the period. A cycle slower than PERIOD_MS starts
                    // the next one immediately.
                    if (elapsed < PERIOD_MS) delay(PERIOD_MS - elapsed)
                } else {
                    // Modo standby: al volver a conectar no contar el tiempo caído
                    // como kilómetros recorridos.
                    delay(IDLE_DELAY_MS)
                    lastTickMs = SystemClock.elapsedRealtime()
                }
            }
        } finally {
            // Runs on both the no-subscriber break and cancellation, so the odometer reaches
            // config even between PERSIST_EVERY saves and location always stops.
            core.config.odometerKm = odometerKm
            core.location.stop()
            Log.i(TAG, "Bucle de telemetría detenido")
        }
    }

    private fun buildTelemetry(
        speed: Double,
        rpm: Double,
        coolantTemp: Double,
        batteryVoltage: Double,
        turboPressure: Double,
        fuelLevel: Double,
        engineLoad: Double,
        throttle: Double,
        fuelRate: Double,
        odometerKm: Double,
    ): JSONObject {
        val obj = JSONObject()
            .put("timestamp", System.currentTimeMillis())
            .put("speed", speed)
            .put("rpm", rpm)
            .put("coolantTemp", coolantTemp)
            .put("batteryVoltage", batteryVoltage)
            .put("turboPressure", turboPressure)
            .put("fuelLevel", fuelLevel)
            .put("engineLoad", engineLoad)
            .put("throttle", throttle)
            .put("fuelRate", fuelRate)
            .put("odometer", odometerKm)
            .put("engineRunning", rpm > 0.0)

        // Location is omitted without a fix. Heading is added only when present.
        core.location.currentGeoPoint()?.let { point ->
            obj.put(
                "location",
                JSONObject().put("lat", point.lat).put("lon", point.lon).apply {
                    point.heading?.let { put("heading", it) }
                },
            )
        }

        obj.put("systems", buildSystems(coolantTemp))
        return obj
    }

    private fun buildSystems(coolantTemp: Double): JSONObject {
        // Reads the volatile cache once so every check below sees the same list.
        val dtc = dtcCache
        val systems = JSONObject()
        // Sin lectura de DTC aún: "unknown" para todo.
        if (dtc == null) {
            return systems.put("engine", "unknown").put("abs", "unknown")
                .put("esp", "unknown").put("airbag", "unknown")
        }

        // A P code outranks overheating.
        val engine = when {
            dtc.any { it.startsWith("P") } -> "error"
            coolantTemp > OVERHEAT_C -> "warning"
            else -> "ok"
        }
        // C codes drive both "abs" and "esp".
        val chassis = if (dtc.any { it.startsWith("C") }) "warning" else "ok"
        val airbag = if (dtc.any { it.startsWith("B") }) "warning" else "ok"

        return systems.put("engine", engine).put("abs", chassis).put("esp", chassis)
            .put("airbag", airbag)
    }

    companion object {
        private const val TAG = "VehicleBridge"

        // Telemetry loop period (ms).
        const val PERIOD_MS = 150L

        // Slow-read cycle divisor (coolant/voltage every N cycles).
        const val SLOW_EVERY = 10L

        // DTC read every N cycles (~30 s with the 150 ms period).
        const val DTC_EVERY = 200L

        // Persist odometer every N cycles (~7.5 s).
        const val PERSIST_EVERY = 50L

        // Delay while standby (no client connected).
        const val IDLE_DELAY_MS = 500L
        const val ERROR_BACKOFF_MS = 1000L

        // Coolant temperature (°C) above which the engine reports "warning".
        const val OVERHEAT_C = 115.0

        val SLOW_PIDS = listOf(
            Pid.COOLANT_TEMP,
            Pid.CONTROL_MODULE_VOLTAGE,
            Pid.FUEL_LEVEL,
            Pid.BAROMETRIC,
            Pid.FUEL_RATE,
        )
    }
}
