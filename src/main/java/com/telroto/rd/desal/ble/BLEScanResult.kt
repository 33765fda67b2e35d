/*
 * Wraps an Android scan result and decodes its raw advertisement bytes once, at construction, into
 * a ParsedAd. parseData walks the record's length/type/value structures in order and fills flags,
 * UUIDs, local name, manufacturer data and service data. A later structure of the same type
 * replaces most fields, while UUIDs accumulate. ds811Id and ds811Ver read characters from the
 * stored manufacturer payload, so they return empty strings unless at least four extra bytes
 * followed the company ID.
 */
package com.telroto.rd.desal.ble

import android.bluetooth.le.ScanResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BLEScanResult(scanResult: ScanResult) {
    var scanResult: ScanResult = scanResult
    /**
     * Parsing happens only here: scanRecord must be non-null or construction throws, and assigning
     * scanResult later does not reparse.
     */
    var parsedAd: ParsedAd = ParsedAd.parseData(scanResult.scanRecord!!.bytes)

    class ParsedAd {
        var flags: Byte = 0
        var serviceData_uuid: String? = null
        var serviceData_data: String? = null
        var localName: String? = null
        var manufacturer:Short = 0
        var manufacturerAdditional: ByteArray? = null
        var uuids: MutableList<UUID> = ArrayList()

        fun ds811Id(): String {
            if(manufacturerAdditional != null){
                if(manufacturerAdditional!!.size >= 4){
                    // Bytes 2 and 3 of the data after the company ID each become one character,
                    // e.g. 0x41, 0x42 gives "AB".
                    return manufacturerAdditional!![2].toInt().toChar().toString() + manufacturerAdditional!![3].toInt().toChar().toString()
                }
            }
            return ""
        }

        fun ds811Ver(): String {
            if(manufacturerAdditional != null){
                if(manufacturerAdditional!!.size >= 4){
                    // Uses bytes 0 and 1 with a dot between, e.g. '1' and '3' give "1.3".
                    return manufacturerAdditional!![0].toInt().toChar().toString() + "." +manufacturerAdditional!![1].toInt().toChar().toString()
                }
            }
            return ""
        }

        override fun toString(): String {
            return "ParsedAd{" +
                    "flags=" + flags +
                    ", serviceData_uuid=" + serviceData_uuid +
                    ", serviceData_data='" + serviceData_data + '\'' +
                    ", localName='" + localName + '\'' +
                    ", manufacturer=" + manufacturer +
                    ", uuids=" + uuids +
                    '}'
        }

        companion object {
            // Walks the length/type/value AD structures of an advertisement record.
            @JvmStatic
            fun parseData(adv_data: ByteArray): ParsedAd {
                val ad = ParsedAd()
                var buffer = ByteBuffer.wrap(adv_data).order(ByteOrder.LITTLE_ENDIAN)
                // A structure needs at least a length, a type and one data byte. A zero length or
                // a length past the end stops parsing, so a record padded with zeros ends cleanly.
                while (buffer.remaining() > 2) {
                    var length = buffer.get().toInt() and 0xFF
                    if (length == 0) break
                    if (length > buffer.remaining()) break
                    val type = buffer.get()
                    // The length byte counts the type byte, so after this step length is the data
                    // size that each branch consumes from.
                    length--
                    when (type.toInt() and 0xFF) {
                        0x01 -> {
                            if (length >= 1) {
                                ad.flags = buffer.get()
                                length--
                            }
                        }

                        // 16-bit UUIDs are read little-endian into the Bluetooth base UUID, e.g.
                        // bytes 0x0F 0x18 give 0000180f-0000-1000-8000-00805f9b34fb.
                        0x02, 0x03, 0x14 -> while (length >= 2) {
                            ad.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.short)))
                            length -= 2
                        }

                        0x04, 0x05 -> while (length >= 4) {
                            ad.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.int)))
                            length -= 4
                        }

                        0x06, 0x07 -> while (length >= 16) {
                            // The 128-bit value is stored little-endian, so the first eight bytes
                            // are the low half and must be read first.
                            val lsb = buffer.getLong()
                            val msb = buffer.getLong()
                            ad.uuids.add(UUID(msb, lsb))
                            length -= 16
                        }

                        0x08, 0x09 -> {
                            val sb = ByteArray(length)
                            buffer.get(sb, 0, length)
                            // Shortened and complete names are treated alike, and trimming drops
                            // padding and control characters at or below space.
                            ad.localName = String(sb).trim { it <= ' ' }
                            length = 0
                        }

                        0xFF -> {
                            if (length >= 2) {
                                // The first two bytes are the company identifier, read
                                // little-endian, and the bytes after it are kept raw.
                                ad.manufacturer = buffer.short
                                length -= 2
                                if(length > 0){
                                    var manufacturerAdditional = ByteArray(length)
                                    buffer.get(manufacturerAdditional, 0, length)
                                    ad.manufacturerAdditional = manufacturerAdditional
                                }

                                length = 0
                            }
                        }

                        0x16 -> {
                            if (length >= 2) {
                                ad.serviceData_uuid = String.format("%02x", buffer.short)
                                length -= 2
                            }
                            var data_str = ""
                            while (length >= 2) {
                                // Each following pair becomes four hex digits and a colon, e.g.
                                // 0x34 0x12 0x78 0x56 gives "1234:5678:", and an odd last byte is
                                // left for the skip below.
                                data_str += String.format("%04x", buffer.short) + ":"
                                length-=2;
                            }
                            ad.serviceData_data = data_str
                        }

                        0x15 -> {
                            while (length >= 16) {
                                val lsb = buffer.getLong()
                                val msb = buffer.getLong()
                                ad.uuids.add(UUID(msb, lsb))
                                length -= 16
                            }
                        }

                    }
                    // Skip whatever is left of an unhandled or partly read structure
                    if (length > 0) {
                        buffer.position(buffer.position() + length)
                    }
                }
                return ad
            }
        }
    }
}
