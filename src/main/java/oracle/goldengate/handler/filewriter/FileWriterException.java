package oracle.goldengate.handler.filewriter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to encapsulate the file writer exception object.
 *
 */
public class FileWriterException {
    /**
     * An AtomicBoolean, so a failure set on a writer or finalize thread is visible to the shutdown
     * thread. Once set it is never cleared.
     */
    private AtomicBoolean exceptionOccurred = new AtomicBoolean(false);

    /**
     * Method to determine if an exception occurred on a file writer or file finalize thread.
     *
     * @return The state of the if an exception occurred on a file writer thread.
     */
    public boolean didExceptionOccur() {
        return exceptionOccurred.get();
    }

    /**
     * Method to be invoked when an exception occurred on a file writer or file finalize
     * thread.
     */
    public void setExceptionOccurred() {
        exceptionOccurred.set(true);
    }
}
