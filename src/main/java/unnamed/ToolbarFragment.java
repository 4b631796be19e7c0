/*
 * Base class for pages with a toolbar. It gives subclasses helpers that colour the toolbar and its
 * title view, pick a back icon by app id, and send taps on that icon to the activity's back
 * handling. applyToolbarStyle takes explicit colours and a typeface and blanks the title.
 * applyThemeStyle reads the header colours from ThemeColors and shows the given title. setupMenu
 * adds a talk action when the main activity has a talk icon.
 */
package unnamed;

import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.dralevan.SecondStage.MainActivity;

public class ToolbarFragment extends ManagedFragment {

    protected String title;
    /**
     * Stays -1 until setIndex is called.
     */
    protected int index = -1;

    /**
     * The view must contain a toolbar with a toolbar_title child. The title text is set to a
     * single space.
     */
    protected void applyToolbarStyle(View v, int textColor, Typeface typeface, int backgroundColor) {

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setTextColor(textColor);
        title.setTypeface(typeface);
        title.setText(" ");
        toolbar.setBackgroundColor(backgroundColor);
        // Only com.example.alpha gets stat_back. Every other id, listed or not, falls through to
        // default and gets the left arrow. Both icons are scaled to 60%.
        switch (AppUtils.getAppId(getActivity())) {
            case "com.example.alpha":
                toolbar.setNavigationIcon(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.stat_back, .6f, .6f));
                break;
            case "com.example.beta":
            case "com.example.gamma":
            case "com.example.delta":
            default:
                toolbar.setNavigationIcon(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, .6f, .6f));
                break;
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is read when the click happens, so the fragment must still be
                // attached at that moment.
                getActivity().onBackPressed();
            }
        });

    }

    protected void applyThemeStyle(View v, ThemeColors theme, String title) {

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        TextView header = toolbar.findViewById(R.id.toolbar_title);
        header.setTextColor(theme.getColor("Header_Font"));
        header.setTypeface(App.appTypeface);
        // A null title falls back to a single space, the same text applyToolbarStyle sets.
        header.setText(title == null ? " " : title);
        toolbar.setBackgroundColor(theme.getColor("Header"));
        // The icon choice is the same as in applyToolbarStyle.
        switch (AppUtils.getAppId(getActivity())) {
            case "com.example.alpha":
                toolbar.setNavigationIcon(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.stat_back, .6f, .6f));
                break;
            case "com.example.beta":
            case "com.example.gamma":
            case "com.example.delta":
            default:
                toolbar.setNavigationIcon(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, .6f, .6f));
                break;
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }

    public void setupMenu(View v, final MainActivity activity) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        // Each call inflates the menu again, so calling this twice on one toolbar adds the items a
        // second time.
        toolbar.inflateMenu(R.menu.main_single_icon);

        // With a null activity, the talk item keeps whatever visibility the menu resource gives
        // it.
        if (activity != null) {
            if (activity.talkIcon != null) {
                toolbar.getMenu().findItem(R.id.talk).setVisible(true);
                // The talk bitmap is scaled by 1.8 in both directions.
                toolbar.getMenu().findItem(R.id.talk).setIcon(AppUtils.scaledDrawableFromBitmap(
                        getResources(), activity.talkIcon, 1.8f, 1.8f));
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.talk) {
                            if (activity != null) {
                                activity.showTalkDialog();
                            }
                        }
                        // Every menu click is reported as handled, including items other than
                        // talk.
                        return true;
                    }
                });
            } else {
                // Without a talk icon the talk item is hidden and no click listener is set.
                toolbar.getMenu().findItem(R.id.talk).setVisible(false);
            }
        }

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIndex(int index) {
        this.index = index;
    }


}
