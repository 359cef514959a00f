package com.ralrorel.sholawat;

import android.widget.Toast;

final class Audioplayer_1617868626_49a3fc4880$19
  implements Runnable
{
  final Audioplayer_1617868626_49a3fc4880 activity;

  Audioplayer_1617868626_49a3fc4880$19(Audioplayer_1617868626_49a3fc4880 paramAudioplayer_1617868626_49a3fc4880)
  {
    this.activity = paramAudioplayer_1617868626_49a3fc4880;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
