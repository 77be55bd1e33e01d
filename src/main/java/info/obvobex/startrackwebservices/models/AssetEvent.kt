package info.obvobex.startrackwebservices.models

/** One reported event of an asset (a point of one of its trips): when, why and where. */
class AssetEvent(val dateEpoch: Long, val reason: Reason, val placeName: String) {
    class Reason(val id: Int, val label: String)

    companion object {
        /**
         * dateEpoch is the trip point's epoch, taken unchanged.
         */
        fun fromTripPoint(point: TripPoint) =
            AssetEvent(point.epoch, Reason(point.reasonId, point.prettyReasonLabel), point.placeName)
    }
}

/** An event reason the client defined on the server, drawn in its own colour ("#RRGGBB"). */
class CustomEventReason(val color: String)
