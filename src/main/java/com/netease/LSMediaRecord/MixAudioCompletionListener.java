/*
 * Passes background-music completion from AudioPlayer to the recorder as code 44, which the
 * handler forwards to the listener as 23.
 */
package com.netease.LSMediaRecord;

final class MixAudioCompletionListener
  implements AudioPlayer.CompletionListener
{
  final LiveStreamRecorder recorder;

  MixAudioCompletionListener(LiveStreamRecorder recorder)
  {
    this.recorder = recorder;
  }

  @Override
  public void onCompletion()
  {
    LiveStreamRecorder.sendMessage(44, "Mix Audio Finished");
  }
}
