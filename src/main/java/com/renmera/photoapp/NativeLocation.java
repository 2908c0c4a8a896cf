package com.renmera.photoapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The name in this annotation is the key the web layer uses to call the plugin. Renaming it breaks
 * every JS call site.
 */
@CapacitorPlugin(name = "NativeLocation")
public class NativeLocation extends Plugin {

  // Configurações de atualização
  private static final long MIN_TIME_MS = 2_000L; // intervalo mínimo entre updates
  private static final float MIN_DISTANCE_M = 1f;  // distância mínima para acionar
  private static final long MAX_LOCATION_AGE_MS = 60_000L; // considerar "fresca" < 60s

  private LocationManager locationManager;
  private LocationListener listener;
  /**
   * This field is volatile because the listener writes it on the main looper, while plugin calls
   * may read it from another thread.
   */
  private volatile Location lastLocation = null;

  @Override
  public void load() {
    locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

    // Listener de atualização contínua
    listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // Guarda a mais recente
        if (location != null) {
          // Freshness is checked when the value is read, so a stale fix stays stored until a newer
          // one replaces it.
          lastLocation = location; // NÃO filtramos por idade aqui; a recência é checada no consumo
        }
      }
    };

    // Tenta iniciar atualizações automaticamente quando o plugin é carregado
    startLocationUpdates();
  }

  /**
   * Resume and pause pair start and stop, so updates run only while the activity is in the
   * foreground.
   */
  @Override
  protected void handleOnResume() {
    startLocationUpdates();
  }

  @Override
  protected void handleOnPause() {
    stopLocationUpdates();
  }

  private void startLocationUpdates() {
    if (locationManager == null) return;

    Context ctx = getContext();
    boolean hasFine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    boolean hasCoarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;

    if (!hasFine && !hasCoarse) {
      // Sem permissão -> não inicia
      return;
    }

    try {
      // GPS needs FINE. NETWORK is requested in either case because COARSE is enough for it. Both
      // providers feed the same listener.
      if (hasFine) {
        locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
      }
      // Ainda que não tenha FINE, o NETWORK pode funcionar com COARSE
      locationManager.requestLocationUpdates(
        LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void stopLocationUpdates() {
    if (locationManager != null && listener != null) {
      try {
        locationManager.removeUpdates(listener);
      } catch (Exception ignored) {}
    }
  }

  private boolean isFresh(Location loc) {
    if (loc == null) return false;
    long ageMs = System.currentTimeMillis() - loc.getTime();
    // A negative age means a fix timestamped in the future, and it is rejected. A fix at exactly
    // 60000 ms still counts as fresh.
    return ageMs >= 0 && ageMs <= MAX_LOCATION_AGE_MS;
  }

  private Location getBestLastKnown() {
    if (locationManager == null) return null;
    Location best = null;
    try {
      Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      Location net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

      // Prioriza o mais recente (e mais preciso, se empate de tempo)
      if (gps != null && gps.getTime() <= System.currentTimeMillis()) best = gps;
      // The GPS fix is kept whatever its age, unless timestamped in the future. The NETWORK fix then
      // replaces it if isBetter says so, or fills the slot when GPS was rejected.
      if (isBetter(net, best)) best = net;
    } catch (Exception ignored) {}
    return best;
  }

  private boolean isBetter(Location newLoc, Location currentBest) {
    if (newLoc == null) return false;
    if (currentBest == null) return true;

    // tempo
    long dt = newLoc.getTime() - currentBest.getTime();
    // A fix more than 2 minutes newer wins outright. With dt = 90 s, neither time rule fires, so
    // accuracy decides.
    if (dt > 2 * 60_000L) return true;          // 2min mais novo -> melhor
    if (dt < -2 * 60_000L) return false;        // 2min mais antigo -> pior

    // acurácia (menor = melhor)
    float acNew = newLoc.hasAccuracy() ? newLoc.getAccuracy() : Float.MAX_VALUE;
    float acCur = currentBest.hasAccuracy() ? currentBest.getAccuracy() : Float.MAX_VALUE;
    return acNew < acCur;
  }

  /** Retorna a melhor localização:
   *  1) a atualizada pelo listener (se estiver fresca)
   *  2) senão, o getLastKnownLocation (o “mais recente” entre GPS/NETWORK)
   */
  @PluginMethod
  public void getCurrentPositionFallback(PluginCall call) {
    if (lastLocation != null && isFresh(lastLocation)) {
      call.resolve(toJS(lastLocation, "listener"));
      return;
    }

    Location fallback = getBestLastKnown();
    if (fallback != null) {
      call.resolve(toJS(fallback, "last_known"));
      return;
    }

    JSObject err = new JSObject();
    err.put("error", "NO_LOCATION_AVAILABLE");
    // Failure is resolved rather than rejected, so callers must check for the "error" key.
    call.resolve(err);
  }

  private JSObject toJS(Location loc, String source) {
    JSObject res = new JSObject();
    res.put("lat", loc.getLatitude());
    res.put("lon", loc.getLongitude());
    // Accuracy is omitted when the fix has none, so JS sees it as undefined.
    if (loc.hasAccuracy()) res.put("accuracy", loc.getAccuracy());
    res.put("provider", loc.getProvider());
    res.put("source", source); // "listener" ou "last_known"
    return res;
  }
}
