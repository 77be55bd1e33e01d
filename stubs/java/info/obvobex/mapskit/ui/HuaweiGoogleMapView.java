// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): the map view. The kit's view
// hosts a Google or Huawei map renderer; this one is a plain view that draws the markers and shapes
// factory.Maps keeps (no tiles: a background in the map type's colour), shows the info window as a
// child view above its marker, and turns touches into the map's tap, long-tap and drag callbacks.
package info.obvobex.mapskit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import info.obvobex.mapskit.factory.Maps;
import info.obvobex.mapskit.model.CommonCircle;
import info.obvobex.mapskit.model.CommonMarker;
import info.obvobex.mapskit.model.CommonPolygon;
import info.obvobex.mapskit.model.CommonPolyline;
import info.obvobex.mapskit.model.CommonProjection;
import info.obvobex.mapskit.model.CommonShape;

public class HuaweiGoogleMapView extends FrameLayout {
    private static final double EARTH_RADIUS_M = 6371009.0;

    private Maps map;
    private View infoWindow;
    private CommonMarker infoWindowMarker;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;
    private boolean dragging;

    public HuaweiGoogleMapView(Context context) {
        this(context, null);
    }

    public HuaweiGoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    // ---- the lifecycle the host forwards -----------------------------------------------------------

    public void onCreate(Bundle savedState) {
        if (map == null) map = new Maps(this);
    }

    /** Hands the map to the listener once this view is attached (at once if it is). */
    public void getMapAsync(Maps.OnMapReadyListener listener) {
        onCreate(null);
        post(() -> listener.onMapReady(map));
    }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onLowMemory() { }

    /** The map ends with its view: everything on it is dropped. */
    public void onDestroy() {
        removeAllViews();
        map = null;
    }

    // ---- size ----------------------------------------------------------------------------------

    /** The map's width; before the first layout, the screen's. */
    public int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    public int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    // ---- info window -----------------------------------------------------------------------------

    public View frameInfoContents(View contents) {
        if (contents == null) return null;
        FrameLayout frame = new FrameLayout(getContext());
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    public View defaultInfoWindow(String title) {
        TextView text = new TextView(getContext());
        text.setText(title);
        return frameInfoContents(text);
    }

    public void showInfoWindow(View window, CommonMarker marker) {
        hideInfoWindow();
        infoWindow = window;
        infoWindowMarker = marker;
        window.setOnClickListener(v -> map.infoWindowTapped());
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void hideInfoWindow() {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null && map != null) {
            // the window stands above its marker's icon, centred on it
            Rect icon = map.iconRect(map.getProjection(), infoWindowMarker);
            infoWindow.setTranslationX(icon.centerX() - infoWindow.getMeasuredWidth() / 2f);
            infoWindow.setTranslationY(icon.top - infoWindow.getMeasuredHeight());
        }
    }

    // ---- drawing ---------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) return;
        canvas.drawColor(background(map.getMapType()));
        CommonProjection projection = map.getProjection();
        for (CommonShape shape : map.getShapes()) {
            if (shape instanceof CommonCircle) {
                CircleOptions o = ((CommonCircle) shape).options;
                Point c = projection.toScreenLocation(o.getCenter());
                float r = (float) (o.getRadius() / metresPerPixel(o.getCenter()));
                fill(o.getFillColor());
                canvas.drawCircle(c.x, c.y, r, paint);
                stroke(o.getStrokeColor(), o.getStrokeWidth());
                canvas.drawCircle(c.x, c.y, r, paint);
            } else if (shape instanceof CommonPolygon) {
                Path path = path(projection, ((CommonPolygon) shape).options.getPoints());
                path.close();
                fill(((CommonPolygon) shape).options.getFillColor());
                canvas.drawPath(path, paint);
                stroke(((CommonPolygon) shape).options.getStrokeColor(), ((CommonPolygon) shape).options.getStrokeWidth());
                canvas.drawPath(path, paint);
            } else if (shape instanceof CommonPolyline) {
                stroke(((CommonPolyline) shape).options.color, ((CommonPolyline) shape).options.width);
                canvas.drawPath(path(projection, ((CommonPolyline) shape).options.points), paint);
            }
        }
        paint.setColorFilter(null);
        for (CommonMarker marker : map.getMarkers()) {
            if (!marker.isVisible()) continue;
            Rect rect = map.iconRect(projection, marker);
            if (marker.getIcon() != null) {
                canvas.drawBitmap(marker.getIcon(), rect.left, rect.top, null);
            } else {
                fill(Color.RED);
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 4f, paint);
            }
        }
    }

    private static int background(Maps.MapType type) {
        switch (type) {
            case SATELLITE:
            case HYBRID:
                return Color.rgb(58, 74, 52);
            case TERRAIN:
                return Color.rgb(222, 227, 205);
            case NONE:
                return Color.WHITE;
            default:
                return Color.rgb(236, 232, 222);
        }
    }

    private double metresPerPixel(LatLng at) {
        double worldPx = 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.getCameraPosition().zoom);
        return Math.cos(Math.toRadians(at.latitude)) * 2 * Math.PI * EARTH_RADIUS_M / worldPx;
    }

    private static Path path(CommonProjection projection, List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
        }
        return path;
    }

    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    // ---- touches ---------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) return false;
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    map.scrollBy(downX - event.getX(), downY - event.getY());
                    downX = event.getX();
                    downY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraIdle();
                } else if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                    map.longTap(event.getX(), event.getY());
                } else {
                    map.tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
