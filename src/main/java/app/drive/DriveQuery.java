/*
 * Lists and fetches Google Drive files through the API client held by a DriveClient, and builds
 * the search strings those list calls take. QueryBuilder joins clauses with " and " and ends every
 * string with a not-trashed clause added in build. listFiles sends that string through queryFiles,
 * which logs and reports an IOException or IllegalArgumentException to Crashlytics and returns
 * null. listFiles and getFile turn such a failure into a QueryResult with the failed flag set and
 * an empty list, so callers check isFailed rather than null.
 */
package app.drive;

import app.log.Logger;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.List;

public abstract class DriveQuery {

    public static QueryBuilder builder() {
        return new QueryBuilder();
    }

    /**
     * Asks for the same file fields as getFile plus the paging fields, newest first by creation
     * time; a null pageToken requests the first page.
     */
    private static FileList queryFiles(DriveClient client, String q, String pageToken) {
        try {
            Drive.Files.List listRequest = client.getDrive().files()
                    .list().setSpaces("drive").setQ(q)
                    .setFields("files(kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties),incompleteSearch,nextPageToken")
                    .setOrderBy("createdTime desc");

            if (pageToken != null) {
                listRequest.setPageToken(pageToken);
            }
            return listRequest.execute();
        } catch (IOException | IllegalArgumentException e) {
            Logger.error("GoogleDriveQuery", "List query failed, q >> " + q, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * With fetchAll false, or when the first page does not report an incomplete search, the one
     * page is returned with its next page token so the caller can keep paging.
     */
    public static QueryResult listFiles(DriveClient client, String q, boolean fetchAll) {
        FileList fileResult = queryFiles(client, q, null);

        if (fileResult == null) {
            return QueryResult.failure();
        }

        if (fetchAll && hasIncompleteSearch(fileResult)) {
            ImmutableList.Builder builder = ImmutableList.builder();
            // Requests the next page for as long as each response reports an incomplete search; a
            // failed page leaves fileResult null, and everything gathered so far is then dropped.
            while (fileResult != null && hasIncompleteSearch(fileResult)) {
                if (fileResult.getFiles() != null) {
                    builder.addAll(fileResult.getFiles());
                }
                String pageToken = fileResult.getNextPageToken();
                fileResult = queryFiles(client, q, pageToken);
            }
            if (fileResult == null) {
                // Query failed.
                return QueryResult.failure();
            }
            if (fileResult.getFiles() != null) {
                builder.addAll(fileResult.getFiles());
            }
            // The gathered pages are returned with no next page token.
            return QueryResult.success(builder.build(), null);
        }
        List<File> files = fileResult.getFiles();

        // A page with no files list becomes an empty immutable list, so this path never hands null
        // to getFiles or firstFile.
        return QueryResult.success(files == null ? ImmutableList.of() : ImmutableList.copyOf(files), fileResult.getNextPageToken());
    }

    /**
     * Fetches one file by id with the same fields as a list query and wraps it as a one-element
     * success, so firstFile returns it.
     */
    public static QueryResult getFile(DriveClient client, String fileId) {
        try {
            File driveFile = client.getDrive().files()
                    .get(fileId).setFields("kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties").execute();

            return QueryResult.success(ImmutableList.of(driveFile), null);
        } catch (IOException | IllegalArgumentException e) {
            Logger.error("GoogleDriveQuery", "Get query failed, fileId = " + fileId, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return QueryResult.failure();
    }

    /**
     * The API reports the flag as a Boolean that may be absent, and absent counts as a complete
     * search.
     */
    private static boolean hasIncompleteSearch(FileList files) {
        return files.getIncompleteSearch() != null && files.getIncompleteSearch();
    }

    /**
     * Result of a query: a failure carries an empty list and no token, so getFiles can be iterated
     * in either case.
     */
    public static class QueryResult {
        private final boolean failed;
        private final List files;
        private final String nextPageToken;

        private QueryResult(boolean failed, List files, String nextPageToken) {
            this.failed = failed;
            this.files = files;
            this.nextPageToken = nextPageToken;
        }

        static QueryResult failure() {
            return createFailure();
        }

        static QueryResult success(List items, String nextPageToken) {
            return createSuccess(items, nextPageToken);
        }

        private static QueryResult createFailure() {
            return new QueryResult(true, ImmutableList.of(), null);
        }

        private static QueryResult createSuccess(List items, String nextPageToken) {
            return new QueryResult(false, items, nextPageToken);
        }

        /**
         * Returns null when the list is empty, which is also true of every failure.
         */
        public File firstFile() {
            return files.isEmpty() ? null : (File) files.get(0);
        }

        public List<File> getFiles() {
            return files;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    public static class QueryBuilder {
        private final StringBuilder query;
        private int clauseCount;

        private QueryBuilder() {
            this.query = new StringBuilder();
        }

        /**
         * Every clause but the first gets the joiner in front; whereFolder followed by build gives
         * "mimeType = 'application/vnd.google-apps.folder' and trashed = false".
         */
        private StringBuilder nextClause() {
            if (clauseCount > 0) {
                query.append(" and ");
            }
            ++clauseCount;

            return query;
        }

        /**
         * The buffer is kept between calls, so a second build appends another trashed clause; call
         * it once per builder.
         */
        public String build() {
            nextClause().append("trashed = false");

            return query.toString().trim();
        }

        public QueryBuilder whereFolder() {
            return whereMimeType("application/vnd.google-apps.folder");
        }

        /**
         * Example: whereAppProperty("k", "v") appends appProperties has {key = 'k' and value =
         * 'v'}, with both values placed between single quotes as given.
         */
        public QueryBuilder whereAppProperty(String name, String value) {
            nextClause().append("appProperties has {key = '").append(name)
                    .append("' and value = '").append(value).append("'}");
            return this;
        }

        public QueryBuilder whereMimeType(String mimeType) {
            nextClause().append("mimeType = '").append(mimeType).append("'");
            return this;
        }

        public QueryBuilder whereParent(String parentId) {
            // Matches files whose parents include the given id, written as 'id' in parents.
            nextClause().append("'").append(parentId).append("' in parents");
            return this;
        }
    }
}
