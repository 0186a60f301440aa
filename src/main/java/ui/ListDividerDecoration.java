/*
 * Divider between the rows of a vertical list (the theme's list divider), as ListMessageFragment
 * adds it to its alarm list.
 */
package ui;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(Context context) {
        super(context, VERTICAL);
    }
}
