/*
 * Shows one tag's header (image, title, subtitle, description) above a list of items, and
 * re-queries that list as the user picks filters. onCreate reads the tag, shopfront and
 * filter-config ids from the launching intent, wires the filter button, list and pull-to-refresh,
 * then posts the first load. loadData chooses the tag-info request while rows is null and the
 * filter-results request once applyFilter has stored sections. Both requests apply their results
 * on the UI thread by updating the shared tagInfo, the adapter, the flash message and the progress
 * wheel, and each outcome is logged through a KinesisEventLog. tagInfo gates the filter button,
 * and the filter request always adds the tag's own id under its group.
 */
package com.albelix.shopFront;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.extend.MFRobotoTextView;
import com.albelix.module.ShopFrontModule;
import com.albelix.point.R;
import com.albelix.shopFront.api.GetFilterResultsApi;
import com.albelix.shopFront.api.GetTagInfo;
import com.albelix.shopFront.modal.TagGroupListItem;
import com.albelix.shopFront.modal.TagGroupSection;
import com.albelix.shopFront.modal.TagInfo;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.views.DividerItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;

public class TagListActivity extends BaseActivity {

    /**
     * Last successfully loaded tag; null before the first response and again after a tag-info
     * error, which makes filter clicks do nothing.
     */
    private TagInfo tagInfo;
    RecyclerView listView;
    private com.albelix.shopFront.adapter.TagListAdapter tagListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;
    /**
     * Intent extra key read in onCreate for collectionId, which is also sent as the shopfront id
     * to the filter request and the filter sheet.
     */
    public static final String SHOPFRONT__ID = "shopFrontId";
    public static final String FILTER_CONFIG_ID = "filterConfigId";

    /**
     * Each id is filled from the intent in onCreate only while it is still null; a missing extra
     * leaves it null.
     */
    private String tagId;
    private String collectionId;
    public String tagFilterConfigId;

    TextView title;

    MFRobotoTextView filter;
    /**
     * Filter sections with per-tag selection flags. Null means no filter has been applied yet,
     * which keeps loadData on the tag-info request.
     */
    public ArrayList<TagGroupSection> rows;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_list_activity);

        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle("");

        // Tag id comes from the "detail_view_article_id" extra and is the key for the tag-info
        // request and the sourceId of its log events.
        if(tagId == null){
            try {
                tagId = getIntent().getStringExtra("detail_view_article_id");
            }catch (NullPointerException ignored){}
        }


        if(collectionId == null){
            try {
                collectionId = getIntent().getStringExtra(SHOPFRONT__ID);
            }catch (NullPointerException ignored){}
        }

        if(tagFilterConfigId == null){
            try {
                tagFilterConfigId = getIntent().getStringExtra(FILTER_CONFIG_ID);
            }catch (NullPointerException ignored){}
        }

        // Captured once here so the click handler below can hand it to the filter sheet.
        ShopFrontModule module = getShopFrontModule();


        filter = this.findViewById(R.id.filter);
        filter.setText(getResources().getString(R.string.filter_button_label));
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before tagInfo has loaded, or after a tag-info error, are ignored.
                if(tagInfo != null) {
                    FilterBottomSheetFragment dialog = new FilterBottomSheetFragment();
                    dialog.tagInfo = tagInfo;
                    // The sheet gets the same rows list reference, not a copy, along with an empty
                    // string in place of a null shopfront id.
                    dialog.shopfrontId = collectionId != null ? collectionId : "";
                    dialog.module = module;
                    dialog.rows = rows;
                    dialog.setCancelable(false);
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.Dialog_NoTitle);

                    KinesisEventLog kinLog = getEventLogger();
                    kinLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_OPEN_TAG_FILTER_PAGE.getValue());

                    // Every intent extra whose key starts with "client_" and whose value is
                    // non-null is copied into the log body; the same filter decides which extras
                    // go into both requests.
                    Bundle bundle = getIntent().getExtras();
                    if(bundle != null) {
                        for (String key : bundle.keySet()) {
                            if (key.startsWith("client_")) {
                                if (bundle.get(key) != null) {
                                    kinLog.addBodyParam(key, bundle.get(key));
                                }
                            }
                        }
                    }

                    kinLog.addHeaderParam("sourceId", collectionId != null ? collectionId : "");
                    kinLog.addBodyParam("shopfrontId", collectionId != null ? collectionId : "");

                    // tagInfo is already known non-null inside this branch, so these fallbacks to
                    // "" never apply.
                    kinLog.addBodyParam("tagId", tagInfo != null ? tagInfo.id : "");
                    kinLog.addBodyParam("tagGroupId", tagInfo != null ? tagInfo.tagGroupId : "");
                    kinLog.save();
                    kinLog.submit();

                    dialog.show(getSupportFragmentManager(), dialog.getTag());
                }
            }
        });

        // Setup RecyclerView
        listView = findViewById(R.id.recycler_view);
        listView.addItemDecoration(new DividerItemDecoration());

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // use a linear layout manager
        listView.setLayoutManager(llm);

        // Adapter starts with no data; setData fills it from either request's success callback.
        tagListAdapter = new com.albelix.shopFront.adapter.TagListAdapter(this, null);
        listView.setAdapter(tagListAdapter);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        updateRefreshColor(swipeRefreshLayout);
        // Pull-to-refresh reruns loadData, so it repeats whichever request mode the screen is in
        // (tag info or filtered results).
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        flashMessage = findViewById(R.id.flash_message);
        // Posted so the refreshing indicator is switched on after the layout is attached, then the
        // first load starts.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });
    }


    /**
     * Picks the request by the filter state: rows null means load the tag itself, otherwise load
     * results for the selected filters.
     */
    private void loadData(){
        if(rows == null){
            loadTagInfoData();
        }else{
            loadFilterData();
        }
    }

    /**
     * Requests the tag by tagId, adding accountId, filterConfigId and every non-null "client_"
     * extra as query parameters before firing.
     */
    private void loadTagInfoData(){
        GetTagInfo tagListApi = new GetTagInfo(tagId, new SLApiClient.ResultListener()
        {
            @Override
            public void onSuccessResponse(final SLApiClient slApiClient, final Object object)
            {
                // The listener may be called off the main thread, and everything below touches
                // views, so it is marshalled onto the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // tagInfo is stored before updateView so the header, image and
                        // filter-button visibility reflect the new tag.
                        tagInfo = (TagInfo) object;
                        updateView();
                        getActiveActionBar().setTitle(tagInfo != null && tagInfo.title != null?tagInfo.title:"");
                        swipeRefreshLayout.setRefreshing(false);

                        tagListAdapter.setData(tagInfo.items);
                        // The flash message is hidden first and shown again only for an empty or
                        // null item list, e.g. zero items gives the "no results" title and
                        // subtitle with no button.
                        flashMessage.hide(false);

                        if (tagInfo.items == null || tagInfo.items.size() == 0) {
                            flashMessage.setTitleText(getString(R.string.search_no_results_title_label));
                            flashMessage.setSubTitleText(getString(R.string.search_no_results_label));
                            flashMessage.hideButton();
                            flashMessage.present();
                        }

                        hideProgressWheel(true);

                        KinesisEventLog kinLog = getEventLogger();
                        kinLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_TAG_DETAIL_LOAD_SUCCESS.getValue());
                        kinLog.addHeaderParam("sourceId", tagId);

                        kinLog.addBodyParam("shopfront-widgetId", collectionId);
                        kinLog.addBodyParam("tagId", tagId);
                        kinLog.setSLApiDetails(slApiClient, true);
                        kinLog.save();
                        kinLog.submit();
                    }
                });
            }

            // Failure clears tagInfo, so updateView hides the header fields and the filter button
            // stops responding until a reload succeeds.
            @Override
            public void onErrorResponse(final SLApiClient slApiClient, final MFResponseError error)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        swipeRefreshLayout.setRefreshing(false);
                        tagInfo = null;
                        updateView();
                        flashMessage.setTitleText(error.getTitle());
                        flashMessage.setSubTitleText(error.getDescription());
                        flashMessage.setReTryButtonText(getString(R.string.re_try));
                        // Retry hides the message and calls loadData again; rows is unchanged, so
                        // the same tag-info request is repeated.
                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener()
                        {
                            @Override
                            public void onClicked(FlashMessage message)
                            {
                                flashMessage.hide(true);
                                loadData();
                                showProgressWheel();
                            }
                        });
                        flashMessage.present();

                        hideProgressWheel(true);


                        KinesisEventLog kinLog = getEventLogger();
                        // The API error is attached before the header parameters, then the same
                        // source and body fields as the success event are logged with a failure
                        // flag.
                        kinLog.setApiError(error);
                        kinLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_TAG_DETAIL_LOAD_FAILED.getValue());
                        kinLog.addHeaderParam("sourceId", tagId);

                        kinLog.addBodyParam("shopfront-widgetId", collectionId);
                        kinLog.addBodyParam("tagId", tagId);

                        kinLog.setSLApiDetails(slApiClient, false);
                        kinLog.save();
                        kinLog.submit();

                    }
                });
            }
        });

        // Account and filter config ids are optional query parameters and are left out when null.
        String accountId = Config.getCurrentAccountId();
        if(accountId != null){
            tagListApi.addQueryParam("accountId", accountId);
        }

        if(tagFilterConfigId != null){
            tagListApi.addQueryParam("filterConfigId", tagFilterConfigId);
        }

        // Add custom client attributes
        Bundle bundle = getIntent().getExtras();
        // Each "client_" extra with a non-null value is forwarded as a query parameter under its
        // own key.
        if(bundle != null) {
            for (String key : bundle.keySet()) {
                if (key.startsWith("client_")) {
                    if (bundle.get(key) != null) {
                        tagListApi.addQueryParam(key, bundle.get(key));
                    }
                }
            }
        }
        tagListApi.fire();
    }

    /**
     * Requests filtered items for collectionId. The body holds, per section, the selected tag ids
     * plus their relative ids, the "client_" extras, the current tag under its group, and the
     * account and filter-config ids.
     */
    private void loadFilterData(){
        GetFilterResultsApi api = new GetFilterResultsApi(collectionId, new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(final SLApiClient slApiClient, final Object object)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The result list is untyped; it replaces tagInfo.items and the adapter
                        // data, while the header fields of tagInfo are kept as they were.
                        ArrayList items = (ArrayList) object;
                        swipeRefreshLayout.setRefreshing(false);

                        tagInfo.items = items;

                        tagListAdapter.setData(items);
                        flashMessage.hide(false);

                        // Same empty-result handling as the tag-info load: zero or null items
                        // shows "no results" without a retry button.
                        if (items == null || items.size() == 0) {
                            flashMessage.setTitleText(getString(R.string.search_no_results_title_label));
                            flashMessage.setSubTitleText(getString(R.string.search_no_results_label));
                            flashMessage.hideButton();
                            flashMessage.present();
                        }

                        hideProgressWheel(true);

                        KinesisEventLog kinLog = getEventLogger();
                        kinLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_WIDGET_LIST_SUCCESS.getValue());
                        kinLog.addHeaderParam("sourceId", collectionId);

                        kinLog.addBodyParam("shopfront-widgetId", collectionId);
                        kinLog.setSLApiDetails(slApiClient, true);
                        kinLog.save();
                        kinLog.submit();
                    }
                });
            }

            @Override
            public void onErrorResponse(final SLApiClient slApiClient, final MFResponseError error)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // Unlike the tag-info error path, tagInfo is kept here, so the header
                        // stays visible and the filter button keeps working.
                        swipeRefreshLayout.setRefreshing(false);
                        flashMessage.setTitleText(error.getTitle());
                        flashMessage.setSubTitleText(error.getDescription());
                        flashMessage.setReTryButtonText(getString(R.string.re_try));
                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener()
                        {
                            @Override
                            public void onClicked(FlashMessage message)
                            {
                                flashMessage.hide(true);
                                // Retry calls loadData, which with rows still set sends the filter
                                // request again.
                                loadData();
                                showProgressWheel();
                            }
                        });
                        flashMessage.present();

                        hideProgressWheel(true);


                        KinesisEventLog kinLog = getEventLogger();
                        kinLog.setApiError(error);
                        kinLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_WIDGET_LIST_FAILURE.getValue());
                        kinLog.addHeaderParam("sourceId", collectionId);

                        kinLog.addBodyParam("shopfront-widgetId", collectionId);

                        kinLog.setSLApiDetails(slApiClient, false);
                        kinLog.save();
                        kinLog.submit();
                    }
                });
            }
        });

        // Example: section "s1" with tag "a" selected (relativeTagIds ["b"]) and tag "c"
        // unselected adds body param s1 = ["a","b"]; sections with nothing selected add no key.
        if(rows != null) {
            for (TagGroupSection row : rows) {
                ArrayList<String> tags = new ArrayList<String>();

                for (TagGroupListItem tag : row.items){
                    if(tag.isSelected) {
                        tags.add(tag.id);
                        for(String relativeTagId: tag.relativeTagIds)
                            tags.add(relativeTagId);
                    }
                }

                if (!tags.isEmpty()) {
                    JSONArray tagIdArray = new JSONArray(tags);
                    api.addBodyParam(row.id, tagIdArray);
                }
            }
        }

        // Add custom client attributes
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            for (String key : bundle.keySet()) {
                if (key.startsWith("client_")) {
                    if (bundle.get(key) != null)
                        api.addBodyParam(key, bundle.get(key));
                }
            }
        }

        // The current tag is always sent as a filter, e.g. tagGroupId "g" and id "t" add g =
        // ["t"]; it is skipped when either value is null or empty.
        if(tagInfo != null && tagInfo.tagGroupId != null && tagInfo.id != null
                && tagInfo.tagGroupId.length() > 0 && tagInfo.id.length() > 0) {
            ArrayList<String> tagIds = new ArrayList<>();
            tagIds.add(tagInfo.id);
            JSONArray tagIdArray = new JSONArray(tagIds);
            api.addBodyParam(tagInfo.tagGroupId, tagIdArray);
        }

        // Account and filter config ids are optional body parameters, added only when non-null.
        String accountId = Config.getCurrentAccountId();
        if(accountId != null)
            api.addBodyParam("accountId", accountId);

        if(tagFilterConfigId != null)
            api.addBodyParam("filterConfigId", tagFilterConfigId);

        api.fire();
    }

    /**
     * True as soon as any tag in any section is selected; false when rows is null, empty, or has
     * no selections.
     */
    private boolean filterApplied(){
        if(rows != null) {
            for (TagGroupSection row : rows) {
                for (TagGroupListItem tag : row.items){
                    if(tag.isSelected)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Styles the filter button as active (white text on a filled background) or inactive
     * (tint-coloured text with a border), recolouring its compound drawables with SRC_IN so the
     * icon matches the text.
     */
    public void updateFilterButton(){
        if(filterApplied()) {
            filter.setTextColor(Color.WHITE);
            filter.setBackground(getDrawable(R.drawable.filter_button_bg));

            for (Drawable drawable : filter.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(
                            new PorterDuffColorFilter(ContextCompat.getColor(filter.getContext(), R.color.white), PorterDuff.Mode.SRC_IN));
                }
            }
        }else{
            filter.setTextColor(getResources().getColor(R.color.ios_tint));
            filter.setBackground(getDrawable(R.drawable.filter_button_border_bg));

            for (Drawable drawable : filter.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(
                            new PorterDuffColorFilter(ContextCompat.getColor(filter.getContext(), R.color.ios_tint), PorterDuff.Mode.SRC_IN));
                }
            }
        }

        // Padding is set after the background change, since a new background drawable can replace
        // the view's padding. At density 2.0 this gives 6px vertical and 16px horizontal; at 1.5
        // the 4.5px vertical truncates to 4px.
        float density = getResources().getDisplayMetrics().density;

        int verticalPadding = (int)(3f * density);
        int horizontalPadding = (int)(8f * density);

        filter.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    /**
     * Redraws the header from tagInfo; called after each tag-info response, including errors where
     * tagInfo is null and every field is hidden.
     */
    public void updateView(){
        // getting screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        final ImageView imageView = (ImageView) findViewById(R.id.mf_palyitem_image);
        // The image height is 56% of the screen width, e.g. a 1080px-wide screen gives (int) 604.8
        // = 604px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (width * 0.56));
        if(imageView != null) {
            imageView.setLayoutParams(params);
        }
        // The image is shown only for a URL longer than five characters; otherwise it is hidden.
        if(tagInfo != null && tagInfo.image != null && tagInfo.image.length() > 5) {
            imageView.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse(tagInfo.image);
            // Glide is not started for an activity that is finishing or destroyed; the bitmap is
            // set directly on the view when it arrives.
            if(!this.isFinishing() && !this.isDestroyed()){
                Glide
                        .with(this)
                        .asBitmap()
                        .load(uri)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if(imageView != null) {
                                    imageView.setImageBitmap(resource);
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }
                        });
            }
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView titleTV = (TextView) findViewById(R.id.mf_playitem_title);

        // Title, subtitle and description are each shown only when non-null and non-empty, and
        // hidden otherwise.
        if(tagInfo != null && tagInfo.title!= null && tagInfo.title.length() > 0) {
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(tagInfo.title);
        }else{
            titleTV.setVisibility(View.GONE);
        }

        TextView subTitleTV = (TextView) findViewById(R.id.sub_view);
        if(tagInfo != null && tagInfo.subTitle!= null && tagInfo.subTitle.length() > 0) {
            subTitleTV.setVisibility(View.VISIBLE);
            subTitleTV.setText(tagInfo.subTitle);
        }else{
            subTitleTV.setVisibility(View.GONE);
        }

        TextView descTV = (TextView) findViewById(R.id.description_view);
        if(tagInfo != null && tagInfo.description!= null && tagInfo.description.length() > 0) {
            descTV.setVisibility(View.VISIBLE);
            descTV.setText(tagInfo.description);
        }else{
            descTV.setVisibility(View.GONE);
        }

        // The filter button is hidden when no shopfront id came with the intent.
        filter.setVisibility(collectionId == null? View.GONE: View.VISIBLE);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Casts the module held by BaseActivity; the result is handed to the filter sheet.
     */
    public ShopFrontModule getShopFrontModule(){
        return (ShopFrontModule)getModule();
    }

    /**
     * Storing a non-null rows switches loadData to the filter request for all later refreshes and
     * retries; the button is restyled and a load starts with the progress wheel showing.
     */
    public void applyFilter(ArrayList<TagGroupSection> rows){
        this.rows = rows;
        updateFilterButton();

        showProgressWheel();
        loadData();
    }
}
