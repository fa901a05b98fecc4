package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * Lists the rewards of the rewards summary, one reward_line_item row (name, amount) each.
 */
public final class RewardLineItemAdapter extends RecyclerView.Adapter<RewardLineItemAdapter.ViewHolder> {
    private final List<RewardLineItem> items = new ArrayList<>();

    public void setData(List<RewardLineItem> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.reward_line_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RewardLineItem item = items.get(position);
        holder.name.setText(item.getDescription());
        holder.amount.setText(item.getAmount());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView amount;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(ViewIds.rewards_name);
            amount = itemView.findViewById(ViewIds.rewards_amount);
        }
    }
}
