package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.materialdrawer.R;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.AbstractDrawerItem;
import com.mikepenz.materialize.util.UIUtils;

import java.util.List;

public class SectionItem extends AbstractDrawerItem {
    private boolean showDivider = true;
    private StringHolder nameHolder;
    private Typeface typeface = null;

    /**
     * the color used for the text of the SectionItem
     */
    private ColorHolder colorHolder;

    /**
     * helper method to decide if we have a divider
     */
    private boolean isDividerShown() {
        return showDivider;
    }

    /**
     * helper method to get the text color
     */
    private ColorHolder getColorHolder() {
        return colorHolder;
    }

    public SectionHolder createHolder(View v) {
        return new SectionHolder(v);
    }

    /**
     * defines the color which should be used to color the text
     */
    public SectionItem setTextColor(int textColor) {
        this.colorHolder = ColorHolder.fromColor(textColor);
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
        nameHolder = new StringHolder(name);
        return this;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        bindHolder((SectionHolder) viewHolder, payloads);
    }

    public void bindHolder(SectionHolder holder, List payloads) {
        super.bindView(holder, payloads);

        Context ctx = holder.itemView.getContext();

        holder.itemView.setId(hashCode());

        holder.root.setClickable(false);
        holder.root.setEnabled(false);
        holder.root.setPadding(10, 35, 10, 0);

        //set the text appearance
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            holder.nameView.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
        } else {
            holder.nameView.setTextAppearance(android.R.style.TextAppearance_Medium);
        }

        holder.nameView.setTextSize(25);

        //set the text color
        holder.nameView.setTextColor(ColorHolder.color(getColorHolder(), ctx, R.attr.material_drawer_secondary_text, R.color.material_drawer_secondary_text));

        //set the text for the name
        StringHolder.applyTo(getName(), holder.nameView);

        //set the typeface
        if (getTypeface() != null) {
            holder.nameView.setTypeface(getTypeface());
        }

        //add a little divider
        holder.divider.setVisibility(isDividerShown() ? View.VISIBLE : View.GONE);
        holder.divider.setBackgroundColor(UIUtils.getThemeColorFromAttrOrRes(ctx, R.attr.material_drawer_divider, R.color.material_drawer_divider));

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
            this.divider = view.findViewById(R.id.material_drawer_divider);
            this.nameView = view.findViewById(R.id.material_drawer_name);
        }
    }

    @Override
    public int getType() {
        return R.id.material_drawer_item_section;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return createHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_section;
    }

    /**
     * defines if the divider is shown
     */
    public SectionItem setDividerShown(boolean dividerShown) {
        this.showDivider = dividerShown;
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

    public StringHolder getName() {
        return nameHolder;
    }

    public Typeface getTypeface() {
        return typeface;
    }

}
