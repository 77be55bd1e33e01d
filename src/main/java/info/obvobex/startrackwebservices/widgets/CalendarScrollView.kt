package info.obvobex.startrackwebservices.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/** The horizontally scrolling strip of days above a trip list (filled by CalendarDaysCustomAdapter). */
class CalendarScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs)
