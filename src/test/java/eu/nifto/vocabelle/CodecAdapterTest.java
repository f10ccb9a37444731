/*
 * Builds an ImageShareHandler on the Robolectric application and checks the object it returns for
 * a video/avc format: its codec and callback must both be set. The first log line under the
 * DMCodecAdapterFactory tag must report an asynchronous adapter for a video track.
 */
package eu.nifto.vocabelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import g0.h_2;

import image.share.ImageShareHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CodecAdapterTest {
    @Test
    public void playerGetsAnAsynchronousAdapterWithADecoderFromApi31() throws Exception {
        var adapter = new ImageShareHandler(RuntimeEnvironment.getApplication()).r(new h_2(new h_2.Format("video/avc")));

        assertNotNull(adapter.codec);
        assertNotNull(adapter.callback);
        assertEquals("Creating an asynchronous MediaCodec adapter for track type video",
                ShadowLog.getLogsForTag("DMCodecAdapterFactory").get(0).msg);
    }
}
