package com.project.xenotictracker.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.project.xenotictracker.R;
import com.project.xenotictracker.widget.SmoothCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared dialogs and widgets of group B: the loading dialog's cancel reaches both listener
 * names, confirm answers reach both callback names, and the control screen's layout inflates.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void loadingDialogCancelReachesOnActionAndOnCancel() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        DialogFragment loading = DialogUtils.showLoadingDialog(activity.getSupportFragmentManager(), "wait");
        DialogUtils.currentDialog.setDialogActionListener(new CancelableDialog.DialogActionListener() {
            @Override
            public void onDismiss() {
                heard.add("dismiss");
            }

            @Override
            public void onAction(boolean isPositive) {
                heard.add("action " + isPositive);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loading == DialogUtils.cancelableDialog);
        loading.getDialog().findViewById(R.id.btn_loading_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[action true, dismiss]", heard.toString());

        List<String> login = new ArrayList<>();
        DialogUtils.showLoading(activity.getSupportFragmentManager(), R.string.pls_wait);
        DialogUtils.cancelableDialog.setDialogActionListener(new CancelableDialog.DialogActionListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onCancel(boolean hasCancelled) {
                login.add("cancel " + hasCancelled);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        DialogUtils.cancelableDialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel true]", login.toString());
    }

    @Test
    public void confirmAnswersReachEitherName() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        DialogUtils.showConfirmDialog(activity.getSupportFragmentManager(), R.string.cancel, R.string.ok,
                "yes", "no", false, false, new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        heard.add("confirm");
                    }

                    @Override
                    public void onClose() {
                        heard.add("close");
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[confirm, close]", heard.toString());
    }

    @Test
    public void controlLayoutInflatesAndCheckBoxToggles() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_control, null);
        SmoothCheckBox box = view.findViewById(R.id.radio1);
        List<Boolean> heard = new ArrayList<>();
        box.setOnCheckedChangeListener((checkBox, isChecked) -> heard.add(isChecked));
        box.performClick();
        box.setChecked(true);
        assertEquals("[true]", heard.toString());
        assertTrue(view.findViewById(R.id.send) instanceof com.rey.material.widget.Button);
    }
}
