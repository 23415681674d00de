/*
 * Base type of FileStreams; FileStreams calls nothing of it.
 */
package app.io;

public abstract class FileStreamsBase {
}
