/*
 * Hosts the Capacitor bridge, registers the NativeLocation plugin, then requests camera, storage,
 * media and location permissions in one batch whenever at least one is not yet granted.
 */
package com.renmera.photoapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  private static final int PERMISSIONS_REQUEST_CODE = 1234;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerPlugin(NativeLocation.class); // ✅ registra o plugin de localização
    // NativeLocation starts no updates while location permission is missing; its handleOnResume
    // retries, so updates can begin once the user grants access.
    requestRequiredPermissions();
  }

  private void requestRequiredPermissions() {
    String[] permissions = {
      Manifest.permission.CAMERA,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_MEDIA_IMAGES,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_MEDIA_LOCATION
    };

    boolean needRequest = false;
    // A single missing permission is enough: the loop stops there and the whole array is
    // requested.
    for (String p : permissions) {
      if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
        needRequest = true;
        break;
      }
    }
    if (needRequest) {
      ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }
  }
}
