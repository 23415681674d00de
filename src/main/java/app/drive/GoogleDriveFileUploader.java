/*
 * Uploads a local file to Google Drive using the resumable upload protocol over plain
 * HttpURLConnection. upload either resumes an existing session by asking the server how many bytes
 * it holds, or starts a new session by posting the metadata and taking the session URI from the
 * Location header. It then sends the file in 1 MiB PUT chunks, each with a Content-Range. After
 * each 308 reply it moves the offset to one past the last byte the server confirms. The result
 * says whether the upload finished and, if not, which session URI to pass back later, with null
 * meaning start over.
 */
package app.drive;

import android.util.Pair;

import com.google.api.services.drive.model.File;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import app.file.FileSizes;
import app.file.FileUtils;
import app.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public abstract class GoogleDriveFileUploader {
    /**
     * Builds the JSON body for the session request from the mime type, name, first parent id and
     * every app property. driveFile must have at least one parent and an app properties map.
     */
    private static JsonObject buildMetadata(File driveFile) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("mimeType", driveFile.getMimeType());
        metadata.addProperty("name", driveFile.getName());
        JsonArray parents = new JsonArray();
        parents.add(new JsonPrimitive(driveFile.getParents().get(0)));
        metadata.add("parents", parents);
        JsonObject appProperties = new JsonObject();
        for (Map.Entry<String, String> entry : driveFile.getAppProperties().entrySet()) {
            appProperties.add(entry.getKey(), new JsonPrimitive(entry.getValue()));
        }
        metadata.add("appProperties", appProperties);
        return metadata;
    }

    private static boolean isClientError(int responseCode) {
        // Integer division groups codes by hundreds, for example 404 / 100 == 4.
        return responseCode / 100 == 4;
    }

    private static boolean isServerError(int responseCode) {
        return responseCode / 100 == 5;
    }

    private static void logErrorResponse(HttpURLConnection httpURLConnection) throws IOException {
        int responseCode = httpURLConnection.getResponseCode();
        if (isClientError(responseCode) || isServerError(responseCode)) {
            // The error body is read and logged only for 4xx and 5xx replies.
            String body = FileUtils.readText(new InputStreamReader(httpURLConnection.getErrorStream()), true);
            Logger.debug("GoogleDriveFileUploader", "Response " + httpURLConnection.getResponseCode() + ", body = " + body);
        }
    }

    private static Pair readUploadStatus(HttpURLConnection httpURLConnection) throws IOException {
        logErrorResponse(httpURLConnection);
        int responseCode = httpURLConnection.getResponseCode();
        // 308 means the upload is incomplete; the Range header ends with the last received byte.
        if (responseCode == 308) {
            // For example, a header "bytes=0-1048575" splits to "1048575", and callers add one to
            // get the next offset, 1048576.
            String range = httpURLConnection.getHeaderField("Range");
            // No Range header means no bytes were received yet, so the next offset is 0.
            return new Pair(Integer.valueOf(308), Long.valueOf(range == null ? -1 : Long.parseLong(range.split("-")[1])));
        }
        // Any other status is paired with 0; callers read the second value only after a 308.
        return new Pair(Integer.valueOf(responseCode), Long.valueOf(0));
    }

    private static Pair queryUploadOffset(String sessionUri, long fileSize) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(sessionUri).openConnection();
        httpURLConnection.setRequestMethod("PUT");
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setRequestProperty("Content-Range", "bytes */" + fileSize);
        httpURLConnection.connect();
        return readUploadStatus(httpURLConnection);
    }

    /**
     * Returns the session URI on a 200 reply; any other code is logged and thrown as an
     * IOException.
     */
    private static String startResumableSession(String accessToken, File driveFile, long fileSize) throws IOException {
        URL url = new URL(DriveClient.rootUrl() + "upload/drive/v3/files?uploadType=resumable");
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
        httpURLConnection.setRequestProperty("X-Upload-Content-Type", driveFile.getMimeType());
        httpURLConnection.setRequestProperty("X-Upload-Content-Length", String.valueOf(fileSize));
        httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        String metadata = buildMetadata(driveFile).toString();
        // Uses the same getBytes() call as the write below, so the declared length matches the
        // bytes sent.
        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(metadata.getBytes().length));
        try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
            outputStream.write(metadata.getBytes());
        }
        httpURLConnection.connect();
        if (httpURLConnection.getResponseCode() == 200) {
            return Preconditions.checkNotNull(httpURLConnection.getHeaderField("Location"));
        }
        logErrorResponse(httpURLConnection);
        throw new IOException("Request for upload URL was not successful, response = "
                + httpURLConnection.getResponseCode());
    }

    /**
     * A null sessionUri starts a fresh session. cancelChecker is polled before uploading and
     * before each chunk. Cancellation, chunk IO errors and server errors all return incomplete
     * with the current session so a later call can resume.
     */
    public static UploadResult upload(String accessToken, String sessionUri, File driveFile, java.io.File file, CancelChecker cancelChecker) throws IOException {
        Preconditions.checkNotNull(driveFile.getMimeType());
        Preconditions.checkNotNull(driveFile.getName());
        long fileSize = FileSizes.getFileSize(file);
        String tag = "GoogleDriveFileUploader";
        Logger.debug(tag, "Beginning file upload...");
        long offset = 0;
        if (sessionUri != null) {
            Logger.debug(tag, "Session URI already exists, checking status...");
            Pair sessionStatus = queryUploadOffset(sessionUri, fileSize);
            int responseCode = ((Integer) sessionStatus.first).intValue();
            // Status of an existing session: 200 or 201 means it is already done, and 308 means
            // resume after the last received byte. Any other code starts a new session from offset
            // 0.
            if (responseCode == 200 || responseCode == 201) {
                Logger.debug(tag, "Upload already completed, no need to upload");
                return UploadResult.complete();
            } else if (responseCode != 308) {
                Logger.debug(tag, "Response " + sessionStatus.first + ", restarting upload");
                sessionUri = startResumableSession(accessToken, driveFile, fileSize);
            } else {
                Logger.debug(tag, "Upload is incomplete, last received byte = " + sessionStatus.second);
                // Example: a last received byte of 2097151 gives offset 2097152, the start of the
                // third 1 MiB chunk.
                offset = ((Long) sessionStatus.second).longValue() + 1;
            }
        } else {
            sessionUri = startResumableSession(accessToken, driveFile, fileSize);
        }
        Logger.debug(tag, "Session URI = " + sessionUri);
        if (cancelChecker.isCancelled()) {
            return UploadResult.incomplete(sessionUri);
        }
        // Chunks are 1048576 bytes, and the last one is trimmed to what remains. A file of 2621440
        // bytes goes up as 1048576, 1048576 and 524288 bytes.
        long chunkSize = 1048576;
        while (offset < fileSize) {
            if (cancelChecker.isCancelled()) {
                return UploadResult.incomplete(sessionUri);
            }
            long length;
            if (offset + chunkSize > fileSize) {
                length = fileSize - offset;
            } else {
                length = chunkSize;
            }
            // The end is inclusive: offset 0 with length 1048576 covers bytes 0-1048575.
            long lastByte = (offset + length) - 1;
            Logger.debug(tag, "Uploading chunk " + offset + "-" + lastByte + " of " + (fileSize - 1) + ", length = " + length);
            Pair chunkStatus;
            try {
                chunkStatus = uploadChunk(accessToken, sessionUri, driveFile, file, fileSize, offset, length);
            } catch (IOException e) {
                // Keeping the session lets the next call query its offset and resume instead of
                // starting over.
                return UploadResult.incomplete(sessionUri);
            }
            if (isServerError(((Integer) chunkStatus.first).intValue())) {
                return UploadResult.incomplete(sessionUri);
            }
            int responseCode = ((Integer) chunkStatus.first).intValue();
            if (responseCode == 200 || responseCode == 201) {
                return UploadResult.complete();
            }
            if (responseCode == 308) {
                // The offset comes from the range the server confirms, not from the length sent,
                // so a partly accepted chunk is resent from the right byte.
                offset = ((Long) chunkStatus.second).longValue() + 1;
            } else if (responseCode == 400 || responseCode == 404) {
                // Returning a null session tells the caller to start a new session on its next
                // attempt.
                return UploadResult.incomplete(null);
            } else {
                return UploadResult.incomplete(sessionUri);
            }
        }
        // Nothing is left to send, as with an empty file, so the session's own status decides.
        Pair status = queryUploadOffset(sessionUri, fileSize);
        if (((Integer) status.first).intValue() == 200 || ((Integer) status.first).intValue() == 201) {
            return UploadResult.complete();
        }
        return UploadResult.incomplete(null);
    }

    /**
     * Sends bytes offset through offset + length - 1 of the file and returns the status from
     * readUploadStatus. length is cast to int for the buffer, which is safe because chunks are at
     * most 1 MiB.
     */
    private static Pair uploadChunk(String accessToken, String sessionUri, File driveFile, java.io.File file, long fileSize, long offset, long length) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(sessionUri).openConnection();
        httpURLConnection.setRequestMethod("PUT");
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
        httpURLConnection.setRequestProperty("Content-Type", driveFile.getMimeType());
        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(length));
        httpURLConnection.setRequestProperty("Content-Range", "bytes " + offset + "-" + ((offset + length) - 1) + "/" + fileSize);
        try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
            byte[] buffer = new byte[((int) length)];
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // Moving the channel position also moves the stream's read position, so the read
                // starts at offset.
                fileInputStream.getChannel().position(offset);
                if (fileInputStream.read(buffer, 0, buffer.length) != -1) {
                    outputStream.write(buffer);
                }
            }
        } catch (IOException e) {
            // Write errors are logged and thrown, so no status is read for a body never sent.
            Logger.error("GoogleDriveFileUploader", "Upload chunk IO error", e);
            throw e;
        }
        httpURLConnection.connect();
        return readUploadStatus(httpURLConnection);
    }

    /**
     * Complete results never carry a session. Incomplete results carry the URI to resume, or null
     * to restart.
     */
    public static class UploadResult {
        private final boolean complete;
        private final String sessionUri;

        private UploadResult(boolean complete, String sessionUri) {
            this.complete = complete;
            this.sessionUri = sessionUri;
        }

        static UploadResult complete() {
            return createComplete();
        }

        static UploadResult incomplete(String sessionUri) {
            return createIncomplete(sessionUri);
        }

        private static UploadResult createComplete() {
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

    /**
     * Polled once before the upload starts and again before each chunk.
     */
    public interface CancelChecker {
        boolean isCancelled();
    }
}
