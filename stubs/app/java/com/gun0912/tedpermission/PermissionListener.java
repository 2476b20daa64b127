/*
 * Stand-in for the TedPermission 2.x library, which no registry serves: the members MainActivity
 * calls, written for this project.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
