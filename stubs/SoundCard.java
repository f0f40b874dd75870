// Stands in for a sound card (these machines have none): a Java Sound mixer provider, listed in
// META-INF/services, whose one mixer gives a capture line reading the file named by system property
// pcnxu.capture and a playback line appending to the file named by pcnxu.playback (see SoundLine).
package stubs;

import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public final class SoundCard extends MixerProvider {
  private static final Mixer CARD = new Card();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {CARD.getMixerInfo()};
  }

  public Mixer getMixer(final Mixer.Info info) {
    if (info != null && !info.equals(CARD.getMixerInfo())) throw new IllegalArgumentException(info + " not here");
    return CARD;
  }

  /** The mixer: a new capture or playback line for each request that matches. */
  private static final class Card implements Mixer {
    private static final Mixer.Info INFO = new Mixer.Info("PCNXU stand-in", "stubs", "File-backed sound card", "1") { };

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SoundLine.PLAYBACK}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[] {SoundLine.CAPTURE}; }
    public Line.Info[] getSourceLineInfo(final Line.Info info) { return getSourceLineInfo(); }
    public Line.Info[] getTargetLineInfo(final Line.Info info) { return getTargetLineInfo(); }

    public boolean isLineSupported(final Line.Info info) {
      return info.matches(SoundLine.CAPTURE) || info.matches(SoundLine.PLAYBACK);
    }

    public Line getLine(final Line.Info info) {
      if (info.matches(SoundLine.CAPTURE)) return new SoundLine.Capture();
      if (info.matches(SoundLine.PLAYBACK)) return new SoundLine.Playback();
      throw new IllegalArgumentException(info + " not supported");
    }

    public int getMaxLines(final Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    /**
     * Lists no lines even while some are open, unlike a Java Sound mixer, which lists its open
     * lines.
     */
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(final Line[] lines, final boolean maintainSync) { }
    public void unsynchronize(final Line[] lines) { }
    public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() { }
    public void close() { }
    /**
     * Always open here; a Java Sound mixer reports closed until opened.
     */
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(final Control.Type type) { return false; }
    public Control getControl(final Control.Type type) { throw new IllegalArgumentException(); }
    public void addLineListener(final LineListener listener) { }
    public void removeLineListener(final LineListener listener) { }
  }
}
