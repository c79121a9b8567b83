/*
 * Shows the member card for a membership module. A licence check runs first, and only a grant
 * fetches the partner profile, which is drawn as name, number, status, card name, a barcode or QR
 * code, a banner and a photo. loadDataFromServer renders each success through mHandler and, when
 * the server sent a nonzero interval, schedules itself again on freqHandler, so the card keeps
 * refreshing until onDestroy clears both handlers. The isLoading flag keeps one profile request in
 * flight at a time. While the screen is in front, system brightness is raised to full and the
 * captured value is put back on pause and destroy, which needs the write-settings grant the user
 * is asked for once.
 */
package com.albelix.membership;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.membership.model.Membercard;
import com.albelix.modal.AppUser;
import com.albelix.module.MembershipCardModule;
import com.albelix.point.R;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LicenceCheckManager;
import com.albelix.utils.LicenceResponse;
import com.albelix.utils.LogoutManager;
import com.albelix.utils.ServerLogRequest;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MFMembershipActivity extends BaseActivity {
    /**
     * Runs the short delayed render after each successful response; its queue is emptied in
     * onDestroy.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the pending polling call to loadDataFromServer; emptying it in onDestroy ends the
     * refresh chain.
     */
    private Handler freqHandler = new Handler();
    RelativeLayout membershipFrame;
    FlashMessage flashMessage;
    /**
     * Screen width in pixels, read from the default display in onCreate.
     */
    int width;
    /**
     * True while a profile request is in flight and reset in both response paths;
     * loadDataFromServer returns at once while it is set, so a second call is dropped instead of
     * firing a parallel request.
     */
    Boolean isLoading = false;
    Timer freqTimer;
    /**
     * System brightness captured before the first change, or -1 until then; setBrightness refuses
     * to write -1, so pause and destroy restore nothing until a real value has been read.
     */
    int brightness=-1;
    private AppUser user;
    /**
     * Keeps the write-settings prompt to one showing per activity instance.
     */
    Boolean permissionShown=false;
    /**
     * Polling interval in seconds from the last successful response; 0 means no refresh is queued.
     * A response carrying 0 leaves the earlier value in place.
     */
    long updateApiFrequency=0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_membership_activity);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        membershipFrame=(RelativeLayout) findViewById(R.id.legend_membership_frame);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule().getName());
        updateActionBar();

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        width = metrics.widthPixels;
        // Nothing is loaded here; the card fetch starts only from the licence listener's grant
        // callback.
        callLicenceCheckApi();

    }
    /**
     * Fills the card views from a Membercard; with a null card it only hides the wheel and flash
     * message and brings the frame forward. Module settings for banner and code type override the
     * card's own before anything is drawn.
     */
    private void renderView(Membercard membercard){
        hideProgressWheel(true);
        flashMessage.hide(true);
        membershipFrame.bringToFront();

        if (membercard != null) {
            // Module config values override the card's own values when set
            String bannerImage = getMembershipCardModule().getBannerImage();
            if (bannerImage != null && bannerImage.length() > 0) {
                membercard.setBannerImage(bannerImage);
            }
            String codeDisplayType = getMembershipCardModule().getCodeDisplayType();
            if (codeDisplayType != null && codeDisplayType.length() > 0) {
                membercard.setCardReadType(codeDisplayType);
                // An unknown code type name makes valueOf throw, so the card falls back to
                // BARCODE39, while the read type keeps the raw string either way.
                try {
                    membercard.setCodetype(Membercard.BarCodeType.valueOf(codeDisplayType));
                } catch (Exception e) {
                    membercard.setCodetype(Membercard.BarCodeType.BARCODE39);
                }
            }

            ImageView banner = (ImageView) findViewById(R.id.legend_membership_banner);
            ImageView barcodeImage = (ImageView) findViewById(R.id.legend_barcode);
            ImageView userImage = (ImageView) findViewById(R.id.user_image);
            TextView barcodeNumber = (TextView) findViewById(R.id.legend_barcode_number);
            TextView usernameView = (TextView) findViewById(R.id.legend_membership_username);
            TextView membershipNumber = (TextView) findViewById(R.id.legend_membership_number);
            TextView membershipType = (TextView) findViewById(R.id.legend_membership_type);
            TextView membershipStatus = (TextView) findViewById(R.id.legend_membership_status);

            // Set Member Full Name
            if (membercard.fullName().isEmpty()) {
                usernameView.setVisibility(View.GONE);
            } else {
                usernameView.setVisibility(View.VISIBLE);
                usernameView.setText(membercard.fullName());
            }

            // Set Member ID
            if (membercard.memberNo().isEmpty()) {
                membershipNumber.setVisibility(View.GONE);
            } else {
                membershipNumber.setVisibility(View.VISIBLE);
                membershipNumber.setText(membercard.memberNo());
            }

            // Set Barcode Number
            if (membercard.getCodetype() == Membercard.BarCodeType.QRCODE) {
                barcodeNumber.setText("");

            } else {
                barcodeNumber.setText(membercard.barcode());
            }

            // Set Membership Status Text
            if (membercard.statusText().isEmpty()) {
                membershipStatus.setVisibility(View.GONE);
            } else {
                membershipStatus.setVisibility(View.VISIBLE);
                membershipStatus.setText(membercard.statusText());
            }

            // Set Card Name
            if (membercard.cardName().isEmpty()) {
                membershipType.setVisibility(View.GONE);
            } else {
                membershipType.setVisibility(View.VISIBLE);
                membershipType.setText(membercard.cardName());
            }
            // Set Barcode Image

            int qrCodeWidth = 0;
            // Worked sizes where one sp is one pixel on a 1080 px wide screen: a QR code is 200 x
            // 200 with side margins of (1080 - 200) / 2 = 440, and a linear code is 1030 x 50 with
            // margins of 25 on each side.
            if(membercard.getCodetype() == Membercard.BarCodeType.QRCODE){
                qrCodeWidth=spToPx( 200 , this);
            } else{

                qrCodeWidth=getScreenWidth()-spToPx(50 , this);
            }
            int qrCodeHeight = membercard.getCodetype() == Membercard.BarCodeType.QRCODE ?  spToPx(200 , this): spToPx(50 , this);
            int qrcodeMargin = (getScreenWidth()-qrCodeWidth)/2;
            int qrcodeMarginTop = spToPx(10 , this);

            // The view wraps its content, so centring comes only from the equal left and right
            // margins set below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, // width
                    LinearLayout.LayoutParams.WRAP_CONTENT // height
            );
            params.setMargins( qrcodeMargin, qrcodeMarginTop,  qrcodeMargin, 0);
            barcodeImage.setLayoutParams(params);

            // The bitmap is generated at the computed size; a null result leaves whatever image
            // the view already held.
            Bitmap barcodeBitmap = membercard.barCode(qrCodeWidth, qrCodeHeight);

            if (barcodeBitmap != null) {
                barcodeImage.setImageBitmap(barcodeBitmap);
            }


            // Load Banner Image
            if (!isFinishing() && !isDestroyed() ) {

                Glide.with(this).asBitmap()
                        .load(membercard.bannerImgUrl())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {

                                if(banner!=null){
                                    banner.setImageBitmap(resource);
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }


            // Set member Image
            String memberImage = membercard.getUserImage();
            if (memberImage != null && memberImage.length() > 0) {
                if (!isFinishing() && !isDestroyed() ) {
                    // The photo loads through the application context with a circle crop and shows
                    // the circle drawable until it arrives; the view is made visible at once, not
                    // when loading finishes.
                    Glide.with(getApplicationContext())
                            .load(memberImage)
                            .placeholder(R.drawable.circle)
                            .apply(RequestOptions.circleCropTransform())
                            .into(userImage);

                    userImage.setVisibility(View.VISIBLE);
                }
            } else {
                userImage.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Takes the width from the system resources' display metrics rather than this activity's, so
     * it is the full display width.
     */
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    /**
     * Converts with this context's display metrics, so font scale changes the size; the cast
     * truncates, e.g. 50 sp at a factor of 2.625 gives 131.25 and becomes 131.
     */
    public int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Asks the licence manager whether the module may open, sending the provider id and session
     * GUID. A grant loads the card, a cancel closes the screen, a user message shows a dialog, and
     * a grant action opens the link as a deep link marked as coming from the licence check. Each
     * put has its own try so a failure on one key still sends the other.
     */
    public void callLicenceCheckApi(){
        JSONObject qp = new JSONObject();
        try {
            qp.put("providerId",getMembershipCardModule().getProviderIdAsString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            qp.put("sessionId",Config.getInstance().getSessionGUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LicenceCheckManager.getInstance().licenceCheck(this,"module.open", String.valueOf(module.getId()), qp, new LicenceCheckManager.LicenceListener() {
            @Override
            public void onGrantActionSuccess(LicenceResponse response) {
                hideProgressWheel(true);
                loadDataFromServer();
            }

            @Override
            public void onLicenceCancel() {
                finish();
            }

            @Override
            public void showUserMessage(String title, String message) {
                showDialog(title,message);
            }

            @Override
            public void onGrantAction(String link) {
                DeepLinkInfo deepLinkInfo = new DeepLinkInfo(link);
                deepLinkInfo.isLicenceCheck = true;
                openAppLink(deepLinkInfo, sourceInfo);

            }
            @Override
            public void openPayWall(String link) {

            }

            @Override
            public void showLoader(boolean showHide) {
                if (showHide) {
                    showProgressWheel();
                } else {
                    hideProgressWheel(true);
                }
            }
        });
    }
    /**
     * Fetches the partner profile for the module's provider and the default club. On success the
     * card is rendered 100 ms later and the next poll is queued. On error the outcome depends on
     * the error code and on whether a stored user with cached metadata exists.
     */
    private void loadDataFromServer(){
            try {
                if (isLoading) {
                    return;
                }
                isLoading = true;
                MFPartnerProfileRequest request = new MFPartnerProfileRequest(this.getModule().getProviderIdAsString(),Config.getInstance().getDefaultClubId(), new SLApiClient.ResultListener<MFPartnerProfileRequest>() {
                    @Override
                    public void onSuccessResponse(SLApiClient client, final MFPartnerProfileRequest response) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A screen already left neither shows the card nor polls again.
                                if (isDestroyed()) {
                                    return;
                                }

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The client is the same request object the listener got
                                        // as response, so the interval is read from it; a zero
                                        // here keeps the previous interval.
                                        if(((MFPartnerProfileRequest) client).updateApiFrequency != 0){
                                            updateApiFrequency=((MFPartnerProfileRequest) client).updateApiFrequency;
                                        }
                                        renderView(response.membercard);
                                        hideProgressWheel(true);
                                        isLoading = false;
                                        KinesisEventLog eventLogger = getEventLogger();
                                        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_MEMBER_CARD_SUCCESS.getValue());
                                        eventLogger.addHeaderParam("sourceId",null);
                                        // The call's details are attached as a success before the
                                        // event is saved and submitted.
                                        eventLogger.setSLApiDetails(client, true);
                                        eventLogger.save();
                                        eventLogger.submit();
                                        // The interval is in seconds: a value of 30 delays the
                                        // next fetch by 30 * 1000 = 30000 ms after this render.
                                        if(updateApiFrequency != 0L){
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    freqHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadDataFromServer();
                                                        }
                                                    }, updateApiFrequency*1000);
                                                }
                                            });
                                        }
                                    }
                                }, 100);
                            }
                        });
                    }


                    @Override
                    public void onErrorResponse(SLApiClient client, final MFResponseError error) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (isDestroyed()) {
                                    return;
                                }
                                hideProgressWheel(true);
                                // Code 1013 with a stored user logs that user out, removes them
                                // and then reruns the licence check.
                                if(error.getCode()==1013 && getProviderUser()!=null)
                                {
                                    forceLogout();
                                }else{
                                    // With no stored user, or one whose metadata already holds an
                                    // earlier profile, the failure stays silent apart from
                                    // requeuing the poll when an interval is known; only a stored
                                    // user without metadata sees the error message.
                                    AppUser user = getProviderUser();
                                    if(user==null || user.getMetaData()!=null)
                                    {
                                        if(updateApiFrequency != 0){
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    freqHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadDataFromServer();
                                                        }
                                                    }, updateApiFrequency*1000);
                                                }
                                            });
                                        }
                                    }else{
                                        // No card data yet: show the error, with a retry button unless the code is 1008
                                        flashMessage.setTitleText(error.getTitle());
                                        flashMessage.setSubTitleText(error.getDescription());
                                        flashMessage.hideButton();
                                        if (error.getCode()!=1008) {
                                            flashMessage.setReTryButtonText(MFMembershipActivity.this.getString(R.string.re_try));
                                            flashMessage.showButtonIcon();
                                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                                @Override
                                                public void onClicked(FlashMessage message) {

                                                    try {

                                                        flashMessage.hide(true);
                                                        // Retry goes through the licence check again, not
                                                        // straight to loadDataFromServer.
                                                        callLicenceCheckApi();
                                                    } catch (Exception e) {

                                                    }
                                                    flashMessage.hide(true);

                                                }

                                            });
                                        }
                                        flashMessage.present();
                                    }
                                }
                                // Reset on every error branch, the logout one included, so a later
                                // poll, retry or licence re-check is not turned away.
                                isLoading = false;
                                KinesisEventLog eventLogger = getEventLogger();
                                // The error itself is attached so the failure event carries its
                                // code and text.
                                eventLogger.setApiError(error);
                                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_MEMBER_CARD_FAILURE.getValue());
                                eventLogger.addHeaderParam("sourceId",null);
                                eventLogger.setSLApiDetails(client, false);
                                eventLogger.save();
                                eventLogger.submit();

                            }
                        });
                    }
                });
                // Stored credentials for this provider go into the body when a user exists;
                // without one only the provider and club ids are sent.
                AppUser user = getProviderUser();
                if (user != null) {
                    request.addBodyParam("username", user.getUserName());
                    request.addBodyParam("password", user.getPassword());
                }
                request.addBodyParam("providerId", this.getModule().getProviderIdAsString());
                request.addBodyParam("clubId", String.valueOf(Config.getInstance().getDefaultClubId()));

                request.fire();

            } catch (NullPointerException ne) {

            }


    }
    /**
     * Shows a login prompt whose button logs the provider user out, which then reruns the licence
     * check; this variant hides the button icon. An exception while building or showing the
     * message is caught and dropped.
     */
    public void showLoginFlashMessage(){
        try {
            flashMessage.setTitleText(MFMembershipActivity.this.getString(R.string.legend_membership_card_login_info));
            flashMessage.setButtonText(MFMembershipActivity.this.getString(R.string.legend_membership_card_login));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage flashMessage) {
                    try {

                        forceLogout();
                    } catch (Exception e) {

                    }

                }

            });
            flashMessage.hideButtonIcon();
            flashMessage.present();
        }
        catch(Exception e){

        }
    }


    /**
     * Leaving the screen puts back the captured brightness, while onResume and onRestart push it
     * to 255, the top of the system setting's range.
     */
    @Override
    public void onPause() {
        super.onPause();
        setBrightness(brightness);
    }

    @Override
    public void onResume() {
        super.onResume();
        setBrightness(255);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setBrightness(255);
    }
    /**
     * Restores brightness and drops pending renders and polls so none of them runs after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setBrightness(brightness);

        mHandler.removeCallbacksAndMessages(null);
        freqHandler.removeCallbacksAndMessages(null);

    }
    /**
     * The first call captures the current system brightness; then, after one second, val is
     * written to the system setting and the re-read value is applied to this window as a fraction,
     * so 255 becomes 1.0 and 128 about 0.50. The permission check comes first, so even a restore
     * call can open the prompt when the grant is missing.
     */
    public void setBrightness(int val){

        // A value of -1 is never written, so restoring does nothing when no original brightness was
        // captured.
        if(checkSystemWritePermission() && val!=-1)
        {
            try {
                if(brightness==-1) {
                     brightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,val);
                        try {
                            int brightnessValue = android.provider.Settings.System.getInt(
                                    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

                            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                            float curBrightnessValue = brightnessValue;
                            layoutParams.screenBrightness = curBrightnessValue / 255;
                            getWindow().setAttributes(layoutParams);

                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                }, 1000);

            } catch (Exception e) {
            }
        }
    }

    /**
     * On API 23 and later the app needs the write-settings grant; when it is missing the prompt is
     * opened as a side effect and false is returned. Earlier versions return true.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (retVal) {

                retVal = true;

            } else {
                retVal=false;
                openAndroidPermissionsMenu();
            }
        }else{
            retVal=true;
        }
        return retVal;
    }

    /**
     * Shows at most once per activity a dialog whose OK opens the system write-settings screen for
     * this package; Cancel only closes it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void openAndroidPermissionsMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionShown) {
            permissionShown=true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.Legend_membershipcard_brightness_message);

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.alert_dialog_cancel, null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }



    /**
     * Logs the provider user out, and whatever the outcome removes the stored user on the UI
     * thread and reruns the licence check, which then loads the card without credentials. A stored
     * user for the provider must exist, since its provider id is read directly.
     */
    private void forceLogout(){

            this.user = getProviderUser();
            LogoutManager.logout(this.user.getProviderId(), new LogoutManager.Listener() {
                @Override
                public void onLogoutCompletionHandler(Boolean isSuccess, MFResponseError error) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AppUser.removeUserByProvider(MFMembershipActivity.this.getModule().getProviderIdAsString());
                            callLicenceCheckApi();
                        }
                    });
                }
            });

    }
    private boolean hasCredential(){
        return true;
    }
    /**
     * Looks up the stored user by the module's provider id; callers treat null as no signed-in
     * user.
     */
    private AppUser getProviderUser(){
        return AppUser.getUserByProviderId(getMembershipCardModule().getProviderIdAsString());


    }
    /**
     * The cast assumes this activity is opened only for membership card modules.
     */
    protected MembershipCardModule getMembershipCardModule() {
        return (MembershipCardModule) getModule();
    }
}
