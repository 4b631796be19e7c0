/*
 * Binds a list of staff members to cards showing a photo, name and position, and opens a member's
 * URL in a WebViewFragment when the photo is tapped. onCreateViewHolder and onBindViewHolder
 * delegate to createStaffViewHolder and bindStaffView. Photos load through App.imageRequestManager
 * into a Picasso Target kept on the image view's tag. A recycled card can therefore cancel the
 * load for the member it showed before starting a new one.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class StaffAdapter extends RecyclerView.Adapter{
	private Activity activity;
	/**
	 * The list is held as given; getItemCount reads its size, and binding reads items by position.
	 */
	private ArrayList<ContactRepository.StaffMember> items;
	private ThemeColors theme;
	
	// Constructor
	public StaffAdapter(ArrayList<ContactRepository.StaffMember> items, Activity activity, ThemeColors theme) {
		this.items = items;
		this.activity = activity;
		this.theme = theme;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	// Create the card view of items
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		return createStaffViewHolder(parent, viewType);
	}
	
	// Bind the data into the item view and add OnClickListener
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// This cast holds because createStaffViewHolder is the only place holders are created, and
		// it always returns a StaffViewHolder.
		bindStaffView((StaffViewHolder) holder, position);
	}
	
	public void bindStaffView(final StaffViewHolder holder, final int position) {
		

		//Load the image
		Target imageLoadCallback = new Target() {
			
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				// The loading drawable stays in place until the bitmap arrives.
				holder.photo.setImageResource(R.drawable.loading);
			}
			
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source) {

				// Images served from the memory cache skip the 400 ms fade-out. Every loaded
				// bitmap then gets a 600 ms fade-in of alpha from 0 to 1.
				if (Picasso.LoadedFrom.MEMORY != source) {
					ObjectAnimator fadeAnimation;
					fadeAnimation = ObjectAnimator.ofFloat(holder.photo, View.ALPHA,
							1.0f, 0.0f);
					fadeAnimation.setDuration(400);
					fadeAnimation.start();
				}
				
				holder.photo.setImageBitmap(bitmap);
				
				ObjectAnimator fadeInAnimation;
				fadeInAnimation = ObjectAnimator.ofFloat(holder.photo, View.ALPHA, 0.0f, 1.0f);
				fadeInAnimation.setDuration(600);
				fadeInAnimation.start();
			}
			
			// On failure the photo keeps the loading drawable set in onPrepareLoad.
			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				
			}
		};
		
		// A recycled card drops the load of the member it showed before
		App.imageRequestManager.cancelRequest((Target) holder.photo.getTag());
		// Keep a reference to the callback on the view so it is not collected
		holder.photo.setTag(imageLoadCallback);

		// The final position captured here is used by both this load and the click handler below.
		App.imageRequestManager.load(items.get(position).getImageUrl())
				.into(imageLoadCallback);
		holder.nameView.setText(items.get(position).getName());
		holder.positionView.setText(items.get(position).getPosition());
		
		//Add OnClickListener for the picture.
		//Load to the url in the staff list
		holder.photo.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				if (activity != null) {
					FragmentCallback navigator = (FragmentCallback) activity;
					
					if (navigator != null) {
						// The web page's header text and background colors come from the theme
						// keys "Header_Font" and "Header".
						WebViewFragment fragment = WebViewFragment
								.newInstance(items.get(position).getUrl(),theme.getColor("Header_Font"),theme.getColor("Header"));
						navigator.onFragmentAction(true, fragment, 0);
					}
				}
			}
		});

	}
	
	// Create the view holder when first created
	public StaffViewHolder createStaffViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the card itself.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.staff_card, parent, false);
		return new StaffViewHolder(v);
	}
	
	// View holder
	public static class StaffViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView,positionView;
		ImageView photo;
		
		public StaffViewHolder(View v) {
			super(v);
			photo = v.findViewById(R.id.staff_image);
			nameView = v.findViewById(R.id.staff_name);
			positionView = v.findViewById(R.id.staff_position);
			
		}
	}

}
