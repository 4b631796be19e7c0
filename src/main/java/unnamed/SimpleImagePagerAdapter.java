/*
 * Pager adapter that shows one image per URL from a GalleryImageSource. Each page inflates
 * pager_item, shows the loading drawable, and loads its URL through App.imageRequestManager,
 * fading in on success. Tapping a page opens an image dialog for that page's URL, and the page
 * count equals the URL list size.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Callback;

public class SimpleImagePagerAdapter extends PagerAdapter
{
	private Activity activity;
	private Gallery.GalleryImageSource urlSource;
	private ImageView imageView;
	
	public SimpleImagePagerAdapter(Activity activity, Gallery.GalleryImageSource urlSource, int pagerHeight, int pagerWidth) {
		this.activity = activity;
		this.urlSource = urlSource;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.pager_item, container, false);
		imageView = layout.findViewById(R.id.img_pager_item);
		imageView.setImageResource(R.drawable.loading);
		App.imageRequestManager.load(urlSource.getUrls().get(position)).placeholder(R.drawable.loading).into(imageView,
                new Callback() {

					@Override
					public void onSuccess() {
						ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(
								imageView, View.ALPHA, 0.0f,
								1.0f);
						fadeInAnimator.setDuration(800);
						fadeInAnimator.start();
					}

					@Override
					public void onError() {

					}

				});
		// The listener captures position, so each page opens the URL it was built from.
		imageView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
       
            	AppUtils.showImageDialog(activity,urlSource.getUrls().get(position));
            }
		 });
		
		container.addView(layout);
		return layout;
	}

	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast requires the pager_item root view to be a LinearLayout.
		container.removeView((LinearLayout) object);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so identity is enough.
		return view == object;
	}

	@Override
	public int getCount() {
		return urlSource.getUrls().size();
	}
	

	
}
