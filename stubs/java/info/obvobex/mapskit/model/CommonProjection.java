// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): the map's projection between
// the screen and the earth for the camera it was taken at (Web Mercator, as map renderers use).
package info.obvobex.mapskit.model;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class CommonProjection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double screenCenterX;
    private final double screenCenterY;
    private final int width;
    private final int height;

    /**
     * @param worldSize  the width of the whole world in pixels at this zoom
     * @param target     the point shown at (screenCenterX, screenCenterY)
     */
    public CommonProjection(double worldSize, LatLng target, double screenCenterX, double screenCenterY, int width, int height) {
        this.worldSize = worldSize;
        this.centerX = mercatorX(target.longitude) * worldSize;
        this.centerY = mercatorY(target.latitude) * worldSize;
        this.screenCenterX = screenCenterX;
        this.screenCenterY = screenCenterY;
        this.width = width;
        this.height = height;
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    public static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    public static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng position) {
        double x = mercatorX(position.longitude) * worldSize - centerX + screenCenterX;
        double y = mercatorY(position.latitude) * worldSize - centerY + screenCenterY;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - screenCenterX + centerX) / worldSize;
        double y = (point.y - screenCenterY + centerY) / worldSize;
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
