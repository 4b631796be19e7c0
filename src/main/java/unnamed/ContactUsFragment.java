/*
 * Shows the contact links of one navigation category as a list and turns a tap on a row into an
 * outbound action, such as opening a social app, an email chooser, the dialer or an in-app web
 * page. The page position comes from setPosition or from saved state. onActivityCreated turns that
 * position into a category id through the app-wide navigation index and then sets up the adapter
 * and the click listener. Both the adapter and the click handler read the shared category and
 * repository by row position. The link key found that way selects an action type and a value from
 * the nav config.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.como.library.App;

public class ContactUsFragment extends ManagedFragment {

	private String TAG = "ContactUsListView";

	private ListView listView = null;
	/**
	 * -1 means no position has been given yet, and onActivityCreated does nothing while it stays
	 * -1.
	 */
	private int position = -1;

	private NavConfig navConfig;
	private StringResolver labels;
	private ThemeColors theme;
	private CategoryIndex categories;
	private ContactRepository repository;
	private AppSettings settings;

	String category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		listView = (ListView) inflater.inflate(
				R.layout.contact_list, container, false);

		listView.setBackgroundResource(android.R.color.white);

		return listView;
	};

	public void setPosition(int pos) {
		position = pos;
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saving the position lets a recreated fragment find its category again.
		savedInstanceState.putInt("mPos", position);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize position
		if (savedInstanceState != null && position == -1) {
			// The saved value is used only when setPosition has not already supplied one, so an
			// explicit position wins over restored state.
			position = savedInstanceState.getInt("mPos");
		}

		// With no position there is no category, so the list gets no adapter or listener and stays
		// empty.
		if (position == -1)
			return;

		// These globals must be read before getItemId and before the adapter is created, because
		// both use them.
		theme = App.themeManager;
		labels = App.stringResolver;
		settings = App.appSettings;
		navConfig = App.navConfig;
		repository = App.contactRepository;
		categories = App.navigation;

		category = categories.getItemId(position);

		listView.setAdapter(new ContactListAdapter());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition,
					long itemId) {

				// Every action below needs the activity, so clicks that arrive after the fragment
				// is detached are ignored.
				if (getActivity() == null)
					return;

				// The row position maps to a key, and both the action type and its value come from
				// navConfig. A type that matches no case leaves the switch without doing anything.
				String linkKey = repository.getLinkKey(category, itemPosition);

				switch (navConfig.getActionType(linkKey)) {
				case "facebookClient":
					String fbStr = navConfig.getValue(linkKey);
					Uri uri = Uri.parse(fbStr);

					// The Facebook app is tried first, with the page link wrapped in its
					// facewebmodal URI. If starting it throws, for example when the app is not
					// installed, the raw link opens as a plain view intent.
					Intent maybeFacebookApp = new Intent(Intent.ACTION_VIEW, Uri
							.parse("fb://facewebmodal/f?href=" + uri));
					maybeFacebookApp.setPackage("com.facebook.katana");
					try {
						startActivity(maybeFacebookApp);
					} catch (Exception e) {
						Intent catchIntent = new Intent();
						catchIntent.setAction(Intent.ACTION_VIEW);
						catchIntent.setData(Uri.parse(fbStr));
						startActivity(catchIntent);
					}

					break;
				case "defaultEmailClient":
					String address = navConfig.getValue(linkKey);
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("message/rfc822");
					// EXTRA_EMAIL takes an array of recipients, so the single address is wrapped
					// in one.
					email.putExtra(Intent.EXTRA_EMAIL,
							new String[] { address });
					email.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
					email.putExtra(Intent.EXTRA_TEXT, "body of email");
					try {
						startActivity(Intent.createChooser(email,
								"Send mail..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(
								getActivity(),
								"There are no email clients installed.",
								Toast.LENGTH_SHORT).show();
					}

					break;
				case "defaultPhoneClient":
					// The dial intent starts only when some activity can handle it. Otherwise the
					// tap does nothing.
					Uri numberURI = Uri.parse("tel:"
							+ navConfig.getValue(linkKey));
					// Create the intent with that URI.
					final Intent callIntent = new Intent(Intent.ACTION_DIAL,
							numberURI);
					// See if the phone call intent is available on this
					// platform.
					if (getActivity().getPackageManager()
							.queryIntentActivities(callIntent, 0).size() > 0) {
						// Open the dialer
						startActivity(callIntent);
					}

					break;
				case "instagramClient":
					String instagramStr = navConfig.getValue(linkKey);
					// rewrite profile links into the form the Instagram app opens
					String processedInstagramStr = instagramStr.replaceAll("https://instagram.com/", "http://instagram.com/_u/");

					Uri instagramUri = Uri.parse(processedInstagramStr);

					Intent maybeInstagramApp = new Intent(Intent.ACTION_VIEW,
							instagramUri);
					maybeInstagramApp.setPackage("com.instagram.android");
					try {
						startActivity(maybeInstagramApp);
					} catch (Exception e) {
						Intent catchIntent = new Intent();
						catchIntent.setAction(Intent.ACTION_VIEW);
						// The fallback opens the original link, not the rewritten one.
						catchIntent.setData(Uri.parse(instagramStr));
						startActivity(catchIntent);
					}

					break;
				case "whatsappClient":
					try {
						String whatsappStr = navConfig.getValue(linkKey);
						// The smsto: scheme plus the stored number addresses a chat, and
						// setPackage limits it to WhatsApp. Any failure is only logged.
						Uri whatsappUri = Uri.parse("smsto:" + whatsappStr);

						Intent whatsappIntent = new Intent(
								Intent.ACTION_SENDTO, whatsappUri);
						whatsappIntent.setPackage("com.whatsapp");
						startActivity(Intent.createChooser(whatsappIntent, ""));

					} catch (Exception exception) {
						exception.printStackTrace();
					}
					break;
				case "webView":

					String webStr = navConfig.getValue(linkKey);

					// The link opens inside the app with the header font and header colours. The
					// hosting activity performs the transition, and it must implement
					// FragmentCallback or the cast throws ClassCastException.
					WebViewFragment frag = WebViewFragment.newInstance(webStr, theme.getColor("Header_Font"), theme.getColor("Header"));
					FragmentCallback callback = ((FragmentCallback) getActivity());
					if (callback != null) {
						callback.onFragmentAction(true, frag, 0);
					}

					break;
				case "lineClient":
					String lineStr = navConfig.getValue(linkKey);
					String url = "line://ti/p/~" + lineStr;
					try {
						AppUtils.logEvent("sendText", url);
						Intent lineIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						startActivity(lineIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		});
	}

	/**
	 * Rows are read straight from the repository by position. getItem returns null, so callers
	 * must work from the position, which getItemId also returns.
	 */
	class ContactListAdapter extends BaseAdapter {

		private ContactListAdapter() {
		}

		@Override
		public int getCount() {
			// The row count is the number of entries in the category's config store. It must line
			// up with the per-position icon, title and link lookups, or those lookups go out of
			// step.
			return repository.getConfigStore(category).getEntries().size();
		}

		@Override
		public Object getItem(int itemPosition) {
			return null;
		}

		@Override
		public long getItemId(int itemPosition) {
			return itemPosition;
		}

		@Override
		public View getView(int itemPosition, View convertView, ViewGroup parent) {

			// Recycled row views are reused and every field is set again below, so any new field
			// must also be set on every call.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				view = inflater.inflate(R.layout.contact_row, parent,
						false);
			}

			ImageView contactIcon = view.findViewById(R.id.row_icon);

			String iconName = repository.getIconName(category, itemPosition);
			AppUtils.logEvent("uri", iconName);
			// The icon is looked up by drawable name at run time, and getIdentifier returns 0 when
			// no drawable has that name.
			int imageResource = getResources().getIdentifier(iconName,
					"drawable", getActivity().getPackageName());

			contactIcon.setImageResource(imageResource);

			final TextView rowTitle = view
					.findViewById(R.id.row_title);
			rowTitle.setText(repository.getTitle(category, itemPosition));
			rowTitle.setTypeface(App.appTypeface);
			rowTitle.setTextColor(theme.getColor("Font_main"));

			return view;
		}

	}

}
