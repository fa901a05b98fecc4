package im.twogo.godroid.host;

import android.media.MediaRecorder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's recorder: this machine has no microphone, so a recording is silence. Robolectric's
 * recorder writes no file; this one writes a second of silence (zero bytes) to the output file
 * when the recording stops, so that a recorded voice note has a file to send.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    /** What the recorder writes for each recording. */
    public static final byte[] SILENCE = new byte[4000];

    private FileDescriptor output;

    @Override
    @Implementation
    protected void setOutputFile(FileDescriptor descriptor) {
        super.setOutputFile(descriptor);
        output = descriptor;
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try {
            // The descriptor stays the app's to close.
            new FileOutputStream(output).write(SILENCE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
