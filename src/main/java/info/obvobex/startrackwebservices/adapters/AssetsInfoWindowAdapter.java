/*
 * Builds the contents of map marker info windows, choosing what to show from the prefix of the
 * marker's snippet. A snippet is read as a prefix, then "-", then a numeric id. "v" looks up a
 * vehicle in the app's current vehicles data and shows its date and place. "rp" looks up a
 * reference point in the map given to setReferencePoints and shows its contact, and "tp" looks up
 * a point of the app's current trip and shows its alert or reason label. Any other snippet shows
 * only the title, and getInfoWindow returns null, so all content comes from getInfoContents.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.TextView;

import info.obvobex.mapskit.factory.Maps;
import info.obvobex.mapskit.model.CommonMarker;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.DateTool;

public class AssetsInfoWindowAdapter implements Maps.InfoWindowAdapter {

    private final Context context;
    private final StartrackApp app;

    /**
     * Null until setReferencePoints is called; until then "rp" markers show no contact.
     */
    private LongSparseArray<ReferencePoint> referencePoints;

    public AssetsInfoWindowAdapter(final Context context) {
        this.context = context;
        app = (StartrackApp) context.getApplicationContext();
    }

    public void setReferencePoints(final LongSparseArray<ReferencePoint> referencePoints) {
        this.referencePoints = referencePoints;
    }

    @Override
    public View getInfoWindow(final CommonMarker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final CommonMarker marker) {
        // A new view is inflated on every call, so no state carries over between markers.
        final View view = View.inflate(context, R.layout.asset_infowindow_layout, null);

        final TextView title = view.findViewById(R.id.title);
        title.setText(marker.getTitle());

        final TextView date = view.findViewById(info.obvobex.aui.lt.R.id.date);
        final TextView place = view.findViewById(info.obvobex.aui.lt.R.id.place);

        // The snippet must be non-null. The "v" test runs first, so any snippet starting with "v"
        // takes this branch.
        if (marker.getSnippet().startsWith("v")) {
            date.setVisibility(View.VISIBLE);
            place.setVisibility(View.VISIBLE);
            final String snippet = marker.getSnippet();
            // The id is the text after the first "-", e.g. "v-42" gives 42. Without a "-", indexOf
            // gives -1 and the whole snippet is parsed, so "v42" throws NumberFormatException.
            final long id = Long.parseLong(snippet.substring(snippet.indexOf("-") + 1));
            // The vehicle with this id must be in the current vehicles data, since its date and
            // place are read straight away.
            AssetModel asset = app.getCurrentVehiclesData().get(id);
            date.setText(DateTool.prettyDateTime(asset.getDate(), context));
            place.setText(asset.getPlaceName());
        } else if (marker.getSnippet().startsWith("rp")) {
            // Both lines are hidden first; the date line is shown again to carry the contact only
            // when the point has one.
            date.setVisibility(View.GONE);
            place.setVisibility(View.GONE);
            final String snippet = marker.getSnippet();
            final long id = Long.parseLong(snippet.substring(snippet.indexOf("-") + 1));
            if (referencePoints != null) {
                final ReferencePoint refPoint = referencePoints.get(id);
                if (refPoint != null && refPoint.getContact() != null) {
                    date.setVisibility(View.VISIBLE);
                    date.setText(refPoint.getContact());
                }
            }
        } else if (marker.getSnippet().startsWith("tp")) {
            final String snippet = marker.getSnippet();
            final long id = Long.parseLong(snippet.substring(snippet.indexOf("-") + 1));
            // With no current trip, or an id not in the trip's point map, the view keeps the
            // marker title and its inflated visibility.
            if (app.getCurrentTrip() != null) {
                final TripPoint tripPoint = app.getCurrentTrip().getTrip().getTripPointsHashMap().get(id);
                if (tripPoint != null) {
                    // An alert replaces the title: the alert text goes in the date line and the
                    // title is hidden. Otherwise the title shows the point's reason label instead
                    // of the marker title.
                    if (tripPoint.getAlertMessage() != null) {
                        date.setText(tripPoint.getAlertMessage());
                        title.setVisibility(View.GONE);
                        date.setVisibility(View.VISIBLE);
                        place.setVisibility(View.GONE);
                    } else {
                        title.setText(tripPoint.getPrettyReasonLabel());
                        title.setVisibility(View.VISIBLE);
                        date.setVisibility(View.GONE);
                        place.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            date.setVisibility(View.GONE);
            place.setVisibility(View.GONE);
        }

        return view;

    }
}
