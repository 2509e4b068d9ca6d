package com.talbevio.airlauncher.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions on behalf of an activity and hands the answer to the listener
 * given with the request; the activity forwards its onRequestPermissionsResult here.
 */
public class PermissionController {

    private static final int REQUEST_CODE = 1;

    private static PermissionController sInstance;

    private final Activity mActivity;
    private OnPermissionGrantedListener mListener;

    private PermissionController(Activity activity) {
        mActivity = activity;
    }

    /**
     * The controller of that activity; a new activity gets a new one.
     */
    public static synchronized PermissionController getInstance(Activity activity) {
        if (sInstance == null || sInstance.mActivity != activity) {
            sInstance = new PermissionController(activity);
        }
        return sInstance;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(OnPermissionGrantedListener listener, String[] permissions) {
        mListener = listener;
        ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE && mListener != null) {
            OnPermissionGrantedListener listener = mListener;
            mListener = null;
            listener.onPermissionGrant(requestCode, permissions, grantResults);
        }
    }

    public interface OnPermissionGrantedListener {
        void onPermissionGrant(int requestCode, String[] permission, int[] grantResults);
    }
}
