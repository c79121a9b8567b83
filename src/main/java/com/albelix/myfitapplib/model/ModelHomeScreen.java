/*
 * Builds the home screen model from the server's JSON. Each tile of a known "type" becomes the
 * matching Module subclass, and homeLayout keeps the tile ids in the order they are shown. The
 * private module method creates and fills the subclass, then sets the fields every kind shares.
 * Parsing a LEGEND tile also stores it in App.instance().legendModule, so the App must already be
 * created.
 */
package com.albelix.myfitapplib.model;

import com.albelix.module.LegendModule;
import com.albelix.module.MembershipCardModule;
import com.albelix.module.Module;
import com.albelix.module.ShopFrontModule;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.App;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/** The home screen: its modules (tiles), and the ids of those it shows, in order. */
@Parcel
public class ModelHomeScreen {
    public int homeScreenId;
    public ArrayList<Module> homeTiles = new ArrayList<>();
    /**
     * Holds the tile ids as given; they are not checked against homeTiles.
     */
    public ArrayList<Integer> homeLayout = new ArrayList<>();

    /**
     * Parceler needs this constructor to create the object before it sets the fields.
     */
    public ModelHomeScreen() {
    }

    /** Tiles of a kind that the app doesn't know are left out. */
    public ModelHomeScreen(JSONObject response) throws JSONException {
        // getInt and getJSONArray throw JSONException when homeScreenId, homeTiles or homeLayout
        // is missing or of the wrong type, so the whole screen fails rather than just part of it.
        homeScreenId = response.getInt("homeScreenId");
        JSONArray tiles = response.getJSONArray("homeTiles");
        for (int i = 0; i < tiles.length(); i++) {
            Module module = module(tiles.getJSONObject(i));
            if (module != null) {
                homeTiles.add(module);
            }
        }
        JSONArray layout = response.getJSONArray("homeLayout");
        for (int i = 0; i < layout.length(); i++) {
            homeLayout.add(layout.getInt(i));
        }
    }

    private static Module module(JSONObject tile) {
        Module module;
        Module.ModuleType type;
        try {
            // A missing type reads as an empty string, which valueOf rejects like any unknown or
            // lower-case name. Returning null tells the constructor to skip the tile.
            type = Module.ModuleType.valueOf(tile.optString("type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        switch (type) {
            case MEMBERSHIP_CARD:
                MembershipCardModule card = new MembershipCardModule();
                // The null fallback makes an absent value null rather than an empty string.
                card.bannerImage = tile.optString("bannerImage", null);
                card.codeDisplayType = tile.optString("codeDisplayType", null);
                module = card;
                break;
            case LEGEND:
                LegendModule legend = new LegendModule();
                legend.bannerImage = tile.optString("bannerImage", null);
                legend.isTicketedWithGuests = tile.optBoolean("isTicketedWithGuests");
                legend.nonTicketedWithGuests = tile.optBoolean("nonTicketedWithGuests");
                legend.contactGroupBookings = tile.optBoolean("contactGroupBookings");
                legend.hidePriceIfZero = tile.optBoolean("hidePriceIfZero");
                legend.showStrikes = tile.optBoolean("showStrikes");
                legend.showDebt = tile.optBoolean("showDebt");
                legend.hideDuration = tile.optBoolean("hideDuration");
                legend.showWaitListDetail = tile.optBoolean("showWaitListDetail");
                legend.activityLicensedForMyBookings = tile.optBoolean("activityLicensedForMyBookings");
                JSONObject filters = tile.optJSONObject("favouriteFilters");
                // Only a JSON object is kept, as its text. An absent key or a value of any other
                // kind gives null.
                legend.favouriteFilters = filters != null ? filters.toString() : null;
                legend.untilMidnightDays = tile.optInt("untilMidnightDays");
                // When there are several LEGEND tiles, App keeps the last one parsed.
                App.instance().legendModule = legend;
                module = legend;
                break;
            case WEB_VIEW:
                WebModule web = new WebModule();
                web.setWebViewUrl(tile.optString("webViewUrl"));
                module = web;
                break;
            case SHOP_FRONT:
                ShopFrontModule shopFront = new ShopFrontModule();
                shopFront.discoveryEnabled = tile.optBoolean("discoveryEnabled");
                module = shopFront;
                break;
            default:
                // LOCATION_FINDER and PERSONAL_COMM have no settings of their own, so they get a
                // plain Module.
                module = new Module();
        }
        // These fields are set for every kind. A tile {"type":"SHOP_FRONT","id":7} gives a
        // ShopFrontModule with id 7, an empty name, providerId 0 and discoveryEnabled false.
        module.type = type;
        module.id = tile.optInt("id");
        module.name = tile.optString("name");
        module.providerId = tile.optInt("providerId");
        return module;
    }
}
