/*
 * Follows one change of settings from MainActivity to storage and back. A settings click starts
 * SettingActivity, where each of five rows opens a list dialog whose checked item is the default;
 * clicking an item closes the dialog and shows the item's text. The chosen values are then read
 * from PrefUtils, from the restarted MainActivity and from a newly built one.
 */
package com.zaltaza.camera.smile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltaza.camera.smile.ui.SettingActivity;
import com.zaltaza.camera.smile.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenSettingsAreSavedShownAndUsedByCamera() {
        ActivityController<MainActivity> main = CameraControlsTest.startMain();
        main.get().findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Stopped as when the new screen covers it, so that restart, start and resume can be
        // driven further down.
        main.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

        int[] rows = {R.id.row_auto_photo_delay, R.id.row_shake_sensitivity, R.id.row_eyes_open,
                R.id.row_smile, R.id.row_photo_quality};
        int[] values = {R.id.value_auto_photo_delay, R.id.value_shake_sensitivity, R.id.value_eyes_open,
                R.id.value_smile, R.id.value_photo_quality};
        // checked holds the positions expected to be selected on first open, and choice holds the
        // positions clicked; both are indexed like rows.
        int[] checked = {1, 1, 1, 2, 0};
        int[] choice = {3, 2, 8, 6, 4};
        for (int i = 0; i < rows.length; i++) {
            TextView value = settings.findViewById(values[i]);
            settings.findViewById(rows[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog.getListView();
            assertEquals(checked[i], list.getCheckedItemPosition());
            shadowOf(dialog).clickOnItem(choice[i]);
            CameraControlsTest.idle();
            assertFalse(dialog.isShowing());
            assertEquals(list.getItemAtPosition(choice[i]).toString(), value.getText().toString());
        }
        assertEquals(settings.getString(R.string.low),
                ((TextView) settings.findViewById(R.id.value_shake_sensitivity)).getText().toString());
        // The choices map to stored values: delay 3 to 5000 ms, shake 2 to 17, eyes 8 to 90, smile
        // 6 to 70, quality 4 to 50.
        assertArrayEquals(new int[]{5000, 17, 90, 70, 50}, new int[]{PrefUtils.getAutoPhotoDelayMillis(settings),
                PrefUtils.getShakePhoneSensitivity(settings), PrefUtils.getOpeningEyesSelectedId(settings),
                PrefUtils.getHappinessSelectedId(settings), PrefUtils.getPhotoCompressionQualitySelectedId(settings)});

        main.restart().start().resume();
        assertEquals(5000, (int) ReflectionHelpers.getField(main.get(), "mAutoPhotoDelayMillis"));
        // After the restart, the stored 17 is seen as 1.7, a tenth of it.
        assertEquals(1.7f, (float) ReflectionHelpers.getField(main.get(), "mShakePhoneSensitivity"), 1e-6);
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a newly built activity, the stored eye and smile values 90 and 70 are seen as 0.9 and
        // 0.7.
        assertEquals(0.9f, (float) ReflectionHelpers.getField(fresh, "mThresholdEyesOpen"), 1e-6);
        assertEquals(0.7f, (float) ReflectionHelpers.getField(fresh, "mThresholdHappiness"), 1e-6);
    }
}
