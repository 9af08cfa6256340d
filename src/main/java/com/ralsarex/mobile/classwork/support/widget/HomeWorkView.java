/*
 * Shows one homework item: init inflates the item layout and caches its child views, and bindview
 * fills them from a HomeWork, showing only the first picture and the first audio attachment.
 * Tapping the picture opens it in BigImageActivity. Tapping the audio icon starts a thread that
 * builds a local file path and asks FileHelper to download the file into the voice workspace.
 * FileHelper is built with mhandler, whose message 3 starts SpeexPlayer on voideName and then
 * calls playAudioAnimation, which uses a 500 ms Timer to drive AudioAnimationHandler through the
 * icon frames. voideName, ant_imageView, splayer, index and the timer fields carry state between
 * these steps.
 */
package com.ralsarex.mobile.classwork.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Attachment;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.support.tools.speex.recorder.SpeexPlayer;
import com.ralsarex.mobile.classwork.support.utils.FaceUtils;
import com.ralsarex.mobile.classwork.support.utils.FileHelper;
import com.ralsarex.mobile.classwork.support.utils.ImageUtils;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.ui.im.BigImageActivity;

import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * title:班级作业 显示每一项作业
 * 
 */
@SuppressLint("NewApi")
public class HomeWorkView extends LinearLayout {

	private Context mContext;

	private ImageView avatar_image;// 头像

	private ImageView content_image;// 图片

	private ImageView tab;//动画 tab 未用到

	private TextView name;//名字

	private TextView content_text;//作业内容

	private ImageView content_voice;//声音

	private TextView time;//发表作业时间

	private TextView comment_count;//作业评论数量

	private HomeWork mHomeWork;//作业

	/**
	 * Local path of the most recently clicked audio, written by the download thread and read by
	 * mhandler when it builds the player.
	 */
	private String voideName;//音频文件名字

	protected SchoolApp mApp;

	private FileHelper fileHelper;

	AudioAnimationHandler audioAnimationHandler = null;// 处理播放动画Handler

	Timer mTimer = null;// 播放动画定时器

	TimerTask mTimerTask = null;// 播放动画定时器任务

	/**
	 * Frame counter for the playing animation; it is never reset, so a new play starts from
	 * whatever frame the last one reached.
	 */
	int index = 1;

	SpeexPlayer splayer = null;

	private boolean flag = false;

	private ImageView ant_imageView;

	public HomeWorkView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public HomeWorkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public HomeWorkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * mhandler is a field initializer, so it is already set when this passes it to FileHelper; all
	 * three constructors call this.
	 */
	private void init() {
		mApp = SchoolApp.getInstance();
		fileHelper = new FileHelper(mhandler);
		LayoutInflater.from(mContext).inflate(R.layout.homework_item, this,
				true);
		avatar_image = (ImageView) findViewById(R.id.avatar_image);
		content_image = (ImageView) findViewById(R.id.content_image);
		tab = (ImageView) findViewById(R.id.tab);
		name = (TextView) findViewById(R.id.name);
		content_text = (TextView) findViewById(R.id.content_text);
		content_voice = (ImageView) findViewById(R.id.content_voice);
		time = (TextView) findViewById(R.id.time);
		comment_count = (TextView) findViewById(R.id.comment_count);
	}

	public void bindview(HomeWork homeWork) {
		mHomeWork = homeWork;
		ImageUtils.displayAvatar(mHomeWork.sender.id, avatar_image, mHomeWork.sender.type);
		name.setText(mHomeWork.sender.name);
		content_text.setText(FaceUtils.replaceFace(mContext, mHomeWork.subject));
		// Only the first picture attachment is used; with none, the image is set to GONE so it
		// takes no layout space.
		List<Attachment> atts = mHomeWork.getAttachmentbyType("picture");
		if (atts != null && atts.size() > 0) {
			content_image.setVisibility(View.VISIBLE);
			final String url = atts.get(0).url;
			ImageUtils.displayWebImage(atts.get(0).url,content_image);
			content_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(BigImageActivity.getViewIntent(mContext,
							Uri.parse(url)));
				}
			});

		} else {
			content_image.setVisibility(View.GONE);
		}
		atts = mHomeWork.getAttachmentbyType("audio");
		if (atts != null && atts.size() > 0) {
			final Attachment att = atts.get(0);
			content_voice.setVisibility(View.VISIBLE);
			content_voice.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The path is built and the download started on a new thread. The URL is
					// decoded first and the text after its last slash becomes the file name, e.g.
					// a decoded URL ending in /a/b/rec.spx saves rec.spx under the voice workspace
					// directory.
					new Thread() {
						public void run() {
							Log.e("","=======TYPE_IN_AUDIO======voideName==============："+att.url);
							String fileURL = URLDecoder.decode(att.url);
							L.i("***********download_fileurl**************", fileURL+"");
							String name = fileURL.substring(fileURL.lastIndexOf("/") + 1);
							Log.e("","=======getWorkspaceVoide=============："+mApp.getWorkspaceVoide().getAbsolutePath());
							voideName = mApp.getWorkspaceVoide().getAbsolutePath()
									+ "/" + name;
							Log.e("","=======TYPE_IN_AUDIO======voideName==============："+voideName);
							fileHelper.down_file(fileURL, mApp.getWorkspaceVoide().getAbsolutePath(),
									name);
							// Set after down_file returns; mhandler animates this icon once
							// playback starts.
							ant_imageView = content_voice;
						}
					}.start();
				}
			});
		} else {
			content_voice.setVisibility(View.GONE);
		}

		time.setText(mHomeWork.createdAt);
		comment_count.setText(mHomeWork.commentCount + "");
	}
	
	public void setCommentCount(int count){
		comment_count.setText(count + "");
	}

	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 3:
				try {
					// A new player is built for every such message, for the path set by the most
					// recent click; the one still playing is stopped first.
					if (splayer != null)
						splayer.endPlay();
					splayer = new SpeexPlayer(voideName);
					splayer.startPlay();
					playAudioAnimation(ant_imageView); // 播放音频动画
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// Message 4 only shows a retry toast; nothing is played.
			case 4:
				Toast.makeText(mContext, "网络不给力，请重新再试", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The old timer is cancelled and the old AudioAnimationHandler gets 3, which falls to its
	 * default branch and shows the rest frame, so only the newest icon keeps animating.
	 */
	private void playAudioAnimation(ImageView imageView) {
		stopTimer();
		mTimer = new Timer();
		if (audioAnimationHandler != null) {
			Message msg = new Message();
			msg.what = 3;
			audioAnimationHandler.sendMessage(msg);// 每次播放动画停止上一次动画的播放
		}
		audioAnimationHandler = new AudioAnimationHandler(imageView);
		mTimerTask = new TimerTask() {
			public boolean hasPlayed = false;// 是否已开始播放音频

			// Every 500 ms: while the player is alive, index steps 2, 0, 1, 2 … and picks frames
			// f3, f1, f2. While it is not alive, the rest frame is sent, and the timer stops only
			// once hasPlayed is set, so ticks that come before playback starts keep waiting
			// instead of ending at once.
			public void run() {
				if (splayer.isAlive()) {
					hasPlayed = true;
					index = (index + 1) % 3;
					Message msg = new Message();
					msg.what = index;
					audioAnimationHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 3;
					audioAnimationHandler.sendMessage(msg);
					if (hasPlayed)
						stopTimer();
				}
			}
		};
		mTimer.schedule(mTimerTask, 0, 500);
	}

	/**
	 * Cancels and clears both the Timer and its task; fields that are already null are left alone.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * 处理音频播放动画Handler
	 */

	class AudioAnimationHandler extends Handler {

		ImageView imageView;

		boolean isleft = true;

		public AudioAnimationHandler(ImageView imageView) {
			this.imageView = imageView;
			this.isleft = true;
		}

		/**
		 * Messages 0, 1 and 2 pick the three playing frames; any other value, such as 3 for
		 * stopped, shows the third frame.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				imageView
						.setImageResource(R.drawable.chatto_voice_playing_f1);
				break;
			case 1:
				imageView
						.setImageResource(R.drawable.chatto_voice_playing_f2);
				break;
			case 2:
				imageView
						.setImageResource(R.drawable.chatto_voice_playing_f3);
				break;
			default:
				imageView
						.setImageResource(R.drawable.chatto_voice_playing_f3);
				break;
			}
		}
	}

}
