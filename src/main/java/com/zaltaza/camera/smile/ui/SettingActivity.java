/*
 * Builds a settings screen with five rows: auto-photo delay, shake sensitivity, eyes-open
 * threshold, smile threshold and photo quality. Each row shows its stored value and opens a
 * RadioGroupDialog when tapped. onCreate first builds the choice lists, then setupRow binds each
 * row to its setting key. read and save map a key to the matching PrefUtils getter and setter, so
 * both switches must stay in step with the key constants. A choice is written to preferences and
 * shown in the row at once.
 */
package com.zaltaza.camera.smile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltaza.camera.smile.R;
import com.zaltaza.camera.smile.enumeration.ShakeSensitivity;
import com.zaltaza.camera.smile.ui.common.dialog.RadioGroupDialog;
import com.zaltaza.camera.smile.ui.common.dialog.RadioGroupDialog.RadioItem;
import com.zaltaza.camera.smile.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per setting with its current value; a tap on a row lets the user choose a new value.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Setting keys are used only as switch cases in read and save; PHOTO_QUALITY falls to the
     * default branch of both, so any other key also reads and writes photo quality.
     */
    private static final int AUTO_PHOTO_DELAY = 0;
    private static final int SHAKE_SENSITIVITY = 1;
    private static final int EYES_OPEN = 2;
    private static final int SMILE = 3;
    private static final int PHOTO_QUALITY = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        List<RadioItem> delays = new ArrayList<>();
        // Stored values are milliseconds while labels show whole seconds: 2000 is passed to
        // R.string.seconds_value as 2.
        for (int millis : new int[]{1000, 2000, 3000, 5000}) {
            delays.add(new RadioItem(millis, getString(R.string.seconds_value, millis / 1000)));
        }
        List<RadioItem> sensitivities = new ArrayList<>();
        for (ShakeSensitivity sensitivity : ShakeSensitivity.values()) {
            int value = sensitivity.getSensitivity();
            sensitivities.add(new RadioItem(value, ShakeSensitivity.getTextBySensitivity(this, value)));
        }
        List<RadioItem> thresholds = new ArrayList<>();
        // Nine thresholds run from 10 to 90 in steps of 10; the eyes-open and smile rows share
        // this one list.
        for (int percent = 10; percent <= 90; percent += 10) {
            thresholds.add(new RadioItem(percent, getString(R.string.percent_value, percent)));
        }
        List<RadioItem> qualities = new ArrayList<>();
        // 100 comes first with its own label string, followed by 90, 80, 70 and 50 with the plain
        // percent label.
        qualities.add(new RadioItem(100, getString(R.string.percent_original_value, 100)));
        for (int percent : new int[]{90, 80, 70, 50}) {
            qualities.add(new RadioItem(percent, getString(R.string.percent_value, percent)));
        }

        setupRow(AUTO_PHOTO_DELAY, R.id.row_auto_photo_delay, R.id.value_auto_photo_delay,
                R.string.auto_photo_delay, delays);
        setupRow(SHAKE_SENSITIVITY, R.id.row_shake_sensitivity, R.id.value_shake_sensitivity,
                R.string.shake_sensitivity, sensitivities);
        setupRow(EYES_OPEN, R.id.row_eyes_open, R.id.value_eyes_open, R.string.eyes_open_threshold, thresholds);
        setupRow(SMILE, R.id.row_smile, R.id.value_smile, R.string.smile_threshold, thresholds);
        setupRow(PHOTO_QUALITY, R.id.row_photo_quality, R.id.value_photo_quality, R.string.photo_quality, qualities);
    }

    /**
     * Shows the setting's current value in its row, and opens the choice dialog on a tap on the row.
     */
    private void setupRow(final int setting, int rowId, int valueId, final int nameRes, final List<RadioItem> items) {
        final TextView valueView = findViewById(valueId);
        int current = read(setting);
        // The raw number is the fallback when the stored value matches no item, so a delay of 4000
        // shows "4000"; a matching item replaces it with its title.
        valueView.setText(String.valueOf(current));
        for (RadioItem item : items) {
            if (item.id == current) {
                valueView.setText(item.title);
            }
        }
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read again on each tap, so the dialog checks the value saved by the
                // last choice rather than the one read at setup.
                new RadioGroupDialog(SettingActivity.this, items, getString(nameRes), read(setting),
                        new RadioGroupDialog.RadioGroupCallback() {
                            @Override
                            public void onCheckedChangeListener(RadioItem item) {
                                // The row text is updated from the chosen item's title only after
                                // the value is saved.
                                save(setting, item.id);
                                valueView.setText(item.title);
                            }
                        });
            }
        });
    }

    private int read(int setting) {
        switch (setting) {
            case AUTO_PHOTO_DELAY:
                return PrefUtils.getAutoPhotoDelayMillis(this);
            case SHAKE_SENSITIVITY:
                return PrefUtils.getShakePhoneSensitivity(this);
            case EYES_OPEN:
                return PrefUtils.getOpeningEyesSelectedId(this);
            case SMILE:
                return PrefUtils.getHappinessSelectedId(this);
            default:
                return PrefUtils.getPhotoCompressionQualitySelectedId(this);
        }
    }

    private void save(int setting, int value) {
        switch (setting) {
            case AUTO_PHOTO_DELAY:
                PrefUtils.setAutoPhotoDelayMillis(this, value);
                break;
            case SHAKE_SENSITIVITY:
                PrefUtils.setShakePhoneSensitivity(this, value);
                break;
            case EYES_OPEN:
                PrefUtils.setOpeningEyesSelectedId(this, value);
                break;
            case SMILE:
                PrefUtils.setHappinessSelectedId(this, value);
                break;
            default:
                PrefUtils.setPhotoCompressionQualitySelectedId(this, value);
                break;
        }
    }
}
