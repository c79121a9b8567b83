/*
 * Shows one conversation's name and a notifications switch. The conversation arrives wrapped under
 * "PCConversation_PARCEL_KEY", the same key ConversationsListActivity uses when it passes a
 * conversation on. Each toggle writes the new state to the stored conversation in Realm and sets
 * it as the activity's result.
 */
package com.albelix.personalComm;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.PCConversation;

import io.realm.Realm;

import org.parceler.Parcels;

/** A conversation's settings: its notifications on or off, kept on the device and returned as the result. */
public class ConversationInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_conversation_info_activity);
        ActionBarUtils.setActionBar(this, true);
        final PCConversation conversation = Parcels.unwrap(getIntent().getParcelableExtra("PCConversation_PARCEL_KEY"));
        ((TextView) findViewById(R.id.conversation_info_name)).setText(conversation.realmGet$name());
        SwitchCompat notifications = findViewById(R.id.conversation_notification_switch);
        notifications.setChecked(conversation.realmGet$notificationStatus());
        notifications.setOnCheckedChangeListener((button, on) -> {
            Realm.getDefaultInstance().executeTransaction(realm -> {
                // The change goes to the row that matches both conversationId and userId. When no
                // row matches, nothing is stored.
                PCConversation stored = realm.where(PCConversation.class)
                        .equalTo("conversationId", conversation.realmGet$conversationId())
                        .equalTo("userId", conversation.realmGet$userId()).findFirst();
                if (stored != null) {
                    stored.realmSet$notificationStatus(on);
                }
            });
            // This is set on every toggle, so the caller receives the last state chosen, under
            // "PCUserConversation_PARCEL_RESULT_KEY". That happens even when no stored row
            // matched.
            setResult(RESULT_OK, new Intent().putExtra("PCUserConversation_PARCEL_RESULT_KEY", on));
        });
    }
}
