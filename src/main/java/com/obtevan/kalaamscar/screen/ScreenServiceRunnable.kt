/*
 * Holds five untyped slots and a classId, and run() casts the slots to whatever types that classId
 * needs before doing one of four jobs. With classId 0, set by the secondary constructor, it posts
 * any pending crash report and then a log line through the service's link. With 1 it flushes and
 * releases an AudioTrack and updates DefaultAudioSink's shared release count. With 2 it starts an
 * AsyncCommand and attaches a listener. Any other value turns media items and bitmap futures into
 * legacy queue items, but only on the last of mediaItems.size calls that share one counter.
 * Callers must place each value in the slot its cast expects.
 */
package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.text.TextUtils

import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.Log
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioSink.AudioTrackConfig
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.extractor.VorbisUtil.Mode
import androidx.media3.extractor.text.pgs.PgsParser
import androidx.media3.session.ConnectedControllersManager.AsyncCommand
import androidx.media3.session.ConnectedControllersManager.ConnectedControllerRecord
import androidx.media3.session.LegacyConversions
import androidx.media3.session.MediaSessionLegacyStub
import androidx.media3.session.MediaSessionLegacyStub.ControllerLegacyCbForBroadcast
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda3`
import androidx.media3.session.legacy.MediaDescriptionCompat
import androidx.media3.session.legacy.MediaMetadataCompat
import androidx.media3.session.legacy.MediaSessionCompat.QueueItem

import com.obtevan.myandroidauto.IoRunnable
import com.google.common.base.`Splitter$1`
import com.google.common.util.concurrent.DirectExecutor
import com.google.common.util.concurrent.ListenableFuture

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.MathKt

import org.json.JSONObject

// Runs one of several tasks, chosen by classId.
class ScreenServiceRunnable(
    val first: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int
) : Runnable {

    // Sends a log line to the phone, preceded by a pending crash report if there is one.
    constructor(crash: String?, service: ScreenService, preferences: SharedPreferences, level: String?, text: String) : this(
        first = crash,
        fourth = level,
        fifth = text,
        second = service,
        third = preferences,
        classId = 0
    )

    /**
     * Runs for classId 1. The finally block makes the listener post, mode.open() and the count
     * update happen even when flush or release throws, so every release, failed or not, takes one
     * off pendingReleaseCount.
     */
    private fun releaseAudioTrack() {
        val track = first as AudioTrack
        val listener = fourth as `Splitter$1`?
        val handler = fifth as Handler
        val audioTrackConfig = second as AudioTrackConfig
        val mode = third as Mode

        try {
            track.flush()
            track.release()
        } finally {
            // The post is skipped when there is no listener or when the handler's looper thread
            // has ended, because a message sent to a dead thread would never run.
            if (listener != null && handler.getLooper().getThread().isAlive()) {
                handler.post(IoRunnable(listener, audioTrackConfig, 6))
            }
            mode.open()
            // The count is shared by all pending releases, so it changes only under
            // releaseExecutorLock; the release that brings it to zero shuts the executor down and
            // clears the field.
            synchronized(DefaultAudioSink.releaseExecutorLock) {
                DefaultAudioSink.pendingReleaseCount--
                if (DefaultAudioSink.pendingReleaseCount == 0) {
                    DefaultAudioSink.releaseExecutor.shutdown()
                    DefaultAudioSink.releaseExecutor = null
                }
            }
        }
    }

    override fun run() {
        when (classId) {
            0 -> {
                // Slots are read back in the order the secondary constructor filled them: third is
                // the preferences, second the service, fourth the level, fifth the text and first
                // the crash.
                val preferences = third as SharedPreferences
                val service = second as ScreenService
                val level = fourth as String?
                val text = fifth as String
                val crash = first as String?

                if (crash != null) {
                    // A non-null crash string marks a pending crash. The stack comes from
                    // crash.txt in the app's files directory, and a missing or unreadable file
                    // leaves it null.
                    val stack = try {
                        val file = File(service.getFilesDir(), "crash.txt")
                        if (file.exists()) file.readText() else null
                    } catch (e: Exception) {
                        null
                    }

                    try {
                        // A saved stack is cut to its first 4000 characters; with no stack, the
                        // crash string plus a fixed suffix is sent instead.
                        val payloadText = stack?.take(4000) ?: (crash + " (com.mycarconnect.car.sideload 0.260)")
                        service.link.post(
                            "/log",
                            JSONObject().put("level", "crash").put("text", payloadText),
                            10_000
                        )
                        // The crash key is removed only after the post returns. A failed post
                        // returns from run() before the ordinary line is sent, so the crash stays
                        // pending for a later attempt.
                        preferences.edit().remove("crash").apply()
                    } catch (e: Exception) {
                        return
                    }
                }

                // The ordinary line is sent last, and JSONObject.put with a null level leaves the
                // level key out. Failures are dropped and nothing is retried.
                try {
                    service.link.post(
                        "/log",
                        JSONObject().put("level", level).put("text", text),
                        10_000
                    )
                } catch (e: Exception) {
                    // ignore
                }
            }
            1 -> {
                releaseAudioTrack()
            }
            2 -> {
                // DirectExecutor runs the listener on whichever thread completes the command's
                // future, with no hop to another thread.
                val pgsParser = first as PgsParser
                (fourth as AsyncCommand).run()
                    .addListener(
                        `MediaSessionStub$$ExternalSyntheticLambda3`(
                            pgsParser,
                            fifth as AtomicBoolean,
                            second as ConnectedControllerRecord,
                            third as AtomicBoolean,
                            1
                        ),
                        DirectExecutor.INSTANCE
                    )
            }
            else -> {
                // Any classId other than 0, 1 or 2 lands here, so the counter, item list, future
                // list and timeline must sit in these slots in this order.
                val controllerCbForBroadcast = first as ControllerLegacyCbForBroadcast
                val atomicInteger = fourth as AtomicInteger
                val mediaItems = fifth as ArrayList<*>
                val bitmapFutures = second as ArrayList<*>
                val timeline = third as Timeline

                // Each run adds one to the shared counter, and only the run that brings it to
                // mediaItems.size builds and sends the queue. With 3 items, the first two runs
                // stop at 1 and 2, and the third builds all 3 entries.
                if (atomicInteger.incrementAndGet() == mediaItems.size) {
                    val queueItems = ArrayList<QueueItem>()
                    // The loop runs over bitmapFutures, so that list must be no longer than
                    // mediaItems, and entry i in each list describes the same item.
                    for (i in 0 until bitmapFutures.size) {
                        val future = bitmapFutures[i] as ListenableFuture<*>?
                        var bitmap: Bitmap? = null
                        // A null future, a cancelled one or a failed one leaves the bitmap null.
                        // The item is still queued without artwork, and the failure is only logged
                        // at debug level.
                        if (future != null) {
                            try {
                                bitmap = MathKt.getDone(future) as Bitmap?
                            } catch (e: CancellationException) {
                                synchronized(Log.lock) {
                                    android.util.Log.d("MediaSessionLegacyStub", Log.appendThrowableString("Failed to get bitmap", e))
                                }
                            } catch (e: ExecutionException) {
                                synchronized(Log.lock) {
                                    android.util.Log.d("MediaSessionLegacyStub", Log.appendThrowableString("Failed to get bitmap", e))
                                }
                            }
                        }

                        val mediaItem = mediaItems[i] as MediaItem

                        // An empty media id is passed on as null.
                        val mediaId = if (mediaItem.mediaId == "") null else mediaItem.mediaId
                        val mediaMeta = mediaItem.mediaMetadata
                        var extras: Bundle? = mediaMeta.extras
                        if (extras != null) {
                            // The extras are copied so the keys added below leave the bundle in
                            // the item's metadata unchanged. A null bundle stays null until a key
                            // needs one.
                            extras = Bundle(extras)
                        }

                        val folderType = mediaMeta.folderType
                        // A folder type of -1 counts as no folder type, the same as null.
                        val hasFolder = folderType != null && folderType != -1
                        val mediaType = mediaMeta.mediaType
                        val hasType = mediaType != null

                        if (hasFolder || hasType) {
                            if (extras == null) {
                                extras = Bundle()
                            }
                            if (hasFolder) {
                                // The folder type is converted with LegacyConversions before it is
                                // stored as a long, while the media type is stored as its raw
                                // value.
                                extras.putLong("android.media.extra.BT_FOLDER_TYPE", LegacyConversions.convertToExtraBtFolderType(folderType!!).toLong())
                            }
                            if (hasType) {
                                extras.putLong("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT", mediaType!!.toLong())
                            }
                        }

                        val title = mediaMeta.title
                        var displayTitle: CharSequence?
                        var displaySubtitle: CharSequence?
                        var displayDescription: CharSequence?

                        if (mediaMeta.displayTitle == null) {
                            // With no display title, the three text slots take the first non-empty
                            // values met in PREFERRED_DESCRIPTION_ORDER. For example, if that
                            // order reaches an empty album, then title "Song", then artist "Band",
                            // the title becomes "Song", the subtitle "Band", and the description
                            // stays null unless a third value follows.
                            val preferredDescriptionTextArray = arrayOfNulls<CharSequence>(3)
                            var descriptionTextIndex = 0
                            var preferredFieldIndex = 0

                            // The loop ends when three values are found or the order runs out,
                            // whichever comes first. Fields the when below does not map give null
                            // and are passed over.
                            while (descriptionTextIndex < 3 && preferredFieldIndex < MediaMetadataCompat.PREFERRED_DESCRIPTION_ORDER.size) {
                                val preferredField = MediaMetadataCompat.PREFERRED_DESCRIPTION_ORDER[preferredFieldIndex++]

                                val associatedValue: CharSequence? = when (preferredField) {
                                    "android.media.metadata.ALBUM" -> mediaMeta.albumTitle
                                    "android.media.metadata.TITLE" -> title
                                    "android.media.metadata.COMPOSER" -> mediaMeta.composer
                                    "android.media.metadata.ALBUM_ARTIST" -> mediaMeta.albumArtist
                                    "android.media.metadata.WRITER" -> mediaMeta.writer
                                    "android.media.metadata.ARTIST" -> mediaMeta.artist
                                    else -> null
                                }
                                if (!TextUtils.isEmpty(associatedValue)) {
                                    preferredDescriptionTextArray[descriptionTextIndex++] = associatedValue
                                }
                            }
                            displayTitle = preferredDescriptionTextArray[0]
                            displaySubtitle = preferredDescriptionTextArray[1]
                            displayDescription = preferredDescriptionTextArray[2]
                        } else {
                            if (extras == null) {
                                extras = Bundle()
                            }
                            // A set display title takes the title slot, so the plain title is kept
                            // in extras under its own key.
                            extras.putCharSequence("androidx.media3.mediadescriptioncompat.title", title)
                            displayTitle = mediaMeta.displayTitle
                            displaySubtitle = mediaMeta.subtitle
                            displayDescription = mediaMeta.description
                        }

                        val mediaUri = mediaItem.requestMetadata.mediaUri
                        val descriptionCompat = MediaDescriptionCompat(
                            mediaId, displayTitle, displaySubtitle, displayDescription,
                            bitmap, mediaMeta.artworkUri, extras, mediaUri
                        )
                        // Since i starts at 0, the queue id is always the item's index in the
                        // list.
                        val queueId = if (i == -1) -1L else i.toLong()
                        queueItems.add(QueueItem(descriptionCompat, queueId))
                    }
                    if (Util.SDK_INT < 21) {
                        // Only the items that fit into 256 KiB of parcel data are sent.
                        val boundedQueueItems = ArrayList<QueueItem>()
                        // Every item is written into one growing parcel, so dataSize is a running
                        // total. The first item that brings it to 262144 bytes or more is left
                        // out, along with every item after it.
                        val parcel = Parcel.obtain()
                        try {
                            for (index in 0 until queueItems.size) {
                                val queueItem = queueItems[index]
                                parcel.writeParcelable(queueItem, 0)
                                if (parcel.dataSize() >= 262144) {
                                    break
                                }
                                boundedQueueItems.add(queueItem)
                            }
                        } finally {
                            // Recycling in finally frees the parcel even if a write throws.
                            parcel.recycle()
                        }
                        // A shorter list is only logged, and it is compared with the timeline's
                        // window count, not with the number of media items.
                        if (boundedQueueItems.size != timeline.windowCount) {
                            Log.i("MediaSessionLegacyStub", "Sending ${boundedQueueItems.size} items out of ${timeline.windowCount}")
                        }
                        // The list goes to _access$500 together with the session of the
                        // MediaSessionLegacyStub that owns the callback.
                        MediaSessionLegacyStub.`_access$500`(
                            (controllerCbForBroadcast.`this$0` as MediaSessionLegacyStub).sessionCompat,
                            boundedQueueItems
                        )
                    } else {
                        // On SDK 21 and later the whole list is sent without measuring its size.
                        MediaSessionLegacyStub.`_access$500`(
                            (controllerCbForBroadcast.`this$0` as MediaSessionLegacyStub).sessionCompat,
                            queueItems
                        )
                    }
                }
            }
        }
    }
}
