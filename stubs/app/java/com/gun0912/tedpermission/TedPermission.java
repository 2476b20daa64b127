/*
 * Stand-in for the TedPermission 2.x library, which no registry serves: the members MainActivity
 * calls, written for this project. check() asks the platform about every permission that was set
 * (as in the library, each setPermissions call replaces the list). When all are granted it tells
 * the listener at once; else it shows the rationale message (when one was set), and its OK asks the
 * system for the denied run-time permissions and then, through the write-settings screen, for
 * WRITE_SETTINGS. Once the answers are in, the listener hears which are still denied. A headless
 * fragment added to the activity takes the answers, which FragmentActivity hands on to it.
 */
package com.gun0912.tedpermission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class TedPermission {
    private static final int REQUEST_PERMISSIONS = 0x7ED;
    private static final int REQUEST_WRITE_SETTINGS = 0x7EE;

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
        this.permissions.clear();
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /**
     * With no listener set, check() still asks for the permissions but tells no one, and with no
     * permissions set it reports them granted at once; the TedPermission library throws
     * IllegalArgumentException in both cases.
     */
    public void check() {
        if (denied().isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }
        // The library asks from a transparent activity of its own, but this stub adds a headless
        // fragment to the caller, so check() needs a FragmentActivity as its context and throws
        // ClassCastException on any other once something is denied.
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
    }

    private ArrayList<String> denied() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) denied.add(permission);
        }
        return denied;
    }

    private boolean isGranted(String permission) {
        // WRITE_SETTINGS is granted through the system settings screen, not at run time.
        if (Manifest.permission.WRITE_SETTINGS.equals(permission) && Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the user, then the system, and takes the system's answers. */
    public static class RequestFragment extends Fragment {
        private TedPermission request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (request == null) {
                // Restored after the activity was made anew: its own check() asks again.
                getFragmentManager().beginTransaction().remove(this).commit();
            } else if (request.rationaleMessage == null) {
                askRuntime();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setMessage(request.rationaleMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                askRuntime();
                            }
                        })
                        .show();
            }
        }

        private void askRuntime() {
            ArrayList<String> denied = request.denied();
            denied.remove(Manifest.permission.WRITE_SETTINGS);
            if (denied.isEmpty()) askWriteSettings();
            else requestPermissions(denied.toArray(new String[0]), REQUEST_PERMISSIONS);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            askWriteSettings();
        }

        private void askWriteSettings() {
            if (request.denied().contains(Manifest.permission.WRITE_SETTINGS)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName())), REQUEST_WRITE_SETTINGS);
            } else {
                finish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            finish();
        }

        private void finish() {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<String> denied = request.denied();
            if (request.listener == null) return;
            if (denied.isEmpty()) request.listener.onPermissionGranted();
            else request.listener.onPermissionDenied(denied);
        }
    }
}
