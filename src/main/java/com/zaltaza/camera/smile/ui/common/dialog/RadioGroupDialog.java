package com.zaltaza.camera.smile.ui.common.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zaltaza.camera.smile.R;

import java.util.List;

/**
 * Shows at once a dialog with one radio button per item, the item whose id is the selected id
 * checked. Choosing an item closes the dialog and passes the item to the callback.
 */
public class RadioGroupDialog {

    public static class RadioItem {
        public final int id;
        public final String title;

        public RadioItem(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public interface RadioGroupCallback {
        void onCheckedChangeListener(RadioItem item);
    }

    public RadioGroupDialog(Activity activity, final List<RadioItem> items, String title, int selectedId,
                            final RadioGroupCallback callback) {
        String[] titles = new String[items.size()];
        int checkedIndex = -1;
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title;
            if (items.get(i).id == selectedId) {
                checkedIndex = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder.setSingleChoiceItems(titles, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onCheckedChangeListener(items.get(which));
            }
        });
        builder.show();
    }
}
