/*
 * Downloads an HTTP response body to a file through HttpBaseAccessor's client, request field and
 * mStoped flag. execute calls access, which builds a POST when mMethod is 1 and a GET otherwise.
 * It turns the fields of one object into headers and another parameter into a query string or
 * body, then streams the response into a temporary file and renames it to the save path. An
 * optional OnProgressListener hears about progress at most once per mInterval milliseconds, and
 * setting mStoped ends the copy early.
 */
package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class BLDownLoadAccessser extends HttpBaseAccessor {

	private static final String TAG = BLDownLoadAccessser.class.getName();
	
	private OnProgressListener mOnProgressListener;
	/**
	 * Minimum milliseconds between progress callbacks; zero or less turns callbacks off even when
	 * a listener is set.
	 */
	private int mInterval;
	
	/**
	 * Uses method 2, which access sends as a GET with object parameters appended as a query
	 * string.
	 */
	public BLDownLoadAccessser(Context context) {
		super(context,2);
	}
	
	public BLDownLoadAccessser(Context context, int method) {
		super(context,method);
	}
	
	/**
	 * Same as the four-argument form with no header object. Returns true when the file reached its
	 * save path, false when stopped or when the rename failed, and null after any exception, which
	 * onException logs first.
	 */
	public Boolean execute(String url, Object param1, DownloadParameter param2) {
		Boolean result;
		try {
			result = this.access(url, null, param1, param2);
		} catch (Exception e) {
			this.onException(e);
			result = null;
		}
		return result;
	}
	
	public Boolean execute(String url, Object param1, Object param2, DownloadParameter param3) {
		Boolean result;
		try {
			result = this.access(url, param1, param2, param3);
		} catch (Exception e) {
			this.onException(e);
			result = null;
		}
		return result;
	}
	
	
	/**
	 * Throws on any setup or transfer failure; the execute methods convert that into a null
	 * result.
	 */
	@SuppressWarnings("rawtypes")
	protected Boolean access(String url, Object param1, Object param2, DownloadParameter param3) throws Exception{
		// Parent folders of both paths are created first so the temp file can be opened and the
		// rename has a target folder.
		File tmpFile = new File(param3.getTempFilePath());
		tmpFile.getParentFile().mkdirs();
		File desFile = new File(param3.getSaveFilePath());
		desFile.getParentFile().mkdirs();
		BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        
        try {
        	String url_ = null;
        	HttpResponse mHttpResponse = null;
        	long totalSize = 0;
        	long fileSize = 0;
        	long startTime = System.currentTimeMillis();
        	
            if(this.mMethod == 1) {
            	mHttpRequest = new HttpPost();
            } else {
            	mHttpRequest = new HttpGet();
            }
            setHttpHeadParam(param1);
            
            url_ = this.addBodyParam(param2, url);
            mHttpRequest.setURI(new URI(url_));
            
            mHttpResponse = this.getHttpClient().execute(mHttpRequest);
            
            // Any status other than 200 becomes an exception, so the caller gets null rather than
            // a file holding an error page.
            if(mHttpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	throw new SocketException("Status Code : " + mHttpResponse.getStatusLine().getStatusCode());
            }
            
            // Apache HttpClient reports a negative length when it is unknown, and the listener
            // receives that value unchanged.
            fileSize = mHttpResponse.getEntity().getContentLength();
            
            if(this.mOnProgressListener != null && mInterval > 0) {
            	this.mOnProgressListener.onProgress(0, fileSize);
            }
            bis = new BufferedInputStream(mHttpResponse.getEntity().getContent());
            tmpFile.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile));                
            byte data[] = new byte[1024];
            int len = 0;
            
            // Copies in 1024-byte chunks and checks the stop flag before each write. A stop leaves
            // the partial temp file in place and returns false, while the finally block still
            // closes both streams.
            while ((len = bis.read(data,0,data.length)) != -1) {
                if(mStoped) {
                	return false;
                }
            	bos.write(data, 0, len);
            	totalSize += len;
            	if(this.mOnProgressListener != null && mInterval > 0) {
            		long nowTime = System.currentTimeMillis();
            		long interval = nowTime - startTime;
            		
            		// Reports only when at least mInterval ms have passed since the last report:
            		// with 500, a chunk at 300 ms is silent and one at 520 ms reports. No report
            		// is forced after the final chunk, so the last callback may show less than the
            		// full size.
            		if(interval >= mInterval) {
            			this.mOnProgressListener.onProgress(totalSize, fileSize);
            			startTime = nowTime;
            		}
            	}
            }
                	
            bos.flush();
            bos.close();
            // A stop that arrives after the last chunk is still honoured, so the temp file is not
            // renamed.
            if(mStoped) {
            	return false;
            }
            // The temp file is moved rather than copied, and whether the move succeeds decides the
            // return value.
            if(tmpFile.renameTo(desFile)) {
            	return true;
            } else {
            	return false;
            }
        } finally {
            if(bos != null) {
            	try {
            		bos.close();
            	} catch (IOException e) {
            		BLLog.e(TAG, e.getMessage(), e);
            	}
            }
            if (bis != null) {
                try {
                	bis.close();
                } catch (IOException e) {
                	BLLog.e(TAG, e.getMessage(), e);
                }
            }
        }
	}
	
	/**
	 * Adds one header per non-null field returned by DataParseUtils.getFields, named after the
	 * field, with String.valueOf of its value; a null param adds nothing.
	 */
	@SuppressWarnings("rawtypes")
	private void setHttpHeadParam(Object param) throws Exception {
		if (param != null) {
			Class clazz = param.getClass();
			Iterator it = DataParseUtils.getFields(clazz, Object.class).iterator();

			while (it.hasNext()) {
				Field f = (Field) it.next();
				f.setAccessible(true);
				
				if(f.get(param) != null) {
					this.mHttpRequest.addHeader(f.getName(),String.valueOf(f.get(param)));
				}
			}
		}
	}
	
	/**
	 * String and byte[] params become the request body and need mMethod 1, because the request is
	 * cast to HttpPost. Other objects are read field by field: mMethod 2 appends them to url,
	 * mMethod 1 sends a UTF-8 form body, and any other method drops them. The url changes only in
	 * the query-string case.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String addBodyParam(Object param, String url) throws Exception {
		if (param != null) {
			if(param instanceof String){
				StringEntity reqEntity = new StringEntity((String) param,"UTF-8");
				((HttpPost)this.mHttpRequest).setEntity(reqEntity);
			}else if(param instanceof byte[]){
				ByteArrayEntity reqEntity = new ByteArrayEntity((byte[])param);
				((HttpPost)this.mHttpRequest).setEntity(reqEntity);
			}else{
				Class clazz = param.getClass();
				List<Field> fields = DataParseUtils.getFields(clazz, Object.class);
				switch(mMethod) {
					case 2:	
						StringBuilder param_sb = new StringBuilder();
						
						for(Field f : fields) {
							f.setAccessible(true);
							
							if(f.get(param) != null) {
								param_sb.append('&');
								param_sb.append(f.getName());
								param_sb.append('=');
								param_sb.append(URLEncoder.encode(String.valueOf(f.get(param)), "UTF-8"));
							}
						}
						
						// Each pair was written with a leading '&', and the first one becomes '?':
						// fields a="x y", b=null and c=3 give "?a=x+y&c=3".
						if(param_sb.length() > 0) {
							param_sb.replace(0, 1, "?");
							url += param_sb.toString();
						}
						
					break;
					case 1:
						List<NameValuePair> reqParam = new ArrayList<NameValuePair>();
						
						for(Field f : fields) {
							f.setAccessible(true);
							
							if(f.get(param) != null) {
								reqParam.add(new BasicNameValuePair(f.getName(),String.valueOf(f.get(param))));
							}
						}
						
						UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(reqParam,"UTF-8");
						((HttpPost)this.mHttpRequest).setEntity(reqEntity);
					break;
					}
			}
		}
		
		return url;
	}
	
	/**
	 * Logs and swallows the failure; a subclass can override this to react, while execute still
	 * returns null afterwards.
	 */
	protected void onException(Exception e) {
		BLLog.e(TAG,e.getMessage(),e);
	}
	
	/**
	 * A null listener or an interval of zero or less means no progress callbacks.
	 */
	public void setOnProgressListener(OnProgressListener listener, int interval) {
		this.mOnProgressListener = listener;
		this.mInterval = interval;
	}
	
	public OnProgressListener getOnProgressListener() {
		return this.mOnProgressListener;
	}
	
	public void setInterval(int interval) {
		this.mInterval = interval;
	}
	
	public int getInterval() {
		return this.mInterval;
	}
	
	/**
	 * curSize counts the bytes written so far; totalSize is the content length read before the
	 * copy began.
	 */
	public interface OnProgressListener {
		void onProgress(long curSize, long totalSize);
	}
}
