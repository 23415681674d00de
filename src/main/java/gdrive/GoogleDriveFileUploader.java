/*
 * Uploads a local file to Google Drive with the resumable upload protocol over HttpURLConnection.
 * upload either resumes a saved session URI, first asking the server which bytes it already holds,
 * or opens a new session by POSTing the file's metadata as JSON. The file then goes up in chunks
 * of at most 1 MiB, each a PUT with a Content-Range header; a 308 reply carries a Range header
 * that sets where the next chunk starts. The outcome is an UploadResult: complete, or incomplete
 * with a session URI the caller can pass back to resume, or with null when the next attempt must
 * start a new session.
 */
package gdrive;

import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import drivemodel.DriveFile;
import ioutil.FileUtils;
import ioutil.ReaderUtils;
import app.telemetry.CrashLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public abstract class GoogleDriveFileUploader {

    /**
     * Polled once after the session URI is known and again before each chunk; returning true ends
     * upload with an incomplete result that keeps the session URI.
     */
    public interface CancelCheck {
        boolean isCancelled();
    }

    /**
     * Sends only the first parent, so getParents() must hold at least one id, and
     * getAppProperties() must not be null because it is iterated.
     */
    private static JsonObject buildMetadata(DriveFile driveFile) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("mimeType", driveFile.getMimeType());
        metadata.addProperty("name", driveFile.getName());

        JsonArray parentsJson = new JsonArray();
        parentsJson.add(new JsonPrimitive(driveFile.getParents().get(0)));
        metadata.add("parents", parentsJson);

        JsonObject appPropertiesObj = new JsonObject();
        for (Map.Entry<String, String> entry : driveFile.getAppProperties().entrySet()) {
            appPropertiesObj.add(entry.getKey(), new JsonPrimitive(entry.getValue()));
        }
        metadata.add("appProperties", appPropertiesObj);
        return metadata;
    }

    /**
     * Integer division keeps only the class digit: 404 / 100 == 4 and 503 / 100 == 5.
     */
    private static boolean isClientError(int code) {
        return code / 100 == 4;
    }

    private static boolean isServerError(int code) {
        return code / 100 == 5;
    }

    /**
     * For 4xx and 5xx replies the error body is read in full and logged together with the status
     * code; other codes log nothing.
     */
    private static void logErrorResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (isClientError(code) || isServerError(code)) {
            String body = ReaderUtils.readFully(new InputStreamReader(connection.getErrorStream()), true);
            CrashLog.log("GoogleDriveFileUploader", "Response " + connection.getResponseCode() + ", body = " + body);
        }
    }

    /**
     * Pairs the status code with the last byte the server holds for a 308 reply, or with 0 for any
     * other code; upload reads the second value only after a 308.
     */
    private static Pair<Integer, Long> readResponse(HttpURLConnection connection) throws IOException {
        logErrorResponse(connection);
        int code = connection.getResponseCode();
        if (code == 308) {
            String rangeString = connection.getHeaderField("Range");
            // For "bytes=0-524287" the part after the dash gives 524287, so the next offset is
            // 524288.
            // No Range header means no bytes were received yet, so the next offset is 0.
            long lastByte = rangeString == null ? -1 : Long.parseLong(rangeString.split("-")[1]);
            return new Pair<>(code, lastByte);
        }
        return new Pair<>(code, 0L);
    }

    private static Pair<Integer, Long> queryUploadStatus(String sessionUri, long totalSize) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sessionUri).openConnection();
        connection.setRequestMethod("PUT");
        connection.setConnectTimeout(10000);
        connection.setRequestProperty("Content-Range", "bytes */" + totalSize);
        connection.connect();
        return readResponse(connection);
    }

    /**
     * The POST body carries the JSON metadata, while the X-Upload headers give the file's type and
     * length. The Location header of a 200 reply is the session URI that every later PUT goes to.
     * Any other status is logged and turned into an IOException.
     */
    private static String startResumableSession(String accessToken, DriveFile driveFile, long fileSize) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable"
        ).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("X-Upload-Content-Type", driveFile.getMimeType());
        connection.setRequestProperty("X-Upload-Content-Length", String.valueOf(fileSize));
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        String metadataJson = buildMetadata(driveFile).toString();
        // Uses the same getBytes() call as the write below, so the declared length matches the
        // bytes actually sent.
        connection.setRequestProperty("Content-Length", String.valueOf(metadataJson.getBytes().length));

        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(metadataJson.getBytes());
        }
        connection.connect();

        if (connection.getResponseCode() != 200) {
            logErrorResponse(connection);
            throw new IOException("Request for upload URL was not successful, response = " + connection.getResponseCode());
        }
        return Preconditions.checkNotNull(connection.getHeaderField("Location"));
    }

    /**
     * Picks the starting offset before any data is sent. A saved session that answers 308 with
     * bytes=0-1048575 resumes at 1048576, a 200 or 201 means nothing is left to send, and any
     * other code opens a new session starting from byte 0.
     */
    public static UploadResult upload(String accessToken, String sessionUri, DriveFile driveFile, File file, CancelCheck cancelCheck) throws IOException {
        Preconditions.checkNotNull(driveFile.getMimeType());
        Preconditions.checkNotNull(driveFile.getName());
        long fileSize = FileUtils.getLength(file);

        CrashLog.log("GoogleDriveFileUploader", "Beginning file upload...");
        long startingByte = 0;

        if (sessionUri != null) {
            CrashLog.log("GoogleDriveFileUploader", "Session URI already exists, checking status...");
            Pair<Integer, Long> statusPair = queryUploadStatus(sessionUri, fileSize);
            if (statusPair.first == 200 || statusPair.first == 201) {
                CrashLog.log("GoogleDriveFileUploader", "Upload already completed, no need to upload");
                return UploadResult.success();
            }
            if (statusPair.first != 308) {
                CrashLog.log("GoogleDriveFileUploader", "Response " + statusPair.first + ", restarting upload");
                sessionUri = startResumableSession(accessToken, driveFile, fileSize);
            } else {
                CrashLog.log("GoogleDriveFileUploader", "Upload is incomplete, last received byte = " + statusPair.second);
                startingByte = statusPair.second + 1;
            }
        } else {
            sessionUri = startResumableSession(accessToken, driveFile, fileSize);
        }

        CrashLog.log("GoogleDriveFileUploader", "Session URI = " + sessionUri);
        // Checked before the loop so that a cancelled call still returns a URI the caller can
        // resume with.
        if (cancelCheck.isCancelled()) {
            return UploadResult.incomplete(sessionUri);
        }

        String currentSessionUri = sessionUri;
        long offset = startingByte;
        Pair<Integer, Long> statusPair;
        // The offset advances only from the server's Range reply, not by chunkLength, so bytes the
        // server did not keep are sent again.
        while (offset < fileSize) {
            if (cancelCheck.isCancelled()) {
                return UploadResult.incomplete(currentSessionUri);
            }
            // Upload in chunks of at most 1 MiB
            long chunkLength = 1048576L;
            // With fileSize 2,500,000 the chunks are 0-1048575, 1048576-2097151, and then a last
            // chunk of 402,848 bytes starting at 2097152.
            if (offset + 1048576L > fileSize) {
                chunkLength = fileSize - offset;
            }
            CrashLog.log("GoogleDriveFileUploader", "Uploading chunk " + offset + "-" + (offset + chunkLength - 1) + " of " + (fileSize - 1) + ", length = " + chunkLength);
            try {
                statusPair = uploadChunk(accessToken, currentSessionUri, driveFile, file, fileSize, offset, chunkLength);
            } catch (IOException ignored) {
                return UploadResult.incomplete(currentSessionUri);
            }
            // Server errors return incomplete with the URI kept, so the next call can retry the
            // same session.
            if (isServerError(statusPair.first)) {
                return UploadResult.incomplete(currentSessionUri);
            }
            if (statusPair.first == 200 || statusPair.first == 201) {
                return UploadResult.success();
            }
            if (statusPair.first == 308) {
                offset = statusPair.second + 1;
            } else if (statusPair.first == 400 || statusPair.first == 404) {
                return UploadResult.incomplete(null);
            } else {
                return UploadResult.incomplete(currentSessionUri);
            }
        }
        // Reached when the loop ends without a 200 or 201, for instance with a zero-length file or
        // a resume that starts at fileSize. The state is asked once more, and any code other than
        // 200 or 201 drops the session.
        statusPair = queryUploadStatus(currentSessionUri, fileSize);
        if (statusPair.first == 200 || statusPair.first == 201) {
            return UploadResult.success();
        }
        return UploadResult.incomplete(null);
    }

    /**
     * Sends length bytes of the file, starting at offset, as one PUT. The Content-Range ends are
     * inclusive: offset 0 and length 1048576 on a 3,000,000-byte file give bytes
     * 0-1048575/3000000. The int casts hold because upload passes at most 1 MiB.
     */
    private static Pair<Integer, Long> uploadChunk(String accessToken, String sessionUri, DriveFile driveFile, File file, long fileSize, long offset, long length) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sessionUri).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(30000);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Content-Type", driveFile.getMimeType());
        connection.setRequestProperty("Content-Length", String.valueOf(length));
        connection.setRequestProperty("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + fileSize);

        try (OutputStream outputStream = connection.getOutputStream()) {
            byte[] bytes = new byte[(int) length];
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // Moves the channel so the stream read begins at offset instead of at the start of
                // the file.
                inputStream.getChannel().position(offset);
                if (inputStream.read(bytes, 0, (int) length) != -1) {
                    outputStream.write(bytes);
                }
            }
        } catch (IOException e) {
            // Logged here and rethrown; upload turns the exception into an incomplete result that
            // keeps the session URI.
            CrashLog.logWithThrowable("GoogleDriveFileUploader", "Upload chunk IO error", e);
            throw e;
        }

        // The response is read only after the body was written.
        connection.connect();
        return readResponse(connection);
    }

    /**
     * A complete result carries no session URI; an incomplete one carries either a URI to resume
     * with or null when the next attempt should start a new session.
     */
    public static class UploadResult {
        private final String sessionUri;
        private final boolean complete;

        private UploadResult(boolean complete, String sessionUri) {
            this.complete = complete;
            this.sessionUri = sessionUri;
        }

        static UploadResult success() {
            return createSuccess();
        }

        static UploadResult incomplete(String sessionUri) {
            return createIncomplete(sessionUri);
        }

        private static UploadResult createSuccess() {
            return new UploadResult(true, null);
        }

        private static UploadResult createIncomplete(String sessionUri) {
            return new UploadResult(false, sessionUri);
        }

        public String getSessionUri() {
            return sessionUri;
        }

        public boolean isComplete() {
            return complete;
        }
    }
}
