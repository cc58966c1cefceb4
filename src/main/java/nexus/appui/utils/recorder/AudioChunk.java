package nexus.appui.utils.recorder;

/**
 * One buffer of PCM audio read from the source.
 */
public interface AudioChunk {

    /**
     * The largest absolute sample value in the chunk.
     */
    double maxAmplitude();

    byte[] toBytes();

    int readCount();

    /**
     * 16-bit little-endian samples, or 8-bit unsigned ones when sixteenBit is false.
     */
    final class Bytes implements AudioChunk {
        private final byte[] bytes;
        private final int readCount;
        private final boolean sixteenBit;

        Bytes(byte[] bytes, int readCount, boolean sixteenBit) {
            this.bytes = bytes;
            this.readCount = readCount;
            this.sixteenBit = sixteenBit;
        }

        @Override
        public double maxAmplitude() {
            int max = 0;
            if (sixteenBit) {
                for (int i = 0; i + 1 < readCount; i += 2) {
                    int sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
                    max = Math.max(max, Math.abs(sample));
                }
            } else {
                for (int i = 0; i < readCount; i++) {
                    max = Math.max(max, Math.abs((bytes[i] & 0xff) - 128));
                }
            }
            return max;
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }

        @Override
        public int readCount() {
            return readCount;
        }
    }
}
