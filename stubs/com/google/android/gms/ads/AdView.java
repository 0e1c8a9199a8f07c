// Stand-in for the ad service's banner: a plain grey box; no ad server is reachable, so no ad shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(Color.LTGRAY);
  }

  public void loadAd(AdRequest request) {
  }
}
