package com.telroto.rd.desal

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import com.telroto.ios.ui.AlertView
import com.telroto.rd.desal.ble.BLEController
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.data.ScriptData
import com.telroto.rd.desal.fragment.BLEControllerFragment
import com.telroto.rd.desal.fragment.DarkControllerFragment
import com.telroto.rd.desal.fragment.LoadFragment
import com.telroto.rd.desal.fragment.LobbyFragment
import com.telroto.rd.desal.util.Config
import com.telroto.rd.desal.util.UPRAlert

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Hosts the screens in one container, owns the BLE controller and the settings, and sends what the
 * screens leave in the controller to the connected light.
 */
class MainActivity : AppCompatActivity() {

    interface OnSaveMenuClickListener {
        fun saveConfig()
        fun loadConfig()
    }

    val bleController = BLEController()
    lateinit var config: Config
    var actionBarMenu: Menu? = null
    var saveMenuClickListener: OnSaveMenuClickListener? = null
    var alertProcess: AlertView? = null
    lateinit var fwBin: ScriptData
    private lateinit var fwBytes: ByteArray

    private val handler = Handler(Looper.getMainLooper())
    // What the light last got. It starts as an empty packet, so nothing is sent before a screen
    // sets a command.
    private var sentPacket = ByteArray(128)
    private var fileAlert: AlertView? = null
    private var filePackets = 0

    private val sender = object : Runnable {
        override fun run() {
            sendPending()
            handler.postDelayed(this, SEND_PERIOD)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        config = Config(this)
        bleController.bleGattCallback = BleGattCallback()
        fwBytes = assets.open(FW_IMAGE).use { it.readBytes() }
        fwBin = ScriptData(fwBytes)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_container, LobbyFragment()).commit()
        }
        handler.post(sender)
    }

    override fun onDestroy() {
        handler.removeCallbacks(sender)
        super.onDestroy()
    }

    fun displayView(fragment: Fragment, title: String) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, fragment)
            .addToBackStack(title)
            .commit()
        supportActionBar?.title = title
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        actionBarMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_ble -> displayView(BLEControllerFragment(), getString(R.string.fragment_ble_controller))
            R.id.action_save -> saveMenuClickListener?.saveConfig()
            R.id.action_info -> UPRAlert.showAppInfoAlert(this)
            R.id.action_fw_update -> if (fwBin.isValid) sendFile(fwBytes, getString(R.string.action_fw_update))
            R.id.action_save_config -> UPRAlert.showSaveAlert(this, bleController)
            R.id.action_load_config -> displayView(LoadFragment(), getString(R.string.action_load_config))
            R.id.action_dark -> displayView(DarkControllerFragment(), getString(R.string.fragment_dark_mode))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Sends a script file (16-byte header, then 128-byte pages) to the light.
     */
    fun sendScriptCmd(bytes: ByteArray) {
        sendFile(bytes, getString(R.string.lobby_mode_script))
    }

    /**
     * Queues the file's header and each of its pages as one write each; sendPending sends them in
     * order, one per completed write, and shows the share sent.
     */
    private fun sendFile(bytes: ByteArray, title: String) {
        if (!bleController.isConnected()) {
            UPRAlert.showNotification(this, title, getString(R.string.ble_not_connected))
            return
        }
        val packets = arrayListOf(bytes.copyOfRange(0, FILE_HEADER_SIZE))
        for (start in FILE_HEADER_SIZE until bytes.size step FILE_PAGE_SIZE) {
            packets.add(bytes.copyOfRange(start, minOf(start + FILE_PAGE_SIZE, bytes.size)))
        }
        filePackets = packets.size
        bleController.cmdQueue = packets
        fileAlert = UPRAlert.showBlurProcessingAlert(this, title, getString(R.string.sending), false, isIndeterminate = false)
        sendPending()
    }

    /**
     * One write at a time: a file being sent goes first, then the packet the screens' state makes,
     * when it differs from what the light last got.
     */
    fun sendPending() {
        if (!bleController.isConnected() || bleController.isBusy) return
        val queue = bleController.cmdQueue
        if (!queue.isNullOrEmpty()) {
            bleController.writeCharacteristicGatt(queue.removeAt(0))
            UPRAlert.progressBar?.progress = (filePackets - queue.size) * 100 / filePackets
            return
        }
        fileAlert?.dismiss()
        fileAlert = null
        val packet = packetToSend() ?: return
        if (packet.contentEquals(sentPacket)) return
        sentPacket = packet
        bleController.writeCharacteristicGatt(packet)
    }

    /**
     * Group control off: the mode command in all 16 slots, none on a screen without a mode. Group
     * control on: each slot with a mode carries its own command, or dark when dark control has it.
     */
    private fun packetToSend(): ByteArray? {
        if (!bleController.isGroupControl) {
            return if (bleController.isNoModeScreen) null else BLEPacket.wrapCmdToPacket(-1, bleController.cmdBytes)
        }
        val packet = ByteArray(128)
        for (i in 1..16) {
            val mode = bleController.modeHashMap[i]
            val cmd = when {
                bleController.isDarkControl && bleController.selDarkHashMap[i] == true -> BLEPacket.cmdModeRgb(0, 0, 0)
                mode == null || mode == "NA" -> continue
                else -> bleController.cmdByteHashMap[i] ?: continue
            }
            BLEPacket.wrapChannelCmdToPacket(packet, i - 1, cmd)
        }
        return packet
    }

    /**
     * Cleared before the disconnect, whose state change comes back here.
     */
    fun releaseGatt() {
        val gatt = bleController.bleGatt
        bleController.bleGatt = null
        bleController.bleGattService = null
        bleController.bleGattCharacteristic = null
        bleController.bleDeviceInfo = null
        bleController.isBusy = false
        sentPacket = ByteArray(128)
        gatt?.disconnect()
        gatt?.close()
    }

    /**
     * The 8-byte command of a slot's mode and values. params must hold at least three values. Any
     * mode not listed is encoded with cmdModeXy. A byte keeps only the low 8 bits of the integer
     * part, so 200f becomes -56.
     */
    fun buildModeCmd(mode: String, params: FloatArray): ByteArray {
        return when (mode) {
            "CCT" -> BLEPacket.cmdModeCCTemp(params[0].toInt(), params[1], params[2].toInt().toByte())
            "HSI" -> BLEPacket.cmdModeHsi(params[0].toInt(), params[1].toInt().toByte(), params[2].toInt().toByte())
            "RGB" -> BLEPacket.cmdModeRgb(params[0].toInt().toByte(), params[1].toInt().toByte(), params[2].toInt().toByte())
            "EFFECT" -> BLEPacket.cmdModeEffect(params[0].toInt().toByte(), params[1].toInt().toByte(), params[2].toInt().toByte())
            else -> BLEPacket.cmdModeXy(params[0], params[1], params[2].toInt().toByte())
        }
    }

    /**
     * CIE xy of a colour temperature (Kim et al.'s cubic fit of the Planckian locus), moved off the
     * locus in CIE 1960 uv by the green-magenta amount: gm carries (1 + g) * 100 + 28 as a
     * character code, and g = 1 is DUV_PER_GM towards green.
     */
    fun convertCctToXy(cct: Float, gm: Char, xy: FloatArray) {
        val g = ((gm.code - 28) / 100.0 - 1).coerceIn(-1.0, 1.0)
        val (u, v) = locusUv(cct.toDouble())
        val (u2, v2) = locusUv(cct + 1.0)
        val len = Math.hypot(u2 - u, v2 - v)
        // The normal that points away from the locus towards green (higher v).
        val nu = (v2 - v) / len
        val nv = -(u2 - u) / len
        val uu = u + g * DUV_PER_GM * nu
        val vv = v + g * DUV_PER_GM * nv
        val d = 2 * uu - 8 * vv + 4
        xy[0] = (3 * uu / d).toFloat()
        xy[1] = (2 * vv / d).toFloat()
    }

    private fun locusUv(t: Double): Pair<Double, Double> {
        val x = if (t <= 4000) -0.2661239e9 / (t * t * t) - 0.2343589e6 / (t * t) + 0.8776956e3 / t + 0.179910
        else -3.0258469e9 / (t * t * t) + 2.1070379e6 / (t * t) + 0.2226347e3 / t + 0.240390
        val y = when {
            t <= 2222 -> -1.1063814 * x * x * x - 1.34811020 * x * x + 2.18555832 * x - 0.20219683
            t <= 4000 -> -0.9549476 * x * x * x - 1.37418593 * x * x + 2.09137015 * x - 0.16748867
            else -> 3.0817580 * x * x * x - 5.87338670 * x * x + 3.75112997 * x - 0.37001483
        }
        val d = -2 * x + 12 * y + 3
        return Pair(4 * x / d, 6 * y / d)
    }

    /**
     * sRGB 0-255 to CIE xy; black, which has no chromaticity, gives D65 white.
     */
    fun convertRgbToXy(rgb: IntArray, xy: FloatArray) {
        val r = linear(rgb[0])
        val g = linear(rgb[1])
        val b = linear(rgb[2])
        val x = 0.4124 * r + 0.3576 * g + 0.1805 * b
        val y = 0.2126 * r + 0.7152 * g + 0.0722 * b
        val z = 0.0193 * r + 0.1192 * g + 0.9505 * b
        val sum = x + y + z
        xy[0] = if (sum == 0.0) D65_X else (x / sum).toFloat()
        xy[1] = if (sum == 0.0) D65_Y else (y / sum).toFloat()
    }

    private fun linear(c: Int): Double {
        val v = c / 255.0
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    /**
     * HSI (H 0-360, S 0-100, I 0-100) to RGB 0-255 by the standard sector formulas, clamped.
     */
    fun convertHsiToRgb(hsi: IntArray, rgb: IntArray) {
        val h = (hsi[0] % 360 + 360) % 360
        val s = hsi[1] / 100.0
        val i = hsi[2] / 100.0
        val sector = h / 120
        val rad = Math.toRadians((h - sector * 120).toDouble())
        val low = i * (1 - s)
        val high = i * (1 + s * cos(rad) / cos(Math.toRadians(60.0) - rad))
        val rest = 3 * i - low - high
        // In each 120-degree sector one channel leads, the next follows and the third is lowest.
        rgb[sector] = channel(high)
        rgb[(sector + 1) % 3] = channel(rest)
        rgb[(sector + 2) % 3] = channel(low)
    }

    private fun channel(v: Double) = (v * 255).roundToInt().coerceIn(0, 255)

    /**
     * xyY to sRGB 0-255, with Y the intensity 0-100, each channel clamped.
     */
    fun convertCIExyToRGB(x: Float, y: Float, Y: Float): IntArray {
        if (y <= 0f) return intArrayOf(0, 0, 0)
        val lum = Y / 100.0
        val cx = x / y * lum
        val cz = (1 - x - y) / y * lum
        val r = 3.2406 * cx - 1.5372 * lum - 0.4986 * cz
        val g = -0.9689 * cx + 1.8758 * lum + 0.0415 * cz
        val b = 0.0557 * cx - 0.2040 * lum + 1.0570 * cz
        return intArrayOf(encode(r), encode(g), encode(b))
    }

    fun convertCIExyToRGB(x: Float, y: Float, Y: Int): IntArray = convertCIExyToRGB(x, y, Y.toFloat())

    private fun encode(v: Double): Int {
        val c = v.coerceIn(0.0, 1.0)
        return channel(if (c <= 0.0031308) 12.92 * c else 1.055 * c.pow(1 / 2.4) - 0.055)
    }

    inner class BleGattCallback : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                runOnUiThread { releaseGatt() }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(bleController.UUID_SERVICE)
            bleController.bleGattService = service
            bleController.bleGattCharacteristic = service?.getCharacteristic(bleController.UUID_CHARA1)
            runOnUiThread { alertProcess?.dismiss() }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            bleController.isBusy = false
            handler.post { sendPending() }
        }
    }

    companion object {
        const val SEND_PERIOD = 50L
        const val FW_IMAGE = "firmware.bin"
        const val FILE_HEADER_SIZE = 16
        const val FILE_PAGE_SIZE = 128
        const val DUV_PER_GM = 0.02
        const val D65_X = 0.3127f
        const val D65_Y = 0.3290f
    }
}
