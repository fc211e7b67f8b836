package os.vehicle.bridge.obd

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base común para los transportes por *flujo de bytes*, donde la trama ELM327 no tiene
 * delimitador fijo: el fin de respuesta es el carácter prompt '>'. Se envía el comando con
 * '\r' y se acumula el stream hasta ese '>'.
 *
 * Los subtipos solo aportan las fuentes de I/O; la lógica de trama vive aquí.
 */
abstract class StreamObdTransport : ObdTransport {

    /** @return el InputStream subyacente, o null si el transporte está cerrado. */
    protected abstract fun inputOrNull(): InputStream?
    /** @return el OutputStream subyacente, o null si el transporte está cerrado. */
    protected abstract fun outputOrNull(): OutputStream?

    override suspend fun sendCommand(cmd: String): String = withContext(Dispatchers.IO) {
        val out = outputOrNull() ?: throw IOException("$name: transporte no abierto")
        val inp = inputOrNull() ?: throw IOException("$name: transporte no abierto")

        // Commands are sent as ASCII and end with '\r', the terminator the adapter expects before
        // it replies.
        out.write((cmd + "\r").toByteArray(Charsets.US_ASCII))
        out.flush()

        val sb = StringBuilder()
        while (true) {
            // read() waits for the next byte and gives -1 once the adapter or the link has closed
            // the stream, which available() cannot tell from a quiet line; closing the transport
            // ends the wait. No timeout exists, so this loops until '>' arrives.
            val c = inp.read()
            if (c == -1) throw IOException("$name: conexión cerrada por el adaptador")
            val ch = c.toChar()
            // The '>' prompt is not appended, so the returned text excludes it but keeps any
            // '\r' characters.
            if (ch == '>') break          // fin de respuesta ELM327
            sb.append(ch)
        }
        sb.toString()
    }
}
