/*
 * Checks that ELFSession and DaemonSession store and read back their entities. It also checks that
 * Common.startELF plays the chosen voice only when enabled, sets the alarm stream from the music
 * stream, loops the voice, and releases it on stopELF.
 */
package com.quadeto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void elfSessionReadsBackWhatWasSet() {
        // Before any set, get returns voice 0 and disabled.
        ELFSession.ELFSessionEntity empty = ELFSession.get(app);
        assertEquals(0, empty.voice);
        assertFalse(empty.enabled);

        assertTrue(ELFSession.set(app, new ELFSession.ELFSessionEntity("yida-business", true)));
        ELFSession.ELFSessionEntity entity = ELFSession.get(app);
        // The voice name is mapped to its raw resource id.
        assertEquals(R.raw.elf_yida_business, entity.voice);
        assertTrue(entity.enabled);

        // An unknown voice name leaves the previous resource in place.
        entity.setVoice("no-such-voice");
        assertEquals(R.raw.elf_yida_business, entity.voice);
    }

    @Test
    public void daemonSessionReadsBackWhatWasSet() {
        assertFalse(DaemonSession.get(app).enabled);
        assertTrue(DaemonSession.set(app, new DaemonSession.DaemonSessionEntity(true)));
        assertTrue(DaemonSession.get(app).enabled);
        // The daemon entity is kept in a file at Caches/daemon under the cache directory.
        assertTrue(new File(app.getCacheDir(), "Caches/daemon").exists());
    }

    @Test
    public void startElfLoopsTheVoiceAtHalfVolumeUntilStopped() {
        // Clears any player from an earlier test; with no enabled session, nothing plays.
        Common.stopELF();
        Common.startELF(app);
        assertNull("disabled: nothing plays", Common.mMediaPlayer);

        // Gives the shadow player a 500 ms length for the voice resource URI, so completion can be
        // reached below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.elf_hui_business),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ELFSession.set(app, new ELFSession.ELFSessionEntity("hui-business", true));
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // Alarm at zero and music at maximum make the change visible. The alarm stream becomes
        // half the music maximum by integer division (a maximum of 15 would give 7), and the music
        // stream is left as it was.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        Common.startELF(app);
        MediaPlayer player = Common.mMediaPlayer;
        assertEquals(R.raw.elf_hui_business, shadowOf(player).getSourceResId());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 600 ms passes the 500 ms length, so the player has completed once and must be playing
        // again.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue("loops after completion", player.isPlaying());

        // stopELF both stops the player and clears the static field.
        Common.stopELF();
        assertNull(Common.mMediaPlayer);
        assertFalse(player.isPlaying());
    }

}
