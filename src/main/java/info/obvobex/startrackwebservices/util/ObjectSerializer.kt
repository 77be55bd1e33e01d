/*
 * Turns a Serializable object into Base64 text of its Java-serialized bytes and back; deserialize
 * expects text that serialize wrote.
 */
package info.obvobex.startrackwebservices.util

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/** Serializable objects as text, to keep them in SharedPreferences. */
object ObjectSerializer {
    @Throws(IOException::class)
    fun serialize(obj: Serializable): String {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which flushes its buffered bytes before toByteArray reads them.
        ObjectOutputStream(bytes).use { it.writeObject(obj) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    /** The object [serialize] wrote; text that is not one throws IOException. */
    @Throws(IOException::class)
    fun deserialize(text: String): Any? {
        // Malformed Base64 and unknown classes both come out as IOException, so callers catch one
        // exception type.
        val bytes = try {
            Base64.decode(text, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            throw IOException(e)
        }
        return try {
            ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
        } catch (e: ClassNotFoundException) {
            throw IOException(e)
        }
    }
}
