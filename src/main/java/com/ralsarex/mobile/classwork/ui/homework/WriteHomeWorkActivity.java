/*
 * Form for posting homework. Picking a picture or releasing the voice button uploads that file at
 * once behind an UploadDialog, and onUpdate stores the returned attachment id and shows a preview.
 * The ok button checks subject and class, joins the stored ids into one string and creates the
 * homework behind a SendDialog. Upload and send results both arrive through onUpdate, told apart
 * by the what code, and a successful post closes the screen.
 */
package com.ralsarex.mobile.classwork.ui.homework;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.Attachment;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.support.tools.speex.recorder.SpeexRecorder;
import com.ralsarex.mobile.classwork.support.utils.FileUtil;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.contacts.ContactsFragment;
import com.ralsarex.mobile.classwork.ui.dialog.ProgressDialogFragment;

/**
 * 布置作业：作业内容、发给哪个班级、图片和语音附件、是否同时发短信
 * 
 */
public class WriteHomeWorkActivity extends BaseFragmentActivity {

	/**
	 * Request code matched in onActivityResult to recognise the picture picker's result.
	 */
	private static final int REQUEST_PICTURE = 3;

	private EditText mSubject;
	private CheckBox mSendSms;
	private Button mVoiceButton;
	private ImageView mPictureImage;
	private TextView mVoiceText;

	/** 选择班级，只能选一个班 */
	private ContactsFragment mContactsFragment;

	private SpeexRecorder mRecorder;
	/**
	 * Path of the last picked picture. It is decoded for the preview only after its upload
	 * succeeds.
	 */
	private String mPicturePath;

	/** 已上传的附件id，0表示没有 */
	private long mPictureId = 0;
	/**
	 * A later upload of the same kind overwrites the id, so only the latest picture and the latest
	 * recording are attached.
	 */
	private long mVoiceId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_homework);

		// title
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(R.string.write_homework);
		title.setVisibility(View.VISIBLE);
		// left
		ImageButton title_btn_left = (ImageButton) findViewById(R.id.title_btn_left);
		title_btn_left.setImageResource(R.drawable.btn_back);
		title_btn_left.setVisibility(View.VISIBLE);
		title_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// right
		ImageButton title_btn_right = (ImageButton) findViewById(R.id.title_btn_right);
		title_btn_right.setImageResource(R.drawable.btn_ok);
		title_btn_right.setVisibility(View.VISIBLE);
		title_btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		mSubject = (EditText) findViewById(R.id.write_subject);
		mSendSms = (CheckBox) findViewById(R.id.write_sms);
		mPictureImage = (ImageView) findViewById(R.id.write_picture_image);
		mVoiceText = (TextView) findViewById(R.id.write_voice_text);

		findViewById(R.id.write_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_PICTURE);
			}
		});

		mVoiceButton = (Button) findViewById(R.id.write_voice);
		mVoiceButton.setOnTouchListener(mOnVoiceTouch);

		// On recreation the fragment manager already holds the contacts fragment. It is looked up
		// first and added only when missing, which avoids a second copy.
		mContactsFragment = (ContactsFragment) getSupportFragmentManager().findFragmentById(
				R.id.write_contacts);
		if (mContactsFragment == null) {
			mContactsFragment = ContactsFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.write_contacts, mContactsFragment).commit();
		}
	}

	/**
	 * 按住录音，松开后上传
	 */
	private View.OnTouchListener mOnVoiceTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 录音文件由SpeexRecorder放在语音目录里
				mRecorder = new SpeexRecorder();
				mRecorder.start();
				mVoiceButton.setText(R.string.homework_release_to_stop);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRecorder.stop();
				mVoiceButton.setText(R.string.homework_hold_to_record);
				// The upload starts as soon as the finger lifts or the gesture is cancelled.
				upload(mRecorder.getFilePath(), "audio");
				break;
			}
			// Returning true consumes the DOWN, so the matching UP or CANCEL is delivered here.
			return true;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores a cancelled picker and a missing result intent.
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
			mPicturePath = FileUtil.getPicturePath(this, data.getData());
			upload(mPicturePath, "picture");
		}
	}

	private void upload(String path, String contentType) {
		// 上传完才关掉对话框，上传中不能发送
		showDialog(UploadDialog.class);
		// The result comes back through onUpdate, which dismisses the same dialog class.
		getTaskManager().uploadAttachmentTask(path, contentType);
	}

	private void send() {
		String subject = mSubject.getText().toString();
		if (TextUtils.isEmpty(subject)) {
			UIUtilities.showToast(this, R.string.homework_empty_subject);
			return;
		}
		// An empty string means no class is selected in the contacts fragment.
		String classId = mContactsFragment.getSelectedContactIds();
		if (TextUtils.isEmpty(classId)) {
			UIUtilities.showToast(this, R.string.homework_no_class);
			return;
		}
		// 每个附件id后面跟一个逗号，BaseSheQuApiRequestTask按逗号拆成多个attachments参数
		StringBuilder attachments = new StringBuilder();
		// With picture id 12 and voice id 34 this builds "12,34,". With neither attachment it
		// stays empty.
		if (mPictureId != 0) {
			attachments.append(mPictureId).append(",");
		}
		if (mVoiceId != 0) {
			attachments.append(mVoiceId).append(",");
		}
		showDialog(SendDialog.class);
		// The SMS flag is sent as 1 when the box is checked, else 0.
		getTaskManager().createHomeWork(subject, classId, attachments.toString(),
				mSendSms.isChecked() ? 1 : 0);
	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		switch (what) {
		case 15:// 上传图片
			// Every branch closes its dialog first, so the dialog also goes away on failure.
			dismissDialog(UploadDialog.class);
			if (!successed) {
				L.e(this, "upload picture fail");
				onRequestFail(data);
			} else {
				// Success data is cast to Attachment to read the new id.
				mPictureId = ((Attachment) data).id;
				mPictureImage.setImageBitmap(BitmapFactory.decodeFile(mPicturePath));
				mPictureImage.setVisibility(View.VISIBLE);
			}
			break;
		case 14:// 上传语音
			dismissDialog(UploadDialog.class);
			if (!successed) {
				L.e(this, "upload audio fail");
				onRequestFail(data);
			} else {
				mVoiceId = ((Attachment) data).id;
				mVoiceText.setText(getString(R.string.homework_voice_seconds,
						mRecorder.getSeconds()));
				mVoiceText.setVisibility(View.VISIBLE);
			}
			break;
		case 13:// 发布作业
			dismissDialog(SendDialog.class);
			if (!successed) {
				L.e(this, "onRequestFail");
				onRequestFail(data);
			} else {
				UIUtilities.showToast(this, R.string.homework_send_success);
				// A successful post ends the screen and discards the form.
				finish();
			}
			break;
		}
	}

	/**
	 * Dialog classes act as keys for showDialog and dismissDialog, so each show must be paired
	 * with a dismiss of the same class.
	 */
	public static class UploadDialog extends ProgressDialogFragment {
		@Override
		protected String getMessage() {
			return getString(R.string.homework_uploading);
		}
	}

	public static class SendDialog extends ProgressDialogFragment {
		@Override
		protected String getMessage() {
			return getString(R.string.sending);
		}
	}

}
