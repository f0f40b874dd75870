/*
 * Captures microphone audio, or reads an audio file, and sends it as numbered UDP packets to the
 * address and port of the client's current profile. The constructor opens a capture line with the
 * first of four 16-bit mono formats that works, then starts a worker thread. The other threads
 * steer that worker only through the volatile flags paused, running and transmitting, and through
 * setInputFile. Each pass of the worker loop picks a source, resamples card audio down to 8 kHz if
 * needed, encodes it and builds an 8-byte header. It then sends either a full packet, a hangover
 * packet or an empty keep-alive.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

final class UdpLink {
  NetworkEngine client;

  private Thread worker;
  TargetDataLine line;
  AudioInputStream fileStream;
  int fileBytesTotal;
  int fileBytesRead;

  private int formatIndex;
  Resampler resampler;

  int packetCount;
  /**
   * Starts true, so the worker does nothing but idle until unpause is called; volatile because
   * other threads write these flags while the worker reads them.
   */
  volatile boolean paused = true;
  volatile boolean running = true;
  volatile boolean transmitting;
  boolean talkNotified;
  int vocoder;
  double resampleRatio;
  byte[] frameBuffer;
  byte[] fileBuffer;
  byte[] resampledBytes;
  byte[] outgoingPayload;
  byte[] packetData;
  double[] samplesIn;
  double[] samplesOut;
  DatagramPacket packet;
  int frameSize;
  int frameCount;
  /**
   * Set to 2 after each encoded packet, so two more packets follow once talking stops.
   */
  int hangover;  // Silence-suppression tail countdown
  ConnectionProfile profile;
  long lastKeepAlive;
  boolean keepAliveDue;
  long keepAliveJitter;

  /**
   * Tried in this order, lowest rate first. Index 0 is also the format that file input is
   * converted to and that captured audio is resampled to before encoding.
   */
  static final CodecFormat[] formats = {
    new CodecFormat(
      new AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        8000.0F,
        16,
        1,
        2,
        8000.0F,
        false
      ),
      160,
      320
    ),
    new CodecFormat(
      new AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        11025.0F,
        16,
        1,
        2,
        11025.0F,
        false
      ),
      221,
      442
    ),
    new CodecFormat(
      new AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        22050.0F,
        16,
        1,
        2,
        22050.0F,
        false
      ),
      441,
      882
    ),
    new CodecFormat(
      new AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        44100.0F,
        16,
        1,
        2,
        44100.0F,
        false
      ),
      882,
      1764
    )
  };

  UdpLink(NetworkEngine client) {
    this.client = client;
    packetCount = 0;
    transmitting = false;
    talkNotified = false;
    hangover = 0;
    keepAliveDue = false;
    profile = null;
    fileStream = null;
    fileBytesTotal = 0;
    fileBytesRead = 0;
    // The first format whose line both opens and starts is kept, and formatIndex is left pointing
    // at it.
    for (formatIndex = 0; formatIndex < formats.length; ++formatIndex) {
      NetworkEngine.log("PCNXUAudioSender: trying to open data line with format... " + formats[formatIndex].format);
      try {
        line = (TargetDataLine)AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, formats[formatIndex].format));
        line.open(formats[formatIndex].format);
        line.start();
        NetworkEngine.log("PCNXUAudioSender: success!");
        break;
      } catch (Exception e) {
        // Try another format
      }
    }
    // A line that no format opens is no line; the buffers are then sized for the first format.
    if (formatIndex == formats.length) { line = null; formatIndex = 0; }
    // Started last, so the worker sees a settled line and formatIndex.
    worker = new SenderThread(this, "PCNXUAudioSender_Worker");
    worker.start();
  }

  final int getPacketCount() {
    return packetCount;
  }

  final void pause() {
    NetworkEngine.log("PCNXUAudioSender: pausing");
    paused = true;
  }

  final void unpause() {
    NetworkEngine.log("PCNXUAudioSender: unpausing");
    paused = false;
  }

  final void startTalking() {
    // Without a capture line, talking is refused, so transmitting stays false and only keep-alives
    // can be sent.
    if (line != null) transmitting = true;
  }

  final void stopTalking() {
    transmitting = false;
  }

  final void stop() {
    NetworkEngine.log("PCNXUAudioSender: stopping");
    running = false;
  }

  final boolean hasLine() {
    if (line != null) return true;
    return false;
  }

  final void scheduleKeepAlive() {
    // Reads profile, which the constructor leaves null and the worker fills in when it starts. In
    // mode 2 the first keep-alive waits 4 s plus 5 to 10 s more, taken from the clock.
    if (profile.getConnMode() == 2) {
      keepAliveJitter = System.currentTimeMillis() % 5000L + 5000;
    } else {
      keepAliveJitter = 0L;
    }
  }

  final void setInputFile(File file) throws CoreException {
    if (line == null)
      throw new CoreException("Unable to transmit audio."+"  Receive only.");
    try {
      // Any earlier file is closed and its counters cleared first, so passing null just returns to
      // microphone input.
      if (fileStream != null) {
        try { fileStream.close(); } catch (java.io.IOException e) { }
        fileBytesTotal = 0;
        fileBytesRead = 0;
        fileStream = null;
      }
      if (file == null) return;
      
      final AudioInputStream source = AudioSystem.getAudioInputStream(file);
      try {
        fileStream = AudioSystem.getAudioInputStream(formats[0].format, source);
      } catch (IllegalArgumentException e) {
        // The source is closed before the conversion error is rethrown, and the catch below turns
        // it into a CoreException.
        source.close();
        throw e;
      }
      // A rate conversion leaves the length unknown; it is then the file's length at 8 kHz.
      long frames = fileStream.getFrameLength();
      if (frames == AudioSystem.NOT_SPECIFIED)
        frames = (long)(source.getFrameLength() * formats[0].format.getFrameRate() / source.getFormat().getFrameRate());
      // Example: a 16 kHz file of 16000 frames with an unknown converted length gives 16000 × 8000
      // / 16000 = 8000 frames × 2 bytes = 16000 bytes.
      fileBytesTotal = (int)(frames * fileStream.getFormat().getFrameSize());
    } catch (UnsupportedAudioFileException e) {
      throw new CoreException("File is not a supported audio file type.");
    } catch (java.io.IOException e) {
      throw new CoreException("An I/O error occurred while accessing file.");
    } catch (IllegalArgumentException e) {
      throw new CoreException("Unable to convert audio file to proper format.");
    }
  }

  private void applyProfile(ConnectionProfile profile) throws java.net.UnknownHostException {
    vocoder = profile.getVocoder();
    // frameSize is the encoded bytes per frame for the vocoder. Example: vocoder 1 packs 10 frames
    // of 33 bytes, so packetData holds 330 + 8 = 338 bytes.
    switch (vocoder) {
      case 1:
        frameSize = 33;
        frameCount = 10;
        break;
      case 2:
        frameSize = 40;
        frameCount = 10;
        break;
      case 3:
        frameSize = 60;
        frameCount = 10;
        break;
      case 4:
        frameSize = 80;
        frameCount = 10;
        break;
      case 5:
        frameSize = 160;
        frameCount = 5;
        break;
    }
    frameBuffer = new byte[formats[formatIndex].bytesPerFrame * frameCount];
    fileBuffer = new byte[formats[0].bytesPerFrame * frameCount];
    packetData = new byte[(frameSize * frameCount) + 8];

    // Example: a line opened at 44100 Hz gives 8000 / 44100 ≈ 0.181. samplesIn holds one double
    // per 16-bit sample. samplesOut adds 100 slots of margin to the scaled count, and
    // resampledBytes takes two bytes per output sample.
    resampleRatio = formats[0].format.getSampleRate()
      / formats[formatIndex].format.getSampleRate();
    if (resampleRatio != 1.0) {
      samplesIn = new double[frameBuffer.length / 2];
      samplesOut = new double[(int)((samplesIn.length * resampleRatio) + 100.0)];
      resampledBytes = new byte[samplesOut.length << 1];
      resampler = new Resampler(true, resampleRatio, resampleRatio);
    }

    // The packet wraps packetData itself, so later header and payload writes go straight into what
    // is sent.
    packet = new DatagramPacket(packetData, packetData.length);
    packet.setAddress(InetAddress.getByAddress(profile.getRemoteIPAddress()));
    packet.setPort(profile.getRemotePort());
  }

  /* Worker thread body: captures or reads audio, encodes it and sends it in UDP packets */
  static void runWorker(UdpLink link) {
    boolean resample = false;
    int[] consumed = new int[1];
    // The worker keeps its own copy, so a change to the client's profile can be found by
    // comparison on each unpaused pass.
    link.profile = new ConnectionProfile(link.client.getProfile());
    try {
      link.applyProfile(link.profile);
      NetworkEngine.trace("Sending packets to " + link.packet.getAddress() + ":" + link.packet.getPort());
    } catch (UnknownHostException e) {
      NetworkEngine.log("PCNXUAudioSender: error while starting worker");
      NetworkEngine.logException(e);
    }
    while (link.running) {
      /* Schedule a keep-alive packet every 4 seconds plus jitter */
      long now = System.currentTimeMillis();
      // keepAliveDue is only raised here; it is cleared when a keep-alive goes out or when the
      // link pauses.
      if (now - link.lastKeepAlive >= 4000L + link.keepAliveJitter) {
        link.keepAliveDue = true;
        link.lastKeepAlive = now;
        link.keepAliveJitter = 0L;
      }
      if (!link.paused) {
        try {
          if (!link.profile.isSameAs(link.client.getProfile())) {
            NetworkEngine.log("PCNXUAudioSender: changing profile");
            link.profile.copyFrom(link.client.getProfile());
            link.applyProfile(link.profile);
            NetworkEngine.trace("Sending packets to " + link.packet.getAddress() + ":" + link.packet.getPort());
          }
          if (link.line != null) {
            // Waiting until a whole buffer is available keeps the read below from returning short;
            // the loop polls every millisecond.
            if (link.line.available() < link.frameBuffer.length) {
              try { Thread.sleep(1L); } catch (InterruptedException e) { }
              continue;
            }
            // Captured microphone audio is flushed while a file is transmitted so it does not pile
            // up in the line; the file waits until the transmitter is keyed. On end of file (-1)
            // the stream is dropped, and the next pass reads the card again. The field is taken
            // once, as setInputFile may replace or clear it meanwhile.
            final AudioInputStream stream = link.fileStream;
            if (stream != null && link.transmitting) {
              /* Send audio from the file instead of the sound card */
              link.line.flush();
              int read = stream.read(link.fileBuffer, 0, link.fileBuffer.length);
              if (read == -1) {
                try { stream.close(); } catch (IOException e) { }
                link.fileBytesTotal = 0;
                link.fileBytesRead = 0;
                link.fileStream = null;
                continue;
              }
              if (read < link.fileBuffer.length) {
                Arrays.fill(link.fileBuffer, read, link.fileBuffer.length, (byte)0);
              }
              link.fileBytesRead += read;
              link.client.reportFileProgress(link.fileBytesTotal, link.fileBytesRead);
              link.outgoingPayload = link.fileBuffer;
              resample = false;
            } else {
              if (link.line.read(link.frameBuffer, 0, link.frameBuffer.length) != link.frameBuffer.length) {
                NetworkEngine.log("PCNXUAudioSender: not enough bytes read from sound card to send packet");
                continue;
              }
              link.outgoingPayload = link.frameBuffer;
              // File data is already at 8 kHz, so only card audio ever needs resampling.
              resample = link.resampleRatio != 1.0;
            }
          } else {
            // With no line there is no payload; transmitting is never true here, so the pass can
            // only end in the keep-alive branch.
            try { Thread.sleep(100L); } catch (InterruptedException e) { }
          }
          // Header layout: byte 0 is the packet number modulo 256, byte 1 the vocoder, byte 3 the
          // frame count (0 for an empty packet), and byte 4 is 1 for audio and 0 otherwise.
          link.packetData[0] = (byte)(link.packetCount % 256);
          link.packetData[1] = (byte)link.vocoder;
          link.packetData[3] = (byte)link.frameCount;
          link.packetData[4] = 1;
          if (link.transmitting) {
            if (resample) {
              resample = false;
              Resampler.bytesToSamples(link.outgoingPayload, link.outgoingPayload.length, link.samplesIn);
              int count = link.resampler.process(link.resampleRatio, link.samplesIn, 0, link.samplesIn.length, false, consumed, link.samplesOut, 0, link.samplesOut.length);
              Resampler.samplesToBytes(link.samplesOut, count, link.resampledBytes);
              // The resampler may return a few samples more than fit, so the input is capped at
              // the byte count the encoder takes for an 8 kHz packet.
              int length = Math.min(count << 1, formats[0].bytesPerFrame * link.frameCount);
              // A packet is only sent if the encoder fills the whole payload, that is frameSize ×
              // frameCount bytes; otherwise the pass is dropped.
              if (AudioCodec.encode(link.vocoder, link.resampledBytes, 0, length, link.packetData, 8) != link.packetData.length - 8) {
                NetworkEngine.log("PCNXUAudioSender: error occurred while encoding audio");
                continue;
              }
            } else if (AudioCodec.encode(link.vocoder, link.outgoingPayload, 0, link.outgoingPayload.length, link.packetData, 8) != link.packetData.length - 8) {
              NetworkEngine.log("PCNXUAudioSender: error occurred while encoding audio");
              continue;
            }
            link.hangover = 2;
          } else if (link.hangover > 0) {
            link.hangover--;
            if (link.hangover == 0) {
              link.packetData[3] = 0;
              link.packetData[4] = 0;
            }
          } else {
            // When idle, a packet goes out only if a keep-alive is due; in connection mode 2
            // nothing is sent.
            if (!link.keepAliveDue || link.profile.getConnMode() == 2) continue;
            /* Empty keep-alive packet */
            link.packetData[3] = 0;
            link.packetData[4] = 0;
            link.keepAliveDue = false;
          }
          link.packetData[2] = 0;
          link.packetData[5] = 0;
          link.packetData[6] = 1;
          link.packetData[7] = 0;
          // Example: 10 frames of 33 bytes give 338 bytes, while a header with 0 frames gives 8.
          link.packet.setLength(link.packetData[3] * link.frameSize + 8);
          if (link.client.sendPacket(link.packet)) {
            link.packetCount++;
            NetworkEngine.log("PCNXUAudioSender: sent packet of length " + link.packet.getLength() + " bytes to "
              + link.packet.getAddress() + ":" + link.packet.getPort());
            // Event 2108 follows each sent packet that carried audio. In mode 2, event 2104 is
            // posted once per unpaused period and is undone by 2105 on pause.
            if (link.packetData[3] > 0) {
              link.client.postEvent(2108);
            }
            if (link.profile.getConnMode() == 2 && !link.talkNotified) {
              link.talkNotified = true;
              link.client.postEvent(2104);
            }
          }
        } catch (IOException e) {
          // Errors raised while the link is stopping or pausing are not logged.
          if (link.running && !link.paused) {
            NetworkEngine.log("PCNXUAudioSender: error while sending packet");
            NetworkEngine.logException(e);
          }
        }
        continue;
      }
      // Each pause restarts packet numbering at zero and drops any pending keep-alive.
      link.packetCount = 0;
      link.keepAliveDue = false;
      if (link.profile.getConnMode() == 2 && link.talkNotified) {
        link.talkNotified = false;
        link.client.postEvent(2105);
      }
      try { Thread.sleep(100L); } catch (InterruptedException e) { }
    }
    // On shutdown the file stream and capture line are closed by the worker itself, after its last
    // pass.
    link.packetCount = 0;
    link.keepAliveDue = false;
    if (link.fileStream != null) {
      try { link.fileStream.close(); } catch (IOException e) { }
    }
    if (link.line != null) link.line.close();
  }
}
