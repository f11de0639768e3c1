/*
 * Builds one list row per category, showing its localized label, a Glide-loaded icon and a radio
 * button whose state mirrors the category's selected flag. Taps on a row's content area are
 * passed, with the row position, to the listener given through setOnEventClickListner, which must
 * be set before the first tap. The Checkable methods keep no state: they only log, and isChecked
 * always reports false.
 */
package com.brivenor.proveloticino;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class AdapterCategory extends ArrayAdapter<Category> implements Checkable {

    Context ctx;
    ArrayList<Category> lCategory;
    LayoutInflater flater;
    OnCatClickListner onCatClickListner;


    public AdapterCategory(Activity context, int resourceid,
                           ArrayList<Category> lCategory) {
        super(context, resourceid, lCategory);
        this.lCategory = lCategory;
        flater = context.getLayoutInflater();
        this.ctx = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, so each row's views and click listener are built
        // fresh for its current position.
        View row = inflater.inflate(R.layout.row_category_list, null);
        RelativeLayout rContentItem = row.findViewById(R.id.rContentItem);
        RelativeLayout rContetRow = row.findViewById(R.id.rContetRow);
        TextView textView = row.findViewById(R.id.tvCategory);
        RadioButton rbItem = row.findViewById(R.id.rbItem);
        ImageView imgCategory = row.findViewById(R.id.imgIconeCategory);

        Category category = this.getItem(position);
        String label = "";
        // A null item leaves the row's views unfilled and attaches no click listener.
        if (category != null) {
            label = category.getLabel();
            // The icon is fitted into 25 by 25 pixels, shows the launcher icon while loading, and
            // Glide's SOURCE strategy caches the downloaded original rather than the resized
            // result.
            Glide.with(ctx).load(category.getIcon()).override(25, 25).fitCenter()
                    .placeholder(R.drawable.android_launcher_icon).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imgCategory);

            // Both branches set the button explicitly, so the radio state follows only the model's
            // selected flag.
            if (category.isSelected())
                rbItem.setChecked(true);
            else {
                rbItem.setChecked(false);
            }


            textView.setText(label);


            // The final position parameter is captured here, so the listener receives the position
            // this row was built for.
            rContentItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCatClickListner.OnCatClickListner(v, position);
                }
            });
        }

        return row;
    }

    @Override
    public void setChecked(boolean checked) {
        Log.d("setChecked", "setChecked " + checked);

    }

    @Override
    public boolean isChecked() {
        Log.d("isChecked", "isChecked ");

        return false;
    }

    @Override
    public void toggle() {
        Log.d("isChecked", "isChecked ");

    }


    public interface OnCatClickListner {
        void OnCatClickListner(View view, int position);
    }

    public void setOnEventClickListner(OnCatClickListner onCatClickListner) {
        this.onCatClickListner = onCatClickListner;
    }
}
