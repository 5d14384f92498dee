/*
 * Makes a BottomNavigationView always show every label and keeps items from sliding sideways when
 * one is selected.
 */
package com.dratarel.conference.library.widgets;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

public class BottomNavigationViewHelper {
    /**
     * Shows every item's label and keeps the items in place when one is selected.
     */
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
