package com.solnero.caption.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solnero.caption.R;
import com.star.videostar.editor.MainViewModel;

/**
 * The binding of layout activity_main, as data binding generates it: variable 1 is the view
 * model, whose test command the create button runs.
 */
public class ActivityMainBinding extends ViewDataBinding {
    /** The id of the view-model variable (BR.viewModel). */
    public static final int VIEW_MODEL = 1;

    public final Button btnCreate;
    public final Button btnMyVideo;
    public final Button btnFilter;
    public final Button btnCrop;
    public final Button btnSound;
    public final Button btnSpeed;
    public final FrameLayout nativeAdContainer;
    private MainViewModel mViewModel;

    private ActivityMainBinding(View root) {
        super(root);
        btnCreate = root.findViewById(R.id.btn_create);
        btnMyVideo = root.findViewById(R.id.btn_my_video);
        btnFilter = root.findViewById(R.id.btn_filter);
        btnCrop = root.findViewById(R.id.btn_crop);
        btnSound = root.findViewById(R.id.btn_sound);
        btnSpeed = root.findViewById(R.id.btn_speed);
        nativeAdContainer = root.findViewById(R.id.native_ad_container);
    }

    public static ActivityMainBinding bind(View root) {
        return new ActivityMainBinding(root);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_main, root, attachToRoot);
    }

    public MainViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(MainViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != VIEW_MODEL) {
            return false;
        }
        setViewModel((MainViewModel) value);
        return true;
    }

    @Override
    public void executePendingBindings() {
        final MainViewModel viewModel = mViewModel;
        btnCreate.setOnClickListener(viewModel == null ? null : v -> viewModel.getTest().execute());
    }
}
