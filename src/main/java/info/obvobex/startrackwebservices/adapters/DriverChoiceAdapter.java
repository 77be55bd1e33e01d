/*
 * Adapter that shows AssetDriver rows, each with the driver's name and either the vehicle's
 * description in gray or an "available" label in green. getView reuses recycled views. The count,
 * item and id methods handle a null array and out-of-range positions the same way as the asset
 * chooser does.
 */
package info.obvobex.startrackwebservices.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.AssetDriver;

public class DriverChoiceAdapter extends BaseAdapter {

    /** The activity context. */
    private final Context context;

    /** The data. */
    private final AssetDriver[] data;

    /**
     * Instantiates a new driver choice adapter.
     *
     * @param context
     *            the context
     * @param data
     *            the data
     */
    public DriverChoiceAdapter(Context context, AssetDriver[] data) {
        // getView casts this context to Activity to reach its layout inflater, so an Activity must
        // be passed.
        this.context = context;
        this.data = data;

    }

    /**
     * {@inheritDoc}
     * @see Adapter#getView(int, View,
     *      ViewGroup)
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View view, final ViewGroup parent) {


        // Inflates only when there is no recycled view; attachToRoot false leaves attaching to the
        // list.
        if (view == null) {
            view =
                    ((Activity)context).getLayoutInflater().inflate(R.layout.driver_single_choice, parent,
                            false);
        }


        final AssetDriver driver = data[position];

        final TextView driverName = view.findViewById(info.obvobex.aui.lt.R.id.txtDriverName);
        final TextView driverVehicle = view.findViewById(R.id.txtAvailableOrAsset);

        driverName.setText(driver.getName());
        // A null vehicle description means the driver has no vehicle. Both text and color are set
        // in each branch, so recycled rows keep neither.
        if (driver.getVehicleDescription() != null) {
            driverVehicle.setText(driver.getVehicleDescription());
            driverVehicle.setTextColor(context.getResources().getColor(R.color.stsa_gray));
        }else{
            driverVehicle.setText(context.getResources().getString(R.string.available));
            driverVehicle.setTextColor(context.getResources().getColor(R.color.stsa_green_highlight));
        }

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
        return (data != null && position >= 0 && position < data.length ? data[position] : null);
    }

    /**
     * {@inheritDoc}
     * @see Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position itself; a null array or an out-of-range position gives -1.
        return (data != null && position >= 0 && position < data.length ? position : -1);
    }

}
