/*
 * Stand-in for the device's sound, not a part of the game. Robolectric's MediaPlayer shadow plays
 * only sources it was told of, and MediaPlayer.create returns null for any other; this shadow tells
 * it of every source as the source is set, so players are silent but go through their states.
 */
package com.belnetia.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowSound extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        addMediaInfo(dataSource, new MediaInfo());
        super.doSetDataSource(dataSource);
    }
}
