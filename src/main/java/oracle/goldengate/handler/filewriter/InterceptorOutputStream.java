/*
 * Wraps an output stream and counts every byte written through it, so getPosition reports the
 * write offset. setPosition seeds the count, for example to 100, after which writing 10 bytes
 * gives 110. flush() is swallowed; only actuallyFlush() reaches the wrapped stream.
 */
package oracle.goldengate.handler.filewriter;

import java.io.IOException;
import java.io.OutputStream;

public class InterceptorOutputStream extends OutputStream {

    private OutputStream outputStream;
    private long pos = 0;

    public InterceptorOutputStream(OutputStream os) {
        this.outputStream = os;
    }

    public long getPosition() {
        return (pos);
    }

    public void setPosition(long p) {
        pos = p;
    }

    @Override
    public void write(int i) throws IOException {
        // Counted before the write, so a write that throws still advances the position.
        pos++;
        outputStream.write(i);
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }

    @Override
    public void flush() throws IOException {
        // Flush calls are ignored here; use actuallyFlush() to flush the underlying stream.
    }

    /**
     * This just does a straight flush of the underlying stream.
     */
    public void actuallyFlush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // Counts the whole array in one step and passes it straight through instead of the default
        // byte-by-byte path.
        pos += bytes.length;
        outputStream.write(bytes);
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        pos += len;
        outputStream.write(bytes, off, len);
    }
}
