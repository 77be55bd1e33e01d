// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): the options of a polyline.
package info.obvobex.mapskit.model;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class CommonPolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    public float width = 10f;
    public int color = Color.BLACK;

    public CommonPolylineOptions add(List<LatLng> points) {
        this.points.addAll(points);
        return this;
    }

    public CommonPolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public CommonPolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
