package com.albelix.utils;

import io.realm.RealmObject;

/**
 * A favourite that the member saved on the device: an id and a type (1 for a Legend activity or
 * class), its name, and free meta values (meta1 the site's name, meta2 the list filters as JSON
 * text, meta4 what kind of item it is). Stored in Realm; it has no primary key.
 */
public class MFFavourite extends RealmObject {
    private String id;
    private int type;
    private String name;
    private String meta1;
    private String meta2;
    private String meta4;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMeta1(String meta1) {
        this.meta1 = meta1;
    }

    public void setMeta2(String meta2) {
        this.meta2 = meta2;
    }

    public void setMeta4(String meta4) {
        this.meta4 = meta4;
    }
}
