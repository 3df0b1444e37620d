package com.salesforce.sds.pki.utils;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Used to set the root of the certificate repository. It creates the required subdirectories and sets the permissions of them. 
 * Defines the structure of the repository (i.e. which subdirectories are needed, what permissions they should be set at).
 */
public class CertificateRepository {
    
    /**
     * Subdirectories of the repository root and their permissions.
     */
    public static enum RepoStore {
        /**
         * Keys stay owner-only, while certificates are readable by everyone.
         */
        KEYS("keys", "rwx------"),
        CERTIFICATES("certificates", "rwxr-xr-x");
        
        private final String name;
        private final String perms;
        
        private RepoStore(String name, String perms) {
            this.name = name;
            this.perms = perms;
        }
        
        public String getName() {
            return this.name;
        }
    }
    
    private final String rootPath;
    
    /**
     * Create a certificate repository at the provided path.
     * 
     * @param rootPath The path to the repository root.
     * @throws IOException On failure to create the directories.
     */
    public CertificateRepository(String rootPath) throws IOException {
        this(rootPath, true);
    }
    
    /**
     * Create a certificate repository at the provided path with the option
     * of disabling the change of permissions on the subdirectories.
     * 
     * @param rootPath The path to the repository root.
     * @param chmod Whether to set the permissions of the subdirectories.
     * @throws IOException On failure to create the directories.
     */
    public CertificateRepository(String rootPath, boolean chmod) throws IOException {
        this.rootPath = rootPath;
        
        // Attempt to construct all required file system directories.
        try {
            // The root is created and then explicitly chmodded because the creation attribute is
            // filtered by the process umask, and createDirectories leaves an existing directory
            // unchanged.
            Files.createDirectories(Paths.get(rootPath), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
            Files.setPosixFilePermissions(Paths.get(rootPath), PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (FileSystemException e) {
            // Ignore file system errors and carry on.
        }
        
        // Each subdirectory has its own try, so a file system error on one still lets the next be
        // created. With chmod false, an existing directory keeps its current mode.
        for (RepoStore r : RepoStore.values()) {
            try {
                Files.createDirectories(Paths.get(rootPath, r.name), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(r.perms)));
                if (chmod) {
                    Files.setPosixFilePermissions(Paths.get(rootPath, r.name), PosixFilePermissions.fromString(r.perms));
                }
            } catch (FileSystemException e) {
                // Ignore file system errors and carry on.
            }
        }
    }
    
    public String getPath() {
        return this.rootPath;
    }
}
