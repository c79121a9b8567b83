package com.albelix.legend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCurrentContactRequest;
import com.albelix.legend.api.LegendDeepLinkRequest;
import com.albelix.legend.api.LegendGetContactGroupMembers;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.module.Module;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.point.R;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.KinesisEventLog;

import io.realm.Realm;

import org.parceler.Parcels;

/**
 * Base of the Legend (bookings) screens: the Legend module and the member's sign-in to its provider
 * (an AppUser whose password holds the token), signing in through {@link LegendAzureLoginActivity},
 * the cart and payment screens, sharing and calendar links, and the event log of Legend requests.
 */
public class LegendBaseActivity extends BaseActivity {
    /** Request code of the sign-in page. */
    public static final int LOGIN_REQUEST = 9001;
    /** Request code of the cart's checkout. */
    public static final int CART_REQUEST = 22;
    /** Request code of paying for a booking. */
    public static final int PAYMENT_REQUEST = 32;

    protected LegendScheduleItem scheduleItem;
    /** Whether the screen offers the cart (menu item and add-to-cart). */
    protected boolean showCartMenu = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (module == null) {
            // opened by a link from outside the Legend screens: the club's Legend module, if the home screen had one
            module = App.instance().legendModule != null ? App.instance().legendModule : new LegendModule();
        }
    }

    /** The screen's module when it is a Legend one, else null. */
    public LegendModule getLegendModule() {
        Module module = super.getModule();
        return module instanceof LegendModule ? (LegendModule) module : null;
    }

    /** The member signed in to the module's provider, or null. */
    public AppUser getLegendUser() {
        Module module = super.getModule();
        return module == null ? null : AppUser.getUserByProviderId(module.getProviderIdAsString());
    }

    public boolean hasLegendCredential() {
        AppUser user = getLegendUser();
        return user != null && user.getPassword() != null && !user.getPassword().isEmpty();
    }

    public void showErrorDialog(MFResponseError error) {
        showDialog(error.getTitle(), error.getDescription());
    }

    /** A new event for this screen, with the request's URL and duration when there is one. */
    public KinesisEventLog getEventLoggerForRequest(LegendBaseRequest request) {
        KinesisEventLog eventLogger = getEventLogger();
        if (request != null) {
            eventLogger.addApiParam("url", request.getUrl());
            eventLogger.addApiParam("duration", request.getExecutionTime());
        }
        return eventLogger;
    }

    /** Adds the item to the event's details (the request's are there from getEventLoggerForRequest). */
    public void addDetail(LegendScheduleItem item, BaseApiClient request, KinesisEventLog eventLogger) {
        if (item != null) {
            eventLogger.addBodyParam("itemId", item.getId());
            eventLogger.addBodyParam("title", item.getTitle());
            eventLogger.addBodyParam("itemType", item.getBookableItemType() != null ? item.getBookableItemType().name() : null);
            if (item.getActivity() != null) {
                eventLogger.addBodyParam("activityId", item.getActivity().getIdentifier());
            }
            if (item.getSite() != null) {
                eventLogger.addBodyParam("siteId", item.getSite().getId());
            }
            if (item.getStartTime() != null) {
                eventLogger.addBodyParam("startTime", item.getStartTime().getTime());
            }
        }
    }

    // Sign-in

    /**
     * Opens the provider's sign-in page. It ends at "clubpoint://oauth-callback?AuthToken=…&Code=…",
     * which {@link LegendAzureLoginActivity} returns; see {@link #onActivityResult}.
     */
    public void callLogin() {
        String providerId = getModule().getProviderIdAsString();
        WebModule page = new WebModule();
        page.setName(getString(R.string.legend_login_title));
        page.setWebViewUrl(Config.getInstance().getLegendBaseUrl() + "/login?providerId=" + android.net.Uri.encode(providerId)
                + "&redirectUri=" + android.net.Uri.encode(getString(R.string.deep_link_scheme) + "://oauth-callback"));
        Intent intent = new Intent(this, LegendAzureLoginActivity.class)
                .putExtra(MODULE_PARCEL_KEY, Parcels.wrap(WebModule.class, page))
                .putExtra("providerId", providerId);
        startActivityForResult(intent, LOGIN_REQUEST);
    }

    /** The member has signed in (their contact is stored with the sign-in by then). */
    public void loginDidCompleted(AppUser appUser) {
        invalidateOptionsMenu();
    }

    /** The sign-in page was closed without signing in. */
    public void loginDidFailed() {
    }

    /**
     * Stores the token of a sign-in as the provider's AppUser, reads the member's contact into it,
     * then tells {@link #loginDidCompleted}, whether or not the contact could be read.
     */
    private void didSignIn(String authToken, String code) {
        String providerId = getModule().getProviderIdAsString();
        Realm.getDefaultInstance().executeTransaction(realm -> {
            AppUser user = AppUser.getUserByProviderId(providerId);
            if (user == null) {
                user = realm.createObject(AppUser.class);
                user.setProviderId(providerId);
            }
            user.setUserName(code);
            user.setPassword(authToken);
        });
        showProgressWheel();
        LegendCurrentContactRequest request = new LegendCurrentContactRequest(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<BaseApiClient>() {
            @Override
            public void onSuccessResponse(BaseApiClient client, BaseApiClient response) {
                runOnUiThread(() -> signedIn());
            }

            @Override
            public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                runOnUiThread(() -> signedIn());
            }
        });
        request.providerId = providerId;
        request.fire();
    }

    private void signedIn() {
        hideProgressWheel(true);
        AppUser user = getLegendUser();
        if (user != null) {
            loginDidCompleted(user);
        } else {
            loginDidFailed();
        }
    }

    /** Fetches the member's contact group into the app's cache ({@link App#getLegendContactMembers()}). */
    public void getLegendMembersList() {
        if (!hasLegendCredential()) {
            return;
        }
        LegendGetContactGroupMembers request = new LegendGetContactGroupMembers(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<LegendGetContactGroupMembers>() {
            @Override
            public void onSuccessResponse(BaseApiClient client, LegendGetContactGroupMembers response) {
                runOnUiThread(() -> App.instance().setLegendContactMembers(response.linkedMembers));
            }

            @Override
            public void onErrorResponse(BaseApiClient client, MFResponseError error) {
            }
        });
        request.providerId = getModule().getProviderIdAsString();
        request.fire();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST) {
            String authToken = data != null ? data.getStringExtra("AuthToken") : null;
            if (resultCode == RESULT_OK && authToken != null) {
                didSignIn(authToken, data.getStringExtra("Code"));
            } else {
                loginDidFailed();
            }
        }
    }

    // Cart and payment

    /** Opens the member's cart, where the order is confirmed. */
    public void loadCart() {
        startActivityForResult(new Intent(this, LegendCartActivity.class)
                .putExtra(MODULE_PARCEL_KEY, Parcels.wrap(getModule())), CART_REQUEST);
    }

    /**
     * Opens payment for the booking just added to the cart. Payment belongs to the club's billing
     * service, which is not rebuilt: {@link LegendPaymentActivity} stands in for it and takes no
     * payment.
     */
    public void openPaymentView() {
        startActivityForResult(new Intent(this, LegendPaymentActivity.class)
                .putExtra(MODULE_PARCEL_KEY, Parcels.wrap(getModule())), PAYMENT_REQUEST);
    }

    /** The cart has changed: the menu (cart item) is built again. */
    public void updateCart() {
        invalidateOptionsMenu();
    }

    /** Direct confirmation needs a newer system (above KitKat). */
    public void showConfirmDisabledPopup() {
        showDialog(getString(R.string.legend_confirm_disabled_title), getString(R.string.legend_confirm_disabled_message));
    }

    /**
     * A success, with an option to put the item in the calendar when {@code showCalendarOption} is
     * set.
     */
    public void showSuccessWithOptionsPopUp(int titleRes, int messageRes, boolean showCalendarOption) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.OK, null);
        if (showCalendarOption && scheduleItem != null) {
            builder.setNeutralButton(R.string.legend_add_to_calendar_option, (dialog, which) ->
                    getShareUrl("add_to_calendar", scheduleItem.getBookableItemType() == LegendActivityScheduleDetails.BookableItemType.ACTIVITY
                            && scheduleItem.getSlot() != null ? "/legend/createActivitySlotDeepLink" : "/legend/createDeepLink"));
        }
        builder.show();
    }

    /**
     * A moment at which the app may ask the member to rate it ("AFTER_SUCCESSFULL_BOOKING", …). The
     * rating prompt is a store service and is not rebuilt: the moment is logged.
     */
    public void didTriggerAppRatingEvent(String event, Activity activity) {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.APP_RATING_TRIGGER.getValue());
        eventLogger.addBodyParam("trigger", event);
        eventLogger.save();
        eventLogger.submit();
    }

    // Share and calendar

    /**
     * Asks the server for a link to {@link #scheduleItem} (POST host + path) and hands it to the
     * share sheet ({@code action} "share") or to the calendar ("add_to_calendar").
     */
    public void getShareUrl(String action, String path) {
        if (scheduleItem == null) {
            return;
        }
        LegendScheduleItem item = scheduleItem;
        LegendDeepLinkRequest request = new LegendDeepLinkRequest(Preferences.getActiveHost(App.instance()), path, new BaseApiClient.Listener<LegendDeepLinkRequest>() {
            @Override
            public void onSuccessResponse(BaseApiClient client, LegendDeepLinkRequest response) {
                runOnUiThread(() -> {
                    hideProgressWheel(true);
                    if ("share".equals(action)) {
                        share(item, response.url);
                    } else {
                        addToCalendar(item, response.url);
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                runOnUiThread(() -> {
                    hideProgressWheel(true);
                    showErrorDialog(error);
                });
            }
        });
        request.addParam("identifier", item.getId());
        if (item.getSlot() != null) {
            request.addParam("slotIdentifier", item.getSlot().getId());
        }
        request.addParam("action", action);
        request.providerId = getModule().getProviderIdAsString();
        showProgressWheel();
        request.fire();
    }

    private void share(LegendScheduleItem item, String url) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.getTitle())
                .putExtra(Intent.EXTRA_TEXT, item.getTitle() + "\n" + url);
        try {
            startActivityForResult(Intent.createChooser(send, getString(R.string.legend_share_title)), LegendActivityScheduleDetails.SHARE_INTENT);
        } catch (ActivityNotFoundException e) {
            didFailedToOpenAppLink(new MFResponseError());
        }
    }

    private void addToCalendar(LegendScheduleItem item, String url) {
        Intent insert = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, item.getTitle())
                .putExtra(CalendarContract.Events.DESCRIPTION, url);
        if (item.getStartTime() != null) {
            insert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getStartTime().getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEndTime().getTime());
        }
        if (item.getSite() != null) {
            insert.putExtra(CalendarContract.Events.EVENT_LOCATION, item.getSite().getName());
        }
        try {
            startActivityForResult(insert, LegendActivityScheduleDetails.CALENDER_INTENT);
        } catch (ActivityNotFoundException e) {
            didFailedToOpenAppLink(new MFResponseError());
        }
    }

    public void sendSuccessShareEvent() {
        sendItemEvent(KinesisEventLog.ServerLogEventType.LEGEND_SHARE_SUCCESS);
    }

    public void sendSuccessCalenderEvent() {
        sendItemEvent(KinesisEventLog.ServerLogEventType.LEGEND_ADD_TO_CALENDAR_SUCCESS);
    }

    private void sendItemEvent(KinesisEventLog.ServerLogEventType type) {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", type.getValue());
        eventLogger.addHeaderParam("sourceId", scheduleItem != null ? scheduleItem.getId() : null);
        addDetail(scheduleItem, null, eventLogger);
        eventLogger.save();
        eventLogger.submit();
    }

    // Menu

    /** Shows "Sign in" only to a member who is not signed in, and the cart only to one who is. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        MenuItem login = menu.findItem(R.id.login);
        if (login != null) {
            login.setVisible(!hasLegendCredential());
        }
        MenuItem cart = menu.findItem(R.id.legend_cart);
        if (cart != null) {
            cart.setVisible(showCartMenu && hasLegendCredential());
        }
        return prepared;
    }

    /** Tints the menu's icons to the action bar's text colour. */
    public void updateMenuColor(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setTint(getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.legend_cart) {
            loadCart();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
