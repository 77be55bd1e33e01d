package info.obvobex.startrackwebservices.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.work.Configuration;

import info.obvobex.apirepository.ApiJobsRepository;
import info.obvobex.formslib.repository.FormsModule;
import info.obvobex.formslib.repository.FormsRepository;
import info.obvobex.lib.auth.AuthApiClient;
import info.obvobex.lib.auth.StsaPrefs;
import info.obvobex.lib.jobs.repository.JobStatusesRepository;
import info.obvobex.lib.jobs.repository.JobTypesRepository;
import info.obvobex.lib.jobs.repository.JobsJsonSchemaRepository;
import info.obvobex.lib.jobs.repository.JobsModule;
import info.obvobex.lib.jobs.repository.JobsRepository;
import info.obvobex.lib.jobs.repository.ProductsRepository;
import info.obvobex.lib.jobs.repository.UsersRepository;
import info.obvobex.lib.pois.PoisModule;
import info.obvobex.lib.pois.api.ApiPoiRepository;
import info.obvobex.lib.pois.data.PoiGroupRepository;
import info.obvobex.lib.pois.data.PoiRepository;
import info.obvobex.startrackwebservices.http.Api;
import info.obvobex.startrackwebservices.http.CredentialsRepository;
import info.obvobex.startrackwebservices.http.models.ApiPreferences;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.GeofenceGroup;
import info.obvobex.startrackwebservices.models.Server;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.services.FSUpdateService;

/**
 * The application: the settings kept in SharedPreferences, the server session ({@link #getApi()}),
 * the signed-in user's preferences and the fleet and alert lists the screens share.
 */
public class StartrackApp extends Application
        implements JobsModule, PoisModule, FormsModule, AuthApiClient, Configuration.Provider {
    /**
     * Read from the stored version-check body by getAppUpdateType.
     */
    public enum AppUpdate { NONE, OPTIONAL, REQUIRED }

    /**
     * Which kind of entity a trip screen is opened for; sent as the "entity" extra.
     */
    public enum TripEntities { ASSET_ENTITY, DRIVER_ENTITY }

    /**
     * Prefix of the preferences file name and of every key in it; changing it loses every stored
     * setting and server.
     */
    private static final String KEY = "info.obvobex.startrackwebservices.";
    /** An optional update is offered again this long after it was last shown. */
    private static final long UPDATE_REMINDER_MS = 24 * 60 * 60 * 1000L;
    /**
     * The address an Api gets before any server is chosen: "invalid" is a name reserved never to
     * resolve (RFC 6761), so calls made then fail as network errors.
     */
    private static final Server NO_SERVER = new Server("", "invalid");

    private final Gson gson = new Gson();
    private SharedPreferences prefs;
    private CredentialsRepository credentialsRepo;
    private Api api;
    private Server currentServer;
    /**
     * Starts as an empty ApiPreferences and is reset to a new one on logout.
     */
    private ApiPreferences preferences = new ApiPreferences();
    /**
     * This list and currentVehiclesData are only replaced together, by setCurrentVehiclesData.
     */
    private ArrayList<AssetModel> fsUpdateList = new ArrayList<>();
    private Map<Long, AssetModel> currentVehiclesData = new HashMap<>();
    /**
     * Null until alerts are loaded, and null again after logout.
     */
    private List<Alert> currentAlertList;
    private ArrayList<GeofenceGroup> geofenceGroups = new ArrayList<>();
    private FSUpdateService fsUpdateService;
    private TripInformation currentTrip;

    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
    }

    /** Loads the stored settings and opens a session object for the current server; later calls keep what is there. */
    public void initApp() {
        // A second call must not replace prefs, the credentials store and the Api, which would
        // drop the open session.
        if (prefs != null) return;
        prefs = getSharedPreferences(KEY + "settings", MODE_PRIVATE);
        credentialsRepo = new CredentialsRepository(prefs);
        // A missing key gives null JSON, and Gson's fromJson(null) returns null, so currentServer
        // stays null until setCurrentServer.
        currentServer = gson.fromJson(prefs.getString(KEY + "current_server", null), Server.class);
        // Only the Api gets NO_SERVER; currentServer itself stays null.
        api = new Api(this, currentServer != null ? currentServer : NO_SERVER, credentialsRepo);
    }

    /** Ends the session on the server (off the calling thread) and forgets the user, keeping the server and settings. */
    public void logout() {
        // The old Api is kept so its logout can run in the background after a fresh one replaces
        // it below.
        final Api oldApi = api;
        // Network call, so it runs on its own thread; it is not awaited, and the local state below
        // is cleared whatever the server answers.
        new Thread(oldApi::logout).start();
        credentialsRepo.clear();
        setLoggedIn(false);
        preferences = new ApiPreferences();
        // Through the setter so the id map and fsUpdateList are both emptied.
        setCurrentVehiclesData(new ArrayList<>());
        currentAlertList = null;
        geofenceGroups = new ArrayList<>();
        // Same server, new Api, so nothing of the old session carries over to the next user.
        api = new Api(this, oldApi.getServer(), credentialsRepo);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active; a missing service counts the
        // same.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public SharedPreferences getSharedPreferencesFile() { return prefs; }

    public CredentialsRepository getCredentialsRepo() { return credentialsRepo; }

    public Api getApi() { return api; }

    public ApiPreferences getPreferences() { return preferences; }

    public void setPreferences(ApiPreferences preferences) { this.preferences = preferences; }

    // ---- fleet, alerts and places ----------------------------------------------------------

    public ArrayList<AssetModel> getFSUpdateList() { return fsUpdateList; }

    /** The fleet update service while one runs (set by the service itself), else null. */
    public FSUpdateService getFSUpdateService() { return fsUpdateService; }

    public void setFSUpdateService(FSUpdateService service) { fsUpdateService = service; }

    /** The trip whose points a map shows, or null. */
    public TripInformation getCurrentTrip() { return currentTrip; }

    public void setCurrentTrip(TripInformation trip) { currentTrip = trip; }

    /** The assets of the last fleet update, by id. */
    public Map<Long, AssetModel> getCurrentVehiclesData() { return currentVehiclesData; }

    /**
     * Keyed by id: assets with the same id keep only the last one here, while fsUpdateList keeps
     * them all.
     */
    public void setCurrentVehiclesData(ArrayList<AssetModel> assets) {
        Map<Long, AssetModel> byId = new HashMap<>();
        for (AssetModel asset : assets) byId.put(asset.getId(), asset);
        currentVehiclesData = byId;
        // The caller's list is kept as given, not copied.
        fsUpdateList = assets;
    }

    public List<Alert> getCurrentAlertList() { return currentAlertList; }

    public void setCurrentAlertList(List<Alert> alerts) { currentAlertList = alerts; }

    public ArrayList<GeofenceGroup> getGeofenceGroups() { return geofenceGroups; }

    public void setGeofenceGroups(ArrayList<GeofenceGroup> groups) { geofenceGroups = groups; }

    public void resetRecentAssets() {
        // Removes only the recent-asset keys; every other setting stays.
        prefs.edit().remove(KEY + "recent_ids").remove(KEY + "recent_client_id").remove(KEY + "recent_user").apply();
    }

    // ---- servers -----------------------------------------------------------------------------

    /** The servers the user has used, by address, in the order they were added. */
    public Map<String, Server> getSavedServers() {
        // A missing entry gives null, handled below; the LinkedHashMap type keeps the order
        // servers were added in.
        Map<String, Server> servers = gson.fromJson(prefs.getString(KEY + "servers", null),
                new TypeToken<LinkedHashMap<String, Server>>() { }.getType());
        return servers != null ? servers : new LinkedHashMap<>();
    }

    public void setSavedServers(Map<String, Server> servers) { putString("servers", gson.toJson(servers)); }

    /** The chosen server, or null before one is chosen. */
    public Server getCurrentServer() { return currentServer; }

    /** A new server gets a new session: the Api of the old one is dropped with its cookies. */
    public void setCurrentServer(Server server) {
        // Stored first; the Api is replaced only for a different server, so choosing the same one
        // again keeps the session.
        putString("current_server", gson.toJson(server));
        if (!server.equals(currentServer)) api = new Api(this, server, credentialsRepo);
        currentServer = server;
    }

    // ---- settings ----------------------------------------------------------------------------

    /** A GoogleMap.MAP_TYPE_* value; normal (1) by default. */
    public int getStoredMapType() { return prefs.getInt(KEY + "map_type", 1); }

    public void setStoredMapType(int mapType) { prefs.edit().putInt(KEY + "map_type", mapType).apply(); }

    public boolean getTrafficEnabled() { return prefs.getBoolean(KEY + "traffic", false); }

    public void setTrafficEnabled(boolean enabled) { putBoolean("traffic", enabled); }

    public boolean isBranchTrackingDisabled() { return prefs.getBoolean(KEY + "branch_tracking_disabled", false); }

    public void setBranchTrackingDisabled(boolean disabled) { putBoolean("branch_tracking_disabled", disabled); }

    public String getPlayerID() { return prefs.getString(KEY + "player_id", null); }

    public void setPlayerID(String playerID) { putString("player_id", playerID); }

    /**
     * True by default so the notice shows on first run.
     */
    public boolean getShouldShowPrivacyNotice() { return prefs.getBoolean(KEY + "show_privacy_notice", true); }

    public void setShouldShowPrivacyNotice(boolean show) { putBoolean("show_privacy_notice", show); }

    public boolean getLoggedIn() { return prefs.getBoolean(KEY + "logged_in", false); }

    public void setLoggedIn(boolean loggedIn) { putBoolean("logged_in", loggedIn); }

    // ---- version check -----------------------------------------------------------------------

    /** The body of the server's version check for this version: "required", "optional", or anything else for none. */
    public String getUpgradeVersionRequirement() { return prefs.getString(KEY + "upgrade_requirement", ""); }

    public void setUpgradeVersionRequirement(String requirement) { putString("upgrade_requirement", requirement); }

    /** The app version the stored requirement was fetched for. */
    public String getLastUpgradeVersionUsed() { return prefs.getString(KEY + "upgrade_version_used", null); }

    public void setLastUpgradeVersionUsed(String version) { putString("upgrade_version_used", version); }

    public long getLastUpgradeVersionCheckTime() { return prefs.getLong(KEY + "upgrade_check_time", 0); }

    public void setLastUpgradeVersionCheckTime(long time) { prefs.edit().putLong(KEY + "upgrade_check_time", time).apply(); }

    public AppUpdate getAppUpdateType() {
        // Trimmed and lower-cased in the root locale, so " Required\n" still matches whatever the
        // device language; the empty default gives NONE.
        switch (getUpgradeVersionRequirement().trim().toLowerCase(java.util.Locale.ROOT)) {
            case "required": return AppUpdate.REQUIRED;
            case "optional": return AppUpdate.OPTIONAL;
            default: return AppUpdate.NONE;
        }
    }

    public boolean isTimeToShowUpdate() {
        // A check time of 0 (never checked) makes the gap the current time, so this is true; a
        // check 23 h ago gives 82,800,000 < 86,400,000, so false.
        return System.currentTimeMillis() - getLastUpgradeVersionCheckTime() >= UPDATE_REMINDER_MS;
    }

    /**
     * apply() updates the in-memory values at once and writes to disk later.
     */
    private void putString(String name, String value) { prefs.edit().putString(KEY + name, value).apply(); }

    private void putBoolean(String name, boolean value) { prefs.edit().putBoolean(KEY + name, value).apply(); }

    // ---- jobs (the modules the jobs screens require of the Application) ----------------------

    private JobsData jobsData;

    /**
     * Synchronized so callers on different threads get one JobsData, built on first use rather
     * than in onCreate.
     */
    public synchronized JobsData getJobsData() {
        if (jobsData == null) jobsData = new JobsData(this);
        return jobsData;
    }

    /**
     * Every module getter goes through getJobsData, so all share the one JobsData instance.
     */
    @Override public JobsRepository getJobsRepository() { return getJobsData().getJobsRepository(); }

    @Override public ApiJobsRepository getApiJobsRepository() { return getJobsData().getApiJobsRepository(); }

    @Override public JobStatusesRepository getJobStatusesRepository() { return getJobsData().getJobStatusesRepository(); }

    @Override public JobTypesRepository getJobTypesRepository() { return getJobsData().getJobTypesRepository(); }

    @Override public UsersRepository getUsersRepository() { return getJobsData().getUsersRepository(); }

    @Override public JobsJsonSchemaRepository getJobsJsonSchemaRepository() { return getJobsData().getJobsJsonSchemaRepository(); }

    @Override public ProductsRepository getProductsRepository() { return getJobsData().getProductsRepository(); }

    @Override public FormsRepository getFormsRepository() { return getJobsData().getFormsRepository(); }

    @Override public PoiRepository getPoiRepository() { return getJobsData().getPoiRepository(); }

    @Override public ApiPoiRepository getApiPoiRepository() { return getJobsData().getPoiRepository(); }

    @Override public PoiGroupRepository getPoiGroupRepository() { return getJobsData().getPoiGroupRepository(); }

    @Override public StsaPrefs getStsaPrefs() { return getJobsData().getStsaPrefs(); }

    /** WorkManager (the jobs upload) starts on first use with this configuration. */
    @Override public Configuration getWorkManagerConfiguration() { return new Configuration.Builder().build(); }
}
