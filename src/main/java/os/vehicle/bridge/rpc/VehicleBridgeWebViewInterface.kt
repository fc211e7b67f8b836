/*
 * Connects a WebView to the same dispatcher the WebSocket uses. It registers as a sink on
 * construction, so native events and request responses share the deliver callback, and dispose
 * must be called to stop events.
 */
package os.vehicle.bridge.rpc

import android.webkit.JavascriptInterface
import kotlinx.coroutines.launch
import os.vehicle.bridge.BridgeCore

/**
 * Interfaz JavaScript para un WebView.
 *
 * Consulta el [BridgeDispatcher] directamente: un solo método `@JavascriptInterface`
 * recibe el JSON de petición y responde de forma asíncrona. La respuesta vuelve por
 * `deliver`, que también recibe los eventos nativos al estar registrado como sink.
 */
class VehicleBridgeWebViewInterface(
    private val core: BridgeCore,
    private val deliver: (String) -> Unit,
) {
    /**
     * The prefix keeps WebView ids apart from WebSocket ids in the shared sink registry.
     */
    private val sinkId = "webview-${System.identityHashCode(this)}"

    init {
        core.registerSink(sinkId, deliver)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun postMessage(requestJson: String) {
        // This returns at once to the JavaScript bridge thread; deliver then runs on whatever
        // thread the core's scope uses.
        core.scope.launch {
            deliver(core.dispatcher.dispatch(sinkId, requestJson))
        }
    }

    fun dispose() {
        core.unregisterSink(sinkId)
    }
}
