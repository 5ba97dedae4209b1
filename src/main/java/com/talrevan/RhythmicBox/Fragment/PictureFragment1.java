/*
 * Shows either a selectable grid of picture resources or, for the custom style, a select button
 * with a preview of a caller-supplied bitmap. onCreate reads the style and parses the JSON id list
 * from newInstance into resIds; onViewCreated uses the style to choose the mode. In grid mode an
 * ImageAdapter is attached and taps update selectPictureIndex, which the host reads via
 * getSelectPictureIndex. In the "style5" mode the grid is hidden and refreshCustomUi shows the
 * empty-state text until updateCustomPreview supplies a bitmap, then shows that bitmap instead.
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
import com.talrevan.RhythmicBox.Adapter.ImageAdapter;
import com.talrevan.RhythmicBox.PictureActivity;
import com.talrevan.RhythmicBox.R;

import java.util.Arrays;

public class PictureFragment1 extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private int[] resIds;
    /**
     * Defaults to 0, so the first picture counts as selected before any tap, while no border is
     * drawn until a tap.
     */
    private int selectPictureIndex = 0;
    private GridView pictureGridView;
    private TextView customEmptyState;
    private ImageView customPreviewImage;
    /**
     * Held on the fragment, not the view, so a bitmap delivered before the view exists survives
     * until onViewCreated shows it.
     */
    private Bitmap customPreviewBitmap;

    public PictureFragment1() {
    }

    public int getSelectPictureIndex() {
        return selectPictureIndex;
    }

    /**
     * param1 picks the style. param2 must be a JSON integer array, e.g. "[4,8]" yields resIds =
     * {4, 8}.
     */
    public static PictureFragment1 newInstance(String param1, String param2) {
        PictureFragment1 fragment = new PictureFragment1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the bitmap and refreshes only when a view exists; otherwise onViewCreated picks it
     * up. A null bitmap brings back the empty state.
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

        pictureGridView = view.findViewById(R.id.PictureGridView1);
        TextView selectImageButton = view.findViewById(R.id.customSelectImageButton);
        customEmptyState = view.findViewById(R.id.customPictureEmptyState);
        customPreviewImage = view.findViewById(R.id.customPicturePreview);
        // Only the exact string "style5" selects custom mode; null or any other style uses the
        // grid.
        boolean isCustomEffect = "style5".equals(mParam1);

        if (!isCustomEffect) {
            // The click listener below captures this adapter so taps can move its highlight.
            ImageAdapter imageAdapter = new ImageAdapter(getContext(), resIds);
            Log.d("TAG", "showGIF: " + Arrays.toString(resIds));
            pictureGridView.setAdapter(imageAdapter);

            // 设置网格视图中项目的点击监听器
            pictureGridView.setOnItemClickListener((parent, view1, position, id) -> {
                // The same position is stored for getSelectPictureIndex and passed to the adapter,
                // keeping the reported index and the highlighted cell in step.
                selectPictureIndex = position;
                Log.d("TAG", "onViewCreated: "+position);
                // 调用适配器的方法来高亮显示点击的项目
                imageAdapter.setSelectedPosition(position);
            });
        }

        selectImageButton.setVisibility(isCustomEffect ? View.VISIBLE : View.GONE);

        if (isCustomEffect) {
            selectImageButton.setOnClickListener(v -> {
                // The tap reaches the host only when it is a PictureActivity; under any other host
                // nothing happens.
                if (getActivity() instanceof PictureActivity) {
                    ((PictureActivity) getActivity()).selectYourImage(v);
                }
            });
            refreshCustomUi();
        } else {
            // In grid mode both custom views are hidden; the null checks cover a layout without
            // them.
            if (customEmptyState != null) {
                customEmptyState.setVisibility(View.GONE);
            }
            if (customPreviewImage != null) {
                customPreviewImage.setVisibility(View.GONE);
            }
        }
    }

    private void refreshCustomUi() {
        // Leaves the UI unchanged for any non-custom style or when the custom views were not
        // found.
        if (!"style5".equals(mParam1) || customEmptyState == null || customPreviewImage == null) {
            return;
        }

        if (pictureGridView == null) {
            return;
        }
        // The grid stays hidden in custom mode regardless of which branch below runs.
        pictureGridView.setVisibility(View.GONE);

        if (customPreviewBitmap == null) {
            customEmptyState.setVisibility(View.VISIBLE);
            customPreviewImage.setVisibility(View.GONE);
            // Removing the old image makes sure a previously shown bitmap disappears once null is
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
            // param2 is expected to be a JSON array of integers, copied in order into resIds.
            JSONArray array = JSON.parseArray(mParam2);
            // An empty list "[]" yields a zero-length resIds, so the grid shows no items.
            resIds = new int[array.size()];
            for (int i = 0; i < array.size(); i++) {
                resIds[i] = array.getInteger(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation only; views are wired in onViewCreated, after onCreate has parsed the
        // arguments.
        return inflater.inflate(R.layout.picture_fragment_1, container, false);
    }

}
