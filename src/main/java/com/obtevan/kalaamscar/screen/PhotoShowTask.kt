/*
 * Carries one unit of main-thread work as a Runnable, and its kind chooses what run() does with
 * the untyped target, payload and number. Kind 0 finishes a PhotoShow load: it clears loading,
 * puts the bitmap into the hidden frame, animates it in and queues the next advance. Kind 3
 * forwards a DRM session acquisition with the stored number, and any other kind applies a loaded
 * local track to ScreenService.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.animation.DecelerateInterpolator
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import com.obtevan.myandroidauto.music.LiveTrack
import com.mycarconnect.car.sideload.R
import kotlin.ranges.until

// Main-thread tasks: showing a loaded photo (kind 0), a DRM callback (kind 3),
// and applying a loaded local radio track (kind 4).
class PhotoShowTask(
    private val target: Any,
    private val payload: Any?,
    private val number: Int,
    private val kind: Int,
) : Runnable {
    /**
     * Kind 4: target is the service, payload the track, and number the epoch the track was
     * requested under.
     */
    constructor(epoch: Int, service: ScreenService, track: LiveTrack?) : this(service, track, epoch, 4)

    override fun run() {
        when (kind) {
            0 -> {
                val show = target as PhotoShow
                // Cleared first, on every path, so a later next() can start another load.
                show.loading = false
                val bitmap = payload as Bitmap?
                if (!show.running) {
                    // The slideshow stopped while this photo loaded, so its bitmap is freed
                    // instead of shown.
                    bitmap?.recycle()
                    return
                }
                val nextIndex = number
                if (bitmap == null) {
                    // A failed photo still advances the index, so the retry in 3 s moves on to the
                    // following photo instead of repeating this one.
                    show.index = nextIndex
                    show.handler.postDelayed(show.advance, 3000); return
                }
                show.index = nextIndex
                // The hidden frame, e.g. front 0 gives back 1.
                val back = 1 - show.front
                val incoming = show.views[back]
                val outgoing = show.views[show.front]
                // Stops any animation still running on the incoming frame before its bitmap and
                // pose are replaced.
                incoming.animate().cancel()
                val old = (incoming.drawable as? BitmapDrawable)?.bitmap
                val outgoingBmp = (outgoing.drawable as? BitmapDrawable)?.bitmap
                incoming.setImageBitmap(bitmap)
                // Recycles the bitmap the hidden frame held only when it is neither the new photo
                // nor the one on screen, because the outgoing frame keeps drawing during the
                // transition.
                if (old != null && old != bitmap && old != outgoingBmp) old.recycle()
                // Off-screen distances for the slide-in transitions; the display
                // size stands in before the pane is laid out.
                val w = show.pane.width.toFloat().takeIf { it > 0 }
                    ?: show.pane.resources.displayMetrics.widthPixels.toFloat()
                val h = show.pane.height.toFloat().takeIf { it > 0 }
                    ?: show.pane.resources.displayMetrics.heightPixels.toFloat()
                // Pick a random start pose for the incoming image; every pose ends
                // opaque, unscaled and in place:
                //   0 - fade in
                //   1 - fade in while zooming up from 70%
                //   2 - fade in while zooming down from 130%
                //   3 - slide in from the right
                //   4 - slide in from the left
                //   5 - slide in from the bottom
                //   6 - slide in from the top
                incoming.alpha = 0f
                // Resets the pose first, so no scale or offset from an earlier transition carries
                // over.
                incoming.scaleX = 1f
                incoming.scaleY = 1f
                incoming.translationX = 0f
                incoming.translationY = 0f
                // Picks 0 to 6 inclusive, each equally likely.
                when ((0 until 7).random()) {
                    0 -> Unit
                    1 -> { incoming.scaleX = 0.7f; incoming.scaleY = 0.7f }
                    2 -> { incoming.scaleX = 1.3f; incoming.scaleY = 1.3f }
                    // Slides stay fully opaque and rely on the offset alone, e.g. on a 1280 px
                    // wide pane the photo starts 1280 px right of its place.
                    3 -> { incoming.translationX = w; incoming.alpha = 1f }
                    4 -> { incoming.translationX = -w; incoming.alpha = 1f }
                    5 -> { incoming.translationY = h; incoming.alpha = 1f }
                    else -> { incoming.translationY = -h; incoming.alpha = 1f }
                }
                // Ensure the incoming view paints on top of the older
                // `front` (FrameLayout draws in child-index order).
                incoming.bringToFront()
                // Raises the message again, so the incoming photo doesn't cover it.
                show.message.bringToFront()
                val t = incoming.animate()
                t.alpha(1f); t.scaleX(1f); t.scaleY(1f); t.translationX(0f); t.translationY(0f)
                // The motion slows towards its end over the 800 ms duration.
                t.setInterpolator(DecelerateInterpolator())
                t.setDuration(800)
                // PhotoShowCallback kind 0 receives the slideshow, the outgoing frame and the new
                // bitmap for when the tween ends.
                t.withEndAction(PhotoShowCallback(show, outgoing, bitmap, 0)::invoke)
                t.start()
                // front switches as the tween starts, so a next() called during the transition
                // loads into the frame that is fading out.
                show.front = back
                // The next photo is requested intervalMs after this one starts to appear, not
                // after its load began.
                show.handler.postDelayed(show.advance, show.intervalMs)
            }
            3 -> {
                val dispatcher = target as DrmSessionEventListener.EventDispatcher
                // Window index and period id come from the dispatcher; only the third argument
                // comes from this task.
                val windowIndex = dispatcher.windowIndex
                (payload as DrmSessionEventListener).onDrmSessionAcquired(windowIndex, dispatcher.mediaPeriodId, number)
            }
            else -> {
                val epoch = number
                val service = target as ScreenService
                val track = payload as LiveTrack?
                // Applies the result only while epoch still equals localLoad and the service is in
                // obdOnly mode with local radio wanted; otherwise the result is dropped.
                if (epoch == service.localLoad && service.obdOnly && service.localWanted) {
                service.localTrack = track
                    if (track == null) {
                        // A null track turns local radio off and stops playback instead of leaving
                        // the player on its old item.
                        service.localWanted = false
                        service.localNote = service.getString(R.string.local_radio_off)
                        service.player.playWhenReady = false
                    } else {
                        service.localNote = ""
                        // Playback starts at the track's saved positionMs.
                        service.player.setMediaItem(androidx.media3.common.MediaItem.fromUri(track.fileUrl), track.positionMs)
                        service.player.prepare()
                        service.player.playWhenReady = true
                    }
                    // Listeners are notified once, after both the note and the player are updated.
                    service.notifyChanged()
                }
            }
        }
    }

}
