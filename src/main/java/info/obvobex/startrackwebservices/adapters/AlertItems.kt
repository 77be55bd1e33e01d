package info.obvobex.startrackwebservices.adapters

import com.brandongogetap.stickyheaders.exposed.StickyHeader
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel

/**
 * The rows of AlertAdapter. The ordinal is the RecyclerView view type, so AlertAdapter maps it
 * back to a layout.
 */
enum class Type { TOP_HEADER, HEADER, ALERT, ASSET, ALERT_GROUP, SYSTEM }

/** One row: the organizer selectors (TOP_HEADER), or one alert of the date list (ALERT). */
open class Item(val type: Type, open val title: String? = null, val alert: Alert? = null)

/** A day's section header of the date list, with the number of alerts of that day. */
class HeaderItem(override val title: String, val count: Int) : Item(Type.HEADER, title), StickyHeader

/** The alerts of one asset or one rule, newest first; the row shows the first one. */
abstract class GroupItem(type: Type, override val title: String, val alerts: List<Alert>) : Item(type, title, alerts.first())

/**
 * The alerts must not be empty: GroupItem takes the first as the row's alert. An asset with no
 * description gets an empty title.
 */
class AssetItem(val asset: AssetModel, alerts: MutableList<Alert>) : GroupItem(Type.ASSET, asset.description ?: "", alerts)

/** Alerts of a vehicle or a rule the app does not know. */
class SystemItem(alerts: MutableList<Alert>, title: String) : GroupItem(Type.SYSTEM, title, alerts)

/**
 * One rule's alerts; the rule name is the row's title.
 */
class AlertTypeItem(ruleName: String, alerts: MutableList<Alert>) : GroupItem(Type.ALERT_GROUP, ruleName, alerts)
