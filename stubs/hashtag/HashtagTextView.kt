// Stand-in for a hashtag-aware TextView (the tag line tvTag), written from this app's callers only:
// every #word of its text is a ClickableSpan; a click hands the word, without '#', to the listener.
package hashtag

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class HashtagTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    // Read through the spans at click time, so a recycled view calls its latest listener.
    private var hashtagListener: ((View, CharSequence) -> Unit)? = null

    fun setOnHashtagClickListener(listener: (View, CharSequence) -> Unit) {
        hashtagListener = listener
        movementMethod = LinkMovementMethod.getInstance()
        text = text
    }

    // Also runs from the super constructor, before hashtagListener is set (then the text is kept as is).
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        if (hashtagListener == null || text == null) return super.setText(text, type)
        val spannable = SpannableString(text)
        spannable.getSpans(0, spannable.length, HashtagSpan::class.java).forEach { spannable.removeSpan(it) }
        HASHTAG.findAll(spannable).forEach {
            spannable.setSpan(
                HashtagSpan(it.groupValues[1]), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        super.setText(spannable, type)
    }

    private inner class HashtagSpan(private val word: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            hashtagListener?.invoke(widget, word)
        }
    }

    private companion object {
        val HASHTAG = Regex("#([\\p{L}\\p{N}_]+)")
    }
}
