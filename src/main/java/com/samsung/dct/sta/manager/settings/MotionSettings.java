/*
 * Switches a fixed set of gesture, motion and air-view system settings on or off together and
 * announces the changes by broadcast. enableMotion is the only public entry point. It picks one of
 * two private writers by platform API level, and both read flags from Config on every call to
 * decide which groups of keys to touch. Each key is written as an int through Settings.System with
 * the context's ContentResolver: 1 to enable and 0 to disable, unless a key is forced to a fixed
 * value. Each broadcast goes out after its related keys are written, so a receiver that reads the
 * settings on receipt sees the new values.
 */
package com.samsung.dct.sta.manager.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.samsung.dct.sta.config.Config;

public class MotionSettings {
    /**
     * These strings are the Settings.System key names written below, so changing one changes which
     * system setting gets written.
     */
    private static final String AIR_MOTION_GLANCE_VIEW = "air_motion_glance_view";
    public static final String AIR_MOTION_ENGINE = "air_motion_engine";
    public static final String AIR_MOTION_TURN = "air_motion_turn";
    
	/**
	 * The glance-view sub-keys are written only in the all-gesture block of
	 * enableGestureAndMotionForJ, never by the legacy path.
	 */
	public static final String GLANCE_VIEW_BATTERY_CHARGING_INFO = "glance_view_battery_charging_info";
	public static final String GLANCE_VIEW_NOTIFICATION = "glance_view_notification";
	public static final String GLANCE_VIEW_MISSED_CALL = "glance_view_missed_call";
    public static final String GLANCE_VIEW_NEW_MESSAGE = "glance_view_new_message";
	public static final String GLANCE_VIEW_NOW_PLAYING_MUSIC = "glance_view_now_playing_music";
    
	/* Motions */
	public static final String SURFACE_MOTION_ENGINE = "surface_motion_engine";
	/**
	 * MOTION_ENGINE is written by both paths, while MASTER_MOTION is written only by
	 * enableGestureAndMotionForJ.
	 */
	private static final String MOTION_ENGINE = "motion_engine";
	private static final String MASTER_MOTION = "master_motion";
	private static final String MOTION_ZOOMING = "motion_zooming";
	private static final String MOTION_TILT_TO_SCROLL_LIST = "motion_tilt_to_scroll_list";
	private static final String MOTION_PANNING = "motion_panning";
	private static final String MOTION_PAN_TO_BROWSE_IMAGE = "motion_pan_to_browse_image";
	private static final String MOTION_SHAKE = "motion_shake";
	private static final String MOTION_DOUBLE_TAP = "motion_double_tap";
	private static final String MOTION_PICK_UP = "motion_pick_up";
	private static final String MOTION_PICK_UP_TO_CALL_OUT = "motion_pick_up_to_call_out";
	private static final String MOTION_OVERTURN = "motion_overturn";
	private static final String SURFACE_PALM_SWIPE = "surface_palm_swipe";
	private static final String SURFACE_PALM_TOUCH = "surface_palm_touch";
	private static final String SURFACE_TAP_AND_TWIST = "surface_tap_and_twist";
	private static final String AIR_MOTION_SCROLL = "air_motion_scroll";
	private static final String AIR_MOTION_WEB_NAVIGATE = "air_motion_web_navigate";
	private static final String AIR_MOTION_NOTE_SWAP = "air_motion_note_swap";
	private static final String AIR_MOTION_ITEM_MOVE = "air_motion_item_move";
	private static final String AIR_MOTION_CLIP = "air_motion_clip";
	private static final String AIR_MOTION_CALL_ACCEPT = "air_motion_call_accept";
    
    /* Air Views */
	private static final String FINGER_AIR_VIEW = "finger_air_view";
	/**
	 * The finger air view keys are never written by the legacy path; enableGestureAndMotionForJ
	 * writes them at its end on every call.
	 */
	private static final String FINGER_AIR_VIEW_INFORMATION_PREVIEW = "finger_air_view_information_preview";
	private static final String FINGER_AIR_VIEW_PROGRESS_BAR_PREVIEW = "finger_air_view_pregress_bar_preview";
	private static final String FINGER_AIR_VIEW_SPEED_DIAL_TIP = "finger_air_view_speed_dial_tip";
	private static final String FINGER_AIR_VIEW_MAGNIFIER = "finger_air_view_magnifier";
	private static final String FINGER_AIR_VIEW_SOUND_AND_HAPTIC_FEEDBACK = "finger_air_view_sound_and_haptic_feedback";
	private static final String FINGER_AIR_VIEW_SHOW_UP_INDICATOR = "finger_air_view_show_up_indicator";
	private static final String FINGER_AIR_VIEW_POINTER = "finger_air_view_pointer";
    /**
     * Only the Context is kept and no setting values are cached, so each call writes every
     * selected key again.
     */
    private Context context;

    /**
     * The context is stored as given and used on every call for the ContentResolver, Config and
     * sendBroadcast, so it must stay usable for as long as this object is.
     */
    public MotionSettings(Context context) {
        this.context = context;
    }

    /**
     * API level 17 and above takes the newer writer, and 16 and below takes the legacy one; for
     * example, SDK_INT 16 goes to enableGestureAndMotionLegacy and 17 goes to
     * enableGestureAndMotionForJ.
     */
    public void enableMotion(boolean enable) {
        if (Build.VERSION.SDK_INT > 16) {
            enableGestureAndMotionForJ(enable);
        } else {
            enableGestureAndMotionLegacy(enable);
        }
    }

    /**
     * Does nothing at all unless USE_TURN_ON_MOTION_ACTIVATION is set: no key is written and no
     * broadcast is sent. Otherwise every listed key, including MOTION_ENGINE last, takes the same
     * 1 or 0, and the motions broadcast follows.
     */
    @SuppressWarnings("deprecation")
    private void enableGestureAndMotionLegacy(boolean enable) {
        if (Config.instance(context).USE_TURN_ON_MOTION_ACTIVATION) {
            ContentResolver cr = context.getContentResolver();

            Settings.System.putInt(cr, MOTION_ZOOMING, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_TILT_TO_SCROLL_LIST, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_PANNING, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_PAN_TO_BROWSE_IMAGE, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_SHAKE, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_DOUBLE_TAP, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_PICK_UP, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_PICK_UP_TO_CALL_OUT, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_OVERTURN, enable ? 1 : 0);
            Settings.System.putInt(cr, SURFACE_PALM_SWIPE, enable ? 1 : 0);
            Settings.System.putInt(cr, SURFACE_PALM_TOUCH, enable ? 1 : 0);
            Settings.System.putInt(cr, SURFACE_TAP_AND_TWIST, enable ? 1 : 0);
            Settings.System.putInt(cr, AIR_MOTION_GLANCE_VIEW, enable ? 1 : 0);
            Settings.System.putInt(cr, AIR_MOTION_WEB_NAVIGATE, enable ? 1 : 0);
            Settings.System.putInt(cr, AIR_MOTION_NOTE_SWAP, enable ? 1 : 0);
            Settings.System.putInt(cr, AIR_MOTION_SCROLL, enable ? 1 : 0);
            Settings.System.putInt(cr, AIR_MOTION_ITEM_MOVE, enable ? 1 : 0);
            Settings.System.putInt(cr, AIR_MOTION_CLIP, enable ? 1 : 0);
            Settings.System.putInt(cr, AIR_MOTION_CALL_ACCEPT, enable ? 1 : 0);
            Settings.System.putInt(cr, MOTION_ENGINE, enable ? 1 : 0);
            broadcastMotionChanged(enable);
        }
    }

    /**
     * Works in three stages: an all-gesture block, a motion-activation block, each guarded by its
     * own Config flag, then the finger air view keys, which are written whatever the flags are.
     * value is computed once and reused by all of them.
     */
    private void enableGestureAndMotionForJ(boolean enable) {
        ContentResolver cr = context.getContentResolver();
        int value = enable ? 1 : 0;

        if (Config.instance(context).USE_TURN_ON_ALL_GESTURE)
        {
            Settings.System.putInt(cr, AIR_MOTION_ENGINE, value);
            Settings.System.putInt(cr, AIR_MOTION_GLANCE_VIEW, value);
            // Unlike the later gesture intents, this one carries the int value under
            // "GlanceViewState" rather than a boolean "isEnable". It is built here but sent only
            // after the five glance-view sub-keys are written.
            Intent airview_changed = new Intent("com.android.settings.GlanceViewChanged");
            airview_changed.putExtra("GlanceViewState", value);

            Settings.System.putInt(cr, GLANCE_VIEW_BATTERY_CHARGING_INFO, value);
            Settings.System.putInt(cr, GLANCE_VIEW_NOTIFICATION, value);
            Settings.System.putInt(cr, GLANCE_VIEW_MISSED_CALL, value);
            Settings.System.putInt(cr, GLANCE_VIEW_NEW_MESSAGE, value);
            Settings.System.putInt(cr, GLANCE_VIEW_NOW_PLAYING_MUSIC, value);
            context.sendBroadcast(airview_changed);


            // From here on, each air gesture key is followed by its own change broadcast, so a
            // receiver of one action sees its key already updated, while keys later in this block
            // are not yet written.
            Settings.System.putInt(cr, AIR_MOTION_ITEM_MOVE, value);
            Intent motion = new Intent("com.sec.gesture.AIR_MOTION_SETTINGS_CHANGED");
            motion.putExtra("isEnable", enable);
            context.sendBroadcast(motion);
            Settings.System.putInt(cr, AIR_MOTION_SCROLL, value);
            Intent scroll = new Intent("com.sec.gesture.AIR_SCROLL_SETTINGS_CHANGED");
            scroll.putExtra("isEnable", enable);
            context.sendBroadcast(scroll);
            Settings.System.putInt(cr, AIR_MOTION_TURN, value);
            Intent browse = new Intent("com.sec.gesture.AIR_BROWSE_SETTINGS_CHANGED");
            browse.putExtra("isEnable", enable);
            context.sendBroadcast(browse);
            Settings.System.putInt(cr, AIR_MOTION_ITEM_MOVE, value);
            Intent moveAir = new Intent("com.sec.gesture.AIR_MOVE_SETTINGS_CHANGED");
            moveAir.putExtra("isEnable", enable);
            context.sendBroadcast(moveAir);
            Settings.System.putInt(cr, AIR_MOTION_CLIP, value);
            Intent pin = new Intent("com.sec.gesture.AIR_PIN_SETTINGS_CHANGED");
            pin.putExtra("isEnable", enable);
            context.sendBroadcast(pin);
            Settings.System.putInt(cr, AIR_MOTION_CALL_ACCEPT, value);
            Intent call_accept = new Intent("com.sec.gesture.AIR_CALL_ACCEPT_SETTINGS_CHANGED");
            call_accept.putExtra("isEnable", enable);
            context.sendBroadcast(call_accept);
        }
        // Unlike the legacy path, master motion is written here. As there, the broadcast goes out
        // after the motion keys are set.
        if (Config.instance(context).USE_TURN_ON_MOTION_ACTIVATION) {
            // With enable false, this writes MASTER_MOTION 0 and each individual motion 0 while
            // MOTION_ENGINE stays 1. With true, every key in this block becomes 1.
            Settings.System.putInt(cr, MASTER_MOTION, value);
            // The motion engine is always switched on before the individual motions are set
            Settings.System.putInt(cr, MOTION_ENGINE, 1);
            Settings.System.putInt(cr, MOTION_ZOOMING, value);
            Settings.System.putInt(cr, MOTION_TILT_TO_SCROLL_LIST, value);
            Settings.System.putInt(cr, MOTION_PANNING, value);
            Settings.System.putInt(cr, MOTION_PAN_TO_BROWSE_IMAGE, value);
            Settings.System.putInt(cr, MOTION_SHAKE, value);
            Settings.System.putInt(cr, MOTION_DOUBLE_TAP, value);
            Settings.System.putInt(cr, MOTION_PICK_UP, value);
            Settings.System.putInt(cr, MOTION_PICK_UP_TO_CALL_OUT, value);
            Settings.System.putInt(cr, MOTION_OVERTURN, value);
            // Unlike MOTION_ENGINE, the surface motion engine follows enable, so disabling turns
            // it off along with the three palm and twist gestures.
            Settings.System.putInt(cr, SURFACE_MOTION_ENGINE, enable ? 1 : 0);
            Settings.System.putInt(cr, SURFACE_PALM_SWIPE, enable ? 1 : 0);
            Settings.System.putInt(cr, SURFACE_PALM_TOUCH, enable ? 1 : 0);
            Settings.System.putInt(cr, SURFACE_TAP_AND_TWIST, enable ? 1 : 0);
            // Sound and haptic feedback is written 0 whether enable is true or false.
            Settings.System.putInt(cr, FINGER_AIR_VIEW_SOUND_AND_HAPTIC_FEEDBACK, 0);
            broadcastMotionChanged(enable);
        }
        // These keys are written on every call through this path, even when both Config flags are
        // false, so on API 17 and above enableMotion always changes them.
        Settings.System.putInt(cr, FINGER_AIR_VIEW, enable ? 1 : 0);
        Settings.System.putInt(cr, FINGER_AIR_VIEW_INFORMATION_PREVIEW, enable ? 1 : 0);
        Settings.System.putInt(cr, FINGER_AIR_VIEW_PROGRESS_BAR_PREVIEW, enable ? 1 : 0);
        Settings.System.putInt(cr, FINGER_AIR_VIEW_SPEED_DIAL_TIP, enable ? 1 : 0);
        Settings.System.putInt(cr, FINGER_AIR_VIEW_MAGNIFIER, enable ? 1 : 0);
        Settings.System.putInt(cr, FINGER_AIR_VIEW_SOUND_AND_HAPTIC_FEEDBACK, 0);
    }

    /**
     * Called only from the motion-activation branch of each path, after its keys are set. The
     * boolean enable is sent as the "isEnable" extra.
     */
    private void broadcastMotionChanged(boolean enable) {
        Intent motion_changed = new Intent("com.sec.motions.MOTIONS_SETTINGS_CHANGED");
        motion_changed.putExtra("isEnable", enable);
        context.sendBroadcast(motion_changed);
    }
}
