/*
 * Shows one order: its image in two views, its plan name, a dialog with the order's own terms, a
 * fixed terms dialog, and a WebView that loads the order details by HTTP POST. The order comes
 * from setOrder before the fragment is shown, or from saved state after it is recreated.
 * onCreateView caches every view, and onActivityCreated fills them and starts the WebView request,
 * so the order must be set by then.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;

import org.apache.http.util.EncodingUtils;

public class OrderDetailFragment extends ToolbarFragment {
	
	private ImageView orderImage, orderThumb;
	private TextView orderName;
	private RelativeLayout detailLayout;
	/**
	 * Must be non-null when onActivityCreated runs, since it is dereferenced there without a
	 * check.
	 */
	private OrderList.Order order;
	private SimpleBodyDialog detailDialog;
	private ScrollingBodyDialog termsDialog;
	private TextView termsButton;

	private ThemeColors theme;
	private String baseUrl;
	private String appId;
	private View rootView;
	private StringResolver labels;
	private WebView webView;
	public void setOrder(OrderList.Order order) {
		this.order = order;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (getActivity() == null)
				return;
			// A saved order and title replace whatever setOrder supplied, so a recreated fragment
			// shows the same order.
			if (savedInstanceState!= null) {
				order = (OrderList.Order) savedInstanceState.getSerializable("mMyOrder");
				title = savedInstanceState.getString("fragmentTitle");

			}
		baseUrl = App.apiBaseUrl;
		appId = App.appCode;
		labels = App.stringResolver;
		theme = App.themeManager;
		applyThemeStyle(rootView, theme, title);


		// The same image URL is loaded into both the large image and the thumbnail, each with the
		// loading drawable as placeholder and error image.
		App.imageRequestManager.load(order.getImageUrl()).placeholder(R.drawable.loading).error(R.drawable.loading).centerCrop()
				.fit().into(orderImage);
		App.imageRequestManager.load(order.getImageUrl()).placeholder(R.drawable.loading).error(R.drawable.loading).centerCrop()
				.fit().into(orderThumb);
		orderName.setText(order.getPlanName());
		detailLayout.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				// Built anew on each tap, with the title from the plan name and the body from
				// order.getTerms().
				detailDialog = new SimpleBodyDialog(getActivity(),
						android.R.style.Theme_Black);
				detailDialog.setCancelable(true);
				detailDialog.setTitle(order.getPlanName());

				detailDialog.setBody(order.getTerms());
				detailDialog.setPositiveText("確定");
				detailDialog.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						detailDialog.cancel();
					}
				});
				detailDialog.show();
			}
		});
		termsButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				termsDialog = new ScrollingBodyDialog(getActivity(),
						android.R.style.Theme_Black);
				termsDialog.setCancelable(true);
				termsDialog.setTitle("服務條款!");

				termsDialog.setBody("服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
						"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
						"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
						"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
						"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款");
				termsDialog.setPositiveText("確定");
				termsDialog.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						termsDialog.cancel();
					}
				});
				termsDialog.show();
			}
		});
		// Falls back to an empty login id when there is no current access token, so the request is
		// still sent.
		String loginId = AccessToken.getCurrentAccessToken() !=null ? AccessToken.getCurrentAccessToken().getUserId() : "";
		// Only the order number and login id are URL-encoded; app id and login type are fixed
		// text. For example, order number "A 1" is sent as "orderProductId=A%201".
		String postData = "orderProductId="+Uri.encode(order.getOrderNumber())+"&"+ "appId="+ "com.example.sports.studio"+"&"+"loginType="+"FB"+"&"+"loginId="+Uri.encode(loginId);
		webView.postUrl("https://orders.example/webview/orderProductDetails.php",
				EncodingUtils.getBytes(postData, "BASE64"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}




	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.reformabit_my_order_view, container, false);
		
		orderImage = rootView.findViewById(R.id.order_image);
		orderThumb = rootView.findViewById(R.id.order_thumb);
		orderName = rootView.findViewById(R.id.order_name);
		detailLayout = rootView.findViewById(R.id.detail_layout);
		termsButton = rootView.findViewById(R.id.terms_and_condition_button);
		webView = rootView.findViewById(R.id.webview);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// putSerializable needs OrderList.Order to be Serializable; the title goes under
		// "fragmentTitle", the key onActivityCreated reads.
		savedInstanceState.putSerializable("mMyOrder", order);
		savedInstanceState.putString("fragmentTitle", title);
		super.onSaveInstanceState(savedInstanceState);

	}
}
