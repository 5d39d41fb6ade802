/*
 * Plays game audio from the app's assets for JavaScript running in a WebView, through methods
 * marked JavascriptInterface. Looping background music runs through one static MediaPlayer:
 * startAudio builds it and stopPlaying tears it down, so every instance shares it. Short effects
 * go through a SoundPool that the first createSound call creates. Sample ids are cached in one
 * field per known effect name. Snap and wand effects are throttled by the shared lastPlayTime
 * timestamp.
 */
package net.zalderix.guessthewordassociation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.io.IOException;

public class AudioInterface extends MainActivity {

    /**
     * Static, so music started by one instance is stopped by any other instance's stopPlaying;
     * null means no music is playing.
     */
    private static MediaPlayer mp;
    private SoundPool soundPool;
    /**
     * Holds the last sample id that createSound loaded or played.
     */
    private int soundId = 0;
    private boolean isSoundPoolOpen = false;
    /**
     * Cached SoundPool sample ids, one per effect name; 0 means not loaded yet, which makes
     * createSound load the asset.
     */
    private int _snap = 0;
    private int _wand = 0;
    private int _tada = 0;
    private int _register = 0;
    private int _fireworks = 0;
    private int _buzzer = 0;
    /**
     * Time of the last snap or wand play, set at construction, so a snap or wand requested within
     * 600 ms of construction is skipped.
     */
    private long lastPlayTime = System.currentTimeMillis();
    private Context mContext;
    private String lastSound = null;

    /**
     * The context supplies the AssetManager that startAudio and createSound open files through.
     */
    AudioInterface(Context c) {
        mContext = c;
    }

    /**
     * Stops any music left in the shared static player.
     */
    public AudioInterface() {
        stopPlaying();
    }

    /**
     * Uses the same guard as playAudio: music starts only when none is playing, so a call with
     * another file keeps the current track.
     */
    @JavascriptInterface
    public void playAudioAgain(String inputFile) {
        if(mp==null) {
            startAudio(inputFile);
        }
    }

    @JavascriptInterface
    public void playAudio(String inputFile) {
        if (mp == null) {
            startAudio(inputFile);
        }
    }

    /**
     * Stops any old player first, then opens the asset by path, prepares it synchronously and
     * starts a looping track at 30% volume on both channels. Any caught failure is logged and the
     * player torn down, leaving mp null so a later playAudio can retry.
     */
    private void startAudio(String inputFile) {
        try {
            stopPlaying();
            mp = new MediaPlayer();
            AssetFileDescriptor descriptor = mContext.getAssets().openFd(inputFile);
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.prepare();
            mp.setLooping(true);
            mp.setVolume(0.3f, 0.3f);
            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopPlaying();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlaying();
        }
    }

    /**
     * Does nothing when no music is playing.
     */
    private void stopPlaying() {
        if (mp != null) {
            try {
                mp.setLooping(false);
                mp.stop();
                // Order matters: stop, then reset, then release; mp is released and cleared even
                // if stop or reset throws.
                mp.reset();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                mp.release();
                mp = null;
            }
        }
    }

    @JavascriptInterface
    public void stopAudio() {
            stopPlaying();
    }

    /**
     * Plays a short effect from assets by path. The first call for a known effect loads it and
     * plays it once loading completes; later calls replay the cached id at once. Paths matching
     * none of the six names are loaded again on every call.
     */
    @JavascriptInterface
    public void createSound(final String inputFile){
        int mySoundID = 0;
        // The pool is created once and then reused; API 21 and later use the builder, older
        // releases use the deprecated constructor.
        if(isSoundPoolOpen == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createNewSoundPool();
            } else {
                createOldSoundPool();
            }
        }

        try {
            // Keywords are tested in this order, so a path containing both "snap" and "tada" maps
            // to snap.
            if (inputFile.contains("snap")) {
                mySoundID = _snap;
            } else if (inputFile.contains("wand")) {
                mySoundID = _wand;
            } else if (inputFile.contains("tada")){
                mySoundID = _tada;
            } else if (inputFile.contains("register")){
                mySoundID = _register;
            } else if (inputFile.contains("fireworks")){
                mySoundID = _fireworks;
            } else if (inputFile.contains("buzzer")){
                mySoundID = _buzzer;
            }

            if (mySoundID == 0) {
                AssetFileDescriptor descriptor = mContext.getAssets().openFd(inputFile);
                // Loading is asynchronous: the id is cached now, but the sound plays only from the
                // listener below.
                soundId = soundPool.load(descriptor, 1);
                if (inputFile.contains("snap")) {
                    _snap = soundId;
                } else if (inputFile.contains("wand")) {
                    _wand = soundId;
                } else if (inputFile.contains("tada")){
                    _tada = soundId;
                } else if (inputFile.contains("register")){
                    _register = soundId;
                } else if (inputFile.contains("fireworks")){
                    _fireworks = soundId;
                } else if (inputFile.contains("buzzer")){
                    _buzzer = soundId;
                }
                descriptor.close();
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Snap and wand play only if more than 600 ms have passed since the last
                        // play. A call 400 ms later is dropped; one 700 ms later plays and resets
                        // the clock.
                        if (inputFile.contains("snap") == true || inputFile.contains("wand") == true) {
                            long currentTime = System.currentTimeMillis();
                            long timeSinceLastPlay = currentTime - lastPlayTime;
                            if (timeSinceLastPlay > 600) {
                                soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
                                lastPlayTime = System.currentTimeMillis();
                            }
                        } else {
                            soundPool.play(sampleId, 1F, 1F, 0, 0, 1F);
                            if (inputFile.contains("snap") == true || inputFile.contains("wand") == true) {
                                lastPlayTime = System.currentTimeMillis();
                            }
                        }
                    }
                });
            } else {
                // Cached id: plays at once under the same throttling rule as the listener.
                soundId = mySoundID;
                if (inputFile.contains("snap") == true || inputFile.contains("wand") == true) {
                    long currentTime = System.currentTimeMillis();
                    long timeSinceLastPlay = currentTime - lastPlayTime;
                    if (timeSinceLastPlay > 600) {
                        soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        lastPlayTime = System.currentTimeMillis();
                    }
                } else {
                    soundPool.play(soundId, 1F, 1F, 0, 0, 1F);
                    if (inputFile.contains("snap") == true || inputFile.contains("wand") == true) {
                        lastPlayTime = System.currentTimeMillis();
                    }
                }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool(){
        // Game usage with sonification content; at most five streams play at once.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(5)
                .build();
        isSoundPoolOpen = true;
    }

    @SuppressWarnings("deprecation")
    private void createOldSoundPool(){
        // Five streams on the music stream, with a quality argument of 0.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        isSoundPoolOpen = true;

    }
}
