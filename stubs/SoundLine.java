// Stands in for a sound card's capture and playback lines (these machines have none): data lines
// paced by the clock at their format's rate, backed by files. SoundCard hands them out.
package stubs;

import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.sound.sampled.*;

/** The buffer fills (capture) or drains (playback) with the clock from open on; the file is named at open. */
abstract class SoundLine implements DataLine {
  /** 16-bit signed little-endian mono at the rates the program tries. */
  static final AudioFormat[] FORMATS = IntStream.of(8000, 11025, 22050, 44100)
    .mapToObj(rate -> new AudioFormat(rate, 16, 1, true, false)).toArray(AudioFormat[]::new);
  static final DataLine.Info CAPTURE = info(TargetDataLine.class);
  static final DataLine.Info PLAYBACK = info(SourceDataLine.class);

  private final DataLine.Info info;
  private final String property;
  private long start;
  String file;
  AudioFormat format;
  int size;
  /** Capture: bytes handed out since open. Playback: where the written bytes end, in the same count. */
  long pos;
  boolean open;
  boolean running;

  SoundLine(final DataLine.Info info, final String property) {
    this.info = info;
    this.property = property;
  }

  private static DataLine.Info info(final Class<?> type) {
    return new DataLine.Info(type, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
  }

  /** Bytes in the buffer now, once what the clock pushed past it is dropped. */
  abstract int fill();

  /** Bytes the clock has moved since open, in whole frames. */
  final long clock() {
    return (long)((System.nanoTime() - start) * (double)format.getFrameRate() / 1e9) * format.getFrameSize();
  }

  static void nap() {
    try { Thread.sleep(1L); } catch (InterruptedException e) { }
  }

  /** The buffer is the size asked, or one second. */
  public void open(final AudioFormat fmt, final int bytes) throws LineUnavailableException {
    format = fmt;
    // A size that is not whole frames is rounded down, and any format is taken, where Java Sound's
    // open throws IllegalArgumentException.
    size = bytes > 0 ? bytes - bytes % fmt.getFrameSize() : (int)fmt.getFrameRate() * fmt.getFrameSize();
    file = System.getProperty(property);
    start = System.nanoTime();
    pos = 0;
    open = true;
  }

  public void open(final AudioFormat fmt) throws LineUnavailableException {
    open(fmt, AudioSystem.NOT_SPECIFIED);
  }

  public void open() throws LineUnavailableException {
    open(FORMATS[0]);
  }

  public void close() { open = running = false; }
  public boolean isOpen() { return open; }
  public void start() { running = true; }
  public void stop() { running = false; }
  public boolean isRunning() { return running; }
  public boolean isActive() { return running; }
  public void flush() { pos = clock(); }
  public AudioFormat getFormat() { return format; }
  public int getBufferSize() { return size; }
  public Line.Info getLineInfo() { return info; }
  /**
   * Always zero here, where a Java Sound line counts frames since open.
   */
  public int getFramePosition() { return 0; }
  public long getLongFramePosition() { return 0; }
  public long getMicrosecondPosition() { return 0; }
  public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
  public Control[] getControls() { return new Control[0]; }
  public boolean isControlSupported(final Control.Type type) { return false; }
  public Control getControl(final Control.Type type) { throw new IllegalArgumentException(); }
  public void addLineListener(final LineListener listener) { }
  public void removeLineListener(final LineListener listener) { }

  /** Reads the pcnxu.capture file (WAV converted to the line's format, else raw), then silence. */
  static final class Capture extends SoundLine implements TargetDataLine {
    private byte[] data;

    Capture() {
      super(CAPTURE, "pcnxu.capture");
    }

    @Override
    public void open(final AudioFormat fmt, final int bytes) throws LineUnavailableException {
      super.open(fmt, bytes);
      data = new byte[0];
      try {
        if (file != null) data = AudioSystem.getAudioInputStream(fmt, AudioSystem.getAudioInputStream(new File(file))).readAllBytes();
      } catch (UnsupportedAudioFileException e) {
        try { data = Files.readAllBytes(Path.of(file)); } catch (IOException x) { throw new LineUnavailableException(x.toString()); }
      } catch (IOException e) {
        throw new LineUnavailableException(e.toString());
      }
    }

    int fill() {
      long now = clock();
      pos = Math.max(pos, now - size);
      return (int)(now - pos);
    }

    public int available() { return fill(); }
    public void drain() { }

    /** Waits for the bytes asked (whole frames) unless the line stops. */
    public int read(final byte[] b, final int off, final int len) {
      // Drops a trailing part frame here and in write, where Java Sound throws
      // IllegalArgumentException.
      int n = len - len % format.getFrameSize(), done = 0;
      while (running && done < n) {
        for (int k = Math.min(n - done, fill()); k > 0; k--, pos++) b[off + done++] = pos < data.length ? data[(int)pos] : 0;
        if (done < n) nap();
      }
      return done;
    }
  }

  /** Appends what it is given to the pcnxu.playback file, or drops it. */
  static final class Playback extends SoundLine implements SourceDataLine {
    Playback() {
      super(PLAYBACK, "pcnxu.playback");
    }

    int fill() {
      long now = clock();
      pos = Math.max(pos, now);
      return (int)(pos - now);
    }

    public int available() { return size - fill(); }
    public void drain() { while (running && fill() > 0) nap(); }

    /** Waits while the buffer is full unless the line stops. */
    public int write(final byte[] b, final int off, final int len) {
      int n = len - len % format.getFrameSize(), done = 0;
      while (running && done < n) {
        int k = Math.min(n - done, size - fill());
        if (k == 0) { nap(); continue; }
        try {
          if (file != null) Files.write(Path.of(file), Arrays.copyOfRange(b, off + done, off + done + k), CREATE, APPEND);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        pos += k;
        done += k;
      }
      return done;
    }
  }
}
