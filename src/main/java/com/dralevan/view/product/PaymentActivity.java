/*
 * Shows a checkout screen for one product passed in the launching intent, then creates the order
 * on a server and opens the returned checkout page. onCreate reads the product, theme, labels, app
 * id and API URL from the extras and runs the setup methods in a fixed order: setupToolbar sets
 * the content view, and the others look up views inside it. The +/- buttons recompute subtotal,
 * shipping and total from the unit price, and the quantity text is later read back into the order
 * JSON. Contact details are edited in a fragment shown in an overlay frame, and back presses close
 * the overlay frames before leaving. The pay button checks connectivity and the card and contact
 * forms, then runs CreateOrderTask, which posts the order, asks for a checkout URL for the new
 * order id, and shows that URL in a PaymentFragment in a second overlay frame.
 */
package com.dralevan.view.product;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.devmarvel.creditcardentry.library.CreditCardForm;

import info.hoang8f.widget.FButton;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.AccessToken;
import android.support.v7.app.ActionBar;
import com.loopj.android.http.SyncHttpClient;
import unnamed.R;
import unnamed.AppUtils;
import android.support.v7.app.AppCompatActivity;
import unnamed.Calculator;
import android.support.v4.content.ContextCompat;
import unnamed.CreditCardDialogFragment;
import android.support.v7.app.AlertDialog;
import unnamed.Gallery;
import cn.pedant.SweetAlert.SweetAlertDialog;
import unnamed.PaymentFragment;
import unnamed.PersonalInfoFragment;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import unnamed.StringResolver;
import unnamed.ThemeColors;
import unnamed.ThrottledClickListener;

/**
 * Keeps view references and checkout state in fields so that the click listeners, the background
 * order task and the public setters below all work on the same views and flags.
 */
public class PaymentActivity extends AppCompatActivity {
	/**
	 * The product being bought, read from the "product" extra; every price, shipping and
	 * requirement check reads it.
	 */
	private Gallery.GalleryImageSource product;
	private ThemeColors theme;
	private StringResolver labels;
	/**
	 * Both come from the intent extras; apiUrl is the base that both order requests extend with an
	 * action query parameter.
	 */
	private String appId, apiUrl;
	/**
	 * Set to this in onCreate and returned by getHostActivity; context holds the same instance.
	 */
	private Activity activity;
	private TextView toolbarTitle;
	private Context context;
	private SharedPreferences prefs;
	private ImageView paymentMethodImage;
	private ImageView personalInfoImage;
	private ImageView creditCardImage;
	/**
	 * Kept in step with the payment method icon. It is true only when the product has exactly one
	 * payment method, and together with personalInfoChecked it decides whether closing the contact
	 * form scrolls the page down.
	 */
	private Boolean methodChecked = false;
	/**
	 * Set by markPersonalInfoChecked and by the logged-in branch of setupPaymentSection; cleared
	 * by showPersonalInfoError.
	 */
	private Boolean personalInfoChecked = false;
	private LinearLayout payerInfoLayout;
	private TextView quantityView;
	private TextView subTotalView;
	private TextView transportPriceView;
	private TextView totalAmountView;
	/**
	 * Stays null unless the first payment method needs card details; the pay button treats a null
	 * dialog as a valid card.
	 */
	private CreditCardDialogFragment creditCardDialog;
	private PaymentMethods paymentMethods;
	private PersonalInfoFragment personalInfoForm;
	/**
	 * The running order task, kept so that onPause can cancel it.
	 */
	private CreateOrderTask createOrderTask;
	private ScrollView scrollView;

	/**
	 * Delays the scroll to the bottom after the contact form is closed.
	 */
	private Handler handler = new Handler();

    private int maxQuantity = 50;
    private TextView personalNameView, personalNumView, personalAddressView, personalEmailView;

    /**
     * Shows the fragment in content_frame3, an overlay added to the window with a top margin equal
     * to the action bar height so it starts below the toolbar. There are three cases: with no
     * frame yet it inflates and adds one and replaces its content without a back stack entry; with
     * a hidden frame it replaces the content and makes the frame visible; with a visible frame it
     * adds the fragment on top and pushes a back stack entry named after the fragment class.
     */
    private void showFragment3(Fragment fragment) {
        final int offset = getSupportActionBar().getHeight();

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = Gravity.BOTTOM;
        frameLayoutParams.setMargins(0, offset, 0, 0);

        View content = findViewById(R.id.content_frame3);
        FragmentTransaction transaction;
        if (content == null) {
            View inflatedView = getLayoutInflater().inflate(
                    R.layout.content_frame3,
                    null);
            // addContentView places the frame over the existing layout instead of replacing it, so
            // the checkout page stays underneath.
            getWindow().addContentView(inflatedView, frameLayoutParams);
            transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.content_frame3, fragment, fragment.getClass().getSimpleName());
        } else if (content.getVisibility() == View.INVISIBLE || content.getVisibility() == View.GONE) {
            transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.content_frame3, fragment, fragment.getClass().getSimpleName());
            // This case commits and returns here, so the shared commit at the end only serves the
            // other two cases.
            transaction.commit();
            content.setVisibility(View.VISIBLE);
            return;
        }else {

            transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

            // add rather than replace keeps the fragment already in the frame, and the back stack
            // entry lets it be popped off again.
            transaction.add(R.id.content_frame3, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }

    /**
     * Same three cases as showFragment3, for content_frame2, which holds the contact form.
     */
    private void showFragment2(Fragment fragment) {
		final int offset = getSupportActionBar().getHeight();

		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		frameLayoutParams.gravity = Gravity.BOTTOM;
		frameLayoutParams.setMargins(0, offset, 0, 0);

		View content = findViewById(R.id.content_frame2);
		FragmentTransaction transaction;
        if (content == null) {
            View inflatedView = getLayoutInflater().inflate(
                    R.layout.content_frame2,
                    null);
            getWindow().addContentView(inflatedView, frameLayoutParams);
            transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.content_frame2, fragment, fragment.getClass().getSimpleName());
        } else if (content.getVisibility() == View.INVISIBLE || content.getVisibility() == View.GONE) {
            transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.content_frame2, fragment, fragment.getClass().getSimpleName());
            transaction.commit();
            content.setVisibility(View.VISIBLE);
            return;
        }else {

            transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

            transaction.add(R.id.content_frame2, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
		transaction.commit();
	}

	private Activity getHostActivity() {
		return activity;
	}
	
	/**
	 * Builds the order body with cart, optional shipping, customerInfo, currency, paymentMethod
	 * and language. Quantity and shipping amount are read from the TextViews as displayed, so they
	 * go out as strings: a quantity of 3 becomes "quantity":"3". On a JSONException the trace is
	 * printed and the partly filled object is returned.
	 */
	private JSONObject buildOrderJson(){
		JSONObject main = new JSONObject();
		try {
			// cart
			JSONArray cart = new JSONArray();
			JSONObject productJson = new JSONObject();
			productJson.put("productId", product.getProductId());
			productJson.put("quantity", quantityView.getText().toString());
			cart.put(productJson);
			main.put("cart", cart);
			//shipping
			if(product.requiresAddress()){
			// order shipping
			JSONObject shippingJson = new JSONObject();
			// Shipping is included only for products that require an address; the amount is the
			// formatted text currently shown in the transport row.
			shippingJson.put("shippingAmount", transportPriceView.getText().toString());
			shippingJson.put("shippingAddress1", personalInfoForm.getAddress1());
			shippingJson.put("shippingAddress2", personalInfoForm.getAddress2());
			main.put("shipping", shippingJson);
			}
			
			// customer info
						JSONObject customerInfoJson = new JSONObject();
						// With a stored Member_id the name comes from prefs and the last name is
						// empty. Without one, names come from the contact form, and only when the
						// product requires a name.
						if(prefs.getString("Member_id", null ) != null){
							customerInfoJson.put("firstName",  prefs.getString("Member_Name", ""));
							customerInfoJson.put("lastName",  "");
						}else{
							if(product.requiresName()){
								customerInfoJson.put("firstName",  personalInfoForm.getFirstName());
								customerInfoJson.put("lastName",  personalInfoForm.getLastName());
							}
						}
						
						// The email follows the same choice: the stored Member_Email when a
						// Member_id exists, otherwise the form's email.
						customerInfoJson.put("email",   prefs.getString("Member_id",null ) != null ? prefs.getString("Member_Email", "") : personalInfoForm.getEmail());
					// The phone comes only from the form, and only for products that require one.
					if(product.requiresPhone() ){
					customerInfoJson.put("phone", 			personalInfoForm.getPhone());
					}
					main.put("customerInfo", customerInfoJson);
						

			
			// currency
			main.put("currency", product.getCurrency());
			// paymentMethod
			main.put("paymentMethod", paymentMethods.getFirstMethod());
			// Language is taken from the same preferences file that onCreate opens into prefs.
			main.put("language",
					AppUtils.getLanguage(getHostActivity().getSharedPreferences(
							getHostActivity().getString(R.string.KEY), Context.MODE_PRIVATE)));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return main;
	}

    /**
     * Fills the product summary. The thumbnail is a square 30% of the stored screenWidth, falling
     * back to 720 when none is stored: (int)(0.3 * 720) = 216 pixels per side.
     */
    private void setupProductView() {
        int screenWidth = prefs.getInt("screenWidth", 720);
        RelativeLayout productUnitDetail = findViewById(R.id.payment_product_unit_detail);
        ImageView productThumb = productUnitDetail.findViewById(R.id.product_thumb);
        productThumb.getLayoutParams().height = (int) (0.3 * screenWidth);
        productThumb.getLayoutParams().width = (int) (0.3 * screenWidth);
        productThumb.requestLayout();
        // A product without images shows the placeholder.
        App.imageRequestManager.load(product.getUrls().isEmpty() ? null : product.getUrls().get(0)).placeholder(
                R.drawable.loading).error(R.drawable.loading)
                .fit().centerCrop().into(productThumb);
        TextView productName = productUnitDetail.findViewById(R.id.product_name);
        productName.setText(product.getName());
        TextView productPrefix = productUnitDetail.findViewById(R.id.unit_prefix);
        productPrefix.setText(product.getCurrency());
        TextView productPrice = productUnitDetail.findViewById(R.id.unit_price);

        // Only the sale and normal price types set the unit price text; any other type leaves the
        // layout's text in place.
        if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE) {
            productPrice.setText(AppUtils.formatPrice(BigDecimal.valueOf(product
                    .getSalePrice())));
        } else if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {
            productPrice.setText(AppUtils.formatPrice(BigDecimal.valueOf(product
                    .getNormalPrice())));
        }
    }

    /**
     * The quantity starts at 1, and each button recomputes the subtotal, shipping and total from
     * the new quantity and the unit price of the product's price type.
     */
    private void setupQuantityControls() {

        final RelativeLayout productUnitModify = findViewById(R.id.payment_product_unit_modify);
        quantityView = productUnitModify.findViewById(R.id.product_quantity);
        quantityView.setText("1");
        ImageView minusIcon = productUnitModify.findViewById(R.id.minus_button);
        minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is read back from the TextView, which is the only place it is kept
                // and is also what buildOrderJson sends.
                int nowQuantity = Integer.parseInt(quantityView.getText().toString());
                // The minus button does nothing at quantity 1, so the quantity never drops below
                // 1.
                if (nowQuantity > 1) {
                    quantityView.setText(String.valueOf(nowQuantity - 1));
                    BigDecimal subTotalPrice = null;
                    if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE) {
                        // Example: at quantity 3 with a sale price of 12.5, minus gives 2 x 12.5 =
                        // 25 as the subtotal.
                        subTotalPrice = Calculator.calculate((double) (nowQuantity - 1), "x", product.getSalePrice());
                    } else if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {
                        subTotalPrice = Calculator.calculate((double) (nowQuantity - 1), "x", product.getNormalPrice());
                    }
                    AppUtils.logEvent("subTotal", String.valueOf(subTotalPrice));
                    subTotalView.setText(AppUtils.formatPrice(subTotalPrice));
                    BigDecimal shippingFee = BigDecimal.valueOf(product.getShippingFee());
                    // Shipping is free once the subtotal reaches the free shipping amount. With a
                    // fee of 5, a threshold of 50 and a unit price of 20: quantity 2 gives 40 + 5
                    // = 45, and quantity 3 gives 60 + 0 = 60.
                    if (subTotalPrice.compareTo(BigDecimal.valueOf(product.getFreeShippingAmount())) >= 0) {
                        shippingFee = BigDecimal.ZERO;
                    }
                    transportPriceView.setText(AppUtils.formatPrice(shippingFee));
                    totalAmountView.setText(AppUtils.formatPrice(Calculator.calculate(subTotalPrice, "+", shippingFee)));
                }
            }
        });

        ImageView plusIcon = productUnitModify.findViewById(R.id.add_button);
        plusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nowQuantity = Integer.parseInt(quantityView.getText().toString());
                // The new quantity is written first, and the price lines below are then computed
                // from nowQuantity + 1, the same number.
                quantityView.setText(String.valueOf(nowQuantity + 1));
                BigDecimal subTotalPrice = null;
                if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE) {
                    subTotalPrice = Calculator.calculate((double) (nowQuantity + 1), "x", product.getSalePrice());
                } else if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {
                    subTotalPrice = Calculator.calculate((double) (nowQuantity + 1), "x", product.getNormalPrice());
                }
                subTotalView.setText(AppUtils.formatPrice(subTotalPrice));
                BigDecimal shippingFee;
                shippingFee = BigDecimal.valueOf(product.getShippingFee());
                // Same threshold rule as the minus button, so going up across the threshold
                // removes the shipping fee and going back down restores it.
                if (subTotalPrice.compareTo(BigDecimal.valueOf(product.getFreeShippingAmount())) >= 0) {
                    shippingFee = BigDecimal.ZERO;
                }
                transportPriceView.setText(AppUtils.formatPrice(shippingFee));
                totalAmountView.setText(AppUtils.formatPrice(Calculator.calculate(subTotalPrice, "+", shippingFee)));
            }
        });
    }

    /**
     * Sets up the payer section: the payment method row, the card row, and the contact row with
     * its preview. Uses paymentMethods and personalInfoForm, so onCreate must build paymentMethods
     * first.
     */
    private void setupPaymentSection() {

        payerInfoLayout = findViewById(R.id.payer_info);

        LinearLayout paymentMethodField = payerInfoLayout.findViewById(R.id.payment_method_field);
        paymentMethodImage = payerInfoLayout.findViewById(R.id.payment_method);
        TextView paymentMethodTextLabel = payerInfoLayout.findViewById(R.id.payment_method_text);
        paymentMethodTextLabel.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_method"));//get from string resolver

		// With exactly one payment method the row shows as already checked and a tap does nothing;
		// with several, it shows unchecked and a tap only logs the method count.
		if (paymentMethods.hasSingleMethod()) {
			showSinglePaymentIcon();
			paymentMethodField.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View view) {

				}
			});
		}else {
			showUncheckedPaymentIcon();
			paymentMethodField.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View view) {
					AppUtils.logEvent("Number of Payment Method",""+paymentMethods.getMethodCount());
				}
			});
		}

        RelativeLayout paymentCreditCardField = payerInfoLayout.findViewById(R.id.payer_credit_card_field);
		// The card row appears only when the first method needs card details; the dialog created
		// here is the one the pay button validates.
		if(paymentMethods.isCreditCardRequired()){
			paymentCreditCardField.setVisibility(View.VISIBLE);
			creditCardDialog = new CreditCardDialogFragment();
			creditCardImage = payerInfoLayout
					.findViewById(R.id.payer_credit_card);

			// A tap on the card icon opens creditCardDialog through the activity's fragment
			// manager.
			creditCardImage.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View view) {
					if (getFragmentManager().findFragmentByTag("creditdialog") == null
							&& !creditCardDialog.isVisible()) {
						creditCardDialog.show(getFragmentManager(), "credit_dialog");
					}
				}
			});
		}else{
			paymentCreditCardField.setVisibility(View.GONE);
		}

        LinearLayout paymentPersonalField = payerInfoLayout.findViewById(R.id.payer_personal_field);
        paymentPersonalField.setVisibility(View.VISIBLE);
        // Created for every product, so after onCreate the pay button always has a form to
        // validate.
        personalInfoForm = PersonalInfoFragment.newInstance(product, labels);
        TextView payerDetailText = payerInfoLayout.findViewById(R.id.Payer_detail_text);
        payerDetailText.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_contact"));
        personalInfoImage = payerInfoLayout
                .findViewById(R.id.payer_personal_info);
        LinearLayout personalPreview = payerInfoLayout.findViewById(R.id.pesonal_preview);
        personalNameView = personalPreview.findViewById(R.id.personal_name_field);
        personalNumView = personalPreview.findViewById(R.id.personal_num_field);
        personalAddressView = personalPreview.findViewById(R.id.personal_address_field);
        personalEmailView = personalPreview.findViewById(R.id.personal_email_field);

        // With a stored Member_id the preview shows the stored name and email, and the contact
        // step counts as done unless the product needs a phone. In that case the icon stays
        // unchecked and the form can still be opened.
        if (prefs.getString("Member_id", null) != null) {
            personalPreview.setVisibility(View.VISIBLE);
            personalNameView.setVisibility(View.VISIBLE);
            personalNumView.setVisibility(View.GONE);
            personalAddressView.setVisibility(View.GONE);
            personalEmailView.setVisibility(View.VISIBLE);
            personalEmailView.setText(prefs.getString("Member_Email", ""));
            if (prefs.getString("Member_id", null) != null) {
                personalNameView.setText(prefs.getString("Member_Name", ""));
            }

            if (!product.requiresPhone()) {
                // The form is marked valid here so that the pay button accepts it without the user
                // ever opening it.
                personalInfoForm.setValid(true);
                personalInfoImage.setImageResource(R.drawable.checked_icon);
                personalInfoChecked = true;
            } else {
                personalInfoForm.setValid(false);
                personalInfoImage.setImageResource(R.drawable.add);
                personalInfoChecked = false;
                paymentPersonalField.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // Once frame2 exists it is only made visible again, reusing the form
                        // already in it; showFragment2 runs only on the first tap.
                        final View frame2 = findViewById(R.id.content_frame2);
                        toolbarTitle.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_contact"));
                        if (frame2 != null) {
                            frame2.setVisibility(View.VISIBLE);
                            return;
                        }

                        showFragment2(personalInfoForm);
                    }
                });

            }
        } else {

            // Without a stored Member_id, a tap on the contact row always opens or re-shows the
            // form, with the same reuse of frame2.
            paymentPersonalField.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View view) {
						final View frame2 = findViewById(R.id.content_frame2);
						toolbarTitle.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_contact"));
						if (frame2 != null) {
							frame2.setVisibility(View.VISIBLE);
							return;
						}
						showFragment2(personalInfoForm);
					}
            });
        }
	}

	/**
	 * Sets the subtotal and transport rows for quantity 1, so the subtotal starts as one unit
	 * price. The transport row is hidden for products without a transport fee, but its price text
	 * is still filled.
	 */
	private void setupSubTotal() {
		LinearLayout subTotalLayout = findViewById(R.id.payment);
		TextView subTotalText = subTotalLayout.findViewById(R.id.subTotal);
		subTotalText.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_subtotal")); ;
		subTotalView = subTotalLayout.findViewById(R.id.subTotal_price);
		if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE) {
			subTotalView.setText(AppUtils.formatPrice(
					BigDecimal.valueOf(product.getSalePrice())));
		} else if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {
			subTotalView.setText(AppUtils.formatPrice(
					BigDecimal.valueOf(product.getNormalPrice())));
		}

        RelativeLayout transportLayout = subTotalLayout.findViewById(R.id.transport_layout);

        int transportVisibility = product.hasTransportFee() ? View.VISIBLE : View.GONE;
        transportLayout.setVisibility(transportVisibility);

        TextView transportTextLabel = subTotalLayout.findViewById(R.id.transport);
        transportTextLabel.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_transport_fee"));
        transportPriceView = subTotalLayout.findViewById(R.id.transport_price);
        // Uses the same free shipping rule as the quantity buttons, applied to a single unit.
        transportPriceView.setText(AppUtils.formatPrice(firstShippingFee()));

        TextView subTotalCurrency = subTotalLayout.findViewById(R.id.subTotal_currency);
        subTotalCurrency.setText(String.valueOf(product.getCurrency()));

        TextView transportCurrency = subTotalLayout.findViewById(R.id.transport_currency);
        transportCurrency.setText(String.valueOf(product.getCurrency()));


		

	}

	/**
	 * The shipping fee at quantity 1: free once the unit price reaches the free-shipping amount,
	 * the same rule the +/- buttons apply.
	 */
	private BigDecimal firstShippingFee() {
		// Any price type other than sale falls to the normal price here. Example: with a unit
		// price of 60 and a threshold of 50 the fee is 0; with a unit price of 20 it is the
		// product's shipping fee.
		Double unitPrice = product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE ? product.getSalePrice() : product.getNormalPrice();
		if (unitPrice != null && BigDecimal.valueOf(unitPrice).compareTo(BigDecimal.valueOf(product.getFreeShippingAmount())) >= 0) {
			return BigDecimal.ZERO;
		}
		return BigDecimal.valueOf(product.getShippingFee());
	}

	/**
	 * Sets the content view, so it must run before any other setup method looks up views. It also
	 * applies the theme's "Header" and "Header_Font" colors to the toolbar and its title.
	 */
	private void setupToolbar(){
        setContentView(R.layout.payment);

		// Setup titleBar's layout
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

		setSupportActionBar(toolbar);

        // The custom title TextView shows the page title; the built-in action bar title is turned
        // off below.
        toolbarTitle.setText(product.getPageTitle());
		toolbarTitle.setTextColor(theme.getColor("Header_Font"));
		toolbarTitle.setTypeface(App.appTypeface);
        toolbar.setBackgroundColor(theme.getColor("Header"));

		final ActionBar actionBar = getSupportActionBar();

		// One app id gets the stat_back icon; every other id, the listed ones included, gets the
		// left arrow. Both are scaled to 60% in each direction.
		switch (AppUtils.getAppId(this)) {
		case "com.example.sports.clubapp":
			actionBar.setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.stat_back, 0.6f, 0.6f));
			break;
		case "com.example.demo.appbuilder":
		case "com.example.appbuilder.manager":
		case "com.sample.mobilebuilder.manager":
		default:
			actionBar.setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, 0.6f, 0.6f));
			break;
		}

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Status Bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			int color = Color.parseColor(theme.getColorHex("Header"));
			color = AppUtils.darkenColor(color);

			// finally change the color
			window.setStatusBarColor(color);
		}
	}

    /**
     * Icon and flag are set together so that methodChecked always matches what the row shows.
     */
    private void showSinglePaymentIcon() {
        paymentMethodImage.setImageResource(R.drawable.checked_icon);
        methodChecked = true;
    }

    private void showUncheckedPaymentIcon() {
        paymentMethodImage.setImageResource(R.drawable.add);
        methodChecked = false;
    }

	
	/**
	 * Shows the add icon tinted red and clears personalInfoChecked, so closing the form no longer
	 * triggers the scroll. The resources come from the activity passed in.
	 */
	public void showPersonalInfoError(Activity activity) {
		Bitmap error = BitmapFactory.decodeResource(activity.getResources(), R.drawable.add);
		Bitmap tintedError = AppUtils.tintBitmap(error, Color.RED);
		personalInfoImage.setImageBitmap(tintedError);
		personalInfoChecked = false;
	}

	public void padExpiryMonth(final CreditCardForm form, String expMonth, String expYear, String cvv) {
		if (expMonth.length() == 1) {
			int month = Integer.parseInt(expMonth);
			if (month > 0 && month < 10) {
				String monthText = "0" + month;
			}
		}
	}
	
	public void setPersonalName(String name){
		 personalNameView.setText(name);
	}
	
	/**
	 * The two address lines are joined with a newline, so the preview shows them on separate
	 * lines.
	 */
	public void setPersonalAddress(String address1, String address2){
		personalAddressView.setText(address1 + "\n" + address2);
	}
	
	public void setPersonalNumber(String phone){
		personalNumView.setText(phone);
	}
	
	public void setPersonalEmail(String email){
		personalEmailView.setText(email);
	}

	/**
	 * Sets the checked icon together with the flag that onBackPressed reads.
	 */
	public void markPersonalInfoChecked() {
		personalInfoImage.setImageResource(R.drawable.checked_icon);
		personalInfoChecked = true;
	}

	/**
	 * Changes only the icon; whether the card is accepted is decided by creditCardDialog.isValid
	 * when the pay button is pressed.
	 */
	public void markCreditCardChecked() {
		creditCardImage.setImageResource(R.drawable.checked_icon);
	}

	public void markCreditCardUnchecked() {
		creditCardImage.setImageResource(R.drawable.add);
	}

	/**
	 * Closes overlays in order before leaving. The payment frame is removed first; otherwise a
	 * visible contact frame is handled. Only when neither is showing does the normal back action
	 * run.
	 */
	@Override
    public void onBackPressed() {
        View frame3 = findViewById(R.id.content_frame3);
        if (frame3 != null) {
            ViewGroup parent = (ViewGroup)frame3.getParent();
            // Removing the frame from its parent means the next showFragment3 inflates a fresh
            // frame.
            parent.removeView(frame3);
            return;
        }

        View frame2 = findViewById(R.id.content_frame2);
        if (frame2 != null && frame2.getVisibility() != View.GONE) {
            if (personalInfoForm.isVisible()) {
                // The form is submitted before the flags are read below, so any change it makes to
                // them counts for the scroll check.
                personalInfoForm.submit();
                toolbarTitle.setText(product.getPageTitle());
                frame2.setVisibility(View.GONE);
                if(personalInfoChecked && methodChecked){
                    // When both payment method and contact are checked, the page scrolls to its
                    // end after a 500 ms delay. The scroll is posted to the ScrollView so that it
                    // runs on the view's queue.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    }, 500);
                }
                return;
            }
            // While frame2 is visible but the form is not, the back press is consumed and nothing
            // else happens.
            return;
        }

        super.onBackPressed();
    }

	/**
	 * Reads the intent extras, opens the preferences, runs the setup methods, then wires the terms
	 * link, the total row and the pay button.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = this;
		activity = this;
		Bundle bundle = getIntent().getExtras();
		product = bundle.getParcelable("product");
		theme = bundle.getParcelable("ThemeObject");
		labels = bundle.getParcelable("LabelObject");
		appId = bundle.getString("appId");
		apiUrl = bundle.getString("apiUrl");
		// Built before setupPaymentSection, which reads it.
		paymentMethods = new PaymentMethods(product.getPaymentMethods());
		AppUtils.logEvent("current_product_item", product.getProductId() + "   " + product.getName());

		// The preferences file is named by R.string.KEY; buildOrderJson opens the same file for
		// the language.
		prefs = getHostActivity().getSharedPreferences(
				getHostActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
        // Both are cleared here and then recreated as needed by setupPaymentSection.
        creditCardDialog = null;
        personalInfoForm = null;

		setupToolbar();
        setupProductView();
        setupQuantityControls();
        setupPaymentSection();
        setupSubTotal();
		
		
		// Kept so that onBackPressed can scroll it.
		scrollView = findViewById(R.id.scrollView1);
		TextView termsView = findViewById(R.id.terms);
		termsView.setClickable(true);
		termsView.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_t_and_c"));
		termsView.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// Shows the product's terms text in a dialog with a single Close button.
				AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
				builder.setTitle(labels.translate(AppUtils.getLanguage(prefs), "@payment_t_and_c"));
				builder.setMessage(product.getTerms());
				builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

		// Total
		LinearLayout totalPriceLayout = findViewById(R.id.subTotalLayout);
		TextView totalPriceText = totalPriceLayout.findViewById(R.id.total_amount);
		totalPriceText.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_total"));
		TextView totalPriceCurrency = totalPriceLayout.findViewById(R.id.total_amount_currency);
		totalPriceCurrency.setText(product.getCurrency());
		totalAmountView = totalPriceLayout.findViewById(R.id.total_amount_price);
		// The first total matches quantity 1: the unit price plus firstShippingFee, for example 20
		// + 5 = 25, or 60 + 0 = 60 above the threshold.
		if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_SALE) {
			totalAmountView.setText(AppUtils.formatPrice(Calculator.calculate(
					product.getSalePrice(), "+", firstShippingFee().doubleValue())));
		} else if (product.getPriceType() == Gallery.GalleryImageSource.PRICE_TYPE_NORMAL) {
			totalAmountView.setText(AppUtils.formatPrice(Calculator.calculate(
					product.getNormalPrice(), "+", firstShippingFee().doubleValue())));
		}

        View line = findViewById(R.id.buttonShadow);
        line.setBackgroundColor(Color.parseColor("#f2f2f2"));
		// Purchase Button
		final FButton submitButton = findViewById(R.id.submitButton);
		submitButton.setText(
				labels.translate(AppUtils.getLanguage(prefs), "@payment_btn_pay"));
		submitButton.setTypeface(App.appTypeface);
		submitButton.setTextColor(theme.getColor("Button_Pri_Font"));
		submitButton.setButtonColor(theme.getColor("Button_Pri"));
		submitButton.setShadowColor(theme.getColor("Button_Sdw"));

		submitButton.setShadowEnabled(true);
		submitButton.setShadowHeight(2);
		submitButton.setCornerRadius(12);
		
		//call api and checkout
		submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick (View v) {
                // The network is checked first; when offline only the network warning is shown and
                // no form is validated.
                if (AppUtils.isOnline(getHostActivity())) {
                    Boolean creditCardValid = false;
                    // The card check passes when no card dialog exists, which is the case for a
                    // first method that needs no card.
                    if (creditCardDialog == null || creditCardDialog.isValid()) {
                        creditCardValid = true;
                    } else {
                        creditCardValid = false;
                        new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(labels.translate(AppUtils.getLanguage(prefs), "@payment_warning_creditInfo"))
                                .show();
                    }

                    // Both checks run before deciding, so an invalid card and invalid contact
                    // details each show their own warning.
                    Boolean personalInfoValid = false;
                    if (personalInfoForm != null) {
                        if (personalInfoForm.getValid()) {
                            personalInfoValid = true;
                        } else {
                            personalInfoValid = false;
                            new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(labels.translate(AppUtils.getLanguage(prefs), "@payment_warning_personalInfo"))
                                    .show();
                        }
                    }
                    // The order is sent only with valid contact details and, where asked for, a
                    // valid card. personalInfoValid stays false when no form exists.
                    if (personalInfoValid && creditCardValid) {
                        createOrder();
                    }
                } else {
                    new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(labels.translate(AppUtils.getLanguage(prefs), "@payment_warning_network"))
                            .show();
                }
            }

            // Each press creates a new task, stored in createOrderTask so onPause can cancel it.
            private void createOrder() {
				createOrderTask = new CreateOrderTask();
				createOrderTask.execute();
			}
		});
	}
	
	
	/**
	 * A raw AsyncTask: onPreExecute shows a progress dialog, doInBackground runs submitOrder, and
	 * onPostExecute passes the Boolean to handleResult. The response handlers fill the fields
	 * below, and handleResult reads them.
	 */
	class CreateOrderTask extends AsyncTask {

		SweetAlertDialog progressDialog;
		JSONObject orderData;
		String orderId;
		String customerId;
		String paypalUrl;
		String orderUrl;

		Boolean success;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// For one specific app id the progress bar gets the R.color.text_reformabit color.
			progressDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
					.setTitleText("Loading");
			if(AppUtils.getAppId(getHostActivity())
					.equals("com.example.sports.clubapp")) {
				
				progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.text_reformabit));
			}
			progressDialog.show();
			// Results from a previous run are cleared, so handleResult only sees values set by
			// this run.
			orderId = customerId = paypalUrl = null;
			success = false;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return submitOrder(params);
		}

		/**
		 * Runs two requests with SyncHttpClient, whose handlers complete before each call returns,
		 * so success is settled when it is returned. The first request posts createOrder; if it
		 * succeeds with a customerId and an orderId, the second asks for setExpressCheckout and
		 * stores the returned "url". A missing or false status, a server error list, bad JSON or
		 * an HTTP failure at either step leaves success false.
		 */
		protected Boolean submitOrder(Object... params){
			if(AppUtils.isOnline(getHostActivity())){
				JSONObject data =  buildOrderJson();
			RequestParams requestParams =new RequestParams();
				requestParams.put("appId", appId);
				requestParams.put("cartJson",data.toString());

				// With a stored Member_id the login type is "FB", plus the user id and token of
				// the current Facebook AccessToken when one exists. Otherwise the login type is
				// "uuid", sent with the device's Android id.
				if(prefs.getString("Member_id", null) != null){
					requestParams.put("loginType", "FB");
					if(AccessToken.getCurrentAccessToken() != null){
						requestParams.put("loginId", AccessToken.getCurrentAccessToken().getUserId());
						requestParams.put("accessToken", AccessToken.getCurrentAccessToken().getToken());
					}
				}else{
					requestParams.put("loginType", "uuid");
					requestParams.put("uuid", AppUtils.getAndroidId(getHostActivity()));
				}
				AppUtils.logEvent("URLEncoder.encode(main.toString())!!!!!!", data.toString());

				orderUrl = apiUrl + "?action=createOrder";
				AppUtils.logEvent("link!!!!!!", orderUrl);
				
				SyncHttpClient client = new SyncHttpClient();
				client.post(orderUrl, requestParams, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						final String str = new String(responseBody);
						AppUtils.logEvent("str", str);
                        try {
							JSONObject obj = new JSONObject(str);
							AppUtils.logEvent("obj", obj.toString());

							if (!obj.isNull("status")) {
                                success = obj.getBoolean("status");
                                if (success) {
                                    orderData = obj.getJSONObject("data");
                                    // A non-null "error" array means the server refused the order.
                                    // Its first message is shown as a toast on the UI thread,
                                    // success becomes false, and the checkout request is skipped.
                                    if (!orderData.isNull("error") && orderData.getJSONArray("error") != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Toast.makeText(getHostActivity(), orderData.getJSONArray("error").getString(0), Toast.LENGTH_SHORT).show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    success = false;
                                                    return;
                                                }
                                            }
                                        });

                                        success = false;
										return;
									}else{
										// getString throws when a key is missing, which lands in
										// the catch below and sets success to false.
										customerId = orderData.getString("customerId");
										orderId = orderData.getString("orderId");
										AppUtils.logEvent("orderId", orderId);
										if(customerId != null && orderId != null){
											// The placeholders are plain text substitutions. For
											// example, appId "a1" and orderId "99" give apiUrl +
											// "?action=setExpressCheckout&appId=a1&orderId=99".
											String link = apiUrl + "?action=setExpressCheckout&appId=:app_id&orderId=:orderId";
											link = link.replace(":app_id", appId);
											link = link.replace(":orderId", orderId);
											
											AppUtils.logEvent("link", link);
											SyncHttpClient client = new SyncHttpClient();
											// Allows up to 60000 ms (60 s) for the checkout
											// request.
											client.setTimeout(60000);
											client.get(link, new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
													String str = new String(responseBody);
																AppUtils.logEvent("str", str);
																JSONObject obj
																= null;try {
																obj = new JSONObject(str);
																// A missing status counts as failure, the same as an
																// explicit false.
																if (obj.isNull("status")){ success = false;return;}
																success = obj.getBoolean("status");
																if (success){
																	// paypalUrl is set only when this second request
																	// succeeds; handleResult needs it to open the
																	// payment page.
																	paypalUrl = obj.getString("url");
																}
																else return;
															} catch (JSONException e) {
																e.printStackTrace();
																success = false;
																return;
																}
												}
												@Override
												public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
													success = false;
												}
											});
											AppUtils.logEvent("endUser_paypal_LINK", link);
										}else{
											success = false;
											return;
										}
									}
								}else{
                                    success = false;
                                    return;
                                }
							}else{success = false;return;}
                        } catch (JSONException e) {
                            e.printStackTrace();
                            success = false;
                            return;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        success = false;
                    }
				});

			}else{
				// When offline the method returns false without sending any request.
				return false;
			}
return success;
}

		/**
		 * Closes the progress dialog and, when the order and checkout requests both succeeded and
		 * the device is still online, opens the checkout URL in a PaymentFragment inside the
		 * content_frame3 overlay. With ids missing it shows an error dialog.
		 */
		protected void handleResult(Boolean result) {
			super.onPostExecute(result);


			// Stops early if there is no host activity left to show dialogs on.
			if (getHostActivity() == null)
				return;
            
			if (progressDialog.isShowing()) progressDialog.cancel();

            if (result && paypalUrl != null) {
                if (AppUtils.isOnline(getHostActivity())) {
                    if (customerId != null && orderId != null) {
                        String paypalLink = apiUrl
                                + "?action=setExpressCheckout&appId=:app_id&orderId=:orderId";
                        AppUtils.logEvent("endUser_paypal_LINK", paypalLink.replace(":order_id", orderId) );

						PaymentFragment paymentFragment = PaymentFragment.newInstance(paypalUrl);
						showFragment3(paymentFragment);
						
					} else {
						new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("Oops...").setContentText("Something went wrong! Please try again.").show();
						return;
					}
				}else{
					progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
					progressDialog.setTitleText("Oops...!").setContentText("Please check your network.").setConfirmText("OK");
				}

			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// submitOrder returns a Boolean on every path, so this cast receives a Boolean.
			handleResult((Boolean)result);
		}
	}

	/**
	 * Hides the soft keyboard for any menu item. The home arrow runs onBackPressed, so it closes
	 * overlays in the same order as the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);

		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (createOrderTask != null) {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
            // onPostExecute, so handleResult does not run after the screen is left.
            createOrderTask.cancel(true);
			createOrderTask = null;
		}
	}

	/**
	 * Wraps the product's payment method list. Only the first entry decides whether card details
	 * are needed and is sent as paymentMethod. The list needs at least one entry, since get(0)
	 * throws on an empty list.
	 */
	class PaymentMethods {
	    String firstMethod;
	    ArrayList<String> methods;
		public boolean creditCardRequired = false;

	    public PaymentMethods(ArrayList<String> methods) {
            this.methods = methods;
            firstMethod = methods.get(0);
			String paymentMethod = methods.get(0);
			// every method other than PayPal collects card details in the app
			switch (paymentMethod) {
				case "paypal":
					creditCardRequired = false;
					break;
				default:
					creditCardRequired = true;
			}
        }

		public boolean isCreditCardRequired() {
			return creditCardRequired;
		}

        public boolean hasSingleMethod() {
            return methods.size() == 1;
        }

        public int getMethodCount() {
            return methods.size();
        }

        public String getFirstMethod() {
            return firstMethod;
        }
    }

	/**
	 * Shows the preview and shows or hides the name, phone and address rows by the product's
	 * requirements; the email row's visibility is left as it is.
	 */
	public void showPersonalPreview() {
		LinearLayout personalPreview = payerInfoLayout.findViewById(R.id.pesonal_preview);
		personalPreview.setVisibility(View.VISIBLE);
		if (product.requiresName()) {
			personalNameView.setVisibility(View.VISIBLE);
		} else {
			personalNameView.setVisibility(View.GONE);
		}

		if (product.requiresPhone()) {
			personalNumView.setVisibility(View.VISIBLE);
		} else {
			personalNumView.setVisibility(View.GONE);
		}

		if (product.requiresAddress()) {
			personalAddressView.setVisibility(View.VISIBLE);
		} else {
			personalAddressView.setVisibility(View.GONE);
		}
	}

    /**
     * With a stored Member_id only the email row stays visible in the preview; without one the
     * whole preview is hidden.
     */
    public void refreshPersonalPreview() {
        LinearLayout personalPreview = payerInfoLayout.findViewById(R.id.pesonal_preview);
        if (prefs.getString("Member_id", null) != null) {
            personalPreview.setVisibility(View.VISIBLE);
            personalNameView.setVisibility(View.GONE);
            personalNumView.setVisibility(View.GONE);
            personalAddressView.setVisibility(View.GONE);
            personalEmailView.setVisibility(View.VISIBLE);
        } else {
            personalPreview.setVisibility(View.GONE);
        }
    }
}
