// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): a polyline on the map.
package info.obvobex.mapskit.model;

import info.obvobex.mapskit.factory.Maps;

public class CommonPolyline extends CommonShape {
    public final CommonPolylineOptions options;

    public CommonPolyline(Maps map, CommonPolylineOptions options) {
        super(map);
        this.options = options;
    }
}
