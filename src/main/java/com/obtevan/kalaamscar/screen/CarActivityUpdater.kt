package com.obtevan.kalaamscar.screen

/** Runs the activity's OBD tile sizing with the given value. */
class CarActivityUpdater(private val value: Int, private val kind: Int = 0, private val any: Any) : Runnable {
	constructor(any: CarActivity, value: Int) : this(value, 0, any)
	override fun run() {
		when (kind) {
			// Only kind 0 is handled; any other kind does nothing.
			0 -> (any as CarActivity).sizeObdTile(value)
		}
	}
}
