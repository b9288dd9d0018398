/*
 * A player subclass built with fixed constructor flags, which applies the given volume right away.
 */
package com.alsavio;

import android.content.Context;

public class MP3Player extends ExoPlayerBasic {

  public MP3Player(Context context, float volume) {
    super(context, false, true);

    setVolume(volume);
  }
}
