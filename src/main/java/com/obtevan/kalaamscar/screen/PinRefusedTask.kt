package com.obtevan.kalaamscar.screen

/** Record when the phone refused our pin, then refresh. */
class PinRefusedTask(
    private val service: ScreenService,
    private val refusedAt: Long,
) : Runnable {
    override fun run() {
        // Stored as given and shown on the next refresh.
        service.pinRefusedAt = refusedAt
        service.notifyChanged()
    }
}
