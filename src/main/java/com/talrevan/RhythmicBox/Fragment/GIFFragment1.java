/*
 * Shows either a selectable grid of GIF resources or, for the custom style, a select button with a
 * preview of a caller-supplied bitmap. onCreate parses the arguments from newInstance into the
 * style string and an int array of resource ids; onViewCreated then picks the mode from that
 * style. In grid mode a GifAdapter is attached and each tap is recorded in selectPictureIndex,
 * which the host reads through getSelectPictureIndex. In the "style4" mode the grid is hidden and
 * refreshCustomUi switches between an empty-state text and the preview image, depending on whether
 * updateCustomPreview has supplied a bitmap.
 */
package com.talrevan.RhythmicBox.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.talrevan.RhythmicBox.Adapter.GifAdapter;
import com.talrevan.RhythmicBox.GIFActivity;
import com.talrevan.RhythmicBox.R;

import java.util.Arrays;

public class GIFFragment1 extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private int[] resIds;
    /**
     * Starts at 0, so the first item counts as chosen before any tap even though the adapter shows
     * no border until one.
     */
    private int selectPictureIndex = 0;
    private GridView gifGridView;
    private TextView customEmptyState;
    private ImageView customPreviewImage;
    /**
     * Kept on the fragment rather than the view, so a bitmap supplied while no view exists is
     * shown once onViewCreated runs.
     */
    private Bitmap customPreviewBitmap;

    public GIFFragment1() {
    }

    public int getSelectPictureIndex() {
        return selectPictureIndex;
    }

    /**
     * param1 picks the style. param2 is a JSON array of resource ids, e.g. "[5,9]" gives resIds =
     * {5, 9}.
     */
    public static GIFFragment1 newInstance(String param1, String param2) {
        GIFFragment1 fragment = new GIFFragment1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The bitmap is stored first; the UI is refreshed only when a view exists, otherwise
     * onViewCreated applies it later. Passing null returns the custom mode to its empty state.
     */
    public void updateCustomPreview(Bitmap bitmap) {
        customPreviewBitmap = bitmap;
        if (getView() != null) {
            refreshCustomUi();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gifGridView = view.findViewById(R.id.GIFGridView1_);
        TextView selectVideoButton = view.findViewById(R.id.customSelectVideoButton);
        customEmptyState = view.findViewById(R.id.customGifEmptyState);
        customPreviewImage = view.findViewById(R.id.customGifPreview);
        // Only the exact string "style4" selects custom mode; a null or any other style falls
        // through to grid mode.
        boolean isCustomEffect = "style4".equals(mParam1);

        if (!isCustomEffect) {
            // The adapter is captured by the click listener below so a tap can move its highlight.
            GifAdapter gifAdapter = new GifAdapter(getContext(), resIds);
            Log.d("TAG", "showGIF: " + Arrays.toString(resIds));
            gifGridView.setAdapter(gifAdapter);

            // 设置网格视图中项目的点击监听器
            gifGridView.setOnItemClickListener((parent, view1, position, id) -> {
                // 更新选中的位置
                selectPictureIndex = position;

                // 调用适配器的方法来高亮显示点击的项目
                gifAdapter.setSelectedPosition(position);
            });
        }

        selectVideoButton.setVisibility(isCustomEffect ? View.VISIBLE : View.GONE);

        if (isCustomEffect) {
            selectVideoButton.setOnClickListener(v -> {
                // The button forwards to the host only when the host is a GIFActivity; under any
                // other host a tap does nothing.
                if (getActivity() instanceof GIFActivity) {
                    ((GIFActivity) getActivity()).selectCustomVideo(v);
                }
            });
            refreshCustomUi();
        } else {
            // Grid mode hides both custom views; the null checks cover a layout that lacks them.
            if (customEmptyState != null) {
                customEmptyState.setVisibility(View.GONE);
            }
            if (customPreviewImage != null) {
                customPreviewImage.setVisibility(View.GONE);
            }
        }
    }

    private void refreshCustomUi() {
        // Returns without change for any non-custom style, or when the custom views were not
        // found.
        if (!"style4".equals(mParam1) || customEmptyState == null || customPreviewImage == null) {
            return;
        }

        if (gifGridView == null) {
            return;
        }
        // In custom mode the grid is hidden whichever of the two branches below runs.
        gifGridView.setVisibility(View.GONE);

        if (customPreviewBitmap == null) {
            customEmptyState.setVisibility(View.VISIBLE);
            customPreviewImage.setVisibility(View.GONE);
            // Clearing the drawable drops the view's hold on any earlier bitmap when null has been
            // supplied.
            customPreviewImage.setImageBitmap(null);
            return;
        }

        customEmptyState.setVisibility(View.GONE);
        customPreviewImage.setVisibility(View.VISIBLE);
        customPreviewImage.setImageBitmap(customPreviewBitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // param2 is expected to parse as an array of integers. Each element is unboxed into
            // resIds in order.
            JSONArray array = JSON.parseArray(mParam2);
            // An empty array "[]" gives a zero-length resIds and so an empty grid.
            resIds = new int[array.size()];
            for (int i = 0; i < array.size(); i++) {
                resIds[i] = array.getInteger(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflation happens here; all wiring waits for onViewCreated, which relies on
        // onCreate having already parsed the arguments.
        return inflater.inflate(R.layout.gif_fragment_1, container, false);
    }

}
