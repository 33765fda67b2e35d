// Stand-in for the synthetic view accessors that the kotlin-android-extensions compiler plugin
// makes for layout fragment_dark_controller (the plugin cannot run with kotlin-maven-plugin): each
// finds its view in the fragment's view.
package kotlinx.android.synthetic.main.fragment_dark_controller

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.github.angads25.toggle.LabeledSwitch
import com.telroto.rd.desal.R

val Fragment.fragment_dark_controller_sw1: LabeledSwitch
    get() = view!!.findViewById(R.id.fragment_dark_controller_sw1)

val Fragment.fragment_dark_controller_btn_select: Button
    get() = view!!.findViewById(R.id.fragment_dark_controller_btn_select)

val Fragment.fragment_dark_controller_btn_cancel_select: Button
    get() = view!!.findViewById(R.id.fragment_dark_controller_btn_cancel_select)

val Fragment.fragment_dark_controller_recycler: RecyclerView
    get() = view!!.findViewById(R.id.fragment_dark_controller_recycler)
