/*
 * Shows a four-column grid of sixteen numbered slots and lets the user connect or disconnect a BLE
 * device and turn group control on or off. Selection, lock, mode and color for each slot live in
 * maps on the activity's bleController. onResume rebuilds the screen each time it runs: the
 * connect button's label and action, the switch, the blur overlay, a fresh adapter and click
 * listeners. The listeners edit the maps and redraw the grid, and the adapter reads the same maps
 * when binding, so the maps carry state from taps to rendering. Map keys run 1 to 16 while adapter
 * positions run 0 to 15.
 */
package com.telroto.rd.desal.fragment

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.telroto.rd.desal.R
import com.telroto.rd.desal.data.ColorEffect
import com.github.angads25.toggle.LabeledSwitch
import com.github.angads25.toggle.interfaces.OnToggledListener
import com.github.mmin18.widget.RealtimeBlurView

import java.util.ArrayList

/**
 * Serves as the toggle listener for the group-control switch, registered on it in onResume.
 */
class BLEControllerFragment : BaseFragment(), OnToggledListener{

    /**
     * Replaced with a new instance on every onResume; the grid listeners read it, and they are
     * only set after it is assigned.
     */
    lateinit var adapter: MyRecyclerViewAdapter

    override fun onSwitched(
        toggleableView: LabeledSwitch?,
        isOn: Boolean
    ) {
        // Any other toggled view is ignored; view!! throws if this fires after the fragment's view
        // is gone.
        if(toggleableView == view!!.findViewById<LabeledSwitch>(R.id.fragment_ble_controller_sw1)) {
            // Storing the flag on bleController lets onResume restore the switch and blur to the
            // same state later.
            mActivity.bleController.isGroupControl =
                    view!!.findViewById<LabeledSwitch>(R.id.fragment_ble_controller_sw1).isOn

            val blur = view!!.findViewById<RealtimeBlurView>(R.id.fragment_ble_controller_blur)
            // The blur overlay covers the grid while group control is off and is removed while it
            // is on.
            blur.visibility = if (isOn) View.GONE else View.VISIBLE
            // These three menu items are shown only while group control is on; a null
            // actionBarMenu or a missing item makes the !! throw.
            mActivity.actionBarMenu?.findItem(R.id.action_dark)!!.isVisible = isOn
            mActivity.actionBarMenu?.findItem(R.id.action_save_config)!!.isVisible = isOn
            mActivity.actionBarMenu?.findItem(R.id.action_load_config)!!.isVisible = isOn
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e(javaClass.simpleName, "BLEControllerFragment, onCreateView")
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ble_controller, container, false)
    }

    override fun onResume() {
        super.onResume()
        Log.v(javaClass.simpleName, "isDarkControl = ${mActivity.bleController.isDarkControl}")
        mActivity.supportActionBar?.setTitle(R.string.fragment_ble_controller)
        // Stays true only while this screen is resumed; onPause clears it.
        mActivity.bleController.isNoModeScreen = true

        // The listeners below capture these references and write through them.
        val selHashMap = mActivity.bleController.selHashMap
        val selHashMapLock = mActivity.bleController.selHashMapLock
        val modeHashMap = mActivity.bleController.modeHashMap

        // This only turns the items on; when group control is off their visibility is left as
        // onSwitched or earlier code set it.
        if(mActivity.bleController.isGroupControl){
            mActivity.actionBarMenu?.findItem(R.id.action_dark)!!.isVisible = true
            mActivity.actionBarMenu?.findItem(R.id.action_save_config)!!.isVisible = true
            mActivity.actionBarMenu?.findItem(R.id.action_load_config)!!.isVisible = true
        }

        if(mActivity.bleController.bleDeviceInfo != null){
            // When bleDeviceInfo is set but no id can be read, neither branch runs and the label
            // and button keep their previous text and listener.
            val deviceId = mActivity.bleController.bleDeviceInfo?.parsedAd?.ds811Id()
            if(deviceId != null){
                view!!.findViewById<TextView>(R.id.fragment_ble_controller_btn1_lb1).text =
                        String.format(mActivity.resources.getString(R.string.ble_connected_device) +" #%s", deviceId)

                view!!.findViewById<TextView>(R.id.fragment_ble_controller_btn1_lb1)
                    .setTextColor(Color.GREEN)

                view!!.findViewById<Button>(R.id.fragment_ble_controller_btn1)
                    .setText(R.string.ble_disconnect)

                view!!.findViewById<Button>(R.id.fragment_ble_controller_btn1).apply {
                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Disconnect first clears all 16 slots to unselected, unlocked and
                            // mode "NA", then releases GATT and calls onResume directly so the
                            // screen is rebuilt from whatever bleDeviceInfo holds afterwards.
                            for(i in 1..16){
                                selHashMap[i] = false
                                selHashMapLock[i] = false
                                modeHashMap[i] = "NA"
                            }
                            mActivity.releaseGatt()
                            onResume()
                        }
                    })
                }
            }
        }
        else{
            view!!.findViewById<TextView>(R.id.fragment_ble_controller_btn1_lb1)
                .setText(R.string.ble_not_connected)

            view!!.findViewById<TextView>(R.id.fragment_ble_controller_btn1_lb1)
                .setTextColor(Color.RED)

            view!!.findViewById<Button>(R.id.fragment_ble_controller_btn1).apply {
                setText(R.string.ble_connect)
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Connecting means opening the scanner screen with its title string.
                        mActivity.displayView(BLEScannerFragment(), this@BLEControllerFragment.resources.getString(R.string.fragment_ble_scanner))
                    }
                })
            }
        }

        view!!.findViewById<LabeledSwitch>(R.id.fragment_ble_controller_sw1).apply {
            setOnToggledListener(this@BLEControllerFragment)
            isOn = mActivity.bleController.isGroupControl

            // Inside this apply, view still resolves to the fragment's root view, since the switch
            // has no such property.
            val blur = view!!.findViewById<RealtimeBlurView>(R.id.fragment_ble_controller_blur)
            blur.visibility = if (mActivity.bleController.isGroupControl) View.GONE else View.VISIBLE
        }

        // The adapter captures the maps when constructed, so a new one on each resume binds
        // whatever maps bleController holds at that point.
        adapter = MyRecyclerViewAdapter(this)
        adapter.itemNum = 16
        // Sixteen items in four columns give four rows.
        val itemLayoutManager = GridLayoutManager(mActivity, 4, RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.fragment_ble_controller_recycler)
            .apply {
                // The label is needed because a bare adapter here would refer to the
                // RecyclerView's own property, not the fragment's field.
                adapter = this@BLEControllerFragment.adapter
            }
            .apply {
                layoutManager = itemLayoutManager
            }!!.apply {
                // The RecyclerView survives across resumes, so without this check every resume
                // would stack another decoration and widen the gaps; at density 3.0 the spacing is
                // 6 px per side.
                if(itemDecorationCount == 0) {
                    addItemDecoration(
                        SpacesItemDecoration(
                            (2 * this@BLEControllerFragment.resources.displayMetrics.density).toInt()
                        )
                    )
                }
            }

        adapter.setItemClickListener(object : MyRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: MyRecyclerViewAdapter.ViewHolder, position: Int) {
                // Position 0 maps to slot 1, position 15 to slot 16.
                val slot = adapter.getItem(position).toInt()
                val selected = if(selHashMap[slot] == null) false else selHashMap[slot]!!
                val locked = if(selHashMapLock[slot] == null) false else selHashMapLock[slot]!!
                // An unselected, unlocked slot just becomes selected. Otherwise the mode is
                // cleared, the lock removed and selection flipped: a selected slot becomes
                // unselected, and an unselected but locked slot becomes selected and unlocked.
                if(selected == false && locked == false){
                    selHashMap[slot] = !selected
                }
                else{
                    modeHashMap[slot] = "NA"
                    selHashMapLock[slot] = false
                    selHashMap[slot] = !selected
                }
                // One tap changes a single slot, but the whole grid is rebound.
                adapter.notifyDataSetChanged()
            }
        })

        adapter.setItemLongClickListener(object : MyRecyclerViewAdapter.ItemLongClickListener{
            override fun onItemLongClick(view: MyRecyclerViewAdapter.ViewHolder, position: Int) {
                val slot = adapter.getItemLongClick(position).toInt()
                val selected = if(selHashMap[slot] == null) false else selHashMap[slot]!!
                val locked = if(selHashMapLock[slot] == null) false else selHashMapLock[slot]!!
                // Long press toggles the lock only on a selected slot; other slots stay as they
                // are, though the grid still redraws.
                if(selected == true){
                    selHashMapLock[slot] = !locked
                }
                adapter.notifyDataSetChanged()
            }
        })
    }


    override fun onPause() {
        super.onPause()
        mActivity.bleController.isNoModeScreen = false
    }



    /**
     * Renders each slot from bleController's maps and forwards taps and long presses to the
     * listeners the fragment sets.
     */
    class MyRecyclerViewAdapter(private val bleControllerFragment: BLEControllerFragment) :
        RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {
        var itemNum: Int = 0
        private val mActivity = bleControllerFragment.mActivity
        private val mInflater: LayoutInflater
        private val selHashMap = mActivity.bleController.selHashMap
        private val selHashMapLock = mActivity.bleController.selHashMapLock
        private val modeHashMap = mActivity.bleController.modeHashMap
        private val rgbHashMap = mActivity.bleController.rgbHashMap
        /**
         * Assigned only when a slot in "EFFECT" mode is bound.
         */
        lateinit var data: ArrayList<ColorEffect.ColorEffectData>

        private var mClickListener: ItemClickListener? = null
        private var mLongClickListener: ItemLongClickListener? = null

        init {
            mInflater = LayoutInflater.from(mActivity)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.fragment_ble_controller_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Adapter positions are zero-based while map keys start at 1.
            val slot = position + 1
            val selected = if(selHashMap[slot] == null) false else selHashMap[slot]!!
            val locked = if(selHashMapLock[slot] == null) false else selHashMapLock[slot]!!
            val currentMode = if(modeHashMap[slot] == null) "NA" else modeHashMap[slot]!!
            // An absent entry gives an empty array, so "EFFECT" slots need at least one stored
            // value and color modes at least three.
            val currentRgb = if(rgbHashMap[slot] == null) FloatArray(0) else rgbHashMap[slot]!!
            // slots that are not selected show no mode
            val mode = if((selected == false && locked == true) || selected == false) "NA" else currentMode

            // "NA" shows the plain background with no text, "EFFECT" shows the effect's name, and
            // any other mode paints the cell with the converted color.
            when(mode){
                "NA" -> {
                    holder.txt.setBackgroundResource(R.drawable.gel_item_bk_sel1)
                    holder.txt.text = ""
                }
                "EFFECT" -> {
                    data = ColorEffect.EFFECT_LIST
                    // The first stored value is an index into EFFECT_LIST, e.g. 2.0f selects the
                    // third entry.
                    val item = data[currentRgb[0].toInt()]
                    holder.txt.setBackgroundResource(R.drawable.gel_item_bk_sel1)
                    holder.txt.setText(item.nameRes)
                }
                else -> {
                    val rgb = convertToRgb(currentRgb, mode)
                    holder.txt.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]))
                    holder.txt.text = ""
                }
            }

            // The button's drawable states carry slot state: hovered means selected, selected
            // means locked.
            holder.bk.apply {
                isHovered = selected
                isSelected = locked
                isEnabled = false
            }
            // Shows "NA" for any slot that is not selected, whatever its stored mode.
            holder.mode.text = mode
            holder.text.text = "#$slot"
        }

        override fun getItemCount(): Int {
            return itemNum
        }


        /**
         * An inner class, so the click handlers can read the adapter's current listeners.
         */
        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
            var txt: TextView = itemView.findViewById(R.id.fragment_ble_controller_it_txt)
            var text: TextView = itemView.findViewById(R.id.fragment_ble_controller_it_val)
            var bk: ImageButton = itemView.findViewById(R.id.fragment_ble_controller_it_bk)
            var mode: TextView = itemView.findViewById(R.id.fragment_ble_controller_mode)

            init {
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
            }

            override fun onClick(view: View) {
                // adapterPosition is RecyclerView.NO_POSITION (-1) while the list is being laid
                // out; such a tap has no slot and is dropped.
                if (mClickListener != null && adapterPosition != RecyclerView.NO_POSITION) mClickListener!!.onItemClick(this, adapterPosition)
                Log.e("ViewHolder","listener: $mClickListener")
            }

            override fun onLongClick(view: View): Boolean {
                if (mLongClickListener != null && adapterPosition != RecyclerView.NO_POSITION) mLongClickListener!!.onItemLongClick(this, adapterPosition)
                Log.e("ViewHolder","listener: $mLongClickListener")
                // Returning true consumes the long press, so a normal click does not also fire for
                // the same touch.
                return true
            }
        }

        // allows clicks events to be caught
        internal fun setItemClickListener(itemClickListener: ItemClickListener) {
            this.mClickListener = itemClickListener
        }

        // allows clicks events to be caught
        internal fun setItemLongClickListener(itemLongClickListener: ItemLongClickListener) {
            this.mLongClickListener = itemLongClickListener
        }


        // parent fragment will implement this method to respond to click events
        interface ItemClickListener {
            fun onItemClick(view: ViewHolder, position: Int)
        }

        interface ItemLongClickListener {
            fun onItemLongClick(view: ViewHolder, position: Int)
        }


        /**
         * Turns a position into its slot number as text, e.g. 15 gives "16".
         */
        internal fun getItem(i: Int): String {
            return (i+1).toString()
        }

        /**
         * Same position-to-slot mapping as getItem, used by the long-press path.
         */
        internal fun getItemLongClick(i: Int): String {
            return (i+1).toString()
        }


        /**
         * Each mode reads colorPara in its own layout. For CCT, a second value of 0 gives about
         * (1.005 × 100 + 28) = 128.5, truncated to character code 128 before the CCT-to-xy
         * conversion.
         */
        private fun convertToRgb(colorPara: FloatArray, mode: String) : IntArray {
            // Starts as black; the HSI branch fills this same array rather than replacing it.
            var rgb = intArrayOf(0, 0, 0)
            when(mode){
                "CCT" -> {
                    // The second value holds the GM amount, passed on to the conversion
                    // as the character code that CCTModeFragment builds.
                    val cmode = ((1.005f + colorPara[1]) * 100 + 28).toInt().toChar()
                    val xy = FloatArray(2)
                    mActivity.convertCctToXy(colorPara[0], cmode, xy)
                    rgb = mActivity.convertCIExyToRGB(xy[0], xy[1], colorPara[2])
                }
                "RGB" -> {
                    // RGB values are truncated, not rounded: 254.7 becomes 254.
                    rgb = intArrayOf(
                        colorPara[0].toInt(),
                        colorPara[1].toInt(),
                        colorPara[2].toInt()
                    )
                }
                "HSI" -> {
                    // HSI components are truncated to ints before conversion, e.g. 359.9 becomes
                    // 359.
                    val hsi = intArrayOf(
                        colorPara[0].toInt(),
                        colorPara[1].toInt(),
                        colorPara[2].toInt()
                    )
                    // The conversion fills rgb in place instead of returning a new array.
                    mActivity.convertHsiToRgb(hsi, rgb)
                }
                else -> {
                    // Any other mode treats the first two values as CIE x and y and passes the
                    // third along unchanged.
                    rgb = mActivity.convertCIExyToRGB(colorPara[0], colorPara[1], colorPara[2])
                }
            }
            return rgb
        }

    }

    /**
     * Pads every side of each cell by space pixels, so neighboring cells end up 2 × space apart
     * and the outer edge keeps a single space.
     */
    class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = space
            outRect.right = space
            outRect.bottom = space
            outRect.top = space
        }
    }
}
