/*
 * Binds a list of products to RecyclerView rows in one of four layouts, chosen by the layoutType
 * string given at construction: "listview", "gridview", "feedview" or "feedviewX".
 * inflateViewHolder inflates the row for that layout and sizes its image from the screen size
 * stored in prefs. ProductViewHolder looks up the views each layout has, and bindProduct fills
 * them and starts the image load. In "feedviewX" a row shows name, body text and an intro button,
 * while the other layouts show name and prices. A tap opens a ProductDetailFragment over the whole
 * list at the row's index through the FragmentCallback.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter {
    /**
     * Shared with each ProductDetailFragment opened from a row, which gets this list plus an index
     * into it.
     */
    private ArrayList<Gallery.GalleryImageSource> products;
    /**
     * Set on each inflation to the image size just computed for that layout.
     */
    private int imageHeight,imageWidth;
    private FragmentCallback listener;
    private Activity activity;
    private int position;
    private ThemeColors theme;
    private SharedPreferences prefs;
    /**
     * layoutType must be one of the four layout names; it is read during inflation, in holder
     * construction and on every bind.
     */
    private String categoryName, layoutType;
    private StringResolver labels;
    /**
     * currency is overwritten in bindProduct with the bound product's own currency before its
     * prices are formatted.
     */
    private String appId, currency;
    /**
     * titleKey is the string key translated, in the stored language, into the detail screen's
     * title.
     */
    private String baseUrl, titleKey;

    public ProductAdapter(String layoutType, int position, String categoryName, ArrayList<Gallery.GalleryImageSource> products,
                          Activity activity, SharedPreferences prefs, FragmentCallback listener,
                          ThemeColors theme, StringResolver labels, String appId, String baseUrl, String titleKey) {
        this.layoutType = layoutType;
        this.products = products;
        this.activity = activity;
        this.position = position;
        this.categoryName = categoryName;
        this.prefs = prefs;
        this.listener = listener;
        this.theme = theme;
        this.labels = labels;
        this.appId = appId;
        this.baseUrl=baseUrl;
        this.titleKey=titleKey;
    }

    /**
     * Views absent from the chosen layout stay null: separator is looked up only for "feedview",
     * bodyText and introButton only for "feedviewX", so code touching them checks layoutType
     * first.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView productName, markPrice, sellingPrice;
        View separator;
        ImageView productImage;

        TextView bodyText;
        FButton introButton;

        public ProductViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.ProductName);
            markPrice = itemView.findViewById(R.id.ProductMarkPrice);
            sellingPrice = itemView.findViewById(R.id.ProductSellingPrice);
            productImage = itemView.findViewById(R.id.Image);
            if(layoutType.equals("feedview")){
                separator=itemView.findViewById(R.id.seperator);
            }else if(layoutType.equals("feedviewX")){
                bodyText=itemView.findViewById(R.id.BodyText);
                introButton=itemView.findViewById(R.id.intro_button);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the current list, so after setProducts the caller must notify the
        // adapter.
        return products.size();
    }



    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ProductViewHolder instances.
        bindProduct((ProductViewHolder) holder, position);
    }

    /**
     * index is captured final by the click listeners, so a tap opens the product bound at that
     * moment.
     */
    public void bindProduct(ProductViewHolder holder, final int index) {
        if (layoutType.equals("feedviewX")) {
            holder.productName.setText(products.get(index).getName());
            holder.productName.setTextColor(theme.getColor("Font_main"));
            holder.productName.setTypeface(App.appTypeface);

            holder.bodyText.setText(products.get(index).getBodyText());
            holder.bodyText.setTextColor(theme.getColor("Font_main"));
            holder.bodyText.setTypeface(App.appTypeface);

            holder.introButton.setButtonColor(ContextCompat.getColor(activity, R.color.fbutton_color_reformabit));
            holder.introButton.setShadowColor(ContextCompat.getColor(activity, R.color.fbutton_shadowcolor_reformabit));

            // In this layout only the intro button opens the detail screen; in the others the
            // whole row does.
            holder.introButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    ProductDetailFragment productDetailFragment = new ProductDetailFragment();

                    productDetailFragment.setIndex(index);
                    productDetailFragment.setProductList(products);
                    // The title is resolved through labels, keyed by the language stored in the
                    // prefs file named by R.string.KEY.
                    productDetailFragment.setTitle(labels.translate(AppUtils.getLanguage(activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE)), titleKey));

                    if (listener != null) {
                        listener.onFragmentAction(true, productDetailFragment, 0);
                    }
                }
            });

            // Load Image
            Target imageLoadCallback = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Bitmaps from the memory cache skip the 400 ms fade-out; every load then
                    // fades the image in from transparent over 600 ms.
                    if (Picasso.LoadedFrom.MEMORY != from) {
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(holder.productImage, View.ALPHA, 1f, 0f);
                        fadeOut.setDuration(400);
                        fadeOut.start();
                    }
                    holder.productImage.setImageBitmap(bitmap);

                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(holder.productImage, View.ALPHA, 0f, 1f);
                    fadeIn.setDuration(600);
                    fadeIn.start();
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {

                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                    // Placeholder while the request runs. onBitmapFailed leaves it in place.
                    holder.productImage.setImageResource(R.drawable.loading);

                }
            };
            // As the view's tag, the callback stays reachable as long as the view does. It also
            // replaces the callback from an earlier bind of this recycled row.
            // That bind's request, if still loading, is cancelled first.
            if (holder.productImage.getTag() instanceof Target) App.imageRequestManager.cancelRequest((Target) holder.productImage.getTag());
            holder.productImage.setTag(imageLoadCallback);
            // Only the first image URL is used. A product without images keeps the placeholder.
            App.imageRequestManager.load(products.get(index).getUrls().isEmpty() ? null : products.get(index).getUrls().get(0)).into(imageLoadCallback);

        } else {
            // Every price on this row is prefixed with the product's own currency.
            currency = products.get(index).getCurrency();
            holder.productName.setText(products.get(index).getName());
            holder.productName.setTextColor(theme.getColor("Font_main"));
            holder.productName.setTypeface(App.appTypeface);
            // Set theme color
            holder.productName.setTextColor(theme.getColor("Font_main"));
            // The price type picks what is shown. With currency "HKD", a sale item shows "HKD "
            // plus formatDouble of the normal price in grey and struck through, and its sale price
            // in red. A normal item hides the struck price and shows the normal price in blue. An
            // item with no price hides both prices and, in "feedview", the separator. A type
            // outside these three keeps the visibility the recycled row already had.
            if (products.get(index).getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE) {
                if(layoutType.equals("feedview")){
                    holder.separator.setVisibility( View.VISIBLE);
                }
                holder.markPrice.setVisibility(View.VISIBLE);
                holder.sellingPrice.setVisibility(View.VISIBLE);

                AppUtils.logEvent("Product.DISCOUNTED_PRICE", "" + Gallery.GalleryImageSource.PRICE_TYPE_SALE);

                holder.markPrice.setText(currency + " " + AppUtils.formatDouble(products.get(index).getNormalPrice()));
                holder.markPrice.setTextColor(Color.GRAY);
                // The strike-through flag is OR-ed into the existing paint flags so the others are
                // kept; the other branches leave it set but hide markPrice.
                holder.markPrice.setPaintFlags(holder.markPrice.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.sellingPrice.setText(currency + " " + AppUtils.formatDouble(products.get(index).getSalePrice()));
                holder.sellingPrice.setTextColor(ContextCompat.getColor(activity, R.color.price_red));


            } else if (products.get(index).getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {
                if(layoutType.equals("feedview")){
                    holder.separator.setVisibility(View.VISIBLE);
                }
                AppUtils.logEvent("Product.ORIGINAL_PRICE", "" + Gallery.GalleryImageSource.PRICE_TYPE_NORMAL);

                // GONE rather than INVISIBLE, so the hidden price takes no space in the row.
                holder.markPrice.setVisibility(View.GONE);
                holder.sellingPrice.setVisibility(View.VISIBLE);

                holder.sellingPrice.setText(currency + " " + AppUtils.formatDouble(products.get(index).getNormalPrice()));
                holder.sellingPrice.setTextColor(ContextCompat.getColor(activity, R.color.price_blue));

            } else if (products.get(index).getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NONE) {
                AppUtils.logEvent("Product.NO_PRICE", "" + Gallery.GalleryImageSource.PRICE_TYPE_NONE);

                if(layoutType.equals("feedview")){
                    holder.separator.setVisibility(View.GONE);
                }
                holder.markPrice.setVisibility(View.GONE);
                holder.sellingPrice.setVisibility(View.GONE);

            }
            // Load Image
            Target imageLoadCallback = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (Picasso.LoadedFrom.MEMORY != from) {
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(holder.productImage, View.ALPHA, 1f, 0f);
                        fadeOut.setDuration(400);
                        fadeOut.start();
                    }
                    holder.productImage.setImageBitmap(bitmap);

                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(holder.productImage, View.ALPHA, 0f, 1f);
                    fadeIn.setDuration(600);
                    fadeIn.start();
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {

                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                    holder.productImage.setImageResource(R.drawable.loading);
                }
            };
            // As in the "feedviewX" branch: cancel the recycled row's pending load, keep the new
            // callback as the tag, and load the first URL or none.
            if (holder.productImage.getTag() instanceof Target) App.imageRequestManager.cancelRequest((Target) holder.productImage.getTag());
            holder.productImage.setTag(imageLoadCallback);
            App.imageRequestManager.load(products.get(index).getUrls().isEmpty() ? null : products.get(index).getUrls().get(0)).into(imageLoadCallback);

            // Here the whole row is tappable, and the detail title is resolved the same way as for
            // the intro button.
            holder.itemView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    ProductDetailFragment productDetailFragment = new ProductDetailFragment();

                    productDetailFragment.setIndex(index);
                    productDetailFragment.setProductList(products);
                    productDetailFragment.setTitle(labels.translate(AppUtils.getLanguage(activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE)), titleKey));

                    if (listener != null) {
                        listener.onFragmentAction(true, productDetailFragment, 0);
                    }
                }
            });
        }
    }

    /**
     * Replaces the list without notifying; the caller then calls notifyDataSetChanged, as
     * ProductListFragment2 does.
     */
    public void setProducts(ArrayList<Gallery.GalleryImageSource> products) {
        this.products = products;
    }

    /**
     * Picks the row layout and image size from layoutType, using screenHeight and screenWidth from
     * prefs (defaults 1280 and 720); layoutType must match one of the four names.
     */
    public ProductViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View v = null;
        ImageView cardImageView;
        if (layoutType.equals("listview")) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout, parent, false);
            cardImageView = v.findViewById(R.id.Image);
            ViewGroup.LayoutParams params = cardImageView.getLayoutParams();
            // Square image at 18% of screen height: 1280 × 0.18 = 230.4, cast down to 230, giving
            // 230 × 230.
            params.height = (int) (prefs.getInt("screenHeight", 1280) * 0.18);
            imageHeight = params.height;
            imageWidth = params.width = imageHeight;
            cardImageView.setLayoutParams(params);
        } else if (layoutType.equals("gridview")) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_grid, parent, false);
            cardImageView = v.findViewById(R.id.Image);
            final ViewGroup.LayoutParams params = cardImageView.getLayoutParams();
            // Grid image: 1280 × 0.3 gives 384 high and half of 720 gives 360 wide, matching the
            // two columns ProductListFragment2 uses for its grid.
            params.height = (int) (prefs.getInt("screenHeight", 1280) * 0.3);
            imageHeight = params.height;
            imageWidth = params.width = (int) (prefs.getInt("screenWidth", 720) * 0.5);
            cardImageView.setLayoutParams(params);
        } else if (layoutType.equals("feedview")) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_feed, parent, false);
            cardImageView = v.findViewById(R.id.Image);
            ViewGroup.LayoutParams params = cardImageView.getLayoutParams();
            // Full-width image at 45% of screen height: 576 high by 720 wide with the defaults.
            params.height = (int) (prefs.getInt("screenHeight", 1280) * 0.45);
            imageHeight = params.height;
            imageWidth = params.width = prefs.getInt("screenWidth", 720);
            cardImageView.setLayoutParams(params);
        }else if (layoutType.equals("feedviewX")) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.reformabit_row_layout_feed, parent, false);
            cardImageView = v.findViewById(R.id.Image);
            ViewGroup.LayoutParams params = cardImageView.getLayoutParams();
            // Same size as "feedview"; only the inflated row layout differs.
            params.height = (int) (prefs.getInt("screenHeight", 1280) * 0.45);
            imageHeight = params.height;
            imageWidth = params.width = prefs.getInt("screenWidth", 720);
            cardImageView.setLayoutParams(params);
        }
        return new ProductViewHolder(v);
    }
}
