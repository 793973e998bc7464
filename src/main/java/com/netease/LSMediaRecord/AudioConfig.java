package com.netease.LSMediaRecord;

/**
 * Audio stream settings handed to the audio recorder; nothing sets one yet.
 */
final class AudioConfig {
}
