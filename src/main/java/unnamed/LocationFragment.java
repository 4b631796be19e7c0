/*
 * Shows one location entry: a map with a pin at its coordinates, its title, two counts, office
 * hours and, when a phone number exists, a button that opens the dialer. onCreateView inflates the
 * layout and hides the call button. On a fresh start, onActivityCreated takes the theme and string
 * resolver from App, styles the toolbar and calls bindLocation. bindLocation reads the entry at
 * index from the settings passed to setSettings, fills the views and requests the map
 * asynchronously. onMapReady then places the marker using the coordinates and pin bitmap that
 * bindLocation stored; on restored state the fragment only reads back index and title and sends a
 * back press.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dralevan.SecondStage.MainActivity;

import info.hoang8f.widget.FButton;

public class LocationFragment extends ToolbarFragment implements OnMapReadyCallback {
    /**
     * Kept between onCreateView calls; finding it already set on a later call makes the fragment
     * send a back press to the activity.
     */
    private View rootView;

    private GoogleMap mapController;
    private MapFragment mapFragment;

    /**
     * Full-size pin decoded in onCreateView; bindLocation halves it into scaledPin, which
     * onMapReady draws.
     */
    private Bitmap pinBitmap;
    private Bitmap scaledPin;
    private FButton callButton;
    private View buttonShadow;
    private RelativeLayout darkLayout;
    private TextView titleText, remainNumText, useNumText, officeHourLabel, officeHourText;

    /**
     * Parsed from settings in bindLocation and read by onMapReady for both the marker and the
     * camera.
     */
    private double longitude;
    private double latitude;

    /**
     * Must be given through setSettings before onActivityCreated, since bindLocation reads every
     * shown value from it.
     */
    private ContactRepository.ConfigStore settings;
    private SharedPreferences preferences;
    private ThemeColors theme;
    private StringResolver labels;

    /**
     * Picks the manager that holds the nested map: the activity's manager below Lollipop, the
     * child fragment manager from Lollipop on. Returns null when no fragment with that id is
     * registered there.
     */
    @SuppressLint("NewApi")
    private MapFragment findMapFragment() {
        FragmentManager manager;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            manager = getFragmentManager();
        else
            manager = getChildFragmentManager();
        return (MapFragment) manager.findFragmentById(R.id.map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops a map fragment left under the map id in the activity's manager, so inflating the
        // layout's map fragment does not meet one already registered under that id.
        MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (map != null)
            getFragmentManager().beginTransaction().remove(map).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
        pinBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.location_pin_y);

        // A second view creation for the same instance sends a back press to the activity;
        // inflation below still goes ahead.
        if (rootView != null)
            getActivity().onBackPressed();
        // If inflation throws InflateException, rootView keeps whatever it held before.
        try {
            rootView = inflater.inflate(R.layout.location_map,
                    container, false);
        } catch (InflateException e) {

        }
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        darkLayout = rootView.findViewById(R.id.RelativeLayoutdark);
        titleText = rootView.findViewById(R.id.TitleText);
        remainNumText = rootView.findViewById(R.id.qRemainNum);
        useNumText = rootView.findViewById(R.id.qUseNum);
        officeHourText = rootView.findViewById(R.id.qRemainText);
        officeHourLabel = rootView.findViewById(R.id.textViewOH);
        buttonShadow = rootView.findViewById(R.id.buttonShadow);
        callButton = rootView.findViewById(R.id.moreButton);

        // Hidden until bindLocation finds a non-empty phone number.
        buttonShadow.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);

        AppUtils.logEvent("LocationItem", "end");

        return rootView;
    }

    /**
     * Requires settings, theme and labels to be set and index to be valid. Fills the latitude,
     * longitude and scaledPin fields that onMapReady uses.
     */
    private void bindLocation() {
        String latitudeText;
        String longitudeText;
        String value = this.settings.getValue(this.index, ContactRepository.TITLE);

        latitudeText = this.settings.getValue(this.index, ContactRepository.LATITUDE);
        longitudeText = this.settings.getValue(this.index, ContactRepository.LONGITUDE);

        // parseDouble needs numeric text such as "22.3". Null throws NullPointerException and
        // other text throws NumberFormatException, either of which stops the binding here.
        latitude = Double.parseDouble(latitudeText);
        longitude = Double.parseDouble(longitudeText);

        // Looks first in the fragment's own manager, then in the one findMapFragment chooses for
        // the API level.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        if (mapFragment == null)
            mapFragment = findMapFragment();
        // onMapReady runs later on the main thread and uses the coordinate and pin fields set in
        // this method.
        mapFragment.getMapAsync(this);


        View map = rootView.findViewById(R.id.map);
        ViewGroup.LayoutParams mapLayoutParams = map.getLayoutParams();
        // Map height is 60% of the stored screen height, truncated: 1920 gives 1152, and the 1280
        // default gives 768.
        mapLayoutParams.height = (int) (preferences.getInt("screenHeight", 1280) * 0.6);
        // Halves each side with integer division and no filtering, e.g. a 97x128 pin becomes
        // 48x64.
        scaledPin = Bitmap.createScaledBitmap(pinBitmap, pinBitmap.getWidth() / 2, pinBitmap.getHeight() / 2, false);

        darkLayout.setBackgroundColor(theme.getColor("Location_Bg"));
        value = this.settings.getValue(this.index, ContactRepository.TITLE);
        // Each stored value goes through the string resolver, using the language saved in
        // preferences, before display. The same translate-then-style pattern repeats for the
        // fields below.
        this.titleText.setText(labels.translate(AppUtils.getLanguage(preferences), value));
        this.titleText.setTypeface(App.appTypeface);
        this.titleText.setTextColor(theme.getColor("Location_Opac_Font"));

        value = this.settings.getValue(this.index, ContactRepository.REMAIN_NUM);
        this.remainNumText.setText(labels.translate(AppUtils.getLanguage(preferences), value));
        this.remainNumText.setTypeface(App.appTypeface);
        this.remainNumText.setTextColor(theme.getColor("Location_Opac_Font"));

        value = this.settings.getValue(this.index, ContactRepository.USE_NUM);
        this.useNumText.setText(labels.translate(AppUtils.getLanguage(preferences), value));
        this.useNumText.setTypeface(App.appTypeface);
        this.useNumText.setTextColor(theme.getColor("Location_Opac_Font"));

        officeHourLabel.setTextColor(theme.getColor("Location_Opac_Font"));
        officeHourLabel.setBackgroundColor(theme.getColor("Header"));
        // A fixed key rather than a settings value is translated here, as for the call button text
        // further down.
        officeHourLabel.setText(labels.translate(AppUtils.getLanguage(preferences), "@location_officehr"));

        value = this.settings.getValue(this.index, ContactRepository.OFFICE_HOUR);
        officeHourText.setText(labels.translate(AppUtils.getLanguage(preferences), value));
        officeHourText.setTextColor(theme.getColor("Font_main"));
        officeHourText.setTypeface(App.appTypeface);

        String phone = this.settings.getValue(this.index, ContactRepository.PHONE);
        AppUtils.logEvent("photnTemp", phone);
        // A null or empty phone keeps the call button and its shadow hidden; any other value shows
        // and styles them.
        if (phone == null || phone.length() == 0) {
            buttonShadow.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
        } else {
            buttonShadow.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.VISIBLE);
            buttonShadow.setBackgroundColor(theme.getColor("Location_Bg"));
            callButton.setText(labels.translate(AppUtils.getLanguage(preferences), "@location_btn_call"));
            callButton.setTextColor(theme.getColor("Button_Pri_Font"));
            callButton.setButtonColor(theme.getColor("Button_Pri"));
            callButton.setShadowColor(theme.getColor("Button_Sdw"));
            callButton.setShadowEnabled(true);
            callButton.setShadowHeight(2);
            callButton.setCornerRadius(12);

            callButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Reads the number again at click time, so it follows the settings and index
                    // current then. ACTION_DIAL only opens the dialer with the number filled in;
                    // it does not place the call.
                    Uri number = Uri.parse("tel:" + settings.getValue(LocationFragment.this.index, ContactRepository.PHONE));
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                    // Starts the intent only when some activity can handle it; startActivity with
                    // no handler would throw ActivityNotFoundException.
                    if (getActivity().getPackageManager().queryIntentActivities(callIntent, 0).size() > 0) {
                        startActivity(callIntent);
                    }
                }
            });

        }
    }

    @Override
    public void onMapReady(GoogleMap controller) {
        this.mapController = controller;

        // Anchoring at (0.5, 0.5) centres the pin image on the coordinates instead of putting its
        // bottom edge there.
        this.mapController.addMarker(
                new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(scaledPin))
                        .anchor(0.5f, 0.5f).position(new LatLng(latitude, longitude)));

        // Jumps to zoom 10 on the point, then animates in to zoom 15 over 500 ms with no
        // completion callback.
        this.mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10f));
        this.mapController.animateCamera(CameraUpdateFactory.zoomTo(15f), 500, null);
    }

    public void setSettings(ContactRepository.ConfigStore settings) {
        this.settings = settings;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restore saved instance state
        if (savedInstanceState != null) {
            // On the restored path only index and title come back, followed by a back press;
            // theme, labels and bindLocation are skipped.
            this.index = savedInstanceState.getInt("mPos");
            this.title = savedInstanceState.getString("fragmentTitle");
            getActivity().onBackPressed();
        }

        if (savedInstanceState == null) {
            this.theme = App.themeManager;
            this.labels = App.stringResolver;

            // applyThemeStyle and setupMenu are inherited; the menu is set up only when the host
            // is MainActivity.
            this.applyThemeStyle(rootView, this.theme, this.title);

            if (getActivity() instanceof MainActivity) {
                this.setupMenu(rootView, (MainActivity) getActivity());
            }

            this.bindLocation();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in onActivityCreated.
        outState.putInt("mPos", index);
        outState.putString("fragmentTitle", this.title);
    }

}
