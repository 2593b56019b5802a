package de.syrero.mutil;

/**
 * Mercator projection in degrees: mercator(REFERENCE[1]) is 180, so the map between REFERENCE[1]
 * and -REFERENCE[1] is as high as it is wide (360 degrees). Km values are degrees times 111.12.
 */
public class GeoToolDouble {
	public static final double KM_PER_DEGREE = 111.12D;

	/**
	 * Longitude and latitude of the map's top left corner.
	 */
	public static final double[] REFERENCE = new double[] { -180D, 85.05112877980659D };

	public static double mercator(double latitude) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
	}

	public static double inverseMercator(double mercator) {
		return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(mercator))) - Math.PI / 2);
	}

	/**
	 * The location { longitude, latitude } in map km { x, y }, written into result (a new array if
	 * null).
	 */
	public static double[] getKmDefault(double[] location, double[] result) {
		if (result == null) {
			result = new double[2];
		}
		result[0] = location[0] * KM_PER_DEGREE;
		result[1] = mercator(location[1]) * KM_PER_DEGREE;
		return result;
	}

	/**
	 * A radius in km on the ground around location as map km: the map distance to the point that
	 * lies radius km north of it.
	 */
	public static double adaptRadius(double[] location, double[] kmLocation, double radius) {
		double north = Math.min(location[1] + radius / KM_PER_DEGREE, REFERENCE[1]);
		return mercator(north) * KM_PER_DEGREE - kmLocation[1];
	}

	/**
	 * Inverse of adaptRadius: map km north of location as km on the ground.
	 */
	public static double adaptRadiusKm(double[] location, double[] kmLocation, double km) {
		return (inverseMercator((kmLocation[1] + km) / KM_PER_DEGREE) - location[1]) * KM_PER_DEGREE;
	}
}
