/*
 * Binds an OrderList to a RecyclerView, giving one card per order with image, order number, dates,
 * plan name and class counts. Each row's image is loaded through App.imageRequestManager into a
 * Picasso Target, which fades the bitmap in. The Target is kept as the image view's tag so a
 * reused row can cancel its old request. Tapping a card opens OrderDetailFragment for that order
 * through the activity cast to FragmentCallback.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderViewHolder> {
    /**
     * The count and all bound values are read from this list at call time, so it must not shrink
     * without the adapter being notified.
     */
    private OrderList orders;
    private ThemeColors theme;
    private Activity activity;
    public OrderListAdapter(OrderList orders, ThemeColors theme, Activity activity) {
        this.orders = orders;
        this.theme = theme;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return buildViewHolder(viewGroup, viewType);
    }
    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        bindOrder(holder, position);
    }



    public void bindOrder(final OrderViewHolder holder, final int position) {

        // A new callback is made per bind, and it closes over this holder, so it always draws into
        // this row's image view.
        Target imageLoadCallback = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeholderDrawable) {
                // The loading drawable is shown while the request runs.
                holder.serviceImage.setImageResource(R.drawable.loading);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                // Bitmaps from the memory cache skip the 400 ms fade-out; all loads then get the
                // 600 ms fade-in from 0 to 1 alpha.
                if (Picasso.LoadedFrom.MEMORY != from) {
                    ObjectAnimator hideAnimation = ObjectAnimator
                            .ofFloat(holder.serviceImage, View.ALPHA, 1, 0f);
                    hideAnimation.setDuration(400);
                    hideAnimation.start();
                }
                holder.serviceImage.setImageBitmap(bitmap);

                ObjectAnimator showAnimation = ObjectAnimator
                        .ofFloat(holder.serviceImage, View.ALPHA, 0, 1f);
                showAnimation.setDuration(600);
                showAnimation.start();

            }

            // On failure the image keeps the loading drawable set in onPrepareLoad.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }
        };

        // Storing the callback as the view's tag keeps a reference to it from the row's image
        // view.
        // A request still loading for the row's earlier order is cancelled first.
        if (holder.serviceImage.getTag() instanceof Target) App.imageRequestManager.cancelRequest((Target) holder.serviceImage.getTag());
        holder.serviceImage.setTag(imageLoadCallback);

        // Uses the Target, not an ImageView, so the fade logic above decides how the bitmap
        // appears.
        App.imageRequestManager.load(orders.get(position).getImageUrl()).into(imageLoadCallback);
        holder.orderNumber.setText(orders.get(position).getOrderNumber());
        holder.buyDate.setText(orders.get(position).getBuyDate());
        holder.planName.setText(orders.get(position).getPlanName());
        holder.dueDate.setText(orders.get(position).getDueDate());
        holder.totalClass.setText(orders.get(position).getTotalClass());
        holder.usedClass.setText(orders.get(position).getUsedClass());
        holder.cardView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // getItemCount-independent: position is captured when the row is bound, so the
                // order opened is the one at that index when the tap happens.
                FragmentCallback fragmentCallback = (FragmentCallback) activity;
                if (fragmentCallback != null) {
                    OrderDetailFragment planDetailFragment= new OrderDetailFragment();
                    // Opens the detail screen with a fixed title and this row's order, pushed
                    // through onFragmentAction(true, fragment, 0).
                    planDetailFragment.setTitle("訂單詳情");
                    planDetailFragment.setOrder(orders.get(position));
                    fragmentCallback.onFragmentAction(true, planDetailFragment, 0);
                }
            }
        });
    }

    public OrderViewHolder buildViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_order_card, viewGroup, false);
        return new OrderViewHolder(itemView);
    }

    /**
     * Looks up every card view once in the constructor, so binding only sets values.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        ImageView serviceImage;
        public TextView
                orderNumber,
                buyDate,
                detailText,
                planName,
                dueDate,
                totalClass,
                usedClass;
        public OrderViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view);
            serviceImage = v.findViewById(R.id.service_image);
            orderNumber = v.findViewById(R.id.order_number);
            buyDate = v.findViewById(R.id.buy_date);
            detailText = v.findViewById(R.id.detail);
            planName = v.findViewById(R.id.serive_plan_name);
            dueDate = v.findViewById(R.id.due_date);
            totalClass = v.findViewById(R.id.total_class);
            usedClass = v.findViewById(R.id.used_class);
        }
    }
}
