package com.ralrorel.sholawat;

final class Audioplayer_1617868626_49a3fc4880$18
  implements Runnable
{
  final Audioplayer_1617868626_49a3fc4880 activity;
  final AudioItem item;

  Audioplayer_1617868626_49a3fc4880$18(Audioplayer_1617868626_49a3fc4880 paramAudioplayer_1617868626_49a3fc4880, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1617868626_49a3fc4880;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1617868626_49a3fc4880.clearTrackInfo(this.activity);
    // Unlike the metadata listener, this prepares the dialog before the fields are set and
    // applied.
    Audioplayer_1617868626_49a3fc4880.prepareTrackInfoDialog(this.activity);
    this.activity.title = this.item.title;
    this.activity.artist = "";
    this.activity.album = "";
    this.activity.genre = "";
    this.activity.comment = "";
    this.activity.filePath = this.item.filePath;
    Audioplayer_1617868626_49a3fc4880.applyTrackInfo(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
