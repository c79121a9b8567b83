/*
 * Shows offers in a RecyclerView, one inflated row per offer with its name and its price formatted
 * as money. setData copies the given list into the adapter's own list and redraws every row. Rows
 * therefore change only through setData, not when the caller's list changes.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.legend.modal.LegendOffer;
import com.albelix.point.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The tickets of a ticketed class, one row each: its name and its price in its currency. */
public class TicketBasePriceViewAdapter extends RecyclerView.Adapter<TicketBasePriceViewAdapter.ViewHolder> {
    private final Context context;
    private final List<LegendOffer> offers = new ArrayList<>();

    public TicketBasePriceViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces rather than appends: calls with 3 and then 2 offers leave 2 rows.
     */
    public void setData(List<LegendOffer> offers) {
        this.offers.clear();
        this.offers.addAll(offers);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.legend_ticket_price_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LegendOffer offer = offers.get(position);
        holder.name.setText(offer.getName());
        // The device locale decides symbol placement and separators. The offer's own currency,
        // when present, replaces the locale's currency, e.g. 12.5 in EUR under a US English locale
        // prints €12.50.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        if (offer.getCurrency() != null) {
            format.setCurrency(offer.getCurrency());
        }
        holder.price.setText(format.format(offer.getPrice()));
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    /**
     * Finds both text views once per row view, so binding only sets text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.ticket_name);
            price = itemView.findViewById(R.id.ticket_price);
        }
    }
}
