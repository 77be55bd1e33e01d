// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): a circle on the map.
package info.obvobex.mapskit.model;

import com.google.android.gms.maps.model.CircleOptions;

import info.obvobex.mapskit.factory.Maps;

public class CommonCircle extends CommonShape {
    public final CircleOptions options;

    public CommonCircle(Maps map, CircleOptions options) {
        super(map);
        this.options = options;
    }
}
