package common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.passportparking.mobile.parkomaha.R

/**
 * Builds a bottom sheet that lists text options under an optional header; tapping an option
 * closes the sheet and reports the option's position.
 *
 * The header layout shows the title, body, choice text and icon in the views with the ids
 * `bottomSheetTitle`, `bottomSheetBody`, `bottomSheetChoiceText` and `bottomSheetIcon`, where it
 * has them; the item layout is a TextView, or holds one with the id `bottomSheetItemText`.
 */
class BottomSheetBuilder(private val context: Context) {

    private var icon: Int? = null
    private var title: String? = null
    private var body: String? = null
    private var choiceText: String? = null
    private var headerLayout: Int? = R.layout.widget_bottom_sheet_header
    private var itemLayout: Int = R.layout.widget_bottom_sheet_item
    private var entries: List<String> = emptyList()
    private var onSelected: ((Any?, Int) -> Unit)? = null

    fun setIcon(icon: Int) {
        this.icon = icon
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setBody(body: String?) {
        this.body = body
    }

    fun setChoiceText(choiceText: String?) {
        this.choiceText = choiceText
    }

    /** A null header layout shows the options alone. */
    fun setHeaderLayout(layout: Int?) {
        headerLayout = layout
    }

    fun setItemLayout(layout: Int) {
        itemLayout = layout
    }

    fun setItems(items: List<String>) {
        entries = items
    }

    fun setOptions(options: List<String>?) {
        entries = options.orEmpty()
    }

    val items: List<String>
        get() = entries

    fun items(): List<String> = entries

    fun getOptions(): List<String> = entries

    /** [onClick] gets the dialog and the position of the tapped option. */
    fun setOnItemClick(onClick: (Any?, Int) -> Unit) {
        onSelected = onClick
    }

    fun setOnItemSelected(onClick: (Any?, Int) -> Unit) = setOnItemClick(onClick)

    fun setOnOptionSelected(onClick: (Any?, Int) -> Unit) = setOnItemClick(onClick)

    fun build(): BottomSheetDialog {
        val dialog = BottomSheetDialog(context)
        val inflater = LayoutInflater.from(context)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        headerLayout?.let { layout ->
            val header = inflater.inflate(layout, content, false)
            header.bindText(R.id.bottomSheetTitle, title)
            header.bindText(R.id.bottomSheetBody, body)
            header.bindText(R.id.bottomSheetChoiceText, choiceText)
            header.findViewById<ImageView>(R.id.bottomSheetIcon)?.let { iconView ->
                val res = icon
                if (res != null) iconView.setImageResource(res) else iconView.visibility = View.GONE
            }
            content.addView(header)
        }

        entries.forEachIndexed { position, text ->
            val item = inflater.inflate(itemLayout, content, false)
            val label = item as? TextView ?: item.findViewById(R.id.bottomSheetItemText)
            label?.text = text
            item.setOnClickListener {
                dialog.dismiss()
                onSelected?.invoke(dialog, position)
            }
            content.addView(item)
        }

        dialog.setContentView(content)
        return dialog
    }

    private fun View.bindText(id: Int, text: String?) {
        findViewById<TextView>(id)?.let {
            it.text = text
            it.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
