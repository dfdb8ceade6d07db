package com.obtevan.kalaamscar.screen

/** Runs the activity's OBD tile sizing with the given height. */
class CarActivityUpdater(private val height: Int, private val kind: Int = 0, private val target: Any) : Runnable {
	constructor(activity: CarActivity, height: Int) : this(height, 0, activity)
	override fun run() {
		when (kind) {
			// Only kind 0 is handled; any other kind does nothing.
			0 -> (target as CarActivity).sizeObdTile(height)
		}
	}
}
