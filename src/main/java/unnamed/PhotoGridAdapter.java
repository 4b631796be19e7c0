/*
 * Shows a PhotoAlbum's photos as a grid of square thumbnails and opens ImagePagerActivity at the
 * tapped photo. One Intent built in the constructor carries the album position, title, header
 * colors and album id, and each tap adds the viewer's fragment index and the tapped position
 * before starting it. The thumbnail size is computed in createHolder from the stored screen width,
 * so binding relies on a holder having been created first, as RecyclerView does. A null album
 * gives an empty grid.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dralevan.view.album.ImagePagerActivity;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {
    private String albumId;
    private PhotoAlbum album;
    private Activity activity;
    private Intent viewerIntent;
    private int albumPosition;
    private SharedPreferences prefs;
    private String fragmentTitle;
    private ThemeColors theme;
    private PhotoViewHolder holder;
    private int thumbWidth;
    public PhotoGridAdapter(Activity activity, String albumId, PhotoAlbum album, int albumPosition, SharedPreferences prefs, String fragmentTitle, ThemeColors theme) {
        this.albumId = albumId;
        this.album = album;
        this.activity = activity;
        this.albumPosition = albumPosition;
        this.prefs = prefs;
        this.fragmentTitle = fragmentTitle;
        this.theme = theme;
        // This single Intent is reused for every tap, so the per-tap extras below overwrite the
        // values from the previous tap under the same keys.
        viewerIntent = new Intent(activity, ImagePagerActivity.class);
        viewerIntent.putExtra("Album Pos", albumPosition);
        viewerIntent.putExtra("fragmentTitle", fragmentTitle);
        viewerIntent.putExtra("Header_Font", theme.getColor("Header_Font"));
        viewerIntent.putExtra("Header", theme.getColor("Header"));
        viewerIntent.putExtra("albumListId", albumId);
    }

    @Override
    public int getItemCount() {
        if (album == null) return 0;
        return album.getPhotoCount();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(PhotoViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, final int position){
        this.holder = holder;
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source) {
                holder.thumbnail.setImageBitmap(bitmap);
                // Bitmaps already in memory appear at once; only those loaded from disk or network
                // get the 300 ms flip about the X axis.
                if (Picasso.LoadedFrom.MEMORY == source) return;
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.thumbnail, "rotationX", 90, 0);
                animator.setDuration(300);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                holder.thumbnail.setImageResource(R.drawable.loading);
            }
        };

        holder.thumbnail.setTag(target);

        // With onlyScaleDown, a photo smaller than the square is not enlarged before being cropped
        // to the centre.
        App.imageRequestManager.load(album.getImageUrl(position))
                .noFade()
                .resize(thumbWidth, thumbWidth)
                .centerCrop().onlyScaleDown()
                .into(target);

        holder.thumbnail.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                viewerIntent.putExtra(
                        ImageViewerExtras.Keys.fragmentIndexKey, 2);
                viewerIntent.putExtra(
                        ImageViewerExtras.Keys.imagePositionKey,
                        holder.getAdapterPosition());
                if (activity != null) activity.startActivity(viewerIntent);
            }
        });
    }

    public PhotoViewHolder createHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image_edited, parent, false);
        ImageView thumbnail = rowView.findViewById(R.id.image);
        // Without a stored width the default of 720 gives 239-pixel squares, because 720 times
        // 0.333333 is 239.99976 and the cast truncates; a width of 1080 gives 359.
        int screenWidth = prefs.getInt("screenWidth", 720);
        // The width is stored on the adapter and shared by all cells, so it holds the value from
        // the most recent createHolder call.
        thumbWidth = (int) (screenWidth * 0.333333);
        thumbnail.getLayoutParams().width = thumbWidth;
        thumbnail.getLayoutParams().height = thumbWidth;
        thumbnail.requestLayout();
        return new PhotoViewHolder(rowView);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image);
        }
    }
}
