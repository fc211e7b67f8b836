package os.vehicle.bridge

/** Error tipado del puente con un [code] numérico. */
class BridgeException(
    val code: Int,
    message: String,
) : Exception(message) {
    /**
     * Connect reports any other connection failure with NO_ADAPTER.
     */
    companion object {
        const val NO_ADAPTER = 1001
        const val TIMEOUT = 1002
        const val UNKNOWN_PID = 1003
        const val INTERNAL = 1500
        const val INVALID_REQUEST = 1000
    }
}
