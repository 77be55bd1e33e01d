/*
 * Shows the trips of one vehicle or one driver as a scrolling list with a month label and a day
 * calendar. onCreate reads the asset, driver, title and entity kind from the launching intent. It
 * then starts a GetTripsListAndAddListAdapterTask and keeps it in cancelableTasks so onDestroy can
 * cancel it. The task asks the app's API for up to TRIPS_TO_DOWNLOAD trips by asset or by driver,
 * fills the list and builds the calendar from the oldest and newest trip times. Tapping a row
 * opens TripProfileActivity with the same extras plus the trip and its position, and the static
 * helpers inflate and fill one trip row.
 */
package info.obvobex.startrackwebservices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import info.obvobex.startrackwebservices.adapters.TripsListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.app.StartrackApp.TripEntities;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.widgets.CalendarDaysCustomAdapter;
import info.obvobex.startrackwebservices.widgets.CalendarScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class TripListActivity extends AppCompatActivity implements  AdapterView.OnItemClickListener {

    private ListView listView;

    private StartrackApp app;

    private AssetModel asset;
    private AssetDriver driver;
    private String vehicleName;
    /**
     * Chooses between the asset and driver branches in onCreate and doInBackground, and is passed
     * on unchanged to TripProfileActivity.
     */
    private TripEntities entity;

    /**
     * Passed to the API as the number of trips to fetch, for both the asset and the driver query.
     */
    public static final int TRIPS_TO_DOWNLOAD = 50;

    /**
     * Holds the tasks started here; onDestroy removes and cancels each one, so AsyncTask runs
     * onCancelled instead of onPostExecute on a destroyed activity.
     */
    private final LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (StartrackApp) getApplicationContext();

        setContentView(R.layout.trips_list_layout);

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            asset = extras.getParcelable("asset");
            driver = extras.getParcelable("driver");
            // The empty-string default keeps the subtitle non-null when the title extra is absent.
            vehicleName = extras.getString("title", "");
            entity = (TripEntities) extras.getSerializable("entity");
        }

        final Toolbar toolbar = findViewById(info.obvobex.aui.lt.R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.trips_upper);
            ab.setSubtitle(vehicleName);
        }

        final TextView date = findViewById(R.id.txtSelectedDate);
        // The id sent to the API comes from the asset for ASSET_ENTITY and from the driver
        // otherwise, so the matching parcelable must be among the extras.
        final long entityId = entity == TripEntities.ASSET_ENTITY ? asset.getId() : driver.getId();
        // Position 0 means no row is preselected; the returned task is kept so it can be cancelled
        // in onDestroy.
        cancelableTasks.add(new GetTripsListAndAddListAdapterTask(0, date).execute(entityId));

    }



    class GetTripsListAndAddListAdapterTask extends AsyncTask<Long, Integer, ArrayList<TripInformation>> {

        /**
         * Row to scroll to after loading; 0 leaves the list at the top, and a value at or past the
         * end is clamped to the last row in onPostExecute.
         */
        int position;
        TextView date;

        public GetTripsListAndAddListAdapterTask(int position, TextView date) {
            super();
            this.position = position;
            this.date = date;

        }

        @Override
        protected void onPreExecute(){
            // The spinner is shown and the list hidden until results arrive; INVISIBLE keeps the
            // list's layout space.
            findViewById(R.id.loadingTripList).setVisibility(View.VISIBLE);
            findViewById(R.id.lstTrips).setVisibility(View.INVISIBLE);
        }

        @Override
        protected ArrayList<TripInformation> doInBackground(Long... ids) {
            if(entity == TripEntities.ASSET_ENTITY)
                return app.getApi().getTripsList(ids[0], TRIPS_TO_DOWNLOAD);
            if(entity == TripEntities.DRIVER_ENTITY)
                return app.getApi().getTripsByDriver(ids[0], TRIPS_TO_DOWNLOAD);
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(ArrayList<TripInformation> tripsList) {
            // On null nothing below runs, so the loading view stays visible and the list stays
            // hidden.
            if(tripsList != null) {

                listView = findViewById(R.id.lstTrips);
                findViewById(R.id.loadingTripList).setVisibility(View.GONE);

                final TripsListAdapter tripsAdapter = new TripsListAdapter(TripListActivity.this, tripsList);
                listView.setAdapter(tripsAdapter);
                listView.setDividerHeight(0);
                listView.setDivider(null);
                findViewById(R.id.lstTrips).setVisibility(View.VISIBLE);
                // No trips (or a failed request): the empty list, without month label or calendar.
                if (tripsList.isEmpty()) return;
                // Trip times are in seconds and multiplied by 1000 for milliseconds, e.g.
                // 1700000000 becomes 1700000000000. The list is read with newest first.
                date.setText(DateTool.prettyMonthYear(tripsList.get(0).getEndPointDate() * 1000, app));

                findViewById(R.id.tripCalendar).setVisibility(View.VISIBLE);
                findViewById(info.obvobex.aui.lt.R.id.shadow).setVisibility(View.VISIBLE);
                // Row clicks are only wired for a non-empty list.
                listView.setOnItemClickListener(TripListActivity.this);

                // Example: position 60 with 50 trips is clamped to 49, and the month label then
                // follows trip 49's end date instead of the newest trip's.
                if (this.position > 0) {

                    // Keep the position inside the list and scroll to it
                    if(this.position >= tripsList.size())
                        this.position =  tripsList.size() - 1;

                    listView.setSelection(this.position);
                    date.setText(DateTool.prettyMonthYear(tripsList.get(this.position).getEndPointDate() * 1000,  app));
                    ((TripsListAdapter) listView.getAdapter()).notifyDataSetChanged();
                }

                // The calendar spans from the start of the last (oldest) trip to the end of the
                // first (newest), both converted from seconds to milliseconds.
                final Date oldestTripDate = new Date(tripsList.get(tripsList.size() - 1).getStartPointDate() * 1000);
                final Date newestTripDate = new Date(tripsList.get(0).getEndPointDate() * 1000);

                final LinearLayout calendarList = findViewById(R.id.calendarList);
                final CalendarScrollView calendarScroll = findViewById(R.id.calendarScroll);

                 // The instance is not stored here; it receives the scroll view, the list, the
                 // trips and the label it works on.
                 new CalendarDaysCustomAdapter(oldestTripDate, newestTripDate, calendarScroll, calendarList, app, this.position, listView, tripsList, date);

            }
        }
    }

    /**
     * Inflates a new trip row with no parent and fills it through fillTripItemView.
     */
    public static View inflateTripItemView(final Context context, final TripInformation tripInformation){
        final View convertView = View.inflate(context, R.layout.trip_layout, null);
        TripListActivity.fillTripItemView(context, convertView, tripInformation);
        return convertView;
    }

    /**
     * Every text field and the icon are set on each call, so an existing or recycled row keeps
     * nothing from an earlier trip.
     */
    public static void fillTripItemView(
            final Context context, final View convertView, final TripInformation tripInformation) {

        final StartrackApp app = (StartrackApp) context.getApplicationContext();

        final TextView from = convertView.findViewById(R.id.txtTripFrom);
        final TextView to = convertView.findViewById(R.id.txtTripTo);
        final TextView date = convertView.findViewById(R.id.txtTripDate);
        final TextView hour = convertView.findViewById(R.id.txtTripHour);
        final TextView km = convertView.findViewById(R.id.txtTripDistance);
        final TextView duration = convertView.findViewById(R.id.txtTripDuration);
        final TextView gas = convertView.findViewById(R.id.txtTripGas);

        from.setText(tripInformation.getStartPoint());
        to.setText(tripInformation.getEndPoint());
        final Locale locale = Locale.getDefault();
        // The trip start (seconds × 1000) is compared with the current time to build the day
        // label, which is upper-cased in the default locale.
        date.setText(DateTool.prettyDay(new Date(), new Date(tripInformation.getStartPointDate() * 1000), context).toUpperCase(locale));
        // Unlike the line above, this receives the raw seconds value, not milliseconds.
        hour.setText(DateTool.prettyTimeOfDay(tripInformation.getStartPointDate()));
        km.setText(tripInformation.getDistance() + " km");
        duration.setText(DateTool.prettyShortDuration(tripInformation.getDuration(),context));

        // A negative consumption shows "N/A". Zero or more shows the number and a space, followed
        // by the user's fuel unit when one is set.
        if(tripInformation.getFuelConsumption() >= 0){
            String s = tripInformation.getFuelConsumption() + " ";
            if (app.getPreferences().getFuelUnits() != null) s += app.getPreferences().getFuelUnits();
            gas.setText(s);
        }else{
            gas.setText("N/A");
        }

        final AppCompatImageView trackingType = convertView.findViewById(R.id.imgTrackingType);

        // The GPS icon is set first so a reused row never keeps the antenna icon; trip type 1
        // switches to the antenna.
        trackingType.setImageResource(R.drawable.ic_gps_fixed_black_24dp);
        if(tripInformation.getTripType() == 1)
            trackingType.setImageResource(R.drawable.ic_settings_input_antenna_black_24dp);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        // Each stored task is removed and cancelled with interruption before the superclass
        // teardown.
        while(!cancelableTasks.isEmpty())
            cancelableTasks.remove().cancel(true);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("TRIPS", "item clicked: " + position);
        // The trip is read from the list's adapter at the clicked position; the extras below
        // mirror those this activity received.
        TripInformation tripInformation = (TripInformation) listView.getAdapter().getItem(position);
        Intent intent = new Intent(TripListActivity.this, TripProfileActivity.class);
        intent.putExtra("asset", asset);
        intent.putExtra("driver", driver);
        intent.putExtra("title", vehicleName);
        intent.putExtra("entity", entity);
        intent.putExtra("trip", tripInformation);
        intent.putExtra("position", position);
        startActivity(intent);
    }
}
