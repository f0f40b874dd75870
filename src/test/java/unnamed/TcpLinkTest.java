/*
 * Tests the TCP-linked audio path in mode 1 against RemoteUnit, which sends each datagram back.
 * talk writes a tone WAV, points capture and playback at files through system properties and goes
 * online. The tests then check the playback file, the events and the engine's flags. stop closes
 * everything and clears the properties so they do not leak into other tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.NetworkEngineTest.LOOPBACK;
import static unnamed.NetworkEngineTest.await;
import static unnamed.NetworkEngineTest.online;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.RemoteUnit;

@Timeout(30)
class TcpLinkTest {
    final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    NetworkEngine engine;
    RemoteUnit remote;
    @TempDir
    Path dir;

    /**
     * Online in mode 1 against the remote-unit stand-in, which sends the packets back, transmitting
     * a 1 kHz tone from the capture stand-in; returns the playback stand-in's file.
     */
    File talk(final boolean fullDuplex) throws Exception {
        // 160000 bytes is 80000 samples, ten seconds at 8 kHz; pi * i / 4 repeats every 8 samples,
        // a 1 kHz tone.
        final ByteBuffer pcm = ByteBuffer.allocate(160000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            pcm.putShort((short) (8000 * Math.sin(Math.PI * i / 4)));
        }
        final File wav = dir.resolve("tone.wav").toFile(), played = dir.resolve("played.raw").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), UdpLink.formats[0].format,
                80000), AudioFileFormat.Type.WAVE, wav);
        System.setProperty("pcnxu.capture", wav.getPath());
        System.setProperty("pcnxu.playback", played.getPath());
        // A free UDP number, which RemoteUnit then binds for both TCP and UDP.
        final int port = NetworkEngineTest.freePort();
        remote = new RemoteUnit(port);
        engine = online(events, 1, LOOPBACK.getAddress(), port, fullDuplex);
        // u-law: the codecs keep their state from engine to engine, and a GSM decoder that joins a
        // steady tone mid-stream stays faint (libgsm's too).
        engine.getProfile().setVocoder(5);
        engine.throttle();
        return played;
    }

    @AfterEach
    void stop() throws Exception {
        engine.stop();
        if (remote != null) {
            remote.close();
        }
        System.clearProperty("pcnxu.capture");
        System.clearProperty("pcnxu.playback");
    }

    @Test
    void playsEchoedAudio() throws Exception {
        final File played = talk(true);
        await(events, 2107);
        // 16000 bytes is one second of 16-bit audio at 8 kHz.
        while (played.length() < 16000) {
            Thread.sleep(100);
        }
        engine.goOffline();
        await(events, 2105);
        // Most of each 20 ms block's energy is in the 1 kHz bin.
        final ShortBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(played.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        double tone = 0, all = 0;
        // Uses whole 160-sample blocks only; the tone completes exactly 20 cycles in each, so the
        // cosine and sine sums pick out that one frequency.
        for (int block = 0; block + 160 <= pcm.limit(); block += 160) {
            double re = 0, im = 0;
            for (int i = 0; i < 160; i++) {
                final double x = pcm.get(block + i);
                re += x * Math.cos(Math.PI * i / 4);
                im += x * Math.sin(Math.PI * i / 4);
                all += x * x;
            }
            // A real sine's energy in an N-point block is 2|X|² / N, which for N = 160 means
            // dividing by 80.
            tone += (re * re + im * im) / 80;
        }
        // all above 1e6 per sample means an RMS above 1000, and the tone must hold at least 80 %
        // of the energy.
        assertTrue(all > 1e6 * pcm.limit() && tone > all * 0.8, tone + " of " + all);
    }

    @Test
    void halfDuplexPlaysNothingWhileTransmitting() throws Exception {
        final File played = talk(false);
        while (engine.getTcpStatus() < 5) {
            Thread.sleep(100);
        }
        assertEquals(0, played.length());
        // contains sees only events still queued, and this test takes none.
        assertFalse(events.contains(2107));
    }

    @Test
    void receiveOnlyWithoutCaptureLine() throws Exception {
        System.setProperty("pcnxu.capture", dir.resolve("missing.wav").toString());
        final int port = NetworkEngineTest.freePort();
        remote = new RemoteUnit(port);
        engine = online(events, 1, LOOPBACK.getAddress(), port, false);
        // The keep-alives still go out, so the remote side answers.
        await(events, 2104);
        // The link comes up, but UDP stays inactive.
        assertFalse(engine.isUdpActive());
    }

    @Test
    void silenceEndsLink() throws Exception {
        engine = online(events, 1, LOOPBACK.getAddress(), NetworkEngineTest.freePort(), false);
        // No RemoteUnit is started for this port, and the timeout is cut to 300 ms.
        engine.setTimeout(300);
        await(events, 2105);
        assertTrue(engine.isPaused());
    }
}
