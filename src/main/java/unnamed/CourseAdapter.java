package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbetix.como.library.App;

import java.util.ArrayList;

/**
 * The member's purchased courses, one row each with the course name and purchase date. Tapping a
 * row opens the course's videos in OrderVideoListFragment.
 */
public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseHolder> {
    private Activity activity;
    private ArrayList<CourseGroup> courses;
    private ThemeColors theme;
    private String apiKey;

    public CourseAdapter(Activity activity, ArrayList<CourseGroup> courses, ThemeColors theme, String apiKey) {
        this.activity = activity;
        this.courses = courses;
        this.theme = theme;
        this.apiKey = apiKey;
    }

    public void setCourses(ArrayList<CourseGroup> courses) {
        this.courses = courses;
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public CourseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CourseHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_row, parent, false));
    }

    @Override
    public void onBindViewHolder(CourseHolder holder, int position) {
        final CourseGroup course = courses.get(position);
        holder.icon.setVisibility(View.GONE);
        holder.name.setText(course.getServiceName());
        holder.name.setTextColor(theme.getColor("Font_main"));
        holder.name.setTypeface(App.appTypeface);
        holder.date.setText(course.getPurchaseDate());
        holder.date.setTypeface(App.appTypeface);
        holder.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The activity must implement FragmentCallback, as for the other lists.
                FragmentCallback navigator = (FragmentCallback) activity;
                if (navigator != null) {
                    OrderVideoListFragment videoListFragment = new OrderVideoListFragment();
                    videoListFragment.setTitle(course.getServiceName());
                    videoListFragment.setOrderVideoGroups(course.getVideoGroups());
                    navigator.onFragmentAction(true, videoListFragment, 0);
                }
            }
        });
    }

    static class CourseHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView date;

        CourseHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.row_icon);
            name = (TextView) v.findViewById(R.id.row_title);
            date = (TextView) v.findViewById(R.id.row_count);
        }
    }
}
