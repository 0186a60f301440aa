/*
 * Holds integer animation resource IDs as public static fields so other code can reach them
 * through one class. Most fields are hard-coded literals; the last five copy their values from the
 * generated R.anim class when this class is initialized. No field is final, so each is a mutable
 * static that any caller can reassign, and none can be used as a switch case label.
 */
package app.resources;

import com.project.xenotictracker.R;

/**
 * Declared abstract with no constructor shown, so it cannot be instantiated directly and serves
 * only to group static fields.
 */
public abstract class AnimResources {
    /**
     * Literal fields keep these exact values however the generated R class changes; only the
     * R-backed fields at the end follow it.
     */
    public static int fragment_close_enter = 0x7f020005;

    public static int fragment_close_exit = 0x7f020006;

    public static int fragment_fade_enter = 0x7f020007;

    public static int fragment_fade_exit = 0x7f020008;

    public static int fragment_open_enter = 0x7f020009;

    public static int fragment_open_exit = 0x7f02000a;

    /**
     * Declaration order does not match numeric order: the six fields above hold 0x7f020005 to
     * 0x7f02000a, these two hold 0x7f020001 and 0x7f020002, and the next holds 0x7f020000.
     */
    public static int design_fab_hide_motion_spec = 0x7f020001;

    public static int design_fab_show_motion_spec = 0x7f020002;

    public static int design_appbar_state_list_animator = 0x7f020000;

    public static int m3_appbar_state_list_animator = 0x7f02000b;

    public static int m3_btn_elevated_btn_state_list_anim = 0x7f02000c;

    public static int m3_btn_state_list_anim = 0x7f02000d;

    public static int m3_card_elevated_state_list_anim = 0x7f02000e;

    public static int m3_card_state_list_anim = 0x7f02000f;

    public static int m3_chip_state_list_anim = 0x7f020010;

    public static int m3_elevated_chip_state_list_anim = 0x7f020011;

    public static int m3_extended_fab_change_size_collapse_motion_spec = 0x7f020012;

    public static int m3_extended_fab_change_size_expand_motion_spec = 0x7f020013;

    public static int m3_extended_fab_hide_motion_spec = 0x7f020014;

    public static int m3_extended_fab_show_motion_spec = 0x7f020015;

    public static int m3_extended_fab_state_list_animator = 0x7f020016;

    public static int mtrl_btn_state_list_anim = 0x7f020017;

    public static int mtrl_btn_unelevated_state_list_anim = 0x7f020018;

    public static int mtrl_card_state_list_anim = 0x7f020019;

    public static int mtrl_chip_state_list_anim = 0x7f02001a;

    public static int mtrl_extended_fab_change_size_collapse_motion_spec = 0x7f02001b;

    public static int mtrl_extended_fab_change_size_expand_motion_spec = 0x7f02001c;

    public static int mtrl_extended_fab_hide_motion_spec = 0x7f02001d;

    public static int mtrl_extended_fab_show_motion_spec = 0x7f02001e;

    public static int mtrl_extended_fab_state_list_animator = 0x7f02001f;

    public static int mtrl_fab_hide_motion_spec = 0x7f020020;

    public static int mtrl_fab_show_motion_spec = 0x7f020021;

    public static int mtrl_fab_transformation_sheet_collapse_spec = 0x7f020022;

    public static int mtrl_fab_transformation_sheet_expand_spec = 0x7f020023;

    /**
     * Copied from R.anim at class initialization; reassigning this field changes only this copy,
     * never R.anim.
     */
    public static int fade_in = R.anim.fade_in;

    public static int fade_out = R.anim.fade_out;

    public static int layout_animation_fall_down = R.anim.layout_animation_fall_down;

    public static int slide_in_from_bottom = R.anim.slide_in_from_bottom;

    public static int slide_out_back_to_bottom = R.anim.slide_out_back_to_bottom;
}
