/*
 * Lists the current user's orders. onActivityCreated starts VideoTasks.OrderListTask for the
 * access token's user id, and the task reports back through onComplete, which either sets an
 * OrderListAdapter or shows the empty text. The title and position are kept across recreation, and
 * onDestroy cancels a running load.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;

public class OrderListFragment extends ToolbarFragment implements ChatLoadListener {

	/**
	 * Saved and restored under "mPos"; nothing else in this class reads it.
	 */
	private int position;
	private ThemeColors theme;

	private RecyclerView recyclerView;

	private View rootView;
	private VideoTasks.OrderListTask loadTask;
	private String baseUrl;
	private String appId;
	private TextView emptyText;
	private StringResolver labels;


	@Override
	public void onComplete(Object orders) {
		// The result is cast to OrderList, so the task must deliver that type.
		OrderList items = (OrderList) orders;
		// An empty list shows the centre text and hides the list. A non-empty one builds a new
		// adapter each time this is called.
		if (items.size()!=0) {
			recyclerView.setVisibility(View.VISIBLE);
			OrderListAdapter adapter = new OrderListAdapter(items, theme, getActivity());
			recyclerView.setAdapter(adapter);
		}
		else {
			emptyText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}

	}


	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Skips all setup, including the load, when no activity is attached.
			if (getActivity() == null)
				return;
		if (savedInstanceState!= null) {
			position = savedInstanceState.getInt("mPos");
			title = savedInstanceState.getString("fragmentTitle");
		}
		baseUrl = App.apiBaseUrl;
		appId = App.appCode;
		labels = App.stringResolver;
		theme = App.themeManager;
		applyThemeStyle(rootView, theme, title);
		// The layout manager is set before the load starts, so the adapter from onComplete has one
		// to lay out with.
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The task is started on every activity creation and takes the user id of the current
		// AccessToken, not the appId field.
		loadTask = new VideoTasks.OrderListTask(getActivity(), OrderListFragment.this, AccessToken.getCurrentAccessToken().getUserId());
		// This fragment is passed as the task's listener, so the result arrives in onComplete.
		loadTask.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}




	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.reformabit_product_grid_list_with_titlebar, container, false);

		recyclerView = rootView.findViewById(R.id.recycler_view);
		emptyText = rootView.findViewById(R.id.center_text);

		return rootView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) lets the running task be interrupted, and the reference is cleared so the
		// task is not kept after destroy.
		if(loadTask != null){
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves under the same keys that onActivityCreated restores.
		savedInstanceState.putString("fragmentTitle", title);
		savedInstanceState.putInt("mPos", position);
		super.onSaveInstanceState(savedInstanceState);

	}
}
