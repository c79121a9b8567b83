package com.albelix.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.albelix.api.MFResponseError;
import com.albelix.inappMessage.InAppEventType;
import com.albelix.inappMessage.InAppMessageActivity;
import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.module.LegendModule;
import com.albelix.module.Module;
import com.albelix.personalComm.MessageListActivity;
import com.albelix.point.R;
import com.albelix.shopFront.PlayListViewAllActivity;
import com.albelix.shopFront.TagListActivity;
import com.albelix.splash.DeepLinkInfo;

import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Base of the app's screens: the module that opened the screen (extra "Module_PARCEL_KEY") and
 * what led there ("SourceInfo_PARCEL_KEY"), the action bar, a progress wheel, dialogs, links and
 * the event log.
 */
public class BaseActivity extends AppCompatActivity {
    public static final String MODULE_PARCEL_KEY = "Module_PARCEL_KEY";
    public static final String SOURCE_INFO_PARCEL_KEY = "SourceInfo_PARCEL_KEY";

    protected Module module;
    protected SourceInfo sourceInfo;
    private ServerLogRequest.EventType logEventType;
    private ProgressBar progressWheel;
    private TextView progressText;

    /** The event that {@link #onCreate} logs for the module; set it before calling super. */
    public void setLogEventType(ServerLogRequest.EventType logEventType) {
        this.logEventType = logEventType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        module = Parcels.unwrap(getIntent().getParcelableExtra(MODULE_PARCEL_KEY));
        sourceInfo = Parcels.unwrap(getIntent().getParcelableExtra(SOURCE_INFO_PARCEL_KEY));
        if (logEventType != null && module != null) {
            KinesisEventLog eventLogger = getEventLogger();
            eventLogger.addHeaderParam("eventType", logEventType.name());
            eventLogger.save();
            eventLogger.submit();
        }
    }

    public Module getModule() {
        return module;
    }

    public ActionBar getActiveActionBar() {
        return getSupportActionBar();
    }

    /** Colours a pull-to-refresh spinner in the club's accent colour. */
    public void updateRefreshColor(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeColors(MFStyle.getInstance().getAccentColor());
    }

    /** Builds the action bar's menu items again for the screen's current state. */
    public void updateActionBar() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressWheel() {
        if (progressWheel == null) {
            progressWheel = new ProgressBar(this);
            progressWheel.setIndeterminate(true);
            ((ViewGroup) findViewById(android.R.id.content)).addView(progressWheel,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressWheel.bringToFront();
        progressWheel.setVisibility(ProgressBar.VISIBLE);
    }

    /** The progress wheel with a line of text under it. */
    public void showProgressWheelWithText(String text) {
        showProgressWheel();
        if (progressText == null) {
            progressText = new TextView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            params.topMargin = 160;
            ((ViewGroup) findViewById(android.R.id.content)).addView(progressText, params);
        }
        progressText.setText(text);
        progressText.bringToFront();
        progressText.setVisibility(TextView.VISIBLE);
    }

    public void hideProgressWheel(boolean animated) {
        if (progressWheel != null) {
            progressWheel.setVisibility(ProgressBar.GONE);
        }
        if (progressText != null) {
            progressText.setVisibility(TextView.GONE);
        }
    }

    public void showDialog(String title, String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public void openDeepLink(String link) {
        openAppLink(new DeepLinkInfo(link), sourceInfo);
    }

    /** Opens a link into the app or to the web; {@link #didFailedToOpenAppLink} hears of a failure. */
    public void openAppLink(DeepLinkInfo deepLinkInfo, SourceInfo sourceInfo) {
        try {
            Uri uri = Uri.parse(deepLinkInfo.deeplink);
            Intent intent = Utils.isADeepLink(deepLinkInfo.deeplink) ? deepLinkIntent(uri) : new Intent(Intent.ACTION_VIEW, uri);
            if (intent == null) {
                throw new ActivityNotFoundException(deepLinkInfo.deeplink);
            }
            intent.putExtra(SOURCE_INFO_PARCEL_KEY, Parcels.wrap(SourceInfo.class, sourceInfo));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            didFailedToOpenAppLink(new MFResponseError());
        }
    }

    /** Opens the in-app message screen, which runs the action on the server and shows its answer. */
    public void callDeepAction(String action, JSONObject parameters, JSONObject messageTemplates) {
        startActivity(new Intent(this, InAppMessageActivity.class)
                .putExtra(InAppMessageActivity.IN_APP_MESSAGE_TYPE_PARCEL_KEY, InAppEventType.CUSTOM_ACTION.name())
                .putExtra(InAppMessageActivity.IN_APP_ACTION_PARCEL_KEY, action)
                .putExtra(InAppMessageActivity.IN_APP_PARAMS_PARCEL_KEY, parameters.toString())
                .putExtra(InAppMessageActivity.IN_APP_TEMPLATES_PARCEL_KEY, messageTemplates.toString()));
    }

    /**
     * The screen that an app link such as "clubpoint://conversation/c-1", "clubpoint://legend/CL-1" or
     * "clubpoint://legend/activity-slots/SL-1" (a slot, opened as an activity) opens, with its item's
     * id in "detail_view_article_id", or null for a path that no screen has.
     * A Legend link opened from a Legend screen keeps that screen's module.
     */
    private Intent deepLinkIntent(Uri uri) {
        Class<?> screen;
        switch (String.valueOf(uri.getHost())) {
            case "conversation":
                screen = MessageListActivity.class;
                break;
            case "legend":
                screen = LegendActivityScheduleDetails.class;
                break;
            case "tag":
                screen = TagListActivity.class;
                break;
            case "collection":
                screen = PlayListViewAllActivity.class;
                break;
            default:
                return null;
        }
        Intent intent = new Intent(this, screen).putExtra("detail_view_article_id", uri.getLastPathSegment());
        if (screen == LegendActivityScheduleDetails.class && module instanceof LegendModule) {
            intent.putExtra(MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, module));
        }
        if (screen == LegendActivityScheduleDetails.class && uri.getPathSegments().contains("activity-slots")) {
            intent.putExtra(LegendActivityScheduleDetails.LE_DETAIL_TYPE_PARCEL_KEY, LegendActivityScheduleDetails.BookableItemType.ACTIVITY);
        }
        if (screen == TagListActivity.class || screen == PlayListViewAllActivity.class) {
            // a shop-front link (clubpoint://tag/t-1?shopFrontId=col-1) hands its query on as extras
            for (String name : uri.getQueryParameterNames()) {
                intent.putExtra(name, uri.getQueryParameter(name));
            }
        }
        return intent;
    }

    public void didFailedToOpenAppLink(MFResponseError error) {
        showDialog(error.getTitle(), error.getDescription());
    }

    /** A new event for this screen's module, with what led to it. */
    public KinesisEventLog getEventLogger() {
        KinesisEventLog eventLogger = new KinesisEventLog();
        if (module != null) {
            eventLogger.addHeaderParam("moduleId", module.getId());
            eventLogger.addHeaderParam("moduleName", module.getName());
        }
        if (sourceInfo != null) {
            eventLogger.addHeaderParam("sourceTypeId", sourceInfo.getSourceType());
            eventLogger.addHeaderParam("sourceId", sourceInfo.getSourceId());
        }
        return eventLogger;
    }
}
