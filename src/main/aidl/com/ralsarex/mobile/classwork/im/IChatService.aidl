package com.ralsarex.mobile.classwork.im;

import com.ralsarex.mobile.classwork.im.IUploadFileListener;

/**
 * 聊天服务接口
 */
interface IChatService {
	void registerUploadListener(IUploadFileListener listener);

	void unregisterUploadListener(IUploadFileListener listener);

	/** 当前聊天对象，chattype 0 单聊 1 群聊；离开时为 -1 */
	void setActiveBuddyId(long buddyId, int chattype);

	/** id 不为0时重发该条消息 */
	void sendPicFile(long toId, String filePath, int chattype, long id);

	void sendVoiceFile(long toId, String filePath, int chattype, int time, long id);

	void send(String message);

	boolean ready();

	void logout();

	void login(String token, String name, long id);
}
