/*
 * Holds two child fragments, a contact list and a contact group list, in R.id.container and
 * switches between them with a radio group. The title text follows the selection. onCreate shows
 * the contact list first, and the title is set to match in onViewCreated. Each switch replaces the
 * container's fragment, reusing a child found by its class-name tag or creating a new one. The
 * left title button toggles MainActivity's menu.
 */
package com.ralsarex.mobile.classwork.ui.im;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.ui.base.BaseAppFragment;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

public class ChatsFragment extends BaseAppFragment {
	/**
	 * 从通知栏点击打开
	 */
	private static final String EXTRAS_NOTIFY = "extras_notify";
	private ChatContactFragment chatContactFragment;
	private ChatContactGroupFragment chatGroupFragment;
	private FragmentTransaction transaction;
	private RadioGroup radio;
	private ImageButton title_btn_left;
	private ImageButton title_btn_right;
	private ImageButton title_btn_right2;
	private TextView title_name;
	// 左菜单栏点击事件
	private View.OnClickListener mOnClickTitleLeft = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).toggle();
		}
	};

	/**
	 * The caller's from value is stored in the arguments under EXTRAS_NOTIFY.
	 */
	public static ChatsFragment newInstance(String from) {
		ChatsFragment f = new ChatsFragment();
		Bundle b = new Bundle();
		b.putString(EXTRAS_NOTIFY, from);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A committed FragmentTransaction can't be reused, so this one and each tab change below
		// begin a fresh one from the child manager.
		transaction = getChildFragmentManager().beginTransaction();
		chatContactFragment = getChatContactFragment();
		transaction.replace(R.id.container, chatContactFragment);
		transaction.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat, container, false);
		radio = (RadioGroup) view.findViewById(R.id.chat_radio);
		// 标题
		title_name = (TextView) view.findViewById(R.id.title_name);
		// 标题左边按钮
		title_btn_left = (ImageButton) view.findViewById(R.id.title_btn_left);
		// 标题右边按钮
		title_btn_right = (ImageButton) view.findViewById(R.id.title_btn_right);
		title_btn_right2 = (ImageButton) view.findViewById(R.id.title_btn_right2);
		title_btn_left.setImageResource(R.drawable.btn_backhome);
		title_btn_right.setImageResource(R.drawable.btn_writesms);
		title_btn_right2.setImageResource(R.drawable.btn_back);
		title_btn_left.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Matches the title to the contact list shown first in onCreate.
		title_name.setText(R.string.chat_contact);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		title_btn_left.setOnClickListener(mOnClickTitleLeft);
		// The listener is attached here, after onCreateView has set radio and title_name.
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.chat_contact:
					title_name.setText(R.string.chat_contact);
					transaction = getChildFragmentManager()
							.beginTransaction();
					chatContactFragment = getChatContactFragment();
					transaction
							.replace(R.id.container, chatContactFragment);
					transaction.commit();
					break;
				case R.id.chat_contact_group:
					title_name.setText(R.string.chat_contact_group);
					transaction = getChildFragmentManager()
							.beginTransaction();
					chatGroupFragment = getChatGroupFragment();
					transaction.replace(R.id.container, chatGroupFragment);
					transaction.commit();
					break;
				default:
					break;
				}
			}

		});

	}

	/**
	 * Returns the group fragment registered under its class-name tag, or a new instance when the
	 * child manager has none.
	 */
	private ChatContactGroupFragment getChatGroupFragment() {
		ChatContactGroupFragment contactFragment = (ChatContactGroupFragment) getChildFragmentManager()
				.findFragmentByTag(ChatContactGroupFragment.class.getName());
		if (contactFragment == null) {
			contactFragment = ChatContactGroupFragment.newInstance();
		}
		return contactFragment;
	}

	/**
	 * Same lookup as above, for the contact list fragment.
	 */
	private ChatContactFragment getChatContactFragment() {
		ChatContactFragment contactFragment = (ChatContactFragment) getChildFragmentManager()
				.findFragmentByTag(ChatContactFragment.class.getName());
		if (contactFragment == null) {
			contactFragment = ChatContactFragment.newInstance();
		}
		return contactFragment;
	}


}
