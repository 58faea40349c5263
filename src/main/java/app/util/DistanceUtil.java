/*
 * Computes the straight-line chord distance in metres between two longitude/latitude points. Both
 * points go onto a sphere of radius EARTH_RADIUS as x, y, z coordinates, and the result is their
 * Euclidean distance rather than the arc along the surface.
 */
package app.util;

import com.amap.api.maps2d.model.LatLng;

/**
 * 两点间的距离
 */
public final class DistanceUtil {

	private DistanceUtil() {
	}

	/**
	 * Sphere radius in metres; every result scales linearly with it.
	 */
	private static final double EARTH_RADIUS = 6371233;

	/**
	 * 计算两点间的直线距离
	 * 
	 * @param lng1
	 *            点1经度
	 * @param lat1
	 *            点1纬度
	 * @param lng2
	 *            点2经度
	 * @param lat2
	 *            点2纬度
	 * @return 距离（米）
	 */
	public static double distance(double lng1, double lat1, double lng2,
			double lat2) {
		// Degrees to radians; note the argument order is longitude first, then latitude.
		double radLat1 = (lat1 * Math.PI / 180);
		double radLat2 = (lat2 * Math.PI / 180);
		double radLng1 = (lng1 * Math.PI / 180);
		double radLng2 = (lng2 * Math.PI / 180);
		// get x,y,z location
		double p1x = EARTH_RADIUS * Math.cos(radLat1) * Math.cos(radLng1);
		double p1y = EARTH_RADIUS * Math.cos(radLat1) * Math.sin(radLng1);
		double p1z = EARTH_RADIUS * Math.sin(radLat1);

		double p2x = EARTH_RADIUS * Math.cos(radLat2) * Math.cos(radLng2);
		double p2y = EARTH_RADIUS * Math.cos(radLat2) * Math.sin(radLng2);
		double p2z = EARTH_RADIUS * Math.sin(radLat2);

		return Math.sqrt((p1x - p2x) * (p1x - p2x) + (p1y - p2y) * (p1y - p2y)
				+ (p1z - p2z) * (p1z - p2z));
	}

	/**
	 * Unpacks each LatLng into the longitude-then-latitude order that the other overload expects.
	 */
	public static double distance(LatLng p1, LatLng p2) {
		return distance(p1.longitude, p1.latitude, p2.longitude, p2.latitude);
	}

}
