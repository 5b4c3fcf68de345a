/*
 * Shows a full-screen orange splash with a centered logo as the launch activity's content. The
 * logo's bounds come from the display size, so it keeps its aspect ratio inside a box of at most
 * 70% of the width and 30% of the height.
 */
package com.quarirel;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this layout becomes the content view.
        setSplashLayout();
    }

    private void setSplashLayout() {
        Point  size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.parseColor("#FF9300"));
        layout.setGravity(Gravity.CENTER);

        ImageView smallLogo = new ImageView(this);
        smallLogo.setImageResource(R.mipmap.splash);
        smallLogo.setAdjustViewBounds(true);
        // On a 1080×1920 display this caps the logo at 576 pixels high and 756 wide, and the
        // offset below moves it up by 192.
        smallLogo.setMaxHeight((int) (size.y * 0.3));
        smallLogo.setMaxWidth((int) (size.x * 0.7));
        smallLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Lift the logo slightly above the vertical center
        smallLogo.setY(size.y * -0.1f);

        layout.addView(smallLogo);
        setContentView(layout);
    }
}
