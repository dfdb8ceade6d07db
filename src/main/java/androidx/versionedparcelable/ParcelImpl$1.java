package androidx.versionedparcelable;

import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.media3.extractor.metadata.mp4.SlowMotionData;
import androidx.media3.extractor.metadata.mp4.SlowMotionData$Segment;
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;
import androidx.media3.session.legacy.MediaDescriptionCompat;
import androidx.media3.session.legacy.MediaDescriptionCompat$Api21Impl;
import androidx.media3.session.legacy.MediaDescriptionCompat$Api23Impl;
import androidx.media3.session.legacy.MediaMetadataCompat;
import androidx.media3.session.legacy.MediaSessionCompat;
import androidx.media3.session.legacy.MediaSessionCompat$QueueItem;
import androidx.media3.session.legacy.MediaSessionCompat$ResultReceiverWrapper;
import androidx.media3.session.legacy.MediaSessionCompat$Token;
import androidx.media3.session.legacy.ParcelableVolumeInfo;
import androidx.media3.session.legacy.PlaybackStateCompat;
import androidx.media3.session.legacy.PlaybackStateCompat$CustomAction;
import androidx.media3.session.legacy.RatingCompat;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One creator serves many types, and classId picks which one. Every id needs matching cases in
 * createFromParcel and newArray. Any id other than 0 to 17 is treated as RatingCompat.
 */
public final class ParcelImpl$1 implements Parcelable.Creator {
    public final int classId;

    public ParcelImpl$1(int i) {
        this.classId = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Each case must read values in the order and types they were written, or every later
        // field is misread.
        switch (this.classId) {
            case 0:
                return new ParcelImpl(parcel);
            case 1:
                ArrayList arrayList = new ArrayList();
                // The Segment class loader is passed so the list elements can be resolved when
                // they are unparcelled.
                parcel.readList(arrayList, SlowMotionData$Segment.class.getClassLoader());
                return new SlowMotionData(arrayList);
            case 2:
                long startTimeMs = parcel.readLong();
                long endTimeMs = parcel.readLong();
                int speedDivisor = parcel.readInt();
                // The read order is start, end, divisor, but the constructor takes the divisor
                // first.
                return new SlowMotionData$Segment(speedDivisor, startTimeMs, endTimeMs);
            case 3:
                return new SmtaMetadataEntry(parcel);
            case 4:
                return new PrivateCommand(parcel);
            case 5:
                return new SpliceInsertCommand(parcel);
            case 6:
                // Nothing is read from the parcel for this type.
                return new SpliceNullCommand();
            case 7:
                return new SpliceScheduleCommand(parcel);
            case 8:
                long ptsTime = parcel.readLong();
                long playbackPositionUs = parcel.readLong();
                return new TimeSignalCommand(ptsTime, playbackPositionUs);
            case 9:
                return new VorbisComment(parcel);
            case 10:
                MediaDescriptionCompat mediaDescriptionCompat = null;
                // The framework description is read first and then converted. A null result skips
                // conversion and fails at the null check below.
                Object objCreateFromParcel = MediaDescription.CREATOR.createFromParcel(parcel);
                if (objCreateFromParcel != null) {
                    MediaDescription mediaDescription = (MediaDescription) objCreateFromParcel;
                    String mediaId = MediaDescriptionCompat$Api21Impl.getMediaId(mediaDescription);
                    CharSequence title = MediaDescriptionCompat$Api21Impl.getTitle(mediaDescription);
                    CharSequence subtitle = MediaDescriptionCompat$Api21Impl.getSubtitle(mediaDescription);
                    CharSequence description = MediaDescriptionCompat$Api21Impl.getDescription(mediaDescription);
                    Bitmap iconBitmap = MediaDescriptionCompat$Api21Impl.getIconBitmap(mediaDescription);
                    Uri iconUri = MediaDescriptionCompat$Api21Impl.getIconUri(mediaDescription);
                    Bundle extras = MediaDescriptionCompat$Api21Impl.getExtras(mediaDescription);
                    Uri uri = null;
                    if (extras != null) {
                        // The class loader is set before the forced unparcel so custom parcelables
                        // in extras can be resolved.
                        MediaSessionCompat.ensureClassLoader(extras);
                        try {
                            // Forces unparcelling so a malformed bundle is caught here
                            extras.isEmpty();
                        } catch (BadParcelableException unused) {
                            // A malformed bundle is dropped instead of failing the whole read.
                            Log.e("MediaSessionCompat", "Could not unparcel the data.");
                            extras = null;
                        }
                    } else {
                        extras = null;
                    }
                    if (extras != null) {
                        // The bundle is copied so the key removals below leave the framework
                        // description's extras unchanged.
                        extras = new Bundle(extras);
                    }
                    if (extras != null) {
                        uri = (Uri) extras.getParcelable("android.support.v4.media.description.MEDIA_URI");
                        if (uri != null) {
                            // When the bundle holds exactly the URI and the null-bundle flag,
                            // extras become null. Otherwise both keys are removed and the rest is
                            // kept.
                            if (extras.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                                    && extras.size() == 2) {
                                extras = null;
                            } else {
                                extras.remove("android.support.v4.media.description.MEDIA_URI");
                                extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG");
                            }
                        }
                    }
                    // With no URI in extras, the framework description's own media URI is used.
                    if (uri == null) {
                        uri = MediaDescriptionCompat$Api23Impl.getMediaUri(mediaDescription);
                    }
                    MediaDescriptionCompat mediaDescriptionCompat2 = new MediaDescriptionCompat(mediaId, title, subtitle, description, iconBitmap, iconUri, extras, uri);
                    // Keeps the source framework object alongside the converted copy.
                    mediaDescriptionCompat2.mDescriptionFwk = mediaDescription;
                    mediaDescriptionCompat = mediaDescriptionCompat2;
                }
                // Throws NullPointerException rather than returning null when the framework
                // creator produced nothing.
                Objects.requireNonNull(mediaDescriptionCompat);
                return mediaDescriptionCompat;
            case 11:
                return new MediaMetadataCompat(parcel);
            case 12:
                return new MediaSessionCompat$QueueItem(parcel);
            case 13:
                MediaSessionCompat$ResultReceiverWrapper resultReceiverWrapper = new MediaSessionCompat$ResultReceiverWrapper();
                resultReceiverWrapper.mResultReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
                return resultReceiverWrapper;
            case 14:
                // A missing inner parcelable throws instead of producing a token around null.
                return new MediaSessionCompat$Token(Objects.requireNonNull(parcel.readParcelable(null)), null);
            case 15:
                ParcelableVolumeInfo parcelableVolumeInfo = new ParcelableVolumeInfo();
                // Five ints in this fixed order, which must match the order they were written.
                parcelableVolumeInfo.volumeType = parcel.readInt();
                parcelableVolumeInfo.controlType = parcel.readInt();
                parcelableVolumeInfo.maxVolume = parcel.readInt();
                parcelableVolumeInfo.currentVolume = parcel.readInt();
                parcelableVolumeInfo.audioStream = parcel.readInt();
                return parcelableVolumeInfo;
            case 16:
                return new PlaybackStateCompat(parcel);
            case 17:
                return new PlaybackStateCompat$CustomAction(parcel);
            default:
                // Style is read before value, while the constructor takes value first.
                int ratingStyle = parcel.readInt();
                float ratingValue = parcel.readFloat();
                return new RatingCompat(ratingValue, ratingStyle);
        }
    }

    /**
     * Must return the array type that createFromParcel builds for the same classId.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.classId) {
            case 0:
                return new ParcelImpl[i];
            case 1:
                return new SlowMotionData[i];
            case 2:
                return new SlowMotionData$Segment[i];
            case 3:
                return new SmtaMetadataEntry[i];
            case 4:
                return new PrivateCommand[i];
            case 5:
                return new SpliceInsertCommand[i];
            case 6:
                return new SpliceNullCommand[i];
            case 7:
                return new SpliceScheduleCommand[i];
            case 8:
                return new TimeSignalCommand[i];
            case 9:
                return new VorbisComment[i];
            case 10:
                return new MediaDescriptionCompat[i];
            case 11:
                return new MediaMetadataCompat[i];
            case 12:
                return new MediaSessionCompat$QueueItem[i];
            case 13:
                return new MediaSessionCompat$ResultReceiverWrapper[i];
            case 14:
                return new MediaSessionCompat$Token[i];
            case 15:
                return new ParcelableVolumeInfo[i];
            case 16:
                return new PlaybackStateCompat[i];
            case 17:
                return new PlaybackStateCompat$CustomAction[i];
            default:
                return new RatingCompat[i];
        }
    }
}
