/*
 * Stand-in for RenderScriptBlur of the BlurView library (com.eightbitlab:blurview), which no
 * registry here serves. It only marks the blur algorithm chosen by the callers; the stand-in
 * BlurView draws a translucent overlay instead of blurring.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
