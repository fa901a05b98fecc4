package app.transcode;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResolutionTest {

    @Test
    public void originalKeepsTheSourceSizeAndHdFitsTo720Lines() {
        kotlin.Pair original = Transcoder.INSTANCE.fitSize(1920, 1080, Resolution.ORIGINAL.getHeight());
        assertEquals(1920, original.getFirst());
        assertEquals(1080, original.getSecond());

        kotlin.Pair hd = Transcoder.INSTANCE.fitSize(1920, 1080, Resolution.HD_720.getHeight());
        assertEquals(1280, hd.getFirst());
        assertEquals(720, hd.getSecond());
    }
}
