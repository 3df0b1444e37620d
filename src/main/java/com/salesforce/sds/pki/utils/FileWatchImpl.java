package com.salesforce.sds.pki.utils;

import com.sun.nio.file.SensitivityWatchEventModifier;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Watches directories for ENTRY_MODIFY on one daemon thread and runs callbacks on a cached pool of
 * daemon threads, so a slow callback does not hold up the watch loop.
 */
public class FileWatchImpl implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(FileWatchImpl.class);
    private static final AtomicInteger notifierThreadCounter = new AtomicInteger(0);

    private final WatchService watcher;
    private final Thread watcherThread;
    private final ExecutorService threadPoolExecutor;

    /**
     * Keys are compared by reference. Registering an already registered directory returns its
     * existing key, so all its callbacks share one list.
     */
    private final Map<WatchKey, List<FileWatchNotify>> keys = Collections.synchronizedMap(new IdentityHashMap<WatchKey, List<FileWatchNotify>>() );
    private volatile boolean isRunning = false;

    FileWatchImpl() throws IOException   {
        // Must be assigned before init() starts the thread that calls take() on it.
        this.watcher = FileSystems.getDefault().newWatchService();
        this.watcherThread = init();

        this.threadPoolExecutor = Executors.newCachedThreadPool(new ThreadFactory()  {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "FileWatch Notifier thread " + notifierThreadCounter.getAndIncrement());
                t.setDaemon(true);
                return t;
            }

        });

    }

    private Thread init()  {
        // The constructor waits on this latch, so isRunning is already true when it returns.
        final CountDownLatch waitForInit = new CountDownLatch(1);
        Thread thread =  new Thread(new Runnable(){

            @Override
            public void run() {
                isRunning = true;
                logger.info("Starting file watcher thread");

                try {
                    waitForInit.countDown();
                    monitor();
                }  catch (Throwable t) {
                    logger.error("Fatal unexpected exception file watcher {}", t);
                }  finally {
                    // Releases the latch on every exit path, so the constructor cannot block
                    // forever.
                    if (waitForInit.getCount() > 0) {
                        waitForInit.countDown();
                    }
                }

                logger.info("Stopping file watcher thread");

            }

        }, "SDS file change watcher");
        thread.setDaemon(true);
        thread.start();
        
        try {
            waitForInit.await();
        } catch (Exception e) {
            //ignore exceptions here
        }
        
        return thread;
    }

    /**
     * Shut down the watch service
     */
    @Override
    public void close()  throws IOException {
        // The flag is cleared first, then interrupt() wakes a blocked take() so the loop sees
        // false. Closing the watcher makes any later take() throw. shutdownNow() interrupts
        // running callbacks and drops queued ones.
        isRunning = false;  // stops the thread
        this.watcherThread.interrupt();
        this.watcher.close();
        this.threadPoolExecutor.shutdownNow();
    }

    /**
     * Adds a new key to observe key change event.
     * @param path the path to register
     * @param notify the notification callback to notify file change.
     * @param fastPollChangeListener true to register with high sensitivity, false for the default sensitivity
     * @return the watch key
     * @throws IOException if register with watcher throws IOException
     */
    public synchronized WatchKey addWatch(final Path path, final FileWatchNotify notify, boolean fastPollChangeListener) throws IOException  {

        WatchKey ret = register(this.watcher, path, fastPollChangeListener);

        if (ret != null) {

            // CopyOnWriteArrayList lets the watcher thread iterate callbacks while they are added
            // or removed here.
            List<FileWatchNotify> existing = keys.get(ret);
            if (existing == null) {
                existing = new CopyOnWriteArrayList<FileWatchNotify>();
                keys.put(ret,  existing);
            }
            existing.add(notify);
        }
        return ret;
    }
    
    /**
     * Removes one callback, and cancels the key and drops it from the map when its list becomes
     * empty, so a later addWatch of the directory registers afresh. A key that was not in the map
     * is cancelled too. Returns true if the callback or the key entry was removed.
     */
    public synchronized boolean removeWatch(WatchKey key, FileWatchNotify notify) {
        List<FileWatchNotify> existing = keys.get(key);
        if (existing != null) {
            boolean found = false;
            if (notify != null) {
                found = existing.remove(notify);
            }
            if (existing.size() == 0) {
                key.cancel();
                return keys.remove(key) != null;
            }
            return found;
        }
        
        key.cancel();
        return false;
    }

    private WatchKey register(WatchService watcher, Path path, boolean fastPollChangeListener) throws IOException {
        WatchKey watchKey = null;

        if (fastPollChangeListener) {
            // HIGH asks polling watch service implementations to check for changes more often.
            watchKey = path.register(watcher, new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_MODIFY },
                    SensitivityWatchEventModifier.HIGH);
        } else {
            watchKey = path.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
        }

        logger.info("Registered key {} for {}", watchKey, path);
        return watchKey;
    }

    /**
     * Process all events for keys queued to the watcher
     */
    private void monitor()  {

        while (isRunning) {
            try {
                // wait for key to be signaled
                WatchKey key;
                try {
                    // An interrupt only rechecks isRunning; close() relies on this to end the
                    // loop.
                    key = watcher.take();
                } catch (InterruptedException x) {
                    logger.debug("Watcher interrupted");  // normal if service being shut down
                    continue;
                }

                /*
                 * if watchable is no longer valid or inaccessible, the key is automatically cancelled on reset().
                 *   (There is no reason to explicitly deregister keys when a directory is deleted.)
                 * if watchable is deleted without cancelling key, we ignore the ClosedWatchServiceException thrown on reset().
                 */
                final List<FileWatchNotify> notifyList = keys.get(key);
                // Skipping reset() here means this key is never queued again.
                if (notifyList == null) {
                    logger.warn("Unknown directory key {} modified, allKeys: {}", key, keys.keySet());
                    continue;
                }

                for (WatchEvent<?> event: key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    
                    // events may have been lost; only log it
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        // Uses the first callback's name to identify the key.
                        logger.info("Overflow detected for key {}", notifyList.get(0).getName());
                        continue;
                    }

                    // The filename is the context of the event
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    // One task is queued per event per callback. Locking on the callback means it
                    // never runs concurrently with itself, but task order is not guaranteed.
                    final WatchKey runKey = key;
                    final Path filename = ev.context();
                    logger.info("Change notify schedule for: {}", filename);
                    
                    for (final FileWatchNotify notify : notifyList) {
                        this.threadPoolExecutor.execute(new Runnable()  {

                            @Override
                            public void run() {
                                try {
                                    logger.info("Change notify run for: {}", filename);
                                    synchronized (notify) {
                                        notify.changeNotify(runKey, filename);
                                    }
                                } catch (Throwable t) {
                                    logger.error("Notifyee threw error: {}", t);
                                }                               
                            }

                        });
                    }
                }

                // reset() re-arms the key. False means it is cancelled or the directory became
                // inaccessible, and it delivers no further events.
                boolean valid = key.reset();
                if (!valid) {
                    logger.warn("Watchable {} is not readable", notifyList.get(0).getName());
                }
            } catch (Throwable t) {
                // Catching everything keeps the loop alive. After close(), take() throws, and the
                // loop exits on the cleared flag.
                logger.warn("Ignoring unexpected exception file watcher {}", t);
            }
        }

    }

}
