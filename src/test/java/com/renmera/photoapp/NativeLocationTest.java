/*
 * Robolectric tests that reach NativeLocation the way the page does, posting a JSON call to the
 * WebView's "androidBridge" interface and parsing the JavaScript evaluated in reply.
 * ShadowLocationManager supplies both listener updates and last-known fixes. The launch helper
 * must run first, since it sets the controller and location shadow the other helpers use. It
 * grants permissions, then builds the activity. The fix helper builds locations of a given age, so
 * the tests can check which fix is fresh enough to answer and which provider wins.
 */
package com.renmera.photoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Calls NativeLocation as the app's page does, through the bridge's "androidBridge" interface. */
@RunWith(RobolectricTestRunner.class)
public class NativeLocationTest {

  private static final String GPS = LocationManager.GPS_PROVIDER;
  private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
  private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

  /**
   * Both fields are set by launch and stay null until it runs.
   */
  private ActivityController<MainActivity> controller;
  private ShadowLocationManager locations;

  private void launch(String... granted) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    locations = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
  }

  private JSONObject callFromPage() throws Exception {
    WebView webView = controller.get().getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"NativeLocation\","
            + "\"methodName\":\"getCurrentPositionFallback\",\"options\":{}}");
    // Drain every looper, then main once more, so that a reply posted back to the main thread by
    // work on another looper is delivered before the JavaScript is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // The reply is a JavaScript call whose argument is JSON. The text between the first '(' and
    // the last ')' is parsed, and "data" holds the plugin's result.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
  }

  /**
   * The age is taken off both the wall clock and elapsed realtime, and a negative age dates the
   * fix in the future. Longitude shifts with age, e.g. 61_000 ms gives -46.539, while age 0 gives
   * exactly -46.6. An accuracy of 0 or less leaves accuracy unset.
   */
  private static Location fix(String provider, long ageMs, float accuracy) {
    Location location = new Location(provider);
    location.setLatitude(-23.5);
    location.setLongitude(-46.6 + ageMs / 1e6);
    location.setTime(System.currentTimeMillis() - ageMs);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000);
    if (accuracy > 0) location.setAccuracy(accuracy);
    return location;
  }

  private String lastKnownAnswer(Location gps, Location network) throws Exception {
    locations.setLastKnownLocation(GPS, gps);
    locations.setLastKnownLocation(NETWORK, network);
    JSONObject answer = callFromPage();
    assertEquals("last_known", answer.getString("source"));
    // Yields e.g. "gps:10.0", or "network:NaN" when the chosen fix has no accuracy.
    return answer.getString("provider") + ":" + answer.optDouble("accuracy");
  }

  @Test
  public void freshListenerFixAnswersAndStaleOneDoesNot() throws Exception {
    launch(FINE);

    // A 61-second-old fix must not be accepted as a fresh listener answer.
    locations.simulateLocation(fix(GPS, 61_000, 5));
    shadowOf(Looper.getMainLooper()).idle();
    // Clears the GPS last-known fix so the stale fix cannot answer through the fallback either.
    locations.setLastKnownLocation(GPS, null);
    assertEquals("NO_LOCATION_AVAILABLE", callFromPage().getString("error"));

    locations.simulateLocation(fix(GPS, 0, 5));
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject answer = callFromPage();
    assertEquals(-23.5, answer.getDouble("lat"), 0);
    assertEquals(-46.6, answer.getDouble("lon"), 0);
    assertEquals(5, answer.getDouble("accuracy"), 0);
    assertEquals(GPS, answer.getString("provider"));
    assertEquals("listener", answer.getString("source"));
  }

  @Test
  public void lastKnownFallbackKeepsGpsUnlessNetworkIsBetter() throws Exception {
    launch(FINE);

    // Expected picks: a GPS fix dated 10 s ahead loses to a 10-minute-old network fix without
    // accuracy. A 30 s old GPS fix with accuracy 10 loses to a fresh network fix with accuracy 5.
    assertEquals("network:NaN", lastKnownAnswer(fix(GPS, -10_000, 5), fix(NETWORK, 600_000, 0)));
    assertEquals("network:5.0", lastKnownAnswer(fix(GPS, 30_000, 10), fix(NETWORK, 0, 5)));
    // A fresh GPS fix beats a 3-minute-old network fix even with worse accuracy (10 vs 1), but a
    // network fix dated 3 minutes ahead wins despite accuracy 50.
    assertEquals("gps:10.0", lastKnownAnswer(fix(GPS, 0, 10), fix(NETWORK, 180_000, 1)));
    assertEquals("network:50.0", lastKnownAnswer(fix(GPS, 0, 5), fix(NETWORK, -180_000, 50)));
  }

  @Test
  public void updatesFollowPermissionsWhileResumed() throws Exception {
    // With no location permission granted, no listener is registered.
    launch();
    assertEquals(0, locations.getLocationUpdateListeners().size());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Pausing and resuming makes the activity re-register. Coarse permission alone yields a
    // network listener and no GPS one.
    controller.pause().resume();
    assertEquals(1, locations.getLocationUpdateListeners(NETWORK).size());
    assertEquals(0, locations.getLocationUpdateListeners(GPS).size());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
    controller.pause().resume();
    assertEquals(1, locations.getLocationUpdateListeners(GPS).size());

    // Pausing removes every listener, whatever the grants.
    controller.pause();
    assertEquals(0, locations.getLocationUpdateListeners().size());
  }
}
