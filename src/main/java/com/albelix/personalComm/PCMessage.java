/*
 * A Realm-stored message, parcelable through Parceler, built from an item of the GraphQL list
 * query. The constructor copies the item's fields and parses the created time into a Date. update
 * later marks the stored copy received and read inside one write transaction. The two sync flags
 * start true only for times that arrived with the item, and update sets both.
 */
package com.albelix.personalComm;

import com.amazonaws.amplify.generated.graphql.ListNewMessagesByTimeQuery;
import com.albelix.utils.DateUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.parceler.Parcel;

/** One message of a conversation, as stored on the device; its parts are a JSON array as text. */
@Parcel
public class PCMessage extends RealmObject {
    /**
     * As the primary key, id is what update uses to find the stored copy.
     */
    @PrimaryKey
    String id;
    String conversationId;
    String from;
    String to;
    /**
     * Parsed from createdTimeString; the list adapter uses it for the message time and the day
     * header.
     */
    Date createdTime;
    String createdTimeString;
    String receivedTimeString;
    String readTimeString;
    /**
     * JSON array text, which MessageListAdapter parses again on every bind.
     */
    String messageParts;
    String campaignIdString;
    String extCampaignIdString;
    String extMessageIdString;
    /**
     * True when receivedTimeString came with the server's item or was set by update.
     */
    boolean syncReceivedTime;
    boolean syncReadTime;

    /**
     * A public no-argument constructor is required by Realm and by Parceler's field-based parcels.
     */
    public PCMessage() {
    }

    /** Throws NullPointerException for an item with no id or no readable created time. */
    public PCMessage(ListNewMessagesByTimeQuery.Item item) {
        // The date is parsed before the check, so a null parse result is rejected together with a
        // missing id.
        createdTime = DateUtils.getDateFromISO8601_SSS_String(item.createdTime());
        if (item.id() == null || createdTime == null) {
            throw new NullPointerException("message without id or created time");
        }
        id = item.id();
        conversationId = item.conversationId();
        from = item.from();
        to = item.to();
        createdTimeString = item.createdTime();
        receivedTimeString = item.receivedTime();
        readTimeString = item.readTime();
        messageParts = item.messageParts();
        campaignIdString = item.campaignId();
        extCampaignIdString = item.extCampaignId();
        extMessageIdString = item.extMessageId();
        // A time that arrived from the server needs no sync. For example, a message received but
        // not yet read starts with syncReceivedTime true and syncReadTime false.
        syncReceivedTime = receivedTimeString != null;
        syncReadTime = readTimeString != null;
    }

    /** Marks the stored message as received and read, both now known to the server. */
    public static void update(PCMessage message) {
        // One timestamp is taken before the transaction, so both times set below are equal.
        String now = DateUtils.getISO8601StringFromDateWithMilliSecEn(new Date());
        // executeTransaction runs the lambda synchronously as a single write and rolls back if it
        // throws.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            // Looks up the managed copy by id, since the passed message may be unmanaged; a
            // message that was never stored is left alone.
            PCMessage stored = realm.where(PCMessage.class).equalTo("id", message.id).findFirst();
            if (stored != null) {
                // An existing time is kept and only a missing one becomes now.
                stored.receivedTimeString = stored.receivedTimeString != null ? stored.receivedTimeString : now;
                stored.readTimeString = stored.readTimeString != null ? stored.readTimeString : now;
                stored.syncReceivedTime = true;
                stored.syncReadTime = true;
            }
        });
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$conversationId() {
        return conversationId;
    }

    public String realmGet$from() {
        return from;
    }

    public String realmGet$to() {
        return to;
    }

    public Date realmGet$createdTime() {
        return createdTime;
    }

    public String realmGet$createdTimeString() {
        return createdTimeString;
    }

    public String realmGet$receivedTimeString() {
        return receivedTimeString;
    }

    public String realmGet$readTimeString() {
        return readTimeString;
    }

    public String realmGet$campaignIdString() {
        return campaignIdString;
    }

    public String realmGet$extCampaignIdString() {
        return extCampaignIdString;
    }

    public String realmGet$extMessageIdString() {
        return extMessageIdString;
    }

    public boolean realmGet$syncReceivedTime() {
        return syncReceivedTime;
    }

    public boolean realmGet$syncReadTime() {
        return syncReadTime;
    }

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMessageParts() {
        return messageParts;
    }

    public String getCampaignIdString() {
        return campaignIdString;
    }

    public String getExtCampaignIdString() {
        return extCampaignIdString;
    }

    public String getExtMessageIdString() {
        return extMessageIdString;
    }
}
