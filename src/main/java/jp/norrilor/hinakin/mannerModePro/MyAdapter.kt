/*
 * Binds each row of one widget's icon list, showing an icon, a name, an enable checkbox and a drag
 * handle. Row state lives in the shared MainActivity.instancemap entry for mAppWidgetId, indexed
 * by adapter position. Each row's myorder picks the drawable from MainActivity.drawables and the
 * name from the list passed in. Checkbox changes write enable back to that entry and refuse to
 * leave zero icons enabled. After each change the activity redraws its widget preview. Touching
 * the handle lets the activity's myItemTouchHelper drag the row.
 */
package jp.norrilor.hinakin.mannerModePro

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar

class MyAdapter(
    private val dataSet: ArrayList<iconList>,
    c: Context,
    private var mAppWidgetId: Int
) :
    RecyclerView.Adapter<MyAdapter.ViewHolder>() {
    /**
     * Holds the same list as dataSet, set in init. Names are looked up in it by a row's myorder,
     * not by its position.
     */
    private var i_iconlistarray: ArrayList<iconList>? = null
    private var context: Context? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView? = null
        var handlerView: ImageView? = null
        var textView: TextView? = null
        var checkBox: CheckBox? = null

        init {
            imageView =
                view.findViewById<ImageView>(R.id.iconimage)
            handlerView = view.findViewById<ImageView>(R.id.scrolltouch)
            textView =
                view.findViewById<TextView>(R.id.selector_appname)
            checkBox =
                view.findViewById<CheckBox>(R.id.checkBox)
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.selectorchild, viewGroup, false)
        return ViewHolder(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Position picks the row entry, and its myorder indexes drawables. For example, position 0
        // with myorder 3 shows drawables[3]. If any link in the chain is null, null is passed and
        // the image is cleared.
        viewHolder.imageView?.setImageDrawable(
            MainActivity.instancemap?.get(mAppWidgetId)?.get(position)?.myorder?.let {
                MainActivity.drawables?.get(
                    it
                )
            }
        )
        viewHolder.textView?.text =
            MainActivity.instancemap?.get(mAppWidgetId)?.get(position)?.myorder?.let {
                i_iconlistarray?.get(it)?.iconname
            }
        // The listener of an earlier bind is taken off first, so setting the state below does not
        // run it for this row.
        viewHolder.checkBox?.setOnCheckedChangeListener(null)
        MainActivity.instancemap?.get(mAppWidgetId)?.get(position)?.enable?.let {
            viewHolder.checkBox?.isChecked = it
        }

        // Touching the handle starts dragging the row
        viewHolder.handlerView?.setOnTouchListener { v, event ->
            val action = event.actionMasked
            if (action == MotionEvent.ACTION_DOWN) {
                (v.context as MainActivity).myItemTouchHelper!!.startDrag(viewHolder)
            }

            // Returning false leaves the touch to the views' normal handling after the drag has
            // started.
            false
        }
        // Reads absoluteAdapterPosition when the box changes rather than the position at bind
        // time, so a row that has been dragged writes to its current entry.
        viewHolder.checkBox?.setOnCheckedChangeListener { v, isChecked ->
            (MainActivity.instancemap?.get(mAppWidgetId)?.get(viewHolder.absoluteAdapterPosition))?.enable =
                isChecked

            val tactivity = (v.context as MainActivity)
            // At least one icon must stay enabled
            if (myColumnNum < 1) {
                (MainActivity.instancemap?.get(mAppWidgetId)?.get(viewHolder.absoluteAdapterPosition))?.enable =
                    true
                // Rechecking the box runs this listener again. The entry is already true, so the
                // count is at least one and that second run takes the else branch.
                viewHolder.checkBox?.isChecked = true
                Snackbar.make(
                    tactivity.findViewById(R.id.output), R.string.zeroicon,
                    Snackbar.LENGTH_SHORT
                ).show()
                tactivity.drawWidgetPreview()
            } else {
                // Throws if iconlistarray or this row's myorder is null. A settingchgflag_static of
                // 1 locks the "setting" icon on.
                if (MainActivity.iconlistarray!![(MainActivity.instancemap?.get(mAppWidgetId)
                        ?.get(viewHolder.absoluteAdapterPosition)?.myorder)!!].iconcode == "setting" && MainActivity.settingchgflag_static == 1) {
                    // The entry's enable was already set false above. Rechecking the box runs the
                    // listener again, and that run sets enable back to true.
                    viewHolder.checkBox?.isChecked = true
                }
                tactivity.drawWidgetPreview()
            }
        }
    }

    override fun getItemCount() = dataSet.size
    init {
        this.i_iconlistarray=dataSet
        this.context = c
    }

    // Number of enabled icons for this widget
    private val myColumnNum: Int
        get() {
            // Throws if this widget has no list in instancemap or if any item's enable is null.
            // For example, enables of true, false, true give 2.
            var ic = 0
            for (item in MainActivity.instancemap?.get(mAppWidgetId)!!) {
                if (item.enable!!) {
                    ic++
                }
            }
            return ic
        }
}
