// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): what circles, polygons and
// polylines share: a shape kept as data by factory.Maps until removed.
package info.obvobex.mapskit.model;

import info.obvobex.mapskit.factory.Maps;

public abstract class CommonShape {
    private final Maps map;

    protected CommonShape(Maps map) { this.map = map; }

    public void remove() { map.remove(this); }
}
