/*
 * Lists albums as rows with an icon, a title and a photo count, and opens the tapped album's photo
 * grid. A tap starts an AlbumLoadTask: onPreExecute shows a loading dialog, doInBackground takes
 * the album from the app data store or, failing that and if online, fetches it as JSON from the
 * server, and onPostExecute closes the dialog, stores the album and hands a new AlbumGridFragment
 * to the host activity through FragmentCallback. The latest task is kept in loadTask so that
 * cancelLoad can stop it and close its dialog. setAlbums swaps the collection without notifying
 * the adapter.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Callback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumViewHolder> {
    private Activity activity;
    private AlbumCollection albums;
    private String baseUrl;
    private String appId;
    private ThemeColors theme;
    private StringResolver labels;
    private NewsListFragment albumListener;
    private String language;
    private FragmentCallback listener;
    public AlbumListAdapter(Activity activity, NewsListFragment albumListener, String baseUrl, String appId, AlbumCollection albums, ThemeColors theme, StringResolver labels, String language) {
        this.activity = activity;
        this.albumListener = albumListener;
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.albums = albums;
        this.theme = theme;
        this.labels = labels;
        this.language = language;
        // The activity must implement FragmentCallback, or this cast throws ClassCastException
        // at construction.
        this.listener = (FragmentCallback) activity;
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /**
     * Each tap replaces this reference, so cancelLoad can reach only the most recently started
     * task.
     */
    AlbumLoadTask loadTask;
    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, final int position){
        // The same loading drawable serves as placeholder and as error image; only a successful
        // load flips the icon about its X axis from 90 to 0 degrees over 300 ms.
        App.imageRequestManager.load(AppUtils.normalizeUrl(albums.get(position).getIconUrl()))
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .into(holder.icon, new Callback() {
                    @Override
                    public void onSuccess() {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(holder.icon, "rotationX", 90, 0);
                        animator.setDuration(300);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.start();
                    }
                    @Override public void onError() { }
                });

        holder.titleView.setText(albums.get(position).getTitle());
        holder.titleView.setTextColor(theme.getColor("Font_main"));
        holder.titleView.setTypeface(App.appTypeface);
        // The count is wrapped in parentheses, so an album of 12 images shows "(12)".
        holder.countView.setText("(" + albums.get(position).getImageCount() + ")");
        holder.countView.setTextColor(Color.parseColor("#6b6b6b"));
        holder.countView.setTypeface(App.appTypeface);
        holder.row.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The entry is looked up by the holder's adapter position at tap time rather than
                // the bound position, so the tap follows the row if items have moved since
                // binding.
                loadTask = new AlbumLoadTask(albums.get(holder.getAdapterPosition()));
                loadTask.execute(null, null);
            }
        });

    }

    class AlbumLoadTask extends AsyncTask{
        AlbumCollection.Entry album;
        PhotoAlbum loadedAlbum;
        LoadingDialog progressDialog;
        public AlbumLoadTask(AlbumCollection.Entry album) {
            this.album = album;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A cached album wins over a network fetch; when there is no cached album and the
            // device is offline, loadedAlbum stays null and onPostExecute returns after closing
            // the dialog.
            if (activity != null) {
                if (App.initDataStore() && App.dataStore.getAlbum(album.getId()) != null) {
                    loadedAlbum = App.dataStore.getAlbum(album.getId());
                } else if (AppUtils.isOnline(activity)) {
                    try {
                        String albumId = album.getId();
                        // The placeholders are filled in turn, so album "7" in app "42" gives
                        // baseUrl followed by
                        // "?action=getAlbumPhoto&appId=42&albumId=7&fullList=true".
                        JSONObject response = JsonFetcher.fetchJson((baseUrl + "?action=getAlbumPhoto&appId=:app_id&albumId=:album_id&fullList=true").replace(":album_id", albumId).replace(":app_id", appId));
                        loadedAlbum = new PhotoAlbum(response);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

            }

            return loadedAlbum;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The result is used only while the dialog this task opened is still showing; if it
            // has already closed, no fragment is opened.
            if (activity != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                if (result == null) return;
                // Connectivity is checked again here, so even a cached album is not opened when
                // the device has gone offline during the load.
                if (AppUtils.isOnline(activity)) {
                    AlbumGridFragment albumFragment = new AlbumGridFragment();

                    albumFragment.setIndex(0);
                    albumFragment.setTitle(album.getTitle());
                    albumFragment.setAlbumListId(album.getId());
                    if (App.initDataStore()) {
                        // The album is written back to the data store before the grid fragment is
                        // shown; if the store fails to initialize, no fragment is opened.
                        App.dataStore.putAlbum(album.getId(), loadedAlbum);
                        if (listener != null)
                            listener.onFragmentAction(true, albumFragment, 0);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity != null) {
                progressDialog = new LoadingDialog(activity, "album", theme);
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        }
    }
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        ImageView icon;
        TextView titleView;
        TextView countView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            this.row = itemView.findViewById(R.id.LinearLayout);
            this.icon = itemView.findViewById(R.id.row_icon);
            this.titleView = itemView.findViewById(R.id.row_title);
            this.countView = itemView.findViewById(R.id.row_count);
        }
    }

    public void setAlbums(AlbumCollection albums) {
        this.albums = albums;
    }

    public AlbumViewHolder createHolder(final ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_row, parent, false);
        return new AlbumViewHolder(rowView);
    }

    public void cancelLoad() {
        if (loadTask != null){
            loadTask.cancel(true);
            // Nor does onPostExecute close the loading dialog then.
            if (loadTask.progressDialog != null) loadTask.progressDialog.cancel();
            loadTask = null;
        }

    }
}
