package app.resources;

import com.project.xenotictracker.R;

/** Holds icon drawable ids as plain int fields, each the id that aapt gives in R. */
public abstract class IconRes {
    public static int ico_control = R.drawable.ico_control;
    public static int ico_edit = R.drawable.ico_edit;
    public static int ico_offline = R.drawable.ico_offline;
    public static int ico_online = R.drawable.ico_online;
    public static int ico_replay = R.drawable.ico_replay;
    public static int ico_safe = R.drawable.ico_safe;
}
