/*
 * Stand-in for the phone's speaker, for machines without a sound device (CI, Xvfb): a Java Sound
 * mixer whose one output line takes audio data and drops it, so MicroEmulator's MIDI players can
 * open, start and stop as they would on a phone. It is found through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider and is only on the test classpath.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Null", "stubs", "Drops all audio", "1") { };
    static final Line.Info LINE = new Line.Info(SourceDataLine.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * Any info gives a fresh NullMixer here, whereas the MixerProvider contract throws
     * IllegalArgumentException for a mixer the provider does not supply.
     */
    public Mixer getMixer(Mixer.Info info) {
        return new NullMixer();
    }

    static class NullMixer extends NullLine implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
        /**
         * Any requested line type yields a NullSourceLine, where a real mixer throws
         * IllegalArgumentException for an unsupported line.
         */
        public Line getLine(Line.Info info) { return new NullSourceLine(); }
        public int getMaxLines(Line.Info info) { return AudioSystem_NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    static final int AudioSystem_NOT_SPECIFIED = -1;

    static class NullLine implements Line {
        boolean open;
        public Line.Info getLineInfo() { return LINE; }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** Plays nothing: written bytes are counted as played at once, as a line with no latency. */
    static class NullSourceLine extends NullLine implements SourceDataLine {
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        long written;
        boolean running;
        public void open(AudioFormat format, int bufferSize) { open(format); }
        public void open(AudioFormat format) { this.format = format; open(); }
        /**
         * Unlike a real line, length is not checked against whole frames, and the write sleeps
         * instead of blocking on a buffer. For example, 4096 bytes of the default 44.1 kHz
         * 4-byte-frame format sleep 4096 / 176.4 = 23 ms.
         */
        public int write(byte[] data, int offset, int length) {
            written += length;
            // pace the writer as a real line would, so the synthesizer thread does not spin
            long millis = (long) (length / (format.getFrameSize() * format.getFrameRate() / 1000f));
            try {
                Thread.sleep(Math.max(1, millis));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return 4096; }
        public int available() { return 4096; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return written / Math.max(1, format.getFrameSize()); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1000000L / format.getFrameRate()); }
        public float getLevel() { return 0f; }
    }
}
