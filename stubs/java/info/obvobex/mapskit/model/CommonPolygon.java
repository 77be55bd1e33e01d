// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): a polygon on the map.
package info.obvobex.mapskit.model;

import com.google.android.gms.maps.model.PolygonOptions;

import info.obvobex.mapskit.factory.Maps;

public class CommonPolygon extends CommonShape {
    public final PolygonOptions options;

    public CommonPolygon(Maps map, PolygonOptions options) {
        super(map);
        this.options = options;
    }
}
