/*
 * Keeps the state of one BLE link, meaning its GATT connection, service, characteristic and source
 * scan result, together with per-node selection, mode, command and color maps. It writes values to
 * the characteristic as no-response writes. The instance write methods share isBusy: each returns
 * at once when it is set and sets it before writing. This class never clears the flag, so later
 * instance writes are skipped until other code resets it. The companion writes take gatt and
 * characteristic as arguments and do no busy check.
 */
package com.telroto.rd.desal.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattService

import com.telroto.rd.desal.MainActivity

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

class BLEController {


    var bleDeviceInfo: BLEScanResult? = null

    var bleGatt: BluetoothGatt? = null
    var bleGattCharacteristic: BluetoothGattCharacteristic? = null
    var bleGattService: BluetoothGattService? = null
    var bleGattCallback: MainActivity.BleGattCallback? = null

    @Volatile
    var isBusy = false
    @Volatile
    var isDarkControl = false
    @Volatile
    var isGroupControl = false
    @Volatile
    var isNoModeScreen = false

    @Volatile
    var selHashMap = HashMap<Int, Boolean>()    // selection state per node
    var selHashMapLock = HashMap<Int, Boolean>()    // locked selection state per node
    var selDarkHashMap = HashMap<Int, Boolean>() // dark state per node
    var modeHashMap = HashMap<Int, String>()    // mode per node
    var cmdByteHashMap = HashMap<Int, ByteArray>()  // command bytes per node
    var rgbHashMap = HashMap<Int, FloatArray>() // rgb values per node
    var scriptHashMap = HashMap<String, Int>()
    var cmdQueue: ArrayList<ByteArray>? = null

    val BLE_NAME = "DS 811"
    val UUID_SERVICE = UUID.fromString("00090000-f8ce-11e4-abf4-0002a5d5c51b")
    val UUID_CHARA1 = UUID.fromString("80ba31a6-3e8e-45cc-92e3-031fa6a61144")

    var bleScanResults = HashMap<String, BLEScanResult>()
    var cmdBytes = ByteArray(8)

    /**
     * Connected here means both gatt and characteristic are set; the service is not checked.
     */
    fun isConnected(): Boolean {
        return (bleGatt != null && bleGattCharacteristic != null)
    }

    /**
     * Returns the version parsed from the advertisement data, or "0.0" when there is no device
     * info, no parsed data, or no version.
     */
    fun firmwareVersion(): String {

        bleDeviceInfo?.let { bleDeviceInfo ->
            bleDeviceInfo.parsedAd?.let { parsedAd ->
                parsedAd.ds811Ver()?.let { ver ->
                    return ver
                }
            }
            return "0.0"
        }
        return "0.0"
    }


    /**
     * Synchronized makes the busy check and set one step, so two callers of this overload cannot
     * both pass the guard.
     */
    @Synchronized
    fun writeCharacteristicGatt(bytes: ByteArray) {
        // set busy flag when entering
        if (isBusy || bleGattCharacteristic == null) return
        isBusy = true


        bleGattCharacteristic?.let { characteristic ->
            with(characteristic) {
                // No-response writes do not wait for an acknowledgement from the device.
                writeType = WRITE_TYPE_NO_RESPONSE
                this.value = bytes
            }

            bleGatt?.let { gatt ->
                with(gatt) {
                    writeCharacteristic(characteristic)
                }
            }
        }
    }

    fun writeCharacteristicGatt(message: String) {
        // set busy flag when entering
        if (isBusy) return
        // Busy is set only when a characteristic exists; with none, the call returns without
        // changing the flag.
        bleGattCharacteristic?.let { characteristic ->
            isBusy = true
            writeCharacteristicGatt(bleGatt, characteristic, message)
        }
    }


    companion object {

        @JvmStatic
        fun writeCharacteristicGatt(bleGatt: BluetoothGatt?, bleGattCharacteristic: BluetoothGattCharacteristic?, message: String) {
            bleGattCharacteristic?.let { characteristic ->
                with(characteristic) {
                    writeType = WRITE_TYPE_NO_RESPONSE
                    setValue(message)
                }
            }

            bleGatt?.let { gatt ->
                with(gatt) {
                    writeCharacteristic(bleGattCharacteristic)
                }
            }


        }

        @JvmStatic
        fun writeCharacteristicGatt(bleGatt: BluetoothGatt?, bleGattCharacteristic: BluetoothGattCharacteristic?, byteArray: ByteArray) {
            bleGattCharacteristic?.let { characteristic ->
                with(characteristic) {
                    writeType = WRITE_TYPE_NO_RESPONSE
                    this.value = byteArray
                }
            }

            bleGatt?.let { gatt ->
                with(gatt) {
                    writeCharacteristic(bleGattCharacteristic)
                }
            }
        }
    }


}
