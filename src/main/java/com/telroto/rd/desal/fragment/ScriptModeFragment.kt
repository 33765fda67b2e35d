/*
 * Shows script names from the script-manager settings in a two-row grid that scrolls sideways, and
 * turns the chosen row and the power seek bar into a BLE play command stored on the activity's
 * controller. The write button builds a binary file and hands it to the activity to send: a
 * 16-byte header with a big-endian length and checksum, then one 128-byte page per group of up to
 * 13 command lines (a 24-byte package header plus 13 eight-byte lines). onPause saves the
 * selection and seek-bar progress to the script settings, and onResume reads them back.
 * loadScriptList separately copies bundled script assets to external storage when that folder is
 * empty, then parses the .dta files found there.
 */
package com.telroto.rd.desal.fragment

import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.telroto.rd.desal.MainActivity
import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.data.ScriptData
import com.telroto.rd.desal.util.Config

import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

import org.json.JSONArray
import org.json.JSONObject

class ScriptModeFragment:BaseFragment(), SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * The clicked view is matched against the two buttons found in the fragment's view. Manage
     * opens the script manager screen through the activity, and write runs the whole
     * encode-and-send path starting at encode_Header.
     */
    override fun onClick(v:View) {
        if (v == view!!.findViewById<Button>(R.id.fragment_script_mode_btn_manage)) {
            val targetFragment = ScriptManagerFragment()
            val title = resources.getString(R.string.script_management)
            mActivity.displayView(targetFragment, title)
        }
        else if (v == view!!.findViewById<Button>(R.id.fragment_script_mode_btn_write))
        {
            encode_Header()
        }
    }

    /**
     * _pwr is the last power seek-bar progress and becomes the third argument of every play
     * command; _spd is only read in this class, so every command carries 100.
     */
    var _pwr:Int = 0
    var _spd:Int = 100

    var scriptList:ArrayList<ScriptData> = ArrayList()

    /**
     * Zero-based selected row, -1 until the item listener sets it. Commands send _id+1, so the
     * first script goes out as 1.
     */
    var _id:Int = -1

    lateinit var adapter:MyRecyclerViewAdapter
    /**
     * jsonEffects is read in onResume and used only for row names. jsonEffects_A and jsonManager
     * are re-read in encode_Header, so encoding uses the settings as they are when write is
     * pressed.
     */
    var jsonEffects = JSONArray()
    lateinit var jsonEffects_A: JSONArray
    lateinit var jsonManager: JSONObject

    init{
        isBarBleVisible = true
    }

    /**
     * fromUser is not checked, so a programmatic setProgress (as in onResume) also rebuilds the
     * command. Example: progress 80 with row 2 selected stores cmdModeScriptPlay(3, 100, 80).
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.e(javaClass.simpleName, "onProgressChanged -> seekBar:" + seekBar + ", progress:" + progress)

        when (seekBar) {
            view!!.findViewById<SeekBar>(R.id.fragment_script_mode_pwr_bar) -> {
                val pwrText = view!!.findViewById<TextView>(R.id.fragment_script_mode_pwr_text)
                pwrText.setText(progress.toString())
                _pwr = progress
            }
        }

        mActivity.bleController.cmdBytes = BLEPacket.cmdModeScriptPlay((_id+1).toByte(), _spd.toByte(), _pwr.toByte())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_script_mode, container, false)
    }

    /**
     * Names are taken in array order, so adapter position i, the play id i+1 and the effect index
     * idx used in encoding all refer to the same effect. getString throws JSONException if an
     * entry has no name.
     */
    private fun loadScriptNames(): ArrayList<String> {
        val nameList = ArrayList<String>()

        for (i in 0 until jsonEffects.length()) {
            nameList.add(jsonEffects.getJSONObject(i).getString(Config.SCRIPT_NAME_S))
        }
        return nameList
    }

    /**
     * Scripts live under external storage in a folder named after the app, with a Script
     * subfolder, and the folder is created on first use. Assets are copied in only when it holds
     * no files at all.
     */
    fun loadScriptList():ArrayList<ScriptData> {
        var sdCardRoot = Environment.getExternalStorageDirectory()
        val destDirPath = sdCardRoot.absolutePath + File.separator + this@ScriptModeFragment.getString(R.string.app_name)
        val destScriptDir = destDirPath + File.separator + "Script"

        val destDir = File(destScriptDir)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }

        val fileList = destDir.listFiles()
        if (fileList.isEmpty()) {

            val assetManager = mActivity.assets
            val nameArray = assetManager.list("script")

            var inStream : InputStream? = null
            var outStream : OutputStream? = null

            // Each asset file is copied on its own. A failure is logged and the loop moves on to
            // the next name, and the finally block closes the streams either way.
            for (fileName in nameArray) {

                val assetsPath = "script" + File.separator + fileName
                val destPath = destScriptDir + File.separator + fileName

                try {
                    inStream = assetManager.open(assetsPath)
                    val destFile = File(destPath)
                    outStream = FileOutputStream(destFile)

                    outStream.flush()
                    // copyTo writes the whole remaining stream; the second argument only sets its
                    // buffer size.
                    inStream.copyTo(outStream, inStream.available())
                }
                catch (e: Exception ) {
                    Log.e("$this", "Failed to copy asset file: $assetsPath", e);
                }
                finally {
                    try {
                        if (inStream != null)        inStream.close();
                        if (outStream != null)        outStream.close();
                    }
                    catch (e: IOException) {}
                }
            }
        }

        // A name is kept only if its last dot comes after the first character and the text from
        // that dot is exactly ".dta". For example, "show.dta" passes, ".dta" fails because its dot
        // is at index 0, and "show.DTA" fails because the match is case-sensitive.
        val fileNameFilter = FilenameFilter { dir, nam ->
            if(nam.lastIndexOf('.')>0)
            {
                // get last index for '.' char
                val lastIndex = nam.lastIndexOf('.');

                // get extension
                val str = nam.substring(lastIndex);

                // match path name extension
                if(str == ".dta")
                {
                    return@FilenameFilter true;
                }
            }
            false
        }
        val list = destDir.listFiles(fileNameFilter)
        // Clearing first keeps repeated calls from duplicating entries. Files whose ScriptData
        // reports isValid false are dropped.
        scriptList.clear()
        for (i in list.indices){
            Log.e("${this.javaClass.simpleName} -> loadScriptList", "scriptList[$i]: ${list[i]}")
            val bytes = list[i].readBytes()
            val s = ScriptData(bytes)
            if (s.isValid)
                scriptList.add(s)
        }
        return scriptList
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onResume() {
        super.onResume()

        val actionBar = mActivity.supportActionBar
        if (null != actionBar) {


            actionBar.setTitle(R.string.lobby_mode_script)
            actionBar.subtitle = null

        }

        // Row names come from the script-manager settings, the same source that encode_Header
        // later encodes.
        var json = mActivity.config.getSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER)
        jsonEffects = json.optJSONArray(Config.SCRIPT_ITEM_A)

        var btnWrite = view!!.findViewById<Button>(R.id.fragment_script_mode_btn_manage)
        btnWrite.setOnClickListener(this)
        btnWrite = view!!.findViewById<Button>(R.id.fragment_script_mode_btn_write)
        btnWrite.setOnClickListener(this)

        // The listener must be attached before the setProgress call further down, so that the
        // restored progress also updates the text, _pwr and the command.
        view!!.findViewById<SeekBar>(R.id.fragment_script_mode_pwr_bar).setOnSeekBarChangeListener(this)

        view!!.findViewById<RecyclerView>(R.id.fragment_script_mode_recycler).layoutManager = GridLayoutManager(mActivity, 1)


        adapter = MyRecyclerViewAdapter(this)
        view!!.findViewById<RecyclerView>(R.id.fragment_script_mode_recycler).setAdapter(adapter)
        val numberOfColumns = 2
        // With a horizontal GridLayoutManager the span count is the number of rows, so items fill
        // two rows and scroll sideways. This replaces the manager set a few lines above.
        view!!.findViewById<RecyclerView>(R.id.fragment_script_mode_recycler).layoutManager = GridLayoutManager(mActivity, numberOfColumns, RecyclerView.HORIZONTAL, false)

        // The RecyclerView keeps its decorations across resumes. Without this check every resume
        // would add another spacing, and the gaps would grow. Example: at density 2.0 the space is
        // 10 px per side.
        if (view!!.findViewById<RecyclerView>(R.id.fragment_script_mode_recycler).itemDecorationCount == 0)
        {
            view!!.findViewById<RecyclerView>(R.id.fragment_script_mode_recycler).addItemDecoration(SpacesItemDecoration((5 * resources.displayMetrics.density).toInt()))
        }
        // Tapping the already selected row only updates _id and sends nothing. Picking a different
        // row moves selectedId and stores a new play command. The redraw at the end refreshes
        // every row's hover state.
        val itemClickListener = object: MyRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: MyRecyclerViewAdapter.ViewHolder?, position: Int) {
                // No row: a tap during relayout, or no saved selection.
                if (position == RecyclerView.NO_POSITION) return
                adapter.getItem(position)

                _id = position

                if (adapter.selectedId == position) {
                    adapter.isHighlight
                }
                else
                {
                    adapter.selectedId = position

                    mActivity.bleController.cmdBytes = BLEPacket.cmdModeScriptPlay((_id+1).toByte(), _spd.toByte(), _pwr.toByte())
                }
                adapter.notifyDataSetChanged()
            }
        }

        adapter.setItemClickListener(itemClickListener)

        // data must be set before setSelection, because that reads data.size and getItemCount
        // reads the lateinit data.
        adapter.data = loadScriptNames()
        adapter.notifyDataSetChanged()

        // FIELD_I_IDX and FIELD_I_ISI are the keys onPause writes, with defaults 0 and 100. The
        // highlight is turned on only when the stored FIELD_I_SPD value is exactly 0; it defaults
        // to 50.
        json = mActivity.config.getSettingByFragmentTag(Config.FRAG_SCRIPT)
        val lastSelect = json.optInt(Config.FIELD_I_IDX, 0)
        val power = json.optInt(Config.FIELD_I_SPD, 50)
        val time = json.optInt(Config.FIELD_I_ISI, 100)
        view!!.findViewById<SeekBar>(R.id.fragment_script_mode_pwr_bar).setProgress(time)
        // setSelection sets selectedId before it fires the listener, so the listener takes the
        // same-row branch: it only sets _id and sends no command. A saved -1 arrives as
        // NO_POSITION and returns at once.
        adapter.setSelection(lastSelect)

        if (power == 0)
        {
            adapter.setHighLight(true)
        }
    }

    /**
     * Pages per effect are the line count divided by 13, rounded up. For example, 27 lines give 3
     * pages, 26 give 2, and 0 give 0, so an effect with no lines adds no package. jsonEffects_A
     * must already be set by encode_Header.
     */
    private fun calcEffectPage(): IntArray
    {
        val pagePerEffect: IntArray = IntArray(jsonEffects_A.length())

        for (effectIndex in pagePerEffect.indices){

            val numOfCmdLine = jsonEffects_A.getJSONObject(effectIndex).getJSONArray(Config.SCRIPT_ELEMENT_A).length()
            if (numOfCmdLine % 13 == 0)
                pagePerEffect[effectIndex] = (numOfCmdLine / 13)
            else
                pagePerEffect[effectIndex] = ((numOfCmdLine / 13) + 1)
        }

        return pagePerEffect
    }//end calcEffectPage()

    /**
     * The settings are reloaded so the file matches the current script list. Then the payload is
     * built, and the header and payload are joined and passed to sendScriptCmd.
     */
    fun encode_Header()
    {
        jsonManager = mActivity.config.getSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER)
        jsonEffects_A = jsonManager.getJSONArray(Config.SCRIPT_ITEM_A)

        Log.e(this.javaClass.simpleName, "jsonEffects_A length = " + jsonEffects_A.length())

        val bytes_Payload: ByteArray

        bytes_Payload = encode_Payload()

        Log.e(this.javaClass.simpleName, "bytes_Payload length = " + bytes_Payload.size)

        // ByteBuffer is big-endian by default, so the most significant byte comes first. For
        // example, a total of 272 becomes 00 00 01 10.
        val bytes_FileLength: ByteArray = ByteBuffer.allocate(4).putInt(bytes_Payload.size+MainActivity.FILE_HEADER_SIZE).array()
        // The checksum covers only the payload bytes, not the header.
        val bytes_FileChk: ByteArray = ByteBuffer.allocate(4).putInt(calcChecksum(bytes_Payload)).array()

        Log.e(this.javaClass.simpleName, "bytes_Payload chk = " + calcChecksum(bytes_Payload))
        Log.e(this.javaClass.simpleName, "bytes_FileLength[0] = " + bytes_FileLength[0] + ", bytes_FileLength[1] = " + bytes_FileLength[1] + ", bytes_FileLength[2] = " + bytes_FileLength[2] + ", bytes_FileLength[3] = " + bytes_FileLength[3])

        //Header = 16 bytes
        val bytes_Header = byteArrayOf('U'.toByte(),           //0
                                        'P'.toByte(),           //1
                                        'R'.toByte(),           //2
                                        'A'.toByte(),           //3
                                        'C'.toByte(),           //4
                                        'N'.toByte(),           //5
                                        ' '.toByte(),           //6
                                        ' '.toByte(),           //7
                                        bytes_FileLength[0],    //8
                                        bytes_FileLength[1],    //9
                                        bytes_FileLength[2],    //10
                                        bytes_FileLength[3],    //11
                                        bytes_FileChk[0],       //12
                                        bytes_FileChk[1],       //13
                                        bytes_FileChk[2],       //14
                                        bytes_FileChk[3])       //15

        val fileLength: Int = (bytes_Header.size + bytes_Payload.size)
        Log.e(this.javaClass.simpleName, "fileLength = $fileLength")
        val bytes_File = ByteArray(fileLength)

        // The header bytes are copied first, and the payload follows at offset 16.
        for (i in bytes_File.indices){
            if (i < bytes_Header.size){
                bytes_File[i] = bytes_Header[i]
            }
            else // for payload
            {
                bytes_File[i] = bytes_Payload[i-bytes_Header.size]
            }
        }//end for

        logHex(bytes_File)

        mActivity.sendScriptCmd(bytes_File)
    }//end encode_Header

    /**
     * Markers are printed at byte 0, byte 16 and then every 128 bytes after 16, which matches one
     * 24+13*8 byte page. Because of the else-if, byte 16 gets only the Payload marker, so the
     * first Package marker is Package1 at byte 144.
     */
    private fun logHex(bytes: ByteArray) {
        for (i in bytes.indices)
        {
            val s = String.format("%02X", bytes[i])
            if(i==0){Log.e(this.javaClass.simpleName, "======= Header =======")}
            else if(i==16){Log.e(this.javaClass.simpleName, "======= Payload =======")}
            else if((i-16)%128 == 0){
                val pkg = (i-16)/128
                Log.e(this.javaClass.simpleName, "======= Package$pkg =======")
            }
            Log.e(this.javaClass.simpleName, "bytes[$i] = 0x$s")
        }
    }

    /**
     * Effects are walked in order. Each page adds 14 arrays (a package header plus 13 lines), and
     * currentPage counts pages across all effects, so after the loop it is the total page count.
     */
    private fun encode_Payload():ByteArray
    {
        val merge: ByteArray
        val mergeList = ArrayList<ByteArray>()

        var currentPage = 0

        val effectPage:IntArray = calcEffectPage()


        for (idx in 0 until jsonEffects_A.length()){

            Log.e(this.javaClass.simpleName, "effectPage[idx] = " + effectPage[idx])
            for (subPage in 1..effectPage[idx]){

                val bytesPackage_A = encode_Package(idx, currentPage, subPage) //each package array

                mergeList.addAll(bytesPackage_A)
                currentPage++
            }
        }

        Log.e(this.javaClass.simpleName, "merge length = " + mergeList.size)

        // The buffer is sized as pages times FILE_PAGE_SIZE, and the arrays are copied back to
        // back. Each page contributes 128 bytes, so FILE_PAGE_SIZE must be at least 128, or the
        // copy runs past the end.
        merge = Convert_ByteArrayList_To_ByteArray(currentPage, mergeList)

        return merge
    }

    /**
     * Byte 1 is the effect index, byte 2 the page number across all effects, and byte 3 the total
     * page count of all effects; each is cut to one byte. Example: effects with 27 and 5 lines
     * have 3 and 1 pages, a total of 4, and the second effect's only page carries page number 3.
     */
    private fun encode_Package(idx: Int, currentPage: Int, subPage:Int): ArrayList<ByteArray> {
        val packageList = ArrayList<ByteArray>()

        val bytes_Package: ByteArray

        val name = jsonEffects_A.getJSONObject(idx).getString(Config.SCRIPT_NAME_S)
        val numOfCmdLine = jsonEffects_A.getJSONObject(idx).getJSONArray(Config.SCRIPT_ELEMENT_A).length()

        Log.e(this.javaClass.simpleName, "name = $name")
        Log.e(this.javaClass.simpleName, "name byte array = ${name.toByteArray().size}")
        Log.e(this.javaClass.simpleName, "Total page = ${calcEffectPage().sum()}")

        //Header of Package
        bytes_Package = byteArrayOf(
            BLEPacket.CMD_MODE_SCRIPT_SET,  //0
            idx.toByte(),           //1
            (currentPage.toByte()),         //2
            (calcEffectPage().sum().toByte()),       //3
            ' '.toByte(),           //4
            ' '.toByte(),           //5
            ' '.toByte(),           //6
            ' '.toByte(),           //7
            ' '.toByte(),           //8
            ' '.toByte(),           //9
            ' '.toByte(),           //10
            ' '.toByte(),           //11
            ' '.toByte(),           //12
            ' '.toByte(),           //13
            ' '.toByte(),           //14
            ' '.toByte(),           //15
            ' '.toByte(),           //16
            ' '.toByte(),           //17
            ' '.toByte(),           //18
            ' '.toByte(),           //19
            ' '.toByte(),           //20
            ' '.toByte(),           //21
            ' '.toByte(),           //22
            ' '.toByte()           //23
        ) //initialize

        Log.e(this.javaClass.simpleName, "bytes_Package size = " + bytes_Package.size)

        // The name fills bytes 4..23, and any unused bytes stay as spaces. A name that encodes to
        // more than 20 bytes is cut at 20.
        for (i in 0 until minOf(name.toByteArray().size, 20)){            //name bytes length
            bytes_Package[i+4] = name.toByteArray()[i]
        }

        Log.e(this.javaClass.simpleName, "=====================")
        Log.e(this.javaClass.simpleName, "elements = $numOfCmdLine")
        Log.e(this.javaClass.simpleName, "subPage = $subPage")

        packageList.add(bytes_Package)

        for (cmdLineCount in (subPage-1)*13 until subPage*13){
            if (cmdLineCount >= numOfCmdLine)
            {
                packageList.add(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0))
            }
            else{
                val cmdLine = jsonEffects_A.getJSONObject(idx).getJSONArray(Config.SCRIPT_ELEMENT_A)
                val bytes_CmdLine = encode_CmdLine(cmdLine, cmdLineCount)
                packageList.add(bytes_CmdLine)
            }
        }

        Log.e(this.javaClass.simpleName, "Finish encode_CmdLine! packageList size = " + packageList.size)

        var packageLength = 0
        for (i in packageList)
        {
            packageLength += i.size
        }
        Log.e(this.javaClass.simpleName, "Finish encode_CmdLine! packageLength = $packageLength")

        return packageList
    }//end encode_Package()

    /**
     * The content fields are stored as strings and parsed with toInt or toFloat, so a non-numeric
     * value throws NumberFormatException. Byte 0 is the mode command, and bytes 6..7 always hold
     * the duration big-endian. For example, a duration of 1000 gives 0x03, 0xE8.
     */
    fun encode_CmdLine(jsonArray: JSONArray, cmdLine: Int): ByteArray
    {
        val bytesCmdLine: ByteArray
        val type = jsonArray.getJSONObject(cmdLine).getInt(Config.SCRIPT_TYPE_I)
        val duration = jsonArray.getJSONObject(cmdLine).getJSONObject(Config.SCRIPT_CONTENT_O).getString(Config.SCRIPT_CONTENT_DURATION)
        val intensity = jsonArray.getJSONObject(cmdLine).getJSONObject(Config.SCRIPT_CONTENT_O).getString(Config.SCRIPT_CONTENT_INTENSITY)
        val parameter1 = jsonArray.getJSONObject(cmdLine).getJSONObject(Config.SCRIPT_CONTENT_O).getString(Config.SCRIPT_CONTENT_PARAMETER1)
        val parameter2 = jsonArray.getJSONObject(cmdLine).getJSONObject(Config.SCRIPT_CONTENT_O).getString(Config.SCRIPT_CONTENT_PARAMETER2)
        val parameter3 = jsonArray.getJSONObject(cmdLine).getJSONObject(Config.SCRIPT_CONTENT_O).getString(Config.SCRIPT_CONTENT_PARAMETER3)
        var bytes = ByteArray(8)

        when (type)
        {
            // Each of the three parameters takes one byte, intensity goes in byte 4, and byte 5 is
            // zero.
            0 ->
            {
                //RGB
                bytes = byteArrayOf(BLEPacket.CMD_MODE_RGB,
                                            parameter1.toInt().toByte(),
                                            parameter2.toInt().toByte(),
                                            parameter3.toInt().toByte(),
                                            intensity.toInt().toByte(),
                                            0,
                                            ((duration.toInt() shr 8) and 0xFF).toByte(),
                                            (duration.toInt() and 0xFF).toByte()
                )
            }
            // parameter1 is split into high and low bytes. Byte 3 is round((parameter2+1)*100)+28.
            // Examples: parameter2 0.0 gives 128 (0x80), and -0.5 gives 78.
            1 ->
            {
                //CCT
                val i = Math.rint(((parameter2.toFloat()+1) * 100).toDouble()).toFloat().toInt() + 28
                val hiByte = parameter1.toInt() shr 8 and 0xFF
                val loByte = parameter1.toInt() and 0xFF

                bytes = byteArrayOf(BLEPacket.CMD_MODE_CCT,
                                            hiByte.toByte(),
                                            loByte.toByte(),
                                            i.toByte(),
                                            intensity.toInt().toByte(),
                                            0,
                                            ((duration.toInt() shr 8) and 0xFF).toByte(),
                                            (duration.toInt() and 0xFF).toByte()
                )
            }//end CCT case

            // Both coordinates are multiplied by 1000, truncated and stored as 16-bit big-endian.
            // For example, 0.3127 becomes 312, stored as 0x01, 0x38. Intensity sits in byte 5
            // here, with no zero byte.
            2 ->
            {
                //XY
                val x:Int = (parameter1.toFloat()*1000f).toInt()
                val y:Int = (parameter2.toFloat()*1000f).toInt()

                bytes = byteArrayOf(BLEPacket.CMD_MODE_XY,
                                                ((x shr 8) and 0xFF).toByte(),
                                                (x and 0xFF).toByte(),
                                                ((y shr 8) and 0xFF).toByte(),
                                                (y and 0xFF).toByte(),
                                                intensity.toInt().toByte(),
                                                ((duration.toInt() shr 8) and 0xFF).toByte(),
                                                (duration.toInt() and 0xFF).toByte()
                )
            }//end XY case

            // parameter1 takes two bytes big-endian, parameter2 one byte, intensity byte 4, and
            // byte 5 is zero.
            3 ->
            {
                //HSI
                bytes = byteArrayOf(BLEPacket.CMD_MODE_HSI,
                                            ((parameter1.toInt() shr 8) and 0xFF).toByte(),
                                            (parameter1.toInt() and 0xFF).toByte(),
                                            parameter2.toInt().toByte(),
                                            intensity.toInt().toByte(),
                                            0,
                                            ((duration.toInt() shr 8) and 0xFF).toByte(),
                                            (duration.toInt() and 0xFF).toByte()
                )
            }//end HSI case

            else ->
            {
                // unknown type: only the duration is filled in
                bytes[6] = ((duration.toInt() shr 8) and 0xFF).toByte()
                bytes[7] = (duration.toInt() and 0xFF).toByte()
            }
        }//end switch
        bytesCmdLine = bytes

        return bytesCmdLine
    }//end encode_CmdLine()

    fun Convert_ByteArrayList_To_ByteArray(totalPage: Int, list: ArrayList<ByteArray>): ByteArray
    {
        val byteArray = ByteArray(totalPage * MainActivity.FILE_PAGE_SIZE)
        var byteCount = 0

        Log.e(this.javaClass.simpleName, "totalPage = $totalPage")
        Log.e(this.javaClass.simpleName, "ByteArrayList size = " + list.size)

        for (i in list.indices)
        {
            for (j in list[i].indices)
            {
                byteArray[byteCount] = list[i][j]
                byteCount++
            }//end for
        }//end for
        return byteArray
    }

    /**
     * All bytes are summed as unsigned values. Inverting the sum and adding 1 negates it, so sum
     * plus checksum is 0 modulo 2^32. Example: bytes 0x01 and 0xFF sum to 256, which gives -256,
     * written as FF FF FF 00.
     */
    fun calcChecksum(bytes: ByteArray): Int
    {
        var chk = 0
        for (i in bytes)
            chk += (i.toInt() and 255)
        chk = 0xFFFFFFFFL.toInt() xor chk
        chk ++
        return chk
    }

    /**
     * The selected row and the power-bar progress are written under the same keys onResume reads.
     * This relies on onResume having created the adapter first.
     */
    override fun onPause()
    {
        super.onPause()

        val json = JSONObject()
        json.put(Config.FIELD_I_IDX, adapter.selectedId)
        json.put(Config.FIELD_I_ISI, view!!.findViewById<SeekBar>(R.id.fragment_script_mode_pwr_bar).progress)
        mActivity.config.putSettingByFragmentTag(Config.FRAG_SCRIPT, json)
        mActivity.config.save()
    }

    /**
     * The adapter holds the names, the selected position and one highlight flag shared by all
     * rows. The selected row is shown as hovered, every bound row takes isSelected from the shared
     * flag, and the background button is disabled.
     */
    class MyRecyclerViewAdapter internal constructor(private val scriptModeFragment: ScriptModeFragment) : RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {
        private var mClickListener: ItemClickListener? = null
        lateinit var data:ArrayList<String>
        private val mActivity:MainActivity = scriptModeFragment.mActivity
        var isHighlight = false
        private val mInflater: LayoutInflater = LayoutInflater.from(mActivity)
        var selectedId = -1

        /**
         * Only the selected row is rebound right away; other rows pick up the flag the next time
         * they are bound.
         */
        fun setHighLight(isHighlight: Boolean)
        {
            this.isHighlight = isHighlight
            notifyItemChanged(selectedId)
        }

        /**
         * An index below data.size, including -1, is passed on to the click listener as if the row
         * had been tapped.
         */
        fun setSelection(idx: Int) {
            Log.e(this.javaClass.simpleName, "setSelection: $idx")
            selectedId = idx
            notifyDataSetChanged()

            if (idx < data.size) {
                performItemClick()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.fragment_script_mode_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val name = data[position]
            holder.bk.isHovered = (selectedId == position)
            holder.bk.isSelected = isHighlight
            holder.bk.isEnabled = false
            holder.name.text = name

        }

        override fun getItemCount(): Int {
            return data.size
        }

        internal fun getItem(i: Int): String {
            return data[i]
        }

        internal fun setItemClickListener(itemClickListener: ScriptModeFragment.MyRecyclerViewAdapter.ItemClickListener) {
            mClickListener = itemClickListener
        }

        /**
         * Fires the listener with no holder, and is also how setSelection replays a saved choice.
         */
        fun performItemClick()
        {
            mClickListener?.onItemClick(null, selectedId)
        }

        /**
         * The holder is inner so it can reach mClickListener. getAdapterPosition can be
         * NO_POSITION during relayout, and the fragment's listener ignores that case.
         */
        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var img: ImageView
            var name: TextView
            var bk: ImageButton

            init {
                img = itemView.findViewById(R.id.fragment_script_mode_it_img)
                name = itemView.findViewById(R.id.fragment_script_mode_it_name)
                bk = itemView.findViewById(R.id.fragment_script_mode_it_bk)
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                mClickListener?.onItemClick(this, getAdapterPosition())
                Log.e("ViewHolder", "listener: " + mClickListener.toString())
            }
        }

        interface ItemClickListener {
            fun onItemClick(view: ViewHolder?, position: Int)
        }
    }

    /**
     * Every side gets the same space, so neighbouring items end up two spaces apart.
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
