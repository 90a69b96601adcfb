/*
 * Process-wide holder of the latest position string and its timestamp. start requests network
 * location updates on the main looper and immediately runs a cell lookup. A real fix overwrites
 * the coordinates and sets located, after which cell results are ignored. The methods are
 * synchronized so that updates and reads can come from different threads.
 */
package cn.domob.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

/**
 * 位置：一次定位结果为 "纬度,经度"；还没有定位结果时用基站 "mcc,mnc,lac,cid"。供 d[coord] 使用。
 */
final class LocationHelper {
	private static final LocationHelper instance = new LocationHelper();
	private String coordinates;
	private long timestamp;
	private boolean located;

	static LocationHelper getInstance() {
		return instance;
	}

	// 没有权限或没有网络定位时只取基站
	void start(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// A minimum time and distance of 0 deliver every update the network provider produces.
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					new LocationUpdateListener(this, manager), Looper.getMainLooper());
		} catch (Exception e) {
			DeviceInfo.logger.warn();
		}
		// Runs on the calling thread, so the cell result is in place before start returns.
		new CellLocationTask(this, context).run();
	}

	synchronized void updateLocation(Location location) {
		coordinates = location.getLatitude() + "," + location.getLongitude();
		// A fix uses its own time, while a cell result uses the current clock.
		timestamp = location.getTime();
		located = true;
	}

	synchronized void updateCellLocation(int cid, int lac, int mnc, int mcc) {
		if (!located) {
			// The parameter order is reversed: cid=1, lac=2, mnc=3, mcc=4 gives "4,3,2,1".
			coordinates = mcc + "," + mnc + "," + lac + "," + cid;
			timestamp = System.currentTimeMillis();
		}
	}

	synchronized String getCoordinates() {
		return coordinates;
	}

	synchronized long getTimestamp() {
		return timestamp;
	}
}
