package com.albelix.home;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.model.ModelHomeScreen;
import com.albelix.point.R;
import com.albelix.utils.MFResponseFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeContentResponse extends MFResponseFactory {

    public HomeContentResponse(Listener listener) {
        super(listener);
    }

    @Override
    public int getResponseType(JSONObject response) {

        if(response.optString("responseStatus") != null && response.optString("responseStatus").equals("ERROR") ){

            int errorId = response.optInt("errorId", 1004);
            switch (errorId) {

                case 3:
                    getError().setErrorSummary(App.getLocaleContext().getResources().getString(R.string.HOME_ERRMSG_CLUB_NOT_FOUND));
                    break;

                case 5:
                    getError().setErrorSummary(App.getLocaleContext().getResources().getString(R.string.HOME_ERRMSG_NO_HOMESCREEN_CONFIGURED));
                    break;

                case 4:
                    getError().setErrorSummary(App.getLocaleContext().getResources().getString(R.string.HOME_ERRMSG_ACCOUNT_NOT_ACTIVE));
                    break;

                case 6:
                    getError().setErrorSummary(App.getLocaleContext().getResources().getString(R.string.HOME_ERRMSG_CLUB_NOT_ACTIVE));
                    break;
            }

            return 103;
        }

        if(response instanceof JSONObject) return RESPONSE_OK;

        return 100;
    }

    @Override
    public Object getModal(JSONObject response) {

        try {
            return new ModelHomeScreen(response);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void readIO(JSONObject response) throws IOException, JSONException {

    }

    @Override
    public String getErrorMessageFor(int responseType) {

        String errorSummary = "";

        if (responseType == 102) {

            App.instance();
            errorSummary = App.getLocaleContext().getResources().getString(R.string.gs_activity_list_network_error_summary);

        } else if (responseType == 101) {
            errorSummary = App.getLocaleContext().getResources().getString(R.string.gs_activity_list_unknown_error_summary);

        } else {

            errorSummary = App.getLocaleContext().getResources().getString(R.string.gs_activity_list_unknown_error_summary);
        }

        return errorSummary;

    }

    @Override
    public String getErrorTitleFor(int responseType) {
        String errorTitle ;

        if (responseType == 102) {

            App.instance();
            errorTitle = App.getLocaleContext().getResources().getString(R.string.gs_activity_list_network_error_title);

        } else if (responseType == 101) {
            errorTitle = App.getLocaleContext().getResources().getString(R.string.gs_activity_list_unknown_error_title);

        } else {

            errorTitle = App.getLocaleContext().getResources().getString(R.string.gs_activity_list_unknown_error_title);
        }
        return errorTitle;
    }
}
