/*
 * Shows a modal dialog that cannot be cancelled. It switches between a loading state, with a
 * progress bar and a wait message, and a retry state, with an info icon, a connection message and
 * retry and exit buttons. Views are bound in onCreate, so showLoading and showRetry only work
 * after the dialog has been created, for example after show(). A retry click goes to the
 * RetryListener, and exit dismisses the dialog.
 */
package com.project.xenotictracker.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

public class LoadingDialog extends Dialog {
    /**
     * These view fields stay null until onCreate binds them from the layout.
     */
    private TextView retryText, exitText;
    private RetryListener listener;
    private ImageView infoImage;
    private ProgressBar progressBar;
    private TextView describeText;

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Sets the same five views as showLoading, but the other way round: the spinner is hidden and
     * the icon and both buttons become visible.
     */
    public void showRetry(){
        infoImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        describeText.setText(StringRes.check_internet_try_again);
        retryText.setVisibility(View.VISIBLE);
        exitText.setVisibility(View.VISIBLE);
    }
    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    @Override
    public void create() {
        super.create();
    }

    public void showLoading(){
        infoImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        describeText.setText(StringRes.receivin_information_please_wait);
        retryText.setVisibility(View.GONE);
        exitText.setVisibility(View.GONE);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.loder_dialog);
        retryText = this.findViewById(IdRes.tv_again);
        exitText = this.findViewById(IdRes.tv_exit);
        describeText = this.findViewById(IdRes.tv_describe);
        progressBar = this.findViewById(IdRes.progressBar2);
        infoImage = this.findViewById(IdRes.img_info);
        // Neither a touch outside nor the back key closes the dialog, so only the exit button or a
        // call to dismiss() removes it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        exitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set before or after creation.
                // If none is set, retry does nothing and the dialog stays as it is.
                if (listener != null)
                    listener.onRetry();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void show() {
        super.show();
    }
    public interface RetryListener {
        void onRetry();
    }
}
