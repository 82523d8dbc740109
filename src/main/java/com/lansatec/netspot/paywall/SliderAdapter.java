/*
 * Shows a list of slides, each an icon and a line of text, as pages built from the paywall slide
 * layout inside a RecyclerView. The adapter keeps the list it was given and reads it by position
 * on every bind, so the list's size and order at call time decide what is drawn.
 */
package com.lansatec.netspot.paywall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.R;

import java.util.List;

public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {

    private final List<SlideItem> items;

    public SliderAdapter(List<SlideItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pay_wall_item_slide, parent, false);
        return new SliderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        SlideItem slide = items.get(position);
        holder.imageIcon.setImageResource(slide.getIconRes());
        holder.textMessage.setText(slide.getText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Caches the icon and text views found once per inflated page, so binding does not search the
     * layout again.
     */
    static class SliderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textMessage;

        public SliderViewHolder(@NonNull View itemView) {
            super(itemView);
            imageIcon = itemView.findViewById(R.id.imageIconPayWall);
            textMessage = itemView.findViewById(R.id.textMessage);
        }
    }
    /**
     * Returns only the slide's text for a position; like onBindViewHolder it fails if the position
     * is outside the list.
     */
    public String getItem(int position) {
        SlideItem item = items.get(position);
        return item.getText();
    }
}
