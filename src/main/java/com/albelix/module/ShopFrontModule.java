package com.albelix.module;

import org.parceler.Parcel;

/** The club's shop front: playlists of classes, activities and products. */
@Parcel
public class ShopFrontModule extends Module {
    /** The shop front opens with its discovery (filter) page. */
    public boolean discoveryEnabled;
}
