/*
 * Shows a purchased course's videos as one vertical RecyclerView list, with each group's title as
 * a header row above that group's videos. The caller passes the groups in through
 * setOrderVideoGroups. onCreateView inflates the layout and gives the list a linear layout
 * manager. onActivityCreated then turns the groups into adapter rows and attaches the adapter.
 * Position, groups and title go into the saved bundle, and onCreate reads them back so a recreated
 * fragment has its data before onActivityCreated needs it.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import java.util.ArrayList;
import java.util.List;

public class OrderVideoListFragment extends ToolbarFragment {
    private String logTag = this.getClass().getSimpleName();
    /**
     * -1 means nothing has been restored yet; onCreate reads the saved bundle only while the value
     * is still -1.
     */
    private int selectedPosition = -1;
    private ThemeColors theme;
    private String appId;

    private ArrayList<CourseGroup.CourseItem> orderVideoGroups;
    private RecyclerView recyclerView;
    private OrderVideoAdapter adapter;
    private View rootView;

    public OrderVideoListFragment() {
    }

    /**
     * Must be called before onActivityCreated, because that method walks this list directly to
     * build the rows.
     */
    public void setOrderVideoGroups(ArrayList<CourseGroup.CourseItem> groups) {
        this.orderVideoGroups = groups;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.appId = App.appCode;
        this.theme = App.themeManager;
        // rootView comes from onCreateView, which runs before this method; title is inherited from
        // ToolbarFragment.
        applyThemeStyle(this.rootView, this.theme, this.title);

        // Flatten each group into a header row (type 0) followed by its video rows (type 1)
        List<OrderVideoAdapter.OrderVideoItem> videoItems = new ArrayList<>();
        // For example, two groups holding 2 and 3 videos become 7 rows: header, 2 videos, header,
        // 3 videos.
        for (int i = 0; i < this.orderVideoGroups.size(); i++) {
            videoItems.add(new OrderVideoAdapter.OrderVideoItem(0, this.orderVideoGroups.get(i).getTitle()));
            for (int j = 0; j < this.orderVideoGroups.get(i).getVideoCount(); j++) {
                videoItems.add(new OrderVideoAdapter.OrderVideoItem(1,
                        this.orderVideoGroups.get(i).getVideoId(j), this.orderVideoGroups.get(i).getVideoTitle(j),
                        this.orderVideoGroups.get(i).getVideoUrl(j), this.orderVideoGroups.get(i).getVideoImage(j),
                        this.orderVideoGroups.get(i).getVideoDescription(j), this.orderVideoGroups.get(i).getVideoExpiryDate(j)));
            }
        }
        this.adapter = new OrderVideoAdapter(getActivity(), videoItems, this.theme, this.appId);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && this.selectedPosition == -1) {
            this.selectedPosition = savedInstanceState.getInt("mPos");
            // Unchecked cast of the list that onSaveInstanceState stored as a Serializable.
            this.orderVideoGroups = (ArrayList<CourseGroup.CourseItem>) savedInstanceState.getSerializable("orderVideoGroupList");
            this.title = savedInstanceState.getString("fragmentTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.m_general_recycle_with_toolbar_view, container, false);
        this.recyclerView = rootView.findViewById(R.id.recycler_view);
        this.recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);

        return this.rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back.
        outState.putInt("mPos", selectedPosition);
        outState.putSerializable("orderVideoGroupList", this.orderVideoGroups);
        outState.putString("fragmentTitle", this.title);
        super.onSaveInstanceState(outState);
    }
}
