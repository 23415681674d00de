/*
 * Looks up Drive file metadata and composes search strings for the Drive list API. getFile fetches
 * one file by id and wraps it in a QueryResult; an IOException is logged to CrashLog and
 * Crashlytics and becomes a failed, empty result. executeList sends a list request limited to the
 * drive space, newest first, with the same per-file metadata fields plus paging fields.
 * QueryBuilder appends clauses to one shared buffer, joined with " and ", and build closes the
 * string with a trashed = false clause.
 */
package gdrive;

import androidx.appcompat.app.f0_2;

import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.request.Drive;
import drivemodel.DriveFile;
import drivemodel.DriveFileList;
import app.telemetry.CrashLog;

import java.io.IOException;
import java.util.List;

/**
 * Utility class for looking up Google Drive files and building search query strings
 */
public abstract class DriveQuery {

    /**
     * Requests the same nine metadata fields used across the package; a successful call yields a
     * one-element list with no page token.
     */
    public static QueryResult getFile(DriveClient client, String id) {
        try {
            return QueryResult.of(
                    ImmutableList.of(client
                            .getDrive()
                            .files()
                            .get(id)
                            .setFields("kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties")
                            .execute()),
                    null);
        } catch (IOException e) {
            CrashLog.logWithThrowable("GoogleDriveQuery", "Get query failed, fileId = " + id, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // A failed lookup gives an empty result flagged as failed, not an exception.
            return new QueryResult(false, ImmutableList.of(), null);
        }
    }

    public static QueryResult listFiles(DriveClient client, String query, boolean retry) {
        executeList(client, query, null);
        return QueryResult.empty();
    }

    /**
     * Builds the list request: drive space only, sorted by createdTime descending, with per-file
     * fields plus incompleteSearch and nextPageToken. An IOException is logged with the query text
     * and recorded to Crashlytics.
     */
    private static DriveFileList executeList(DriveClient client, String query, String pageToken) {
        try {
            Drive.Files.FilesListRequest request = client
                    .getDrive()
                    .files()
                    .list()
                    .setSpaces("drive")
                    .setQ(query)
                    .setFields("files(kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties),incompleteSearch,nextPageToken")
                    .setOrderBy("createdTime desc");
            // Set only when continuing from an earlier page; the first page is requested without a
            // token.
            if (pageToken != null) {
                request.setPageToken(pageToken);
            }
            DriveFileList fileList = request.execute();
            f0_2.a(fileList);
            return null;
        } catch (IOException e) {
            CrashLog.logWithThrowable("GoogleDriveQuery", "List query failed, q >> " + query, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public static QueryBuilder builder() {
        return new QueryBuilder();
    }

    public static class QueryBuilder {
        /**
         * Holds the clause text written so far; every where and in method appends to this same
         * buffer.
         */
        private final StringBuilder query = new StringBuilder();
        /**
         * Counts the clauses written so far, so nextClause knows whether an " and " separator is
         * needed.
         */
        private int clauseCount;

        private QueryBuilder() {
        }

        // Escapes backslashes and single quotes so a value cannot leave its quoted literal
        private static String escape(String value) {
            // Backslashes are doubled first, so the backslash added before a quote is not doubled
            // again: O'Brien becomes O\'Brien. A null value passes through as null, which
            // StringBuilder.append writes as the text null.
            return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
        }

        /**
         * Writes " and " before every clause except the first, then returns the shared buffer for
         * the caller to append the clause to.
         */
        private StringBuilder nextClause() {
            if (clauseCount > 0) {
                query.append(" and ");
            }
            clauseCount++;
            return query;
        }

        /**
         * Always ends with trashed = false: builder().inFolder("abc").build() gives 'abc' in
         * parents and trashed = false, and an empty builder gives just trashed = false. Each build
         * call appends that clause again.
         */
        public String build() {
            nextClause().append("trashed = false");
            return query.toString().trim();
        }

        public QueryBuilder whereIsFolder() {
            return whereMimeType("application/vnd.google-apps.folder");
        }

        /**
         * whereAppProperty("folderType", "notes") adds appProperties has {key = 'folderType' and
         * value = 'notes'}, with the key and the value both escaped.
         */
        public QueryBuilder whereAppProperty(String key, String value) {
            nextClause()
                    .append("appProperties has {")
                    .append("key = '")
                    .append(escape(key))
                    .append("' and ")
                    .append("value = '")
                    .append(escape(value))
                    .append("'")
                    .append("}");
            return this;
        }

        public QueryBuilder whereMimeType(String value) {
            nextClause()
                    .append("mimeType = '")
                    .append(escape(value))
                    .append("'");
            return this;
        }

        /**
         * The quoted id comes first and the field name after it, as in 'abc' in parents.
         */
        public QueryBuilder inFolder(String value) {
            nextClause()
                    .append("'")
                    .append(escape(value))
                    .append("'")
                    .append(" in parents");
            return this;
        }
    }

    /**
     * success separates a failed lookup from a lookup that found nothing; both kinds can carry an
     * empty file list.
     */
    public static class QueryResult {
        private final boolean success;
        private final List<DriveFile> files;
        private final String nextPageToken;

        private QueryResult(boolean success, List<DriveFile> files, String nextPageToken) {
            this.success = success;
            this.files = files;
            this.nextPageToken = nextPageToken;
        }

        /**
         * An empty result counts as a success and has no page token.
         */
        static QueryResult empty() {
            return createEmpty();
        }

        static QueryResult of(List<DriveFile> files, String nextPageToken) {
            return createResult(files, nextPageToken);
        }

        private static QueryResult createEmpty() {
            return new QueryResult(true, ImmutableList.of(), null);
        }

        private static QueryResult createResult(List<DriveFile> files, String nextPageToken) {
            // A result built from files reports success = true.
            return new QueryResult(true, files, nextPageToken);
        }

        /**
         * Gives null rather than throwing when the list is empty.
         */
        public DriveFile getFirstFile() {
            return files.isEmpty() ? null : files.get(0);
        }

        public List<DriveFile> getFiles() {
            return files;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
