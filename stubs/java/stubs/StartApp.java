package stubs;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bellaro.parakeet.sounds.AudioCacheService;
import com.bellaro.parakeet.sounds.AudioplayerActivity;
import com.bellaro.parakeet.sounds.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app in its host: Robolectric, with AndroidHost running its services and the
 * SoundServer serving stubs/sounds. Launches AudioplayerActivity through its lifecycle and prints
 * the track titles that its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = SoundServer.start(app.getString(R.string.sound_server_url),
                new File(System.getProperty("sounds.dir", "stubs/sounds")));
        try (AndroidHost host = new AndroidHost()) {
            host.bindable(AudioCacheService.class);
            AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            RecyclerView trackList = activity.findViewById(R.id.track_list);
            host.runUntil(() -> trackList.getChildCount() > 0);
            System.out.println(app.getString(R.string.app_name) + ":");
            for (int i = 0; i < trackList.getChildCount(); i++) {
                System.out.println("  " + ((TextView) trackList.getChildAt(i)).getText());
            }
        } finally {
            server.stop(0);
        }
    }
}
