/*
 * Shows a rounded gradient card with two checkboxes that save wallpaper options through PrefsUtil:
 * looping, which defaults to on, and blur, which defaults to off. onCreateView loads the saved
 * values into the boxes before it attaches listeners, so restoring the state writes nothing back.
 * Blur is saved only when the launcher check in DeviceUtil passes; otherwise a blur click unchecks
 * the box, stores false and opens RecommendDialog. onDestroy dismisses that dialog and, if looping
 * is on, records the first time looping took effect.
 */
package com.bramevik.livewallpaper.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bramevik.livewallpaper.setter.ThemeColors;
import com.bramevik.livewallpaper.no1.R;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.util.DeviceUtil;

/**
 * Displays wallpaper settings configuration.
 */
public class WallpaperSettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * loopEnabled and blurEnabled mirror the saved values only at load time; later toggles update
     * preferences, not these fields.
     */
    private boolean loopEnabled;
    private CheckBox loopCheckBox;
    private CheckBox blurCheckBox;
    private boolean blurEnabled;
    /**
     * The last dialog shown; it is dismissed when replaced and again in onDestroy.
     */
    private RecommendDialog recommendDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wallpaper_settings_fragment, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_wallpaper);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Two-thirds of the screen width; the settings layout below reuses the same params.
        layout.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6666667f);
        imageView.setLayoutParams(layout);

        LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.settings_layout);
        bottomLayout.setLayoutParams(layout);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                ThemeColors.gradientColors[0], ThemeColors.gradientColors[1]
        });
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        int radius = getResources().getDimensionPixelSize(R.dimen.round_corner_radius);
        gradientDrawable.setCornerRadii(new float[] {
                radius, radius, radius, radius, radius, radius, radius, radius
        });
        imageView.setImageDrawable(gradientDrawable);

        blurCheckBox = (CheckBox) view.findViewById(R.id.checkbox_blur);
        loopCheckBox = (CheckBox) view.findViewById(R.id.checkbox_loop);
        // Runs before the listeners are attached, so setChecked here triggers no preference
        // writes.
        loadSettings();

        blurCheckBox.setOnClickListener(this);
        loopCheckBox.setOnClickListener(this);

        blurCheckBox.setOnCheckedChangeListener(this);
        loopCheckBox.setOnCheckedChangeListener(this);

        return view;
    }

    private void loadSettings() {
        Activity activity = getActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            // Loop defaults to true and blur to false when no value is saved.
            loopEnabled = PrefsUtil.getFreshBoolean(context, "sp_switcher_use_loop_wallpaper",
                    true);
            loopCheckBox.setChecked(loopEnabled);
            blurEnabled = PrefsUtil.getFreshBoolean(context, "sp_switcher_use_blur_wallpaper",
                    false);
            blurCheckBox.setChecked(blurEnabled);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkbox_loop:
                Activity activity = getActivity();
                if (activity != null) {
                    PrefsUtil.setBoolean(activity.getApplicationContext(),
                            "sp_switcher_use_loop_wallpaper", isChecked);
                }
                break;
            case R.id.checkbox_blur:
                if (getActivity() != null) {
                    Context context = getActivity().getApplicationContext();
                    // Without the launcher the change is not stored; onClick then resets the box.
                    if (DeviceUtil.isApusLauncherInstalled(context)) {
                        PrefsUtil.setBoolean(context, "sp_switcher_use_blur_wallpaper",
                                isChecked);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceUtil.dismissDialogSafely(recommendDialog);
        // Reads the checkbox itself, so the state at the moment of destruction decides.
        if (loopCheckBox.isChecked()) {
            if (getActivity() != null) {
                Context context = getActivity().getApplicationContext();
                long lastTime = PrefsUtil.getFreshLong(context,
                        "sp_last_loop_change_wallpaper_time", 0L);
                // 0 means no time has been recorded yet; an existing timestamp is kept, so later
                // exits do not move it.
                if (lastTime == 0) {
                    PrefsUtil.setLong(context, "sp_last_loop_change_wallpaper_time",
                            System.currentTimeMillis());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // CompoundButton toggles before it calls the click listener, so onCheckedChanged has
            // already run by this point.
            case R.id.checkbox_blur: {
                if (getActivity() != null) {
                    Context context = getActivity().getApplicationContext();
                    if (!DeviceUtil.isApusLauncherInstalled(context)) {
                        // This fires onCheckedChanged with false, which again writes nothing
                        // without the launcher, so false is stored explicitly on the next line.
                        blurCheckBox.setChecked(false);
                        PrefsUtil.setBoolean(context, "sp_switcher_use_blur_wallpaper",
                                false);
                        showRecommendDialog();
                    }
                }
            }
                break;
            default:
                break;
        }
    }

    public void showRecommendDialog() {
        // A dialog still showing is dismissed first, so only one is on screen at a time.
        if (recommendDialog != null && recommendDialog.isShowing()) {
            DeviceUtil.dismissDialogSafely(recommendDialog);
        }

        if (getActivity() != null) {
            // Built with the activity, not the application context, because a dialog needs an
            // activity window.
            recommendDialog = new RecommendDialog(getActivity());
            DeviceUtil.showDialogSafely(recommendDialog);
        }
    }
}
