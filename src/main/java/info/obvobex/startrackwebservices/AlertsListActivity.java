/*
 * Shows a sticky-header list of alerts, optionally narrowed to one asset or one rule, and lets the
 * user open an alert's profile or select several alerts and delete them on the server. The list
 * starts from an alert list passed in the launching intent, or else from the application's current
 * alert list. It is refreshed from that application list whenever a broadcast arrives while the
 * screen is resumed. Selection state lives in the adapter, while the activity keeps a counter that
 * drives the delete button's label. Deletion runs in DeleteAlertsTask, which sends only selected
 * ids still shown, stores the server's returned list in the application and reapplies the same
 * filter.
 */
package info.obvobex.startrackwebservices;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import info.obvobex.startrackwebservices.adapters.AlertsStickyListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.services.AlertsUpdateService;
import info.obvobex.startrackwebservices.services.MyServiceConnection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The activity is the listener for row taps, long presses and every button, including the per-row
 * selected marker, so onClick tells them apart by view id.
 */
public class AlertsListActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		View.OnClickListener {

	/**
	 * Extra key for a parcelable asset; when present, the list keeps only alerts whose vehicle id
	 * equals the asset's id, and the title names the asset.
	 */
	public static final String ARG_ASSET = "asset";
	/**
	 * Extra key for a rule id, read with a default of -1, so any negative value means no rule
	 * filter.
	 */
	public static final String ARG_RULE_ID = "rule_id";
	/**
	 * Extra key for a serializable alert list; when given, it is used as is instead of copying the
	 * application's list.
	 */
	public static final String ARG_ALERTS_LIST = "alerts_list";

	StickyListHeadersListView listView;
	private AlertsStickyListAdapter listAdapter;
	
	StartrackApp app;
	
	BroadcastReceiver alertsUpdateReceiver;
	
	/**
	 * Delete tasks are queued here so onDestroy can cancel them; finished tasks stay queued, and
	 * cancelling them has no effect.
	 */
	LinkedList<AsyncTask> cancelableTasks;
	
	private ArrayList<Alert> alerts;
	private AssetModel filteredByAsset;
	/**
	 * When true, the app is initialised on creation, broadcast refreshes are ignored, and the flag
	 * is passed on to the alert profile screen.
	 */
	private boolean from_notification;

	SearchManager searchManager;
	SearchView searchView;
	private int ruleFilter;
	private View deleteView;
	private Button deleteButton;
	private Button cancelButton;
	private Button selectAllButton;
	
	private boolean allSelected;
	
	/**
	 * Count shown on the delete button, kept by hand next to the adapter's selection and reset to
	 * 0 on cancel and when a delete starts.
	 */
	private int alertsToDeleteCounter = 0;
	/**
	 * Set by the first long press; while true, a plain tap adds the alert to the selection instead
	 * of opening its profile.
	 */
	private boolean inMultiSelectMode = false;

	/**
	 * Bound in onResume and unbound in onPause, so the binding only lasts while the screen is in
	 * front.
	 */
	private ServiceConnection alertsUpdateConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (StartrackApp) getApplicationContext();
		
		alertsUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts are ignored until the application holds an alert list.
				if(app.getCurrentAlertList() != null)
					updateAlertsList();
			}
		};
        
	    cancelableTasks = new LinkedList<>();
	    
	    alertsUpdateConnection = new MyServiceConnection();
	    
		setContentView(R.layout.alerts_list_activity);
		
		// The result stays RESULT_CANCELED unless a delete returns an updated list, so the caller
		// can tell whether alerts changed.
		setResult(RESULT_CANCELED);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			alerts = (ArrayList<Alert>) extras.getSerializable(ARG_ALERTS_LIST);
			filteredByAsset = extras.getParcelable(ARG_ASSET);
			ruleFilter = extras.getInt(ARG_RULE_ID, -1);
			from_notification = extras.getBoolean("from_notification", false);
			// A launch from a notification may find the app uninitialised, so initApp runs before
			// the credentials check reads the repository.
			if(from_notification){
				app.initApp();
			}
			// finish() does not return, so the rest of onCreate still runs and builds the views.
			if(!app.getCredentialsRepo().validCredentials())
				finish();
		}
		// Without a passed list, the application's list is copied so the adapter holds its own
		// ArrayList. Only the asset filter is applied here; for example, asset id 7 keeps only
		// alerts with vehicleId 7. The rule id affects only the title and later refreshes.
		if(alerts == null) {
			List<Alert> applicationAlertList = app.getCurrentAlertList();

			if(filteredByAsset != null){
				LinkedList<Alert> filteredAlerts = new LinkedList<>();

				if(applicationAlertList != null) {
					for (Alert a : applicationAlertList) {
						if (a.vehicleId() == filteredByAsset.getId()) {
							filteredAlerts.add(a);
						}
					}
				}

				this.alerts = new ArrayList<Alert>(filteredAlerts.size());
				this.alerts.addAll(filteredAlerts);
			}

			else{

				if(applicationAlertList != null) {
					this.alerts = new ArrayList<Alert>(applicationAlertList.size());
					this.alerts.addAll(applicationAlertList);
				}

				else{
					// With no application list, an empty list keeps the adapter from receiving
					// null.
					this.alerts = new ArrayList<>();
				}
			}

		}
		
		// TOOLBAR
		Toolbar toolbar = findViewById(info.obvobex.aui.lt.R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// Title precedence is the asset's description first, then the rule name. A rule id
			// missing from the map gives the system alerts title, and a null map leaves the
			// default title.
			if(filteredByAsset != null){
				actionBar.setTitle(getString(R.string.alerts) + ": " + filteredByAsset.getDescription());
			}
			else if(ruleFilter >= 0){
				Map<Long, String> rulesList = app.getPreferences().getRules();
				if(rulesList != null) {
					// The cast to long makes the key box to Long and match the map's Long keys;
					// passing the int would box to Integer and never match.
					String ruleName = rulesList.get((long) ruleFilter);
					if (ruleName == null)
						actionBar.setTitle(getString(R.string.alerts) + ": " + getString(R.string.system_alerts));
					else
						actionBar.setTitle(getString(R.string.alerts) + ": " + ruleName);
				}
			}
			actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
		}

		listView = findViewById(info.obvobex.aui.lt.R.id.recyclerView);

		// The activity is also the click listener for views inside rows, which is how taps on a
		// row's selected marker reach onClick.
		listAdapter = new AlertsStickyListAdapter(this, this.alerts, filteredByAsset);
		listAdapter.setViewOnClickListener(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		deleteView = findViewById(info.obvobex.aui.lt.R.id.deleteAlertLayout);
		deleteButton = findViewById(info.obvobex.aui.lt.R.id.btnDeleteAlerts);
		cancelButton = findViewById(info.obvobex.aui.lt.R.id.btnCancel);
		selectAllButton = findViewById(info.obvobex.aui.lt.R.id.btnSelectAllAlerts);

		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		
		allSelected = false;

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alerts_menu, menu);
		
		searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
		// The search action view is kept in a field because onPrepareOptionsMenu and HideKeyboard
		// both use it later.
		searchView = (SearchView) menu.findItem(R.id.alertsMenuSearch).getActionView();		
		searchView.setIconifiedByDefault(true);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs after onCreateOptionsMenu, so searchView is already set; the
		// listener is replaced each time the menu is prepared.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {				
			@Override
			public boolean onQueryTextSubmit(String query) {
				HideKeyboard();
				// Returning false leaves the SearchView to do its default submit handling after
				// the keyboard is hidden.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each text change filters through the adapter's Filter, including an empty string
				// when the query is cleared.
				listAdapter.getFilter().filter(newText);
				return false;
			}
		});
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves as Back, so the user returns to whichever screen opened this one.
				onBackPressed();
				return true;				
			default:
				return super.onOptionsItemSelected(item);
			}
		}

	private void HideKeyboard() {
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter alertUpdateFilter = new IntentFilter(getString(R.string.REQUEST_ALERTS_UPDATE));
		// The receiver is registered here and unregistered in onPause, so refreshes only happen
		// while the screen is resumed. RECEIVER_NOT_EXPORTED limits it to broadcasts from this
		// app.
		ContextCompat.registerReceiver(this, alertsUpdateReceiver, alertUpdateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		Intent alertsServiceIntent = new Intent(this, AlertsUpdateService.class);
		// BIND_AUTO_CREATE creates the update service if it is not already running, for as long as
		// the binding lasts.
		bindService(alertsServiceIntent, alertsUpdateConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(alertsUpdateReceiver);
		
		unbindService(alertsUpdateConnection);
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so a pending
		// delete does not update a destroyed screen.
		while(!cancelableTasks.isEmpty()){
			cancelableTasks.remove().cancel(true);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Re-reads the application list and gives the adapter a filtered copy through updateAlerts,
	 * using the same precedence as the title: asset, then rule, then everything. Nothing changes
	 * when the screen came from a notification or the list is null.
	 */
	public void updateAlertsList(){
		List<Alert> updatedAlertsList = app.getCurrentAlertList();

		if(!from_notification && updatedAlertsList != null){
			if(filteredByAsset != null){
				LinkedList<Alert> filteredAlerts = new LinkedList<>();
				for (Alert a: updatedAlertsList) {
					if(a.vehicleId() == this.filteredByAsset.getId()){
						filteredAlerts.add(a);
					}
				}

				List<Alert> updatedList = new ArrayList<Alert>(filteredAlerts);

				listAdapter.updateAlerts(updatedList);
			}

			else if (ruleFilter >= 0) {
				LinkedList<Alert> filteredAlerts = new LinkedList<>();
				for (Alert a: updatedAlertsList) {
					// For example, ruleFilter 3 keeps only alerts whose getRuleId() is 3.
					if(a.getRuleId() == this.ruleFilter){
						filteredAlerts.add(a);
					}
				}

				List<Alert> updatedList = new ArrayList<Alert>(filteredAlerts.size());
				updatedList.addAll(filteredAlerts);

				listAdapter.updateAlerts(updatedList);
			}
			else {
				// Only the unfiltered branch also replaces this.alerts; the filtered branches
				// update the adapter alone.
				this.alerts = new ArrayList<Alert>(updatedAlertsList);
				listAdapter.updateAlerts(updatedAlertsList);
			}
		}
		
	}

	///////////////////////////
	//									//
	// ITEM SELECTED HANDLERS //
	//									//
	///////////////////////////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// The item comes from the adapter, so while a search filter is active the position maps to
		// the filtered rows.
		Alert selectedAlert = listAdapter.getItem(position);
		
		if(inMultiSelectMode){
			view.findViewById(R.id.alertSelected).setVisibility(View.VISIBLE);
			listAdapter.addSelectedAlert(selectedAlert);
						
			// The counter is the selection's size, so a tap on an alert already selected leaves it.
			alertsToDeleteCounter = listAdapter.getSelectedAlerts().size();
			setDeleteText(alertsToDeleteCounter);
		}
		else{
			// Outside multi-select, the tapped alert opens in its profile screen together with the
			// notification flag.
			Intent alertProfile = new Intent(this, AlertProfileActivity.class);
			alertProfile.putExtra("from_notification", from_notification);
			alertProfile.putExtra("alert", selectedAlert);
			startActivity(alertProfile);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// A long press enters multi-select and toggles this row's marker with a fade. The
		// selection and the counter change only when the animation ends, so the label lags the
		// press by the animation's length.
		inMultiSelectMode = true;
		final Alert alert = listAdapter.getItem(position);
		Log.d("ALERTSACT", "position: " + position + " - message: " + alert.getMessage());
		final View localDeleteView = view.findViewById(R.id.alertSelected);
		
		
		// A GONE marker means the row is not selected yet, so it fades in and the alert is added.
		if(localDeleteView.getVisibility() == View.GONE){
			localDeleteView.setVisibility(View.VISIBLE);
			
			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					listAdapter.addSelectedAlert(alert);
					
					// The pre-increment passes the new count to the label.
					setDeleteText(++alertsToDeleteCounter);
				}
			});			
			localDeleteView.startAnimation(fadeIn);
		}
		else{
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The marker is hidden only after the fade-out ends, so the fade stays
					// visible.
					localDeleteView.setVisibility(View.GONE);
					listAdapter.removeFromSelectedAlerts(alert);
					setDeleteText(--alertsToDeleteCounter);
				}
			});
			localDeleteView.startAnimation(fadeOut);
		}		
		
		// Runs on every long press; deleteStarted only animates the delete bar when it is not
		// already visible.
		deleteStarted();

		return true;
	}
	
	/**
	 * Slides the delete bar in over 250 ms; setting it VISIBLE before the animation lets it be
	 * drawn while it moves.
	 */
	private void deleteStarted(){
		if(deleteView.getVisibility() != View.VISIBLE){
			
			deleteView.setVisibility(View.VISIBLE);
			Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			slideIn.setDuration(250);
			slideIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					deleteView.setVisibility(View.VISIBLE);					
				}
			});
			deleteView.startAnimation(slideIn);
		}
	}



	///////////////////////////
	//									//
	// BUTTONS HANDLERS 	//
	//									//
	///////////////////////////	

	@Override
	public void onClick(View v) {
		if(v.getId() == cancelButton.getId()){
			deleteView.setVisibility(View.GONE);
			Animation slideOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
			slideOut.setDuration(250);
			slideOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					deleteView.setVisibility(View.GONE);
				}
			});
			deleteView.startAnimation(slideOut);			
			
			// Clearing the selection and then notifying the adapter rebinds every row, so no
			// marker stays visible after cancel.
			listAdapter.clearSelectedAlerts();
			listAdapter.notifyDataSetChanged();		

			// Leaving multi-select makes the next plain tap open a profile again.
			inMultiSelectMode = false;
			
			alertsToDeleteCounter = 0;
			setDeleteText(alertsToDeleteCounter);
		}
		else if(v.getId() == deleteButton.getId()){
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(getString(R.string.sure_to_delete_title));
            alertBuilder.setMessage(getString(R.string.sure_to_delete));

            alertBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            
                            // Collects the ids currently in the adapter and checks that at least
                            // one selected id is among them. For example, selected {5} with shown
                            // {1, 2} only shows a toast, and no task starts.
                            LinkedList<Long> alertIds = new LinkedList<>();
                            for (Alert alert : listAdapter.getAlerts()) {
								alertIds.add(alert.getId());
							}
                            
                            boolean containsIds = false;
                            for (Long id : listAdapter.getSelectedAlerts()) {
								if(alertIds.contains(id)) {
									containsIds = true;
									break;
								}
							}
                            
                            if(containsIds) {
                            	deleteView.setVisibility(View.GONE);
                            	// The task is queued so onDestroy can cancel it; it receives the
                            	// adapter's selected ids.
                            	cancelableTasks.add(new DeleteAlertsTask(listAdapter.getSelectedAlerts()).execute());
                            	
                            	inMultiSelectMode = false;
                            	
                            	alertsToDeleteCounter = 0;
                            	setDeleteText(alertsToDeleteCounter);
							}
                            else
                            	Toast.makeText(AlertsListActivity.this, getString(R.string.no_alerts_to_delete), Toast.LENGTH_LONG).show();
                        }
                    });

            alertBuilder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertBuilder.create().show();
		}
		else if (v.getId() == selectAllButton.getId()) {
			// Select all toggles; the button text names the next action, and the counter follows
			// the adapter's selection size or drops to 0.
			if(allSelected){
				selectAllButton.setText(R.string.select_all);
				listAdapter.setAllUnselected();
				allSelected = false;
				
				alertsToDeleteCounter = 0;				
			}
			else{
				selectAllButton.setText(R.string.unselect_all);
				listAdapter.setAllSelected();
				allSelected = true;
				
				alertsToDeleteCounter = listAdapter.getSelectedAlerts().size();
			}
			
			setDeleteText(alertsToDeleteCounter);
		}
		else if(v.getId() == R.id.alertSelected){
			v.setVisibility(View.GONE);
			selectAllButton.setText(R.string.select_all);
			allSelected = false;			
			
			// Maps the tapped child view back to its adapter position so the right alert is
			// removed.
			int position = listView.getPositionForView(v);
			Log.d("ROOTVIEW", "ACTIVITY: Position in listview: " + position);
			Alert alert = listAdapter.getItem(position);
			listAdapter.removeFromSelectedAlerts(alert);
			
			setDeleteText(--alertsToDeleteCounter);
		}
	}
	
	/**
	 * Zero or a negative count shows the plain label; for example, 3 shows the label followed by "
	 * (3)", with digits formatted for the default locale.
	 */
	public void setDeleteText(int number){
		if(number <= 0)
			deleteButton.setText(getString(R.string.delete_all));
		else
			deleteButton.setText(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.delete_all), number));
	}
	
	/**
	 * Deletes the selected alerts on the server behind a blocking progress dialog, then shows the
	 * returned list through the screen's current filter.
	 */
	public class DeleteAlertsTask extends AsyncTask<Void, Void, List<Alert>>{
		private final LinkedList<Long> selectedAlerts;
		private ProgressDialog progressDialog;
		
		DeleteAlertsTask(LinkedList<Long> selectedAlerts){
			this.selectedAlerts = selectedAlerts;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled or dismissed by touch, so the list cannot be changed
			// while the request runs.
			progressDialog = ProgressDialog.show(AlertsListActivity.this, "", getString(R.string.deleting_alerts), true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected List<Alert> doInBackground(Void... arg0) {
			
			//---- FILTER THE ALERTS THAT ARE SHOWN, SO THAT THOSE THAT HAVE BEEN DELETED FROM THE LIST WON'T BE DELETED BY ACCIDENT
			LinkedList<Long> idsInList = new LinkedList<>();
			// Only ids still in the adapter are sent, so alerts no longer shown are not deleted.
			for (Alert alert : listAdapter.getAlerts()) {
				idsInList.add(alert.getId());
			}
			
			StringBuilder idsString = new StringBuilder();
			for (Long id : selectedAlerts) {
				if(idsInList.contains(id)){
					idsString.append(id);
					idsString.append(",");
					
					// remove(Object) drops the matched value, not an index, so a repeated id is
					// sent once. For example, selected [4, 4, 9] with shown [4, 9] builds "4,9,".
					idsInList.remove(id);
				}
			}
			
			// With nothing to send, no request is made and null leaves the screen unchanged.
			if(!idsString.toString().equals("")){
				// Drops the trailing comma, turning "4,9," into "4,9".
				return app.getApi().deleteAlerts(idsString.substring(0, idsString.length() - 1));
			}
			else
				return null;			
		}

		@Override
		protected void onPostExecute(List<Alert> updatedAlertsList) {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// A null result keeps the current list and selection and leaves the result as
			// RESULT_CANCELED.
			if(updatedAlertsList != null){
				setResult(RESULT_OK);

				// The returned list replaces the application's list, so later broadcast refreshes
				// start from it.
				app.setCurrentAlertList(updatedAlertsList);
				// Applies the same filter precedence as updateAlertsList, but through
				// setAlertsList.
				if(filteredByAsset != null){
					LinkedList<Alert> filteredAlerts = new LinkedList<>();
					for (Alert a: updatedAlertsList) {
						if(a.vehicleId() == filteredByAsset.getId()){
							filteredAlerts.add(a);
						}
					}

					List<Alert> updatedList = new ArrayList<Alert>(filteredAlerts);
					listAdapter.setAlertsList(updatedList);
				}
				else if (ruleFilter >= 0) {
					LinkedList<Alert> filteredAlerts = new LinkedList<>();
					for (Alert a: updatedAlertsList) {
						if(a.getRuleId() == ruleFilter){
							filteredAlerts.add(a);
						}
					}
					List<Alert> updatedList = new ArrayList<Alert>(filteredAlerts.size());
					updatedList.addAll(filteredAlerts);

					listAdapter.setAlertsList(updatedList);
				}
				else
					listAdapter.setAlertsList(updatedAlertsList);

				
				// Clears the selection and rebinds rows so no stale markers remain over the new
				// list.
				listAdapter.clearSelectedAlerts();
				listAdapter.notifyDataSetChanged();		
			}

			super.onPostExecute(updatedAlertsList);
		}		
	}
}
