/*
 * Binds the member's CourseGroup list to album_row rows, with the icon hidden and the title in the
 * theme's "Font_main" colour and the app typeface. The list is held by reference, and setCourses
 * swaps it without notifying the RecyclerView, so the caller has to request the rebind itself.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.como.library.App;

import java.util.ArrayList;

/**
 * The member's purchased courses, one row each with the course name and purchase date. Tapping a
 * row opens the course's videos in OrderVideoListFragment.
 */
public class CourseAdapter extends RecyclerView.Adapter<AlbumRowHolder> {
    private Activity activity;
    private ArrayList<CourseGroup> courses;
    private ThemeColors theme;
    private String appId;

    public CourseAdapter(Activity activity, ArrayList<CourseGroup> courses, ThemeColors theme, String appId) {
        this.activity = activity;
        this.courses = courses;
        this.theme = theme;
        this.appId = appId;
    }

    public void setCourses(ArrayList<CourseGroup> courses) {
        this.courses = courses;
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public AlbumRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumRowHolder(parent);
    }

    @Override
    public void onBindViewHolder(AlbumRowHolder holder, int position) {
        // It is final so the click listener keeps the course that was bound at this position.
        final CourseGroup course = courses.get(position);
        // Courses have no image, so the row's icon is taken out of the layout.
        holder.icon.setVisibility(View.GONE);
        holder.title.setText(course.getServiceName());
        holder.title.setTextColor(theme.getColor("Font_main"));
        holder.title.setTypeface(App.appTypeface);
        holder.line.setText(course.getPurchaseDate());
        holder.line.setTypeface(App.appTypeface);
        holder.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The activity must implement FragmentCallback, as for the other lists.
                FragmentCallback navigator = (FragmentCallback) activity;
                // The null check only covers a missing activity, because an activity that does not
                // implement FragmentCallback already fails at the cast above.
                if (navigator != null) {
                    OrderVideoListFragment videoListFragment = new OrderVideoListFragment();
                    videoListFragment.setTitle(course.getServiceName());
                    // The fragment gets the course's own list of video groups, not a copy of it.
                    videoListFragment.setOrderVideoGroups(course.getVideoGroups());
                    navigator.onFragmentAction(true, videoListFragment, 0);
                }
            }
        });
    }
}
