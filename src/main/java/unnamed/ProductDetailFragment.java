/*
 * Shows one product on a detail screen: an image pager with page dots and the product name, plus a
 * description, price and buy button for the sale and normal price types. The host calls setIndex
 * and then setProductList, which picks the product at that index. onCreateView only inflates the
 * layout and finds the views; onActivityCreated fills them once a product is known. The buy button
 * starts PaymentActivity for a result, or for one app id first checks the stored login state.
 * onActivityResult may then pop the back stack and, for that same app id, ask the host to select a
 * navigation item.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.dralevan.SecondStage.MainActivity;
import com.dralevan.view.product.PaymentActivity;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

public class ProductDetailFragment extends ToolbarFragment implements ViewPager.OnPageChangeListener {


  private Fragment self;

  /**
   * Index into the list given to setProductList. It stays -1 until setIndex runs, and it is saved
   * and restored under "mPos".
   */
  private int position = -1;
  /**
   * Request code used when starting PaymentActivity; onActivityResult compares the returned result
   * code against this same value.
   */
  public static int REQUEST_PAYMENT = 999;
  private ViewPager pager;
  private int pageCount;
  /**
   * One indicator per pager page, built by updateDots. It stays null when the adapter has one page
   * or none, because updateDots is then skipped.
   */
  private ImageView[] dots;
  private FButton buyButton;
  /**
   * Product being shown, set by setProductList or restored from saved state. While it is null,
   * onActivityCreated leaves the views unfilled.
   */
  private Gallery.GalleryImageSource product;
  private SimpleImagePagerAdapter pagerAdapter;
  private TextView contentText, nameText;
  private RelativeLayout pagerLayer;
  private ViewGroup.LayoutParams layoutParams;
  private LinearLayout dotsLayout;
  private View rootView, buttonShadow;

  private SharedPreferences prefs;
  private ThemeColors theme;
  private StringResolver labels;
  private String apiUrl, appId;


  /**
   * Builds one unselected dot per adapter page and then highlights the first, which matches
   * setCurrentItem(0). This runs only when the adapter count is more than 1.
   */
  private void updateDots() {
    // The count is kept in a field so onPageSelected loops over exactly the dots built here.
    pageCount = pagerAdapter.getCount();
    dots = new ImageView[pageCount];


    for (int i = 0; i < pageCount; i++) {
      dots[i] = new ImageView(getActivity());
      dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
      );

      // Margins are in pixels, so adjacent dots end up 8 pixels apart.
      params.setMargins(4, 0, 4, 0);
      dotsLayout.addView(dots[i], params);
    }


    dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  public void setProductList(ArrayList<Gallery.GalleryImageSource> products) {
    // ArrayList.get throws if position is still -1 or past the end of the list, so setIndex has to
    // be called before this.
    product = products.get(position);
  }

  @Override
  public void onPageSelected(int position) {

    // Every dot is reset before the selected one is marked, so only one dot is highlighted at a
    // time.
    for (int i = 0; i < pageCount; i++) {
      dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
    }


    dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
  }

  @Override
  public void setIndex(int position) {
    this.position = position;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);


    // Preferences file named by R.string.KEY; it supplies the stored screen size and the login
    // flags read by the buy button.
    prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);


    // On re-creation the product, title and index come back from the keys written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      product = savedInstanceState.getParcelable("product");
      title = savedInstanceState.getString("fragmentTitle");
      position = savedInstanceState.getInt("mPos");

    }


    // Without a product, nothing below runs and the pager never gets an adapter.
    if (product == null) {
      return;
    }

    theme = App.themeManager;
    apiUrl = App.apiBaseUrl;
    appId = App.appCode;
    labels = App.stringResolver;

    applyThemeStyle(rootView, theme, title);

    if (getActivity() instanceof MainActivity) {
      setupMenu(rootView, (MainActivity) getActivity());
    }


    // resize pager layer
    double ratio = 0.42;

    int displayHeight = prefs.getInt("screenHeight", 1280);
    int displayWidth = prefs.getInt("screenWidth", 720);

    // The pager takes 42% of the stored screen height. With the 1280 default this is (int)(0.42 ×
    // 1280) = (int)537.6 = 537 pixels; the width is the stored width, 720 by default.
    int pagerHeight = (int) (ratio * displayHeight);

    pagerAdapter = new SimpleImagePagerAdapter(getActivity(), product, pagerHeight, displayWidth);

    // product name
    nameText.setText(product.getName());
    nameText.setTypeface(App.appTypeface);


    // The pager container is resized to the same height and width that were given to the adapter.
    layoutParams = pagerLayer.getLayoutParams();
    layoutParams.height = pagerHeight;
    layoutParams.width = displayWidth;
    pagerLayer.setLayoutParams(layoutParams);

    // Only the sale and normal price types show a description, price and buy button; any other
    // type goes to the else branch, which hides them.
    if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE || product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {

      // The four trailing newlines leave blank space below the description.
      contentText.setText(product.getContent() + "\n\n\n\n");
      contentText.setTypeface(App.appTypeface);

      TextView itemPriceText = rootView.findViewById(R.id.productsellingPrice);

      // The sale type shows the sale price and the normal type the normal price.
      if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE) {
        itemPriceText.setText(AppUtils.formatDouble(product.getSalePrice()));
      } else if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {
        itemPriceText.setText(AppUtils.formatDouble(product.getNormalPrice()));
      }
      buttonShadow.setBackgroundColor(Color.parseColor("#f2f2f2"));
      buyButton.setText(product.getButtonText());
      buyButton.setTypeface(App.appTypeface);
      buyButton.setTextColor(theme.getColor("Button_Pri_Font"));
      buyButton.setButtonColor(theme.getColor("Button_Pri"));
      buyButton.setShadowColor(theme.getColor("Button_Sdw"));
      buyButton.setShadowEnabled(true);
      buyButton.setShadowHeight(4);
      buyButton.setCornerRadius(12);
      buyButton.setOnClickListener(new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
          // The app id picks the flow: one specific id depends on the stored login state, and
          // every other id goes straight to payment.
          String packageName = AppUtils.getAppId(getActivity());
          switch (packageName) {
            case "org.example.storefront":
              // Payment starts only when "FB_Login" equals App.haveProfileKey and the member flag
              // is true. A missing "FB_Login" reads as App.noTokenKey, and a missing flag reads as
              // false.
              if (prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false)) {
                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                Bundle bundle = new Bundle();
                // Product, theme, labels, app id and API URL reach PaymentActivity in the extras
                // under these keys.
                bundle.putParcelable("product", product);
                bundle.putParcelable("ThemeObject", theme);
                bundle.putParcelable("LabelObject", labels);
                bundle.putString("appId", appId);
                bundle.putString("apiUrl", apiUrl);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_PAYMENT);
              } else if (prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && !prefs.getBoolean("Fb_plus_Member_login", false)) {
                // logged in but not a member: nothing to do
              } else {
                // When the login value does not match, a login fragment is built and handed to the
                // host. The cast throws ClassCastException if the activity does not implement
                // FragmentCallback.
                FacebookLoginFragment fragment = new FacebookLoginFragment();
                fragment.configure(0, theme, labels, apiUrl, appId, "");

                FragmentCallback parent = (FragmentCallback) getActivity();
                if (parent != null) {
                  parent.onFragmentAction(true, fragment, 0);
                }

              }
              break;
            default:
              Intent intent = new Intent(getActivity(), PaymentActivity.class);
              Bundle bundle = new Bundle();
              bundle.putParcelable("product", product);
              bundle.putParcelable("ThemeObject", theme);
              bundle.putParcelable("LabelObject", labels);
              bundle.putString("appId", appId);
              bundle.putString("apiUrl", apiUrl);
              intent.putExtras(bundle);


              startActivityForResult(intent, REQUEST_PAYMENT);
              break;
          }

        }
      });

      buyButton.setVisibility(View.VISIBLE);
      buttonShadow.setVisibility(View.VISIBLE);

    } else {
      // no price: hide price and buy button
      rootView.findViewById(R.id.seperator).setVisibility(View.GONE);
      rootView.findViewById(R.id.itemPrice).setVisibility(View.GONE);
      buyButton.setVisibility(View.GONE);
      buttonShadow.setVisibility(View.GONE);

    }


    // The adapter is attached only after the container is sized. Registering this fragment as the
    // listener keeps the dots in step with swipes.
    pager.setAdapter(pagerAdapter);
    pager.setCurrentItem(0);
    pager.setOnPageChangeListener(this);

    // Dots are built only for two or more pages; with one page or none the row is hidden and dots
    // stays null.
    if (pagerAdapter.getCount() > 1) {
      updateDots();
    } else {
      dotsLayout.setVisibility(View.GONE);
    }


  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);


    // The branch runs only when the returning activity sets its result code to the value of
    // REQUEST_PAYMENT.
    if (resultCode == REQUEST_PAYMENT) {


      // Checks the name of the bottom entry, index 0. Clearing is skipped when that name is
      // contained in RegisterFragment's simple name.
      if (getFragmentManager().getBackStackEntryCount() > 0) {
        String stack = getFragmentManager().getBackStackEntryAt(0).getName();
        if (!RegisterFragment.class.getSimpleName().contains(stack)) {
          // clear the back stack
          for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
            getFragmentManager().popBackStack();
          }
        }
      }


      String packageName = AppUtils.getAppId(getActivity());


      // For that same app id, the host is told to select item 7 through IndexCallback, which the
      // MainActivity is cast to.
      if (packageName.equals("org.example.storefront")) {
        if (getActivity() instanceof MainActivity) {
          ((IndexCallback) getActivity()).onItemSelected(7);
        }

      }

    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {


    self = this;

    super.onCreate(savedInstanceState);
    // Inflating with a null parent means the layout's root layout_* attributes are not applied
    // from a container.
    rootView = inflater.inflate(R.layout.product_item, null);


    nameText = rootView.findViewById(R.id.productName);

    buyButton = rootView.findViewById(R.id.buyButton);
    buttonShadow = rootView.findViewById(R.id.buttonShadow);
    // Button and shadow start hidden; onActivityCreated shows them only for products with a sale
    // or normal price.
    buyButton.setVisibility(View.GONE);
    buttonShadow.setVisibility(View.GONE);
    buyButton.setVisibility(View.GONE);
    buttonShadow.setVisibility(View.GONE);

    contentText = rootView.findViewById(R.id.productContent);

    pagerLayer = rootView.findViewById(R.id.pager_layer);
    pager = rootView.findViewById(R.id.pager_introduction);
    dotsLayout = rootView.findViewById(R.id.viewPagerCountDots);


    return rootView;

  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);


    // Written under the same keys that onActivityCreated reads back on re-creation.
    outState.putInt("mPos", position);
    outState.putParcelable("product", product);
    outState.putString("fragmentTitle", title);
  }


}
