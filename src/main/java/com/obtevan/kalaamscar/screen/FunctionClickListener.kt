/*
 * Runs the stored function on every click. Both branches call the same function, so assignNumber
 * does not change what runs.
 */
package com.obtevan.kalaamscar.screen

import android.view.View

class FunctionClickListener(
    private val function: () -> Unit, val assignNumber: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (assignNumber) {
            // Used by CarActivity.
            0 -> function()
            // Used by StartActivity.
            else -> function()
        }
    }
}
