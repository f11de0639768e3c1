/*
 * Supplies category labels to a spinner, using getLabel so the text follows the current language
 * in both the closed view and the drop-down list. Every item is read with getItem, so the list
 * must not hold null categories.
 */
package com.brivenor.proveloticino;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterSpinnerCategory extends ArrayAdapter<Category> {

    ArrayList<Category> lCategory;
    LayoutInflater flater;



    public AdapterSpinnerCategory(Activity context, int resourceid,
                                  ArrayList<Category> lCategory) {
        super(context, resourceid, lCategory);
        this.lCategory = lCategory;
        flater = context.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Unlike the drop-down rows, the closed view is inflated anew on every call.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The collapsed view shows the selected category's label, as the drop-down rows do.
        View view = inflater.inflate(R.layout.row_category, null);
        ((TextView) view.findViewById(R.id.tvCategory)).setText(getItem(position).getLabel());
        return view;
    }

    /**
     * Reuses the recycled row when one is given and inflates a new one only when none is, without
     * attaching it to the parent.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = flater;
            convertView = inflater.inflate(R.layout.row_category, parent, false);
        }

        TextView tvCategory = convertView.findViewById(R.id.tvCategory);
        tvCategory.setText(getItem(position).getLabel());
        return convertView;
    }

}
