/*
 * Content handed in from outside to become part of a note: its type (text, image or audio) and
 * either the text itself or the uri string of the media to import.
 */
package asset;

import com.selrovia.writenow.data.model.AssetType;

public class Attachment {
    private final AssetType type;
    private final String uri;

    private Attachment(AssetType type, String uri) {
        this.type = type;
        this.uri = uri;
    }

    public static Attachment of(AssetType type, String uri) {
        return new Attachment(type, uri);
    }

    public AssetType getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }
}
