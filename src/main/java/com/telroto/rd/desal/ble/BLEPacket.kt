/*
 * Builds the 8-byte commands for the light modes and places them in a 128-byte packet that holds
 * sixteen 8-byte channel slots. Each cmdMode method fills a new zeroed array, with the mode code
 * in byte 0, values of two bytes written high byte first, and unused trailing bytes left zero.
 * wrapCmdToPacket allocates an empty packet and passes each command to wrapChannelCmdToPacket,
 * which copies it into one slot or into all of them. Hex helpers convert between bytes and text.
 */
package com.telroto.rd.desal.ble

import android.util.Log
import kotlin.math.round

class BLEPacket {

    companion object {

        @JvmStatic val CMD_MODE_RGB: Byte = 0x31
        @JvmStatic val CMD_MODE_CCT: Byte = 0x32
        @JvmStatic val CMD_MODE_XY: Byte = 0x33
        @JvmStatic val CMD_MODE_HSI: Byte = 0x34
        @JvmStatic val CMD_MODE_GEL_LEE = 0x35.toByte()
        @JvmStatic val CMD_MODE_GEL_ROSCO = 0x36.toByte()
        @JvmStatic val CMD_MODE_EFFECT = 0x38.toByte()
        @JvmStatic val CMD_MODE_SCRIPT_SET = 0x3e.toByte()
        @JvmStatic val CMD_MODE_SCRIPT_PLAY = 0x3f.toByte()
        private val cmdOneChBytes = ByteArray(8)
        private val cmdAllChBytes = ByteArray(128)


        @JvmStatic
        fun cmdModeCCTemp(cct: Int, gm: Float, isi: Byte): ByteArray {
            Log.e("cmdModeCCTemp", "gm: "+gm)
            // gm is shifted and scaled to an integer and then offset by 28, so gm -1 gives 28 and
            // gm -0.5 gives 78. gm 1 gives 228, which wraps to a negative Byte but keeps the bit
            // pattern 0xE4.
            val gmInt = round((gm + 1) * 100).toInt()
            val gmUint = (gmInt + 28).toByte()
            return ByteArray(8).apply {
                this[0] = CMD_MODE_CCT
                // Only the low 16 bits of cct are sent, high byte first, so 5600 (0x15E0) becomes
                // 0x15, 0xE0.
                this[1] = (cct shr 8 and 0xff).toByte()
                this[2] = (cct and 0xff).toByte()
                this[3] = gmUint
                this[4] = isi
            }
        }

        @JvmStatic
        fun cmdModeXy(x: Float, y: Float, isi: Byte): ByteArray {
            // Coordinates are scaled by 1000 and truncated toward zero, so 0.3127 becomes 312
            // (0x0138) and is sent as 0x01, 0x38.
            val xInt = (x * 1000f).toInt()
            val yInt = (y * 1000f).toInt()
            return ByteArray(8).apply {
                this[0] = CMD_MODE_XY
                this[1] = (xInt shr 8 and 0xff).toByte()
                this[2] = (xInt and 0xff).toByte()
                this[3] = (yInt shr 8 and 0xff).toByte()
                this[4] = (yInt and 0xff).toByte()
                this[5] = isi
            }
        }

        @JvmStatic
        fun cmdModeHsi(h: Int, s: Byte, isi: Byte): ByteArray {
            return ByteArray(8).apply {
                this[0] = CMD_MODE_HSI
                // Hue uses the same two-byte, high-byte-first split as the temperature in
                // cmdModeCCTemp.
                this[1] = (h shr 8 and 0xff).toByte()
                this[2] = (h and 0xff).toByte()
                this[3] = s
                this[4] = isi
            }
        }

        @JvmStatic
        fun cmdModeLeeGel(idx: Byte, x: Float, y: Float, isi: Byte): ByteArray {
            val xInt = (x * 1000f).toInt()
            val yInt = (y * 1000f).toInt()
            return ByteArray(8).apply {
                this[0] = CMD_MODE_GEL_LEE
                this[1] = idx
                this[2] = (xInt shr 8 and 0xff).toByte()
                this[3] = (xInt and 0xff).toByte()
                this[4] = (yInt shr 8 and 0xff).toByte()
                this[5] = (yInt and 0xff).toByte()
                this[6] = isi
            }

        }

        @JvmStatic
        fun cmdModeRgb(r: Byte, g: Byte, b: Byte): ByteArray {
            return ByteArray(8).apply {
                this[0] = CMD_MODE_RGB
                this[1] = r
                this[2] = g
                this[3] = b
            }
        }

        @JvmStatic
        fun cmdModeRoscoGel(idx: Byte, x: Float, y: Float, isi: Byte): ByteArray {
            val xInt = (x * 1000f).toInt()
            val yInt = (y * 1000f).toInt()
            return ByteArray(8).apply {
                this[0] = CMD_MODE_GEL_ROSCO
                this[1] = idx
                this[2] = (xInt shr 8 and 0xff).toByte()
                this[3] = (xInt and 0xff).toByte()
                this[4] = (yInt shr 8 and 0xff).toByte()
                this[5] = (yInt and 0xff).toByte()
                this[6] = isi
            }
        }

        /**
         * idx, speed and intensity are passed through unchanged in bytes 1 to 3.
         */
        @JvmStatic
        fun cmdModeEffect(idx: Byte, spd: Byte, isi: Byte): ByteArray {
            return ByteArray(8).apply {
                this[0] = CMD_MODE_EFFECT
                this[1] = idx
                this[2] = spd
                this[3] = isi
            }
        }

        @JvmStatic
        fun cmdModeScriptPlay(idx: Byte, spd: Byte, isi: Byte): ByteArray {
            return ByteArray(8).apply {
                this[0] = CMD_MODE_SCRIPT_PLAY
                this[1] = idx
                this[2] = spd
                this[3] = isi
            }
        }


        /**
         * chId: 0-15, -1 for all
         */
        @JvmStatic
        fun wrapChannelCmdToPacket(pkt: ByteArray, chId: Int, cmd: ByteArray): ByteArray {
            // Invalid sizes or channel ids return the packet unchanged, with no error reported to
            // the caller.
            if (pkt.size != 128 || cmd.size != 8 || chId > 0xf || chId < -1) {
                return pkt
            }
            if (chId == -1) {
                // For -1 the method calls itself once for each slot, 0 to 15, so the same command
                // is written into every channel.
                for (i in 0..0xf) wrapChannelCmdToPacket(pkt, i, cmd)
                return pkt
            }

            // Each channel owns 8 consecutive bytes, so chId 3 writes bytes 24 to 31.
            val start = chId * 8
            for (i in cmd.indices) {
                pkt[start + i] = cmd[i]
            }
            return pkt
        }

        @JvmStatic
        fun wrapCmdToPacket(chId: Int, cmd: ByteArray): ByteArray {
            var emptyPkt = ByteArray(128)
            // chId below -1 is not rejected here, but the delegated call ignores it and the
            // returned packet stays all zero.
            if (emptyPkt.size != 128 || cmd.size != 8 || chId > 0xf) {
                return emptyPkt
            }

            // The packet is filled only through wrapChannelCmdToPacket, which makes the changes in
            // place and returns the same array.
            if (chId == -1) { // need to expand the cmd to all the 16 channel.
                for (i in 0..0xf) {
                    emptyPkt = wrapChannelCmdToPacket(emptyPkt, i, cmd)
                }
            } else {
                emptyPkt = wrapChannelCmdToPacket(emptyPkt, chId, cmd)
            }

            return emptyPkt
        }

        private fun asciiToHex(asciiValue: String): String {
            val chars = asciiValue.toCharArray()
            val hex = StringBuffer()
            for (aChar in chars) {
                hex.append(Integer.toHexString(aChar.toInt()))
            }
            return hex.toString()
        }

        private val hexArray = "0123456789ABCDEF".toCharArray()

        /**
         * Each pair of hex characters becomes one byte, high digit first, so "e4" gives 0xE4. The
         * input must have an even length.
         */
        private fun hexStringToByteArray(s: String): ByteArray {
            val b = ByteArray(s.length / 2)
            var i = 0
            while (i < s.length) {
                val index = i / 2
                val v = (Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)
                b[index] = v.toByte()
                i += 2
            }
            return b
        }

        fun bytesToHexString(bytes: ByteArray): String {
            // Each byte becomes two lower-case hex digits, and negative bytes print as their
            // unsigned value, so -28 gives "e4".
            return bytes.joinToString("") { String.format("%02x", it) }
        }

    }

}
