/*
 * One file in a note's assets directory. Its id is the file name without the extension
 * ("<type>-<unique>"), and its type is the category that the name starts with.
 */
package asset;

import com.selrovia.writenow.data.model.AssetType;

import java.io.File;

public class Asset {
    private final String id;
    private final AssetType type;
    private final File file;

    public Asset(String id, AssetType type, File file) {
        this.id = id;
        this.type = type;
        this.file = file;
    }

    public String getId() {
        return id;
    }

    public AssetType getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
