package app.resources;

import com.project.xenotictracker.R;

/** Holds colour ids as plain int fields, each the id that aapt gives in R. */
public abstract class ColorResources {
    public static int black_light = R.color.black_light;
    public static int transparent = R.color.transparent;
}
