// Part of the stand-in API server (stubs/server): plain PNG placeholders for station photos,
// connector icons and vehicle pictures, made on request.
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object Png {
    /** rgb(x, y) gives 0xRRGGBB, or -1 for a transparent pixel. */
    fun encode(width: Int, height: Int, rgb: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { out ->
            for (y in 0 until height) {
                out.write(0)
                for (x in 0 until width) {
                    val c = rgb(x, y)
                    out.write(byteArrayOf((c shr 16).toByte(), (c shr 8).toByte(), c.toByte(), if (c == -1) 0 else -1))
                }
            }
        }
        val png = ByteArrayOutputStream()
        val data = DataOutputStream(png)
        data.write(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(data, "IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 6, 0, 0, 0)) } }.toByteArray())
        chunk(data, "IDAT", raw.toByteArray())
        chunk(data, "IEND", ByteArray(0))
        return png.toByteArray()
    }

    private fun chunk(out: DataOutputStream, type: String, body: ByteArray) {
        out.writeInt(body.size)
        val typed = type.toByteArray() + body
        out.write(typed)
        out.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
}
