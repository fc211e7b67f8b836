package os.vehicle.bridge.obd

/**
 * Enlace con el adaptador ELM327 (Wi-Fi, Bluetooth Classic, BLE o USB-serie).
 *
 * [sendCommand] envía un comando y devuelve la respuesta hasta el prompt '>', sin él.
 */
interface ObdTransport {

    /** Nombre del transporte tal como lo informa `status`: "wifi", "bluetooth", "ble" o "usb". */
    val name: String

    suspend fun open()

    suspend fun close()

    suspend fun sendCommand(cmd: String): String
}
