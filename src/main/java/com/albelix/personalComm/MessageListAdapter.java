/*
 * Turns each message's JSON parts into views built in code and stacks them in the card's content
 * area. Cards are recycled, so every bind clears the card and rebuilds it. The constructor casts
 * the context to MessageListClickListener, so only a host that implements it can create this
 * adapter. Header ids derived from the message's creation day let the sticky-header library group
 * the messages of each day under one date row.
 */
package com.albelix.personalComm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.albelix.point.R;
import com.albelix.utils.DateUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages of a conversation, each a card of its parts (Title, Text, Button, ActionButton,
 * Image; General sets the card's colour), under a header for each day. A tap on a button or an image
 * goes to the listener with the part.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder>
        implements StickyRecyclerHeadersAdapter<MessageListAdapter.HeaderViewHolder> {
    private final Context context;
    private final MessageListClickListener listener;
    private ArrayList<PCMessage> messages = new ArrayList<>();

    public MessageListAdapter(Context context) {
        this.context = context;
        // The cast throws ClassCastException when the context does not implement the listener, so
        // the failure shows at construction rather than on the first tap.
        this.listener = (MessageListClickListener) context;
    }

    /** Shows this list, which the caller may go on adding to. */
    public void setData(ArrayList<PCMessage> messages) {
        // The list is kept by reference, not copied, and notifyDataSetChanged redraws every row
        // because the new list's positions bear no relation to the old ones.
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.mf_message_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        PCMessage message = messages.get(position);
        // Reset to white first, because a recycled card may still carry the colour set by another
        // message's General part, and a message without one must show white.
        holder.cardView.setCardBackgroundColor(Color.WHITE);
        // Removes the previous message's part views from this recycled holder; without it, parts
        // would pile up as the list scrolls.
        holder.contentArea.removeAllViews();
        holder.time.setText(DateUtils.getLocalTime24String(message.realmGet$createdTime()));
        // A parse failure ends the loop, so parts added before the bad one stay shown and the rest
        // are dropped.
        try {
            JSONArray parts = new JSONArray(message.getMessageParts());
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                // Writes the message id into the freshly parsed part object, not the stored text,
                // so the part handed to the listener on a tap carries it.
                part.put("messageId", message.realmGet$id());
                View view = partView(holder, message, part);
                // General and unknown types return null and add no view.
                if (view != null) {
                    holder.contentArea.addView(view);
                }
            }
        } catch (JSONException | NullPointerException e) {
            // a message whose parts can't be read shows only its time
        }
    }

    private View partView(MessageViewHolder holder, final PCMessage message, final JSONObject part) {
        // A part with no type falls to default and shows nothing.
        switch (part.optString("type")) {
            case "Title":
                TextView title = text(part.optString("title"), 18);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                return title;
            case "Text":
                return text(part.optString("text"), 15);
            case "Button":
            case "ActionButton":
                Button button = new Button(context);
                button.setText(part.optString("label"));
                // Button and ActionButton share one handler; the listener receives the part
                // itself, whose type field still tells the two apart.
                button.setOnClickListener(v -> listener.clickOnMessageAction(message, part));
                return button;
            case "Image":
                ImageView image = new ImageView(context);
                // The height of 480 is in pixels, not dp, so the image's size on screen changes
                // with the density of the display.
                image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 480));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setOnClickListener(v -> listener.clickOnMessageAction(message, part));
                // Loads the thumb address when the part has one and otherwise the full url; a tap
                // hands the same part to the listener.
                Glide.with(context).load(Uri.parse(part.optString("thumb", part.optString("url")))).into(image);
                return image;
            case "General":
                try {
                    // bgColor is hex without the hash, so "ff0000" becomes "#ff0000". A missing
                    // value gives white, and an unparsable one throws IllegalArgumentException,
                    // which is caught below.
                    holder.cardView.setCardBackgroundColor(Color.parseColor("#" + part.optString("bgColor", "ffffff")));
                } catch (IllegalArgumentException e) {
                    // keeps white
                }
                return null;
            default:
                return null;
        }
    }

    private TextView text(String value, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(sizeSp);
        textView.setTextColor(Color.parseColor("#212121"));
        return textView;
    }

    /** The day of the message, so that messages of one day share a header. */
    @Override
    public long getHeaderId(int position) {
        // Uses the device's default time zone, so the day boundary follows local time.
        Calendar day = Calendar.getInstance();
        day.setTime(messages.get(position).realmGet$createdTime());
        // Days of the year run from 1 to 366, so multiplying the year by 1000 keeps every day
        // distinct. For example, day 36 of year Y gives Y*1000 + 36.
        return day.get(Calendar.YEAR) * 1000L + day.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.mf_message_list_header, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
        // Formats the date in the device locale's medium style; it is the same day that
        // getHeaderId groups by.
        Date created = messages.get(position).realmGet$createdTime();
        ((TextView) holder.itemView).setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(created));
    }

    /**
     * Looks up the card, the container the parts go into, and the time text once per inflated row.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final LinearLayout contentArea;
        final TextView time;

        MessageViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.mf_message_list_item_cardView);
            contentArea = itemView.findViewById(R.id.mf_message_list_item_contentArea);
            time = itemView.findViewById(R.id.mf_message_list_item_time);
        }
    }

    /**
     * The header layout's root must itself be a TextView, because onBindHeaderViewHolder casts
     * itemView to one.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
