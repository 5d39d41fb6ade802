/*
 * Checks the game's bundled assets and its sound bridge. The first test reads each routed page and
 * game.js as text, collects every "game/<name>.wav" reference, and requires both the named effects
 * and the referenced files to be present. The second test installs ShadowMediaPlayer hooks before
 * it creates AudioInterface, so that every MediaPlayer the interface makes is captured in creation
 * order and its state, looping and volume can be read back.
 */
package net.zalderix.guessthewordassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameAssetsTest extends AppTest {

    @Test
    public void routedPagesAndTheirSoundsAreInTheAssets() throws IOException {
        launch();
        AssetManager assets = activity.getAssets();
        Set<String> sounds = new TreeSet<String>();
        for (String page : new String[] {"start.html", "levels.html", "level.html", "word.html",
                "removeAds.html", "othergames.html", "game.js"}) {
            // open throws IOException for an asset that does not exist, so a missing page fails
            // the test.
            try (InputStream in = assets.open("game/" + page)) {
                // The \A delimiter makes Scanner return the whole stream as one token. The pattern
                // then finds each sound path, and the TreeSet drops any duplicates.
                Matcher sound = Pattern.compile("game/\\w+\\.wav").matcher(new Scanner(in).useDelimiter("\\A").next());
                while (sound.find()) {
                    sounds.add(sound.group());
                }
            }
        }
        // Each of these effects must be referenced by at least one of the scanned files.
        for (String effect : new String[] {"snap", "wand", "tada", "register", "fireworks", "buzzer", "music"}) {
            assertTrue(effect, sounds.contains("game/" + effect + ".wav"));
        }
        for (String sound : sounds) {
            // openFd throws when the file is absent, and also when the asset is stored compressed.
            assets.openFd(sound).close();
        }
    }

    @Test
    public void musicLoopsOnceAtLowVolumeUntilStopped() {
        launch();
        // ShadowMediaPlayer only accepts a data source that has media info, and an empty MediaInfo
        // is supplied for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Players are recorded in the order they are created, so index 0 belongs to the missing
        // file and index 1 to the music.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioInterface audio = new AudioInterface(activity);

        audio.playAudio("game/missing.wav");
        // The player for a file that is not there ends released (END) instead of playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        audio.playAudio("game/music.wav");
        audio.playAudio("game/music.wav");
        // Three calls produce only two players: the second music request creates no new player.
        assertEquals(2, players.size());
        ShadowMediaPlayer music = shadowOf(players.get(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertTrue(players.get(1).isLooping());
        // The left volume must be exactly 0.3, since the allowed delta is 0.
        assertEquals(0.3f, music.getLeftVolume(), 0f);

        audio.stopAudio();
        // stopAudio releases the music player rather than just pausing it.
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
    }
}
