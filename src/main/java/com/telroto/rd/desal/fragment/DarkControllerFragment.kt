/*
 * Shows a four-column grid of 16 numbered slots and lets the user mark each slot in a selection
 * map kept by the activity's bleController, with a switch that sets that controller's
 * isDarkControl flag. onResume wires the switch, the two bulk buttons and the adapter's item click
 * listener. Each of those handlers writes to bleController state and then calls
 * notifyDataSetChanged, so the adapter redraws every slot from the same shared maps. onPause
 * reverses onResume: it shows the hidden menu items again, turns isDarkControl off and clears all
 * 16 selections.
 */
package com.telroto.rd.desal.fragment

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.telroto.rd.desal.MainActivity
import com.telroto.rd.desal.R
import com.telroto.rd.desal.data.ColorEffect
import com.github.angads25.toggle.LabeledSwitch
import com.github.angads25.toggle.interfaces.OnToggledListener
import kotlinx.android.synthetic.main.fragment_dark_controller.*

class DarkControllerFragment : BaseFragment(), OnToggledListener, View.OnClickListener {

    // A new adapter is created on every onResume, so it is set only after the first resume.
    // onSwitched and onClick reach it only through listeners that are registered there.
    lateinit var adapter: MyRecyclerViewAdapter

    // Only sw1 is handled. Redrawing matters because onBindViewHolder copies isDarkControl into
    // each slot's bk.isEnabled, so toggling enables or disables every slot.
    override fun onSwitched(toggleableView: LabeledSwitch, isOn: Boolean) {
        if (toggleableView == fragment_dark_controller_sw1) {
            mActivity.bleController.isDarkControl = fragment_dark_controller_sw1.isOn

            adapter.notifyDataSetChanged()
        }
    }

    override fun onClick(v: View?) {
        // Keys are slot numbers 1 to 16, which match idx = position + 1 in the adapter.
        val selDarkHashMap: HashMap<Int, Boolean> = mActivity.bleController.selDarkHashMap

        // Select sets all 16 slots to true and cancel sets them to false. Any other view leaves
        // the map unchanged.
        if (v == fragment_dark_controller_btn_select) {
            (1..16).forEach {
                selDarkHashMap[it] = true
            }
            adapter.notifyDataSetChanged()
        } else if (v == fragment_dark_controller_btn_cancel_select) {
            (1..16).forEach {
                selDarkHashMap[it] = false
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.e(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_dark_controller, container, false)
    }

    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.fragment_dark_mode)
        // isNoModeScreen stays true only while this screen is resumed. onPause sets it back to
        // false.
        mActivity.bleController.isNoModeScreen = true

        // These four items stay hidden while the screen is resumed. onPause shows the same four
        // items again, so both lists must stay in step.
        mActivity.actionBarMenu?.findItem(R.id.action_fw_update)?.isVisible = false
        mActivity.actionBarMenu?.findItem(R.id.action_dark)?.isVisible = false
        mActivity.actionBarMenu?.findItem(R.id.action_save_config)?.isVisible = false
        mActivity.actionBarMenu?.findItem(R.id.action_load_config)?.isVisible = false

        val selDarkHashMap: HashMap<Int, Boolean> = mActivity.bleController.selDarkHashMap

        fragment_dark_controller_sw1.setOnToggledListener(this)
        fragment_dark_controller_btn_select.setOnClickListener(this)
        fragment_dark_controller_btn_cancel_select.setOnClickListener(this)

        // The switch starts from the stored flag. Because onPause always clears isDarkControl, the
        // switch shows off on each return unless other code sets the flag in between.
        fragment_dark_controller_sw1.isOn = mActivity.bleController.isDarkControl
        adapter = MyRecyclerViewAdapter(this)
        adapter.itemNum = 16

        val gridLayoutManager = GridLayoutManager(mActivity, 4, LinearLayoutManager.VERTICAL, false)

        fragment_dark_controller_recycler.adapter = adapter
        fragment_dark_controller_recycler.layoutManager = gridLayoutManager

        // onResume can run more than once on the same view, so the spacing decoration is added
        // only while none exists. Otherwise the gaps would grow on every resume.
        if (fragment_dark_controller_recycler.itemDecorationCount == 0) {
            val spacingInPixels = (2 * resources.displayMetrics.density).toInt()
            fragment_dark_controller_recycler.addItemDecoration(DarkControllerFragment.SpacesItemDecoration(spacingInPixels))
        }

        adapter.setItemClickListener(object: MyRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: MyRecyclerViewAdapter.ViewHolder, position: Int) {
                // getItem turns a position into its slot number, so position 0 becomes key 1, the
                // same key onBindViewHolder reads. A missing key counts as unchecked, so the first
                // click sets it to true.
                var idx = adapter.getItem(position).toInt()
                var isChecked = selDarkHashMap[idx] ?: false

                selDarkHashMap[idx] = !isChecked
                adapter.notifyDataSetChanged()
            }
        })
    }

    override fun onPause() {
        super.onPause()

        mActivity.bleController.isNoModeScreen = false

        mActivity.actionBarMenu?.findItem(R.id.action_fw_update)?.isVisible = true
        mActivity.actionBarMenu?.findItem(R.id.action_dark)?.isVisible = true
        mActivity.actionBarMenu?.findItem(R.id.action_save_config)?.isVisible = true
        mActivity.actionBarMenu?.findItem(R.id.action_load_config)?.isVisible = true

        // Leaving the screen always turns control off and clears every slot, so no selection
        // carries over to other screens.
        mActivity.bleController.isDarkControl = false
        val selDarkHashMap: HashMap<Int, Boolean> = mActivity.bleController.selDarkHashMap

        (1..16).forEach {
            selDarkHashMap[it] = false
        }
    }

    // Draws itemNum slots from the maps held by bleController. It keeps references to those maps
    // from construction time, so it sees later changes only while bleController keeps the same map
    // objects.
    class MyRecyclerViewAdapter(private val darkControllerFragment: DarkControllerFragment) : RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {

        private val mActivity: MainActivity = darkControllerFragment.mActivity

        private val mInflater: LayoutInflater = LayoutInflater.from(darkControllerFragment.mActivity)
        private val selDarkHashMap: HashMap<Int, Boolean> = mActivity.bleController.selDarkHashMap
        private val modeHashMap: HashMap<Int, String> = mActivity.bleController.modeHashMap
        private val rgbHashMap: HashMap<Int, FloatArray> = mActivity.bleController.rgbHashMap

        /**
         * Assigned only when an EFFECT slot is bound, just before it is indexed.
         */
        lateinit var data: ArrayList<ColorEffect.ColorEffectData>

        var itemNum = 0
        private var mClickListener: ItemClickListener? = null


        interface ItemClickListener {
            fun onItemClick(view: MyRecyclerViewAdapter.ViewHolder, position: Int)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyRecyclerViewAdapter.ViewHolder {
            val view = mInflater.inflate(R.layout.fragment_ble_controller_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyRecyclerViewAdapter.ViewHolder, position: Int) {

            // Positions start at 0 and slot keys start at 1. For example, position 3 reads key 4
            // and is labelled "#4".
            val idx = position + 1
            val isChecked = selDarkHashMap[idx] ?: false
            // A slot with no stored mode shows as "NA", with the plain item background and an
            // empty label.
            val mode = modeHashMap[idx] ?: "NA"
            val colorPara = rgbHashMap[idx] ?: FloatArray(0)

            when (mode) {
                "NA" -> {
                    holder.txt.setBackgroundResource(R.drawable.gel_item_bk_sel1)
                    holder.txt.text = ""
                }
                "EFFECT" -> {
                    data = ColorEffect.EFFECT_LIST

                    // For EFFECT the first parameter is an index into EFFECT_LIST, so 2.0f selects
                    // the third entry.
                    val effectIdx = colorPara[0].toInt()
                    val effectData = data[effectIdx]
                    holder.txt.setBackgroundResource(R.drawable.gel_item_bk_sel1)
                    holder.txt.setText(effectData.nameRes)
                }
                else -> {
                    // Any mode other than NA and EFFECT is painted as a solid background colour
                    // built from its parameters.
                    val color = convertToRgb(colorPara, mode)
                    holder.txt.setBackgroundColor(Color.rgb(color[0], color[1], color[2]))
                    holder.txt.text = ""
                }
            }

            // The hover state shows the selection mark. The selected state is always cleared.
            holder.bk.isHovered = isChecked
            holder.bk.isSelected = false
            holder.bk.isEnabled = mActivity.bleController.isDarkControl

            holder.mode.text = mode
            holder.text.text = "#" + idx

            Log.v(javaClass.simpleName, "isSelected = " + mActivity.bleController.selHashMap[idx] +  ",isNoModeScreen = " + mActivity.bleController.isNoModeScreen + ", isDarkControl = " + mActivity.bleController.isDarkControl + ", isDark = " + isChecked)
        }

        // Items are numbered starting from 1
        internal fun getItem(id: Int): String {
            // For example, position 15 returns "16", the last slot when itemNum is 16.
            val value = id + 1
            return value.toString()
        }

        internal fun setItemClickListener(itemClickListener: ItemClickListener) {
            this.mClickListener = itemClickListener
        }

        override fun getItemCount(): Int {
            return itemNum
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            var txt: TextView
            var text: TextView
            var bk: ImageButton
            var mode: TextView

            init {
                txt = itemView.findViewById(R.id.fragment_ble_controller_it_txt)
                text = itemView.findViewById(R.id.fragment_ble_controller_it_val)
                bk = itemView.findViewById(R.id.fragment_ble_controller_it_bk)
                mode = itemView.findViewById(R.id.fragment_ble_controller_mode)

                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                if (mClickListener != null) {
                    // adapterPosition is passed on unchanged. The fragment's listener turns it
                    // into a slot number through getItem.
                    mClickListener!!.onItemClick(this@ViewHolder, adapterPosition)
                }
                Log.e("ViewHolder", "listener: $mClickListener")
            }
        }

        private fun convertToRgb(colorPara: FloatArray, mode: String): IntArray {
            // Starts as black, but every branch below replaces it.
            var color = intArrayOf(0, 0, 0)

            if (mode == "CCT") {
                var xy = FloatArray(2)
                // The first value is passed as the CCT, the second (GM) as the character code
                // that CCTModeFragment builds, and the third goes to the xy-to-RGB conversion.
                mActivity.convertCctToXy(colorPara[0], ((1.005f + colorPara[1]) * 100 + 28).toInt().toChar(), xy)
                color = mActivity.convertCIExyToRGB(xy[0], xy[1], colorPara[2])
            } else if (mode == "HSI") {
                // HSI components are truncated to Int before the conversion, which fills rgb in
                // place.
                var hsi = intArrayOf(colorPara[0].toInt(), colorPara[1].toInt(), colorPara[2].toInt())
                var rgb = intArrayOf(0, 0, 0)

                mActivity.convertHsiToRgb(hsi, rgb)
                color = rgb
            } else if (mode == "RGB") {
                // RGB parameters are truncated toward zero and used directly as the channels, so
                // 255.9f gives 255.
                color = intArrayOf(colorPara[0].toInt(), colorPara[1].toInt(), colorPara[2].toInt())
            } else {
                // Any other mode holds CIE xy coordinates
                color = mActivity.convertCIExyToRGB(colorPara[0], colorPara[1], colorPara[2])
            }

            return color
        }
    }

    class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        /**
         * The same space is added on all four sides, so neighbouring items end up two spaces
         * apart. At density 2.0 the space is 4 px, which puts 8 px between items.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = space
            outRect.right = space
            outRect.bottom = space

            outRect.top = space
        }
    }
}
