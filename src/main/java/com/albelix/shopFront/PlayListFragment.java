/*
 * Shows the playlist sections of one shop front, whose id comes from the fragment arguments, in a
 * vertical list with pull-to-refresh. The first load starts in onViewCreated, and later loads come
 * from the swipe gesture, the retry button or a tab becoming visible. Each load fires a
 * GetPlayListApi request whose callbacks move to the UI thread. On success they fill the adapter,
 * set up the bottom navigation of the tab fragment found by tag, and log an event. On error they
 * show the error with a retry button. onCreateView must run first, because it creates the list,
 * adapter and refresh layout that the callbacks use.
 */
package com.albelix.shopFront;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.gsActivity.extend.ActivityBaseFragment;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.module.Module;
import com.albelix.module.ShopFrontModule;
import com.albelix.point.R;
import com.albelix.shopFront.adapter.PlayListAdapter;
import com.albelix.shopFront.api.GetPlayListApi;
import com.albelix.shopFront.modal.PlayListSection;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;

import java.util.ArrayList;

import org.parceler.Parcels;

public class PlayListFragment extends ActivityBaseFragment {

    /**
     * Set to true only in pageDidLoad.
     */
    boolean isVisible = false;
    boolean isLoading = false;
    public static final int ACTIVITY_OPENED_FROM_MY_BOOKINGS = 14;
    RecyclerView listView;
    private  PlayListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;
    /**
     * Tag used to find the ShopFrontTabFragment in the activity's fragment manager when a load
     * succeeds.
     */
    public static final String PLAYLIST_TAB_FRAGMENT_NAME = "PlayListTabFragmentName";
    private TabLayout mSlidingTabLayout;

    /**
     * Read from the arguments in onCreateView, then sent with each request and logged in each
     * event.
     */
    private String shopFrontId;

    /**
     * Packs the module, wrapped as a ShopFrontModule parcel, and the shop front id into the
     * arguments bundle, so both are restored with the fragment; onCreateView reads the id back
     * under the same key.
     */
    static PlayListFragment newInstance(Module module, String shopFrontId) {
        PlayListFragment f = new PlayListFragment();
        Bundle args = new Bundle();
        args.putParcelable("Module_PARCEL_KEY", Parcels.wrap(ShopFrontModule.class, module));
        args.putString("ModelHomeScreen_PARCEL_KEY", shopFrontId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mf_playlist_activity, container, false);
        // Lets onCreateOptionsMenu run, which sets the title from the module name.
        setHasOptionsMenu(true);

        this.shopFrontId = getArguments().getString("ModelHomeScreen_PARCEL_KEY");

        listView = (RecyclerView) v.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width in pixels is handed to the adapter, which starts with null data until
        // the first response.
        int width = displayMetrics.widthPixels;
        adapter = new PlayListAdapter(getActivity(), null, width);
        listView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        updateRefreshColor(swipeRefreshLayout);
        // A pull reloads with the same id; both callbacks turn the spinner off again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });



        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Assigned here, after onCreateView, and before the posted first load, because both
        // callbacks write to the flash message.
        flashMessage = (FlashMessage) view.findViewById(R.id.flash_message);

        // Posting waits until the refresh layout is attached, so the spinner can actually be
        // displayed before the request goes out.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows the adapter already holds without fetching again.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void pageDidLoad() {
        isVisible = true;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only reloads when the shared bus reports the bookings list as stale. This hint can arrive
        // before onCreateView, while swipeRefreshLayout and the shop front id are still null; the
        // view's first load then runs in onViewCreated.
        if (isVisibleToUser) {
            // currently visible tab Fragment
            try {
                    if (GSBus.getInstance().isNeedToUpdateBookingsList() && this.swipeRefreshLayout != null){
                        loadData();
                        this.swipeRefreshLayout.setRefreshing(true);
                    }
            } catch (NullPointerException e) {}
        }
    }

    @Override
    protected void userDidClickOnLoginButton() {

    }

    @Override
    public ShopFrontModule getModule() {
        return (ShopFrontModule) super.getModule();
    }

    /**
     * Every call builds and fires a new request for the current shopFrontId; nothing here holds
     * back a second call while one is in flight.
     */
    private void loadData(){
        GetPlayListApi api = new GetPlayListApi(shopFrontId, new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(SLApiClient request, Object response) {
                // Checked before posting, because runOnUiThread needs a live activity; the check
                // is repeated on the UI thread.
                if(getActivity() == null) return;
                getActivity().runOnUiThread((new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached since the response was posted.
                        if (getActivity() == null) return;

                        // The response is cast unchecked to a list of sections; a null list is
                        // accepted and leads to the empty message below.
                        ArrayList<PlayListSection> sections = (ArrayList<PlayListSection> )response;

                        swipeRefreshLayout.setRefreshing(false);

                        adapter.setData(sections);
                        // The three enable flags are read from the finished request object, not
                        // from the sections.
                        ShopFrontTabFragment tabFragment = (ShopFrontTabFragment)getActivity().getSupportFragmentManager().findFragmentByTag(PlayListFragment.PLAYLIST_TAB_FRAGMENT_NAME);
                        boolean discoveryEnabled = getModule().discoveryEnabled;
                        tabFragment.setCompletedWorkoutsEnabled(((GetPlayListApi)request).completedWorkoutsEnabled);
                        tabFragment.setFavouritesEnabled(((GetPlayListApi)request).favouritesEnabled);
                        tabFragment.setRecentlyViewedEnabled(((GetPlayListApi)request).recentlyViewedEnabled);
                        // History is on if any of the three flags is on. For example, with
                        // discovery off and only favourites on, the bar stays visible with the
                        // filter item hidden and history shown; with all four off, the whole bar
                        // is GONE.
                        boolean historyEnabled = tabFragment.isCompletedWorkoutsEnabled() || tabFragment.isRecentlyViewedEnabled() ||
                                tabFragment.isFavouritesEnabled();
                        tabFragment.bottomNavigationView.setVisibility((discoveryEnabled || historyEnabled ) ? View.VISIBLE : View.GONE);
                        tabFragment.bottomNavigationView.getMenu().findItem(R.id.action_filter).setVisible(discoveryEnabled);
                        tabFragment.bottomNavigationView.getMenu().findItem(R.id.action_history).setVisible(historyEnabled);

                        // Clears any earlier error before deciding whether the empty-list message
                        // is needed.
                        flashMessage.hide(false);


                        if(sections==null || sections.size() == 0){
                            flashMessage.setSubTitleText(getString(R.string.No_News_found_));
                            flashMessage.present();
                        }

                        hideProgressWheel(true);


                        // The same shop front id goes into the sourceId header and the shopfrontId
                        // body, and the event is saved before it is submitted.
                        KinesisEventLog event = getEventLogger();
                        event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SHOPFRONT_LOAD_SUCCESS.getValue());
                        event.addHeaderParam("sourceId", shopFrontId);
                        event.setSLApiDetails(request, true);
                        event.addBodyParam("shopfrontId", shopFrontId);
                        event.save();
                        event.submit();

                    }
                }));

            }

            @Override
            public void onErrorResponse(SLApiClient request, MFResponseError error) {

                // The error path follows the success path: it checks for the activity, moves to
                // the UI thread and checks again.
                if(getActivity() == null) return;
                getActivity().runOnUiThread((new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        swipeRefreshLayout.setRefreshing(false);
                        // Title and description come from the server error, and the button becomes
                        // a retry.
                        flashMessage.setTitleText(error.getTitle());
                        flashMessage.setSubTitleText(error.getDescription());
                        flashMessage.setReTryButtonText(getString(R.string.re_try));

                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                            @Override
                            public void onClicked(FlashMessage flashMessage) {
                                // Hides the error through the field, because the onClicked parameter
                                // shadows it, and then retries with the same shop front id.
                                PlayListFragment.this.flashMessage.hide(true);
                                loadData();

                            }
                        });
                        flashMessage.present();


                        hideProgressWheel(true);

                        // The failure event carries the error details plus the same id fields as
                        // the success event.
                        KinesisEventLog event = getEventLogger();
                        event.setApiError(error);
                        event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SHOPFRONT_LOAD_FAILED.getValue());
                        event.addHeaderParam("sourceId", shopFrontId);
                        event.setSLApiDetails(request, false);
                        event.addBodyParam("shopfrontId", shopFrontId);
                        event.save();
                        event.submit();

                    }
                }));
            }

        });

        // The request is sent here; its result arrives only through the listener above.
        api.fire();

    }




    /**
     * Sets the screen title to the module's name each time the options menu is built.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.setTitle(getModule().getName());

    }


}
