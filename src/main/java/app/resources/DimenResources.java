package app.resources;

import com.project.xenotictracker.R;

/** Holds dimension ids as plain int fields, each the id that aapt gives in R. */
public abstract class DimenResources {
    public static int global_padding = R.dimen.global_padding;
    public static int list_item_height = R.dimen.list_item_height;
}
