/*
 * One class stands in for several small callbacks of CarActivity. Each secondary constructor fixes
 * a classId and keeps its two captured objects in owner and payload, and the invoke overload the
 * caller uses picks the body that runs. The no-argument form serves the BooleanRef, layout and
 * view constructors. The one-argument form expects a CarActivity with a ScreenService, and the
 * two-argument form expects a CarActivity with a list. Using an overload that doesn't fit the
 * constructor can fail with ClassCastException.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import com.mycarconnect.car.sideload.R
import kotlin.jvm.internal.Ref

// Several small callbacks of CarActivity share this class; classId picks which one runs.
class ShowMirrorCallback(val classId: Int, val owner: Any, val payload: Any) : Function0<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?> {

    constructor(view: View, function: Function0<*>) : this(4, function, view)

    constructor(layout: LinearLayout, activity: CarActivity) : this(2, activity, layout)

    constructor(activity: CarActivity, service: ScreenService) : this(0, activity, service)

    constructor(activity: CarActivity, list: ArrayList<*>) : this(3, activity, list)

    constructor(ref: Ref.BooleanRef, function: Function0<*>) : this(1, ref, function)

    override fun invoke(): Any? {
        when(classId) {
            1 -> {
                // Runs the wrapped action only once.
                val fired = owner as Ref.BooleanRef
                if (!fired.element) {
                    // The flag is set before the action runs, so a call made from inside the
                    // action already sees it as true.
                    fired.element = true
                    (payload as Function0<*>).invoke()
                }
                return Unit
            }
            2 -> {
                val layout = payload as LinearLayout
                // Cancels any running fade before the layout is made fully opaque again.
                layout.animate().cancel()
                layout.alpha = 1f
                val activity = owner as CarActivity
                val handler = activity.handler
                val pinFade = activity.pinFade
                // Removing the pending pinFade first leaves only one fade queued, so every call
                // pushes the fade back to 8000 ms after the latest call.
                handler.removeCallbacks(pinFade)
                return activity.handler.postDelayed(pinFade, 8000L)
            }
            else -> {
                (owner as Function0<*>).invoke()
                // Any classId other than 1 or 2 lands here: the owner action runs first, then the
                // view fades in to full alpha over 225 ms with no end action.
                val tween = (payload as View).animate()
                tween.alpha(1f)
                tween.setDuration(225L)
                tween.setInterpolator(AccelerateDecelerateInterpolator())
                tween.start()
                return Unit
            }
        }
    }

    override fun invoke(p1: Any?): Any? {
        val err = p1 as String?
        val activity = owner as CarActivity
        // A null message means mirroring is working, so the status line is hidden.
        if (err == null) {
            activity.mirrorStatus.visibility = View.GONE
        } else {
            (payload as ScreenService).log("warn", "mirror: $err")
            activity.mirrorStatus.text = activity.getString(R.string.mirror_problem, err)
            activity.mirrorStatus.visibility = View.VISIBLE
            activity.handler.postDelayed(com.obtevan.myandroidauto.TaskRunnable(activity, activity.mirrorStatus.text.toString(), 19), 3000)
        }
        return Unit
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val index = (p1 as Number).toInt()
        val slot = (p2 as Number).toInt()
        val list = payload as ArrayList<*>
        // The index wraps with modulo: index 7 with three entries picks list[1]. The slot is
        // passed through unchanged.
        return (owner as CarActivity).startPicture(list[index % list.size] as String, slot)
    }

}
