// Stand-in for com.baoyz.actionsheet (not served by any registry here): only the members this app calls.
// The sheet is an AlertDialog: an item per other button, the cancel button as its negative button.
package com.baoyz.actionsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

public class ActionSheet {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * The fragment manager is ignored in this stub. The library's ActionSheet is a fragment that
     * is shown through that manager.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String cancelTitle;
        private String[] otherTitles = new String[0];
        private ActionSheetListener listener;

        Builder(Context context) { this.context = context; }

        public Builder setCancelButtonTitle(String title) { cancelTitle = title; return this; }

        public Builder setOtherButtonTitles(String... titles) { otherTitles = titles; return this; }

        public Builder setListener(ActionSheetListener listener) { this.listener = listener; return this; }

        /** An item calls onOtherButtonClick(index) then onDismiss(false); cancel or back calls onDismiss(true). */
        public ActionSheet show() {
            final ActionSheet sheet = new ActionSheet();
            final boolean[] cancelled = {true};
            new AlertDialog.Builder(context)
                    .setItems(otherTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelled[0] = false;
                            listener.onOtherButtonClick(sheet, which);
                        }
                    })
                    .setNegativeButton(cancelTitle, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onDismiss(sheet, cancelled[0]);
                        }
                    })
                    .show();
            return sheet;
        }
    }
}
