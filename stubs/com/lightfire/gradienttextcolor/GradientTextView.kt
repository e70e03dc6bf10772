// Stand-in for com.lightfire.gradienttextcolor.GradientTextView, written from this app's callers only:
// a TextView whose text is painted with a fixed two-colour horizontal gradient (no custom XML attributes).
package com.lightfire.gradienttextcolor

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class GradientTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, START_COLOR, END_COLOR, Shader.TileMode.CLAMP)
    }

    private companion object {
        const val START_COLOR = 0xFFFFA000.toInt()
        const val END_COLOR = 0xFFE65100.toInt()
    }
}
