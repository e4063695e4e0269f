/*
 * Checks runtime permissions and requests them through ActivityCompat. The three checkAndRequest
 * methods follow one pattern: true only when nothing needs requesting and no rationale is due,
 * false while a request or an explanation dialog is pending. Request codes are 3 for contacts, 1
 * for location and 2 for storage, and the outcome arrives in the activity's
 * onRequestPermissionsResult. hasPermissionLocation only checks and never prompts.
 */
package de.pelralia.xtdroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import de.pelralia.xtdroidtrial.R;

import java.util.ArrayList;
import android.content.pm.PackageManager;

public class PermissionHelper {
    /**
     * If the permission is granted and no rationale is due, the method returns true. If it is not
     * granted and no rationale is due, it requests directly and returns false. If a rationale is
     * due, it shows an explanation dialog whose grant button sends the request, and returns false.
     * The rationale dialog and false result also occur if the rationale call returns true while
     * the permission is held.
     */
    public boolean checkAndRequestPermissionContacts(final Activity activity) {
        java.util.List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.READ_CONTACTS");
        }
        if (listPermissionsNeeded.isEmpty() || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_CONTACTS")) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_CONTACTS")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.msgPermissionExplanationContacts));
                builder.setNegativeButton(activity.getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(activity.getString(R.string.btnGrantPermission), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 3);
                    }
                });
                builder.show();
                return false;
            }
            return true;
        }
        // The array is sized to the list, so it holds exactly the missing permissions.
        ActivityCompat.requestPermissions(activity, (String[]) listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 3);
        return false;
    }

    /**
     * Returns true only when both the coarse and the fine location grants are present.
     */
    public static boolean hasPermissionLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Only the fine permission is checked. When it is missing, both coarse and fine are requested,
     * but the rationale dialog's grant button asks only for fine.
     */
    public boolean checkAndRequestPermissionLocation(final Activity activity) {
        java.util.List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.ACCESS_COARSE_LOCATION");
            listPermissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if (listPermissionsNeeded.isEmpty() || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.msgPermissionExplanationLocation));
                builder.setNegativeButton(activity.getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(activity.getString(R.string.btnGrantPermission), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                    }
                });
                builder.show();
                return false;
            }
            return true;
        }
        ActivityCompat.requestPermissions(activity, (String[]) listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
        return false;
    }

    /**
     * Read and write are checked separately, but only the read permission's rationale decides
     * whether a dialog appears. For example, with read granted, write denied and no read
     * rationale, only WRITE_EXTERNAL_STORAGE is requested and false is returned.
     */
    public boolean checkAndRequestPermissionStorage(final Activity activity) {
        java.util.List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (listPermissionsNeeded.isEmpty() || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.msgPermissionExplanationStorage));
                builder.setNegativeButton(activity.getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(activity.getString(R.string.btnGrantPermission), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The dialog path asks only for read, even when write is missing as well.
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 2);
                    }
                });
                builder.show();
                return false;
            }
            return true;
        }
        ActivityCompat.requestPermissions(activity, (String[]) listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
        return false;
    }
}
