/*
 * Scans for BLE devices in timed windows, lists the ones that pass an address or name filter, and
 * on a row tap hands the chosen device to the activity's bleController and opens a GATT
 * connection. onResume builds the list, creates the scan callback and starts a scan; the button
 * starts another one. Each scan start clears the result map, starts scanning and posts a stop
 * after SCAN_PERIOD. The callback fills a map keyed by device address and refreshes the adapter.
 * Both the callback and the adapter take their map from bleController.bleScanResults, so rows
 * follow that map's key order. onPause cancels the pending stop and stops the scan at once.
 */
package com.telroto.rd.desal.fragment

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEScanResult
import com.telroto.rd.desal.util.UPRAlert

class BLEScannerFragment : BaseFragment() {

    // Null while Bluetooth is off; nothing is scanned then.
    var bleScanner: BluetoothLeScanner? = null
    /**
     * Assigned in onResume before the first scan starts; both runnables read it.
     */
    lateinit var bleScanCallback: BleScanCallback

    /**
     * Posts the timed scan stop and the delayed alert dismissal; onPause removes only the pending
     * stop.
     */
    var mHandler = Handler()
    /**
     * Disables the button while a scan runs and clears the results so old rows disappear before
     * new ones arrive. If bleScanner is null nothing is scanned, but the stop is still posted, so
     * the button comes back after SCAN_PERIOD.
     */
    private val bleStartScan = object : Runnable{
        override fun run() {
            Log.e(this@BLEScannerFragment.javaClass.simpleName, "bleStartScan")

            // view!! throws if the fragment has no view when this runs.
            view!!.findViewById<Button>(R.id.fragment_ble_scanner_btn)?.run { isEnabled = false }
            bleScanCallback.resultOfScan.clear()
            recyclerAdapter.notifyDataSetChanged()
            bleScanner?.startScan(bleScanCallback)
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(bleStopScan, bleScanCallback.SCAN_PERIOD)
        }
    }
    /**
     * Re-enables the button and ends the scan. It is posted by bleStartScan and also run directly
     * by onPause and by a row tap, each of which removes the posted copy first.
     */
    private val bleStopScan = object : Runnable{
        override fun run() {
            Log.e(this@BLEScannerFragment.javaClass.simpleName, "bleStopScan")

            view!!.findViewById<Button>(R.id.fragment_ble_scanner_btn)?.run { isEnabled = true }
            bleScanner?.stopScan(bleScanCallback)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        Log.e(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_ble_scanner, container, false)
    }

    /**
     * All three are rebuilt on every onResume, so a resumed fragment gets a fresh adapter.
     */
    lateinit var recycler       : RecyclerView
    lateinit var recyclerAdapter: MyAdapter
    lateinit var recyclerManager: LinearLayoutManager
    override fun onResume() {
        super.onResume()

        // set title
        mActivity.supportActionBar?.setTitle(R.string.fragment_ble_scanner)

        // Each resume starts from an empty result list.
        mActivity.bleController.bleScanResults.clear()

        // recycler view set-up
        recycler = view!!.findViewById(R.id.fragment_ble_scanner_recycler)
        recyclerManager = LinearLayoutManager(context)
        recyclerAdapter = MyAdapter(this)
        recycler.setHasFixedSize(true)
        recycler.layoutManager = recyclerManager
        recycler.adapter = recyclerAdapter

        var divider = DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.divider)!!)
        // A view kept from before a pause has its divider and touch listener already.
        val isNewView = recycler.itemDecorationCount == 0
        if (isNewView) recycler.addItemDecoration(divider)

        // Local to this onResume call and captured by the listener closure. The listener is added
        // only once, so it keeps the counter from the first resume. It reads the recyclerAdapter
        // property, so it always sees the current adapter.
        var lastClickTime = 0L
        if (isNewView) recycler.addOnItemTouchListener(object : MyAdapter.OnItemTouchListener(context!!,  object: MyAdapter.OnItemTouchListener.OnItemClickListener{
            override fun onItemClick(view: View, position: Int) {
                // Taps within 500 ms of the last accepted tap are dropped: a tap at 10000 ms is
                // accepted, one at 10300 is ignored, and one at 10600 is accepted.
                if (SystemClock.elapsedRealtime() - lastClickTime < 500)
                    return
                lastClickTime = SystemClock.elapsedRealtime()

                Log.e(this@BLEScannerFragment.javaClass.simpleName, "onItemClick: $position, device:${recyclerAdapter.getItem(position)?.scanResult?.device?.name}")
                // A row left from before a rescan cleared the list has no device.
                recyclerAdapter.getItem(position)?.also {
                    // save selected device in controller
                    mActivity.bleController.bleDeviceInfo = it

                    // pass selected device to controller and create first GATT service to interact with
                    mActivity.bleController.bleGatt = it.scanResult.device.connectGatt(context, false, mActivity.bleController.bleGattCallback)

                    // Removing the posted stop before running it now ends the scan before
                    // connecting and keeps the stop from running a second time later.
                    mHandler.removeCallbacks(bleStopScan)
                    bleStopScan.run()
                    // start to connect
                    mActivity.alertProcess = UPRAlert.showBlurProcessingAlert(mActivity, "Bluetooth", "Connecting...", false)
                    // The alert is dismissed after 5000 ms whatever the connection outcome. This
                    // runnable is not removed in onPause.
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            mActivity.alertProcess?.dismiss()
                        }
                    }, 5000)
                }
            }

            override fun onItemLongClick(view: View, position: Int) {
                Log.e(this@BLEScannerFragment.javaClass.simpleName, "onItemLongClick: $position")
            }
        }){
        })

        // Looked up again on each resume, so a change in Bluetooth state since the last pause is
        // picked up.
        bleScanner = (mActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        // A new callback on each resume, given the controller's result map and this fragment for
        // adapter refreshes.
        bleScanCallback = BleScanCallback(this, mActivity.bleController.bleScanResults)
        Log.e(javaClass.simpleName, "bleStartScan -> bleScanCallback: $bleScanCallback")
        bleScanCallback.setContext(context!!)
        bleScanCallback.setStopScan(bleStopScan)
        // A scan starts on every resume without a button press.
        bleStartScan.run()
        view!!.findViewById<Button>(R.id.fragment_ble_scanner_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                bleStartScan.run()
            }
        })
    }

    /**
     * Runs the stop here so the scan does not outlive the visible fragment, and the button is
     * enabled again before the pause finishes.
     */
    override fun onPause() {
        mHandler.removeCallbacks(bleStopScan)
        bleStopScan.run()
        super.onPause()
    }

    /**
     * Results are keyed by device address, so repeated advertisements from one device replace its
     * entry instead of adding rows.
     */
    class BleScanCallback(var fragment: BLEScannerFragment, resultMap: MutableMap<String, BLEScanResult>) : ScanCallback() {
        private lateinit var stopScan: Runnable
        /**
         * Scan window length in milliseconds.
         */
        val SCAN_PERIOD: Long = 2000
        private var context: Context? = null
        var resultOfScan: MutableMap<String, BLEScanResult>

        init {
            resultOfScan = resultMap
        }

        fun setContext(context: Context) {
            this.context = context
        }

        fun setStopScan(runnable: Runnable) {
            stopScan = runnable
        }

        /**
         * Only this path refreshes the adapter. Batch results are added silently and show up at
         * the next refresh.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // This is called every time devices are detected.
            addScanResult(result)
            fragment.recyclerAdapter.notifyDataSetChanged()
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // This is called when batch mode scans are delivered.
            results?.forEach { addScanResult(it) }
        }

        /**
         * Uses the context stored by setContext, which onResume calls before scanning starts.
         */
        override fun onScanFailed(errorCode: Int) {
            // When scan fails.
            Toast.makeText(context, "藍牙BLE掃描失敗Error Code: $errorCode", Toast.LENGTH_SHORT).show()
        }

        fun ByteArray.toHexString(): String = this.joinToString("") { "%02x".format(it) }

        /**
         * Keeps a result if its whole address matches IDMatcher or its name contains the
         * controller's BLE_NAME. Under the pattern the first three octets must be 98:02:D8 and the
         * fourth must start with 2. For example, 98:02:D8:2A:11:22 matches and 98:02:D8:3A:11:22
         * does not.
         */
        fun addScanResult(scanResult: ScanResult?) {
            // Add new scan result into resultOfScan's MAP<String(Address), BLEScanResult>
            val rssi = scanResult?.rssi
            val device = scanResult?.device
            val address = device?.address
            // The !! throws on a null result. The wrapper is built before the filter runs, so
            // rejected results are built too.
            val result = BLEScanResult(scanResult!!)
            Log.e(this.javaClass.simpleName, "${device?.name}: ${device?.address}, rssi: $rssi")
            val IDMatcher = Regex("^98:02:D8:2+[0-9A-Fa-f]:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}")
            // Null or blank names become an empty string so that contains can be called on them.
            val deviceName = if(device?.name.isNullOrBlank()) "" else device!!.name
            if (address!!.matches(IDMatcher) || deviceName.contains(fragment.mActivity.bleController.BLE_NAME)){
                resultOfScan[address!!] = result
            }
        }
    }

    /* bluetooth scan device result recyclerView adapter
     *
     */
    class MyAdapter(val bleScannerFrag: BLEScannerFragment) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        /**
         * Looks up each row's text views once per holder instead of on every bind.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var textRssi: TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_rssi)
            var textName: TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_name)
            var textId  : TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_id)
            var textMac : TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_mac)
            var textVer : TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_ver)
        }

        /**
         * Read once when the adapter is built; the callback writes into the map taken from the
         * same property.
         */
        val bleMap = bleScannerFrag.mActivity.bleController.bleScanResults

        /**
         * The per-row click listener does nothing. Taps are handled by OnItemTouchListener.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)= ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_ble_scanner_item, parent, false).apply{ setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                }
            }) })

        /**
         * A position indexes the map's key iteration order. getItem and onBindViewHolder must use
         * the same lookup so that a tapped row resolves to the device it shows. The key list is
         * rebuilt on every call. A position past the map's end gives null.
         */
        fun getItem(i: Int): BLEScanResult? = bleMap.keys.elementAtOrNull(i)?.let { bleMap[it] }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val result = bleMap[bleMap.keys.toList()[position]]
            val device = result?.scanResult?.device

            var localName = result?.parsedAd?.localName
            // A null or blank advertised name is shown as "Unknown".
            holder.textName.text = if (localName.isNullOrBlank()) "Unknown" else localName
            holder.textId.text   = String.format("Group ID: #%s", result?.parsedAd?.ds811Id())
            holder.textVer.text  = String.format("Version: %s", result?.parsedAd?.ds811Ver())
            holder.textMac.text = device?.address
            // %02d pads to at least two digits: -60 becomes "-60 dBm" and 5 becomes "05 dBm".
            holder.textRssi.text = String.format("%02d dBm", result?.scanResult?.rssi)
        }

        override fun getItemCount() = bleMap.size

        /**
         * Classifies gestures from intercepted events alone. ACTION_DOWN records the point and
         * time. ACTION_MOVE marks a drag once either axis moves more than the touch slop.
         * ACTION_UP without a drag is a long press if held over 1000 ms and a tap otherwise. For
         * example, a down at 0 ms followed by an up at 1200 ms without moving reports
         * onItemLongClick, while an up at 300 ms reports onItemClick.
         */
        open class OnItemTouchListener(context: Context, private var mListener: OnItemClickListener) :
            RecyclerView.OnItemTouchListener {
            /**
             * The platform's scaled slop in pixels for this context, set once in init.
             */
            private var touchSlop = 0

            init {
                val configuration = ViewConfiguration.get(context)
                touchSlop = configuration.scaledTouchSlop
            }

            private var mDownTime = 0L
            private var mLastDownX = 0f
            private var mLastDownY = 0f
            private var isMove = false
            private var isSingleTapUp = false
            private var isLongPressUp = false



            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                val x = e.x
                val y = e.y
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mLastDownX = x
                        mLastDownY = y
                        mDownTime = System.currentTimeMillis()
                        isMove = false
                    }
                    MotionEvent.ACTION_MOVE -> if (Math.abs(x - mLastDownX) > touchSlop || Math.abs(
                            y - mLastDownY
                        ) > touchSlop
                    ) {
                        isMove = true
                    }

                    MotionEvent.ACTION_UP -> {
                        if (!isMove) {
                            if (System.currentTimeMillis() - mDownTime > 1000) {
                                isLongPressUp = true
                            } else {
                                isSingleTapUp = true
                            }
                        }
                    }
                }
                if (isSingleTapUp) {
                    val itemView = rv.findChildViewUnder(e.x, e.y)
                    // The flag is cleared before the check, so each up reports at most once. An up
                    // that lands outside every row is dropped and returns false.
                    isSingleTapUp = false
                    if (itemView != null) {
                        if (mListener != null) {
                            mListener!!.onItemClick(itemView, rv.getChildLayoutPosition(itemView))
                        }
                        // Returning true claims the gesture for this listener once an item has
                        // been reported.
                        return true
                    }
                } else if (isLongPressUp) {
                    val itemView = rv.findChildViewUnder(e.x, e.y)
                    isLongPressUp = false
                    if (itemView != null) {
                        if (mListener != null) {
                            mListener!!.onItemLongClick(itemView, rv.getChildLayoutPosition(itemView))
                        }
                        return true
                    }
                }
                return false
            }

            /**
             * Left empty because all handling happens in onInterceptTouchEvent.
             */
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                /*
                    可以不进行设置
                */
            }
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                /*
                    可以不进行设置
                */
            }

            /**
             * Receives the child view and its layout position. The fragment maps the position back
             * to a device through getItem.
             */
            interface OnItemClickListener {
                fun onItemClick(view: View, position: Int)
                fun onItemLongClick(view: View, position: Int)
            }
        }
    }
}
