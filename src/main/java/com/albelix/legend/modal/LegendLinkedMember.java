/*
 * Represents one person who can be booked: a linked contact parsed from JSON, the logged-in app
 * user, or an anonymous guest. Each constructor fixes the guest, contact and logged-user flags for
 * its source. Price, currency, space, ticket, guest-number and selection fields stay at their
 * defaults until setters fill them. LegendOffer's member constructor later copies those fields
 * into a per-member offer row. The class is Serializable, so it can travel in Java serialization.
 */
package com.albelix.legend.modal;

import com.albelix.modal.AppUser;

import java.io.Serializable;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendLinkedMember implements Serializable {
    private String identifier;
    public String title;
    public String firstName;
    public String lastName;
    /**
     * Only the AppUser constructor sets this to true; the JSON constructor sets false and the
     * guest constructor leaves it null.
     */
    public Boolean isloggedUser;
    private  String status;
    public Boolean isGuest;

    public Currency currency;
    private String birthday;

    /**
     * This stays null until it is set; LegendOffer treats null as true for contact members.
     */
    private Boolean updateMemberPrice;

    /**
     * No constructor sets this, so it is null until setIsSelected is called.
     */
    private Boolean isSelected;
    private Boolean isContactMember;

    /**
     * The JSON constructor sets this to false, but the other two constructors leave it null, so
     * callers unboxing it must allow for null.
     */
    private Boolean isHeader;

    public Integer ticketIdentifier;
    /**
     * This defaults to 0.0 until setPrice is called.
     */
    private double price;
    private Integer space;
    private Integer guestNumber;
    private  Integer ticketTypeId;
    public Boolean isApproved;

    private String ticketName;

    /**
     * Builds a linked contact. Each key is optional and read in its own try block, so a missing
     * key leaves only that field unset and never fails construction.
     */
    public LegendLinkedMember(JSONObject jsonObject) {
        try {
            this.setIdentifier(jsonObject.getString("identifier"));
        } catch (JSONException e) {
        }

        try {
            this.setTitle(jsonObject.getString("title"));
        } catch (JSONException e) {
        }

        try {
            this.setFirstName(jsonObject.getString("firstName"));
        } catch (JSONException e) {
        }

        try {
            this.setLastName(jsonObject.getString("lastName"));
        } catch (JSONException e) {
        }

        try {
            this.setBirthday(jsonObject.getString("birthday"));
        } catch (JSONException e) {
        }

        try {
            this.setApproved(jsonObject.getBoolean("isApproved"));
        } catch (JSONException e) {
        }

        // These flags are set after parsing so that every JSON-built member is a non-guest,
        // non-header contact with no ticket type.
        this.setIsGuest(false);
        this.setIsHeader(false);
        this.setTicketTypeId(null);
        this.isloggedUser = false;
        this.setContactMember(true);


    }


    /**
     * Builds the logged-in member, using the user's member id as its identifier. The metadata
     * string must be JSON holding fName, lName and birthday. Invalid JSON or any missing key
     * raises a RuntimeException, unlike the tolerant JSON constructor.
     */
    public LegendLinkedMember(AppUser user) {
        this.setIdentifier(user.getMemberId());
        this.setContactMember(false);
        this.setIsGuest(false);
        this.setTicketTypeId(null);
        this.isloggedUser = true;

        try{
            JSONObject metaData = new JSONObject(user.getMetaData());
            this.setFirstName(metaData.getString("fName"));
            this.setLastName(metaData.getString("lName"));
            this.setBirthday(metaData.getString("birthday"));

        } catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * A guest has no identifier or name. Only the guest and contact flags are set here; the header
     * and logged-user flags stay null.
     */
    public LegendLinkedMember()
    {
        this.setIsGuest(true);
        this.setContactMember(false);
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Every constructor sets this flag, so it is non-null unless setIsGuest(null) is called.
     */
    public Boolean isGuest() {
        return isGuest;
    }

    public Boolean getContactMember() {
        return isContactMember;
    }

    public void setContactMember(Boolean contactMember) {
        isContactMember = contactMember;
    }

    public void setIsGuest(Boolean guest) {
        isGuest = guest;
    }

    public Currency getCurrency() {return currency;}

    public void setCurrency(Currency currency) {this.currency = currency;}

    public Boolean getUpdateMemberPrice() {return updateMemberPrice;}

    public void setUpdateMemberPrice(Boolean updateMemberPrice) {this.updateMemberPrice = updateMemberPrice;}

    public Integer getTicketIdentifier() {
        return ticketIdentifier;
    }

    public void setTicketIdentifier(Integer ticketIdentifier) {
        this.ticketIdentifier = ticketIdentifier;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Integer getSpace() {
        return space;
    }

    public void setSpace(Integer space) {
        this.space = space;
    }

    public Boolean getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(Boolean isHeader) {
        this.isHeader = isHeader;
    }

    public Integer getGuestNumber() {
        return guestNumber;
    }

    public Integer getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(Integer ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

    public void setGuestNumber(Integer guestNumber) {this.guestNumber = guestNumber;}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStatus() {return status;}

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBirthday() {return birthday;}

    public void setBirthday(String birthday) {this.birthday = birthday;}

    public Boolean getApproved() {return isApproved;}

    public void setApproved(Boolean approved) {isApproved = approved;}

    public String getTicketName() {
        return ticketName;
    }

    public void setTicketName(String ticketName) {
        this.ticketName = ticketName;
    }
}
