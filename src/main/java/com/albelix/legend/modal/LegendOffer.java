/*
 * Models a priced offer for an activity slot, and reuses the same type for two kinds of derived
 * row. One constructor reads an offer from slot JSON, accepting two alternative key names for
 * currency and price. The copy constructor turns an offer into a header row (isHeader true). The
 * LegendLinkedMember constructor turns a member's ticket, price and name data into a per-member
 * row. Parceler and Serializable let instances cross Android parcels and Java serialization.
 */
package com.albelix.legend.modal;

import java.io.Serializable;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class LegendOffer implements Serializable {

    // Offers Properties

    private Currency currency;
    private double price;
    /**
     * This stays null unless the JSON has an "originalValue" key; no other constructor sets it.
     */
    public Double originalPrice = null;

    public String name;
    private  String description;
    private double guestPrice;
    /**
     * The age limits are null when the JSON has no restriction object. They are NaN when the
     * object exists but lacks the key, because optDouble returns NaN for missing keys.
     */
    public Double ageMin;
    public Double ageMax;

    public Boolean isGuest;

    public Boolean isLoggedUser;
    /**
     * This is an empty string when the restriction object exists without a gender, because
     * optString returns "" for missing keys.
     */
    public String gender;

    private Boolean updateMemberPrice;

    public Integer guestNumber;
    public  Integer  ticketTypeId;
    /**
     * Only the copy constructor sets this to true.
     */
    public boolean isHeader = false;
    public boolean isShowDetail = false;

    public String memberId;
    public String userName;
    public String title;
    public String firstName;
    public String lastName;
    private Boolean isContactMember = false;
    public String identifier;
    public String status;
    public Integer space;
    public String birthday;
    public Boolean isApproved;

    public LegendOffer() {
    }

    /**
     * This constructor is package-private and is used by ActivitySlot. A later key overrides an
     * earlier one when both are present: a price of 10 and a value of 8 leave the price at 8.
     */
    LegendOffer(JSONObject jsonObject) {

        try {
            this.setCurrency(Currency.getInstance(jsonObject.getString("priceCurrency")));
        } catch (JSONException e) {
            // Only a missing priceCurrency is logged; every other absent key is ignored silently.
            e.printStackTrace();
        }

        try {
            this.setPrice(jsonObject.getDouble("price"));
        } catch (JSONException e) {
        }

        try {
            // getJSONObject throws when the restriction object is absent, so the age and gender
            // fields all keep their defaults.
            JSONObject restrictions = jsonObject.getJSONObject("restriction");
            this.setAgeMin(restrictions.optDouble("ageMin"));
            this.setAgeMax(restrictions.optDouble("ageMax"));
            this.setGender(restrictions.optString("gender"));

        } catch (JSONException e) {
        }

        // When present, "currency" replaces any currency already set from "priceCurrency".
        try {
            this.setCurrency(Currency.getInstance(jsonObject.getString("currency")));
        } catch (JSONException e) {
        }

        try {
            this.setPrice(jsonObject.getDouble("value"));
        } catch (JSONException e) {
        }

        try {
            this.originalPrice = jsonObject.getDouble("originalValue");
        } catch (JSONException e) {
        }

        try {
            this.setName(jsonObject.getString("name"));
        } catch (JSONException e) {
        }

        try {
            this.setDescription(jsonObject.getString("description"));
        } catch (JSONException e) {
        }

        try {
            this.setTicketTypeId(jsonObject.getInt("ticketTypeId"));
        } catch (JSONException e) {
        }

        try {
            // The JSON key is "spaces" (plural), and it fills the space field.
            this.setSpace(jsonObject.getInt("spaces"));
        } catch (JSONException e) {
        }
    }

    /**
     * Makes a header row from an offer. It copies only the age limits, currency, name, price,
     * space, ticket type and description. The original price, gender, guest price and member
     * fields are not carried over.
     */
    public LegendOffer(LegendOffer legendOffer) {
        this.isHeader = false;
        this.isShowDetail = false;
        this.isContactMember = false;

        this.setAgeMax(legendOffer.getAgeMax());
        this.setAgeMin(legendOffer.getAgeMin());
        this.setCurrency(legendOffer.getCurrency());
        this.setName(legendOffer.getName());
        this.setPrice(legendOffer.getPrice());
        this.setSpace(legendOffer.getSpace());
        this.setTicketTypeId(legendOffer.getTicketTypeId());
        this.setDescription(legendOffer.getDescription());
        // This overrides the false set at the top, so the copy is always a header and never a
        // guest.
        this.setIsHeader(true);
        this.setIsGuest(false);
        this.setIsShowDetail(false);

    }

    /**
     * Makes a per-member row from a member's ticket, pricing and name data. A null member leaves
     * every field at its default, with the header, detail and contact flags false.
     */
    public LegendOffer(LegendLinkedMember legendLinkedMember) {
        this.isHeader = false;
        this.isShowDetail = false;
        this.isContactMember = false;
        if (legendLinkedMember != null) {
            this.setGuestNumber(legendLinkedMember.getGuestNumber());
            this.setSpace(legendLinkedMember.getSpace());
            this.setTicketTypeId(legendLinkedMember.getTicketTypeId());
            this.setFirstName(legendLinkedMember.getFirstName());
            this.setLastName(legendLinkedMember.getLastName());
            this.setCurrency(legendLinkedMember.getCurrency());
            this.setIsGuest(legendLinkedMember.isGuest());
            this.setPrice(legendLinkedMember.getPrice());
            this.setMemberId(legendLinkedMember.getIdentifier());
            this.setContactMember(legendLinkedMember.getContactMember());
            // The first name is the default name, and it is replaced when both names exist: "Ann"
            // and "Lee" give "Ann Lee", while "Ann" alone stays "Ann".
            setName(legendLinkedMember.getFirstName());
            if (this.firstName != null && this.lastName != null) {
                setName(this.firstName + " " + this.lastName);
            }
            // This unboxes the copied contact flag; every LegendLinkedMember constructor sets that
            // flag.
            if (this.isContactMember) {
                // A null or true value gives true; only an explicit false from the member stays
                // false.
                this.setUpdateMemberPrice(legendLinkedMember.getUpdateMemberPrice() == null || legendLinkedMember.getUpdateMemberPrice());
            }
        }

    }

    // getter setter


    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No constructor sets the guest price, so it reads 0.0 until setGuestPrice is called.
     */
    public double getGuestPrice() {return guestPrice;}

    public Boolean getUpdateMemberPrice() {return updateMemberPrice;}

    public void setUpdateMemberPrice(Boolean updateMemberPrice) {this.updateMemberPrice = updateMemberPrice;}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGuestPrice(double guestPrice) {this.guestPrice = guestPrice;}

    public Boolean isGuest() {
        return isGuest;
    }

    public void setIsGuest(Boolean isGuest) {
        this.isGuest = isGuest;
    }
    public Boolean getLoggedUser() {return isLoggedUser;}

    public void setLoggedUser(Boolean loggedUser) {isLoggedUser = loggedUser;}

    public Integer getGuestNumber() {return guestNumber;}

    public void setGuestNumber(Integer guestNumber) {this.guestNumber = guestNumber;}

    public Integer getTicketTypeId() {return ticketTypeId;}

    public void setTicketTypeId(Integer ticketTypeId) {this.ticketTypeId = ticketTypeId;}

    public void setAgeMin(Double ageMin) {
        this.ageMin = ageMin;
    }

    public void setAgeMax(Double ageMax) {
        this.ageMax = ageMax;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
    public void setMemberId(String memberId) { this.memberId = memberId; }

    public void setUserName(String userName) { this.userName = userName; }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Double getAgeMin() {
        return ageMin;
    }

    public Double getAgeMax() {
        return ageMax;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMemberId() {
        return memberId;
    }

    public Boolean getContactMember() {
        return isContactMember;
    }

    public void setContactMember(Boolean contactMember) {
        isContactMember = contactMember;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getSpace() {
        return space;
    }

    public boolean getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public void setSpace(Integer space) {
        this.space = space;
    }

    public double getPrice() {
        return price;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Both view flags start false and only the copy constructor makes a row a header.
     */
    public boolean getIsShowDetail() {
        return isShowDetail;
    }

    public void setIsShowDetail(Boolean showDetail) {
        isShowDetail = showDetail;
    }


}
