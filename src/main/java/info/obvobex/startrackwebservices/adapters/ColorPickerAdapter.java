package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * The palette of a colour picker grid: one round swatch per colour, the selected one ringed. It starts
 * on the colour written as the given "#RRGGBB" (none when no colour of the palette matches).
 */
public class ColorPickerAdapter extends BaseAdapter {
    private final Context context;
    private final int[] colors;
    private int selected = -1;

    public ColorPickerAdapter(Context context, int[] colors, String selectedColor) {
        this.context = context;
        this.colors = colors;
        for (int i = 0; i < colors.length; i++) {
            // Only the RGB bits are compared, case-insensitively: 0xFF00FF00 gives "#00FF00".
            // Without a break, the last matching colour is selected.
            if (String.format("#%06X", 0xFFFFFF & colors[i]).equalsIgnoreCase(selectedColor)) selected = i;
        }
    }

    public void setSelected(int position) {
        // A negative position clears the ring; getSelectedColor then gives the first colour.
        selected = position;
        notifyDataSetChanged();
    }

    /** The selected colour (with its alpha), or the first of the palette when none is selected. */
    public int getSelectedColor() {
        // The palette must not be empty: index 0 is read when nothing is selected.
        return colors[selected >= 0 ? selected : 0];
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View swatch = convertView != null ? convertView : new View(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 48 dp converted to pixels, e.g. 144 px at density 3.
        swatch.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(48 * density)));
        // A new drawable on every bind, so a recycled swatch keeps neither the old colour nor the
        // ring.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colors[position]);
        if (position == selected) circle.setStroke(Math.round(4 * density), Color.DKGRAY);
        swatch.setBackground(circle);
        swatch.setSelected(position == selected);
        return swatch;
    }
}
