package d1;

import android.media.MediaCodec;

import g0.h_2;
import g0.i_2;
import g0.j_2;

import java.io.IOException;

/**
 * Stand-in for a media player library's synchronous codec-adapter factory, which is not served
 * here. The player library gives the constructor's argument its meaning; nothing here reads it.
 */
public final class l_2 implements i_2 {
    public l_2(int ignored) {
    }

    @Override
    public j_2 r(h_2 configuration) throws IOException {
        // The decoder is only created here; the library's factory also configures and starts it.
        return new j_2(MediaCodec.createDecoderByType(configuration.c.m), null);
    }
}
