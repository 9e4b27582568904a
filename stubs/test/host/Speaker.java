// Stand-in for the phone's media player speed control, which Robolectric's MediaPlayer lacks:
// it keeps the playback params, and like the phone a non-zero speed starts a prepared player.
package host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {
    PlaybackParams params = new PlaybackParams().setSpeed(1);

    @Implementation protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation protected void setPlaybackParams(PlaybackParams params) {
        // Stores params in any player state, where the phone's MediaPlayer throws
        // IllegalStateException before initialization.
        this.params = params;
        if (params.getSpeed() != 0) start();
    }
}
