/*
 * Tracks which features are under maintenance and gates actions on them. A comma-separated list of
 * API paths fills the features list, and callers either query a feature or wrap an action in
 * runIfEnabled. If the feature is listed, runIfEnabled shows a dialog the user cannot dismiss by
 * tapping outside it, instead of running the action.
 */
package com.zalvaza.himabu.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R

class FeatureGate {

    enum class Feature(val apiPath: String) {
        Post("posts"),
        Group("groups"),
        Chat("chat_rooms"),
        Call("calls"),
        Activity("activities"),
        CassandraActivity("user_activities")
    }

    var features: List<Feature> = emptyList()
        private set

    /**
     * @param featuresString "," 文字で区切られた、Feature#apiPath の一覧
     */
    fun setFeatures(featuresString: String) {
        // Unknown entries are dropped, so "posts,foo" yields [Post]. Entries are not trimmed, so "
        // posts" matches nothing.
        features = featuresString.split(",").mapNotNull { path ->
            Feature.values().firstOrNull { it.apiPath == path }
        }
    }

    fun isUnderMaintenance(feature: Feature): Boolean {
        return features.contains(feature)
    }

    fun runIfEnabled(context: Context, feature: Feature, doAfter: () -> Unit) {
        if (features.contains(feature)) {
            showMaintenanceDialog(context)
        } else {
            doAfter()
        }
    }

    fun showMaintenanceDialog(context: Context) {
        AlertDialog.Builder(context).run {
            setCancelable(false)
            setTitle(R.string.error_feature_maintenance_title)
            setMessage(R.string.error_feature_maintenance_message)
            setPositiveButton(R.string.common_got_it, null)
            create().show()
        }
    }
}
