package com.ralrorel.sholawat;

final class Audioplayer_1617868626_49a3fc4880$17
  implements MetadataListener
{
  final Audioplayer_1617868626_49a3fc4880 activity;
  final AudioItem item;

  Audioplayer_1617868626_49a3fc4880$17(Audioplayer_1617868626_49a3fc4880 paramAudioplayer_1617868626_49a3fc4880, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1617868626_49a3fc4880;
    this.item = paramAudioItem;
  }

  /**
   * Fills the track info fields before applyTrackInfo and marks the info ready. Only then does it
   * prepare and show dialog 2. Dialog 3 is removed first.
   */
  @Override
  public final void onMetadata(TrackMetadata paramMetadata)
  {
    this.activity.removeDialog(3);
    Audioplayer_1617868626_49a3fc4880.clearTrackInfo(this.activity);
    this.activity.title = this.item.title;
    // Without metadata, artist, album and genre are blank. The title and path always come from the
    // item.
    if (paramMetadata != null)
    {
      this.activity.artist = paramMetadata.artist;
      this.activity.album = paramMetadata.album;
      this.activity.genre = paramMetadata.genre;
    }
    else
    {
      this.activity.artist = "";
      this.activity.album = "";
      this.activity.genre = "";
    }
    this.activity.comment = "";
    this.activity.filePath = this.item.filePath;
    Audioplayer_1617868626_49a3fc4880.applyTrackInfo(this.activity);
    this.activity.infoReady = true;
    Audioplayer_1617868626_49a3fc4880.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
