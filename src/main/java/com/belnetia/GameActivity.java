/*
 * Builds a TDView the size of the display and makes it the whole content, then passes pause and
 * resume on to it, so the view's work stops and starts with the activity.
 */
package com.belnetia;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;

public class GameActivity extends Activity {

    private TDView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game is sized to the display
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Made in onCreate, which Android always calls before onPause and onResume, so those two
        // never see gameView null.
        gameView = new TDView(this, size.x, size.y);
        setContentView(gameView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resume();
    }
}
