package com.albelix.module;

import org.parceler.Parcel;

/** The digital membership card of a partner provider; its values override the card's own. */
@Parcel
public class MembershipCardModule extends Module {
    public String bannerImage;
    /** A {@code Membercard.BarCodeType} name. */
    public String codeDisplayType;

    public String getBannerImage() {
        return bannerImage;
    }

    public String getCodeDisplayType() {
        return codeDisplayType;
    }
}
