// Stand-in for the phone's microphone: Robolectric's MediaRecorder writes no file, so this shadow
// writes a real AMR-NB stream, the "#!AMR\n" header at start, then one silent (NO_DATA) frame for
// each 20 ms between start and stop.
package host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    String path;
    long started;

    @Implementation protected void setOutputFile(String path) {
        super.setOutputFile(path);
        this.path = path;
    }

    @Implementation protected void start() {
        super.start();
        started = SystemClock.elapsedRealtime();
        // Always writes an AMR header, whatever setOutputFormat chose, unlike the phone's
        // MediaRecorder, which writes the configured format.
        write(false, "#!AMR\n".getBytes());
    }

    @Implementation protected void stop() {
        super.stop();
        byte[] frames = new byte[(int) ((SystemClock.elapsedRealtime() - started) / 20)];
        Arrays.fill(frames, (byte) 0x7C);
        write(true, frames);
    }

    void write(boolean append, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
