package app.permissions;

/** Receives the result of one permission request made through a PermissionRequester. */
public interface PermissionResultListener {
    void onResult(int requestCode, String[] permissions, int[] grantResults);
}
