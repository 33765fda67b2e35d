/*
 * Shows a two-row, sideways-scrolling grid of color effects with speed and power seek bars, and
 * sends the chosen effect index, speed and power to the BLE controller. In group control the three
 * values go into a float map entry under "EFFECT"; otherwise they become one effect command
 * packet. onResume builds a fresh adapter, wires the listeners and then restores the saved index,
 * speed and power, and setting the bars fires onProgressChanged, which sends the restored values.
 * onPause writes the current selection and bar values back to config. The adapter keeps the
 * selected index and a shared highlight flag that the fragment turns on whenever speed is zero.
 */
package com.telroto.rd.desal.fragment

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.data.ColorEffect
import com.telroto.rd.desal.util.Config

import java.util.ArrayList

import org.json.JSONObject

class EffectModeFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener {

    lateinit var adapter: MyRecyclerViewAdapter
    /**
     * These hold the latest index, speed and power; every command sends all three together, so
     * each must be current before any send.
     */
    var _id:Int = 0
    var _spd:Int = 0
    var _pwr:Int = 0
    /**
     * Holds the speed from before a tap on the already-selected effect set it to zero, so the next
     * tap can restore it.
     */
    var _prevSpd:Int = 0

    init {
        isBarBleVisible = true
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.e(javaClass.simpleName,"onProgressChanged -> seekBar:$seekBar, progress:$progress")
        // One listener serves both bars, so the bar is found by comparing identity with each view
        // looked up on every call.
        if(seekBar === requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_spd_bar)){
            val textView = requireView().findViewById<TextView>(R.id.fragment_effect_mode_spd_text)
            textView.text = progress.toString()
            _spd = progress
            // A speed of zero marks the effect as paused, shown through the adapter's highlight
            // flag.
            if(_spd == 0){
                adapter.setHighLight(true)
            }else{
                adapter.setHighLight(false)
            }
        }
        else if(seekBar === requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_pwr_bar)){
            val textView = requireView().findViewById<TextView>(R.id.fragment_effect_mode_pwr_text)
            textView.text = progress.toString()
            _pwr = progress
        }
        // Runs for any progress change, including ones set in code, so restoring or toggling the
        // bars also sends a command.
        if(mActivity.bleController.isGroupControl){
            writeToHashMap("EFFECT", floatArrayOf(
                _id.toFloat(),
                _spd.toFloat(),
                _pwr.toFloat()
            ))
        }else{
            // toByte keeps only the low 8 bits, so a progress value of 100 gives the byte 100,
            // while values above 127 come out negative.
            mActivity.bleController.cmdBytes = BLEPacket.cmdModeEffect(
                _id.toByte(),
                _spd.toByte(),
                _pwr.toByte()
            )
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_effect_mode, container, false)
    }

    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.lobby_mode_effect)
        mActivity.supportActionBar?.subtitle = null

        requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_spd_bar).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_pwr_bar).setOnSeekBarChangeListener(this)

        requireView().findViewById<RecyclerView>(R.id.fragment_effect_mode_recycler).layoutManager = GridLayoutManager(mActivity, 1)
        // A new adapter on each resume starts with no selection, so the selection comes only from
        // the saved config below.
        adapter = MyRecyclerViewAdapter(this)

        // This horizontal two-row layout replaces the one set above, so cells fill column by
        // column and the list scrolls sideways.
        val layoutManager = GridLayoutManager(mActivity, 2, GridLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.fragment_effect_mode_recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.fragment_effect_mode_recycler).layoutManager = layoutManager
        // onResume runs on every return to the fragment, and this check keeps spacing from
        // stacking up; 5 dp at density 2 gives 10 px.
        if(requireView().findViewById<RecyclerView>(R.id.fragment_effect_mode_recycler).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(R.id.fragment_effect_mode_recycler).addItemDecoration(
                GELModeFragment.SpacesItemDecoration((5 * resources.displayMetrics.density).toInt())
            )
        }
        adapter.setItemClickListener(object :
            EffectModeFragment.MyRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: EffectModeFragment.MyRecyclerViewAdapter.ViewHolder, position: Int) {
                adapter.getItem(position)
                _id = position

                // A tap on the selected effect toggles pause: if paused, speed goes back to
                // _prevSpd, otherwise speed is stored and set to zero. The change in progress
                // fires onProgressChanged, which sends the command and updates the highlight.
                if(adapter.selectedId == position){
                    if(adapter.isHighlight){
                        requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_spd_bar).progress = _prevSpd
                    }else{
                        _prevSpd = requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_spd_bar).progress
                        requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_spd_bar).progress = 0
                    }
                }else{
                    // A new effect moves no bar, so the command is sent here directly with the
                    // current speed and power.
                    adapter.selectedId = position

                    if(mActivity.bleController.isGroupControl){
                        writeToHashMap("EFFECT", floatArrayOf(
                            _id.toFloat(),
                            _spd.toFloat(),
                            _pwr.toFloat()
                        ))
                    }else{
                        mActivity.bleController.cmdBytes = BLEPacket.cmdModeEffect(_id.toByte(), _spd.toByte(), _pwr.toByte())
                    }
                }
                // A full refresh redraws both the old and the new selected cells.
                adapter.notifyDataSetChanged()
            }
        })
        adapter.data = ColorEffect.EFFECT_LIST
        adapter.notifyDataSetChanged()

        // retrieve last profile selection/settings
        val config = mActivity.config.getSettingByFragmentTag(Config.FRAG_EFFECT)
        // With no saved setting the defaults are index 0, speed 50 and power 100.
        val effIdx = config.optInt(Config.FIELD_I_IDX,0)
        val effSpd = config.optInt(Config.FIELD_I_SPD,50)
        val effIsi = config.optInt(Config.FIELD_I_ISI,100)
        // _id must be set before the bars below change, because their change events send _id.
        _id = effIdx
        adapter.setSelection(effIdx)
        // The highlight is set directly because a saved speed of zero may match the bar's current
        // progress and so fire no change event.
        if(effSpd == 0) adapter.setHighLight(true)
        requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_spd_bar).progress = effSpd
        requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_pwr_bar).progress = effIsi
    }

    override fun onPause() {
        super.onPause()

        // store the selection setting
        val setting = JSONObject()
        setting.put(Config.FIELD_I_IDX, adapter.selectedId)
        setting.put(Config.FIELD_I_SPD, requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_spd_bar).progress)
        setting.put(Config.FIELD_I_ISI, requireView().findViewById<SeekBar>(R.id.fragment_effect_mode_pwr_bar).progress)
        mActivity.config.putSettingByFragmentTag(Config.FRAG_EFFECT, setting)
        // The settings are saved at once, so the values survive even if the activity is destroyed
        // after pausing.
        mActivity.config.save()
    }

    class MyRecyclerViewAdapter internal constructor(private val effectModeFragment: EffectModeFragment) : RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {
        private val mInflater = LayoutInflater.from(effectModeFragment.mActivity)
        private val mActivity = effectModeFragment.mActivity
        lateinit var data: ArrayList<ColorEffect.ColorEffectData>
        private var mClickListener: ItemClickListener? = null
        /**
         * -1 matches no position, so no cell draws as chosen until setSelection or a click sets an
         * index.
         */
        var selectedId: Int = -1
        var isHighlight: Boolean = false

        fun setHighLight(highlight:Boolean){
            isHighlight = highlight
            // Only the selected cell is rebound here; other bound cells keep their previous
            // selected state until they are rebound.
            this.notifyItemChanged(this.selectedId)
        }

        fun setSelection(idx:Int){
            Log.e(javaClass.simpleName, "setSelection: $idx")
            selectedId = idx
            this.notifyDataSetChanged()
        }

        // inflates the cell layout from xml when needed
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.fragment_effect_mode_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = data[position]
            // The hovered state marks the chosen cell, while the selected state carries the shared
            // pause flag on every cell that is bound.
            holder.bk.isHovered = selectedId == position
            holder.bk.isSelected = isHighlight
            holder.bk.isEnabled = false
            holder.name.setText(data.nameRes)
            holder.img.setImageResource(data.imgRes)
        }

        // total number of cells
        override fun getItemCount(): Int {
            return data.size
        }
        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var img: ImageView = itemView.findViewById(R.id.fragment_effect_mode_it_img)
            var name: TextView = itemView.findViewById(R.id.fragment_effect_mode_it_name)
            var bk: ImageButton = itemView.findViewById(R.id.fragment_effect_mode_it_bk)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // adapterPosition is the cell's current index in the adapter and is passed to the
                // listener as the effect index.
                if (mClickListener != null) mClickListener!!.onItemClick(this, adapterPosition)
                Log.e("ViewHolder", "listener: $mClickListener")
            }
        }

        // convenience method for getting data at click position
        internal fun getItem(id: Int): ColorEffect.ColorEffectData {
            return data[id]
        }

        // allows clicks events to be caught
        internal fun setItemClickListener(itemClickListener: ItemClickListener) {
            this.mClickListener = itemClickListener
        }

        // implemented by the owner to respond to item clicks
        interface ItemClickListener {
            fun onItemClick(view: ViewHolder, position: Int)
        }
    }

    /**
     * Every side gets the same inset, so two neighboring cells end up twice the space apart.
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
