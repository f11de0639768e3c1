/*
 * Binds categories to recycled rows showing icon, label and a radio button, and makes the buttons
 * act as a single choice across the list. Both the initial binding from the PuntoCritico's
 * category id and later taps uncheck the remembered button and clear its category's selected flag
 * before recording the new one. Every tap is then reported with its position to the listener set
 * through setOnEventClickListner, which must be in place before the first tap.
 */
package com.brivenor.proveloticino;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterRecyclerCategory extends RecyclerView.Adapter<AdapterRecyclerCategory.MyViewHolder> {
    /**
     * The last checked button and its position, kept by each adapter for its own list.
     */
    private RadioButton lastChecked = null;
    private int lastCheckedPos = 0;
    OnCatClickListner onCatClickListner;
    private List<Category> lCategory;
    PuntoCritico puntoCritico;
    Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView imgCategory;
        public RadioButton radioCategory;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvItemCategory);
            imgCategory = view.findViewById(R.id.imgCategory);
            radioCategory = view.findViewById(R.id.radioCategory);
        }
    }


    public AdapterRecyclerCategory(List<Category> lCategory, Context ctx, PuntoCritico puntoCritico) {
        this.lCategory = lCategory;
        this.context = ctx;
        this.puntoCritico = puntoCritico;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_category, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Category category = lCategory.get(position);

        Animation startAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        // The icon is fitted into 50 by 50 pixels with the launcher icon as placeholder and fades
        // in when it appears; SOURCE caching keeps the downloaded original.
        Glide.with(context).load(category.getIcon()).override(50, 50).fitCenter()
                .placeholder(R.drawable.android_launcher_icon).animate(startAnimation)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.imgCategory);
        holder.title.setText(category.getLabel());
        // The position is stored on the button so the click handler below can tell which row was
        // tapped.
        holder.radioCategory.setTag(new Integer(position));

        // The category id is matched against position + 1, which assumes id 1 is at position 0.
        // For example, idCategory 3 checks the row at position 2. An id of 0 or less checks
        // nothing, and a recycled row that showed another choice is cleared.
        holder.radioCategory.setChecked(false);
        if (puntoCritico != null && puntoCritico.getIdCategory() > 0 && puntoCritico.getIdCategory() == position + 1) {
            holder.radioCategory.setChecked(true);

            // Only a different earlier row is cleared; rebinding the same position keeps it. For
            // example, with position 1 recorded and idCategory 3, binding position 2 unchecks
            // position 1 and records position 2.
            if (lastChecked != null && lastCheckedPos != position) {
                lastChecked.setChecked(false);
                lCategory.get(lastCheckedPos).setSelected(false);
            }
            lastChecked = holder.radioCategory;
            lastCheckedPos = position;
        }

        holder.radioCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton) v;
                int pos = (Integer) rb.getTag();
                if (rb.isChecked()) {
                    // Example: with position 1 checked, tapping position 4 unchecks position 1's
                    // button, clears that category's selected flag and makes position 4 the last
                    // checked.
                    if (lastChecked != null && lastCheckedPos != pos) {
                        lastChecked.setChecked(false);
                        lCategory.get(lastCheckedPos).setSelected(false);
                    }

                    lastChecked = rb;
                    lastCheckedPos = pos;
                } else {
                    // With no last-checked button remembered, the next check has nothing to clear.
                    lastChecked = null;
                }

                // The listener is called on every tap, whether the button ended up checked or not.
                onCatClickListner.OnCatClickListner(v, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lCategory.size();
    }

    public interface OnCatClickListner {
        void OnCatClickListner(View view, int position);
    }

    public void setOnEventClickListner(OnCatClickListner onCatClickListner) {
        this.onCatClickListner = onCatClickListner;
    }
}
