package com.ralrorel.sholawat;

/**
 * Forwards an AudioItem request result for one item to the activity.
 */
final class Audioplayer_1617868626_49a3fc4880$16
  implements AudioItemRequest.Listener
{
  final Audioplayer_1617868626_49a3fc4880 activity;
  final AudioItem item;

  Audioplayer_1617868626_49a3fc4880$16(Audioplayer_1617868626_49a3fc4880 paramAudioplayer_1617868626_49a3fc4880, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1617868626_49a3fc4880;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResponse(AudioItemResponse paramResponse)
  {
    Audioplayer_1617868626_49a3fc4880.handleResponse(this.activity, this.item, paramResponse);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message on the activity. Other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.errorMessage = paramString;
  }
}
