/*
 * Feeds a grid with animated GIF resources: each cell inflates the video grid item layout, decodes
 * the resource id at its position into a GifDrawable, and shows a border only on the cell whose
 * position matches the stored selection. Callers move the highlight through setSelectedPosition,
 * which makes every visible cell rebind so the old border hides and the new one appears.
 */
package com.talrevan.RhythmicBox.Adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talrevan.RhythmicBox.R;

import pl.droidsonroids.gif.GifDrawable;

public class GifAdapter extends BaseAdapter {
    private Context mContext;
    private int[] mGifIds;
    private LayoutInflater mInflater;
    /**
     * -1 matches no position, so no border shows until a selection is set.
     */
    private int mSelectedPosition = -1;
    private MediaPlayer mediaPlayer;

    public GifAdapter(Context context, int[] gifIds) {
        this.mContext = context;
        this.mGifIds = gifIds;
        this.mInflater = LayoutInflater.from(context);
    }

    // 设置选中位置
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGifIds.length;
    }

    @Override
    public Object getItem(int position) {
        return mGifIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view already carries its holder in its tag, so only a fresh inflation looks
        // up the child views.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.video_grid_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.gifView = convertView.findViewById(R.id.gifView);
            viewHolder.itemBorder = convertView.findViewById(R.id.item_border);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Display the GIF
        ImageView imageView = convertView.findViewById(R.id.gifView);
        try {
            // A new drawable is decoded on every bind, including the rebinds that follow a
            // selection change.
            GifDrawable gifDrawable = new GifDrawable(convertView.getResources(), mGifIds[position]);
            imageView.setImageDrawable(gifDrawable);
        } catch (Exception e) {
        }
        // Both branches are needed because a recycled view keeps the border visibility from the
        // position it showed before.
        if (position == mSelectedPosition) {
            viewHolder.itemBorder.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemBorder.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView gifView;
        View itemBorder;
    }
}
