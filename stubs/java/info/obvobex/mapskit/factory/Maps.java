// Stand-in for the maker's map kit (info.obvobex.mapskit, not served). The kit wraps a map renderer
// (Google or Huawei maps); this stand-in is the map itself as plain data: the camera (target and
// zoom, Web Mercator), the markers and shapes added, the settings, and the listeners, which it calls
// as a renderer would: camera idle after each move, marker / info-window / map taps from
// ui.HuaweiGoogleMapView's touches. The view draws what is kept here.
package info.obvobex.mapskit.factory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import info.obvobex.mapskit.model.CommonCircle;
import info.obvobex.mapskit.model.CommonMarker;
import info.obvobex.mapskit.model.CommonMarkerOptions;
import info.obvobex.mapskit.model.CommonPolygon;
import info.obvobex.mapskit.model.CommonPolyline;
import info.obvobex.mapskit.model.CommonPolylineOptions;
import info.obvobex.mapskit.model.CommonProjection;
import info.obvobex.mapskit.model.CommonShape;
import info.obvobex.mapskit.ui.HuaweiGoogleMapView;

public class Maps {
    public enum MapType { NONE, NORMAL, SATELLITE, TERRAIN, HYBRID }

    public interface OnMapReadyListener { void onMapReady(Maps map); }

    public interface MapLoadedListener { void onMapLoaded(); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMapMarkerClickListener { boolean onMarkerClick(CommonMarker marker); }

    public interface OnMapInfoWindowClickListener { void onInfoWindowClick(CommonMarker marker); }

    public interface MapClickListener { void onMapClick(LatLng point); }

    public interface MapLongClickListener { void onMapLongClick(LatLng point); }

    /** Gives the view of a marker's info window: the whole window, or else only its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(CommonMarker marker);

        View getInfoContents(CommonMarker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final HuaweiGoogleMapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private final Rect padding = new Rect();
    private final List<CommonMarker> markers = new ArrayList<>();
    private final List<CommonShape> shapes = new ArrayList<>();
    private CommonMarker infoWindowMarker;
    private MapType mapType = MapType.NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private boolean scrollGesturesEnabled = true;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapMarkerClickListener markerClickListener;
    private OnMapInfoWindowClickListener infoWindowClickListener;
    private MapClickListener mapClickListener;
    private MapLongClickListener mapLongClickListener;

    public Maps(HuaweiGoogleMapView view) {
        this.view = view;
    }

    // ---- shapes and markers ----------------------------------------------------------------------

    public CommonMarker addMarker(CommonMarkerOptions options) {
        CommonMarker marker = new CommonMarker(this, options);
        // kept in drawing order: by z-index, then in the order added
        int i = markers.size();
        while (i > 0 && markers.get(i - 1).getOptions().getZIndex() > options.getZIndex()) i--;
        markers.add(i, marker);
        changed();
        return marker;
    }

    public CommonCircle addCircle(CircleOptions options) {
        return addShape(new CommonCircle(this, options));
    }

    public CommonPolygon addPolygon(PolygonOptions options) {
        return addShape(new CommonPolygon(this, options));
    }

    public CommonPolyline addPolyline(CommonPolylineOptions options) {
        return addShape(new CommonPolyline(this, options));
    }

    private <T extends CommonShape> T addShape(T shape) {
        shapes.add(shape);
        changed();
        return shape;
    }

    /** The markers on the map, bottom first. */
    public List<CommonMarker> getMarkers() { return new ArrayList<>(markers); }

    /** The circles, polygons and polylines on the map, in the order added. */
    public List<CommonShape> getShapes() { return new ArrayList<>(shapes); }

    public void remove(CommonMarker marker) {
        markers.remove(marker);
        hideInfoWindow(marker);
        changed();
    }

    public void remove(CommonShape shape) {
        shapes.remove(shape);
        changed();
    }

    // ---- info windows ----------------------------------------------------------------------------

    public void showInfoWindow(CommonMarker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) return;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = view.frameInfoContents(infoWindowAdapter.getInfoContents(marker));
        }
        if (window == null) window = view.defaultInfoWindow(marker.getTitle());
        infoWindowMarker = marker;
        view.showInfoWindow(window, marker);
    }

    public void hideInfoWindow(CommonMarker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            view.hideInfoWindow();
        }
    }

    /** The marker whose info window shows, or null. */
    public CommonMarker getInfoWindowMarker() { return infoWindowMarker; }

    // ---- camera ----------------------------------------------------------------------------------

    public CameraPosition getCameraPosition() { return new CameraPosition(target, zoom, 0f, 0f); }

    public CommonProjection getProjection() {
        int w = view.mapWidth(), h = view.mapHeight();
        double cx = padding.left + (w - padding.left - padding.right) / 2.0;
        double cy = padding.top + (h - padding.top - padding.bottom) / 2.0;
        return new CommonProjection(worldSize(zoom), target, cx, cy, w, h);
    }

    private double worldSize(float zoom) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    public void moveCamera(LatLng target) { moveCamera(target, zoom); }

    public void moveCamera(LatLng target, float zoom) { setCamera(target, zoom, 0); }

    public void moveCamera(LatLngBounds bounds, int padding) { fit(bounds, padding, 0); }

    public void animateCamera(LatLng target, float zoom) { animateCamera(target, zoom, 250); }

    public void animateCamera(LatLng target, float zoom, int durationMs) { setCamera(target, zoom, durationMs); }

    public void animateCamera(LatLngBounds bounds, int padding) { fit(bounds, padding, 250); }

    /** The zoom and target that show the bounds inside the padded map, as large as they fit. */
    private void fit(LatLngBounds bounds, int pad, int durationMs) {
        double w = view.mapWidth() - padding.left - padding.right - 2.0 * pad;
        double h = view.mapHeight() - padding.top - padding.bottom - 2.0 * pad;
        double dx = CommonProjection.mercatorX(bounds.northeast.longitude) - CommonProjection.mercatorX(bounds.southwest.longitude);
        if (dx < 0) dx += 1; // the bounds cross the antimeridian
        double dy = CommonProjection.mercatorY(bounds.southwest.latitude) - CommonProjection.mercatorY(bounds.northeast.latitude);
        double base = worldSize(0);
        double zoomX = dx <= 0 ? MAX_ZOOM : Math.log(Math.max(w, 1) / (dx * base)) / Math.log(2);
        double zoomY = dy <= 0 ? MAX_ZOOM : Math.log(Math.max(h, 1) / (dy * base)) / Math.log(2);
        setCamera(bounds.getCenter(), (float) Math.min(zoomX, zoomY), durationMs);
    }

    private void setCamera(LatLng target, float zoom, int durationMs) {
        this.target = target;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        changed();
        // the camera comes to rest at once, or when the animation would end
        view.postDelayed(this::cameraIdle, Math.max(durationMs, 0));
    }

    /** Moves the camera by a drag of (dx, dy) pixels on the screen. */
    public void scrollBy(float dx, float dy) {
        if (!scrollGesturesEnabled) return;
        Point center = getProjection().toScreenLocation(target);
        target = getProjection().fromScreenLocation(new Point(Math.round(center.x + dx), Math.round(center.y + dy)));
        changed();
    }

    /** Tells the camera-idle listener that the camera stopped. */
    public void cameraIdle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    // ---- taps ------------------------------------------------------------------------------------

    /** A tap at a screen point: on a marker's icon, else on the map. */
    public void tap(float x, float y) {
        CommonMarker hit = markerAt(x, y);
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                // what a renderer does by itself: show the marker's window and centre it
                hit.showInfoWindow();
                animateCamera(hit.getPosition(), zoom);
            }
        } else {
            if (infoWindowMarker != null) hideInfoWindow(infoWindowMarker);
            if (mapClickListener != null) mapClickListener.onMapClick(pointAt(x, y));
        }
    }

    public void longTap(float x, float y) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(pointAt(x, y));
    }

    /** A tap on the info window that shows. */
    public void infoWindowTapped() {
        if (infoWindowMarker != null && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
    }

    private LatLng pointAt(float x, float y) {
        return getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y)));
    }

    /** The top-most visible marker whose icon covers the point. */
    private CommonMarker markerAt(float x, float y) {
        CommonProjection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            CommonMarker m = markers.get(i);
            if (m.isVisible() && iconRect(projection, m).contains(Math.round(x), Math.round(y))) return m;
        }
        return null;
    }

    /** Where a marker's icon lies on the screen (a 48 dp square when it has none). */
    public Rect iconRect(CommonProjection projection, CommonMarker marker) {
        Point p = projection.toScreenLocation(marker.getPosition());
        int fallback = Math.round(48 * view.getResources().getDisplayMetrics().density);
        int w = marker.getIcon() != null ? marker.getIcon().getWidth() : fallback;
        int h = marker.getIcon() != null ? marker.getIcon().getHeight() : fallback;
        int left = Math.round(p.x - marker.getOptions().getAnchor().getFirst() * w);
        int top = Math.round(p.y - marker.getOptions().getAnchor().getSecond() * h);
        return new Rect(left, top, left + w, top + h);
    }

    // ---- settings and listeners ------------------------------------------------------------------

    public MapType getMapType() { return mapType; }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;
        changed();
    }

    public boolean isTrafficEnabled() { return trafficEnabled; }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        changed();
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    /** The device's last known position while the my-location layer is on, else null. */
    @SuppressLint("MissingPermission")
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        changed();
    }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }

    // Controls a renderer draws or gestures it reads; this stand-in has neither.
    public void setMyLocationButtonEnabled(boolean enabled) { }

    public void setCompassEnabled(boolean enabled) { }

    public void setZoomControlsEnabled(boolean enabled) { }

    public void setZoomGesturesEnabled(boolean enabled) { }

    public void setRotateGesturesEnabled(boolean enabled) { }

    public void setTiltGesturesEnabled(boolean enabled) { }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** The map has nothing to fetch, so it counts as loaded once the view has been laid out. */
    public void setOnMapLoadedCallback(MapLoadedListener listener) {
        if (listener != null) view.post(listener::onMapLoaded);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnMarkerClickListener(OnMapMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnInfoWindowClickListener(OnMapInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setOnMapClickListener(MapClickListener listener) { mapClickListener = listener; }

    public void setOnMapLongClickListener(MapLongClickListener listener) { mapLongClickListener = listener; }

    /** Something drawn changed: the view redraws. */
    public void changed() {
        view.invalidate();
        view.requestLayout();
    }
}
