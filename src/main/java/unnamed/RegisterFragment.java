/*
 * Shows the Facebook user's picture, name and prefilled email, and collects email, height and
 * weight for a new-member registration. onCreateView builds the view only when the SDK has a
 * current profile and otherwise goes back. The register button validates the inputs, stores them
 * in the shared preferences file and opens a terms dialog, whose confirm button starts
 * MemberRegistrationTask. The theme passed to setThemeColors is applied in onActivityCreated, and
 * onDestroy cancels any running registration task.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.facebook.Profile;

import info.hoang8f.widget.FButton;

public class RegisterFragment extends ToolbarFragment {
    View rootView;
    FButton registerButton;
    private EditText emailEdit;
    private EditText heightEdit;
    private EditText weightEdit;
    private String tag = this.getClass().getSimpleName();
    /**
     * Must be set before the activity is created; when it is null, onActivityCreated skips both
     * the theme and the toolbar setup.
     */
    private ThemeColors theme;
    /**
     * Kept so that a second confirm tap does not start another task while one is running, and so
     * that onDestroy can cancel it.
     */
    private MemberRegistrationTask registerTask;
    private SharedPreferences prefs;
    private CheckBoxDialog termsDialog;

    /**
     * Works on the inflated root, so it must run after onCreateView. It hides the talk item of the
     * single-icon menu.
     */
    private void setupToolbar(View rootView, String title) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.main_single_icon);

        Menu menu = toolbar.getMenu();
        MenuItem talkMenu = menu.findItem(R.id.talk);
        talkMenu.setVisible(false);
    }

    public void setThemeColors(ThemeColors theme) {
        this.theme = theme;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (theme == null) {
            return;
        }

        applyThemeStyle(rootView, theme, title);
        setupToolbar(rootView, title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pans the window instead of resizing it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.register, container, false);

        // Without a current profile the fragment backs out at once but still returns the inflated
        // view, with no listeners set and the edit fields left null.
        if (Profile.getCurrentProfile() == null) {
            getActivity().onBackPressed();
        } else {
            Profile profile = Profile.getCurrentProfile();
            ImageView userImage = rootView.findViewById(R.id.profile_image);

            prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);

            // The picture size is 45% of the stored screen width by 30% of the stored height,
            // falling back to 720 by 1280; the defaults give 324 by 384 pixels.
            if (profile.getProfilePictureUri((int) (prefs.getInt("screenWidth", 720) * 0.45), (int) (prefs.getInt("screenHeight", 1280) * 0.30)) != null) {
                App.imageRequestManager.load(profile.getProfilePictureUri((int) (prefs.getInt("screenWidth", 720) * 0.45), (int) (prefs.getInt("screenHeight", 1280) * 0.30)))
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .resize((int) (prefs.getInt("screenWidth", 720) * 0.45), (int) (prefs.getInt("screenHeight", 1280) * 0.30))
                        .centerCrop()
                        .into(userImage);
            }

            TextView userName = rootView.findViewById(R.id.user_name);
            // A stored member name, such as one written by the login task, takes priority over the
            // Facebook profile name; an empty value means none is stored.
            String memberName = prefs.getString("Member_Name", "");
            if (memberName.equals("")) {
                userName.setText(profile.getName());
            } else {
                userName.setText(memberName);
            }


            // The email field is prefilled only when a stored value exists.
            String memberEmail = prefs.getString("Member_Email", null);
            emailEdit = rootView.findViewById(R.id.user_email_edit);
            if (memberEmail != null) {
                emailEdit.setText(memberEmail);
            }

            heightEdit = rootView.findViewById(R.id.user_height_edit);
            weightEdit = rootView.findViewById(R.id.user_weight_edit);

            termsDialog = new CheckBoxDialog(getActivity(), android.R.style.Theme_Black);
            termsDialog.setCancelable(false);
            termsDialog.setTitle("條款及細則");
            termsDialog.setBody("條款及細則條款及細則條款及細則條款及細則條款及細則條款及細則條款及細則條款及細則條款及細則條款及細則條款及細則");
            termsDialog.setCheckText("條款及細則條款及細則條款及細則條款及細則");
            termsDialog.setNegativeText("返回");
            termsDialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes only the dialog; the inputs already saved to preferences stay stored.
                    termsDialog.cancel();
                }
            });

            termsDialog.setPositiveText("同意並注册");
            termsDialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Registration starts only when the box is ticked and the user is not already
                    // flagged as a member. The dialog is not closed here.
                    // A registration still running is not started again.
                    if (termsDialog.checkBox.isChecked()) {
                        if (!prefs.getBoolean("Fb_plus_Member_login", false) && (registerTask == null || registerTask.getStatus() == MemberRegistrationTask.Status.FINISHED)) {

                            registerTask = new MemberRegistrationTask(getActivity());
                            registerTask.execute();
                        }
                    }

                }

            });

            registerButton = rootView.findViewById(R.id.registerButton);

            registerButton.setButtonColor(AppUtils.getColorCompat(getActivity(), R.color.fbutton_color_reformabit));
            registerButton.setShadowColor(AppUtils.getColorCompat(getActivity(), R.color.fbutton_color_reformabit));
            registerButton.setCornerRadius(5);

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.logEvent("CLICK", "CLICK");

                    // All three fields must be non-empty before the email format is checked.
                    // Height and weight are stored exactly as typed.
                    if (emailEdit.getText().length() != 0 && heightEdit.getText().length() != 0 && weightEdit.getText().length() != 0) {

                        if (AppUtils.isValidEmail(emailEdit.getText().toString())) {

                            // Inputs are committed before the terms dialog opens, so they remain
                            // stored even if the user backs out of the dialog.
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE).edit();
                            editor.putString("Member_Height", heightEdit.getText().toString());
                            editor.putString("Member_Weight", weightEdit.getText().toString());
                            editor.putString("Member_Email", emailEdit.getText().toString());
                            editor.commit();

                            termsDialog.show();

                        } else {
                            Toast.makeText(getActivity(),
                                    "Please fill in a valid email address", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        Toast.makeText(getActivity(),
                                "Please fill all fields", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registerTask != null) {
            // cancel(true) lets AsyncTask interrupt the task's thread if it is running; the
            // reference is then dropped.
            registerTask.cancel(true);
            registerTask = null;
        }
    }
}
