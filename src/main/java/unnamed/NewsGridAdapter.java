/*
 * Binds a grid of news items whose cells differ by kind: an item with coupon text shows the coupon
 * overlay and tag icon, an item with a video URL shows a play icon, and any other item shows only
 * its image and title. A tap builds a detail fragment chosen by the running app's id and by the
 * item's kind and passes it to the FragmentCallback listener. Images load through a Picasso Target
 * held as the image view's tag and are cropped to itemWidth by 80% of itemHeight, while
 * createHolder sets each cell's height to itemHeight.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class NewsGridAdapter extends RecyclerView.Adapter<NewsGridAdapter.NewsViewHolder> {
    private NewsResponse items;
    private ThemeColors theme;
    private StringResolver labels;
    private Context context;
    private FragmentCallback listener;
    private String fragmentTitle;
    private String appId;
    private String apiUrl;
    private String language;
    private int itemHeight;
    private int itemWidth;
    private ResultListener host;
    /**
     * The host is passed to OfferDetailFragment only and is not used elsewhere in this adapter.
     */
    public NewsGridAdapter(Context context, final FragmentCallback listener, ResultListener host, String apiUrl, String appId, NewsResponse items, ThemeColors theme, StringResolver labels, String fragmentTitle, String language, int itemHeight, int itemWidth) {
        this.context = context;
        this.listener = listener;
        this.apiUrl = apiUrl;
        this.appId = appId;
        this.items = items;
        this.theme = theme;
        this.labels = labels;
        this.fragmentTitle = fragmentTitle;
        this.language = language;
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.host = host;
    }

    @Override
    public int getItemCount() {
        return this.items.getItemCount();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(NewsViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, final int position) {
        // Coupon text takes precedence over a video URL: an item carrying both is drawn as a
        // coupon without a play icon, and the click handler below opens it as an offer.
        if (items.get(position).getCouponLeftText() != null) {
            holder.leftLabel.setVisibility(View.VISIBLE);
            holder.getLabel.setVisibility(View.VISIBLE);
            holder.tagIcon.setVisibility(View.VISIBLE);
            holder.playIcon.setVisibility(View.GONE);
            holder.leftLabel.setText(items.get(position).getCouponLeftText());
            holder.leftLabel.setTextColor(Color.WHITE);
            holder.getLabel.setText(items.get(position).getCouponGetText());
            holder.getLabel.setTextColor(Color.WHITE);
            holder.tagIcon.setImageResource(R.drawable.tag);
            // The padding is 15 pixels on each side, since setPadding takes raw pixels rather than
            // dp.
            holder.tagIcon.setPadding(15, 15, 15, 15);
            holder.couponLayout.setVisibility(View.VISIBLE);
        } else {
            if (items.get(position).getVideoUrl() != null) {
                holder.leftLabel.setVisibility(View.GONE);
                holder.getLabel.setVisibility(View.GONE);
                holder.tagIcon.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
            } else  {
                holder.playIcon.setVisibility(View.GONE);
                holder.leftLabel.setVisibility(View.GONE);
                holder.getLabel.setVisibility(View.GONE);
                holder.tagIcon.setVisibility(View.GONE);
            }
            holder.couponLayout.setVisibility(View.GONE);
        }

        holder.itemText.setTextColor(theme.getColor("Font_main"));
        holder.itemText.setMaxLines(2);
        holder.itemText.setText(items.get(position).getTitle());

        // The handler captures the position given at bind time, not the holder's adapter position,
        // so a tap opens whatever item held that position when the cell was bound.
        holder.container.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (context == null || listener == null)
                    return;

                Fragment fragment = null;

                // The detail screen depends on the running app and on the kind of item
                switch (AppUtils.getAppId(context)) {
                    // This one app id uses detail fragments that take only the item, while the
                    // default branch uses fragments that also receive the context as a
                    // FragmentCallback.
                    case "com.zenbetix.sports.reformabit":
                        if (items.get(position).getCouponLeftText() == null) {
                            if (items.get(position).getVideoUrl() != null) {
                                NewsVideoDetailFragment videoDetailFragment = new NewsVideoDetailFragment();
                                videoDetailFragment.bindNews(items.get(position));
                                videoDetailFragment.setIndex(position);
                                videoDetailFragment.setTitle(labels.translate(language, fragmentTitle));
                                fragment = videoDetailFragment;
                            } else {
                                NewsFeedItemFragment2 newsFeedItemFragment = new NewsFeedItemFragment2();
                                newsFeedItemFragment.bindNews(items.get(position));
                                newsFeedItemFragment.setIndex(position);
                                AppUtils.logEvent("mLabelObject.getLabel(language, fragmentTitle",labels.translate(language,fragmentTitle));

                                newsFeedItemFragment.setTitle(labels.translate(language, fragmentTitle));
                                fragment = newsFeedItemFragment;
                            }
                            
                            
                        } else {
                            OfferDetailFragment detailFragment = new OfferDetailFragment();
                            // Here context must implement FragmentCallback, or tapping a coupon
                            // throws ClassCastException. The same holds for the default branches
                            // below.
                            detailFragment.initialize(items.get(position), items.getCouponStore(), host, (FragmentCallback) context);
                            detailFragment.setIndex(position);
                            detailFragment.setTitle(labels.translate(language, fragmentTitle));
                            fragment = detailFragment;
                        }

                        break;
                    default:
                        if (items.get(position).getCouponLeftText() == null) {
                            if (items.get(position).getVideoUrl() != null) {
                                NewsVideoFragment newsVideoFragment = new NewsVideoFragment();
                                newsVideoFragment.bindNews(items.get(position), (FragmentCallback) context);
                                newsVideoFragment.setIndex(position);
                                newsVideoFragment.setTitle(labels.translate(language, fragmentTitle));
                                fragment = newsVideoFragment;
                            } else {
                                NewsFeedItemFragment newsFeedItemFragment = new NewsFeedItemFragment();
                                newsFeedItemFragment.bindNews(items.get(position), (FragmentCallback) context);
                                newsFeedItemFragment.setIndex(position);
                                newsFeedItemFragment.setTitle(labels.translate(language, fragmentTitle));
                                fragment = newsFeedItemFragment;
                            }
                        } else {
                            OfferDetailFragment detailFragment = new OfferDetailFragment();
                            detailFragment.initialize(items.get(position), items.getCouponStore(), host, (FragmentCallback) context);
                            detailFragment.setIndex(position);
                            detailFragment.setTitle(labels.translate(language, fragmentTitle));
                            fragment = detailFragment;
                        }
                        break;
                }

                // Every branch of the switch assigns a fragment, so the listener never receives
                // null here.
                listener.onFragmentAction(true, fragment, 0);
            }
        });

        // Picasso keeps only a weak reference to a Target, so storing it as the view's tag keeps
        // it alive until the cell is bound again and the tag is replaced.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source) {
                // A bitmap that came from the network or disk first starts a fade from full
                // opacity to zero over 400 ms; a bitmap from memory skips that step.
                if (Picasso.LoadedFrom.MEMORY != source) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemImage, View.ALPHA, 1, 0);
                    animator.setDuration(400);
                    animator.start();
                }

                holder.itemImage.setImageBitmap(bitmap);

                // A fade from zero to full opacity over 600 ms is started on every load, including
                // one from memory.
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemImage, View.ALPHA, 0, 1);
                animator.setDuration(600);
                animator.start();
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
                return;
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                holder.itemImage.setImageResource(R.drawable.loading);
            }
        };
        holder.itemImage.setTag(target);

        App.imageRequestManager.load(items.get(position).getImageUrl())
                .noFade()
                .resize(itemWidth, (int) (itemHeight * 0.8))
                .centerCrop()
                .into(target);
    }

    public void setItems(NewsResponse items) {
        this.items = items;
    }

    public NewsViewHolder createHolder(final ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_grid_item_q, parent, false);
        // The inflated view has layout params only because it was inflated against the parent, and
        // their height is overwritten so each cell is exactly itemHeight pixels tall.
        ViewGroup.LayoutParams params = rowView.getLayoutParams();
        params.height = itemHeight;
        rowView.requestLayout();
        return new NewsViewHolder(rowView);
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {
        PercentRelativeLayout container;
        ImageView itemImage;
        ImageView playIcon;
        TextView itemText;
        TextView leftLabel;
        ImageView tagIcon;
        TextView getLabel;
        RelativeLayout couponLayout;


        NewsViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.PercentRelativeLayout);
            tagIcon = itemView.findViewById(R.id.tag);
            leftLabel = itemView.findViewById(R.id.left);
            getLabel = itemView.findViewById(R.id.get);
            itemImage= itemView.findViewById(R.id.item_img);
            playIcon = itemView.findViewById(R.id.play_img);
            itemText = itemView.findViewById(R.id.item_textView);
            couponLayout = itemView.findViewById(R.id.CouponText);
        }
    }
}
