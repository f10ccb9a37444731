package g0;

import android.media.MediaCodec;

/**
 * Stand-in for a media player library's codec adapter, which is not served here: the decoder a
 * factory made, and the callback it runs with when it is asynchronous (null when synchronous).
 */
public final class j_2 {
    public final MediaCodec codec;
    public final MediaCodec.Callback callback;

    public j_2(MediaCodec codec, MediaCodec.Callback callback) {
        this.codec = codec;
        this.callback = callback;
    }
}
