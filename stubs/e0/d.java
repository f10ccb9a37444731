package e0;

import android.media.MediaCodec;
import android.media.MediaFormat;

import g0.h_2;
import g0.i_2;
import g0.j_2;

import java.io.IOException;

/**
 * Stand-in for a media player library's asynchronous codec-adapter factory, which is not served
 * here: the decoder it creates reports its buffers through a callback. The player's buffer queues
 * are not here, so the callback takes nothing in.
 */
public final class d implements i_2 {
    public final int trackType;

    public d(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public j_2 r(h_2 configuration) throws IOException {
        // This decoder is created but never configured or started, which the library's factory
        // does before handing it on.
        var codec = MediaCodec.createDecoderByType(configuration.c.m);
        var callback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {
            }
        };
        codec.setCallback(callback);
        return new j_2(codec, callback);
    }
}
