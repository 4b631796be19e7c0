package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class SectionItem extends FlexibleItem {
    private boolean showDivider = true;
    private TextHolder nameHolder;
    private Typeface typeface = null;

    /**
     * the color used for the text of the SectionItem
     */
    private DrawerColor colorHolder;

    /**
     * helper method to decide if we have a divider
     */
    private boolean isDividerShown() {
        return showDivider;
    }

    /**
     * helper method to get the text color
     */
    private DrawerColor getColorHolder() {
        return colorHolder;
    }

    public SectionHolder createHolder(View v) {
        return new SectionHolder(v);
    }

    /**
     * defines the color resource which should be used to color the text
     */
    public SectionItem setColorRes(int colorRes) {
        this.colorHolder = DrawerColor.fromRes(colorRes);
        return this;
    }

    /**
     * the typeface which should be used to style the text
     */
    public SectionItem setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /**
     * sets the name of the {@link SectionItem} object
     */
    public SectionItem setName(String name) {
        nameHolder = new TextHolder(name);
        return this;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder x1, List list) {
        bindHolder((SectionHolder) x1, list);
    }

    public void bindHolder(SectionHolder holder, List payloads) {
        super.bindView(holder, payloads);

        Context ctx = holder.itemView.getContext();

        holder.itemView.setId(hashCode());

        holder.root.setClickable(false);
        holder.root.setEnabled(false);
        holder.root.setPadding(10, 35, 10, 0);

        //set the text appearance
        if (Build.VERSION.SDK_INT < 23) {
            holder.nameView.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
        } else {
            holder.nameView.setTextAppearance(android.R.style.TextAppearance_Medium);
        }

        holder.nameView.setTextSize(25);

        //set the text color
        holder.nameView.setTextColor(DrawerColor.resolve(getColorHolder(), ctx, DrawerRes.Attrs.material_drawer_secondary_text, DrawerRes.Colors.material_drawer_secondary_text));

        //set the text for the name
        TextHolder.applyTo(getName(), holder.nameView);

        //set the typeface
        if (getTypeface() != null) {
            holder.nameView.setTypeface(getTypeface());
        }

        //add a little divider
        holder.divider.setVisibility(isDividerShown() ? View.VISIBLE : View.GONE);
        holder.divider.setBackgroundColor(ThemeUtils.getThemeColor(ctx, DrawerRes.Attrs.material_drawer_divider, DrawerRes.Colors.material_drawer_divider));

        //call the onPostBindView method to trigger post bind view actions
        onPostBindView(this, holder.itemView);
    }

    /**
     * our ViewHolder
     */
    public class SectionHolder extends RecyclerView.ViewHolder {
        private View root;
        private View divider;
        private TextView nameView;

        private SectionHolder(View view) {
            super(view);
            this.root = view;
            this.divider = view.findViewById(DrawerRes.Ids.material_drawer_divider);
            this.nameView = (TextView) view.findViewById(DrawerRes.Ids.material_drawer_name);
        }
    }

    @Override
    public int getType() {
        return DrawerRes.Ids.material_drawer_item_section;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return createHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return DrawerRes.Layouts.material_drawer_item_section;
    }

    /**
     * defines if the divider is shown
     */
    public SectionItem setDividerShown(boolean divider) {
        this.showDivider = divider;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    public TextHolder getName() {
        return nameHolder;
    }

    public Typeface getTypeface() {
        return typeface;
    }

}
