/*
 * Fetches the club's home screen layout: the club id is set when the request is built, and the
 * session id is added as a header in willSendRequest. A successful JSON answer is parsed by
 * HomeContentResponse. A parsed model fills the public homeTiles, homeLayout and homeScreenId
 * fields before the listener is told. A missing model or a parse error goes through
 * handleErrorResponse to the listener's error callback.
 */
package com.albelix.home;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.module.Module;
import com.albelix.myfitapplib.model.ModelHomeScreen;
import com.albelix.utils.MFResponseFactory;

import java.util.ArrayList;

import org.json.JSONObject;

/** The home API: the club's home screen for a screen of the given size; HomeContentResponse reads it. */
public class HomeRequest extends BaseApiClient {
    /**
     * Receives this request object itself as the response on success, so the listener reads the
     * fields below from it.
     */
    private final Listener<HomeRequest> listener;
    /**
     * Stays null until a successful parse fills it, together with homeLayout and homeScreenId.
     */
    public ArrayList<Module> homeTiles;
    public ArrayList<Integer> homeLayout;
    public int homeScreenId;

    public HomeRequest(Listener<HomeRequest> listener) {
        this.listener = listener;
        // The club id is fixed when the request is built, from the config's default club.
        addParam("clubId", Config.getInstance().getDefaultClubId());
    }

    /** Asks the server for a fresh answer rather than one that it keeps. */
    public void setForceRefresh(boolean forceRefresh) {
        if (forceRefresh) {
            // Passing false adds nothing, and it does not remove a no-cache header added by an
            // earlier true.
            addHeader("Cache-Control", "no-cache");
        }
    }

    @Override
    public String getUrl() {
        return Config.getInstance().getSLApi() + "home";
    }

    @Override
    public void willSendRequest() {
        // The session id is read from the config here, not in the constructor as clubId is.
        addHeader("sessionId", Config.getInstance().getSessionGUID());
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        new HomeContentResponse(new MFResponseFactory.Listener() {
            @Override
            public void onSuccessResponse(MFResponseFactory responseFactory, Object modal) {
                // A success callback without a model is still treated as a failure, using the
                // factory's own error.
                if (modal == null) {
                    onErrorResponse(responseFactory, responseFactory.getError());
                    return;
                }
                ModelHomeScreen homeScreen = (ModelHomeScreen) modal;
                homeTiles = homeScreen.homeTiles;
                homeLayout = homeScreen.homeLayout;
                homeScreenId = homeScreen.homeScreenId;
                // Passes the request as both client and response; the fields were set just above,
                // so the listener can read them.
                listener.onSuccessResponse(HomeRequest.this, HomeRequest.this);
            }

            @Override
            public void onErrorResponse(MFResponseFactory responseFactory, MFResponseError error) {
                // Both a parse failure and the null-model case end here, so the listener sees a
                // single error path.
                handleErrorResponse(error);
            }
        }).readResponse(response);
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        listener.onErrorResponse(this, error);
    }
}
