/*
 * Result of an XXPermissions request (stand-in, written from its caller LoginActivity).
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** Called when every requested permission is granted. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** Called with the permissions that are not granted. */
    void onDenied(List<String> permissions, boolean never);
}
