/*
 * Entry screen that makes sure the app may write to external storage before it opens
 * Playlist_Fragment_Activity. Below Android 6, or when the permission is already granted, it
 * starts that activity and finishes at once. Otherwise it asks the user and decides in
 * onRequestPermissionsResult, moving on after a grant and finishing after a denial.
 */
package com.weldelix.newplaylistmanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class startUp extends android.support.v7.app.AppCompatActivity
{

    public startUp()
    {
        super();
        // 123 is the request code sent with the permission request, and case 123 in
        // onRequestPermissionsResult matches it.
        requestCode = 123;
    }
protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On recreation nothing runs here, so the permission request is not issued a second time.
        if (savedInstanceState == null)
        {
            // Before Android 6 permissions are granted at install time, so no runtime check is
            // needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startActivity(new Intent(this, Playlist_Fragment_Activity.class));
                finish();
                return;
            } else if (hasStoragePermission()) {
                startActivity(new Intent(this, Playlist_Fragment_Activity.class));
                finish();
                return;
            } else {
                requestStoragePermission();
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private final int requestCode;
    private boolean hasStoragePermission()
    {
        int hasWriteExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is the value of PackageManager.PERMISSION_GRANTED.
        return hasWriteExternalStoragePermission == 0;

    }

    private void requestStoragePermission()
    {

        // Should we show an explanation?
       if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale is true after an earlier denial. The toast explains why the permission
            // is needed, and the same request follows in both branches.
            Toast.makeText(this,getString(R.string.setpermissions),Toast.LENGTH_LONG).show();

            askStoragePermission();

        } else {
            // No explanation needed, we can request the permission.
            askStoragePermission();
        }



    }

    private void askStoragePermission()
    {
       ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
       switch (requestCode)
        {
            case 123:
                // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0)
                {
                   if(grantResults[0]== PackageManager.PERMISSION_GRANTED)
                    {
                        startActivity(new Intent(this, Playlist_Fragment_Activity.class));
                        finish();
                    }
                    else
                   {
                       // On a denial the app closes without opening the playlist screen.
                       finish();
                   }

                }
                return;
        }

    }


}
