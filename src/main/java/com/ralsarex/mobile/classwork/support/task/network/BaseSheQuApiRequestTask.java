/*
 * Builds the HTTP request shared by all endpoint tasks. A subclass gives a relative path and a
 * response parser, and this class appends the path to the base URL, adds the access token when
 * auth is on, and can sign the parameters. It then encodes them as a query string, a URL-encoded
 * form, or a multipart body with one file. Building a request changes mParams and mRequestUrl in
 * place. The raw reply text is logged and then handed to the subclass's onHandleResponse.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;
import com.ralsarex.mobile.classwork.support.utils.FileUtil;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public abstract class BaseSheQuApiRequestTask<T> extends AbstractAsyncRequestTask<T> {

	private static final String 			MP_BOUNDARY 			= "--7cd4a6d158c";
	private static final String 			MULTIPART_FORM_DATA 	= "multipart/form-data";
	private static final String 			BOUNDARY 				= "7cd4a6d158c";
	private static final String 			END_MP_BOUNDARY 		= "--" + BOUNDARY + "--";

	private static final int 				MAX_UPLOAD_IMAGE_SIZE 	= 400;

	private static final String 			ERROR_EXPIRED_TOKEN 	= "expired_token";
	private static final String 			ERROR_ACCESS_DENIED 	= "access_denied";

	/**
	 * HandleFile uses this as both the field name and the filename; getHttpPost uses
	 * mUploadFileKey instead.
	 */
	private static final String 			UPLOAD_FILE_KEY 		= "file";
	/**
	 * Bundle key whose value, if any, is the path of a file to upload.
	 */
	protected String 						mUploadFileKey 			= "file";

	/**
	 * Subclasses set this in their constructors; when it is true and auth is on, a sig field is
	 * added.
	 */
	protected boolean needsig=false;

	/**
	 * Held by reference, so token and sig are written into the caller's bundle.
	 */
	private Bundle 							mParams;

	public BaseSheQuApiRequestTask(String url, boolean needAuth, RequestMethod method, Bundle params) {
		super(url, needAuth, method);
		mParams = params;
	}

	/**
	 * The base URL comes from the classwork.api system property or a built-in default; chaining
	 * through the three-argument constructor turns auth on.
	 */
	public BaseSheQuApiRequestTask(Bundle params, RequestMethod method) {
		this(System.getProperty("classwork.api", "http://203.0.113.10:4840"), method, params);
		L.d("","BaseSheQuApiRequestTask===========");
		
	}

	public BaseSheQuApiRequestTask(boolean needAuth, RequestMethod method, Bundle params) {
		this(System.getProperty("classwork.api", "http://203.0.113.10:4840"), needAuth, method, params);
	}

	public BaseSheQuApiRequestTask(String url, RequestMethod method, Bundle params) {
		this(url, true, method, params);
	}

	/**
	 * Joins base and path with one slash: base api/ or api plus work/list both give api/work/list;
	 * an empty or null path leaves the URL unchanged.
	 */
	private void handleRequestUrl() {
		String requestPath = getRequestPath();
		if (!TextUtils.isEmpty(requestPath)) {
			if (mRequestUrl.endsWith("/"))
				mRequestUrl += requestPath;
			else
				mRequestUrl += "/" + requestPath;
		}
	}

	protected abstract String getRequestPath();

	public void setUploadFileKey(String key) {
		mUploadFileKey = key;
	}
	
	

	@Override
	protected HttpPost getHttpPost() throws Exception {
		handleRequestUrl();
		HttpPost httpPost = new HttpPost(mRequestUrl);
		
		L.w(this, "============================================");

		// Removed first so the file path is neither signed nor sent as a text field.
		String fileAbsolutePath = mParams.getString(mUploadFileKey);
		mParams.remove(mUploadFileKey);
		if (mNeedAuth) {
			// Added before signing, so the token is covered by sig.
			mParams.putString("token", SchoolApp.getInstance().getSQAccessToken());
			
			if(needsig){
				// signature: sorted key=value pairs followed by the app secret, MD5-hashed
				StringBuilder bur=new StringBuilder();
			    // Sorting the keys makes the input independent of bundle order: a=1, b=2, token=t
			    // gives a=1b=2token=t, then the app secret, with no separators.
			    TreeSet<String> ts = new TreeSet<String>(mParams.keySet());
			    for( String key : ts ){

			    		
			    	  if(!mUploadFileKey.equals(key)){
			    	   bur.append(key+"="+mParams.getString(key));
			    	  }
			      
			    }
			    bur.append(SchoolApp.getInstance().getSQAppSerect());
			    // Stored after the loop, so sig is never part of its own input.
			    mParams.putString("sig", Utilities.md5(bur.toString()));
			}

			// With a file, every field becomes a UTF-8 text part and the file is attached last
			// under mUploadFileKey; otherwise a URL-encoded form is sent.
			if (!TextUtils.isEmpty(fileAbsolutePath)) {
				MultipartEntity multipartEntity = new MultipartEntity();
		
				for (String key : mParams.keySet()) {
					multipartEntity.addPart(key, new StringBody(mParams.getString(key), Charset.forName(HTTP.UTF_8)));
				}
				multipartEntity.addPart(mUploadFileKey, new FileBody(new File(fileAbsolutePath)));
				httpPost.setEntity(multipartEntity);

				return httpPost;
			} else {
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				for (String key : mParams.keySet()) {
					// "attachments" holds a comma-terminated list; each item is sent as its own field
					if(key.equalsIgnoreCase("attachments")){
						String attachments=mParams.getString("attachments");
						if("".equalsIgnoreCase(attachments)){
							continue;
						}
						// Drops the trailing comma, then splits: 5,7, is sent as attachments=5 and
						// attachments=7; an empty value sends no attachments field.
						attachments=attachments.substring(0,attachments.length()-1);
						String[] attachmentIds=attachments.split(",");
						
						for(int i=0;i<attachmentIds.length;i++){
							L.d("","BaseSheQuApiRequestTask=========:=="+attachmentIds[i]);
							nameValuePairs.add(new BasicNameValuePair("attachments", attachmentIds[i]));
						}
					}else{
						nameValuePairs.add(new BasicNameValuePair(key, mParams.getString(key)));
					}
				}
				
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
				return httpPost;
			}
		} else {
			// Without auth, no token or signature is added and every field goes into a plain
			// URL-encoded form, with no attachments splitting and no file part.
			if (mParams != null) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				
				for (String key : mParams.keySet()) {
					nameValuePairs.add(new BasicNameValuePair(key, mParams.getString(key)));
					
				}
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
				return httpPost;
			}
		}
		return httpPost;

	}
	@Override
	protected HttpGet getHttpGet() throws Exception {
		
		handleRequestUrl();

		
		if (mNeedAuth) {
			mParams.putString("token", SchoolApp.getInstance().getSQAccessToken());
			
			if(needsig){
				StringBuilder bur=new StringBuilder();
		    // Same sorted signing as in getHttpPost, but every key is included because no file key
		    // is removed here.
		    TreeSet<String> ts = new TreeSet<String>(mParams.keySet());
		    for( String key : ts ){

		      bur.append(key+"="+mParams.getString(key));
		 
		      
		    }
		    bur.append(SchoolApp.getInstance().getSQAppSerect());
		    mParams.putString("sig", Utilities.md5(bur.toString()));
			}
			
			
            StringBuilder sBuilder = new StringBuilder();
			boolean hasParam = false;
			
			// Values are URL-encoded as UTF-8 and keys are not, e.g. name=a b becomes name=a+b;
			// pairs are joined with &.
			for (String key : mParams.keySet()) {
				if (hasParam) {
					sBuilder.append("&");
				} else {
					hasParam = true;
				}
				sBuilder.append(key + "=" + URLEncoder.encode(String.valueOf(mParams.getString(key)), HTTP.UTF_8));
			}

			mRequestUrl += "?" + sBuilder.toString();
			
		}else{
			
			if(mParams != null){
				
				
				StringBuilder sBuilder = new StringBuilder();
				boolean hasParam = false;
				
				for (String key : mParams.keySet()) {
					if (hasParam) {
						sBuilder.append("&");
					} else {
						hasParam = true;
					}
					sBuilder.append(key + "=" + URLEncoder.encode(String.valueOf(mParams.getString(key)), HTTP.UTF_8));
				}

				mRequestUrl += "?" + sBuilder.toString();
				
			}
		}

		HttpGet httpGet = new HttpGet(mRequestUrl);
		httpGet.setHeader("Referer", mRequestUrl);

		return httpGet;

	}
	
	@Override
	protected T handleResponse(String response) throws Exception {
		
		L.d(this, "handleResponse**********:"+response);
		return onHandleResponse(response);
		
	}

	protected abstract T onHandleResponse(String response) throws Exception;

	@Override
	protected void HandleServerException(int statusCode, String response) throws Exception {
		super.HandleServerException(statusCode, response);
	}

	/**
	 * Writes the given file into out as a multipart form-data file part.
	 */
	protected void HandleFile(ByteArrayOutputStream out, String path) throws IOException {
		// Part header: the opening boundary, a Content-Disposition naming UPLOAD_FILE_KEY, and the
		// blank line that ends the headers.
		StringBuilder sb = new StringBuilder();
		sb.append(MP_BOUNDARY).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(UPLOAD_FILE_KEY).append("\"; filename=").append("\"").append(UPLOAD_FILE_KEY).append("\"\r\n");
		sb.append("\r\n");

		// getBytes() without an argument uses the platform default charset.
		out.write(sb.toString().getBytes());
		
		byte[] imgBytes = FileUtil.LoadFilebyte(path);
		out.write(imgBytes);

		// CRLF ends the content and the closing boundary ends the body, so only one file part can
		// be written before the body is closed.
		out.write(("\r\n" + END_MP_BOUNDARY).getBytes());
	}
	
}
