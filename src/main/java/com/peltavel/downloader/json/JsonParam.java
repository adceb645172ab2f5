/*
 * Converts request and response bodies. JSON becomes text, goes through AESECB.cryptString while
 * is_encryption is set, loses its line feeds and is URL-encoded as UTF-8. Responses go through
 * AESECB.decodeResponse and are parsed as UTF-8 JSON.
 */
package com.peltavel.downloader.json;

import com.peltavel.downloader.utils.AESECB;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParam {

	private static String request_encoding = "UTF-8";
    private static String response_encoding = "UTF-8";
    private static boolean is_encryption = true;
	
	public static String createPostByJson(JSONObject json) {

		String tmp = null;
		if(is_encryption) {
			tmp = AESECB.cryptString(json.toString(), 0);
		}
		else {
			tmp = json.toString();
		}
		
		// Stays empty if encoding throws, whereas postStringURLEncoder returns its input
		// unchanged.
		String result = "";
		try {
			result = URLEncoder.encode(JsonParam.replaceBlank(tmp), request_encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONObject getResultJson(byte[] result) {
		if (result == null) {
			return null;
		}
		
		// aes解码
		byte[] enc_result = AESECB.decodeResponse(result);
		if (enc_result == null) {
			return null;
		}
		
		String tmp = null;
		// Stays null when the text is not valid JSON, so callers get null for a null input, a
		// failed decode or a parse error.
		JSONObject json = null;
		try {
			tmp = new String(enc_result, response_encoding);
			json = new JSONObject(tmp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public static byte[] myAesEncDec(byte[] data, int flags, int extra) {
		byte[] ret = null;
		try {
			// Flag 1 decodes. Any other value encodes the bytes as UTF-8 text the same way
			// createPostByJson does and returns the URL-encoded bytes. Any exception gives null.
			if (flags == 1) {// 1: decode, otherwise encode
				ret = AESECB.decodeResponse(data);
			} else {
				String tmp = AESECB.cryptString(
						new String(data, request_encoding),
						0);
				ret = URLEncoder.encode(JsonParam.replaceBlank(tmp),
						request_encoding).getBytes(request_encoding);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// Only line feeds are removed; carriage returns and spaces remain. For example,
			// "ab\ncd" gives "abcd", and null gives an empty string.
			Pattern p = Pattern.compile("\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public static String postStringURLEncoder(String str) {
		String dest = str;
		try {
			// URLEncoder turns spaces into +, so "a b\n" becomes "a+b".
			dest = URLEncoder.encode(JsonParam.replaceBlank(str),
					request_encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return dest;
	}
}
