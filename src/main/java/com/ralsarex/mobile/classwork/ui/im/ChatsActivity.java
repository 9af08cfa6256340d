/*
 * Shows the current account's chat threads from Ws.ThreadTable, newest received first, as a list
 * of ChatListItem rows, and lets the user reveal a per-row delete button with a left swipe or open
 * a thread with a tap. The list's touch listener does all of this: ACTION_DOWN records the start
 * point, and ACTION_UP classifies the gesture and acts on the row under that start point. The
 * static pos remembers the last touched row across touches, so an open delete button elsewhere is
 * closed first. A popup under the title filters threads by msg_type group by swapping in a new
 * cursor. The touch and delete code positions mThreadsCursor by list index, so it must stay the
 * adapter's cursor.
 */
package com.ralsarex.mobile.classwork.ui.im;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.support.widget.ChatListItem;
import com.ralsarex.mobile.classwork.support.widget.CustomDialog;
import com.ralsarex.mobile.classwork.support.widget.ListPopupWindow;
import com.ralsarex.mobile.classwork.ui.adapter.NoticetypeAdapter;
import com.ralsarex.mobile.classwork.ui.base.BaseAppFragment;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import java.util.Arrays;

public class ChatsActivity extends BaseAppFragment {
	/**
	 * 从通知栏点击打开
	 */
	private static final String EXTRAS_NOTIFY = "extras_notify";
	private ImageButton title_btn_left;

	/**
	 * Both thread queries use this projection, so rows keep the same columns after a filter
	 * change. The touch and delete handlers read msg_type, buddy_id, chat_type and _id from it by
	 * column name.
	 */
	private final static String[] THREAD_PORJECTION = { "_id",
			"buddy_id", "msg_body", "msg_id",
			"msg_is_inbound", "msg_outbound_status",
			"msg_receive_time", "msg_sent_time",
			"msg_type", "unread_count",
			"user_id", "chat_type" };

	private ListPopupWindow mPopWindow;
	private RelativeLayout title_name_layout;
	private NoticetypeAdapter mNoticetypeAdapter;

	// 左菜单栏点击事件
	private View.OnClickListener mOnClickTitleLeft = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).toggle();
		}
	};
	/**
	 * Replaced on each filter change and handed to the adapter at the same time, so list positions
	 * and cursor positions stay aligned.
	 */
	private Cursor mThreadsCursor;
	private ListView mListView;
	private ThreadAdapter mAdapter;
	private Animation mRotateDownAnima;
	private Animation mRotateUpAnima;
	private View mArrowDownView;
	private View view;
	/**
	 * Start coordinates come from ACTION_DOWN and end coordinates from ACTION_UP. Their
	 * differences decide between a swipe and a tap.
	 */
	private float startX;
	private float endX;
	float startY;
	float endY;
	/**
	 * Position of the row under the down point, or -1 when the touch started outside any row.
	 */
	int itemnum;
	/**
	 * box is the delete button of the row just touched, and box1 is the one on the previously
	 * touched row.
	 */
	Button box;
	Button box1;
	private ContentResolver cr;
	/**
	 * Static, so every instance of this class shares it. It holds the list position of the last
	 * touched row and lets a touch on another row first close that row's open delete button.
	 */
	public static int pos;
	/**
	 * Returns an Intent naming this class with EXTRAS_NOTIFY set to "from_notify".
	 */
	public static Intent getNotifyIntent(Context context) {
		Intent intent = new Intent(context, ChatsActivity.class);
		intent.putExtra(ChatsActivity.EXTRAS_NOTIFY, "from_notify");
		return intent;
	}

	public static ChatsActivity newInstance() {
		return new ChatsActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true); // 配置变更时保留fragment实例
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MainActivity)getActivity()).showContent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.chat_history_list, container, false);

		// 标题
		TextView title_name = (TextView) view.findViewById(R.id.title_name);
		// The title is the first entry of the left_menu string array.
		title_name.setText(getResources().getStringArray(R.array.left_menu)[0]);

		// 标题左边按钮
		title_btn_left = (ImageButton) view.findViewById(R.id.title_btn_left);
		title_btn_left.setImageResource(R.drawable.btn_backhome);
		title_btn_left.setVisibility(View.VISIBLE);
		title_btn_left.setOnClickListener(mOnClickTitleLeft);

		mListView = (ListView) view.findViewById(R.id.list);
		cr = getActivity().getContentResolver();
		// There is no msg_type filter here, so all thread types show until a popup entry is
		// chosen.
		mThreadsCursor = cr
				.query(Ws.ThreadTable.CONTENT_URI,
						THREAD_PORJECTION,
						"account_name=?",
						new String[] { String.valueOf(getAccountName()) },
						"msg_receive_time desc");
		((MainActivity)getActivity()).startManagingCursor(mThreadsCursor);
		mAdapter = new ThreadAdapter(getActivity(), mThreadsCursor);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(mOnItemClickListener);
		// The Handler is created on the UI thread inside onCreateView, so onChange runs there.
		mThreadsCursor
				.registerContentObserver(new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						Log.d("mThreadsCursor:",
								"mThreadsCursor==================:");
						updateViews();
					}
				});
		initPopwindow(view);
		// 左滑显示删除按钮，轻点打开对应的会话或作业列表
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					startY = event.getY();

					break;
				case MotionEvent.ACTION_UP:
					try {
						endX = event.getX();
						endY = event.getY();
						// The row comes from the down point, not the up point, so a swipe belongs
						// to the row where it started.
						int position = mListView.pointToPosition(
								(int) startX, (int) startY);
						itemnum = position;
						if (itemnum == -1)
							return false;
						System.out.println("position--->"+itemnum);

						// getChildAt indexes only the visible children, so the first visible
						// position is subtracted. For example, position 12 with first visible 10
						// gives child 2.
						ViewGroup itemLayout = (ViewGroup) mListView
								.getChildAt(itemnum
										- mListView.getFirstVisiblePosition());
						box = (Button) itemLayout
								.findViewById(R.id.chat_delete);
						// The row last touched may no longer be shown (the list got shorter).
						if (mListView.getChildAt(pos - mListView.getFirstVisiblePosition()) == null)
							pos = itemnum;
						// This is the delete button of the row touched last time, found the same
						// way.
						ViewGroup itemLayout1 = (ViewGroup) mListView
								.getChildAt(pos
										- mListView.getFirstVisiblePosition());
						box1 = (Button) itemLayout1
								.findViewById(R.id.chat_delete);
						System.out.println("Const.pos--->"+pos);
						System.out.println("VISIBLE--->"+View.VISIBLE);
						System.out.println("box1.getVisibility()--->"+box1.getVisibility());

						// When another row's button is open, this touch only closes it.
						// notifyDataSetChanged rebinds the rows, and bindView hides every delete
						// button. pos moves to the new row, and no swipe or open is handled.
						if (pos != itemnum
								&& box1.getVisibility() == View.VISIBLE) {

							mAdapter.notifyDataSetChanged();
							pos = itemnum;
							break;
						}
						pos = itemnum;
						// The row is captured for the dialog callbacks. The listener is attached
						// again on every up event, so it refers to the latest touched row.
						final int position1 = pos;
						// show() does not block, so the two lines after it run at once. The button
						// hides and rows rebind while the dialog is still open.
						box.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								new CustomDialog(ChatsActivity.this
										.getActivity())
										.setTitle("删除")
										.setMessage("确定删除?")
										.setCancelable(false)
										.setCanceledOnTouchOutside(false)
										.setPositiveButton(
												"确定",
												new android.content.DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// For msg_type 1 to 3, all messages with this buddy
														// and chat type are deleted, then the buddy's thread
														// rows of those types. For type 4 and 5, only this
														// thread row is deleted, by _id.
														mThreadsCursor
																.moveToPosition(position1);
														int msg_type = mThreadsCursor
																.getInt(mThreadsCursor
																		.getColumnIndexOrThrow("msg_type"));
														if (msg_type == 1
																|| msg_type == 2
																|| msg_type == 3) {

															long mBuddyId = mThreadsCursor
																	.getLong(mThreadsCursor
																			.getColumnIndexOrThrow("buddy_id"));
															int mChatType = mThreadsCursor
																	.getInt(mThreadsCursor
																			.getColumnIndexOrThrow("chat_type"));

															getActivity()
																	.getContentResolver()
																	.delete(Ws.MessageTable.CONTENT_URI,
																			"account_name=? AND buddy_id=? AND chat_type=?",
																			new String[] {
																					getAccountName(),
																					String.valueOf(mBuddyId),
																					String.valueOf(mChatType) });
															// The type list is written into the SQL. Only the
															// account and buddy are bound as arguments.
															String msgtype = "(1,3,2)";

															getActivity()
																	.getContentResolver()
																	.delete(Ws.ThreadTable.CONTENT_URI,
																			"account_name=? AND buddy_id=? AND msg_type in "
																					+ msgtype,
																			new String[] {
																					getAccountName(),
																					String.valueOf(mBuddyId) });
														} else if (msg_type == 4 || msg_type == 5) {
															int _id = mThreadsCursor
																	.getInt(mThreadsCursor
																			.getColumnIndexOrThrow("_id"));

															getActivity()
																	.getContentResolver()
																	.delete(Ws.ThreadTable.CONTENT_URI,
																			"_id=? ",
																			new String[] { String
																					.valueOf(_id) });
														}
														Toast.makeText(
																getActivity(),
																"删除成功", Toast.LENGTH_SHORT)
																.show();
														// Setting the same adapter again rebuilds every row
														// view from its current cursor.
														mListView
																.setAdapter(mAdapter);
														dialog.dismiss();
													}
												})
										.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).show();

								mAdapter.notifyDataSetChanged();
								box.setVisibility(View.GONE);
							}

						});
						System.out.println("差值--->Y:"+(endY-startY));
						System.out.println("差值--->X:"+(endX-startX));
						// Left swipe example: down at (300,100), up at (250,120) gives dx=-50 <
						// -30 and |dy|=20 <= 50. With the button hidden, it slides in.
						if (endX - startX < -30
								&& box.getVisibility() == View.GONE
								&& Math.abs(endY - startY) <= 50) {
							Animation mAnimationLeft = AnimationUtils
									.loadAnimation(getActivity(),
											R.anim.in);
							box.startAnimation(mAnimationLeft);
							box.setVisibility(View.VISIBLE);
							break;
						} else if ((endX - startX > -10 || Math.abs(endY
								- startY) <= 50)
								&& box.getVisibility() == View.VISIBLE) {

							mAdapter.notifyDataSetChanged();

							break;
						} else if ((endX - startX > -10 && Math.abs(endY
								- startY) <= 50)
								&& box.getVisibility() == View.GONE) {
							Log.d("position:", "position:" + position);
							mThreadsCursor.moveToPosition(position);
							int msgtype = mThreadsCursor
									.getInt(mThreadsCursor
											.getColumnIndexOrThrow("msg_type"));
							// Types 1 to 3 open the chat for this buddy and chat type, and type 4
							// opens the work list. Type 5 or any other value does nothing on a
							// tap.
							if (msgtype == 1
									|| msgtype == 2
									|| msgtype == 3) {
								Log.d("TYPE_MSG_MSG", "TYPE_MSG_MSG:");
								long buddyId = mThreadsCursor
										.getLong(mThreadsCursor
												.getColumnIndexOrThrow("buddy_id"));
								int chattype = mThreadsCursor
										.getInt(mThreadsCursor
												.getColumnIndexOrThrow("chat_type"));

								browerHistoryChat(buddyId, chattype);
							} else if (msgtype == 4) {
								Log.d("TYPE_MSG_HOMEWORK:",
										"TYPE_MSG_HOMEWORK:");
								((MainActivity)getActivity())
										.showWorkList();

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}

		});
		return view;

	}
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};

	/**
	 * Builds the filter popup anchored to the title bar. A tap on the title toggles it, and the
	 * arrow rotates up on show and down on dismiss. The animations are loaded at the end, but they
	 * are only used later from those callbacks.
	 */
	private void initPopwindow(View rootview) {
		mArrowDownView = rootview.findViewById(R.id.title_arrow);
		RelativeLayout commen_title = (RelativeLayout) rootview
				.findViewById(R.id.commen_title);
		mPopWindow = new ListPopupWindow(getActivity());
		mPopWindow.setModal(true);
		mPopWindow.setAnchorView(commen_title);
		mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mArrowDownView.startAnimation(mRotateDownAnima);
			}
		});
		mPopWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 当选中的不是当前的才去查询数据库
				if (mNoticetypeAdapter.getCurrentIndex() != position) {
					// 设置当前选中
					mNoticetypeAdapter.setCurrentIndex(position);
					// Position 0 selects types 4 and 5, position 1 selects types 1 to 3, and
					// position 2 selects all five. The noticetype labels must follow this order.
					String msgtype = "";
					switch (position) {
					case 0:
						msgtype = "('4','5')";
						break;
					case 1:
						msgtype = "('1','2','3')";

						break;
					case 2:
						msgtype = "('1','2','3','4','5')";

						break;
					}
					// Same query as in onCreateView, with the chosen type list added to the
					// selection text.
					mThreadsCursor = cr
							.query(Ws.ThreadTable.CONTENT_URI,
									THREAD_PORJECTION,
									"account_name=? AND msg_type in " + msgtype,
									new String[] { String
											.valueOf(getAccountName()) },
									"msg_receive_time desc");
					// changeCursor closes the previous cursor held by the adapter, so the activity
					// manages the new one instead (it requeries managed cursors on restart).
					((MainActivity)getActivity()).stopManagingCursor(mAdapter.getCursor());
					((MainActivity)getActivity()).startManagingCursor(mThreadsCursor);
					mAdapter.changeCursor(mThreadsCursor);

				}
				mPopWindow.dismiss();
			}
		});
		// Popup labels come from the noticetype array, and the adapter keeps the selected index
		// checked by the click handler.
		mNoticetypeAdapter = new NoticetypeAdapter(getActivity(),
				Arrays.asList(getActivity().getResources().getStringArray(
						R.array.noticetype)));
		mPopWindow.setAdapter(mNoticetypeAdapter);
		title_name_layout = (RelativeLayout) rootview
				.findViewById(R.id.title_name_layout);
		title_name_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mPopWindow.isShowing()) {
					mPopWindow.show();
					mArrowDownView.startAnimation(mRotateUpAnima);
				} else {
					mPopWindow.dismiss();
				}
			}
		});
		mRotateUpAnima = AnimationUtils.loadAnimation(getActivity(),
				R.anim.arrow_up);
		mRotateDownAnima = AnimationUtils.loadAnimation(getActivity(),
				R.anim.arrow_down);
	}

	/**
	 * 打开历史聊天记录
	 */
	void browerHistoryChat(long buddyId, int chattype) {
		// Opens NewChatActivity for the buddy and chat type, passing an empty string as the third
		// argument.
		startActivity(NewChatActivity.getIntent(getActivity(), buddyId, "",
				chattype));
	}

	/**
	 * newView inflates a ChatListItem and calls init with the cursor. bindView fills the item from
	 * the cursor and hides its delete button, which is how every notifyDataSetChanged call above
	 * closes open buttons.
	 */
	private final class ThreadAdapter extends CursorAdapter {
		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public ThreadAdapter(Context context, Cursor c) {
			super(context, c);
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ChatListItem listItem = (ChatListItem) view;
			listItem.bindView(cursor);
			final Button box1 = (Button) view.findViewById(R.id.chat_delete);
			box1.setVisibility(View.GONE);
			cursor.getPosition();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			final ChatListItem listItem = (ChatListItem) mLayoutInflater
					.inflate(R.layout.chat_history_list_item, parent, false);
			listItem.init(cursor);
			return listItem;
		}

	}

	void updateViews() {

	}

}
