/*
 * Shows a single-choice dialog of layout names; picking one saves it as the module's layout
 * through the app repository, tells the listener, then dismisses. The caller sets moduleId,
 * module, listener and optionally dismissListener on the instance before showing it.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** Lists the item layouts a list can take; the one picked is stored for the module and handed to the listener. */
public class LayoutPickerFragment extends DialogFragment {
    /**
     * Order matters: an index here is the dialog's choice index, both for the preselected row and
     * for the picked name.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerFragment newInstance() {
        return new LayoutPickerFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 preselects nothing, which happens when module is null or its layout is not one of
        // LAYOUTS.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity()).setSingleChoiceItems(LAYOUTS, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ApplicationContext) requireActivity().getApplicationContext()).repository.updateModuleLayout(moduleId, LAYOUTS[which]);
                // listener is called without a null check, so it must be set before a choice is
                // made.
                listener.onLayoutSelected(LAYOUTS[which]);
                dismiss();
            }
        }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener runs after the fragment's own dismissal handling.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
