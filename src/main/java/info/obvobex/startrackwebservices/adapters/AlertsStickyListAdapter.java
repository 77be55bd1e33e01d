/*
 * Backs a sticky-header list of alerts. setAlertsList sorts a copy of the alerts newest first into
 * allAlerts and derives the shown list from it using the current search text. The Filter runs the
 * same matching on allAlerts and publishes both the text and the result, so later list
 * replacements stay filtered. Headers group the shown rows by local calendar day and count each
 * day's rows. The selection is a separate list of alert ids, so it survives filtering and
 * replacement.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.util.DateTool;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The alerts list screen's rows: newest first, under one header per day. A search text keeps the
 * alerts whose message or asset name holds it; the selection (alert ids) is what the screen
 * deletes.
 */
public class AlertsStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {
	private final Context context;
	private final StartrackApp app;
	private final AssetModel asset;
	/**
	 * Holds every alert given, sorted. alerts is this same list when the search text is empty, and
	 * a filtered copy otherwise.
	 */
	private List<Alert> allAlerts;
	private List<Alert> alerts;
	private final LinkedList<Long> selectedAlerts = new LinkedList<>();
	private View.OnClickListener viewOnClickListener;
	/**
	 * The last published search text; setAlertsList applies it again to new data.
	 */
	private CharSequence query = "";
	private Filter filter;

	/** asset: the one asset the list is about, or null; its name is then left out of the rows. */
	public AlertsStickyListAdapter(Context context, ArrayList<Alert> alerts, AssetModel asset) {
		this.context = context;
		this.app = (StartrackApp) context.getApplicationContext();
		this.asset = asset;
		setAlertsList(alerts);
	}

	/** The listener of each row's selection mark (R.id.alertSelected). */
	public void setViewOnClickListener(View.OnClickListener listener) {
		viewOnClickListener = listener;
	}

	/** Replaces the alerts, keeping the search text; the caller redraws. */
	public void setAlertsList(List<Alert> alerts) {
		// Sorting a copy leaves the caller's list in its own order.
		List<Alert> sorted = new ArrayList<>(alerts);
		// Sorts by timestamp in descending order, which keeps each day's rows together, as the
		// per-day header ids require.
		Collections.sort(sorted, (a, b) -> Long.compare(b.timestampInMillis(), a.timestampInMillis()));
		allAlerts = sorted;
		this.alerts = matching(sorted, query);
	}

	/** Replaces the alerts, keeping the search text, and redraws. */
	public void updateAlerts(List<Alert> alerts) {
		setAlertsList(alerts);
		notifyDataSetChanged();
	}

	/** The alerts shown now. */
	public List<Alert> getAlerts() {
		return alerts;
	}

	public LinkedList<Long> getSelectedAlerts() {
		return selectedAlerts;
	}

	public void addSelectedAlert(Alert alert) {
		// The contains check keeps each id at most once. It walks the linked list, so it takes
		// time linear in the size of the selection.
		if (!selectedAlerts.contains(alert.getId()))
			selectedAlerts.add(alert.getId());
	}

	public void removeFromSelectedAlerts(Alert alert) {
		// The boxed id goes to remove(Object), so it removes by value and not by index.
		selectedAlerts.remove(alert.getId());
	}

	public void clearSelectedAlerts() {
		selectedAlerts.clear();
	}

	/** Selects every alert shown. */
	public void setAllSelected() {
		// Adds only the alerts shown now, which is the filtered set; ids that are already selected
		// stay.
		for (Alert alert : alerts)
			addSelectedAlert(alert);
		notifyDataSetChanged();
	}

	public void setAllUnselected() {
		selectedAlerts.clear();
		notifyDataSetChanged();
	}

	private String assetName(Alert alert) {
		// Looks up the asset by the alert's vehicle id in the app's current vehicles data. An
		// unknown asset, or one without a description, gives an empty name, which never matches a
		// non-empty search.
		AssetModel a = app.getCurrentVehiclesData().get(alert.vehicleId());
		return a != null && a.getDescription() != null ? a.getDescription() : "";
	}

	private static String plain(String html) {
		// Strips the message's HTML, so searching and the row text both work on the text the user
		// reads.
		return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT).toString();
	}

	private List<Alert> matching(List<Alert> list, CharSequence text) {
		// The search text is trimmed and lower-cased in the default locale. Null or blank text
		// returns the given list itself, unfiltered.
		String q = text == null ? "" : text.toString().trim().toLowerCase(Locale.getDefault());
		if (q.isEmpty())
			return list;
		List<Alert> found = new ArrayList<>();
		for (Alert alert : list) {
			// For example, the search "door" keeps an alert whose message is "<b>Door</b> open",
			// because the tags are stripped before comparing.
			if (plain(alert.getMessage()).toLowerCase(Locale.getDefault()).contains(q)
					|| assetName(alert).toLowerCase(Locale.getDefault()).contains(q))
				found.add(alert);
		}
		return found;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// Filters from allAlerts rather than the shown list, so a broader search
					// brings hidden alerts back.
					List<Alert> found = matching(allAlerts, constraint);
					results.values = found;
					results.count = found.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Storing the text lets setAlertsList keep the same filter on new data.
					query = constraint == null ? "" : constraint;
					alerts = (List<Alert>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	@Override
	public int getCount() {
		return alerts.size();
	}

	@Override
	public Alert getItem(int position) {
		return alerts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return alerts.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled completely, including the mark's visibility, so nothing from
		// the alert it showed before remains.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.alert_list_item, parent, false);
		Alert alert = getItem(position);
		((TextView) row.findViewById(R.id.txtAlertHour)).setText(DateTool.prettyTimeOfDay(alert.getEpoch()));
		((TextView) row.findViewById(R.id.txtAlertMessage)).setText(plain(alert.getMessage()));
		TextView assetView = row.findViewById(R.id.txtAssetName);
		assetView.setText(assetName(alert));
		// When an asset was given, every row is about that asset, so its name is hidden.
		assetView.setVisibility(asset == null ? View.VISIBLE : View.GONE);
		View mark = row.findViewById(R.id.alertSelected);
		mark.setVisibility(selectedAlerts.contains(alert.getId()) ? View.VISIBLE : View.GONE);
		// Every mark gets the same listener, so the click handler receives only the clicked view.
		mark.setOnClickListener(viewOnClickListener);
		return row;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View header = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.alert_header_v3_faded, parent, false);
		// The count scans every shown alert, so each header bind takes time linear in the length
		// of the list.
		long day = getHeaderId(position);
		int count = 0;
		for (int i = 0; i < alerts.size(); i++)
			if (getHeaderId(i) == day) count++;
		((TextView) header.findViewById(R.id.txtSectionTitle))
				.setText(DateTool.dayFromNowString(getItem(position).timestampInMillis(), context));
		((TextView) header.findViewById(R.id.txtCounter)).setText(String.valueOf(count));
		return header;
	}

	/** The alert's local day, as year * 1000 + day of the year. */
	@Override
	public long getHeaderId(int position) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getItem(position).timestampInMillis());
		// Day 45 of year Y gives Y * 1000 + 45. A day of the year is at most 366, so two different
		// days never share an id.
		return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
	}
}
