/*
 * Edits the member profile (name, gender, birth date, height, weight and email) stored in a
 * SharedPreferences file. onCreate opens the preferences, onCreateView inflates the rows and
 * builds the birth date picker, and onActivityCreated fills the fields from preferences and wires
 * the tap handlers, so each step relies on the one before it. Tapping the toolbar save icon checks
 * the fields and starts an UpdateProfileTask with this fragment as its ProfileCallback; onResult
 * then writes the values back to preferences and asks the listener to refresh. Gender is committed
 * to preferences as soon as it is picked, not on save.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.como.library.App;

import java.util.Calendar;

public class AccountInfoFragment extends ToolbarFragment implements ProfileCallback {

    private String tag = this.getClass().getSimpleName();

    private SharedPreferences preferences;

    private ThemeColors theme;

    /**
     * Must be set through setListener before a save succeeds, because onResult calls
     * refreshProfile on it with no null check.
     */
    private AccountInfoListener listener;

    private View rootView;

    private PercentRelativeLayout nameRow;
    private PercentRelativeLayout genderRow;
    private PercentRelativeLayout birthRow;

    private DatePickerDialog birthPicker;

    /**
     * A 0 in any of the three parts means no birth date: save refuses to run and the row shows a
     * blank template. birthMonth is 1-based (January is 1), unlike the picker's 0-based month.
     */
    private int birthYear = 0;
    private int birthMonth = 0;
    private int birthDay = 0;

    private PercentRelativeLayout heightRow;
    private PercentRelativeLayout weightRow;
    private PercentRelativeLayout emailRow;

    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private MemberProfileTasks.UpdateProfileTask saveTask;
    private Calendar calendar;
    /**
     * When true, the next tap on the gender row selects male; when false, it selects female. Each
     * row tap flips it, and the direct male or female taps set it to the opposite of the gender
     * they chose.
     */
    private boolean genderToggle = true;

    /**
     * Swaps the talk item's icon for the system save icon, so that menu item acts as the save
     * button.
     */
    private void setupToolbar(View rootView, String title) {
        Toolbar appToolbar = rootView.findViewById(R.id.toolbar);
        appToolbar.inflateMenu(R.menu.main_single_icon);

        appToolbar.getMenu().findItem(R.id.talk).setIcon(android.R.drawable.ic_menu_save);

        appToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.talk) {
                    // Name, height, weight and all three birth parts are required, while email may
                    // be empty. If any required field is empty, a toast is shown and no task
                    // starts.
                    if (((EditText) AccountInfoFragment.this.rootView.findViewById(R.id.user_name_edit)).getText().toString().isEmpty()
                            || birthYear == 0
                            || birthMonth == 0
                            || birthDay == 0
                            || ((EditText) AccountInfoFragment.this.rootView.findViewById(R.id.user_height_edit)).getText().toString().isEmpty()
                            || ((EditText) AccountInfoFragment.this.rootView.findViewById(R.id.user_weight_edit)).getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "Please fill in all fields", Toast.LENGTH_LONG).show();
                    } else {
                        // Gender comes from preferences rather than from a view, because the
                        // gender taps commit it there at once. Field values are passed as raw
                        // text, and the outcome returns through onResult.
                        saveTask = new MemberProfileTasks.UpdateProfileTask(getActivity(),
                                AccountInfoFragment.this,
                                ((EditText) AccountInfoFragment.this.rootView.findViewById(R.id.user_name_edit)).getText().toString(),
                                preferences.getString("Member_Gender", ""),
                                birthYear,
                                birthMonth,
                                birthDay,
                                ((EditText) AccountInfoFragment.this.rootView.findViewById(R.id.user_height_edit)).getText().toString(),
                                ((EditText) AccountInfoFragment.this.rootView.findViewById(R.id.user_weight_edit)).getText().toString(),
                                ((EditText) AccountInfoFragment.this.rootView.findViewById(R.id.user_email_edit)).getText().toString()
                        );
                        saveTask.execute();
                    }
                }
                // Consumes every menu click, not only clicks on the save item.
                return true;
            }
        });
    }

    public void setListener(AccountInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only on a true result; on false nothing is stored and no message appears. The edit
     * fields are read again at callback time, so any text typed while the task ran is what gets
     * stored. Birth parts are stored as strings to match the Integer.parseInt reads in
     * onActivityCreated.
     */
    @Override
    public void onResult(Boolean result) {
        if (result) {
            Toast.makeText(getActivity(), "Info saved", Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Member_Name", ((EditText) rootView.findViewById(R.id.user_name_edit)).getText().toString());

            editor.putString("Member_birth_year", String.valueOf(birthYear));
            editor.putString("Member_birth_month", String.valueOf(birthMonth));
            editor.putString("Member_birth_day", String.valueOf(birthDay));

            editor.putString("Member_Height", ((EditText) rootView.findViewById(R.id.user_height_edit)).getText().toString());
            editor.putString("Member_Weight", ((EditText) rootView.findViewById(R.id.user_weight_edit)).getText().toString());
            editor.putString("Member_Email", ((EditText) rootView.findViewById(R.id.user_email_edit)).getText().toString());

            // commit writes synchronously, so preferences already hold the new values when
            // refreshProfile runs.
            editor.commit();

            listener.refreshProfile();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // When restored from saved state, the fragment backs out instead of rebuilding, so none of
        // the wiring below runs in that case.
        if (savedInstance != null) {
            this.getActivity().onBackPressed();
            return;
        }

        this.theme = App.themeManager;

        this.applyThemeStyle(rootView, this.theme, this.title);

        this.setupToolbar(rootView, this.title);

        ((EditText) this.nameRow.findViewById(R.id.user_name_edit)).setText(this.preferences.getString("Member_Name", ""));

        //Show keyboard when a row is tapped
        this.nameRow.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                //Show keyboard
                nameRow.requestFocus();
                InputMethodManager imm;
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as onStop and
                // the gender and birth handlers do. The height, weight and email rows repeat this
                // focus-and-show pattern.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

        });
        // A tap anywhere on the row hides the keyboard and then switches between the two genders.
        // It highlights the chosen one in bold with the accent color and commits it to
        // preferences.
        this.genderRow.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View clicked) {
                // Hide the keyboard if a view has focus
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                //Toggle selector
                if (genderToggle) {
                    ((TextView) genderRow.findViewById(R.id.male_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
                    ((TextView) genderRow.findViewById(R.id.male_text)).setTypeface(null, Typeface.BOLD);
                    ((TextView) genderRow.findViewById(R.id.female_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    ((TextView) genderRow.findViewById(R.id.female_text)).setTypeface(null, Typeface.NORMAL);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("Member_Gender", "male");
                    editor.commit();
                } else {
                    ((TextView) genderRow.findViewById(R.id.female_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
                    ((TextView) genderRow.findViewById(R.id.female_text)).setTypeface(null, Typeface.BOLD);
                    ((TextView) genderRow.findViewById(R.id.male_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    ((TextView) genderRow.findViewById(R.id.male_text)).setTypeface(null, Typeface.NORMAL);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("Member_Gender", "female");
                    editor.commit();
                }
                // Flipped after committing, so two taps return to the first selection.
                genderToggle = !genderToggle;
            }

        });
        this.birthRow.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View clicked) {
                //Hide keyboard and show the date picker
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // birthPicker is created in onCreateView, which must have run before this tap can
                // happen.
                birthPicker.show();
            }

        });
        this.heightRow.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                //Show keyboard
                heightRow.requestFocus();
                InputMethodManager imm;
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

        });
        this.weightRow.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                //Show keyboard
                weightRow.requestFocus();
                InputMethodManager imm;
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

        });
        this.emailRow.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                //Show keyboard
                emailRow.requestFocus();
                InputMethodManager imm;
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

        });

        // Any stored value other than "male", including no value at all, highlights female. Only
        // colors are set here; bold type comes from the tap handlers.
        if (preferences.getString("Member_Gender", "").equals("male")) {
            ((TextView) this.genderRow.findViewById(R.id.male_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
            ((TextView) this.genderRow.findViewById(R.id.female_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        } else {
            ((TextView) this.genderRow.findViewById(R.id.female_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
            ((TextView) this.genderRow.findViewById(R.id.male_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        }
        // The row's first tap selects the gender that is not stored.
        genderToggle = !preferences.getString("Member_Gender", "").equals("male");
        // A direct tap on the male label always selects male, whatever the toggle state.
        this.genderRow.findViewById(R.id.male_text).setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                ((TextView) genderRow.findViewById(R.id.male_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
                ((TextView) genderRow.findViewById(R.id.male_text)).setTypeface(null, Typeface.BOLD);
                ((TextView) genderRow.findViewById(R.id.female_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                ((TextView) genderRow.findViewById(R.id.female_text)).setTypeface(null, Typeface.NORMAL);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Member_Gender", "male");
                editor.commit();

                // Set to false so the next row tap selects female, the gender not just chosen.
                genderToggle = false;
            }
        });
        this.genderRow.findViewById(R.id.female_text).setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                ((TextView) genderRow.findViewById(R.id.female_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
                ((TextView) genderRow.findViewById(R.id.female_text)).setTypeface(null, Typeface.BOLD);
                ((TextView) genderRow.findViewById(R.id.male_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                ((TextView) genderRow.findViewById(R.id.male_text)).setTypeface(null, Typeface.NORMAL);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Member_Gender", "female");
                editor.commit();

                // Set to true so the next row tap selects male.
                genderToggle = true;
            }
        });

        // A missing key gives "0", which parses to the unset marker 0. A stored non-numeric string
        // would throw NumberFormatException here.
        this.birthYear = Integer.parseInt(this.preferences.getString("Member_birth_year", "0"));
        this.birthMonth = Integer.parseInt(this.preferences.getString("Member_birth_month", "0"));
        this.birthDay = Integer.parseInt(this.preferences.getString("Member_birth_day", "0"));

        // For example, year 1990, month 5 and day 3 display as 1990年5月3日. If any part is 0, the
        // blank template is shown instead.
        if(this.birthYear != 0 && this.birthMonth != 0 && this.birthDay != 0) {
            ((TextView) this.birthRow.findViewById(R.id.user_birth_edit)).setText(this.birthYear + "年" + this.birthMonth + "月" + this.birthDay + "日");
        } else {
            ((TextView) this.birthRow.findViewById(R.id.user_birth_edit)).setText("    年  月  日");
        }
        ((EditText) this.heightRow.findViewById(R.id.user_height_edit)).setText(this.preferences.getString("Member_Height", ""));
        ((EditText) this.weightRow.findViewById(R.id.user_weight_edit)).setText(this.preferences.getString("Member_Weight", ""));
        ((EditText) this.emailRow.findViewById(R.id.user_email_edit)).setText(this.preferences.getString("Member_Email", ""));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Panning instead of resizing applies to the whole activity window, not only to this
        // fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The file name comes from R.string.KEY. LocationListFragment opens the same file the same
        // way.
        this.preferences = this.getActivity().getSharedPreferences(
                this.getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The six rows are cached here because onActivityCreated and the listeners look up their
        // child views through them.
        rootView = inflater.inflate(R.layout.m_general_my_accountinfo_view, container, false);

        nameRow = rootView.findViewById(R.id.user_name);
        genderRow = rootView.findViewById(R.id.user_gender);
        birthRow = rootView.findViewById(R.id.user_birth);
        heightRow = rootView.findViewById(R.id.user_height);
        weightRow = rootView.findViewById(R.id.user_weight);
        emailRow = rootView.findViewById(R.id.user_email);

        // The picker opens on today's date, not on the stored birth date.
        this.calendar = Calendar.getInstance();
        birthPicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                birthYear = year;
                // DatePicker months run from 0 to 11, so a picker month of 4 is stored as 5 (May).
                birthMonth = month + 1;
                birthDay = day;

                ((TextView) birthRow.findViewById(R.id.user_birth_edit)).setText(birthYear + "年" + birthMonth + "月" + birthDay + "日");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // A tap on the date text itself also opens the picker, but unlike the row tap it does not
        // hide the keyboard first.
        birthRow.findViewById(R.id.user_birth_edit).setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                birthPicker.show();
            }

        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt a running save. Clearing the field drops the reference to it.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hide the keyboard if a view has focus
        View view = this.getActivity().getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then there is no window token
        // to hide from.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
