package com.vellafen.digimon_crusader;

import static com.vellafen.digimon_crusader.Game.*;
import static org.junit.Assert.*;

import com.anysdk.framework.java.AnySDKIAP;
import com.peltavel.downloader.JniHelper;
import com.tendcloud.tenddata.TalkingDataGA;
import com.vellafen.digimon_crusader.util.UtilProcessAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/** A purchase through the shop server and the channel's billing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private GameServer server;
	private jinActivity activity;
	private final AnySDKIAP iap = AnySDKIAP.getInstance();

	@Before
	public void setUp() throws Exception {
		server = server();
		activity = startGame();
		iap.lastPay = null;
		jinNatives.purchaseProcessing = true;
	}

	/** Starts a purchase and waits until the channel's billing has been asked; gives the order. */
	private String pay(String key) throws Exception {
		int errors = jinNatives.payErrors;
		activity.payStart(key);
		until(() -> iap.lastPay != null || jinNatives.payErrors > errors);
		return iap.lastPay == null ? null : iap.lastPay.get("EXT");
	}

	@Test
	public void paidPurchaseIsChargedAndHandedToTheGame() throws Exception {
		iap.paid = true;
		String order = pay("digimoney_6");
		server.markPaid(order);
		idle(0);
		assertEquals("支付订单提交成功，正在获取支付结果...", title());
		assertTrue(TalkingDataGA.told.contains("onChargeSuccess:" + order));
		until(() -> !jinNatives.purchaseProcessing);
		assertEquals(60, UtilProcessAPI.charges.get(0).getInt("credit"));
		assertEquals(0, jinNatives.payErrors);
	}

	@Test
	public void unpaidPurchaseEndsInPayErrorAndCanBeTriedAgain() throws Exception {
		assertNotNull(pay("digimoney_30"));
		until(() -> jinNatives.payErrors == 1);
		assertEquals("抱歉！支付失败，尝试重新支付吧", message());
		assertFalse(jinNatives.purchaseProcessing);
		iap.lastPay = null;
		assertNotNull(pay("digimoney_30"));
		until(() -> jinNatives.payErrors == 2);
	}

	@Test
	public void errorPaths() throws Exception {
		// the server refuses the order
		assertNull(pay("digimoney_7"));
		assertEquals(1, jinNatives.payErrors);

		// the load fails: no server behind the shop's host
		JniHelper.nativeAddHost("1-640.and.shop.example", "127.0.0.1", closedPort());
		assertNull(pay("digimoney_6"));
		assertEquals(2, jinNatives.payErrors);
		JniHelper.nativeAddHost("1-640.and.shop.example", "127.0.0.1", server.port());

		// paid on the channel, never on the server: 12 checks, then the pay error
		iap.paid = true;
		assertNotNull(pay("digimoney_6"));
		until(() -> jinNatives.payErrors == 3);

		// the server refuses the charge: the purchase ends, nothing is handed to the game
		jinNatives.purchaseProcessing = true;
		iap.lastPay = null;
		String order = pay("digimoney_100");
		server.markPaid(order);
		server.answer("charge", new JSONObject().put("order_id", order));
		until(() -> !jinNatives.purchaseProcessing);
		assertEquals(3, jinNatives.payErrors);
		assertTrue(UtilProcessAPI.charges.isEmpty());
	}
}
