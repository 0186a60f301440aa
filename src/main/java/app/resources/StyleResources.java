package app.resources;

import com.project.xenotictracker.R;

/** Holds style ids as plain int fields, each the id that aapt gives in R. */
public abstract class StyleResources {
    public static int OptOutEdgeToEdgeEnforcement = R.style.OptOutEdgeToEdgeEnforcement;
}
