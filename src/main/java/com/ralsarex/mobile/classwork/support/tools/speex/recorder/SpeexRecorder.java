/*
 * start runs run on a new thread, which reads 8 kHz mono 16-bit samples from the microphone one
 * Speex frame at a time. Each frame is encoded and appended as a packet to the Ogg file at
 * getFilePath(). stop clears the flag and joins that thread, so the writer is closed when it
 * returns. getSeconds is meaningful only after stop, since it uses the two timestamps that start
 * and stop set.
 */
package com.ralsarex.mobile.classwork.support.tools.speex.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.support.utils.L;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.File;

/**
 * 录音：从麦克风录入，编码为Ogg Speex文件，保存在语音目录
 */
public class SpeexRecorder implements Runnable {

	private static final int SAMPLE_RATE = 8000;
	/** 窄带模式 */
	private static final int MODE = 0;
	private static final int QUALITY = 8;

	private String mFilePath;
	private volatile boolean mRecording = false;
	private Thread mThread;
	private long mStartTime;
	private long mStopTime;

	public SpeexRecorder() {
		// The file name is the current time in milliseconds plus .spx, so two recorders created in
		// the same millisecond share a path.
		mFilePath = new File(SchoolApp.getInstance().getWorkspaceVoide(),
				System.currentTimeMillis() + ".spx").getAbsolutePath();
	}

	/** 录音文件路径 */
	public String getFilePath() {
		return mFilePath;
	}

	/** 开始录音 */
	public void start() {
		mRecording = true;
		mStartTime = System.currentTimeMillis();
		mThread = new Thread(this);
		mThread.start();
	}

	/** 停止录音，文件写完后返回 */
	public void stop() {
		mRecording = false;
		mStopTime = System.currentTimeMillis();
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** 录音时长(秒) */
	public int getSeconds() {
		// Rounds up: 1200 ms gives 2 seconds, and 0 ms gives 0.
		return (int) Math.ceil((mStopTime - mStartTime) / 1000.0);
	}

	@Override
	public void run() {
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(MODE, QUALITY, SAMPLE_RATE, 1);
		int frameSize = encoder.getFrameSize();
		// Each 16-bit sample is two bytes, so the buffer always holds at least one whole frame.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
				frameSize * 2);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		OggSpeexWriter writer = new OggSpeexWriter(MODE, SAMPLE_RATE, 1, 1, false);
		short[] pcm = new short[frameSize];
		byte[] packet = new byte[frameSize * 2];
		try {
			writer.open(mFilePath);
			writer.writeHeader("Encoded with: " + SpeexEncoder.VERSION);
			record.startRecording();
			while (mRecording) {
				// 读满一帧再编码
				int read = 0;
				// read may return fewer samples than asked, so this loops until the frame is full.
				// A negative result ends the recording.
				while (read < frameSize) {
					int n = record.read(pcm, read, frameSize - read);
					if (n < 0) {
						mRecording = false;
						break;
					}
					read += n;
				}
				// A partly filled frame is dropped rather than encoded.
				if (read < frameSize) {
					break;
				}
				encoder.processData(pcm, 0, frameSize);
				int len = encoder.getProcessedData(packet, 0);
				writer.writePacket(packet, 0, len);
			}
			record.stop();
		} catch (Exception e) {
			L.e(this, e);
		} finally {
			// Released in finally, so the microphone is freed even if open, writeHeader or
			// startRecording throws. Closing the writer finishes the Ogg file.
			record.release();
			try {
				writer.close();
			} catch (Exception e) {
				L.e(this, e);
			}
		}
	}
}
