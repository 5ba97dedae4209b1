/*
 * Backs a grid of static image resources, binding each position's id to the picture grid item's
 * image view and showing its border view only on the selected position. setSelectedPosition stores
 * the index and calls notifyDataSetChanged, so all visible cells rebind and the highlight moves to
 * the new cell.
 */
package com.talrevan.RhythmicBox.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talrevan.RhythmicBox.R;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private int[] mImageIds;
    private LayoutInflater mInflater;
    /**
     * -1 means nothing is highlighted, since no position equals it.
     */
    private int mSelectedPosition = -1;

    public ImageAdapter(Context context, int[] imageIds) {
        this.mContext = context;
        this.mImageIds = imageIds;
        this.mInflater = LayoutInflater.from(context);
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed resource id, not a view or drawable.
        return mImageIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Child lookups run only for a new inflation; recycled views reuse the holder stored in
        // their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.picture_grid_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imageView = convertView.findViewById(R.id.imageView);
            viewHolder.itemBorder = convertView.findViewById(R.id.item_border);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Display the image
        viewHolder.imageView.setImageResource(mImageIds[position]);

        // Show the border on the selected item
        if (position == mSelectedPosition) {
            // Visibility is set in both branches because a reused cell may still show the border
            // from another position.
            viewHolder.itemBorder.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemBorder.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView imageView;
        View itemBorder;
    }
}
