/*
 * Shows a membership card for the logged-in user: name, membership type, member number and a Code
 * 39 barcode, all parsed from the stored user's JSON metadata, plus a banner image loaded with
 * Glide. onCreate first renders whatever is stored through loadRealmData, then asks the server for
 * the current contact through loadDataFromServer. On success the card is rendered again, and each
 * response is logged as a Kinesis event. Without a credential a login prompt appears instead, and
 * a completed login repeats the render-then-fetch sequence. While the activity is in the
 * foreground it raises the system screen brightness to full and writes back the captured value on
 * pause and destroy, provided write access to system settings is granted.
 */
package com.albelix.legend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCurrentContactRequest;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.ServerLogRequest;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendMembershipActivity extends LegendBaseActivity {

    FlashMessage flashMessage;
    RelativeLayout membershipFrame;
    /**
     * Display width in pixels, read once in onCreate; the barcode bitmap is drawn 150 pixels
     * narrower than this.
     */
    int width;
    private AppUser user;
    /**
     * Guards against overlapping current-contact requests: it is set when a request is fired and
     * cleared at the end of either response callback on the UI thread.
     */
    Boolean isLoading = false;
    /**
     * System brightness captured before the first overwrite, or -1 until then; onPause and
     * onDestroy write it back.
     */
    int brightness = -1;
    /**
     * Keeps the write-settings dialog to at most one showing per activity instance, even though
     * every brightness call made without permission asks for it.
     */
    Boolean permissionShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        showCartMenu = false;
        setContentView(R.layout.legend_membership_activity);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        membershipFrame = (RelativeLayout) findViewById(R.id.legend_membership_frame);
        //Toolbar
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule().getName());

        updateActionBar();

        // The width comes from the default display's metrics. For example, a 1080-pixel-wide
        // screen gives a 930 by 150 barcode bitmap.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        // If the stored user has no metadata, loadRealmData already starts the request, and the
        // call on the next line then returns at once on isLoading.
        loadRealmData();

        loadDataFromServer();
    }

    /**
     * Renders the card from the locally stored user without any network call. With no credential
     * it shows the login prompt and stops. Otherwise it hides the spinner and message, brings the
     * card frame forward and fills it in. A null stored user leaves the card empty, while a user
     * without metadata switches to the spinner and a server fetch.
     */
    private void loadRealmData() {
        if (!hasLegendCredential()) {
            showLoginFlashMessage();
            return;
        }
        hideProgressWheel(true);
        flashMessage.hide(true);
        membershipFrame.bringToFront();
        AppUser user =  getLegendUser();
        if (user != null) {
            this.user = user;
            if (this.user.getMetaData() != null) {
                ImageView banner = findViewById(R.id.legend_membership_banner);
                ImageView barcodeImage = findViewById(R.id.legend_barcode);
                try {
                    // Only malformed metadata reaches the outer JSONException catch. Every field
                    // lookup below has its own catch, so a missing key never stops the banner
                    // load.
                    JSONObject metaDataObj = new JSONObject(user.getMetaData());
                    String username = "";

                    TextView barcode = (TextView) findViewById(R.id.legend_barcode_number);
                    TextView userNameTV = (TextView) findViewById(R.id.legend_membership_username);
                    TextView membershipNumberTV = (TextView) findViewById(R.id.legend_membership_number);
                    TextView membershipNameTV = (TextView) findViewById(R.id.legend_membership_type);

                    // getString throws for a missing key, so the empty catch ends name building
                    // early. With firstName present and lastName missing the name is just the
                    // first name; with firstName missing the name stays empty even if lastName
                    // exists.
                    try {
                        if (metaDataObj.getString("firstName") != null) {
                            username = metaDataObj.getString("firstName") ;
                        }
                        if (metaDataObj.getString("lastName") != null) {
                            username += " " + metaDataObj.getString("lastName");
                        }
                    } catch (Exception e1) {}

                    userNameTV.setText(username);

                    try {
                        if (metaDataObj.getJSONObject("membership") != null) {
                            JSONObject membership = metaDataObj.getJSONObject("membership");
                            // The name and the member number each sit in their own try, so a
                            // missing one blocks neither the other nor the barcode.
                            try {
                                if (membership.getString("name") != null) {
                                    membershipNameTV.setText(membership.getString("name"));
                                }
                            } catch (Exception e1) {}
                            try {
                                if (membership.getString("memberNo") != null) {
                                    membershipNumberTV.setText("No: " + membership.getString("memberNo"));
                                }
                            } catch (Exception e2) {}

                            // The barcode lookup has no try of its own. A missing barcode key
                            // jumps to the outer catch and leaves the barcode text and image
                            // unchanged.
                            if (membership.getString("barcode") != null) {
                                // The text is upper-cased because Code 39 has no lowercase
                                // letters, and the same text is shown under the image. Encoding
                                // failures, such as a character outside the Code 39 set, are only
                                // logged.
                                String barcodeText = membership.getString("barcode").toUpperCase();
                                barcode.setText(barcodeText);
                                try {
                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                    Bitmap bitmap = barcodeEncoder.encodeBitmap(barcodeText, BarcodeFormat.CODE_39, width - 150, 150);
                                    barcodeImage.setImageBitmap(bitmap);
                                } catch(Exception ex) {
                                    Log.d("error", ex.toString());
                                }
                            }
                        }
                    } catch (Exception exp) {}

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The banner address is the active host string followed directly by the module's
                // banner path, with no separator added between them.
                Uri  uri = Uri.parse(Preferences.getActiveHost(App.instance()) + getLegendModule().getBannerImage());
                // Glide refuses to start a load for a destroyed activity, so the request is
                // skipped once the activity is finishing or destroyed.
                if(!LegendMembershipActivity.this.isFinishing() && !LegendMembershipActivity.this.isDestroyed()) {
                    Glide.with(this)
                            .asBitmap()
                            .load(uri)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (banner != null) {
                                        banner.setImageBitmap(resource);
                                    }
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            });
                }
            } else {
                showProgressWheel();
                loadDataFromServer();
            }
        }
    }

    /**
     * Fetches the current contact from the legend base URL for this module's provider id. It
     * returns without sending a request when there is no credential or a request is already
     * running. Both callbacks move to the UI thread, update the screen, log the outcome and clear
     * isLoading last.
     */
    private void loadDataFromServer() {
        if (!hasLegendCredential()) {
            return;
        }
        try {
            if (isLoading) {
                return;
            }
            isLoading = true;
            LegendCurrentContactRequest request = new LegendCurrentContactRequest(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<BaseApiClient>() {
                @Override
                public void onSuccessResponse(BaseApiClient request, BaseApiClient o) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isLoading is still true here and is cleared only after this call. If
                            // metadata is still missing, the nested loadDataFromServer returns at
                            // once instead of looping.
                            loadRealmData();
                            hideProgressWheel(true);

                            // logging
                            KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                            // The success event records the event type, url, duration, a success
                            // flag and a fixed HTTP status of 200.
                            eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CURRENT_CONTACT_SUCCESS.getValue());
                            eventLog.addHeaderParam("sourceId", null);
                            eventLog.addApiParam("url", request.getUrl());
                            eventLog.addApiParam("duration", request.getExecutionTime());

                            //Params
                            eventLog.addApiParam("url", request.getUrl());

                            //response params
                            eventLog.addApiParam("success", true);

                            eventLog.addApiParam("httpStatus", 200);
                            // send log to the server

                            eventLog.save();
                            eventLog.submit();
                            // end logging

                            isLoading = false;

                        }
                    });

                }

                @Override
                public void onErrorResponse(BaseApiClient request, MFResponseError error) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            hideProgressWheel(true);
                            // Error 1013 leads to the login prompt and login flow only when no
                            // credential remains; otherwise it is handled like any other error.
                            if (error.getCode() == 1013 && !hasLegendCredential()) {
                                showLoginFlashMessage();
                                callLogin();
                            } else {
                                // An error message is shown only for a stored user with no
                                // metadata, when the card has nothing to display. A user whose
                                // card is already rendered keeps it and the error is only logged,
                                // and a null user shows nothing.
                                AppUser user =  getLegendUser();
                                if (user != null) {
                                    if (user.getMetaData() == null) {
                                        flashMessage.setTitleText(error.getTitle());
                                        flashMessage.setSubTitleText(error.getDescription());
                                        flashMessage.hideButton();

                                        // Every error code except 1008 gets a retry button; for
                                        // 1008 the message appears without one.
                                        if (error.getCode() != 1008) {
                                            flashMessage.setReTryButtonText(getString(R.string.re_try));
                                            flashMessage.showButtonIcon();
                                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                                @Override
                                                public void onClicked(FlashMessage flashMessage) {
                                                    // By the time the button is tapped, isLoading has
                                                    // been cleared at the end of this callback, so the
                                                    // retry sends a new request.
                                                    try {
                                                        LegendMembershipActivity.this.flashMessage.hide(true);
                                                        loadDataFromServer();
                                                    } catch (Exception ex) {
                                                    }
                                                    LegendMembershipActivity.this.flashMessage.hide(true);
                                                }
                                            });
                                        }
                                        LegendMembershipActivity.this.flashMessage.present();
                                    }
                                }
                            }

                            KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                            // The failure event carries the API error, the event type, the
                            // duration and the url.
                            eventLog.setApiError(error);
                            eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CURRENT_CONTACT_FAILURE.getValue());
                            eventLog.addHeaderParam("sourceId", null);
                            eventLog.addApiParam("duration", request.getExecutionTime());

                            //Params
                            eventLog.addApiParam("url", request.getUrl());
                            // send log to the server

                            eventLog.save();
                            eventLog.submit();
                            // end logging

                            isLoading = false;
                        }
                    });
                }
            });

            request.setRequestMethod(0);
            request.providerId = this.getModule().getProviderIdAsString();
            request.fire();
        } catch (NullPointerException ex) {

        }
    }


    /**
     * Turns the shared flash message into a login prompt whose button starts callLogin. The retry
     * icon is hidden, and any exception while building the prompt is ignored.
     */
    public void showLoginFlashMessage() {
        try {
            this.flashMessage.setTitleText(getString(R.string.legend_membership_card_login_info));
            this.flashMessage.setButtonText(getString(R.string.legend_membership_card_login));
            this.flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                        @Override
                        public void onClicked(FlashMessage refreshFlashMessage) {
                            try {
                                callLogin();
                            } catch (Exception ex) {
                            }
                        }
                    }

            );
            this.flashMessage.hideButtonIcon();
            this.flashMessage.present();
        } catch (Exception ex) {

        }
    }

    /**
     * After a login, the cached contact members on App are cleared, then the stored card is
     * rendered and a fresh fetch starts. loadRealmData hides the spinner again when stored
     * metadata exists.
     */
    @Override
    public void loginDidCompleted(AppUser appUser) {
        super.loginDidCompleted(appUser);
        App.instance().clearLegendContactMembers();
        this.flashMessage.hide(false);
        showProgressWheel();
        loadRealmData();
        loadDataFromServer();
    }
    @Override
    public void loginDidFailed() {
        // A failed login puts the login prompt back.
        super.loginDidFailed();
        showLoginFlashMessage();
    }

    @Override
    public void onPause() {
        // Writes back the captured brightness when leaving the screen. Before any capture,
        // brightness is -1 and the call does nothing.
        super.onPause();
        setBrightness(brightness);
    }

    @Override
    public void onResume() {
        // Sets full system brightness each time the screen returns to the foreground.
        super.onResume();
        setBrightness(255);
    }

    @Override
    protected void onRestart() {
        // onRestart is always followed by onResume, so this sets 255 a second time. Repeated calls
        // are harmless because the saved value is captured only once.
        super.onRestart();
        setBrightness(255);
    }

    @Override
    protected void onDestroy() {
        // Writes the captured brightness back once more as the activity is destroyed.
        super.onDestroy();
        setBrightness(brightness);
    }

    /**
     * Writes a brightness from 0 to 255 into the system setting and mirrors it on this window.
     * Without write permission nothing changes and the permission dialog may appear; any settings
     * error is swallowed.
     */
    public void setBrightness(int value) {
        if (checkSystemWritePermission()) {
            try {
                // A value of -1 is ignored. onPause and onDestroy therefore change nothing until a
                // brightness has been captured.
                if (value != -1) {
                    // The system brightness is captured only while brightness is still -1, so it is
                    // read once, before the first overwrite. Later calls with 255 from onResume or
                    // onRestart cannot replace the saved value with 255.
                    if (brightness == -1) {
                        brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    }
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
                    // The window brightness is derived from the value read back. For example, 255
                    // gives 1.0 and a restored 128 gives about 0.50.
                    int curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = curBrightnessValue / 255f;
                    getWindow().setAttributes(layoutParams);
                }
            } catch (Exception ex) {

            }
        }
    }
    /**
     * Before Android 6.0 this returns true without a check. From 6.0 on, writing system settings
     * needs the user's grant, checked by Settings.System.canWrite, and a missing grant triggers
     * the dialog as a side effect.
     */
    private boolean checkSystemWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                openAndroidPermissionsMenu();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Explains why brightness access is needed and, on OK, opens the system's write-settings page
     * for this app's package; Cancel only dismisses. When the user comes back, onRestart and
     * onResume retry the brightness change.
     */
    private void openAndroidPermissionsMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permissionShown) {
                permissionShown = true;
                new AlertDialog.Builder(LegendMembershipActivity.this)
                        .setMessage(R.string.Legend_membershipcard_brightness_message)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.legend_cancel_title_with_no_implication, null).show();

            }
        }
    }
}
