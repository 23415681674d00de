package com.selrovia.writenow.data;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import app.file.FileUtils;

import app.telemetry.CrashLog;

/**
 * Wraps a File object and provides the interface that creates it
 * as well as validates the file exists and folder state is intact.
 */
public abstract class FileResourceManager {

    /**
     * @return whether the wrapped file or directory exists or could be created
     */
    protected boolean ensureResource() {
        boolean ensured = true;
        try {
            if (isDirectory) {
                FileUtils.ensureDirectory(Preconditions.checkNotNull(resourceFile));
            } else {
                FileUtils.ensureFile(Preconditions.checkNotNull(resourceFile));
            }
        } catch (IOException e) {
            ensured = false;
            CrashLog.logWithThrowable(getTag(), "Unable to ensure/validate resource", e);
        }
        return ensured;
    }

    protected abstract String getTag();

    protected File getResourceFile() {
        return Preconditions.checkNotNull(resourceFile);
    }

    private boolean initialized;
    private boolean isDirectory;
    private File resourceFile;

    /**
     * A resource that does not exist yet leaves the manager uninitialized; a failure in
     * onInitialize() also does. Calling this again resets the initialized flag first.
     */
    public void initialize(File resource) {
        initialized = false;
        if (resource != null) {
            try {
                // Read before the existence check; a path that does not exist yet reports false
                // here, so it would later be ensured as a file.
                isDirectory = resource.isDirectory();
                if (resource.exists()) {
                    resourceFile = resource;
                    onInitialize();
                    initialized = true;
                } else {
                    CrashLog.log(getTag(), "Invalid file provided for initialization (not found)");
                }
            } catch (Exception e) {
                CrashLog.logWithThrowable(getTag(), "Resource initialization failed", e);
            }
        } else {
            CrashLog.log(getTag(), "No file provided for initialization");
        }
    }

    /**
     * Called during initialize() once the wrapped resource has been verified
     * to exist. Subclass can perform further operations in this step.
     */
    protected void onInitialize() {}

    protected boolean isInitialized() {
        return initialized;
    }
}
