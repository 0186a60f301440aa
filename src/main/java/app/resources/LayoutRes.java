/*
 * Exposes the app's layout resource ids under one class, so code can name a layout by field
 * instead of through R.layout.
 */
package app.resources;

import com.project.xenotictracker.R;

/** Holds layout ids as plain int fields, each the id that aapt gives in R. */
public abstract class LayoutRes {
    /**
     * The fields are static but not final: each is copied from R once when the class is
     * initialised, and any code may later store another id in it, which every reader then sees.
     */
    public static int activity_main = R.layout.activity_main;
    public static int footer_derawer = R.layout.footer_derawer;
    public static int fragment_add_ticket = R.layout.fragment_add_ticket;
    public static int fragment_control = R.layout.fragment_control;
    public static int fragment_edit_profile = R.layout.fragment_edit_profile;
    public static int fragment_forgot_password = R.layout.fragment_forgot_password;
    public static int fragment_main = R.layout.fragment_main;
    public static int fragment_more_notification = R.layout.fragment_more_notification;
    public static int fragment_msg = R.layout.fragment_msg;
    public static int fragment_safe_zone_neshan = R.layout.fragment_safe_zone_neshan;
    public static int list_group_all_item = R.layout.list_group_all_item;
    public static int list_item_all = R.layout.list_item_all;
    public static int loder_dialog = R.layout.loder_dialog;
    public static int login_fragment = R.layout.login_fragment;
    public static int row_spn = R.layout.row_spn;
    public static int row_spn_dropdown = R.layout.row_spn_dropdown;
    public static int view_header = R.layout.view_header;
}
