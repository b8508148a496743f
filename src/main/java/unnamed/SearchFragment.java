/*
 * Runs a YouTube search screen: a text field with a suggestion drop-down above three tabs for
 * video, playlist and channel results. Each text change cancels the previous SearchTask and starts
 * a new one on its own thread. A task that is still live when its reply arrives stores the list in
 * suggestions and posts a message, and the handler then calls showSuggestions. The keyboard action
 * and a suggestion tap go through performSearch, which sends the query to the fragment of the
 * selected tab only. Switching tabs sends the current query to the newly selected tab, and the
 * clear button passes the empty query to every tab.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltator.tools.allmusicvideo.R;
import com.teltator.tools.allmusicvideo.widget.CustomViewPager;
import com.teltator.tools.allmusicvideo.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener{

	/**
	 * Holds the field's latest text, written by the text watcher and by a suggestion tap, and read
	 * by tab switches and the editor action.
	 */
	private String query = "";
	
	private boolean viewsReady = false;
	
	/**
	 * Tab indexes, matching the order in which initViewPager adds the three fragments; currentTab
	 * starts on the videos tab.
	 */
	private int videosTab = 0, playlistsTab = 1, channelsTab = 2, currentTab = 0;
	
	/**
	 * Tab titles, in the same order as the fragments list given to TabPagerAdapter.
	 */
	private String [] titles = { "Videos", " Playlists ", "Channels"};
	
	private InputMethodManager inputMethodManager;
	private AutoCompleteTextView searchInput;
	private ImageView clearButton;
	private PagerSlidingTabStrip tabStrip;
	private CustomViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	
	private AppPreferences settings;
	
	private ArrayList<BaseFragment> fragments;
	
	private VideoSearchFragment videosFragment;
	
	private SearchPlaylistFragment playlistsFragment;
	
	private ChannelSearchFragment channelsFragment;
	
	SearchTask searchTask;
	Thread searchThread;
	/**
	 * Set by the worker thread of an uncancelled SearchTask just before it posts to handler.
	 */
	List<String> suggestions;

	/**
	 * Built with no looper argument, so it binds to the looper of the thread that constructs the
	 * fragment, and handleMessage, with it showSuggestions, runs there; it acts only on the value
	 * 3 that SearchTask sends through notifyHandler.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int value = data.getInt("message1");
			if(value == 3){
				showSuggestions();
			}
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};
	
	public SearchFragment() {
	}

	@Override
	protected void setupViews(View rootView) {

		settings = new AppPreferences(activity);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		searchInput = (AutoCompleteTextView) rootView.findViewById(R.id.auto_text);

		searchInput.setThreshold(1); //指定输入多少个字后提示（默认是2）
		searchInput.setDropDownVerticalOffset(5);
		searchInput.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		searchInput.setHint("Search on Youtube");
		searchInput.setDropDownBackgroundDrawable(activity.getResources().getDrawable(R.drawable.content_background));
		
		clearButton = (ImageView) rootView.findViewById(R.id.img_clear_text_search);
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(this);
		
		searchInput.setOnFocusChangeListener(this);
		
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				query = s.toString();
				// Drops the reply of the task for the previous text. Typing "ab" starts a task for
				// "a", then the "b" keystroke cancels it and starts one for "b", so only the "b"
				// suggestions are shown unless the "a" reply was already published.
				if(searchTask != null){
					searchTask.cancel(true);
					searchTask = null;
				}
				// Emptying the field only hides the clear button; no suggestions are fetched for
				// empty text.
				if(!TextUtils.isEmpty(query)){
					clearButton.setVisibility(View.VISIBLE);
					startSearch(query);
				}else{
					clearButton.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				if(!TextUtils.isEmpty(query)){
					performSearch(query);
				}
				// Returning true consumes every editor action, also when the query is empty and
				// nothing is searched.
				return true;
			}
		});
		
		initViewPager(rootView);

		registerSearchReceiver();
		
		viewsReady = true;
	}

	private void initViewPager(View parent){
		
		fragments = new ArrayList<BaseFragment>();
		
		videosFragment = VideoSearchFragment.newInstance();

		playlistsFragment = SearchPlaylistFragment.newInstance();

		channelsFragment = ChannelSearchFragment.newInstance();

		fragments.add(videosFragment);
		fragments.add(playlistsFragment);
		fragments.add(channelsFragment);

		viewPager = (CustomViewPager) parent.findViewById(R.id.viewPagerSearch);
		
		// A limit equal to the page count keeps all three tab fragments alive, so a tab keeps its
		// results while another is shown.
		viewPager.setOffscreenPageLimit(fragments.size());
		
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);

		viewPager.setAdapter(pagerAdapter);

		viewPager.setPagingEnabled(true);

		tabStrip = (PagerSlidingTabStrip) parent.findViewById(R.id.tapstrip); 
		tabStrip.setViewPager(viewPager);

		tabStrip.setIndicatorColorResource(R.color.color_selected);

		tabStrip.setDividerColorResource(R.color.divider_color); 

		tabStrip.setIndicatorHeight(7);
		
		tabStrip.setUnderlineHeight(2);

		tabStrip.setShouldExpand(true); 
		tabStrip.setUnderlineColorResource(R.color.divider_color); 
		tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_trip_text_size));
		tabStrip.setTextColorResource(R.color.color_text);
		
		tabStrip.setAllCaps(true); 
		
		tabStrip.setTextStyle(Typeface.NORMAL);
		
		// Search the current query again in the tab that was selected
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) { 
				currentTab = position;

				// An empty query leaves the newly selected tab showing whatever it had.
				if( !query.equals("")){

					if(currentTab == videosTab){
						videosFragment.search(query);
					}else if(currentTab == playlistsTab){
						playlistsFragment.search(query);
					}else if(currentTab == channelsTab){
						channelsFragment.search(query);
					}
				}
			}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override public void onPageScrollStateChanged(int state) {	}
		});
	} 

	@Override
	protected int getLayoutId() {
		return R.layout.new_search_fragment;
	}

	public static SearchFragment newInstance() {
	    return new SearchFragment();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_clear_text_search:
				if(searchTask != null){
					searchTask.cancel(true);
					searchTask = null;
				}
				// Setting empty text runs the text watcher, which sees an empty query and starts
				// no fetch.
				searchInput.setText("");
				searchInput.clearFocus();
				clearButton.setVisibility(View.GONE);
				inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

				query = "";
				// Unlike performSearch, which skips an empty query and reaches only the selected
				// tab, this sends the empty query to all three tabs.
				videosFragment.search(query);
				playlistsFragment.search(query);
				channelsFragment.search(query);
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * Each task gets its own thread that nothing joins; cancel only stops it from publishing, so
	 * the request of a cancelled task still runs to its end.
	 */
	private void startSearch(String query){
		searchTask = new SearchTask(query);
		searchThread = new Thread(searchTask);
		searchThread.start();
	}

	public void showSuggestions() {
		// Any exception thrown while building or showing the drop-down is printed and swallowed.
		try {
			// A tap reads the list shown, not one that a newer reply has put in the field since.
			final List<String> shown = suggestions;
			SuggestionAdapter adapter = new SuggestionAdapter(getActivity(), R.layout.item_popup_windows,shown);
			searchInput.setAdapter(adapter);
			searchInput.showDropDown();

			searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A tapped suggestion becomes the query and is searched at once in the
					// selected tab.
					query = shown.get(position);
					performSearch(query);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void performSearch(String query) {
		// Calls made before setupViews has finished are ignored, since the views and tab fragments
		// do not exist yet.
		if(viewsReady){
			inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			// Cancelling the pending suggestion task keeps its reply from opening the drop-down
			// again after the search has started.
			if(searchTask != null){
				searchTask.cancel(true);
				searchTask = null;
			}
			searchInput.dismissDropDown();
			searchInput.clearFocus();
			if( !query.equals("")){
				if(currentTab == videosTab){
					videosFragment.search(query);
				}else if(currentTab == playlistsTab){
					playlistsFragment.search(query);
				}else if(currentTab == channelsTab){
					channelsFragment.search(query);
				}
			}
		}
	}

	class SearchTask implements Runnable {
		
		/**
		 * Written by the thread that calls cancel and read by the task's own thread, hence
		 * volatile; it is checked only after the fetch returns.
		 */
		private volatile boolean cancelled = false;
		
		private String query;

		public SearchTask(String query){
			this.query = query;
		}

		public void cancel(boolean cancel){
			this.cancelled = cancel;
		}

		@Override
		public void run() {
			List<String> suggestions = YouTubeHelper.getSearchSuggestions(query,settings.getYoutubeApiKey());
			if(!cancelled){
				SearchFragment.this.suggestions = suggestions;
				notifyHandler(3);
			}
		}
	}

	public void notifyHandler(int value){
		Message msg = new Message(); 
		Bundle data = new Bundle();
		// "message1" is the key handleMessage reads.
		data.putInt("message1", value);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	private void registerSearchReceiver(){
		IntentFilter filter = new IntentFilter();
		
		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Cancelled first so a reply arriving after destruction is not stored or posted.
		if(searchTask != null){
			searchTask.cancel(true);
			searchTask = null;
		}
		// Wrapped so a failed unregister is printed and super.onDestroy still runs.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	public class SuggestionAdapter extends ArrayAdapter<String> {

		int layoutId;
		/**
		 * The same list object that showSuggestions passed in; getView indexes it directly.
		 */
		private List<String> items;
		Context context;

		public SuggestionAdapter(Context context, int layoutResourceId, List<String> items) {
			super(context, layoutResourceId, items);
			this.context = context;
			this.layoutId = layoutResourceId;
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused; the ViewHolder kept in the tag saves the
			// findViewById lookups on reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_popup_windows, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_suggestion);
				holder.actionButton = (ImageView) convertView.findViewById(R.id.btn_suggestion);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String suggestion = items.get(position);
			holder.titleView.setText(suggestion);

			
			// Puts the suggestion into the field without searching: clearing and then appending
			// runs the text watcher twice, first with empty text and then with the suggestion,
			// which starts a fresh suggestion fetch for it.
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchInput.setText("");
					searchInput.append(suggestion);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			ImageView actionButton;
		}
	}
	
	/**
	 * True when the caller should handle back. The videos tab has no inner page and always
	 * returns true; the channels and playlists tabs return false when they popped a shown detail.
	 */
	public boolean popInnerPageOrPassBack(){
		if(currentTab == channelsTab){
			if(channelsFragment.popInnerPageOrPassBack()){
				return true;
			}
		}else if(currentTab == playlistsTab){
			if(playlistsFragment.popInnerPageOrPassBack()){
				return true;
			}
		}else{
			return true;
		}
		return false;
		
	}
	
}
