package com.albelix.legend.api;

import com.albelix.api.BaseApiClient;
import com.albelix.modal.AppUser;

import io.realm.Realm;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /contacts/current: the signed-in member's contact (name, birthday, membership). It is stored
 * with their sign-in before the listener (which gets this request) hears of it: merged key by key
 * into AppUser's metadata, with the names also under "fName"/"lName" as the attendee list reads
 * them, and the contact's identifier as the member id.
 */
public class LegendCurrentContactRequest extends LegendBaseRequest {

    public LegendCurrentContactRequest(String baseUrl, Listener<BaseApiClient> listener) {
        super(baseUrl, listener);
    }

    @Override
    public String getPath() {
        return "/contacts/current";
    }

    @Override
    protected Object parseResponse(JSONObject response) throws JSONException {
        JSONObject contact = new JSONObject(response.toString());
        if (contact.has("firstName")) {
            contact.put("fName", contact.get("firstName"));
        }
        if (contact.has("lastName")) {
            contact.put("lName", contact.get("lastName"));
        }
        Realm.getDefaultInstance().executeTransaction(realm -> {
            AppUser user = AppUser.getUserByProviderId(providerId);
            if (user == null) {
                return;
            }
            JSONObject metaData;
            try {
                metaData = user.getMetaData() == null || user.getMetaData().isEmpty() ? new JSONObject() : new JSONObject(user.getMetaData());
                for (Iterator<String> keys = contact.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    metaData.put(key, contact.get(key));
                }
            } catch (JSONException e) {
                metaData = contact;
            }
            user.setMetaData(metaData.toString());
            if (contact.has("identifier")) {
                user.setMemberId(contact.optString("identifier"));
            }
        });
        return this;
    }
}
