/*
 * Stand-in for the TedPermission 2.x library, which no registry serves: the members MainActivity
 * calls, written for this project. check() asks the platform about every permission that was set
 * (each setPermissions call adds to the list) and tells the listener at once; the denied ones are
 * then requested from the system, so that a later start finds them granted.
 */
package com.gun0912.tedpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class TedPermission {
    private static final int REQUEST_PERMISSIONS = 0x7ED;

    private final Context context;
    private final ArrayList<String> permissions = new ArrayList<>();
    private PermissionListener listener;
    private String rationaleMessage;

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setRationaleMessage(String rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        return this;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void check() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) denied.add(permission);
        }
        if (listener != null) {
            if (denied.isEmpty()) listener.onPermissionGranted();
            else listener.onPermissionDenied(denied);
        }
        denied.remove(Manifest.permission.WRITE_SETTINGS);
        if (!denied.isEmpty() && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    private boolean isGranted(String permission) {
        // WRITE_SETTINGS is granted through the system settings screen, not at run time.
        if (Manifest.permission.WRITE_SETTINGS.equals(permission) && Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
