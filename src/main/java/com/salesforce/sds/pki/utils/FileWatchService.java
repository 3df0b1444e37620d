package com.salesforce.sds.pki.utils;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchKey;

/**
 * Watches for file change events through a shared, reference counted
 * {@link FileWatchImpl}.
 */
public class FileWatchService  implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(FileWatchService.class);
    /**
     * instance and refCount are only touched in static synchronized methods, so the class lock
     * guards both.
     */
    private static FileWatchImpl instance = null;
    private static int refCount = 0;

    private final FileWatchImpl impl;

    /**
     * Wraps the shared watcher; only called by getNewInstance.
     */
    private FileWatchService(FileWatchImpl watch) throws IOException {
        this.impl = watch;
    }
    
    /**
     * Support for multiple 3rd party classes which want to use one 
     * Key watch in common but don't want to manage that usage. 
     */
    public synchronized static FileWatchService getNewInstance() throws IOException {
        
        // The first caller creates the shared watcher, and later calls reuse it. Every call adds
        // one reference, so each returned service must be closed exactly once.
        if (instance == null) {
            logger.info("Creating singleton instance of FileWatchImpl");
            instance = new FileWatchImpl();
            
        }
        FileWatchService fws = new FileWatchService(instance);
        refCount++;
        return fws;
                    
    }
    
    private synchronized static void shutdown() throws IOException {
        
        // Closing one service twice counts twice. At zero the shared watcher is closed and
        // cleared, and the next getNewInstance creates a fresh one.
        refCount--;
        if (refCount == 0) {
            logger.info("Closing singleton instance of FileWatchImpl");
            instance.close();
            instance = null;
        }
    }

    /**
     * Releases this service. The shared watcher is closed once the last
     * service obtained from getNewInstance has been closed.
     */
    @Override
    public void close()  throws IOException {
        shutdown();
    }
    
    
    /**
     * Starts watching the given path.
     * @param path The path to watch.
     * @param notify The callback to be notified when a change happens.
     * @param fastPollChangeListener true to register with high sensitivity, false for the default sensitivity.
     * @return The watch key to be used to stop watching later, or null if path or notify is null.
     * @throws IOException if registering the path with the watcher fails
     */
    public WatchKey addWatch(Path path, FileWatchNotify notify, boolean fastPollChangeListener) throws IOException {

        // A null path or callback is a no-op that returns null rather than an error.
        if (path == null || notify == null) {
            return null;
        }

        return impl.addWatch(path, notify, fastPollChangeListener);

    }
    
    /**
     * Stop watching for the given key for the given notify object.
     * @param key the key to stop watching
     * @param notify the callback used when starting to watch for changes
     * @return true if we stopped watching for this key and notify object
     */
    public boolean removeWatch(WatchKey key, FileWatchNotify notify) {
        return this.impl.removeWatch(key, notify);
    }

}
