/*
 * Builds a layout that fills its parent and centers a large spinning progress indicator; each
 * getView call creates new views.
 */
package com.dratarel.conference.library.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ProgressCircle {

    private Context _context;

    public ProgressCircle(Context context) {
        this._context = context;
    }

    public LinearLayout getView() {
        // A null attribute set combined with the large style attribute gives the platform's large
        // indeterminate spinner.
        ProgressBar progressBar = new ProgressBar(_context,null,android.R.attr.progressBarStyleLarge);

        LinearLayout tile = new LinearLayout(_context);

        LinearLayout.LayoutParams vglp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        tile.setLayoutParams(vglp);
        tile.setGravity(Gravity.CENTER);

        tile.addView(progressBar);

        return tile;
    }
}
