package com.solnero.caption.databinding;

import android.view.View;
import android.widget.Button;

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
    private MainViewModel mViewModel;

    private ActivityMainBinding(View root) {
        super(root);
        btnCreate = root.findViewById(R.id.btn_create);
    }

    public static ActivityMainBinding bind(View root) {
        return new ActivityMainBinding(root);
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
