/*
 * Manages temporary stage directories under the app's stages directory. Each stage gets a unique
 * random-plus-timestamp name and is handed out as a Stage. A finished stage is deleted
 * recursively, and purgeStages removes all of them. Failures are logged to CrashLog and reported
 * as false or null instead of being thrown.
 */
package app.stage;

import android.content.Context;

import com.selrovia.writenow.data.AppStoragePaths;

import app.telemetry.CrashLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.util.TimeUtils;
import app.util.RandomStrings;

import app.file.FileUtils;

public class StageManager {

    private static final String TAG = "StageManager";
    /**
     * Created lazily without synchronization. The first Context passed decides the root directory,
     * and later Contexts are ignored.
     */
    private static StageManager instance;

    private final File rootDir;

    private StageManager(Context context) {
        rootDir = AppStoragePaths.getStagesDir(context);
    }

    public static StageManager getInstance(Context context) {
        if (instance == null) {
            instance = new StageManager(context);
        }
        return instance;
    }

    private String stageDirName(String stageName) {
        // The directory name is the stage name joined after the "stage" prefix by joinWithDash.
        return FileUtils.joinWithDash("stage", stageName);
    }

    public boolean finishStage(Stage stage) {
        if (stage == null || stage.getFile() == null) {
            return false;
        }
        try {
            File stageFile = stage.getFile();

            // Only allow deleting stage dirs
            if (stageFile.exists() == false || stageFile.isDirectory() == false) {
                // Missing paths and plain files are refused, so a stale Stage yields false without
                // deleting anything.
                return false;
            }

            // Recursively wipe out file contents and the dir
            FileUtils.deleteRecursively(stageFile);
            return true;

        } catch (IOException e) {
            CrashLog.logWithThrowable(TAG, "An error occurred finishing stage", e);
        }
        return false;
    }

    public Stage createStage() {
        File stageDir = null;
        try {
            FileUtils.ensureDirectory(rootDir);

            // list() returns null on an I/O error or when rootDir is not a directory. Substituting
            // an empty array keeps the collision check working.
            String[] existingStageArray = rootDir.list();
            if (existingStageArray == null) {
                existingStageArray = new String[0];
            }
            List<String> existingStages = Arrays.asList(existingStageArray);
            String stageName = null;
            // The null check forces at least one pass, and the name is regenerated until its
            // directory name is unused. The check uses the listing taken before the loop, so a
            // directory created meanwhile is caught only by mkdir failing.
            while (stageName == null || existingStages.contains(stageDirName(stageName))) {
                stageName = FileUtils.joinWithDash(RandomStrings.hexString(4), String.valueOf(TimeUtils.now()));
            }
            stageDir = new File(rootDir, stageDirName(stageName));
            // mkdir returns false if the directory exists or cannot be made, and the existing
            // directory is not reused.
            if (stageDir.mkdir() == false) {
                CrashLog.log(TAG, "Unable to execute mkdir for new stage: " + stageDir.getAbsolutePath());
                return null;
            }
            return new Stage(stageName, stageDir);
        } catch (Exception e) {
            // Cleanup the stage dir if an error was thrown and we have one
            if (stageDir != null) {
                // stageDir is set only after its path is chosen, so this cleanup targets the new
                // stage and never the root.
                try {
                    FileUtils.deleteRecursively(stageDir);
                } catch (IOException ignored) {
                    // ignore failure, best effort was made
                }
            }
            CrashLog.logWithThrowable(TAG, "An error occurred obtaining stage", e);
        }
        return null;
    }

    public void purgeStages() {
        if (rootDir.exists() == false) {
            return;
        }
        try {
            // listFiles() can return null if the directory cannot be read; nothing is purged then.
            File[] stageDirs = rootDir.listFiles();
            if (stageDirs == null) {
                return;
            }
            for (File dir : stageDirs) {
                // Only entries that are not the root are deleted. An IOException ends the loop, so
                // later stages stay in place while the root itself is kept.
                if (dir.equals(rootDir) == false) {
                    FileUtils.deleteRecursively(dir);
                }
            }
        } catch (IOException e) {
            CrashLog.logWithThrowable(TAG, "An error occurred purging stages", e);
        }
    }
}
