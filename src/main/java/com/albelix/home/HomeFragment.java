package com.albelix.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.beacon.MFBeaconManager;
import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.config.ConfigSync;
import com.albelix.myfitapplib.App;
import com.albelix.personalComm.ConversationsListActivity;
import com.albelix.point.R;
import com.albelix.utils.AppSyncConversationMessageProvider;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.BluetoothUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.NetworkUtils;
import com.albelix.utils.NotificationUtils;
import com.albelix.utils.UserConsent;
import com.nex3z.notificationbadge.NotificationBadge;

import de.appsonair.android.utils.YesCancelDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Calendar;

public class HomeFragment extends HomeBaseFragment {


    private static final String TAG = HomeFragment.class.getCanonicalName();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    // Runs the delayed loads; what it still holds is dropped with the view.
    private Handler handler = new Handler();
    NotificationBadge notificationBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.conversation,menu);
        super.onCreateOptionsMenu(menu, inflater);

        final MenuItem menuItem = menu.findItem(R.id.conversation_action_button);
        View actionView = menuItem.getActionView();
        notificationBadge = actionView.findViewById(R.id.message_badge);
        actionView.setContentDescription("conversation");
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        setupBadge(AppSyncConversationMessageProvider.getInstance().lastUpdatedTotalUnreadCount);

        try{
            menu.findItem(R.id.conversation_action_button).setVisible(Config.getInstance().isEnabledPersonalComm());
        }catch(Exception ex){
            Log.e(TAG,"onPrepareOptionsMenu error");
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try{
            menu.findItem(R.id.conversation_action_button).setVisible(Config.getInstance().isEnabledPersonalComm());
        }catch(Exception ex){
            Log.e(TAG,"onPrepareOptionsMenu error");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Config.getInstance().getAppReOpenedEventPending()){
                    Config.getInstance().setAppReOpenedEventPending(false);
                    loadHomeScreen();
                }
            }
        },1000);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.conversation_action_button) {
            Intent intent = new Intent(getActivity(), ConversationsListActivity.class);
            getActivity().startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Club club = Config.getInstance().getActiveClub();
        try {
            setTitle(club.getName());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forceRefresh = true;
                loadHomeScreen();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).showProgressWheel();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Config.getInstance().getAppOpenedEventPending()){
                    Config.getInstance().setAppOpenedEventPending(false);
                    Config.getInstance().sendAppOpenEvent();
                }

                loadHomeScreen();
            }
        },1000);
    }

    private void setupBadge(int counter) {
        if (notificationBadge == null) return;
        if (counter == 0) {
            notificationBadge.clear(true);
        } else {
            String value;
            if (counter > 99) {
                value = "99+";
            } else {
                value = String.valueOf(counter);
            }
            notificationBadge.setText(value,true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AppSyncConversationMessageProvider.getInstance().updateUnreadCount();
        setupBadge(AppSyncConversationMessageProvider.getInstance().lastUpdatedTotalUnreadCount);
        Disposable disposable = AppSyncConversationMessageProvider.getInstance().totalUnreadCount
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("RX", "Throwable " + throwable.getMessage());
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(final Integer count) throws Exception {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setupBadge(count);
                                }
                            });
                    }
                });
        compositeDisposable.add(disposable);
    }

    @Override
    public void onStop() {
        super.onStop();
        compositeDisposable.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void reloadPage() {
        swipeRefreshLayout.setRefreshing(true);
        loadHomeScreen();

    }

    BaseApiClient.Listener syncResponse = new BaseApiClient.Listener<Config>() {
        @Override
        public void onSuccessResponse(BaseApiClient client, Config response) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateActionBar();
                        loadHomeScreen();
                        initBeaconMonitoring();
                    }
                });

            }
        }

        @Override
        public void onErrorResponse(BaseApiClient client, final MFResponseError error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // sync failed: just continue with old configuration if a club is active

                        if (Config.getInstance().getActiveClub() != null) {
                            Config.getInstance().updateConfigLastSync();
                            loadHomeScreen();
                        } else {
                            stopLoading();
                            flashMessage.setTitleText(error.getTitle());
                            flashMessage.setSubTitleText(error.getDescription());
                            flashMessage.setReTryButtonText(getString(R.string.re_try));
                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                @Override
                                public void onClicked(FlashMessage message) {
                                    swipeRefreshLayout.setRefreshing(true);
                                    flashMessage.hide(true);
                                    loadHomeScreen();
                                }
                            });
                            flashMessage.present();
                        }

                    }
                });
            }
        }
    };

    private void loadHomeScreen() {

        if ((Config.getInstance().didExpireConfig() && NetworkUtils.isNetworkAvailable())) {
            ConfigSync configSync = new ConfigSync(syncResponse);
            configSync.fire();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            if (moduleList != null) {
                if (isAdded()) {
                    showSnackBar(getString(R.string.home_screen_no_network_toast_message));
                }
                stopLoading();
                return;

            } else {
                forceRefresh = false;
            }
        }
        viewWidth = scrollView.getMeasuredWidth();
        viewHeight = scrollView.getMeasuredHeight();

        loadHomeApi();

        //check notification permission
        if (Config.getInstance().showNotification() && !Config.getInstance().isNotificationUserConsentGiven()) {
            showNotificationConfirmation();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Config.getInstance().showNotification()
                && Config.getInstance().getNotificationUserConsent()
                && !NotificationUtils.isNotificationEnabled()) {

            showUserSettingsAlert();
        }


    }

    private void loadHomeApi() {
        HomeRequest homeRequest = new HomeRequest(this.listener);
        homeRequest.addParam("w", viewWidth);
        homeRequest.addParam("h", viewHeight);
        homeRequest.setForceRefresh(forceRefresh);
        homeRequest.fire();

    }

    private void initBeaconMonitoring() {

        boolean containsRegions = MFBeaconManager.getInstance().getRegionCount() > 0;

        if (containsRegions && !BluetoothUtils.isBluetoothEnabled()
                && !Config.getInstance().getBluetoothWarningShown()) {
            Config.getInstance().setBluetoothWarningShown(true);
            YesCancelDialog.show(getActivity(), getString(R.string.enable_bluetooth_dialog_title),
                    getString(R.string.enable_bluetooth_dialog_message), new Runnable() {
                        @Override
                        public void run() {
                            BluetoothUtils.enableBluetooth();
                        }
                    });
        }

        if (containsRegions)
            MFBeaconManager.getInstance().startMonitoring();
    }

    private void showNotificationConfirmation() {

        String title;
        String userMessage;
        String positiveButtonText;
        String neutralButtonText = App.getLocaleContext().getString(R.string.push_notification_ask_me_later);
        String negativeButtonText;

        if (NotificationUtils.isNotificationEnabled() && !Config.getInstance().getAppOpenByInstall()) {
            //system notifications enabled
            userMessage = App.getLocaleContext().getString(R.string.push_notification_enabled_user_message);
            positiveButtonText = App.getLocaleContext().getString(R.string.push_notification_enabled_positive_button_text);
            negativeButtonText = App.getLocaleContext().getString(R.string.push_notification_enabled_negative_button_text);
        } else {
            userMessage = App.getLocaleContext().getString(R.string.push_notification_disabled_user_message);
            positiveButtonText = App.getLocaleContext().getString(R.string.push_notification_disabled_positive_button_text);
            negativeButtonText = App.getLocaleContext().getString(R.string.push_notification_disabled_negative_button_text);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            userMessage = Config.getInstance().getAPI19PushMessage();
        }


        title = App.getLocaleContext().getString(R.string.push_notification_tittle);
        Config.getInstance().setNotificationShownTimestamp(Calendar.getInstance().getTimeInMillis());
        if (getActivity() != null && isVisible()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(userMessage)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Config.getInstance().setNotificationUserConsent(true);
                            Config.getInstance().setNotificationUserConsentGiven();
                            Config.getInstance().setAppOpenByInstall(false);
                            fireUserConsent();

                            if (!NotificationUtils.isNotificationEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                showUserSettingsAlert();
                            }
                        }
                    })
                    .setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            fireUserConsent();
                        }
                    })
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Config.getInstance().setNotificationUserConsentGiven();
                            Config.getInstance().setAppOpenByInstall(false);
                            fireUserConsent();
                        }
                    })
                    .setCancelable(false)
                    .create();

            alertDialog.show();

            try {
                LinearLayout linParent;
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                linParent = (LinearLayout) positiveButton.getParent();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                params.gravity = Gravity.RIGHT;
                linParent.setOrientation(LinearLayout.VERTICAL);
                positiveButton.setLayoutParams(params);
            } catch (Exception e) {
            }

            try {
                LinearLayout linParent;
                Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                linParent = (LinearLayout) negativeButton.getParent();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                linParent.setOrientation(LinearLayout.VERTICAL);
                params.gravity = Gravity.RIGHT;
                negativeButton.setLayoutParams(params);
            } catch (Exception e) {
            }

            try {
                LinearLayout linParent;
                Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                linParent = (LinearLayout) neutralButton.getParent();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                params.gravity = Gravity.RIGHT;
                linParent.setOrientation(LinearLayout.VERTICAL);
                neutralButton.setLayoutParams(params);
            } catch (Exception e) {
            }
        }
    }

    private void showUserSettingsAlert() {
        Config.getInstance().setNotificationShownTimestamp(Calendar.getInstance().getTimeInMillis());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Configure Settings")
                .setMessage(getString(R.string.push_notification_enable_settings_message))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");


                            // package and uid extras for the notification settings screen
                            intent.putExtra("app_package", App.instance().getApplicationContext().getPackageName());

                            try {
                                intent.putExtra("app_uid", App.instance().getApplicationContext().getPackageManager().getApplicationInfo(App.instance().getApplicationContext().getPackageName(), 0).uid);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            intent.putExtra("android.provider.extra.APP_PACKAGE", App.instance().getApplicationContext().getPackageName());
                            startActivity(intent);

                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", App.instance().getApplicationContext().getPackageName(), null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.instance().startActivity(intent);
                        }
                    }
                });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            builder.setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        }

        builder.setCancelable(false).show();
    }

    private void fireUserConsent() {
        UserConsent userConsent = new UserConsent(null);
        userConsent.fire();
    }


    BaseApiClient.Listener listener = new BaseApiClient.Listener<HomeRequest>() {

        @Override
        public void onSuccessResponse(BaseApiClient client, final HomeRequest response) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        moduleList = response.homeTiles;
                        homeLayout = response.homeLayout;

                        updateHomeScreen();
                        stopLoading();
                        forceRefresh = false;
                        updateActionBar();

                        try {
                            ((MainActivity) getActivity()).setHomeUpIndicator();
                        } catch (NullPointerException e) {
                        }


                        Club club = Config.getInstance().getActiveClub();
                        if(club != null) {
                            setTitle(club.getName());
                        }
                        loadDynamicDataFromServer();

                        KinesisEventLog log = getEventLogger();
                        log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.HOME_SCREEN_API_SUCCESS.getValue());
                        log.addHeaderParam("sourceId", null);
                        log.addBodyParam("homeScreenId", response.homeScreenId);
                        log.save();
                        log.submit();


                    }
                });
            }
        }

        @Override
        public void onErrorResponse(BaseApiClient client, final MFResponseError error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopLoading();
                            flashMessage.setTitleText(error.getTitle());
                            flashMessage.setSubTitleText(error.getDescription());
                            flashMessage.setReTryButtonText(getString(R.string.re_try));
                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                @Override
                                public void onClicked(FlashMessage message) {
                                    swipeRefreshLayout.setRefreshing(true);
                                    flashMessage.hide(true);
                                    loadHomeScreen();

                                }
                            });

                            if (error.getCode() == BaseApiClient.ERROR_NETWORK || error.getCode() == 1006) {
                                flashMessage.setReTryButtonText(getString(R.string.HOME_ERR_VIEW_BTN_REFRESH));
                            } else if (error.getCode() == BaseApiClient.ERROR_RESPONSE) {
                                flashMessage.setReTryButtonText(getString(R.string.HOME_ERR_VIEW_BTN_REFRESH));
                            }

                            flashMessage.present();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        KinesisEventLog log = getEventLogger();
                        log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.HOME_SCREEN_API_FAILURE.getValue());
                        log.setApiError(error);
                        log.addHeaderParam("sourceId", null);
                        log.save();
                        log.submit();

                    }
                });
            }
        }
    };



}
