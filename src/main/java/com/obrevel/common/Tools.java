/*
 * Static helpers for hex-encoding bytes, quietly shutting down timers, threads, streams, HTTP
 * entities and connections, gzip-compressing and MD5-hashing byte arrays, sending SMS text, and
 * draining an input stream into memory. The close, cancel and interrupt helpers accept null and
 * swallow the exceptions they catch, so cleanup code can call them one after another without
 * guards.
 */
package com.obrevel.common;

import android.telephony.SmsManager;

import com.obrevel.conn.Connectionable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 简单的工具库
 */
public final class Tools {
	/**
	 * 十六进制表（"0" "1" "2" "3" "4" "5" "6" "7" "8" "9" "A" "B" "C" "D" "E"
	 * "F"）
	 */
	private static final char[] hexChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * byte转16进制，即高位、低位都转16进制（例：33的值为0x21,故转换后为"21"）
	 * 
	 * @param b
	 * @return
	 */
	public static String byteToHEX(byte b) {
		char[] buf = new char[2];
		// The byte is promoted to int with sign extension, so the mask is what keeps the index in
		// range. For example, byte -91 (0xA5) becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA and masks
		// to 10, giving 'A'; the low nibble 5 then gives "A5".
		char c = hexChars[(b >>> 4) & 0x0f];
		buf[0] = c;
		c = hexChars[b & 0x0f];
		buf[1] = c;
		return new String(buf);
	}

	/**
	 * byte数组转16进制字符串
	 * 
	 * @param data
	 * @return
	 */
	public static String bytesToHexString(byte[] data) {
		// Each byte gives two uppercase digits, and an empty array yields an empty string.
		StringBuffer buf = new StringBuffer(64);
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			buf.append(hexChars[(b >>> 4) & 0x0f]);
			buf.append(hexChars[b & 0x0f]);
		}
		return buf.toString();
	}

	/**
	 * byte数组的一段转16进制字符串，end为从start起的长度（负数表示整个数组长度）
	 * 
	 * @param data
	 * @return
	 */
	public static String bytesToHexString(byte[] data, int start, int end) {
		StringBuffer buf = new StringBuffer(64);
		if (start < 0) {
			start = 0;
		}
		// A negative length means the rest of the array. For example, start 2 and end -1 on a
		// 10-byte array become 10, then 12 after adding start, then are clamped to 10, so bytes 2
		// through 9 are encoded. A start past the end yields an empty string.
		if (end < 0) {
			end = data.length;
		}
		end += start;
		if (end > data.length) {
			end = data.length;
		}
		for (int i = start; i < end; i++) {
			byte b = data[i];
			buf.append(hexChars[(b >>> 4) & 0x0f]);
			buf.append(hexChars[b & 0x0f]);
		}
		return buf.toString();
	}

	/**
	 * 停止定时器
	 * 
	 * @param timer
	 */
	public static void cancel(Timer timer) {
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 停止定时任务
	 * 
	 * @param task
	 */
	public static void cancel(TimerTask task) {
		if (task != null) {
			try {
				task.cancel();
			} catch (Exception e) {
			}
		}
	}

	public static void close(Connectionable con) {
		if (con != null) {
			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(URLConnection con) {

	}

	public static void close(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(HttpEntity entity) {
		if (entity != null) {
			try {
				// consumeContent releases the remaining content, and an IOException is ignored.
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
	}

	public static void close(HttpResponse response) {
		if (response != null) {
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 压缩源byte[]
	 * 
	 * @param src
	 * @return 压缩后的结果
	 */
	public static byte[] gzipByte(byte[] src) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(src);
			// Closing the gzip stream writes its trailer, so the buffer is complete only after
			// this call.
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
		}
		// This line is reached only on an IOException, and the uncompressed input is returned
		// unchanged, so callers cannot tell the two outcomes apart.
		return src;
	}

	public static void interrupt(Thread thread) {
		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * MD5计算
	 * 
	 * @param base
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String md5Hex(byte[] base) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(base);
		// The 16-byte digest becomes a 32-character uppercase hex string.
		return bytesToHexString(md.digest());
	}

	public static Object pickNotNull(Object obj1, Object obj2) {
		return (obj1 != null) ? obj1 : obj2;
	}

	/**
	 * 发送短信
	 * 
	 * @param phoneNumber
	 *            不能为空
	 * @param message
	 *            不能为空
	 */
	public static void sendTextMessage(String phoneNumber, String message) {
		if (StringUtils.isNotEmpty(phoneNumber) && StringUtils.isNotEmpty(message)) {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> list = smsManager.divideMessage(message);
			// divideMessage splits text longer than one SMS into parts. The null sent and delivery
			// intents mean no status is reported back.
			smsManager.sendMultipartTextMessage(phoneNumber, null, list, null, null);
		}
	}

	public static byte[] streamToBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		// Reads in 2048-byte chunks until end of stream, and leaves the stream open for the caller
		// to close.
		for (;;) {
			int len = inputStream.read(buf);
			if (len == -1) {
				break;
			}
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

}
