// Stand-in for com.brandongogetap:stickyheaders (0.6.x, published only on JCenter, which no registry serves now):
// a vertical LinearLayoutManager that pins the current section's header at the top of the list.
package com.brandongogetap.stickyheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brandongogetap.stickyheaders.exposed.StickyHeader;
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

import java.util.List;

public class StickyLayoutManager extends LinearLayoutManager {
    private final StickyHeaderHandler handler;
    private final HeaderDecoration decoration = new HeaderDecoration();

    public StickyLayoutManager(Context context, StickyHeaderHandler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.removeItemDecoration(decoration);
        view.addItemDecoration(decoration);
    }

    /** Draws a copy of the header of the first visible row's section over the top of the list. */
    private final class HeaderDecoration extends RecyclerView.ItemDecoration {
        private RecyclerView.ViewHolder header;
        private int headerType = -1;

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter == null || parent.getChildCount() == 0) return;
            int first = parent.getChildAdapterPosition(parent.getChildAt(0));
            List<?> data = handler.getAdapterData();
            int position = Math.min(first, data.size() - 1);
            while (position >= 0 && !(data.get(position) instanceof StickyHeader)) position--;
            if (position < 0) return;

            int type = adapter.getItemViewType(position);
            if (header == null || headerType != type) {
                header = adapter.createViewHolder(parent, type);
                headerType = type;
            }
            adapter.bindViewHolder(header, position);
            View view = header.itemView;
            view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            // The next section's header pushes the pinned one up as it arrives.
            int offset = 0;
            for (int i = 1; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int p = parent.getChildAdapterPosition(child);
                if (p >= 0 && p < data.size() && data.get(p) instanceof StickyHeader) {
                    offset = Math.min(0, child.getTop() - view.getHeight());
                    break;
                }
            }
            canvas.save();
            canvas.translate(0, offset);
            // The pinned header is only painted over the list, so it takes no touches or clicks,
            // whereas the library places a real header view over the list.
            view.draw(canvas);
            canvas.restore();
        }
    }
}
