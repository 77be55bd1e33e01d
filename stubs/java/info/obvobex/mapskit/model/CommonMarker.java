// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): a marker on the map, kept as
// data by factory.Maps and drawn by ui.HuaweiGoogleMapView.
package info.obvobex.mapskit.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import info.obvobex.mapskit.factory.Maps;

public class CommonMarker {
    private final Maps map;
    private final CommonMarkerOptions options;
    private boolean visible;

    public CommonMarker(Maps map, CommonMarkerOptions options) {
        this.map = map;
        this.options = options;
        visible = options.getVisible();
    }

    public LatLng getPosition() { return options.getPosition(); }

    public String getTitle() { return options.getTitle(); }

    /** The id the options were given. */
    public String getSnippet() { return options.getId(); }

    public Bitmap getIcon() { return options.getIcon(); }

    public CommonMarkerOptions getOptions() { return options; }

    public boolean isVisible() { return visible; }

    /** Shows or hides the marker (the kit's own spelling). */
    public void setVisibilty(boolean visible) {
        this.visible = visible;
        if (!visible) map.hideInfoWindow(this);
        map.changed();
    }

    public void showInfoWindow() { map.showInfoWindow(this); }

    public void remove() { map.remove(this); }
}
