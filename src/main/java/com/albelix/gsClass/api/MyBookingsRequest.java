/*
 * Requests the signed-in user's booking list and returns the entry for one booking as a
 * GSScheduleItem. The caller sets bookingRef before sending. handleSuccessResponse scans the
 * "bookings" array for that reference and passes the match to the listener; if nothing matches, or
 * the array cannot be read, it reports the request's error instead. Error titles and messages are
 * the same generic strings for every error code.
 */
package com.albelix.gsClass.api;

import android.util.Log;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingsRequest extends GSBaseRequest {
    /**
     * The booking reference to look for; it stays 0 unless the caller sets it.
     */
    public int bookingRef;
    public MyBookingsRequest(BaseApiClient.Listener<GSScheduleItem> listener) {
        super(null, listener);
        // Only this constructor builds the list URL and asks for credentials; the other uses
        // whatever URL it is given.
        this.url = Config.getInstance().getGSApi() + "/api/booking/list";
        this.isRequiredCredentials = true;
    }
    public MyBookingsRequest(String url, BaseApiClient.Listener<GSScheduleItem> listener) {
        super(url, listener);
    }


    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject responseDict) {
        super.handleSuccessResponse(responseDict);

        GSScheduleItem scheduleItem = null;

            try {


                JSONArray array = responseDict.getJSONArray("bookings");
                int count = array.length();

                Log.d("onSuccessResponse 5" , Integer.toString(bookingRef));
                for (int i=0;i<count;i++){

                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // This local hides the field, so the comparison below uses this.bookingRef
                        // for the requested reference.
                        int bookingRef = jsonObject.getInt("bookingRef");
                        Log.d("onSuccessResponse" , Integer.toString(bookingRef));

                        // Matching does not stop the loop, so if two entries share the reference
                        // the later one is returned.
                        if (bookingRef == this.bookingRef){
                            // getJSONObject throws when the entry has no "activity" object, so
                            // that entry is skipped by the catch below and never becomes the
                            // result.
                            jsonObject.getJSONObject("activity");
                            scheduleItem = new GSScheduleItem();
                            scheduleItem.readFromBookingResponse(jsonObject);

                        }
                    }catch (Exception e){}


                }
            } catch (JSONException e) {
                Log.d("ERROR" , e.toString());
                e.printStackTrace();
            }catch (Exception e){}


        // A null item covers all three cases: no match, a missing "bookings" array, or a failed
        // parse.
        if (scheduleItem != null) {
            listener.onSuccessResponse(this, scheduleItem);
        }else {
            handleErrorResponse(this.getError());
        }

    }


    @Override
    public void handleErrorResponse(MFResponseError responseError) {
        if (listener != null) {
            listener.onErrorResponse(this, responseError);
        }

    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }
}
