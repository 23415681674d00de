/*
 * Immutable pair of a stage name and its directory, constructible only from inside the stage
 * package.
 */
package app.stage;

import com.google.common.base.Preconditions;

import java.io.File;

public class Stage {

    private final String name;
    private final File file;

    /* package */ Stage(String name, File file) {
        // Both values are required; a null throws NullPointerException.
        this.name = Preconditions.checkNotNull(name);
        this.file = Preconditions.checkNotNull(file);
    }

    public File getFile() {
        return file;
    }
}
