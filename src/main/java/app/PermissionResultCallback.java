/*
 * Receives a request code with the permissions and their grant results in matching order.
 */
package app;

public interface PermissionResultCallback {

    void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults);
}
