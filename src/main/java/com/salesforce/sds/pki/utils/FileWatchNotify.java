package com.salesforce.sds.pki.utils;

import java.nio.file.Path;
import java.nio.file.WatchKey;

/**
 * Callbacks run on pool threads, never two at once for one instance.
 */
public interface FileWatchNotify {

    // the name of the file being watched for callback identification
    String getName();

    // called on change to watched element
    void changeNotify(WatchKey key, Path filePath);

}
