package com.mirotra.undo.util.transform;

import android.view.View;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Shows the view of the given id beside the target while the load runs and hides it when the
 * load ends.
 */
public class LoadingTransformer {
    public static <T> ObservableTransformer<T, T> create(View target, int loadingViewId, boolean hideTargetWhileLoading) {
        View loadingView = ((View) target.getParent()).findViewById(loadingViewId);
        return upstream -> upstream
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading(target, loadingView, true, hideTargetWhileLoading))
                .doFinally(() -> showLoading(target, loadingView, false, hideTargetWhileLoading));
    }

    private static void showLoading(View target, View loadingView, boolean loading, boolean hideTarget) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (hideTarget) target.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }
}
