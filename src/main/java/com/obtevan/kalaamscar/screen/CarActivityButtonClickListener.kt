/*
 * Routes a click to one of five actions chosen by classId: picking a phone from a scan, applying a
 * function to an ImageButton, an OBD button action, the OBD HUD toggle, or a delegated click
 * followed by the OBD log. Each secondary constructor fixes the id and supplies the owner and
 * argument that its branch casts. A mismatch between id and argument type makes the cast throw.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

/**
 * Click handler shared by several CarActivity buttons; classId selects the action.
 */
class CarActivityButtonClickListener private constructor(
    private val classId: Int,
    private val owner: Any,
    private val argument: Any?
) : View.OnClickListener {

    constructor(listener: View.OnClickListener, activity: CarActivity) : this(4, activity, listener)

    /**
     * Here classId is passed explicitly. Branch 0 needs a PhoneLink.Found as argument and branch 3
     * a TextView, because those branches cast argument to that type.
     */
    constructor(activity: CarActivity, argument: Any?, classId: Int) : this(classId, activity, argument)

    constructor(activity: CarActivity, action: () -> Unit) : this(2, activity, action)

    constructor(action: (ImageButton) -> Unit, button: ImageButton) : this(1, action, button)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                val activity: CarActivity = owner as CarActivity
                val found: PhoneLink.Found = argument as PhoneLink.Found
                val service: ScreenService? = activity.service
                // With no service, nothing in this branch runs, not even the clearing of the phone
                // list.
                service?.let {
                    val link = it.link
                    val host = found.host
                    link.prefs.edit().putString("chosen", host).apply()
                    // The host is written to the "chosen" pref before baseUrl is cleared and poke
                    // is offered a Unit, so the stored choice is already in place when poke is
                    // acted on.
                    it.link.baseUrl = null
                    it.poke.offer(Unit)
                    activity.phonePickedAt = SystemClock.elapsedRealtime()
                    activity.showPhones(emptyList())
                    activity.openPinPad()
                }
            }
            1 -> {
                (owner as (ImageButton) -> Unit).invoke(argument as ImageButton)
            }
            2 -> {
                val activity = owner as CarActivity
                val action = argument as () -> Unit
                // obdButtonsAt is stamped on every OBD button press, before the action runs.
                activity.obdButtonsAt = SystemClock.elapsedRealtime()
                action.invoke()
            }
            3 -> {
                val activity = owner as CarActivity
                activity.obdButtonsAt = SystemClock.elapsedRealtime()
                activity.obdHud = !activity.obdHud
                // The toggled value is persisted in the "link" prefs under obdHud.
                activity.getSharedPreferences("link", Context.MODE_PRIVATE).edit().putBoolean("obdHud", activity.obdHud).apply()
                CarActivity.showObdHud(argument as TextView, activity)
                // obdTilesKey is emptied before render, as the other paths that redraw the OBD
                // tiles also do.
                activity.obdTilesKey = ""
                activity.render()
            }
            else -> {
                // Covers classId 4 and any other unmatched id.
                val listener = argument as View.OnClickListener
                val activity = owner as CarActivity
                listener.onClick(view)
                // Runs after the delegated click. With no service or no carObd, only the delegate
                // runs.
                activity.service?.carObd?.showLog(activity)
            }
        }
    }
}
