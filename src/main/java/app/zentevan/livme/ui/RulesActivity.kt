/*
 * Shows a rules screen with seven collapsible sections, each opened or closed by tapping its
 * header. Every section has its own Boolean flag and bind method. A tap flips the flag, and the
 * bind method then makes the detail text and the header's arrow match it. onCreate binds all seven
 * once after wiring the listeners, so the screen starts from the flags rather than from the
 * layout's own settings.
 */
package app.zentevan.livme.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.zentevan.livme.R

/**
 * Each detailsN flag goes with btnDetailsN, rulesDetailedN and bindDetailsN of the same number, so
 * changing one section means keeping those four in step.
 */
class RulesActivity: AppCompatActivity() {
    /**
     * True means section 1 is expanded. All flags start false, so every section opens collapsed.
     * They are not written to savedInstanceState, so a recreated activity starts collapsed again.
     */
    private var details1 = false
    private var details2 = false
    private var details3 = false
    private var details4 = false
    private var details5 = false
    private var details6 = false
    private var details7 = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rules)

        // The back arrow only closes this screen, and no result is set for the caller.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // The flag is flipped first and then bound, because the bind method reads the field; in
        // the reverse order it would show the old state. Two taps in a row return the section to
        // where it started.
        findViewById<TextView>(R.id.btnDetails1).setOnClickListener {
            details1 = !details1
            bindDetails1()
        }
        findViewById<TextView>(R.id.btnDetails2).setOnClickListener {
            details2 = !details2
            bindDetails2()
        }
        findViewById<TextView>(R.id.btnDetails3).setOnClickListener {
            details3 = !details3
            bindDetails3()
        }
        findViewById<TextView>(R.id.btnDetails4).setOnClickListener {
            details4 = !details4
            bindDetails4()
        }
        findViewById<TextView>(R.id.btnDetails5).setOnClickListener {
            details5 = !details5
            bindDetails5()
        }
        findViewById<TextView>(R.id.btnDetails6).setOnClickListener {
            details6 = !details6
            bindDetails6()
        }
        findViewById<TextView>(R.id.btnDetails7).setOnClickListener {
            details7 = !details7
            bindDetails7()
        }

        // This first pass makes the views match the all-false flags before any tap. Without it,
        // the arrows and visibility would stay as activity_rules declares them until the first
        // click.
        bindDetails1()
        bindDetails2()
        bindDetails3()
        bindDetails4()
        bindDetails5()
        bindDetails6()
        bindDetails7()
    }

    /**
     * When expanded, the text shows and ic_arrow_top sits at the header's right. When collapsed,
     * the text uses GONE rather than INVISIBLE, so it takes no space and the sections below move
     * up. The drawable arguments are left, top, right, bottom, and 0 leaves that side empty.
     */
    private fun bindDetails1() {
        if (details1) {
            findViewById<TextView>(R.id.rulesDetailed1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDetails1).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_top, 0)
        } else {
            findViewById<TextView>(R.id.rulesDetailed1).visibility = View.GONE
            findViewById<TextView>(R.id.btnDetails1).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_botom, 0
            )
        }
    }

    /**
     * Same pattern as bindDetails1, applied to section 2.
     */
    private fun bindDetails2() {
        if (details2) {
            findViewById<TextView>(R.id.rulesDetailed2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDetails2).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_top, 0
            )
        } else {
            findViewById<TextView>(R.id.rulesDetailed2).visibility = View.GONE
            findViewById<TextView>(R.id.btnDetails2).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_botom, 0
            )
        }
    }

    /**
     * Same pattern for section 3; sections 4 to 7 below follow it too.
     */
    private fun bindDetails3() {
        if (details3) {
            findViewById<TextView>(R.id.rulesDetailed3).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDetails3).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_top, 0
            )
        } else {
            findViewById<TextView>(R.id.rulesDetailed3).visibility = View.GONE
            findViewById<TextView>(R.id.btnDetails3).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_botom, 0
            )
        }
    }

    private fun bindDetails4() {
        if (details4) {
            findViewById<TextView>(R.id.rulesDetailed4).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDetails4).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_top, 0
            )
        } else {
            findViewById<TextView>(R.id.rulesDetailed4).visibility = View.GONE
            findViewById<TextView>(R.id.btnDetails4).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_botom, 0
            )
        }
    }

    private fun bindDetails5() {
        if (details5) {
            findViewById<TextView>(R.id.rulesDetailed5).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDetails5).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_top, 0
            )
        } else {
            findViewById<TextView>(R.id.rulesDetailed5).visibility = View.GONE
            findViewById<TextView>(R.id.btnDetails5).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_botom, 0
            )
        }
    }

    private fun bindDetails6() {
        if (details6) {
            findViewById<TextView>(R.id.rulesDetailed6).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDetails6).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_top, 0
            )
        } else {
            findViewById<TextView>(R.id.rulesDetailed6).visibility = View.GONE
            findViewById<TextView>(R.id.btnDetails6).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_botom, 0
            )
        }
    }

    private fun bindDetails7() {
        if (details7) {
            findViewById<TextView>(R.id.rulesDetailed7).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDetails7).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_top, 0
            )
        } else {
            findViewById<TextView>(R.id.rulesDetailed7).visibility = View.GONE
            findViewById<TextView>(R.id.btnDetails7).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_botom, 0
            )
        }
    }
}
