package com.ralsarex.mobile.classwork.support.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.support.exception.NetworkNotAvaiableException;
import com.ralsarex.mobile.classwork.support.exception.SchoolException;
import com.ralsarex.mobile.classwork.support.exception.ServerException;
import com.ralsarex.mobile.classwork.support.exception.TokenExpiresException;
import com.ralsarex.mobile.classwork.support.utils.L;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求任务：后台发出子类构造的HttpGet/HttpPost，在主线程回调onSucceed或onFailed
 */
public abstract class AbstractAsyncRequestTask<T> extends AsyncTask<Void, Void, T> implements
        IManageableTask {

    public enum RequestMethod {
        GET, POST
    }

    protected String mRequestUrl;
    protected boolean mNeedAuth;
    protected Gson gson = new Gson();

    private RequestMethod mMethod;
    private RequestManager mManager;
    private Exception mException;
    private boolean mSucceed = false;

    public AbstractAsyncRequestTask(String url, boolean needAuth, RequestMethod method) {
        mRequestUrl = url;
        mNeedAuth = needAuth;
        mMethod = method;
    }

    protected abstract HttpGet getHttpGet() throws Exception;

    protected abstract HttpPost getHttpPost() throws Exception;

    /** 默认把返回内容解析为JSON对象 */
    protected T handleResponse(String response) throws Exception {
        return handleResponse(new JSONObject(response));
    }

    protected T handleResponse(JSONObject json) throws Exception {
        return null;
    }

    /**
     * 处理非2xx的返回：token过期、带desc的业务失败，其余为服务器错误
     */
    protected void HandleServerException(int statusCode, String response) throws Exception {
        if (response != null && response.contains("expired_token")) {
            throw new TokenExpiresException();
        }
        String desc = null;
        try {
            desc = new JSONObject(response).optString("desc", null);
        } catch (JSONException e) {
            // 不是JSON
        }
        if (!TextUtils.isEmpty(desc)) {
            throw new SchoolException(desc);
        }
        throw new ServerException(statusCode);
    }

    private T request() throws Exception {
        if (!SchoolApp.getInstance().isNetworkAvailable()) {
            throw new NetworkNotAvaiableException();
        }
        HttpUriRequest request = mMethod == RequestMethod.GET ? getHttpGet() : getHttpPost();
        int statusCode;
        String response;
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            CloseableHttpResponse httpResponse = client.execute(request);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            httpResponse.close();
        } catch (IOException e) {
            L.e(this, e);
            throw new NetworkNotAvaiableException();
        } finally {
            client.close();
        }
        if (statusCode < 200 || statusCode >= 300) {
            HandleServerException(statusCode, response);
        }
        return handleResponse(response);
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            T result = request();
            mSucceed = true;
            return result;
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        leaveManager();
        if (mSucceed) {
            onSucceed(result);
        } else {
            onFailed(mException);
        }
    }

    @Override
    protected void onCancelled() {
        leaveManager();
    }

    private void leaveManager() {
        if (mManager != null) {
            mManager.removeTask(this);
        }
    }

    /** 请求成功（主线程） */
    protected void onSucceed(T result) {
        L.d(this, "onSucceed");
    }

    /** 请求失败（主线程） */
    protected void onFailed(Exception e) {
        L.e(this, e);
    }

    /**
     * 在调用线程上执行请求
     *
     * @return 结果，失败时为null
     */
    public T syncExecute() {
        return doInBackground();
    }

    public boolean isSucceed() {
        return mSucceed;
    }

    @Override
    public boolean stop(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning);
    }

    @Override
    public void setRequestManager(RequestManager manager) {
        mManager = manager;
    }
}
