/*
 * Applies one layout from two entry points: with no argument it hides the mirror bar first, and
 * with a button it dismisses the layout menu first.
 */
package com.obtevan.kalaamscar.screen

import android.widget.ImageButton

class CarActivityPickLayout(
    private val activity: CarActivity,
    private val layout: String
) : () -> Unit, (ImageButton) -> Unit {
    override fun invoke() {
        activity.showMirrorBar(false)
        activity.pickLayout(layout)
    }

    override fun invoke(button: ImageButton) {
        activity.layoutMenu?.dismiss()
        activity.pickLayout(layout)
    }
}
