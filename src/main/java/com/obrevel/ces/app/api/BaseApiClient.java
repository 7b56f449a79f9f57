/*
 * Forms the base for HTTP API clients. The constructor builds one pooled, thread-safe Apache
 * HttpClient that subclasses share. createPost stamps each POST with client, user and device
 * headers, and executeOrThrow sends it and rejects any status other than 200. When a
 * Connectionable is passed, execute records the live request, response and content stream on it
 * under its lock and checks isStop around each step, so a stopped call ends in
 * InterruptedIOException. getUniqueID derives the device header value from the device and SIM IDs.
 */
package com.obrevel.ces.app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obrevel.ces.app.AcegConstants;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.common.Tools;
import com.obrevel.conn.Connectionable;
import com.obrevel.conn.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public abstract class BaseApiClient {
	
	protected HttpClient httpClient;
	private String deviceId;
    /**
     * Group 1 is greedy, so the last eight digits always split into year, month and day, and all
     * leading digits become the check number.
     */
    static Pattern datePattern = Pattern.compile("^(\\d+)(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)$");

	/**
	 * The constructor is package-private, so only subclasses in this package can create instances.
	 * The pool holds at most 40 connections, 20 per route. It waits 30 s for a pooled connection
	 * and for connect, and 100 s between reads. Only the plain http scheme on port 80 is
	 * registered.
	 */
	BaseApiClient(){
		HttpParams httpParams = new BasicHttpParams();
	       // Expect-continue is off, so the body is sent without waiting for a 100 reply.
	       HttpProtocolParams.setUseExpectContinue(httpParams, false);
	       HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	       HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
	       
	       ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(20));
	       ConnManagerParams.setMaxTotalConnections(httpParams, 40);
	       ConnManagerParams.setTimeout(httpParams, 30 * 1000);
	       HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
	       HttpConnectionParams.setSoTimeout(httpParams, 100 * 1000);
	       
	       SchemeRegistry registry = new SchemeRegistry();
	       registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	       
	       ClientConnectionManager connManager = new ThreadSafeClientConnManager(
	    		   httpParams,
	    		   registry
	       );
	       
	       this.httpClient = new DefaultHttpClient(connManager, httpParams);
	}
    
    /**
     * Starts from a built-in default date. Year, month and day are replaced only when the header
     * matches datePattern and its leading number equals (year - 198) times (|day - month| + 1).
     * The time of day stays the current time. A missing header, a mismatch or a parse error leaves
     * the default.
     */
    static long parseExpireDate(Header pkgTime){
    	 Calendar c = Calendar.getInstance();
         c.set(Calendar.YEAR, 2029);
         c.set(Calendar.MONTH, 11);
         c.set(Calendar.DAY_OF_MONTH, 29);
         try {
	         if(pkgTime != null) {
	             Matcher m = datePattern.matcher(pkgTime.getValue());
	             if(m.matches()) {
	                 int n1 = Integer.parseInt(m.group(1), 10);
	                 int yyyy = Integer.parseInt(m.group(2), 10);
	                 int MM = Integer.parseInt(m.group(3), 10);
	                 int dd = Integer.parseInt(m.group(4), 10);
	                 if(n1 == ((yyyy - 198) * ((Math.abs(dd - MM)) + 1))) {
	                     c.set(Calendar.YEAR, yyyy);
	                     // Calendar months are zero-based, hence MM - 1.
	                     c.set(Calendar.MONTH, MM - 1);
	                     c.set(Calendar.DAY_OF_MONTH, dd);
	                 }
	             }
	         }
         }catch (Exception e) {
			e.printStackTrace();
		}
        return c.getTimeInMillis();
    }
    
    /**
     * 获取当前手机基带版本号
     * @return String 手机基带版本号
     */
    protected static String getBasebandVersion()
    {
    	try
    	{
    		// Calls the hidden SystemProperties.get(key, default) by reflection. Any failure,
    		// including a missing class or method, is printed and returns an empty string.
    		Class<?> clazz = Class.forName("android.os.SystemProperties");
    		Method getMethod = clazz.getMethod("get", String.class, String.class);
    		return (String) getMethod.invoke(null, "gsm.version.baseband", "");
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
		return "";
    }
    
    /**
     * Sets X-DM to this app's version name when a package named AUTOHORITY is installed, otherwise
     * to "N". Each call scans the full installed-package list.
     */
    protected static void addVersionHeader(AcegContext context, HttpUriRequest httpRequest){
    	String versionName = "";
		boolean isInstalled = false;
		PackageManager pkgMgr = context.getPackageManager();
		List<PackageInfo> pkgList = pkgMgr.getInstalledPackages(0);
		int n = pkgList.size();
		for(int index = 0; index < n; ++index){
			PackageInfo p = pkgList.get(index);
			if(AcegConstants.AUTOHORITY.equals(p.packageName)){
				isInstalled = true;
				versionName = p.versionName;
				break;
			}
		}
		httpRequest.setHeader("X-DM", (isInstalled ? String.valueOf(versionName):"N"));
    }
    
    /**
     * Without a Connectionable, the call is passed straight through. Otherwise every state change
     * happens inside synchronized(connectionable), and isStop is checked after each step. A stop
     * therefore overrides both success and a thrown error, and the caller gets
     * InterruptedIOException instead.
     */
    private HttpResponse execute(HttpClient client, HttpUriRequest request, Connectionable connectionable) throws IOException{
    	
    	if(connectionable == null)
    		return client.execute(request);
    	
    	synchronized(connectionable){
    		if(connectionable.isStop())
    			throw new InterruptedIOException();
    		connectionable.setRequest(request);
    	}
    	
    	HttpResponse response;
		try{
			response = client.execute(request);
		}catch(Throwable t){
			synchronized(connectionable){
				connectionable.setRequest(null);
				if(connectionable.isStop())
					throw new InterruptedIOException();
				connectionable.setResponse(null);
			}
			throw t;
		}
		synchronized(connectionable){
			connectionable.setRequest(null);
			if(connectionable.isStop())
				throw new InterruptedIOException();
			connectionable.setResponse(response);
		}
		InputStream inputStream = null;
		try{
			HttpEntity entity = response.getEntity();
			if(entity != null){
				// The entity is wrapped with the connectionable and its stream is opened here, so
				// the stream can be recorded on the connectionable before returning.
				entity = new HttpEntityWrapper(entity, connectionable);
				response.setEntity(entity);
				inputStream = entity.getContent();
			}
		}catch(Throwable t){
			synchronized(connectionable){
				connectionable.setInputStream(null);
				connectionable.setRequest(null);
				if(connectionable.isStop())
					throw new InterruptedIOException();
			}
			throw t;
		}
		synchronized(connectionable){
			connectionable.setInputStream(inputStream);
			connectionable.setRequest(null);
			if(connectionable.isStop())
				throw new InterruptedIOException();
		}
		return response;
			
    }
    
    /**
     * Never returns null: a missing user-info map becomes an immutable empty map, so a lookup of
     * an absent key yields null rather than failing on a null map.
     */
    protected Map getUserInfo(AcegContext context){
    	Map userInfo = context.getUserInfo();
		if(userInfo == null){
			userInfo = Collections.emptyMap();
		}
		return userInfo;
    }
    
    /**
     * Any status other than 200, including other 2xx codes, throws ApiException. Its message
     * contains no '@', so the exception is uncategorized.
     */
    protected final HttpResponse executeOrThrow(HttpUriRequest request, Connectionable connectionable) throws IOException{
    	HttpResponse response = execute(this.httpClient, request, connectionable);
    	StatusLine responseStatus = response.getStatusLine();
        int statusCode = responseStatus.getStatusCode();
        if(statusCode != 200){
            // The reply is read to its end so that its connection goes back to the pool.
            if(response.getEntity() != null)
                response.getEntity().consumeContent();
            throw new ApiException("请求网络失败(响应码:"+statusCode+")");
        }
        return response;
    }
    
    /**
     * USID comes from the "userid" entry of the user info. X-VER is added only when this app's
     * package is found. A failure while scanning packages is printed and ignored, so the request
     * is still returned.
     */
    protected final HttpPost createPost(AcegContext context, String serviceUrl){
    	
    	HttpPost request = new HttpPost(serviceUrl);
        request.setHeader("User-Agent",  "mobileclient");
        request.setHeader("X-MP", "A");
        Map map = getUserInfo(context);
        request.setHeader("USID", (String)map.get("userid"));
        request.setHeader("X-UID", this.getUniqueID(context));
        
        try{
        	PackageManager pkgMgr = context.getPackageManager();
        	List<PackageInfo> pkgList = pkgMgr.getInstalledPackages(0);
            int n = pkgList.size();
            for(int index = 0; index < n; ++index){
                PackageInfo p = pkgList.get(index);
                if(AcegConstants.AUTOHORITY.equals(p.packageName)){
                    request.setHeader("X-VER", "" + p.versionName);
                    break;
                }
            }
        }catch(Exception e){
			e.printStackTrace();
		}
        return request;
    }
    
    /**
     * Joins the device ID and SIM ID with ':', then chains XOR: byte 0 is XORed with the key, and
     * each later byte with the already-changed byte before it. The ':' ensures the string is never
     * empty, so data[0] always exists. The result is gzip-compressed and hex-encoded from offset
     * 10 or 0.
     */
    public String getUniqueID(Context context){
        byte xorkey = (byte)0x55;
        String simId = DeviceUid.getSimId(context);
        StringBuilder builder = new StringBuilder();
        builder.append(DeviceUid.getDeviceId(context));
        builder.append(":");
        builder.append(simId);
        // getBytes uses the platform default charset, so non-ASCII IDs encode according to the
        // device's setting.
        byte data[] = builder.toString().getBytes();
        data[0] = (byte)(data[0] ^ xorkey);
        int n = data.length;
        for(int index = 1; index < n; ++index)
            data[index] = (byte)(data[index] ^ data[index - 1]);
        data = Tools.gzipByte(data);
        int offset = 0;
        // skip the gzip header bytes when the header fields after the method byte are all zero
        if(data[2] == 8)
        {
            // In the gzip format, bytes 0-1 are the magic number, byte 2 is the method (8 =
            // deflate), and bytes 3-9 are flags, time, extra flags and OS. Bytes 3 through 9 are
            // checked in order.
            int index = 3;
            do
            {
                if(index >= 10)
                {
                    offset = 10;
                    break;
                }
                if(data[index] != 0)
                    break;
                index++;
            } while(true);
        }
        return Tools.bytesToHexString(data, offset, -1);
    }

}
