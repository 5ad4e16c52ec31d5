// Stand-in for the framework's SingletonLock: an OS file lock held for the life of the process.
package io.renvaza.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingletonLock {
    private static final Logger log = LoggerFactory.getLogger(SingletonLock.class);

    /** Kept here so that no lock is collected and released. */
    private static final List<FileLock> sLocks = new ArrayList<>();

    private final String mFile;

    public SingletonLock(String file) {
        mFile = file;
    }

    /** Waits while another process holds the lock. */
    public void lock() {
        try {
            FileChannel channel = FileChannel.open(Path.of(mFile), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
            if (lock == null) {
                log.info("Waiting for the lock on {}", mFile);
                lock = channel.lock();
            }
            sLocks.add(lock);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
