package com.albelix.locationFinder;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.parceler.Parcel;

/** One of the club's locations: where it is, how to reach it, and how far away it is. */
@Parcel
public class Location {
    public String id;
    public String name;
    public String street;
    public String city;
    public String postCode;
    public String phone;
    public String websiteUrl;
    public String email;
    public double latitude;
    public double longitude;
    /** Metres from where the device last knew it was; negative where that is not known. */
    public float distance = -1;

    public Location() {
    }

    public Location(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        street = json.optString("street", null);
        city = json.optString("city", null);
        postCode = json.optString("postCode", null);
        phone = json.optString("phone", null);
        websiteUrl = json.optString("websiteUrl", null);
        email = json.optString("email", null);
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getEmail() {
        return email;
    }

    /** "street, city", or null with neither. */
    public String getAddress() {
        return join(", ", street, city);
    }

    /** "street, postcode city", or null with none of them. */
    public String getFullAddressWithPostCode() {
        return join(", ", street, join(" ", postCode, city));
    }

    /** "850 m" or "12.4 km"; empty where the distance is not known. */
    public String getPrintableDistance() {
        if (distance < 0) {
            return "";
        }
        return distance < 1000 ? String.format(Locale.getDefault(), "%d m", Math.round(distance))
                : String.format(Locale.getDefault(), "%.1f km", distance / 1000);
    }

    private static String join(String separator, String... parts) {
        ArrayList<String> list = new ArrayList<>();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                list.add(part);
            }
        }
        return list.isEmpty() ? null : TextUtils.join(separator, list);
    }
}
