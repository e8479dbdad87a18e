/*
 * One worker of a split download. run() asks the server for its byte range, writes the bytes at
 * the same offset of a file shared with the other workers, and counts them so another thread can
 * poll progress. Workers with different ids fill the file side by side. setsCompleted(true) stops
 * one early, and isCompleted tells when run has ended.
 */
package com.fenletro.cloud.utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads block threadId (from 1) of blockSize bytes of url into the same place of file.
 */
public class DownloadThread extends Thread {
	private final URL mUrl;
	private final File mFile;
	private final int mBlockSize;
	private final int mThreadId;
	/**
	 * Both flags are volatile so that a polling thread sees the worker's latest writes.
	 */
	private volatile int mDownloadLength = 0;
	private volatile boolean mCompleted = false;

	public DownloadThread(URL url, File file, int blockSize, int threadId) {
		mUrl = url;
		mFile = file;
		mBlockSize = blockSize;
		mThreadId = threadId;
	}

	@Override
	public void run() {
		// Block n covers bytes blockSize × (n - 1) to blockSize × n - 1; e.g. blockSize 1000 and
		// threadId 3 give bytes 2000 to 2999. The long cast keeps offsets in large files from
		// overflowing int.
		long start = (long) mBlockSize * (mThreadId - 1);
		long end = start + mBlockSize - 1;
		try {
			HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			InputStream in = conn.getInputStream();
			// a server that ignores the Range sends the whole file: skip to the block
			long toSkip = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? 0 : start;
			// skip may skip fewer bytes than asked, so it repeats until the block start is reached
			// or skip returns 0.
			for (long skipped; toSkip > 0 && (skipped = in.skip(toSkip)) > 0;) {
				toSkip -= skipped;
			}
			// Each worker opens its own handle, so the workers' seeks do not disturb each other;
			// "rwd" writes the content to storage synchronously.
			RandomAccessFile out = new RandomAccessFile(mFile, "rwd");
			out.seek(start);
			byte[] buffer = new byte[8192];
			int n;
			// Reads are capped at what is left of the block, so a worker never writes into the
			// next block; the last, shorter block ends on -1 instead.
			while (!mCompleted && !isInterrupted() && mDownloadLength < mBlockSize
					&& (n = in.read(buffer, 0, Math.min(buffer.length, mBlockSize - mDownloadLength))) != -1) {
				out.write(buffer, 0, n);
				mDownloadLength += n;
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is set after an exception too, so isCompleted only means run has ended. Whether the
		// block is whole shows by comparing getDownloadLength with the block size.
		mCompleted = true;
	}

	public int getDownloadLength() {
		return mDownloadLength;
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	/**
	 * true stops the download.
	 */
	public void setsCompleted(boolean completed) {
		// The loop checks this before each read, so the stop takes effect once the current read
		// returns.
		mCompleted = completed;
	}
}
