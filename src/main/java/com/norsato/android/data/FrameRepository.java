package com.norsato.android.data;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.framelibrary.FrameData;

import java.util.Arrays;
import java.util.List;

/** The frames the editor offers, in list order. */
public class FrameRepository {

    /** Entry 0 is "no frame": only its thumbnail and its zero offsets are read. */
    public static final List<FrameData> frames = Arrays.asList(
            new FrameData(R.drawable.frame_none_thumb, 0, 0, 0, 0),
            new FrameData(R.drawable.frame_01_thumb, R.drawable.frame_01, R.drawable.frame_01_mask, 20, 20),
            new FrameData(R.drawable.frame_02_thumb, R.drawable.frame_02, R.drawable.frame_02_mask, 20, 20),
            new FrameData(R.drawable.frame_03_thumb, R.drawable.frame_03, R.drawable.frame_03_mask, 20, 20));
}
