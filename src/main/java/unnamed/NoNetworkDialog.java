package unnamed;

import android.app.Activity;

public class NoNetworkDialog {
    public static void showNoNetworkDialog(Activity activity){
        new SweetAlertDialog(activity, 3)
                         .a("No Network")
                         .b("Please check your internet connection.")
                         .c("Retry")
                         .d("Exit")
                         .a(true)
                         .show();
    }
}
