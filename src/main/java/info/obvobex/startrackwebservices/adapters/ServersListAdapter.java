/*
 * Lists Server entries with name, URL and an optional image loaded with Picasso. Taps on each
 * row's card go to an AdapterView.OnItemClickListener given by the caller. Clicks are wired on the
 * card, so getView binds a new click listener with the current position each time a row is shown.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.Server;

import java.util.ArrayList;

public class ServersListAdapter extends BaseAdapter {
    private final ArrayList<Server> servers;
    private final Context context;
    /**
     * May be null, in which case card taps do nothing.
     */
    private final AdapterView.OnItemClickListener listener;

    public ServersListAdapter(final Context context, final ArrayList<Server> servers, final AdapterView.OnItemClickListener listener) {
        this.context = context;
        this.servers = servers;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return servers != null ? servers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return servers != null && position >= 0 && position < servers.size() ? servers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the position for any index, unlike getItem, which checks the range.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.server_item, parent, false);
        }

        // Unlike getItem, this assumes a non-null list and an in-range position.
        final Server server = servers.get(position);

        final TextView txtName = convertView.findViewById(info.obvobex.aui.lt.R.id.txtServerName);
        txtName.setText(server.name);

        final TextView txtUrl = convertView.findViewById(R.id.txtServerUrl);
        txtUrl.setText(server.url);


        // A blank or null image URL skips loading; a recycled view's pending load and image are
        // cleared instead.
        final ImageView imgServer = convertView.findViewById(R.id.imgServer);
        // A null or blank image URL skips loading. The recycled view's pending request is
        // cancelled and its image cleared, so it cannot show another server's picture.
        if(server.urlImage != null && !server.urlImage.trim().isEmpty()){
            Picasso.get().load(server.urlImage).into(imgServer);
        } else {
            Picasso.get().cancelRequest(imgServer);
            imgServer.setImageDrawable(null);
        }


        // A final copy is needed for the anonymous listener to capture the view.
        final View finalConvertView = convertView;
        convertView.findViewById(R.id.card_view).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        // The parent is cast to AdapterView, which holds when a ListView or
                        // similar hosts this adapter. Example: tapping the third card reports
                        // position 2 and id 2.
                        listener.onItemClick((AdapterView<?>) parent, finalConvertView, position, getItemId(position));
                    }

                }
            }
        );

        return convertView;
    }
}
