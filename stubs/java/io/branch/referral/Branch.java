// Stand-in for the Branch deep-link SDK (io.branch.sdk.android:library, Branch / BranchReferralInitListener):
// the real SDK asks Branch's servers for a link's data, which cannot be reached here. This one hands the
// link's own query parameters to the listener.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    public static synchronized Branch getInstance() {
        if (instance == null) instance = new Branch();
        return instance;
    }

    /** Calls back at once: no link gives empty parameters, a link gives each of its query parameters. */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        // Holds none of the keys the SDK adds itself, such as "+clicked_branch_link".
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) params.put(name, data.getQueryParameter(name));
            }
        } catch (JSONException e) {
            callback.onInitFinished(null, new BranchError(e.getMessage()));
            return false;
        }
        callback.onInitFinished(params, null);
        return true;
    }
}
