/*
 * Fills a RecyclerView with one row per app in a DemoList, showing the app's icon, label and a
 * localized mode word. Apps in admin mode that have an admin device also get a gray manager badge.
 * onCreateViewHolder inflates a RowHolder through createRow, and onBindViewHolder fills it through
 * bindRow. Tapping a row opens SecondSplashActivity with the list, API URL and row index when the
 * device is online, or shows the no-network dialog otherwise.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.dralevan.FirstStage.ManagerActivity;
import com.dralevan.FirstStage.SecondSplashActivity;

import java.util.Locale;

public class ManagerListAdapter extends RecyclerView.Adapter {

    private DemoList demoList;
    private Activity activity;
    private String apiUrl;

    public ManagerListAdapter(DemoList demoList, Activity activity, String apiUrl) {
        this.demoList = demoList;
        this.activity = activity;
        this.apiUrl = apiUrl;
    }

    @Override
    public int getItemCount() {
        // demoList must be non-null, since the count comes straight from it.
        return demoList.getAppCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindRow((RowHolder) viewHolder, position);
    }

    public void bindRow(RowHolder row, final int position) {
        // The loading drawable serves as both the placeholder and the error image, so a failed
        // icon load keeps the loading picture.
        App.imageRequestManager
                .load(demoList.getIconUrl(position))
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .centerCrop()
                .fit()
                .into(row.iconView);

        row.titleView.setTextColor(Color.BLACK);
        row.titleView.setText(demoList.getAppLabel(position));

        row.modeView.setTextColor(Color.GRAY);
        // Mode "admin" shows the admin text, "demo" shows the preview text, and any other mode
        // shows the clean text. Each picks English unless the locale string contains "zh" without
        // "en", so "zh_CN" gets Chinese and "de_DE" gets English.
        row.modeView.setText(demoList.getEntry(position).getMode().equals("admin") ?
                (Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh") ?
                        ManagerActivity.adminModeEn : ManagerActivity.adminModeZh) :
                (demoList.getEntry(position).getMode().equals("demo") ?
                        (Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh") ?
                                ManagerActivity.previewModeEn : ManagerActivity.previewModeZh) :
                        (Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh") ?
                                ManagerActivity.cleanModeEn : ManagerActivity.cleanModeZh)));

        // Both conditions are needed: an admin-mode app whose id has no admin device gets no
        // badge.
        boolean showManager = demoList.getEntry(position).getMode().equals("admin") && demoList.hasAdminDevice(demoList.getEntry(position).getAppId());

        if (showManager){
            // The badge is decoded from the base64 string held by ManagerActivity and tinted gray
            // on every bind; with any other host activity no bitmap is set here.
            if (activity instanceof ManagerActivity) {
                String base64 = ((ManagerActivity) activity).kumaIconBase64;
                byte[] iconBytes = Base64.decode(base64, Base64.DEFAULT);
                Bitmap whiteBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                Bitmap coloredBmp = AppUtils.tintBitmap(whiteBitmap, ContextCompat.getColor(activity, R.color.gray));
                row.managerView.setImageBitmap(coloredBmp);
            }
        }

        // Visibility is set on every bind, so a recycled row that showed the badge hides it again
        // when bound to a row that should not have one.
        row.managerView.setVisibility(showManager ? View.VISIBLE : View.GONE);

        // position is captured when the row is bound, so the index sent is the one the row had at
        // bind time.
        row.itemView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                if (AppUtils.isOnline(activity)) {
                    Intent intent = new Intent(activity, SecondSplashActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("DemoListObject", demoList);
                    bundle.putString("apiUrl", apiUrl);
                    // The receiving activity gets the whole list plus this index, under the same
                    // DemoListObject and apiUrl keys that the login task and admin dialog use.
                    bundle.putInt("AppIndex", position);
                    AppUtils.logEvent("apiUrl+apiUrl", apiUrl + " " + position);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                } else {

                    NoNetworkDialog.showNoNetworkDialog(activity);

                }
            }
        });

    }

    public RowHolder createRow(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manager_row, parent, false);
        return new RowHolder(v);
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView modeView;
        ImageView iconView;
        ImageView managerView;

        public RowHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.row_title);
            modeView = itemView.findViewById(R.id.row_mode);
            iconView = itemView.findViewById(R.id.row_icon);
            managerView = itemView.findViewById(R.id.row_manager);

        }

    }


}
