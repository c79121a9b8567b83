/*
 * Shows one playlist collection, whose id comes from the launching intent, as a header block above
 * a divided vertical list with pull-to-refresh. Each load fires a GetPlayListCollectionApi request
 * and forwards every intent extra whose key starts with "client_" as a query parameter. On success
 * it sets the action bar title, stores the header, fills the adapter and redraws the header views.
 * On error it clears the header and shows a retry message. The header field is shared state:
 * callbacks set it, then updateView reads it to size the top image and to show or hide the image,
 * title, subtitle and description.
 */
package com.albelix.shopFront;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.module.ShopFrontModule;
import com.albelix.point.R;
import com.albelix.shopFront.adapter.PlayListViewAllAdapter;
import com.albelix.shopFront.api.GetPlayListCollectionApi;
import com.albelix.shopFront.modal.PlayListHeader;
import com.albelix.shopFront.modal.PlayListSection;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.views.DividerItemDecoration;

public class PlayListViewAllActivity extends BaseActivity {

    RecyclerView listView;
    private PlayListViewAllAdapter playListAdapter;
    private FlashMessage flashMessage;
    private String collectionId;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set from each successful response and cleared on error; updateView reads only this field.
     */
    private PlayListHeader header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_playlist_viewall_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        // Blank until a successful response supplies a header title.
        getActiveActionBar().setTitle("");

        if (collectionId == null) {
            try {
                // Taken from the launching intent; if the extra is absent, the id stays null and
                // is still sent with the request.
                collectionId = getIntent().getStringExtra("detail_view_article_id");
            } catch (NullPointerException ignored) {

            }
        }

        listView = (RecyclerView) findViewById(R.id.recycler_view);
        listView.addItemDecoration(new DividerItemDecoration());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        // Starts with null data; setData replaces it with the whole section on success.
        playListAdapter = new PlayListViewAllAdapter(this, null);
        listView.setAdapter(playListAdapter);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        updateRefreshColor(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        // Deferred until the layout is attached, so the spinner shows while the first request
        // runs.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });


    }

    /**
     * Every call builds a fresh request with the current collectionId and the forwarded client
     * extras.
     */
    private void loadData() {

        GetPlayListCollectionApi api = new GetPlayListCollectionApi(collectionId, new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(SLApiClient request, Object response) {

                PlayListViewAllActivity.this.runOnUiThread((new Runnable() {
                    @Override
                    public void run() {

                        PlayListSection playListSection = (PlayListSection) response;
                        // A null section or one without a header leaves the title as it is; the
                        // null check below then shows the empty-list message.
                        if (playListSection != null && playListSection.header != null) {
                            PlayListViewAllActivity.this.getActiveActionBar().setTitle(playListSection.header.title);
                        }
                        // Stored before updateView runs, so the header views always match the
                        // newest response.
                        header = playListSection != null ? playListSection.header : null;
                        swipeRefreshLayout.setRefreshing(false);
                        playListAdapter.setData(playListSection);
                        updateView();

                        flashMessage.hide(false);

                        // A non-null section is expected to carry a non-null rows list; zero rows
                        // shows the empty-list message.
                        if (playListSection == null || playListSection.rows.size() == 0) {
                            flashMessage.setSubTitleText(getString(R.string.No_News_found_));
                            flashMessage.present();
                        }

                        hideProgressWheel(true);

                        // The collection id goes into both the sourceId header and the
                        // shopfront-widgetId body field.
                        KinesisEventLog event = getEventLogger();
                        event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_WIDGET_LIST_SUCCESS.getValue());
                        event.addHeaderParam("sourceId", collectionId);
                        event.addBodyParam("shopfront-widgetId", collectionId);
                        event.setSLApiDetails(request, true);
                        event.save();
                        event.submit();
                    }
                }));
            }

            @Override
            public void onErrorResponse(SLApiClient request, MFResponseError error) {

                PlayListViewAllActivity.this.runOnUiThread((new Runnable() {
                    @Override
                    public void run() {

                        swipeRefreshLayout.setRefreshing(false);
                        // Clearing the header makes updateView hide the image and all three text
                        // views, so no stale header remains under the error.
                        header = null;
                        updateView();
                        flashMessage.setTitleText(error.getTitle());
                        flashMessage.setSubTitleText(error.getDescription());
                        flashMessage.setReTryButtonText(getString(R.string.re_try));

                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                            @Override
                            public void onClicked(FlashMessage flashMessage) {
                                // The retry hides the error, reloads, and shows the progress wheel
                                // that the callbacks hide again.
                                PlayListViewAllActivity.this.flashMessage.hide(true);
                                loadData();
                                showProgressWheel();
                            }
                        });
                        flashMessage.present();
                        hideProgressWheel(true);

                        KinesisEventLog event = getEventLogger();
                        event.setApiError(error);
                        event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_WIDGET_LIST_FAILURE.getValue());
                        event.addHeaderParam("sourceId", collectionId);
                        event.addBodyParam("shopfront-widgetId", collectionId);
                        event.setSLApiDetails(request, false);
                        event.save();
                        event.submit();
                    }
                }));
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // Only keys with the "client_" prefix and a non-null value are passed on, and the
            // prefix stays in the name. An extra "client_tag" = "x" becomes the query parameter
            // client_tag=x, while "detail_view_article_id" is not forwarded.
            for (String key : bundle.keySet()) {
                if (key.startsWith("client_") && bundle.get(key) != null)
                    api.addQueryParam(key, bundle.get(key));
            }
        }
        api.fire();
    }


    /**
     * Rebuilds the header block from the header field; every view falls back to GONE when its
     * value is missing or empty.
     */
    private void updateView() {
        // DISPLAY TOP IMAGE BASED on screen Width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int screenWidth = displayMetrics.widthPixels;

        ImageView imageView = (ImageView) findViewById(R.id.mf_palyitem_image);
        // The image height is 56% of the screen width, truncated to an int: 1080 px gives 604 px,
        // because 604.8 is cut.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenWidth * 0.56));
        if (imageView != null)
            imageView.setLayoutParams(params);
        // The image is shown only when the URL string has more than five characters; null, empty
        // or shorter strings hide it.
        if ((this.header != null) && (this.header.image != null) && (this.header.image.length() > 5)) {
            imageView.setVisibility(View.VISIBLE);
            Uri url = Uri.parse(header.image);
            // Glide refuses to start a load for a destroyed activity, so a response that arrives
            // late skips the image.
            if (!isFinishing() && !isDestroyed())
                Glide.with(this).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (imageView != null) {
                            imageView.setImageBitmap(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

        } else {
            imageView.setVisibility(View.GONE);
        }
        TextView textView = (TextView) findViewById(R.id.mf_playitem_title);
        // Title, subtitle and description each follow the same rule: they are shown with their
        // text only when non-null and non-empty.
        if ((this.header != null) && (this.header.title != null) && (this.header.title.length() > 0)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(this.header.title);
        } else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.sub_view);
        if ((this.header != null) && (this.header.subTitle != null) && (this.header.subTitle.length() > 0)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(this.header.subTitle);
        } else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_view);
        if ((this.header != null) && (this.header.description != null) && (this.header.description.length() > 0)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(this.header.description);
        } else {
            textView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Narrows the module from BaseActivity to the shop front module type.
     */
    public ShopFrontModule getShopFrontModule() {

        return (ShopFrontModule) getModule();
    }
}
