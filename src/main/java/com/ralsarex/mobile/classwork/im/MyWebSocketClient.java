package com.ralsarex.mobile.classwork.im;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * WebSocket客户端，把连接事件交给监听者
 */
public class MyWebSocketClient extends WebSocketClient {

	/**
	 * 连接事件监听
	 */
	public interface WebSocketClientListener {
		void onOpen(ServerHandshake handshakedata);

		void onMessage(String message);

		void onClose(int code, String reason, boolean remote);

		void onError(Exception ex);
	}

	private volatile WebSocketClientListener mListener;

	public MyWebSocketClient(String url) throws URISyntaxException {
		super(new URI(url));
	}

	public void setWebSocketClientListener(WebSocketClientListener listener) {
		mListener = listener;
	}

	public void removeListener() {
		mListener = null;
	}

	// 移除监听后仍可能收到事件(如close之后的onClose)，此时丢弃
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		WebSocketClientListener listener = mListener;
		if (listener != null) {
			listener.onOpen(handshakedata);
		}
	}

	@Override
	public void onMessage(String message) {
		WebSocketClientListener listener = mListener;
		if (listener != null) {
			listener.onMessage(message);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		WebSocketClientListener listener = mListener;
		if (listener != null) {
			listener.onClose(code, reason, remote);
		}
	}

	@Override
	public void onError(Exception ex) {
		WebSocketClientListener listener = mListener;
		if (listener != null) {
			listener.onError(ex);
		}
	}
}
