/*
 * Lets the user pick a Rosco or Lee colour gel from a two-row horizontal grid and set its power
 * with a seek bar. The choice is then sent either as a BLE command packet or, under group control,
 * as a float triple written to the shared map. The spinner picks the series and swaps the
 * adapter's list, and a tile tap or a power change rebuilds the command from the selected gel's x
 * and y. onResume restores the saved index, power and series in a fixed order that leans on the
 * seek-bar and spinner callbacks, and onPause writes the current state back to the config.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.telroto.rd.desal.MainActivity
import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.data.ColorGel
import com.telroto.rd.desal.util.Config
import org.json.JSONObject

class GELModeFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Index of the chosen gel in the current list, or -1 when none is chosen; it is sent as the
     * gel id byte, and onProgressChanged uses it to look up x and y.
     */
    var _id: Int = 0
    /**
     * Current power from the seek bar; it also feeds the tile colour in onBindViewHolder.
     */
    var _pwr: Int = 0
    var _x = 0.0f
    var _y = 0.0f

    var adapter: MyRecyclerViewAdapter? = null

    /**
     * 0 means Rosco and any other value means Lee, matching the spinner order in gelSeries.
     */
    var gelMode: Int = 0
    lateinit var gelSeries: Array<String>

    /**
     * Selection waiting for the next onItemSelected to apply it after the list is swapped; -1
     * means nothing is pending.
     */
    var adapterWillSelectedIdx: Int = -1

    init {
        isBarBleVisible = true
    }

    /**
     * Binds ColorGelData rows to tiles and tracks the highlighted row in selectedId; it reads the
     * fragment's mActivity and _pwr, so it must be built after the fragment is attached.
     */
    class MyRecyclerViewAdapter(private val gelModeFragment: GELModeFragment) : RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {

        private val mInflater: LayoutInflater
        private val mActivity: MainActivity

        /**
         * Must be assigned before the list is laid out, or the lateinit read in getItemCount
         * throws; onResume assigns it in the same pass that attaches the adapter.
         */
        lateinit var data: ArrayList<ColorGel.ColorGelData>

        private var mClickListener: ItemClickListener? = null

        /**
         * Position drawn as highlighted, or -1 for none; onPause persists this value as the saved
         * index.
         */
        var selectedId: Int = -1

        init {
            this.mActivity = gelModeFragment.mActivity
            this.mInflater = LayoutInflater.from(mActivity)
        }

        /**
         * Rebinds every tile, since both the old and the new highlight must be redrawn.
         */
        fun setSelection(idx: Int) {
            Log.e(javaClass.simpleName, "setSelection: $idx")
            selectedId = idx
            notifyDataSetChanged()
        }

        internal fun setItemClickListener(itemClickListener: ItemClickListener) {
            mClickListener = itemClickListener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.fragment_gel_mode_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val it = data[position]

            // The highlight is shown through the hovered state of the background button.
            holder.bk.isHovered = (selectedId == position)
            holder.bk.isEnabled = false

            holder.name.text = it.name
            holder.no.text = it.no
            holder.value.text = String.format("x: %.03f, y: %.03f", it.x, it.y)

            // Dividing the pixel dimension by density turns it back into a dp-sized number for
            // textSize, which reads its argument as sp; for example, 48 px at density 2.0 becomes
            // 24.
            val scaledDensity = mActivity.resources.displayMetrics.density
            // Names under 8 characters, such as a 3-letter name, get font_headline2; longer ones
            // get font_headline.
            if (it.name.length < 8)
                holder.name.textSize =  mActivity.resources.getDimension(R.dimen.font_headline2) / scaledDensity
            else
                holder.name.textSize =  mActivity.resources.getDimension(R.dimen.font_headline) / scaledDensity

            // Set image
            val rgb = mActivity.convertCIExyToRGB(it.x, it.y, gelModeFragment._pwr)
            // The tint depends on the current power as well as x and y, so a power change needs
            // every tile rebound.
            holder.img.setColorFilter(Color.rgb(rgb[0],rgb[1],rgb[2]), PorterDuff.Mode.ADD)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        internal fun getItem(i: Int): ColorGel.ColorGelData {
            return data[i]
        }

        interface ItemClickListener {
            fun onItemClick(view: ViewHolder, position: Int)
        }

        /**
         * The whole item view is the click target and reports adapterPosition to the listener.
         */
        inner class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {

            var img: ImageView
            var name: TextView
            var no: TextView
            var value: TextView
            var bk: ImageButton
            init {
                img = itemView.findViewById(R.id.fragment_gel_mode_it_img)
                name = itemView.findViewById(R.id.fragment_gel_mode_it_name)
                no = itemView.findViewById(R.id.fragment_gel_mode_it_no)
                value = itemView.findViewById(R.id.fragment_gel_mode_it_val)
                bk = itemView.findViewById(R.id.fragment_gel_mode_it_bk)

                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                mClickListener?.onItemClick(this, adapterPosition)
                Log.e("ViewHolder", "listener: $mClickListener")
            }

        }

    }

    /**
     * Runs for user drags and also for the progress restore in onResume. It updates the label and
     * _pwr, reloads the selected gel's x and y (zero when _id is -1), refreshes tiles for the new
     * tint, then emits the command.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seekBar == view!!.findViewById<SeekBar>(R.id.fragment_gel_mode_pwr_bar)) {
            val v = view!!.findViewById<TextView>(R.id.fragment_gel_mode_pwr_text)
            v.text = "$progress"

            _pwr = progress
        }

        // With _id at -1 the packet still goes out, with id byte -1 and x and y zero.
        if (_id >= 0) {
            val it = adapter?.getItem(_id)!!
            _x = it.x
            _y = it.y
        } else {
            _x = 0.0f
            _y = 0.0f
        }

        adapter?.notifyDataSetChanged()

        // Under group control, [x, y, power] is stored under a key per series instead of setting a
        // packet; otherwise the new packet replaces cmdBytes.
        if (mActivity.bleController.isGroupControl) {
            val v = floatArrayOf(_x, _y, _pwr.toFloat())
            if (gelMode != 0)
                writeToHashMap("GEL_LEE", v)
            else
                writeToHashMap("GEL_ROSCO", v)
        } else {
            mActivity.bleController.cmdBytes = (
                if (gelMode != 0)
                    BLEPacket.cmdModeLeeGel(_id.toByte(), _x, _y, _pwr.toByte())
                else
                    BLEPacket.cmdModeRoscoGel(_id.toByte(), _x, _y, _pwr.toByte())
            )
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Fires on user picks and after onResume's setSelection. Position 0 loads Rosco, 1 loads Lee,
     * and anything else loads an empty list. A pending index from onResume is applied once and
     * then cleared; otherwise the highlight and _id are reset, so no index from the previous list
     * carries over.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.e(javaClass.simpleName, "onItemSelected")

        when (position) {
            0 -> adapter?.data = ColorGel.ROSCO_GEL_LIST
            1 -> adapter?.data = ColorGel.LEE_GEL_LIST
            else -> adapter?.data = arrayListOf<ColorGel.ColorGelData>()
        }

        if (adapterWillSelectedIdx >= 0) {
            adapter?.setSelection(adapterWillSelectedIdx)
            adapterWillSelectedIdx = -1
        } else {
            adapter?.setSelection(-1)
            _id = -1
        }

        // Set last, so gelMode always names the series now displayed.
        gelMode = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gel_mode, container, false)
    }

    /**
     * Rebuilds the whole screen on every resume; the order of the restore steps at the end
     * matters.
     */
    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.lobby_mode_gel)
        mActivity.supportActionBar?.setSubtitle(R.string.lobby_group2)

        // Init Combobox
        gelSeries = arrayOf<String>(context!!.resources.getString(R.string.gel_rosco), context!!.resources.getString(R.string.gel_lee))

        // Init PowerBar
        view!!.findViewById<SeekBar>(R.id.fragment_gel_mode_pwr_bar).setOnSeekBarChangeListener(this)

        // Init Cells
        // define a layout
        val layoutManager = GridLayoutManager(mActivity, 1)
        // The two-row horizontal manager set below replaces this one.
        view!!.findViewById<RecyclerView>(R.id.fragment_gel_mode_recycler).setLayoutManager(layoutManager)

        // specify an adapter
        adapter = MyRecyclerViewAdapter(this)
        val mGridLayoutManager = GridLayoutManager(mActivity, 2 /* 2 rows */, GridLayoutManager.HORIZONTAL, false)
        view!!.findViewById<RecyclerView>(R.id.fragment_gel_mode_recycler).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.fragment_gel_mode_recycler).setLayoutManager(mGridLayoutManager)

        // Setup Space of each item in RecyclerView
        if (view!!.findViewById<RecyclerView>(R.id.fragment_gel_mode_recycler).getItemDecorationCount() == 0) {
            view!!.findViewById<RecyclerView>(R.id.fragment_gel_mode_recycler).addItemDecoration(SpacesItemDecoration((5 * resources.displayMetrics.density).toInt()))
        }

        // A tap stores x, y and id, but the command is sent only when a different tile is tapped;
        // tapping the selected tile again just redraws.
        adapter?.setItemClickListener(object : MyRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: MyRecyclerViewAdapter.ViewHolder, position: Int) {
                val item = adapter?.getItem(position)!!
                Log.e("itemClickListener", "pos: ${position} -> name: ${item.name}")

                _x = item.x
                _y = item.y
                _id = position

                if (adapter!!.selectedId != position) {
                    adapter?.selectedId = position

                    if (mActivity.bleController.isGroupControl) {
                        val v = floatArrayOf(item.x, item.y, _pwr.toFloat())
                        if (gelMode != 0)
                            writeToHashMap("GEL_LEE", v)
                        else
                            writeToHashMap("GEL_ROSCO", v)
                    } else {
                        mActivity.bleController.cmdBytes = (
                            if (gelMode != 0)
                                BLEPacket.cmdModeLeeGel(position.toByte(), item.x, item.y, _pwr.toByte())
                            else
                                BLEPacket.cmdModeRoscoGel(position.toByte(), item.x, item.y, _pwr.toByte())
                        )
                    }
                }

                adapter?.notifyDataSetChanged()
            }
        })

        // Default list before the spinner fires; it is replaced below by the saved series.
        adapter?.data = ColorGel.ROSCO_GEL_LIST
        adapter?.notifyDataSetChanged()


        // Init Spinner
        val dataAdapter = ArrayAdapter<String>(mActivity, R.layout.fragment_gel_mode_spinner_item, gelSeries)
        val spinner = view!!.findViewById<Spinner>(R.id.fragment_gel_mode_spinner)
        spinner.setAdapter(dataAdapter)
        spinner.setOnItemSelectedListener(this)

        // Set Old Data
        val obj = mActivity.config.getSettingByFragmentTag(Config.FRAG_GEL)
        // Missing fields default to 0, which means the first gel, zero power and Rosco.
        val idx = obj.optInt(Config.FIELD_I_IDX, 0)
        val pwr = obj.optInt(Config.FIELD_I_ISI, 0)
        val gel = obj.optInt(Config.FIELD_I_GEL, 0)

        _id = idx
        gelMode = gel
        // The saved series' list, so the power restore below reads the saved gel from it.
        adapter?.data = if (gel != 0) ColorGel.LEE_GEL_LIST else ColorGel.ROSCO_GEL_LIST

        // first, set power
        val powerBar = view!!.findViewById<SeekBar>(R.id.fragment_gel_mode_pwr_bar)
        // Triggers onProgressChanged only if pwr differs from the current progress; that call
        // reads the gel at _id from the list set above and sends it.
        powerBar.progress = pwr

        // second, set adapter selected; applied once the spinner selection reloads the list
        adapterWillSelectedIdx = idx

        // The resulting onItemSelected reloads the series list and applies adapterWillSelectedIdx.
        view!!.findViewById<Spinner>(R.id.fragment_gel_mode_spinner).setSelection(gel, false)
    }

    /**
     * Saves the highlighted index, power and series, then writes the config; it relies on the
     * adapter and view set up in onResume.
     */
    override fun onPause() {
        super.onPause()

        val obj = JSONObject()
        obj.put(Config.FIELD_I_IDX, adapter!!.selectedId)
        obj.put(Config.FIELD_I_ISI, view!!.findViewById<SeekBar>(R.id.fragment_gel_mode_pwr_bar).progress)
        obj.put(Config.FIELD_I_GEL, view!!.findViewById<Spinner>(R.id.fragment_gel_mode_spinner).selectedItemPosition)
        mActivity.config.putSettingByFragmentTag(Config.FRAG_GEL, obj)
        mActivity.config.save()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    // ItemDecoration for 2D grid
    class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        /**
         * The same space is added on all four sides, so neighbouring tiles end up twice that
         * distance apart.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            // Add left space
            outRect.left = space

            // Add right space
            outRect.right = space

            // Add bottom space
            outRect.bottom = space

            // Add top space
            outRect.top = space

        }
    }

}
