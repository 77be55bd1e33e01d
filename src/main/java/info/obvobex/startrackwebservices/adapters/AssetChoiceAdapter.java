/*
 * Adapter that shows AssetModel rows, each with the asset description, its driver's name or an
 * "available" label, and a state icon. getView reuses a recycled view when one is given and looks
 * up driver names in the app preferences' drivers map. It picks text and color by whether a driver
 * is set. getCount, getItem and getItemId handle a null array and out-of-range positions.
 */
package info.obvobex.startrackwebservices.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.Map;

public class AssetChoiceAdapter extends BaseAdapter {

    /** The activity context. */
    private final Context context;


    /**
     * Application object whose preferences supply the map from driver id to name.
     */
    private final StartrackApp app;

    /** The data. */
    private final AssetModel[] data;

    /**
     * Instantiates a new asset choice adapter.
     *
     * @param context
     *            the context
     * @param data
     *            the data
     */
    public AssetChoiceAdapter(Context context, AssetModel[] data) {
        this.context = context;
        this.data = data;
        // The context's application must be a StartrackApp, and getView also casts the context to
        // Activity.
        app = (StartrackApp) context.getApplicationContext();

    }

    /**
     * {@inheritDoc}
     * @see Adapter#getView(int, View,
     *      ViewGroup)
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View view, final ViewGroup parent) {


        // Inflates only when no recycled view is given; attachToRoot false leaves attaching to the
        // list.
        if (view == null) {
            view =
                    ((Activity)context).getLayoutInflater().inflate(R.layout.asset_single_choice, parent,
                            false);
        }


        final AssetModel asset = data[position];

        final TextView assetName = view.findViewById(info.obvobex.aui.lt.R.id.txtAssetName);
        final TextView driverName = view.findViewById(R.id.txtDriver);

        assetName.setText(asset.getDescription());
        // Driver id -1 means no driver, shown as "available" in green. Any other id shows the name
        // from the map in gray, and an id missing from the map leaves the text empty.
        if (asset.getDriverID() != -1) {
            Map<Long, String> driversList = app.getPreferences().getDriversList();
            if (driversList != null) {
                driverName.setText(driversList.get(asset.getDriverID()));
            } else {
                // No drivers map yet: a recycled row must not keep its previous driver label.
                driverName.setText(null);
            }
            driverName.setTextColor(context.getResources().getColor(R.color.stsa_gray));
        }else{
            driverName.setText(context.getResources().getString(R.string.available));
            driverName.setTextColor(context.getResources().getColor(R.color.stsa_green_highlight));
        }


        final ImageView stateImage = view.findViewById(info.obvobex.aui.lt.R.id.stateImage);

        // The icon depends on the asset's type and its filter value.
        stateImage.setImageResource(asset.getDrawable(asset.getType(), asset.getFilter(asset)));

        // Rotation is set in both branches, so a recycled row never keeps an old angle;
        // non-horizontal assets are turned -90 degrees.
        if (asset.isHorizontal())
            stateImage.setRotation(0);
        else
            stateImage.setRotation(-90);

        return view;
    }

    /**
     * {@inheritDoc}
     * @see Adapter#getCount()
     */
    @Override
    public int getCount() {
        return data != null ? data.length : 0;
    }

    /**
     * {@inheritDoc}
     * @see Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // A null array or an out-of-range position gives null instead of throwing.
        return (data != null && position >= 0 && position < data.length ? data[position] : null);
    }

    /**
     * {@inheritDoc}
     * @see Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position itself, or -1 under the same conditions that make getItem return
        // null.
        return (data != null && position >= 0 && position < data.length ? position : -1);
    }

}
