/*
 * Shows one picture news item: a themed toolbar with a share action, the picture, the message text
 * and, when the item carries a button URL, a themed "more" button that opens that URL in a
 * WebViewFragment. The item and a callback are handed in through bindNews before the fragment is
 * shown. onCreateView inflates the layout and hides the text and button. onActivityCreated, which
 * the lifecycle runs after it, restores index, title and item when recreated, reads theme and
 * labels from App and fills the views. The item is saved whole in onSaveInstanceState so it
 * survives recreation, and the message appears only once the picture has loaded.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Callback;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

/**
 * The Class NewsFeedItemFragment.
 */
public class NewsFeedItemFragment extends ToolbarFragment {

    /**
     * The TAG.
     */
    private String TAG = "NewsFeedItemView";

    /**
     * The image view.
     */
    private ImageView imageView;

    /**
     * The theme.
     */
    private ThemeColors theme;

    /**
     * The string resolver.
     */
    private StringResolver labels;

    /**
     * The navigator.
     */
    private FragmentCallback navigator;

    /**
     * The more button.
     */
    private FButton moreButton;

    /**
     * The button shadow.
     */
    private View buttonShadow;

    /**
     * Inflated in onCreateView and kept so onActivityCreated can style it and find the toolbar
     * inside it.
     */
    private View rootView;

    /**
     * The preferences.
     */
    private SharedPreferences preferences;

    /**
     * The title view
     */
    private TextView titleView;

    /**
     * Set by bindNews on a fresh instance or restored from the "mNews" key after recreation;
     * onActivityCreated dereferences it, so one of the two must have happened first.
     */
    private NewsResponse.NewsItem newsItem;

    private String apiUrl;

    private String appId;

    /**
     * Share news.
     */
    private void shareNews() {
        // A message of 40 or more characters is cut to its first 40 and a shorter one is used
        // whole; for example a 55-character message keeps characters 0 to 39. Then come "...", the
        // app name between << and >>, and, when the item has a link, the link after three line
        // breaks.
        String content;
        if (newsItem.getMessage().length() >= 40) {
            if (newsItem.getLink() == null) {
                content = newsItem.getMessage().substring(0, 40) + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>";
            } else {
                content = newsItem.getMessage().substring(0, 40) + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>" + "\n\n\n" + newsItem.getLink();
            }
        } else {
            if (newsItem.getLink() == null) {
                content = newsItem.getMessage() + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>";
            } else {
                content = newsItem.getMessage() + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>" + "\n\n\n" + newsItem.getLink();
            }
        }
        // Hands the text to whichever app accepts a plain-text ACTION_SEND.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        getActivity().startActivity(sendIntent);
    }

    /**
     * Adds the single-icon menu to the toolbar inside v, gives the talk item the share drawable
     * scaled to 60% in both directions, and routes a click on that item to shareNews.
     */
    private void setupToolbar(View v, String title) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main_single_icon);
        toolbar.getMenu().findItem(R.id.talk).setIcon(
                AppUtils.scaledDrawableFromResource(getActivity().getResources(), R.drawable.share, 0.6f, 0.6f));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.talk) {
                    shareNews();
                }
                // Every menu click is reported as handled, including ids other than talk.
                return true;
            }
        });
    }

    /**
     * Bind news.
     *
     * @param news
     *            the news
     */
    public void bindNews(NewsResponse.NewsItem news, FragmentCallback callback) {
        // Must be called before onActivityCreated on a fresh instance; the navigator stored here
        // is replaced by the hosting activity when the more button is clicked.
        newsItem = news;
        navigator = callback;
    }

    @Override
    public void setIndex(int i) {
        // Stores into the inherited index field, which onSaveInstanceState writes under "mPos".
        index = i;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved state means the system recreated the fragment without a bindNews call, so index,
        // title and item come back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("mPos");
            title = savedInstanceState.getString("fragmentTitle");
            newsItem = (NewsResponse.NewsItem) savedInstanceState
                    .getSerializable("mNews");
        }

        appId = App.appCode;
        apiUrl = App.apiBaseUrl;
        theme = App.themeManager;
        labels = App.stringResolver;

        // Passes the root view, theme and title to the inherited applyThemeStyle, then adds the
        // share menu to the toolbar in the same view.
        applyThemeStyle(rootView, theme, title);
        setupToolbar(rootView, title);

        titleView.setTypeface(App.appTypeface);
        titleView.setTextColor(theme.getColor("Font_main"));
        // Three trailing line breaks leave blank space under the message; the view stays GONE
        // until the picture load reports back.
        titleView.setText(newsItem.getMessage() + "\n\n\n");
        // Without a button URL the more button and its shadow keep the INVISIBLE state set in
        // onCreateView.
        if (newsItem.getButtonUrl() != null) {
            buttonShadow.setBackgroundColor(theme
                    .getColor("Location_Bg"));
            moreButton.setText(labels.translate(
                    AppUtils.getLanguage(preferences),
                    "@news_btn_more"));
            moreButton.setTextColor(theme
                    .getColor("Button_Pri_Font"));
            moreButton.setButtonColor(theme
                    .getColor("Button_Pri"));
            moreButton.setShadowColor(theme
                    .getColor("Button_Sdw"));
            moreButton.setShadowEnabled(true);
            moreButton.setShadowHeight(4);
            moreButton.setCornerRadius(12);

            moreButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // The navigator is taken from the hosting activity at click time, not from
                    // bindNews; when the fragment is detached getActivity is null and the click
                    // does nothing.
                    navigator = (FragmentCallback) getActivity();
                    if (navigator != null) {
                        WebViewFragment newFragment = WebViewFragment
                                .newInstance(newsItem.getButtonUrl(),
                                        theme.getColor("Header_Font"),
                                        theme.getColor("Header"));

                        navigator.onFragmentAction(true, newFragment, 0);
                    }
                }

            });

            moreButton.setVisibility(View.VISIBLE);
            buttonShadow.setVisibility(View.VISIBLE);
        }

        // The loading drawable serves as both placeholder and error image; the callback shows the
        // message when the picture loads and hides it when loading fails, so a failed picture
        // leaves only the placeholder and, if present, the more button.
        App.imageRequestManager.load(newsItem.getFullPictureUrl())
                .placeholder(R.drawable.loading).error(R.drawable.loading)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        titleView.setVisibility(View.GONE);
                    }
                });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences file named by the KEY string resource; it is read later to pick the language
        // of the more button label.
        preferences = getActivity().getSharedPreferences(
                getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the container, while still using the container for layout
        // params.
        rootView = inflater.inflate(R.layout.news_feed_item, container, false);
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        imageView = rootView.findViewById(R.id.feedImage);
        titleView = rootView.findViewById(R.id.TitleText);

        titleView.setMovementMethod(LinkMovementMethod.getInstance());
        // Hidden until the picture callback decides; LinkMovementMethod makes links in the message
        // clickable.
        titleView.setVisibility(View.GONE);

        buttonShadow = rootView.findViewById(R.id.buttonShadow);
        moreButton = rootView.findViewById(R.id.moreButton);
        // INVISIBLE rather than GONE, so both keep their layout space until onActivityCreated
        // shows them.
        moreButton.setVisibility(View.INVISIBLE);
        buttonShadow.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated; the item goes in with
        // putSerializable, so NewsItem must be Serializable.
        outState.putInt("mPos", index);
        outState.putString("fragmentTitle", title);
        outState.putSerializable("mNews", newsItem);
    }

}
