/*
 * Drives in-game purchases between a channel SDK and the shop server, and decides at startup
 * whether to start the channel. payStart marks the shared PayInfo as paying and posts
 * LOAD_USER_START to this handler, which requests an order; when the order response arrives
 * handleMessage hands it to the channel's pay. A later payCheck queries the order, and a null
 * result re-posts a delayed check; a confirmed order leads to payOk, which requests the charge,
 * and the charge response ends the payment through payEnd. info.isPaying allows one payment at a
 * time, and payError and payEnd reset it.
 */
package com.vellafen.digimon_crusader.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import com.vellafen.digimon_crusader.jinActivity;
import com.vellafen.digimon_crusader.jinNatives;
import com.vellafen.digimon_crusader.util.UtilProcessAPI;
import com.peltavel.channel.Channel;
import com.peltavel.channel.ChannelInterface;
import com.peltavel.channel.PayInfo;
import com.peltavel.downloader.utils.AndroidHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager extends ChannelInterface
{
	/**
	 * Static, so the static helpers below need an SdkManager to have been constructed first.
	 */
	private static Activity mContext = null;
	private static Channel mChannel = null;
	/**
	 * One PayInfo is shared with the Channel and carries the state of the current payment across
	 * messages.
	 */
	private static PayInfo info = new PayInfo();
	private Network mNetwork = null;
	private boolean goNetworkSetting = false;

	public SdkManager(Activity context, Network network)
	{
		mContext = context;
		mNetwork = network;

		mChannel = new Channel(context, info, this);
		getSharedPreferences();
	}

	/**
	 * Adds the channel id and the channel user id to a JSON string; if the string is not valid
	 * JSON it is returned unchanged.
	 */
	public static final String addChannelInfo(String json)
	{
		try
		{
			JSONObject jobj = new JSONObject(json);
			jobj.put("channel_id", Channel.channel_anysdk);
			jobj.put("channel_uid", info.userId);
			json = jobj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return json;
	}

	public static Channel getChannel()
	{
		return mChannel;
	}

	public static String getUrlByChannel()
	{
		return "http://update.example/app/?pf=" + Channel.channel;
	}

	public static String getUser()
	{
		return AndroidHelper.getSharedPreferences(mContext, mContext.getPackageName(), "user");
	}

	public static void setSharedPreferences()
	{
		AndroidHelper.setSharedPreferences(mContext, mContext.getPackageName(), "start", "1");
	}

	public static void setUser(String user)
	{
		AndroidHelper.setSharedPreferences(mContext, mContext.getPackageName(), "user", user);
	}

	public void getSharedPreferences()
	{
		goNetworkSetting = false;
		String start = AndroidHelper.getSharedPreferences(mContext, mContext.getPackageName(), "start");
		// Parsed as (start pref equals "1") or (network state is 1); either one starts the channel
		// at once, otherwise the user is asked whether to continue.
		if (start != null && start.equals("1") || AndroidHelper.getNetworkState(mContext) == 1)
		{
			// do sdk start
			mChannel.start();
			
		}
		else{
      new AlertDialog.Builder(mContext).setCancelable(false)
      .setTitle("网络提示").setMessage("首次进入游戏，需要下载资源，推荐使用WLAN下载,检测到您当前WLAN还未打开或连接，是否继续游戏？")
      .setPositiveButton("是", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
          mChannel.start();
        }
      }).setNegativeButton("否", new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
          // Set so that onResume repeats this check when the user returns from network settings;
          // if that settings screen cannot be opened the activity finishes.
          goNetworkSetting = true;
          if (!AndroidHelper.goActivityNetworkSetting(mContext)){
            mContext.finish();
          }
        }
      })
      .show();
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case LOAD_FAIL:
			Log.v("SdkManager", "load fail:" + info.dload.url);
			payError();
			break;
		case LOAD_OK:
			// The URL of the last queued request tells which of the three server calls finished.
			if (info.dload != null)
			{
				if (info.dload.url.equals(Network.URL_ORDER))
				{
					JSONObject json = mNetwork.getResultJson(info.dload);
					if (json == null)
					{
						payError();
					}
					else
					{
						try
						{
							// The server's order id and price replace the placeholder price set in
							// payStart before the channel payment starts.
							info.order = json.getString("order_id");
							info.price = json.getString("price");
						}
						catch (JSONException e)
						{
							payError();
							return;
						}
						Log.v("SdkManager", "create order ok:" + json.toString());
						mChannel.disShowDialog(3000L);
						mChannel.pay(info.order, info.productKey, info.subject, info.price);
					}
				}
				else if (info.dload.url.equals(Network.URL_CHECK))
				{
					JSONObject json = mNetwork.getResultJson(info.dload);
					if (json == null)
					{
						// order not confirmed yet, check again later
						mChannel.mHandler.sendEmptyMessageDelayed(Channel.STORE_PAY_CHECK, Channel.R_TIMER_OUT);
					}
					else
					{
						Log.v("SdkManager", "check order ok:" + json.toString());
						payOk();
					}
				}
				else if (info.dload.url.equals(Network.URL_CHARG))
				{
					JSONObject json = mNetwork.getResultJson(info.dload);
					if (json == null)
					{
						// A failed charge ends the payment without the error dialog that payError
						// shows.
						payEnd();
					}
					else
					{
						Log.v("SdkManager", "charg order ok:" + json.toString());
						mChannel.disShowDialog();
						// The charge result is passed on to the game with the S000 success code.
						UtilProcessAPI.processShopCharge(json, UtilProcessAPI.UtilAPIResultCode.eAPI_LoginResult_S000);
						Log.d("jsonstr", json.toString());
						payEnd();
					}
				}
			}
			break;
		case LOAD_USER_START:
			// Reached from payStart's sendEmptyMessage, so the order request is issued on this
			// handler's thread.
			getChannel().showDialog("正在前往支付...");
			mNetwork.getOrder(info, Channel.channel, this);
			break;
		}
	}

	@Override
	public void loginChangeEnd()
	{
		jinNatives.backTitleSetEnable();
	}

	@Override
	public boolean loginChangeStart()
	{
		boolean ret = false;
		
		// A login change during a payment aborts the payment and is refused; otherwise it is
		// allowed only when backTitle returns 1.
		if( info.isPaying )
		{
			payError();
		}
		else
		{
			int v = jinNatives.backTitle();
			Log.e( "SdkManager",v+"" );
			if(v==1)
				ret = true;
		}

		return ret;
	}

	@Override
	public void loginOk()
	{
		((jinActivity) mContext).onCreate2();
		((jinActivity) mContext).onResume2();
	}
	
	public void onResume()
	{
		// Only after the user chose to open network settings is the startup check repeated.
		if( goNetworkSetting )
		{
			getSharedPreferences();
		}
	}

	@Override
	public void payCheck()
	{
		// Checks arriving after the payment ended are ignored.
		if( info.isPaying )
		{
			mNetwork.checkOrder(info, this);
		}
	}

	@Override
	public void payEnd()
	{
		Log.v("SdkManager", "pay end");
		info.isPaying = false;
		info.dload = null;
		mNetwork.clearLoadTask();
		mChannel.disShowDialog();
		((jinActivity) mContext).setPurchaseProcessingState(false);
	}

	@Override
	public void payError()
	{
		// The activity is told about the failure and payEnd clears the paying state before the
		// dialog is shown, so a new payment can start while the dialog is open.
		mChannel.disShowDialog();
		Log.v("SdkManager", "pay error");
		((jinActivity) mContext).payError();
		payEnd();
    new AlertDialog.Builder(mContext).setCancelable(false)
    .setMessage("抱歉！支付失败，尝试重新支付吧")
    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog,int which){
      }
    }).show();
	}

	@Override
	public void payOk()
	{
		// Ignored when no payment is open, so a late confirmation cannot request a second charge.
		if (info.isPaying)
		{
			Log.v("SdkManager", "pay ok");
			mChannel.showDialog("支付成功，正在处理...");
			mNetwork.charge(info, this);
		}
	}

	@Override
	public void payStart(String key)
	{
		// A second request while one payment is running is dropped.
		if (!info.isPaying)
		{
			info.isPaying = true;
			info.productKey = key;

			// Placeholder price; the order response in handleMessage sets the real one.
			info.price = "1";

			// A key not listed here keeps the subject of the previous payment, because info is
			// static and reused.
			if (key.equals("digimoney_monthly"))
			{
				info.subject = "八神的祝福";
			}
			else if (key.equals("digimoney_6"))
			{
				info.subject = "数码币60点";
			}
			else if (key.equals("digimoney_30"))
			{
				info.subject = "数码币300点";
			}
			else if (key.equals("digimoney_100"))
			{
				info.subject = "数码币1000点";
			}
			else if (key.equals("digimoney_200"))
			{
				info.subject = "数码币2000点";
			}
			else if (key.equals("digimoney_300"))
			{
				info.subject = "数码币3000点";
			}
			else if (key.equals("digimoney_600"))
			{
				info.subject = "数码币6000点";
			}

			info.info = key;
			sendEmptyMessage(LOAD_USER_START);
		}
	}
}
