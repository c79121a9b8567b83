/*
 * Reads a member card from a profile JSON object and draws its code as a bitmap. The constructor
 * copies the profile's text fields, with missing ones becoming empty strings, and then picks the
 * code's format from "codeType". barCode later encodes the barcode text in that format with
 * BarcodeEncoder.
 */
package com.albelix.membership.model;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONObject;

/** A member's card as the provider's profile gives it. */
public class Membercard {

    /** How the card's code is drawn for the scanner at the club's desk. */
    public enum BarCodeType {
        BARCODE39(BarcodeFormat.CODE_39),
        QRCODE(BarcodeFormat.QR_CODE);

        /**
         * The ZXing format that barCode passes to the encoder.
         */
        final BarcodeFormat format;

        BarCodeType(BarcodeFormat format) {
            this.format = format;
        }
    }

    private final String firstName;
    private final String lastName;
    private final String memberNo;
    private final String barcode;
    private final String statusText;
    private final String cardName;
    private final String userImage;
    private String bannerImage;
    private String cardReadType;
    private BarCodeType codetype;

    public Membercard(JSONObject profile) {
        firstName = profile.optString("firstName");
        lastName = profile.optString("lastName");
        memberNo = profile.optString("memberNo");
        barcode = profile.optString("barcode");
        statusText = profile.optString("statusText");
        cardName = profile.optString("cardName");
        userImage = profile.optString("userImage");
        bannerImage = profile.optString("bannerImage");
        // A missing codeType reads as "BARCODE39", the default format.
        setCardReadType(profile.optString("codeType", BarCodeType.BARCODE39.name()));
        try {
            // valueOf is exact and case-sensitive. "QRCODE" gives a QR code, while "qrcode" or any
            // unknown name throws and falls back to BARCODE39 below.
            codetype = BarCodeType.valueOf(cardReadType);
        } catch (IllegalArgumentException e) {
            codetype = BarCodeType.BARCODE39;
        }
    }

    public String fullName() {
        // trim drops the space when a part is missing. An empty first name with "Smith" gives
        // "Smith", and two empty names give an empty string.
        return (firstName + " " + lastName).trim();
    }

    public String memberNo() {
        return memberNo;
    }

    public String barcode() {
        return barcode;
    }

    public String statusText() {
        return statusText;
    }

    public String cardName() {
        return cardName;
    }

    public String bannerImgUrl() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setCardReadType(String cardReadType) {
        this.cardReadType = cardReadType;
    }

    public BarCodeType getCodetype() {
        return codetype;
    }

    public void setCodetype(BarCodeType codetype) {
        this.codetype = codetype;
    }

    /** The card's code drawn at this size, or null when there is no code or it can't be drawn. */
    public Bitmap barCode(int width, int height) {
        // optString gives an empty string for a missing key, so an absent code, like a
        // non-positive size, returns null without calling the encoder.
        if (barcode.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        try {
            return new BarcodeEncoder().encodeBitmap(barcode, codetype.format, width, height);
        } catch (Exception e) {
            return null;
        }
    }
}
