/*
 * Robolectric tests that start MainActivity with a chosen set of already granted permissions, then
 * check the Capacitor bridge it builds and the permission request it makes at launch. The launch
 * helper grants permissions on the application shadow before building the activity, and every test
 * reads its result from the returned activity. The serve helper pushes a fake page request through
 * the bridge's local server to read back the page the WebView would get.
 */
package com.renmera.photoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Order matters: the request test compares the requested array to this one element by element.
   */
  private static final String[] PERMISSIONS = {
    Manifest.permission.CAMERA,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_MEDIA_IMAGES,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_MEDIA_LOCATION
  };

  private static MainActivity launch(String... granted) {
    // Grants must be in place before setup(), which runs create, start and resume, since the
    // activity checks permissions during launch.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void launchStartsBridgeWithNativeLocationAndLoadsStartUrl() throws Exception {
    Bridge bridge = launch().getBridge();

    assertNotNull(bridge.getPlugin("NativeLocation"));
    // The first URL loaded into the WebView is the bridge's local URL.
    assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    // The root page must mention the plugin method, so the page served is one that can call
    // NativeLocation.
    assertTrue(serve(bridge, bridge.getLocalUrl() + "/").contains("getCurrentPositionFallback"));
  }

  /** What Capacitor's local server answers the WebView's request for the url. */
  private static String serve(Bridge bridge, String url) throws Exception {
    // A minimal main-frame GET with no headers, no redirect and no gesture, answering only what
    // this interface declares.
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
    // Assumes the server intercepts the request; a null response would throw here.
    InputStream page = bridge.getLocalServer().shouldInterceptRequest(request).getData();
    return new String(page.readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void oneMissingPermissionRequestsAllSeven() {
    // Copying the first six grants everything except ACCESS_MEDIA_LOCATION, yet the activity is
    // expected to ask for the full list, not just the missing one.
    PermissionsRequest request =
        shadowOf(launch(Arrays.copyOf(PERMISSIONS, 6))).getLastRequestedPermission();

    assertEquals(1234, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);
  }

  @Test
  public void allPermissionsGrantedRequestsNone() {
    // Null means the activity made no request at all.
    assertNull(shadowOf(launch(PERMISSIONS)).getLastRequestedPermission());
  }
}
