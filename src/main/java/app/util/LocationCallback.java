package app.util;

import android.location.Location;
import android.os.Bundle;

/**
 * 封装定位参数，监听器都需要实现这个接口，在onLocationUpdated方法中进行回调
 * 
 */
public interface LocationCallback {
	/**
	 * Forwards the raw provider status change.
	 * 
	 * @param provider
	 * @param status
	 * @param extras
	 */
	void onProviderStatus(String provider, int status, Bundle extras);

	/**
	 * 定位提供者状态：0 已启用，1 已禁用，2 不在服务区，3 暂时不可用，4 可用
	 * 
	 * @param stateCode
	 */
	void onProviderState(int stateCode);

	/**
	 * Called when the location has changed.
	 * 
	 * <p>
	 * There are no restrictions on the use of the supplied Location object.
	 * 
	 * @param location
	 *            The new location, as a Location object.
	 */
	void onLocationUpdated(Location location);
}
