/*
 * Shows an album's images full size, one per page, in a swipeable pager. onCreate looks up the
 * album named by the "albumListId" argument. onActivityCreated attaches an AlbumPagerAdapter and
 * opens the page given by the image-position argument, defaulting to 0. Each page is a PhotoView
 * filled through App.imageRequestManager from the album's image URL.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Callback;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

/**
 * This fragment shows the images of an album in a pager.
 */
public class ImagePagerFragment extends Fragment{

	private View rootView;
	private PhotoAlbum album;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView=inflater.inflate(R.layout.fr_image_pager, container,false);
		return rootView;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments holding "albumListId". album stays null when the data store has no
		// album index.
		String albumListId = getArguments().getString("albumListId");
		if (App.initDataStore() && App.dataStore.albumsByName != null)
		{
			album = App.dataStore.getAlbum(albumListId);
		}
	    
	}

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without an album the pager gets no adapter and shows nothing.
		if (album == null) { return; }
		 HackyViewPager pager = rootView.findViewById(R.id.pager);	    
		 AlbumPagerAdapter pagerAdapter = new AlbumPagerAdapter(album);
		 pager.setAdapter(pagerAdapter);
		 // This runs after setAdapter, so the index refers to album pages; a missing argument
		 // opens the first image.
		 pager.setCurrentItem(getArguments().getInt(ImageViewerExtras.Keys.imagePositionKey, 0));
	}

	
	/**
	 * instantiateItem and getCount read the outer album field; the images field passed in is not
	 * read in the methods shown.
	 */
	class AlbumPagerAdapter extends PagerAdapter
	{
		PhotoAlbum images;
		public AlbumPagerAdapter(PhotoAlbum images) { this.images = images; }

		/**
		 * Returning null here and ignoring restoreState means the adapter keeps no state of its
		 * own across re-creation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new PhotoView, and destroyItem removes it from the container again.
			final PhotoView photoView = new PhotoView(container.getContext());
			App.imageRequestManager
			.load(album.getImageUrl(position))					
			.placeholder(R.drawable.loading).error(R.drawable.loading).into(photoView,
                    new Callback() {

						@Override
						public void onSuccess() {
							// Only a successful load fades the view from alpha 0 to 1 over 800 ms;
							// on error the loading drawable stays as it is.
							ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(
									photoView, View.ALPHA, 0.0f,1.0f);
							fadeInAnimator.setDuration(800);
							fadeInAnimator.start();
						}

						@Override
						public void onError() {
						}

					});
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key returned by instantiateItem is the view itself.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state,ClassLoader loader) {
		}
		
		@Override
		public int getCount() {return album.getPhotoCount();}
	}
}
