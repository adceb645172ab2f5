/*
 * Sends shop requests to create, check and charge an order as form-encoded JSON and queues them on
 * a shared JsonManager. Each public request method fills a JSONObject and passes it to
 * addLoadTask, which adds session, version and user fields and stores the returned DownloadInfo in
 * the PayInfo so a handler can later tell by URL which request finished. getResultJson turns a
 * finished download into the inner result object. A Network must be constructed before any
 * request, and stop() nulls the shared manager.
 */
package com.vellafen.digimon_crusader.pay;

import android.content.Context;

import com.vellafen.digimon_crusader.util.UtilProcessAPI;
import com.peltavel.channel.PayInfo;
import com.peltavel.downloader.DownloadInfo;
import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.json.JsonManager;
import com.peltavel.downloader.json.JsonParam;

import org.json.JSONException;
import org.json.JSONObject;

public class Network
{
    public static String Host = "http://1-640.and.shop.example";
	public static String URL_ORDER = Host + "/shopAPI.php?action=create_order";
	public static String URL_CHECK = Host + "/shopAPI.php?action=check_order";
	public static String URL_CHARG = Host + "/shopAPI.php?action=charge";
	
	/**
	 * Static, so every Network instance uses the manager created by the most recent constructor.
	 */
	public static JsonManager mJsonManager = null;
	/**
	 * Cached on first use from UtilProcessAPI and shared by all instances, as is user_id.
	 */
	private static String session_id = null;
	private static String user_id = null;
	
	public Network(Context context)
	{
		mJsonManager = new JsonManager(context, context.getPackageName());
	}
	
	/**
	 * A JSONException while adding the common fields is only logged; the request is still queued.
	 * The body is sent as a single params field holding the encoded JSON.
	 */
	private DownloadInfo addLoadTask(String url, JSONObject postJson, DownloadUIHandler handler)
	{
		try
		{
			postJson.put("session_id", getSessionID());
			postJson.put("app_ver", "1.651");
			postJson.put("user_id", getUserKey());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		DownloadInfo dload = new DownloadInfo();
		dload.url = url;
		dload.post = "params=" + JsonParam.createPostByJson(postJson);
		dload.uiHandler = handler;
		
		mJsonManager.addLoadTask(dload);
		return dload;
	}
	
	public void charge( PayInfo info, DownloadUIHandler handler )
	{
		JSONObject postJson = new JSONObject();
		
		try
		{
			postJson.put("apiID", 32);
			postJson.put("msg_id", 1017);
			postJson.put("product_key", info.productKey);
			postJson.put("signature", "test");
			postJson.put("purchase_info", "test");
			postJson.put("type", "2");
			postJson.put("order_id", info.order);
			// The target URL is also repeated inside the JSON body, as in the other two requests.
			postJson.put("url", URL_CHARG);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		info.dload = addLoadTask(URL_CHARG, postJson, handler);
	}
	
	public void checkOrder(PayInfo info, DownloadUIHandler handler)
	{
		JSONObject postJson = new JSONObject();
		
		try
		{
			postJson.put("url", URL_CHECK);
			postJson.put("product_key", info.productKey);
			postJson.put("order_id", info.order);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		info.dload = addLoadTask(URL_CHECK, postJson, handler);
	}
	
	public void clearLoadTask()
	{
		mJsonManager.clearLoadTask();
	}
	
	public void getOrder(PayInfo info, String channel, DownloadUIHandler handler)
	{
		JSONObject postJson = new JSONObject();
		
		try
		{
			postJson.put("url", URL_ORDER);
			postJson.put("product_key", info.productKey);
			postJson.put("amount", "1");
			postJson.put("title", "test");
			postJson.put("channel_id", channel);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		info.dload = addLoadTask(URL_ORDER, postJson, handler);
	}
	
	/**
	 * Returns the parsed result object only when result_code is S000; an unparseable download, any
	 * other code or a missing field all give null. For example a response with result_code S000
	 * and result holding the string of an object with order_id yields that inner object, since
	 * result is itself a JSON string parsed a second time.
	 */
	public JSONObject getResultJson(DownloadInfo dload)
	{
		JSONObject resultData = null;
		JSONObject json = JsonParam.getResultJson(dload.resultData);
		
		if (json == null)
		{
			return null;
		}
		else
		{
			try
			{
				if (json.getString("result_code").equals("S000"))
				{
					resultData = new JSONObject(json.getString("result"));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return resultData;
		}
	}
	
  public String getSessionID()
  {
    if (session_id == null)
    {
      session_id = UtilProcessAPI.GetSessionID();
    }
    return session_id;
  }
  
  public String getUserKey()
  {
    if (user_id == null)
    {
      user_id = UtilProcessAPI.GetUserKey();
    }
    return user_id;
  }
	
	/**
	 * Afterwards any request or clearLoadTask throws until a new Network is constructed.
	 */
	public void stop()
	{
		mJsonManager.stop();
		mJsonManager = null;
	}
}
