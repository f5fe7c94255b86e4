package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaFormat;
import android.os.Looper;

import com.dratara.base.player.PlayerService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** What the device does for the tests: runs the main looper while waiting, and binds PlayerService. */
public final class Host {
    private static PlayerService service;

    private Host() {
    }

    /**
     * Runs the main looper until the condition holds (network answers and player events arrive there),
     * letting the clock of the main and background loopers (delayed posts, ExoPlayer's playback thread)
     * run with the time waited.
     */
    public static void await(BooleanSupplier condition) {
        await(condition, 20);
    }

    /** The same, for conditions that take longer than 20 s (e.g. PlayerStateTracker's 30 s rules). */
    public static void await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Creates PlayerService and hands its binder to every activity that binds it, as the system would.
     * The device also gets MP3 and Vorbis decoders (Robolectric has none; without a decoder ExoPlayer
     * selects no audio track and reports every stream as ended at once): MP3 frames come out as
     * silence of their length, Vorbis packets as they are. Robolectric's AudioTrack counts what is
     * written as played at once, so a live stream alternates READY and BUFFERING while it arrives.
     */
    public static PlayerService bindPlayerService() {
        for (String mime : new String[] {"audio/mpeg", "audio/vorbis"}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.decoder." + mime).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
            ShadowMediaCodec.addDecoder("host.decoder." + mime, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> {
                if (mime.equals("audio/mpeg") && in.remaining() > 3) {
                    // an MP3 frame holds 1152 samples (MPEG-1) or 576 (MPEG-2); channel mode 3 is mono
                    int samples = (in.get(in.position() + 1) & 0x08) != 0 ? 1152 : 576;
                    int channels = (in.get(in.position() + 3) & 0xC0) == 0xC0 ? 1 : 2;
                    in.position(in.limit());
                    out.put(new byte[samples * channels * 2]);
                } else {
                    out.put(in);
                }
            }));
        }
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class), service.onBind(null));
        return service;
    }

    /** Stops the player of the service bound last (TestBaseApplication calls it after each test). */
    public static void releasePlayer() {
        if (service != null) {
            service.stopPlayback();
            service = null;
        }
    }
}
