package app.permissions;

/** Asks the host for permissions and hands the result to the listener; returns the request code. */
public interface PermissionRequester {
    int request(PermissionResultListener resultListener, String[] permissions);
}
