/*
 * Feeds a RecyclerView grid with one cell per video in a NamedItem. Each cell shows the title in
 * the theme's main font colour and a thumbnail loaded through the app's Picasso instance, and a
 * tap opens a video screen. createHolder sizes each thumbnail to 38% of the screen height stored
 * in preferences, and bindVideo fills the cell. Which screen a tap opens depends on
 * parentClassName. setVideos swaps in a new NamedItem.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dralevan.view.video.VideoItemView;
import com.dralevan.view.video.grouped.GroupVideoItemView;

public class VideoAdapter extends RecyclerView.Adapter {
    Activity activity;
    NamedItem videos;
    String parentClassName;
    ThemeColors theme;
    private ThemeColors fontTheme;
    /**
     * Supplies the stored screenWidth and screenHeight used for sizing; when they are absent, 720
     * by 1280 is assumed.
     */
    private SharedPreferences prefs;

    public VideoAdapter(Activity activity, NamedItem videos, ThemeColors theme, String parentClassName, ThemeColors fontTheme) {
        this.activity = activity;
        this.videos = videos;
        this.theme = theme;
        this.parentClassName = parentClassName;
        prefs = activity.getSharedPreferences(activity.getString(R.string.KEY), Activity.MODE_PRIVATE);
        this.fontTheme = fontTheme;
    }

    @Override
    public int getItemCount() {
        return this.videos.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo((ViewHolder) holder, position);
    }

    public void bindVideo(final ViewHolder holder, final int position) {
        // position indexes straight into videos, so it must be below getCount.
        holder.title.setText(videos.getTitle(position).toString());
        holder.title.setTextColor(theme.getColor("Font_main"));
        holder.title.setTypeface(App.appTypeface);
        Target thumbnailTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source) {
                // Bitmaps from the memory cache are shown at once. Others get a 400 ms fade-out
                // and a 600 ms fade-in, both started right away around the swap.
                if (Picasso.LoadedFrom.MEMORY == source) {
                    holder.thumbnail.setImageBitmap(bitmap);
                } else {
                    ObjectAnimator.ofFloat(holder.thumbnail, View.ALPHA, 1, 0).setDuration(400).start();
                    holder.thumbnail.setImageBitmap(bitmap);
                    ObjectAnimator.ofFloat(holder.thumbnail, View.ALPHA, 0, 1).setDuration(600).start();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolder) {
                holder.thumbnail.setImageResource(R.drawable.loading);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
        };
        // Picasso keeps only a weak reference to a Target, so tagging the view with it keeps this
        // anonymous target alive until the load ends.
        holder.thumbnail.setTag(thumbnailTarget);
        // The size is the stored width by 38% of the stored height, truncated. With the defaults
        // that is 720 by 486, since 1280 times 0.38 is 486.4. centerInside keeps the whole image
        // inside that box.
        App.imageRequestManager.load(AppUtils.normalizeUrl(videos.getImageUrl(position)))
                .resize(prefs.getInt("screenWidth", 720), (int) (prefs.getInt("screenHeight", 1280) * 0.38))
                .centerInside()
                .into(thumbnailTarget);

        holder.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (activity == null) return;
                Intent intent;
                Bundle args;
                // Lists shown from VideoListFragment open GroupVideoItemView and every other
                // parent opens VideoItemView; both get the theme, the video and its position.
                if (parentClassName.equals(VideoListFragment.class.getSimpleName())) {
                    intent = new Intent(activity, GroupVideoItemView.class);
                    args = new Bundle();
                } else {
                    intent = new Intent(activity, VideoItemView.class);
                    args = new Bundle();
                }
                args.putParcelable("ThemeObject", theme);
                // The position captured when the cell was bound selects the video.
                args.putSerializable("VideoObject", videos.get(position));
                intent.putExtras(args);
                intent.putExtra("Video Pos", position);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Replaces the data only; the caller must notify the adapter for the list to redraw.
     */
    public void setVideos(NamedItem videos) {
        this.videos = videos;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.item_img);
            title = itemView.findViewById(R.id.item_textView);
        }
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_grid_item, parent, false);
        ImageView imageView = view.findViewById(R.id.item_img);
        // Fixes the image height before any binding, so every cell has the same height whatever
        // the thumbnail's size.
        imageView.getLayoutParams().height = (int) (prefs.getInt("screenHeight", 1280) * 0.38);
        imageView.requestLayout();
        return new ViewHolder(view);
    }
}
