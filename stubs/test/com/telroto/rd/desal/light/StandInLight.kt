// Stand-in for the BLE light (a device, not rebuilt), for runs under Robolectric's Bluetooth
// shadows: it advertises as a light does, accepts the GATT connection, offers the light's service
// and characteristic, and keeps every packet the app writes, in order.
package com.telroto.rd.desal.light

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.telroto.rd.desal.ble.BLEController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class StandInLight(
    val address: String = "98:02:D8:21:0A:01",
    val name: String = "DS 811",
    val version: String = "12",
    val groupId: String = "07",
    val rssi: Int = -58,
) {
    val packets = ArrayList<ByteArray>()
    var gatt: BluetoothGatt? = null

    /**
     * Turns the phone's Bluetooth on and puts this light in range. The system grants a legacy app
     * (target SDK 28) the Bluetooth scan and connect rights by itself; here that is done by hand.
     */
    fun install(app: Application) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connect(device, it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, 0))
    }

    /** Takes this light out of range: a scan started later no longer finds it. */
    fun leave(app: Application) {
        val scanner = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
        ReflectionHelpers.getField<MutableSet<ScanResult>>(shadowOf(scanner), "scanResults").removeIf { it.device.address == address }
    }

    /**
     * Flags, the complete local name, and manufacturer data: a company id, then the two version
     * characters and the two group-id characters.
     */
    fun advertisement(): ByteArray {
        val manufacturer = byteArrayOf(0x5D, 0x00) + (version + groupId).toByteArray()
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() +
            byteArrayOf((manufacturer.size + 1).toByte(), 0xFF.toByte()) + manufacturer
    }

    private fun connect(device: BluetoothDevice, newGatt: BluetoothGatt) {
        gatt = newGatt
        val controller = BLEController()
        val service = BluetoothGattService(controller.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(controller.UUID_CHARA1,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        val shadow = shadowOf(newGatt)
        shadow.addDiscoverableService(service)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                packets.add(c.value.copyOf())
                app.onCharacteristicWrite(gatt, c, status)
            }
        })
        // A light answers after the connect call has returned.
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(device.address) }
    }
}
