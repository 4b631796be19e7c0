/*
 * Scans QR codes with the camera and, when a code holds a JSON object with "id" and "name", opens
 * a TransactionFragment for that customer. Camera setup runs in startCamera, which is reached from
 * onActivityCreated when permission is already held, or from the permission result for request
 * code 999. onResume and onPause restart and stop the preview while the reader exists. The
 * scanEnabled flag gates the handoff. One accepted scan or hiding the page clears it. Tapping the
 * resume view, onActivityCreated, or becoming visible sets it again.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScannerFragment extends ManagedFragment implements
		QRCodeReaderView.OnQRCodeReadListener {
	private SharedPreferences prefs;
	/**
	 * Stays -1 until setPosition is called, and is written to the saved state under "mPos".
	 */
	private int position = -1;
	private QRCodeReaderView qrReaderView;
	private TextView resumeView;
	private View rootView;
	private boolean scanEnabled;
	private TransactionFragment transactionFragment;
	
	private void startCamera() {
		AppUtils.logEvent("QRCAMERA","START");
		try{
			// startCamera is reached from both onActivityCreated and the permission result. This
			// guard makes the setup run once per view; onDestroyView clears the reader.
			if(qrReaderView != null){
				return;
			}
			
			// The view lookups here need rootView, so startCamera must run after onCreateView.
			this.qrReaderView = 
					this.rootView.findViewById(R.id.qrView);    

		    ImageView finderView = rootView.findViewById(R.id.qr_view_finder);
		    finderView.setImageResource(R.drawable.qr_background);
		    finderView.bringToFront();
		    
		    this.qrReaderView.setOnQRCodeReadListener(this);
		    this.qrReaderView.setQRDecodingEnabled(true);
	
		    // Use this function to change the autofocus interval
		    this.qrReaderView.setAutofocusInterval(500L);
	
		    // Use this function to enable/disable Torch
		    this.qrReaderView.setTorchEnabled(false);
	
		    this.qrReaderView.setBackCamera();
		    qrReaderView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					qrReaderView.forceAutoFocus();
				}
			});
		    //Start opening camera.
		    this.qrReaderView.startCamera();
		}
		catch(RuntimeException e){			
			AppUtils.logEvent("qrCodeReaderView", "Can not openDriver: "
			          + e.getMessage());
		}
	}

	// Setter for POSITION
	public void setPosition(int position) {
		this.position = position;
	}

	// Scan function.
	// The customer info will be parsed and sent to the transaction page
	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		// This literal check runs before any parsing. For example, {"name":"A","id":"1"} or {
		// "id":"1"} does not contain the exact sequence {"id": and is ignored without a toast.
		if (text.contains("{\"id\":")) {
			try {
				JSONObject customer = new JSONObject(text);
				// getString throws JSONException when "id" or "name" is missing, which reaches the
				// warning toast below.
				String id = customer.getString("id");
				String name = customer.getString("name");
				// Codes are parsed even while scanning is disabled; only the handoff to the
				// transaction page is gated.
				if (id != null && name != null && scanEnabled) {
					// The flag is cleared before navigating, so later frames showing the same code
					// cannot open a second transaction page.
					scanEnabled = false;
					transactionFragment = new TransactionFragment();
					transactionFragment.setTitle(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_name_title_name"));
					// Every backslash is stripped from the name. For example, a parsed name
					// Chan\Tai becomes ChanTai.
					String realname = name.replace("\\", "");
					transactionFragment.setCustomerInfo(id, realname);
					// The cast requires the hosting activity to implement FragmentCallback, or a
					// ClassCastException is thrown.
					FragmentCallback callback = (FragmentCallback) getActivity();
					if(callback != null){
						callback.onFragmentAction(true, transactionFragment, 0);
						// The resume view is shown so the user can tap it to rearm scanning after
						// coming back.
						this.resumeView.setVisibility(View.VISIBLE);
					}
						
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), 
						App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@qr_wran"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Activity is created, ready to be used.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Scanning is rearmed each time the fragment's activity is created.
		this.scanEnabled = true;
		TextView qrTextView = this.rootView.findViewById(R.id.qr_text);
		qrTextView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@qr_instruction"));
		resumeView = rootView.findViewById(R.id.resume_word);
		resumeView.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// When return from the transaction page, resume the scan.
				scanEnabled = true;
				resumeView.setVisibility(View.GONE);
			}
		});
		
		// If already granted camera access
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
			startCamera();
		}
		else{
			// The request code 999 must match the case in onRequestPermissionsResult, which starts
			// the camera when the permission is granted.
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.CAMERA}, 999);
		}
	}

	// First created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These prefs supply the language used by every translated string in this fragment.
		this.prefs = getActivity().getSharedPreferences(
                getString(R.string.KEY), Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.qr_scanner, container,
				false);

		return this.rootView;
	}

	// Destroyed by system.
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AppUtils.logEvent("qrCodeReaderView_onDestroy", "onDestroy");
	}
	// Destroy view.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the reader lets the next startCamera get past its guard and set up the newly
		// inflated view.
		this.qrReaderView = null;
		
		AppUtils.logEvent("qrCodeReaderView_onDestroyView", "onDestroy");
	}
	
	//Detach from activity.
	@Override
	public void onDetach() {
		super.onDetach();
		
		AppUtils.logEvent("qrCodeReaderView_onDetach", "onDestroy");
	}

	//Pause the fragment.
	@Override
	public void onPause() {
		super.onPause();

		// The camera is stopped only when permission is held and a reader exists.
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED 
				&& this.qrReaderView != null){
			this.qrReaderView.stopCamera();
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
           
            case 999: {
                // Camera permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                }
                else {
                    // Permission not granted.
                    Toast.makeText(getActivity(), "Please switch on Camera Permission to use QR Code Scanner",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If already granted camera access
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED 
				&& this.qrReaderView != null){
			// This restarts the preview after onPause stopped it, and is skipped until startCamera
			// has assigned the reader.
			this.qrReaderView.startCamera();
		}
	}
	
	// Save state on orientation change
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		savedState.putInt("mPos", position);
	}
	
	// Stop the fragment. 
	@Override
	public void onStop() {
		super.onStop();

		AppUtils.logEvent("qrCodeReaderView_onStop", "stopCamera");
	}

	// Manage life-cycle
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The flag follows visibility, so a page that is not shown ignores any codes the camera
		// still reads.
		if (isVisibleToUser) {
			this.scanEnabled = true;
			AppUtils.logEvent("QR", "Visible");
		} else {
			this.scanEnabled = false;
			AppUtils.logEvent("QR", "Invisible");
		}
	}
}
