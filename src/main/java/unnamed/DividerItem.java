/*
 * Drawer item that draws a non-clickable divider line at least one pixel high. The line is
 * coloured by setDividerColor or, failing that, by the drawer theme's divider colour. The drawer
 * builds a DividerHolder from the getLayoutRes layout through getViewHolder, then calls bindView,
 * which casts the holder and delegates to bindHolder.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mikepenz.materialdrawer.model.AbstractDrawerItem;
import com.mikepenz.materialize.util.UIUtils;

import java.util.List;

public class DividerItem extends AbstractDrawerItem {
    /**
     * -1 means no colour was set, so the theme colour is used. Because -1 is also opaque white
     * (0xFFFFFFFF), passing white gives the theme colour too.
     */
    private int dividerColor = -1;

    public DividerHolder createHolder(View v) {
        return new DividerHolder(v);
    }

    public DividerItem setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        return this;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        bindHolder((DividerHolder) viewHolder, payloads);
    }

    public void bindHolder(DividerHolder holder, List payloads) {
        super.bindView(holder, payloads);
        Context ctx = holder.itemView.getContext();

        // The view id is taken from this item's hash code, so the bound row's id is tied to this
        // item.
        holder.itemView.setId(hashCode());

        holder.root.setClickable(false);
        holder.root.setEnabled(false);
        holder.root.setMinimumHeight(1);
        // Disabled and hidden from accessibility services so the line is never focused or
        // announced as a drawer entry.
        ViewCompat.setImportantForAccessibility(holder.root, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (dividerColor != -1) {
            holder.line.setBackgroundColor(dividerColor);
        } else {
            holder.line.setBackgroundColor(UIUtils.getThemeColorFromAttrOrRes(ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_divider, com.mikepenz.materialdrawer.R.color.material_drawer_divider));
        }

        onPostBindView(this, holder.itemView);
    }

    /**
     * our ViewHolder
     */
    public class DividerHolder extends RecyclerView.ViewHolder {
        private View root;
        private View line;

        private DividerHolder(View view) {
            super(view);
            this.root = view;
            this.line = view.findViewById(R.id.line);
        }
    }

    /**
     * Returned as the RecyclerView view type, so rows of this type share DividerHolders built from
     * the same layout.
     */
    @Override
    public int getType() {
        return R.id.menu_title_custom;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return createHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.menu_title_custom;
    }
}
