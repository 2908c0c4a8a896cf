package com.renmera.photoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.Bridge;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static final String[] PERMISSIONS = {
    Manifest.permission.CAMERA,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_MEDIA_IMAGES,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_MEDIA_LOCATION
  };

  static MainActivity launch(String... granted) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void launchStartsBridgeWithNativeLocationAndLoadsStartUrl() {
    Bridge bridge = launch().getBridge();

    assertNotNull(bridge.getPlugin("NativeLocation"));
    assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void oneMissingPermissionRequestsAllSeven() {
    PermissionsRequest request =
        shadowOf(launch(Arrays.copyOf(PERMISSIONS, 6))).getLastRequestedPermission();

    assertEquals(1234, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);
  }

  @Test
  public void allPermissionsGrantedRequestsNone() {
    assertNull(shadowOf(launch(PERMISSIONS)).getLastRequestedPermission());
  }
}
