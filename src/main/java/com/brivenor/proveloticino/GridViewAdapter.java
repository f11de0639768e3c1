/*
 * Shows a list of bitmaps in a grid of cells that each hold an image and a remove button. Cells
 * are recycled through a ViewHolder kept in the view tag; the last bitmap is drawn padded and
 * without the remove button, the others full size with it. A tap on remove passes the cell
 * position to the OnEventClickListner set with setOnEventClickListner, which must be set before
 * any remove tap.
 */
package com.brivenor.proveloticino;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter<Bitmap> {

    private Context context;
    private int layoutResourceId;
    /**
     * Holds the same list given to the ArrayAdapter superclass, so the size used for the
     * last-position check matches the item count.
     */
    private ArrayList<Bitmap> lBitmap = new ArrayList<>();
    Activity activity;
    OnEventClickListner onEventClickListner;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<Bitmap> lBitmap, Activity activity) {
        super(context, layoutResourceId, lBitmap);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.lBitmap = lBitmap;
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new cell is inflated only when there is no view to recycle; a recycled one gets its
        // holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.imgItem = convertView.findViewById(R.id.imgItem);
            holder.imgRemoveItem = convertView.findViewById(R.id.imgRemoveItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With four bitmaps, position 3 is drawn with 80-pixel padding and a hidden remove button,
        // and positions 0 to 2 show the button; both branches set padding and visibility so a
        // recycled cell does not keep the other style.
        if (position == lBitmap.size() - 1) {

            holder.imgItem.setImageBitmap(lBitmap.get(position));
            holder.imgItem.setPadding(80, 80, 80, 80);
            holder.imgRemoveItem.setVisibility(View.INVISIBLE);
        } else {

            holder.imgItem.setImageBitmap(lBitmap.get(position));
            holder.imgRemoveItem.setVisibility(View.VISIBLE);
            holder.imgItem.setPadding(0, 0, 0, 0);
        }

        // The listener is set again on each call so a recycled cell reports its current position,
        // not the one it was first built for.
        holder.imgRemoveItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("GridViewAdapter", "REMOVE");
                onEventClickListner.OnEventClicked(v, position);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        ImageView imgItem, imgRemoveItem;
    }

    //region Properties

    public void setOnEventClickListner(OnEventClickListner onEventClickListner) {
        this.onEventClickListner = onEventClickListner;
    }

    //endregion

    //region Interfaces

    public interface OnEventClickListner {
        void OnEventClicked(View view, int position);
    }

    //endregion
}
