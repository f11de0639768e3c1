/*
 * Feeds a two-level menu to an expandable list: groups come from listGroup, and each group's
 * children are the list stored in listChild under that group's Menu object. Rows show the menu's
 * localized label in the menu's colour and an icon fetched from the network by a new
 * ImageDownloaderTask on each bind. Each task checks the view's tag against its url before showing
 * the result, so recycled rows keep the icon of their newest binding. Active groups swap the
 * colours and use the selected icon.
 */
package com.brivenor.proveloticino;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<Menu> listGroup;
    private HashMap<Menu, List<Menu>> listChild;

    public ExpandableListAdapter(Context ctx, ArrayList<Menu> listGroup, HashMap<Menu, List<Menu>> listChild) {
        this.context = ctx;
        this.listGroup = listGroup;
        this.listChild = listChild;
    }

    /**
     * Returns the child's localized label string rather than the Menu object.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listChild.get(listGroup.get(groupPosition)).get(childPosition).getLabelLang();
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        String item = listChild.get(listGroup.get(groupPosition)).get(childPosition).getLabelLang();
        String colorItem = listChild.get(listGroup.get(groupPosition)).get(childPosition).getColor();

        // A recycled row is reused as is, so every field below must be set again on each bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        TextView txtListChild = convertView
                .findViewById(R.id.txtItemMenu_sub);
        ImageView ivIcon = convertView
                .findViewById(R.id.iconMenu_sub);
        // Icons are not cached, so each bind starts a new download. The tag names the icon that
        // the row wants now, and a row without an icon shows none.
        ivIcon.setTag(listChild.get(listGroup.get(groupPosition)).get(childPosition).getIcon());
        if (listChild.get(listGroup.get(groupPosition)).get(childPosition).getIcon() != null) {
            ImageDownloaderTask task = new ImageDownloaderTask(ivIcon);
            task.execute(listChild.get(listGroup.get(groupPosition)).get(childPosition).getIcon());
        } else
            ivIcon.setImageDrawable(null);
        txtListChild.setText(item);


        // The colour string must be a form Color.parseColor accepts, such as "#RRGGBB"; any other
        // value throws and aborts the bind.
        txtListChild.setTextColor(Color.parseColor(colorItem));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group's own children list decides whether it has any, but the count comes from
        // listChild, so every group with a non-empty children list needs an entry there. Example:
        // a group whose getChildren() is empty reports 0 even if listChild holds items for it.
        if (listGroup.get(groupPosition).getChildren() != null && listGroup.get(groupPosition).getChildren().size() > 0)
            return listChild.get(listGroup.get(groupPosition)).size();
        else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listGroup.get(groupPosition).getLabelLang();
    }

    @Override
    public int getGroupCount() {
        return listGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }

        RelativeLayout rLayoutGroup = convertView
                .findViewById(R.id.rLayoutGroup);

        TextView txtListGroup = convertView
                .findViewById(R.id.txtItemMenu);
        ImageView ivIcon = convertView
                .findViewById(R.id.iconMenu_sub);

        String colorItem = listGroup.get(groupPosition).getColor();
        // An active group shows the selected icon on a background in its colour with white text;
        // an inactive one shows the normal icon in its colour on white.
        if (listGroup.get(groupPosition).isActive()) {
            // The tag is set before the download starts, so a task from an earlier bind of this
            // view finds a different url and leaves the icon alone.
            ivIcon.setTag(listGroup.get(groupPosition).getIcon_selected());
            if (listGroup.get(groupPosition).getIcon_selected() != null) {
                ImageDownloaderTask task = new ImageDownloaderTask(ivIcon);
                task.execute(listGroup.get(groupPosition).getIcon_selected());
            } else
                ivIcon.setImageDrawable(null);

            rLayoutGroup.setBackgroundColor(Color.parseColor(colorItem));
            txtListGroup.setTextColor(Color.WHITE);
        } else {
            ivIcon.setTag(listGroup.get(groupPosition).getIcon());
            if (listGroup.get(groupPosition).getIcon() != null) {
                ImageDownloaderTask task = new ImageDownloaderTask(ivIcon);
                task.execute(listGroup.get(groupPosition).getIcon());
            } else
                ivIcon.setImageDrawable(null);

            rLayoutGroup.setBackgroundColor(Color.WHITE);
            txtListGroup.setTextColor(Color.parseColor(colorItem));
        }


        txtListGroup.setText(listGroup.get(groupPosition).getLabelLang());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Holds the ImageView only through a WeakReference, so a pending download does not keep a
     * discarded view alive. The result is shown only while the view's tag still names its url.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private String url;

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The url is kept for onPostExecute, which compares it with the view's tag.
            url = params[0];
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task drops its bitmap, so it shows the placeholder just like a failed
            // download.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // Example: a row bound to icon A is rebound to icon B before A finishes; A's task
                // then sees tag B and changes nothing, leaving B's task to fill the view.
                if (imageView != null && url.equals(imageView.getTag())) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.android_launcher_icon);
                        imageView.setImageDrawable(placeholder);
                    }
                }
            }
        }
    }

    /**
     * Runs on the task's background thread. Any status other than 200 OK gives null; an exception
     * is logged and also gives null, and the finally block disconnects in every case.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

}
