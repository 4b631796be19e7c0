/*
 * Shows a flat list of rows in a RecyclerView, where each row's type field decides both its view
 * type and its holder. Type 0 rows inflate the menu_title layout into a HeaderHolder, and every
 * other type gets an AlbumRowHolder built from the parent. Binding fills in the texts, the theme's
 * colors, the app-wide typeface and the thumbnail. For video rows it also sets a click listener
 * that passes the row's fields, the appId and the theme as extras to the started screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralevan.view.video.myVideo.MyVideoItemView;
import com.zenbetix.como.library.App;

import java.util.List;

/**
 * The videos of a purchased course: a header row (type 0) with each group's name, followed by
 * that group's video rows (type 1). Tapping a video opens it in MyVideoItemView.
 */
public class OrderVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    /**
     * Held by reference, not copied, so the adapter reads whatever this list holds at bind time.
     */
    private List<OrderVideoItem> items;
    private ThemeColors theme;
    private String appId;

    public OrderVideoAdapter(Activity activity, List<OrderVideoItem> items, ThemeColors theme, String appId) {
        this.activity = activity;
        this.items = items;
        this.theme = theme;
        this.appId = appId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is passed through unchanged; onCreateViewHolder only checks for 0.
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_title, parent, false));
        }
        // Any view type other than 0, not only 1, is built as a video row.
        return new AlbumRowHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OrderVideoItem item = items.get(position);
        // The holder class is checked, not item.type; both agree because the holder was created
        // for this position's view type.
        if (holder instanceof HeaderHolder) {
            HeaderHolder header = (HeaderHolder) holder;
            header.title.setText(item.title);
            header.title.setTextColor(theme.getColor("Header"));
            header.title.setTypeface(App.appTypeface);
            // Returning here keeps a header from reaching the AlbumRowHolder cast below, which
            // would throw ClassCastException.
            return;
        }
        AlbumRowHolder video = (AlbumRowHolder) holder;
        video.title.setText(item.title);
        video.title.setTextColor(theme.getColor("Font_main"));
        video.title.setTypeface(App.appTypeface);
        video.line.setText(item.description);
        video.line.setTypeface(App.appTypeface);
        // The loading drawable is shown both while the image loads and when loading fails.
        App.imageRequestManager.load(item.image).placeholder(R.drawable.loading).error(R.drawable.loading).into(video.icon);
        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so the captured item is always the one now shown.
        video.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Without an activity there is nothing to start the screen from, so the tap is
                // ignored.
                if (activity == null) return;
                Intent intent = new Intent(activity, MyVideoItemView.class);
                intent.putExtra("VideoId", item.videoId);
                intent.putExtra("appId", appId);
                intent.putExtra("VideoTitle", item.title);
                intent.putExtra("VideoDescription", item.description);
                intent.putExtra("VideoExpiryDate", item.expiryDate);
                intent.putExtra("VideoThumbnails", item.image);
                intent.putExtra("ThemeObject", theme);
                activity.startActivity(intent);
            }
        });
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView title;

        HeaderHolder(View v) {
            super(v);
            // row_title must exist in menu_title; otherwise title is null and binding a header
            // throws NullPointerException.
            title = v.findViewById(R.id.row_title);
        }
    }

    /**
     * One row: type 0 is a group header holding only a title, type 1 is a video.
     */
    public static class OrderVideoItem {
        int type;
        String videoId;
        String title;
        String url;
        String image;
        String description;
        String expiryDate;

        /**
         * Header form: the video fields stay null, which a type 0 row never reads because binding
         * a header uses only title.
         */
        public OrderVideoItem(int type, String title) {
            this.type = type;
            this.title = title;
        }

        public OrderVideoItem(int type, String videoId, String title, String url, String image, String description, String expiryDate) {
            this.type = type;
            this.videoId = videoId;
            this.title = title;
            this.url = url;
            this.image = image;
            this.description = description;
            this.expiryDate = expiryDate;
        }
    }
}
