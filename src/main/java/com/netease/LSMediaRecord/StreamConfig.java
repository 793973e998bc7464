package com.netease.LSMediaRecord;

/**
 * Video stream settings handed to the camera manager; nothing sets one yet.
 */
final class StreamConfig {
}
