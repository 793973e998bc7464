package com.netease.LSMediaRecord;

final class MixAudioCompletionListener
  implements AudioPlayer.CompletionListener
{
  final LiveStreamRecorder recorder;

  MixAudioCompletionListener(LiveStreamRecorder paramLiveStreamRecorder)
  {
    this.recorder = paramLiveStreamRecorder;
  }

  /**
   * Called when background music playback ends. It posts code 44, which RecordHandler forwards to
   * the listener as 23.
   */
  @Override
  public void onCompletion2()
  {
    String str = "Mix Audio Finished";
    LiveStreamRecorder.sendMessage(44, str);
  }
}
