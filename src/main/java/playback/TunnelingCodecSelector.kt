/*
 * Because of the OR, a tunneling request from the player is never dropped. With tunnelingEnabled
 * true, every MIME type gets only tunneling-capable decoders, and that list can be empty.
 */
package playback

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

/** The app's decoder selector: the default lookup, asking for tunneling decoders while tunneling is on. */
class TunnelingCodecSelector(private val tunnelingEnabled: Boolean) : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder || tunnelingEnabled)
}
