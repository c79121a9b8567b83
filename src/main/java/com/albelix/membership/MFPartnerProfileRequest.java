/*
 * Posts to partner/profile with provider and club ids and turns a successful reply into a
 * Membercard, a polling interval and an updated copy of the stored user's metadata. The reply's
 * keys are merged into saved metadata in one Realm transaction before the listener hears of
 * success, so the activity's error path can later tell that a profile was cached. Errors other
 * than network and server errors get a generic profile message.
 */
package com.albelix.membership;

import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.membership.model.Membercard;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;

import io.realm.Realm;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MFPartnerProfileRequest extends SLApiClient {
    private String providerId;
    private int clubId;
    public Membercard membercard;
    public JSONObject profileResponse;
    public long updateApiFrequency=0;
    /**
     * Only the method is set here; the JSON header and both body ids are added in willSendRequest.
     */
    public  MFPartnerProfileRequest(String providerId,int clubId, SLApiClient.ResultListener listener) {
        super(listener);
        this.providerId = providerId;
        this.clubId=clubId;
        this.httpMethodName = "POST";
    }

    public void willSendRequest() {
        super.willSendRequest();

        this.addHeader("Content-Type", "application/json");
        this.addBodyParam("providerId", providerId);
        this.addBodyParam("clubId", String.valueOf(clubId));
    }

    public void handleSuccessResponse(JSONObject response) {
        try {
            // The interval is read as a string and parsed; a missing key leaves 0, which stops the
            // activity from polling.
            updateApiFrequency=Long.parseLong(response.getString("updateApiFrequency"));
        } catch (JSONException e) {
        }
        if (this.listener != null) {

            this.membercard = new Membercard(response);
            this.profileResponse = response;
            // Reply keys replace same-named saved keys and the rest are kept: saved {a:1,b:2} with
            // reply {b:3,c:4} gives {a:1,b:3,c:4}. Absent or empty metadata is replaced by the
            // whole reply.
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    AppUser user = AppUser.getUserByProviderId(providerId);
                    if(user!=null){
                        if(user.getMetaData()==null ||user.getMetaData().isEmpty())
                        {
                            user.setMetaData(response.toString());

                        }else{
                            try {

                                JSONObject userProfile = new JSONObject(user.getMetaData());
                                Iterator<String> keys = response.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Object value = response.get(key);
                                    userProfile.put(key, value);
                                }
                                user.setMetaData(userProfile.toString());
                            }catch(JSONException e){
                                e.printStackTrace();
                            }

                        }
                    }
                }
            });
            realm.close();
            // The request is passed as both client and response, which is how the activity reads
            // membercard and updateApiFrequency from it.
            this.listener.onSuccessResponse(this, this);



        } else if (this.listener != null) {
            this.getError().setCode(ERROR_RESPONSE);
            this.handleErrorResponse(this.getError());

        }

    }

    public void handleErrorResponse(MFResponseError error) {

        if (this.listener != null) {

            if (!error.hasErrorTitle()) {
                error.setTitle(error.getTitle());
            }

            if (!error.hasErrorDescription()) {
                error.setDescription(error.getDescription());
            }
            // Network and server errors keep their own description; every other code gets the
            // generic profile error message.
            if(error.getCode()!=ERROR_NETWORK && error.getCode()!=ERROR_SERVER)
            {
                error.setDescription(this.getErrorMessageFor(error.getCode()));
            }
            this.listener.onErrorResponse(this, error);
        }

    }

    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.mf_profile_error_message);
    }

    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    public String getPath() {
        return "partner/profile";
    }
}
