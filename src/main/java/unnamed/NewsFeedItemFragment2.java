/*
 * Displays a single news item: an image, title, body, timestamp and an optional "more" button that
 * opens a web page. bindNews copies the item's strings into fields. onCreate opens the preferences
 * and onCreateView inflates the layout with the texts and button hidden. onActivityCreated then
 * fills the views from those fields, restoring them from the saved bundle when the fragment is
 * recreated. The body and time become visible only once the image request succeeds or fails.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Callback;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

public class NewsFeedItemFragment2 extends ToolbarFragment {

    private TextView titleText,bodyText,timeText;
    private ImageView feedImage;
    /**
     * Log tag passed to AppUtils.logEvent to record whether the fragment was created fresh or
     * recreated.
     */
    private String tag = "NewsFeedItemView";
    private String newsFullPicture;
    private String newsMessage;
    private String newsName;

    private View rootView;

    private String newsCreatedTime;

    private String newsLink;

    private View buttonShadow;

    private FButton moreButton;

    private String newsButtonUrl;
    private SharedPreferences prefs;
    /**
     * Copies the item's strings instead of keeping the item itself. It must be called before
     * onActivityCreated on first creation, because that method reads only these fields. After
     * recreation the saved bundle supplies them, so no second call is needed.
     */
    public void bindNews(NewsResponse.NewsItem newsItem){
        newsFullPicture = newsItem.getFullPictureUrl();
        newsMessage = newsItem.getMessage();
        newsName = newsItem.getName();
        newsButtonUrl = newsItem.getButtonUrl();
        newsCreatedTime = newsItem.getCreatedTime();
        newsLink = newsItem.getLink();

    }

    @Override
    public void setIndex(int pos){
        // index is inherited. It is saved under mPos and read back on recreation.
        index = pos;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the system recreated the fragment, so the values written in
        // onSaveInstanceState replace the bound ones. The keys here must match those used there.
        if(savedInstanceState != null)
        {   AppUtils.logEvent(tag,"Recreate");
            index =savedInstanceState.getInt("mPos");
            title = savedInstanceState.getString("fragmentTitle");
            newsFullPicture = savedInstanceState.getString("newsFullPicture");
            newsMessage = savedInstanceState.getString("newsMessage");
            newsName = savedInstanceState.getString("newsName");
            newsButtonUrl = savedInstanceState.getString("newsButtonUrl");
            newsCreatedTime = savedInstanceState.getString("newsCreatedTime");
            newsLink = savedInstanceState.getString("newsLink");
        }
        else
        {
            AppUtils.logEvent(tag,"NEW");
        }
        applyThemeStyle(rootView,App.themeManager,title);

        titleText.setTypeface(App.appTypeface);
        titleText.setText(newsName);

        bodyText.setTypeface(App.appTypeface);
        bodyText.setText(newsMessage);

        timeText.setTypeface(App.appTypeface);
        // Three line breaks follow the timestamp, leaving blank lines below it.
        timeText.setText(newsCreatedTime + "\n\n\n");

        // The more button and its shadow stay invisible, as set in onCreateView, unless the item
        // carries a button URL.
        if(newsButtonUrl!=null){
            buttonShadow.setBackgroundColor(App.themeManager.getColor("Location_Bg"));
            moreButton.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@news_btn_more"));
            moreButton.setTextColor(App.themeManager.getColor("Button_Pri_Font"));
            moreButton.setButtonColor(App.themeManager.getColor("Button_Pri"));
            moreButton.setShadowColor(App.themeManager.getColor("Button_Sdw"));
            moreButton.setShadowEnabled(true);
            moreButton.setShadowHeight(4);
            moreButton.setCornerRadius(12);
            moreButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {

                    // The cast requires the host activity to implement FragmentCallback.
                    // getActivity() returns null once the fragment is detached, and the null check
                    // covers that case.
                    FragmentCallback fragmentCallback = ((FragmentCallback)getActivity());
                    if(fragmentCallback!=null) {
                        // Opens the button URL in a WebViewFragment tinted with the theme's
                        // Header_Font and Header colors.
                        fragmentCallback.onFragmentAction(true, WebViewFragment.newInstance(newsButtonUrl, App.themeManager.getColor("Header_Font"), App.themeManager.getColor("Header")), 0);
                    }
                }
            });
            moreButton.setVisibility(View.VISIBLE);
            buttonShadow.setVisibility(View.VISIBLE);
        }

        // The loading drawable is shown both while the image loads and when it fails. Both
        // callbacks reveal the body and time and keep the title hidden, so the text appears only
        // after the image request ends either way.
        App.imageRequestManager
            .load(newsFullPicture)
            .placeholder(R.drawable.loading)
            .error(R.drawable.loading)
            .into(feedImage,new Callback() {
                @Override
                public void onSuccess() {
                    titleText.setVisibility(View.GONE);
                    bodyText.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                }
                @Override
                public void onError() {
                    titleText.setVisibility(View.GONE);
                    bodyText.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Prefs are opened here so that they already exist when onActivityCreated reads the
        // language for the button label.
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.reformabit_news_feed_item, container, false);
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        feedImage = rootView.findViewById(R.id.feedImage);
        titleText = rootView.findViewById(R.id.TitleText);
        titleText.setMovementMethod(LinkMovementMethod.getInstance());
        // The texts start hidden and are revealed by the image callbacks in onActivityCreated.
        titleText.setVisibility(View.GONE);

        bodyText = rootView.findViewById(R.id.BodyText);
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        bodyText.setVisibility(View.GONE);

        timeText = rootView.findViewById(R.id.TimeText);
        timeText.setVisibility(View.GONE);

        buttonShadow =  rootView.findViewById(R.id.buttonShadow);
        moreButton = rootView.findViewById(R.id.moreButton);
        // INVISIBLE, unlike GONE, keeps the button's space in the layout while it is hidden.
        moreButton.setVisibility(View.INVISIBLE);
        buttonShadow.setVisibility(View.INVISIBLE);

        return rootView;
    }
    @Override
    public void onSaveInstanceState(Bundle outState){

        // Every bound value is written here so that onActivityCreated can rebuild the item after
        // recreation without bindNews.
        outState.putInt("mPos",index);
        outState.putString("fragmentTitle", title);
        outState.putString("newsFullPicture",newsFullPicture);
        outState.putString("newsMessage",newsMessage);
        outState.putString("newsName",newsName);
        outState.putString("newsButtonUrl",newsButtonUrl);
        outState.putString("newsCreatedTime",newsCreatedTime);
        outState.putString("newsLink",newsLink);
        super.onSaveInstanceState(outState);
    }


}
