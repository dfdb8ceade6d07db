/*
 * A Runnable whose kind picks one of five jobs, each reading first, second and number in its own
 * way. Kind 0 crossfades a loaded photo into a PhotoShow and schedules the next advance. Kind 1
 * delivers an event to every unreleased listener holder. Kinds 2 and 3 forward a
 * DRM-session-acquired call to a listener. Any other kind, which the track constructor sets as 4,
 * applies a local track lookup to the ScreenService player.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.util.Pair
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.MediaSourceList
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import com.obtevan.myandroidauto.music.LiveTrack
import com.mycarconnect.car.sideload.R
import java.util.concurrent.CopyOnWriteArraySet

class PhotoShowMediaTask : Runnable {
    val kind: Int
    val number: Int
    val first: Any?
    val second: Any?

    constructor(i: Int, service: ScreenService, track: LiveTrack?) {
        kind = 4
        number = i
        first = service
        second = track
    }

    constructor(first: Any?, second: Any?, number: Int, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.number = number
    }

    constructor(set: CopyOnWriteArraySet<*>, i: Int, event: ListenerSet.Event<*>) {
        kind = 1
        first = set
        number = i
        second = event
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                // A photo finished loading: crossfade it in over the current one.
                val show = first as PhotoShow
                show.loading = false
                val running = show.running
                val bitmap = second as Bitmap?
                if (!running) {
                    bitmap?.recycle()
                } else {
                    val handler = show.handler
                    val advance = show.advance
                    val index = number
                    // A failed load still records the index and retries the advance after 3000 ms
                    // instead of waiting the normal interval.
                    if (bitmap == null) {
                        show.index = index
                        handler.postDelayed(advance, 3000L)
                    } else {
                        show.index = index
                        val front = show.front
                        // The two image views alternate roles: front is 0 or 1, and the other one
                        // receives the new photo.
                        val back = 1 - front
                        val views = show.views
                        val incoming: ImageView = views[back]
                        val outgoing: ImageView = views[front]
                        incoming.setImageBitmap(bitmap)
                        incoming.animate().cancel()
                        val pane: View = show.pane
                        // Before the pane is laid out, its width and height are 0, so the display
                        // size is used for slide distances.
                        val width = pane.width.toFloat().takeIf { it > 0f }
                            ?: pane.resources.displayMetrics.widthPixels.toFloat()
                        val height = pane.height.toFloat().takeIf { it > 0f }
                            ?: pane.resources.displayMetrics.heightPixels.toFloat()
                        incoming.alpha = 0f
                        incoming.scaleX = 1f
                        incoming.scaleY = 1f
                        incoming.translationX = 0f
                        incoming.translationY = 0f
                        // Pick one of seven entrances: fade, zoom in, zoom out or slide from a side.
                        when ((0 until 7).random()) {
                            0 -> {}
                            1 -> { incoming.scaleX = 0.7f; incoming.scaleY = 0.7f }
                            2 -> { incoming.scaleX = 1.3f; incoming.scaleY = 1.3f }
                            // Slide entrances start fully opaque, so only the movement is
                            // animated. Fade and zoom entrances also animate alpha up from 0.
                            3 -> { incoming.translationX = width; incoming.alpha = 1f }
                            4 -> { incoming.translationX = -width; incoming.alpha = 1f }
                            5 -> { incoming.translationY = height; incoming.alpha = 1f }
                            else -> { incoming.translationY = -height; incoming.alpha = 1f }
                        }
                        // The incoming photo is raised above the outgoing one, and the message is
                        // then raised above both.
                        incoming.bringToFront()
                        show.message.bringToFront()
                        val tween = incoming.animate()
                        tween.alpha(1f)
                        tween.scaleX(1f)
                        tween.scaleY(1f)
                        tween.translationX(0f)
                        tween.translationY(0f)
                        tween.setInterpolator(DecelerateInterpolator())
                        tween.setDuration(800L)
                        // When the fade ends, the callback clears the old view and recycles its
                        // bitmap. The new bitmap is passed along so it is spared.
                        tween.withEndAction(PhotoShowCallback(show, outgoing, bitmap, 0)::invoke)
                        tween.start()
                        // Flipping front makes the view just faded in the one that gets replaced
                        // next time.
                        show.front = back
                        handler.postDelayed(advance, show.intervalMs)
                    }
                }
            }
            1 -> {
                for (holder in first as CopyOnWriteArraySet<ListenerSet.ListenerHolder<Any?>>) {
                    if (!holder.released) {
                        val flag = number
                        // A number of -1 means no flag is added, but the event is still delivered.
                        if (flag != -1) {
                            holder.flagsBuilder.add(flag)
                        }
                        // Each live holder is marked so it gets an iteration-finished event later,
                        // then receives the event.
                        holder.needsIterationFinishedEvent = true
                        (second as ListenerSet.Event<Any?>).invoke(holder.listener)
                    }
                }
            }
            2 -> {
                val eventListener = ((first as FileTreeWalk).direction as MediaSourceList).eventListener
                val pair = second as Pair<*, *>
                // Pair.first supplies the window index and Pair.second the media period id, while
                // number is passed as the state argument.
                eventListener.onDrmSessionAcquired(pair.first as Int, pair.second as MediaSource.MediaPeriodId?, number)
            }
            3 -> {
                val dispatcher = first as DrmSessionEventListener.EventDispatcher
                val windowIndex = dispatcher.windowIndex
                (second as DrmSessionEventListener).onDrmSessionAcquired(windowIndex, dispatcher.mediaPeriodId, number)
            }
            else -> {
                // A local track lookup finished; only the latest request still counts.
                val load = number
                val service = first as ScreenService
                val track = second as LiveTrack?
                if (load == service.localLoad && service.obdOnly && service.localWanted) {
                    service.localTrack = track
                    if (track == null) {
                        // No track was found, so local playback is turned off with a note and the
                        // player pauses.
                        service.localWanted = false
                        service.localNote = service.getString(R.string.local_radio_off)
                        service.player.playWhenReady = false
                    } else {
                        service.localNote = ""
                        // The track starts from its saved position and begins playing once
                        // prepared.
                        service.player.setMediaItem(MediaItem.fromUri(track.fileUrl), track.positionMs)
                        service.player.prepare()
                        service.player.playWhenReady = true
                    }
                    service.notifyChanged()
                }
            }
        }
    }
}
