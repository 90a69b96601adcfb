/*
 * Waits for a single location fix. The first onLocationChanged passes the fix to the
 * LocationHelper and then unregisters this listener from its LocationManager, so later fixes are
 * not delivered. Provider and status changes are ignored.
 */
package cn.domob.data;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/*
 * 根据经纬度更新位置
 */
final class LocationUpdateListener implements LocationListener {
  final LocationHelper helper;
  protected LocationManager locationManager;

  LocationUpdateListener(LocationHelper helper,
      LocationManager locationManager) {
    this.helper = helper;
    this.locationManager = locationManager;
  }

  @Override
  public final void onLocationChanged(Location location) {
    DeviceInfo.class.getSimpleName();
    DeviceInfo.logger.debug();
    helper.updateLocation(location);
    this.locationManager.removeUpdates(this);
  }

  @Override
  public final void onProviderDisabled(String provider) {
  }

  @Override
  public final void onProviderEnabled(String provider) {
  }

  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras) {
  }
}
