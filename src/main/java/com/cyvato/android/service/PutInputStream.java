/*
 * Reads a file for upload and adds each positive read count to a running total that it pushes to a
 * transfer event. The upload can be stopped early. Single-byte and whole-buffer reads both route
 * through the ranged read, so every byte is counted.
 */
package com.cyvato.android.service;

import com.cyvato.android.event.TransferEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PutInputStream extends FileInputStream
{
	private TransferEvent event = null;
	private volatile long numBytesReaded;
	private boolean isStopUpload = false;
	
	public PutInputStream(File aFile, TransferEvent aEvent) throws FileNotFoundException
	{
		super(aFile);
		event = aEvent;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		// Masking returns the byte as 0 to 255, e.g. byte -1 becomes 255, so it can't be mistaken
		// for end of stream.
		return read(b) == -1 ? -1 : b[0] & 0xff;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		// Once stopped, every read reports end of stream.
		if (isStopUpload)
			return -1;	

		return (int) updateProgress(super.read(buffer, byteOffset, byteCount));
	}
	
	private long updateProgress(long numBytesRead)
	{
		if (numBytesRead > 0)
		{
			numBytesReaded += numBytesRead;
			// 修改事件的已传输大小
			event.setReadedSize((int)numBytesReaded);
		}
		return numBytesRead;
	}
	
	public void stopUpload()
	{
		isStopUpload = true;
	}
	
	public boolean isStopUpload()
	{
		return isStopUpload;
	}
}
