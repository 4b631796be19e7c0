/*
 * Shows a warning asking the user to check the connection, with Retry and Exit buttons; no click
 * listeners are attached here.
 */
package unnamed;

import android.app.Activity;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class NoNetworkDialog {
    public static void showNoNetworkDialog(Activity activity){
        new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                         .setTitleText("No Network")
                         .setContentText("Please check your internet connection.")
                         .setCancelText("Retry")
                         .setConfirmText("Exit")
                         .showCancelButton(true)
                         .show();
    }
}
