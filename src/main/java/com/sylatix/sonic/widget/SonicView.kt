/*
 * A frame layout that wraps an SVGImageView, which draws an SVG scaled with FIT_CENTER on a black
 * or white backdrop. The init block reads the backdrop from XML, then adds the child hidden, and
 * setSvg passes images to it. On attach, wrap_content sizes are replaced with default pixel sizes.
 * Each measure pass that yields a new nonzero size makes the child match the parent, shows it and
 * redraws.
 */
package com.sylatix.sonic.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import sonic.R
import style.SonicBackground
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView

/**
 * View that shows an SVG image.
 *
 * The image is scaled so it always fits within the bounds of this View.
 */
class SonicView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val svgView = SVGImageView(context)

    /**
     * Backing field for sonicBackground, which is BLACK until XML or the setter changes it.
     */
    private var background: SonicBackground = SonicBackground.BLACK

    /**
     * The last nonzero measured size; while both are 0, the first real size always triggers
     * fillParent.
     */
    private var lastWidth = 0
    private var lastHeight = 0

    /**
     * Set and get the background color of the image, either [Color.WHITE] or [Color.BLACK]
     */
    @set:JvmName("setBackground")
    public var sonicBackground: SonicBackground
        get() = background
        set(value) {
            background = value
            if (value == SonicBackground.BLACK) {
                svgView.setBackgroundColor(Color.BLACK)
            } else {
                svgView.setBackgroundColor(Color.WHITE)
            }
        }

    init {

        setWillNotDraw(false)

        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Load any styled attributes from XML
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.SonicView)

        // The XML integer is used as an index into SonicBackground.values(), so a value outside
        // that range throws ArrayIndexOutOfBoundsException.
        sonicBackground = SonicBackground.values()[attributes.getInteger(
            R.styleable.SonicView_background,
            background.color
        )]

        svgView.scaleType = ImageView.ScaleType.FIT_CENTER

        attributes.recycle()

        addView(svgView)

        // Stays hidden until fillParent runs after the first nonzero measure.
        svgView.visibility = View.INVISIBLE
    }

    private fun fillParent() {
        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        svgView.layoutParams = params
        if(svgView.visibility == View.INVISIBLE) svgView.visibility = View.VISIBLE
    }

    private fun applyDefaultSize() {
        // If either dimension is wrap_content, both are overwritten, so a fixed width paired with
        // a wrap_content height loses its fixed width as well.
        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT ||
            layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
        ) {
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.defaultHeight)
            layoutParams.width = resources.getDimensionPixelSize(R.dimen.defaultWidth)
        }
    }

    /**
     * @param svg The SVG to show in this view.
     **/
    internal fun setSvg(svg: SVG) {
        svgView.setSVG(svg)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyDefaultSize()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (this.measuredWidth != 0 && this.measuredHeight != 0) {
            // Layout params are reapplied only when the size changes, so repeated measures at the
            // same size skip fillParent and invalidate.
            if (lastWidth != this.measuredWidth || lastHeight != this.measuredHeight) {
                lastWidth = this.measuredWidth
                lastHeight = this.measuredHeight
                fillParent()
                invalidate()
            }
        }
    }
}
