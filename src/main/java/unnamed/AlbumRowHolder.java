package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row of the layout album_row: an icon, a title and a line under it.
 */
class AlbumRowHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView title;
    TextView line;

    AlbumRowHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_row, parent, false));
        icon = itemView.findViewById(R.id.row_icon);
        title = itemView.findViewById(R.id.row_title);
        line = itemView.findViewById(R.id.row_count);
    }
}
