/*
 * Packs several small callbacks into one function object: each constructor stores two captured
 * values in outer and payload, sets classId, and passes Lambda the arity of the invoke overload
 * that reads them. The one-argument invoke shows or hides the mirror problem banner, and the
 * two-argument invoke picks a picture URL and starts it. The zero-argument invoke switches on
 * classId among a run-once guard, a pin layout wake-up and a fade-in. Callers must use the
 * overload that matches the constructor, because each one casts outer and payload to the types
 * that constructor stored.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import com.mycarconnect.car.sideload.R
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class CarActivityFunction : Lambda<Any?>, Function0<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?> {
    // Selects which of the shared lambda bodies this instance runs.
    val classId: Int
    /**
     * First captured value; depending on the constructor it holds a CarActivity, a Ref.BooleanRef
     * or a Function0.
     */
    val outer: Any
    val payload: Any

    constructor(view: View, function: Function0<*>) : super(0) {
        classId = 4
        outer = function
        payload = view
    }

    /**
     * A null message means no problem, so the banner is hidden; otherwise the problem is logged as
     * a warning and shown through the mirror_problem string.
     */
    override fun invoke(message: Any?): Any? {
        val problem = message as String?
        val activity = outer as CarActivity
        if (problem == null) {
            activity.mirrorStatus.setVisibility(View.GONE)
        } else {
            (payload as ScreenService).log("warn", "mirror: " + problem)
            activity.mirrorStatus.setText(activity.getString(R.string.mirror_problem, problem))
            activity.mirrorStatus.setVisibility(View.VISIBLE)
        }
        return Unit
    }

    constructor(layout: LinearLayout, activity: CarActivity) : super(0) {
        classId = 2
        payload = layout
        outer = activity
    }

    constructor(activity: CarActivity, service: ScreenService) : super(1) {
        classId = 0
        outer = activity
        payload = service
    }

    constructor(activity: CarActivity, list: ArrayList<*>) : super(2) {
        classId = 3
        outer = activity
        payload = list
    }

    constructor(ref: Ref.BooleanRef, function: Function0<*>) : super(0) {
        classId = 1
        outer = ref
        payload = function
    }

    override fun invoke(index: Any?, width: Any?): Any? {
        val pictureIndex = (index as Number).toInt()
        val pictureWidth = (width as Number).toInt()
        val list = payload as ArrayList<*>
        // The index wraps by the list size, so index 5 with 3 URLs picks entry 2; an empty list
        // makes the modulo throw ArithmeticException.
        val url = list[pictureIndex % list.size] as String
        return (outer as CarActivity).startPicture(url, pictureWidth)
    }

    override fun invoke(): Any? {
        return when (classId) {
            1 -> {
                val ref = outer as Ref.BooleanRef
                // Callbacks that share one BooleanRef run the wrapped function at most once, and
                // because the flag is set before the call, a re-entrant invoke does nothing.
                if (!ref.element) {
                    ref.element = true
                    (payload as Function0<*>).invoke()
                }
                Unit
            }
            2 -> {
                val view = payload as LinearLayout
                // A running animation is cancelled first so it cannot override the forced full
                // opacity. The pinFade timer then restarts at 8000 ms.
                view.animate().cancel()
                view.setAlpha(1.0f)
                val activity = outer as CarActivity
                val pinFade = activity.pinFade
                activity.handler.removeCallbacks(pinFade)
                activity.handler.postDelayed(pinFade, 8000L)
            }
            else -> {
                (outer as Function0<*>).invoke()
                val animator = (payload as View).animate()
                animator.alpha(1.0f)
                animator.setDuration(225L)
                animator.setInterpolator(AccelerateDecelerateInterpolator())
                animator.start()
                Unit
            }
        }
    }
}
