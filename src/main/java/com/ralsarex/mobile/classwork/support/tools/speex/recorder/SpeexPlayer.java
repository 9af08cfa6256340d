/*
 * startPlay runs play on a new thread, which splits each Ogg page into packets and passes every
 * finished packet to onPacket. onPacket builds the decoder and AudioTrack from packet 0 and
 * decodes later packets into that track. endPlay only clears the volatile flag, so playback ends
 * at the next segment or page boundary. The playing thread then closes the file and releases the
 * track itself, and isAlive reports whether that thread is still running.
 */
package com.ralsarex.mobile.classwork.support.tools.speex.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ralsarex.mobile.classwork.support.utils.L;

import org.xiph.speex.SpeexDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;

/**
 * 播放Ogg Speex语音文件：在自己的线程里读出Ogg包（第一个是Speex头，第二个是注释，其余是语音），
 * 用SpeexDecoder解码后写进AudioTrack
 * 
 */
public class SpeexPlayer {

	private String mPath;

	private Thread mThread;

	/**
	 * Written by the caller's thread and read by the playing thread, hence volatile.
	 */
	private volatile boolean mPlaying = false;

	private SpeexDecoder mDecoder;

	private AudioTrack mTrack;

	private byte[] mPcm;

	/** 每个语音包里的帧数 */
	private int mFrames;

	/** 已读到的包数 */
	private int mPackets = 0;

	public SpeexPlayer(String path) {
		mPath = path;
	}

	public void startPlay() {
		mPlaying = true;
		mThread = new Thread() {
			@Override
			public void run() {
				play();
			}
		};
		mThread.start();
	}

	public void endPlay() {
		mPlaying = false;
	}

	/**
	 * 是否还在播放
	 */
	public boolean isAlive() {
		return mThread != null && mThread.isAlive();
	}

	private void play() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(mPath)));
			byte[] header = new byte[27];
			byte[] lacing = new byte[255];
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			while (mPlaying) {
				// Ogg页：27字节的页头，最后一个字节是段数，接着是段长表和各段的数据
				try {
					in.readFully(header);
				} catch (EOFException e) {
					break;
				}
				// The mask turns the signed byte into 0 to 255; a stored byte of -1 means 255
				// segments.
				int segments = header[26] & 0xff;
				in.readFully(lacing, 0, segments);
				int size = 0;
				for (int i = 0; i < segments; i++) {
					// Example: lacing values 255, 255, 10 give a 520-byte body.
					size += lacing[i] & 0xff;
				}
				byte[] body = new byte[size];
				in.readFully(body);
				int pos = 0;
				for (int i = 0; i < segments && mPlaying; i++) {
					int len = lacing[i] & 0xff;
					packet.write(body, pos, len);
					pos += len;
					// 段长小于255时一个包结束
					if (len < 255) {
						// A packet whose segments are all 255 long keeps growing across pages,
						// because reset only follows a short segment; the 255, 255, 10 example
						// yields one 520-byte packet.
						onPacket(packet.toByteArray());
						packet.reset();
					}
				}
			}
		} catch (Exception e) {
			L.e(this, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			// The track exists only once the header packet has been seen. It is stopped and
			// released on this thread whether play ended by end of file, by endPlay or by an
			// exception.
			if (mTrack != null) {
				mTrack.stop();
				mTrack.release();
			}
		}
	}

	private void onPacket(byte[] data) throws Exception {
		if (mPackets == 0) {
			// Speex头（小端）：采样率在36，模式在40，声道数在48，每包帧数在64
			int rate = readInt(data, 36);
			int mode = readInt(data, 40);
			int channels = readInt(data, 48);
			// Used by the decode loop below to know how many frames each audio packet holds.
			mFrames = readInt(data, 64);
			mDecoder = new SpeexDecoder();
			mDecoder.init(mode, rate, channels, false);
			int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO
					: AudioFormat.CHANNEL_OUT_MONO;
			mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(rate,
							channelConfig, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
			mTrack.play();
			// Example: 8000 Hz mono gives a 32000-byte PCM buffer, which is reused for every
			// packet.
			mPcm = new byte[rate * channels * 4];
		} else if (mPackets > 1) {
			// 第二个包是注释，跳过
			mDecoder.processData(data, 0, data.length);
			// The first processData call decodes the packet's first frame, and each
			// processData(false) call decodes one more. With 2 frames per packet, this loop runs
			// once before getProcessedData copies the PCM out.
			for (int i = 1; i < mFrames; i++) {
				mDecoder.processData(false);
			}
			int len = mDecoder.getProcessedData(mPcm, 0);
			mTrack.write(mPcm, 0, len);
		}
		// Counts every packet, so 0 is the Speex header, 1 is the comment and 2 onward are audio.
		mPackets++;
	}

	private static int readInt(byte[] data, int offset) {
		// Reads little-endian: bytes 40 1F 00 00 give 0x1F40 = 8000. The top byte needs no mask
		// because shifting it by 24 pushes its sign bits out.
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
				| ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24);
	}
}
