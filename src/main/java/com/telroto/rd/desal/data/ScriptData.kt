/*
 * Parses a byte array into a script: a header with company, model, version, total length and
 * checksum, followed by fixed-size command records. Parsing runs once from init, and isValid
 * records whether every check passed. On failure, the fields read before that point keep their
 * parsed values.
 */
package com.telroto.rd.desal.data

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ScriptData(private var rawData: ByteArray) {
    var packetLen: Int = 0
    var cksum: Int = 0
    var company: String = ""
    var model: String = ""
    var version: String = ""
    var id: Byte = 0
    var name: String = ""

    val CMD_SIZE = 128
    var cmds = arrayListOf<ByteArray>()

    /**
     * Adding the result to the byte sum wraps to zero. For example, bytes 0x01 and 0xFF sum to
     * 256, so the result is -256.
     */
    private fun calcChecksum(bytes: ByteArray) : Int {
        var sum = 0
        for (byte in bytes) {
            // sum the bytes as unsigned values
            sum += byte.toInt().and(0xff)
        }

        // two's complement of the sum
        return 0xFF_FF_FF_FFL.toInt().xor(sum) + 1
    }

    private fun parse(bytes: ByteArray) : Boolean {
        // The header is 16 bytes: 3 + 3 + 2 version characters + 4 length + 4 checksum.
        if(bytes.size < 3+3+2+4+4) return false;
        var buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)

        var tmp3 = ByteArray(3)
        buf.get(tmp3, 0, 3)
        company = String(tmp3)
        buf.get(tmp3, 0, 3)
        model = String(tmp3)
        version = "${buf.get().toChar()}.${buf.get().toChar()}"
        packetLen = buf.int
        // The length field must equal the whole array size, header included.
        if(packetLen!=bytes.size) return false
        cksum = buf.int

        // The body must hold whole 128-byte commands. For example, 16 + 256 bytes gives two
        // commands.
        if(buf.remaining() % CMD_SIZE != 0) return false
        // cmds
        var cmdsData= ByteArray(buf.remaining())
        buf.get(cmdsData, 0, buf.remaining())
        var _cksum = calcChecksum(cmdsData)
        // The checksum covers only the command bytes, not the header.
        if(cksum != _cksum)
            return false

        Log.e(this.javaClass.simpleName + " -> parse", "company: $company, model: $model, version:$version, packetLen:$packetLen, bytesize:${bytes.size}, cksum: $cksum, _cksum:$_cksum, remaining:${cmdsData.size}")
        var cmdSize = cmdsData.size/CMD_SIZE
        for(i in 0 until cmdSize) {
            cmds.add(cmdsData.sliceArray(i*CMD_SIZE until i*CMD_SIZE+CMD_SIZE))
        }

        // An empty body with a stored checksum of 0 passes the checks above, so it is rejected
        // here.
        if(cmds.size==0) return false
        // id comes from byte 1 of the first command, and name from its bytes 4 to 23 with trailing
        // whitespace trimmed.
        id = cmds[0][1]

        name = String(cmds[0].sliceArray(4 until 4+20)).trimEnd()

        return true
    }

    var isValid: Boolean

    init {
        isValid = parse(rawData)
    }
}
