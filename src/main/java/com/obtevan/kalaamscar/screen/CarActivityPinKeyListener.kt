/*
 * Handles one PIN pad key. onKeyPress runs first, then the key either edits pinInput or closes the
 * pad. Once the entry reaches four characters and no check is pending, the PIN is handed to the
 * service link and a check begins.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.GridLayout

/**
 * Key handler of the on-screen PIN pad: "\u232B" deletes, "\u2715" closes, other keys are appended.
 */
class CarActivityPinKeyListener(private val key: String, private val onKeyPress: CarActivityFunction, private val pinInput: EditText, private val pinPad: GridLayout, private val activity: CarActivity, private val service: ScreenService) : View.OnClickListener {

    override fun onClick(view: View) {
        onKeyPress.invoke()
        when (key) {
            "\u232B" -> {
                // Backspace on an empty field does nothing.
                pinInput.text?.takeIf { it.isNotEmpty() }?.let { it.delete(it.length - 1, it.length) }
            }
            "\u2715" -> {
                pinPad.visibility = View.GONE
            }
            else -> {
                // Keys are appended only while the entry is shorter than eight characters, so it
                // never exceeds eight.
                if ((pinInput.text?.length ?: 0) < 8) pinInput.append(key)
            }
        }
        // Submit once at least four digits have been typed
        if (key != "\u232B" && key != "\u2715") {
            if ((pinInput.text?.length ?: 0) >= 4) {
                val pin = pinInput.text.toString().trim()
                // While pinAwaiting is true the pad stays open, and each further digit, up to
                // eight, tries again. Example: typing 1, 2, 3, 4 submits 1234 on the fourth key.
                if (pin.isNotEmpty() && !activity.pinAwaiting) {
                    pinPad.visibility = View.GONE
                    pinInput.clearFocus()
                    service.link.pin = pin
                    activity.pinField.text = pin
                    activity.pinTriedAt = SystemClock.elapsedRealtime()
                    activity.pinChecking(true)
                    // baseUrl is cleared and poke is signalled only after the new pin is stored.
                    // onKeyPress then runs a second time.
                    service.link.baseUrl = null
                    service.poke.offer(Unit)
                    onKeyPress.invoke()
                }
            }
        }
    }
}
