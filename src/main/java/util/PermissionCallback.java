/*
 * Receives back the same number that was given to requestPermission.
 */
package util;

/**
 * Told by DeviceUtils.requestPermission when the user refuses a permission.
 */
public interface PermissionCallback {
    void onPermissionDenied(int permission);
}
