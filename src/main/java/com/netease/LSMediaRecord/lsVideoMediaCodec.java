/*
 * Encodes one raw frame at a time through a static MediaCodec, working synchronously. The method
 * feeds the frame into an encoder input buffer, then copies every encoded output buffer it can get
 * into the caller's array and returns the total byte count.
 */
package com.netease.LSMediaRecord;

import android.media.MediaCodec;

import java.nio.ByteBuffer;


public class lsVideoMediaCodec extends Thread{

	
	private static MediaCodec codec;
	
	/**
	 * The codec must already be configured and started, and out must hold all the drained output.
	 * If a throwable is caught, len still reports the bytes copied before it.
	 */
	public int EncodeMediaCODECVideoEncoder(int width,int height,byte[] buf,byte[] out)
	{
		int len = 0;
		try {
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();

			// A timeout of -1 blocks until an input buffer frees up. The first output dequeue also
			// blocks, while later ones wait only 400 µs, so the loop ends once no output arrives
			// in that window.
			int inputBufferIndex = codec.dequeueInputBuffer(-1);
			if(inputBufferIndex >= 0)
			{
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(buf);
				codec.queueInputBuffer(inputBufferIndex, 0, buf.length, 0, 0);
			}
			
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, -1);
			int position = 0;
			// drain all available encoded output into out; a format or buffers change comes before
			// the data
			while(outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
					|| outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				if(outputBufferIndex < 0)
				{
					outputBuffers = codec.getOutputBuffers();
					outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 400);
					continue;
				}
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				// Example: outputs of 1200 and 300 bytes leave out[0..1499] filled and return
				// 1500.
				byte[] outData = new byte[bufferInfo.size];
				outputBuffer.get(outData);
				System.arraycopy(outData,0,out,position,outData.length);
				
				position += outData.length;
				len += outData.length;
				
				codec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 400);				
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}		
		return len;
	}
}
