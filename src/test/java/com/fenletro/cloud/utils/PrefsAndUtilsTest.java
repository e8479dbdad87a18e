/*
 * Exercises SharedPrefsUtils' typed reads and writes, its counters and its clearing levels. It
 * then checks Utils' firmware version gates, time formatting, IP and quote conversion, and serial
 * login detection. The time test changes the JVM default zone and restores it in finally, because
 * Utils' clock formatting follows that zone.
 */
package com.fenletro.cloud.utils;

import static com.fenletro.cloud.SharedPrefsUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenletro.cloud.utils.Utils.Function;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings store (SharedPrefsUtils) and Utils' public calls. */
@RunWith(RobolectricTestRunner.class)
public class PrefsAndUtilsTest {

	@Test
	public void prefsKeepTypedValuesDefaultsAndCounters() {
		Context c = RuntimeEnvironment.getApplication();
		// Each key has its own default, and its type fixes what getParam returns: here a String,
		// Integer 0, Boolean true, Float 0 and Long 0. So assertEquals compares boxed values of
		// the matching type.
		assertEquals("rtdp", getParam(c, PARAM_KEY_PROTO));
		assertEquals(0, getParam(c, PARAM_KEY_ENCRYPTED));
		assertEquals(true, getParam(c, PARAM_KEY_FRIST_ENTER_APP));
		assertEquals(0.0f, getParam(c, PARAM_KEY_LOGIN_SUCC_TIMES));
		assertEquals(0L, getParam(c, PARAM_KEY_START_USE_TIME));

		setParam(c, PARAM_KEY_USER, "demo");
		setParam(c, PARAM_KEY_PASS, "demo1234");
		setParam(c, PARAM_KEY_ENCRYPTED, 1);
		setParam(c, PARAM_KEY_LID, "L1");
		setParam(c, PARAM_KEY_SERVER, "127.0.0.1:7090");
		setParam(c, PARAM_KEY_DOWNLOAD, true);
		setParam(c, PARAM_KEY_PLAY_SUCC_TIME, 2.5f);
		setParam(c, PARAM_KEY_START_USE_TIME, 1234567890123L);
		// A null value does not overwrite, so the server address set just before still reads back.
		setParam(c, PARAM_KEY_SERVER, null);
		assertEquals("demo", getParam(c, PARAM_KEY_USER));
		assertEquals(1, getParam(c, PARAM_KEY_ENCRYPTED));
		assertEquals("127.0.0.1:7090", getParam(c, PARAM_KEY_SERVER));
		assertEquals(true, getParam(c, PARAM_KEY_DOWNLOAD));
		assertEquals(2.5f, getParam(c, PARAM_KEY_PLAY_SUCC_TIME));
		assertEquals(1234567890123L, getParam(c, PARAM_KEY_START_USE_TIME));

		// setParamAddOne adds 1 to a float. The fail counter goes 0, then 1, then 2.0f, and the
		// play time goes from 2.5f to 3.5f.
		setParamAddOne(c, PARAM_KEY_LOGIN_FAIL_TIMES);
		setParamAddOne(c, PARAM_KEY_LOGIN_FAIL_TIMES);
		setParamAddOne(c, PARAM_KEY_PLAY_SUCC_TIME);
		assertEquals(2.0f, getParam(c, PARAM_KEY_LOGIN_FAIL_TIMES));
		assertEquals(3.5f, getParam(c, PARAM_KEY_PLAY_SUCC_TIME));

		// There are four clearing levels. clearSign resets user and password to admin and the flag
		// to 0 but keeps LID. clearCache drops LID to its empty default. remove clears one key.
		// clear wipes everything, so the download flag falls to its default false.
		clearSign(c);
		assertEquals("admin", getParam(c, PARAM_KEY_USER));
		assertEquals("admin", getParam(c, PARAM_KEY_PASS));
		assertEquals(0, getParam(c, PARAM_KEY_ENCRYPTED));
		assertEquals("L1", getParam(c, PARAM_KEY_LID));
		clearCache(c);
		assertEquals("", getParam(c, PARAM_KEY_LID));
		remove(c, PARAM_KEY_SERVER);
		assertEquals("", getParam(c, PARAM_KEY_SERVER));
		assertEquals(true, getParam(c, PARAM_KEY_DOWNLOAD));
		clear(c);
		assertEquals(false, getParam(c, PARAM_KEY_DOWNLOAD));
		assertEquals(0.0f, getParam(c, PARAM_KEY_LOGIN_FAIL_TIMES));
	}

	/** Off at the version a gate names, on just past it. */
	private static void gate(Function f, String from, String past) {
		assertFalse(f + " " + from, Utils.hasFunction(from, f));
		assertTrue(f + " " + past, Utils.hasFunction(past, f));
	}

	@Test
	public void firmwareGatesOpenPastTheirVersions() {
		// Each dotted version is off at the listed value and on one step past it, so the
		// comparison is strictly greater.
		gate(Function.INFO, "13.01.01.00.00", "13.01.01.00.01");
		gate(Function.PLAY_BACK, "13.06.01.00.00", "13.06.01.00.01");
		gate(Function.PUSHTASK, "13.09.01.00.00", "13.09.01.00.01");
		gate(Function.GUEST_PASSWORD, "13.10.01.00.00", "13.10.01.00.01");
		// OLD_RECORD_MODE runs the other way: it is on at 13.06.01.00.00 and off one step later,
		// where PLAY_BACK opens.
		gate(Function.OLD_RECORD_MODE, "13.01.01.00.00", "13.06.01.00.00");
		assertFalse(Utils.hasFunction("13.06.01.00.01", Function.OLD_RECORD_MODE));
		// The v form compares its parts as numbers. v1.10.2 passes even though 10 sorts before 7
		// as text, a fourth part after v1.7.6 still passes, and v1.7 fails.
		gate(Function.PLAN_ALERT, "v1.7.5.99", "v1.7.6");
		assertTrue(Utils.hasFunction("v1.7.6.20160101", Function.PLAN_ALERT));
		assertTrue(Utils.hasFunction("v1.8.0", Function.PLAN_ALERT));
		assertTrue(Utils.hasFunction("v1.10.2", Function.PLAN_ALERT));
		assertFalse(Utils.hasFunction("v1.7", Function.PLAN_ALERT));
		assertFalse(Utils.hasFunction("", Function.INFO));
		assertFalse(Utils.hasFunction(null, Function.PLAN_ALERT));
	}

	@Test
	public void timesFollowTheDefaultZoneButLengthsDoNot() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			// 16 h plus 5 s after the epoch is 1970-01-02 00:00:05 at GMT+8. paserTime prints only
			// the clock part, dateToMs parses the same moment back, and text dateToMs cannot parse
			// gives 0.
			long ms = 16 * 3600 * 1000L + 5000;
			assertEquals("00:00:05", Utils.paserTime(ms));
			assertEquals("1970-01-02 00:00:05", Utils.msToTime(ms));
			assertEquals("1970-01-02", Utils.msToDate(ms));
			assertEquals(ms, Utils.dateToMs("1970/1/2 0:0:5"));
			assertEquals(0L, Utils.dateToMs("yesterday"));
			// 3661000 ms is 1 h 1 min 1 s. paserTime treats it as a moment and shows 09:01:01 at
			// GMT+8, while getTimeLength treats it as a length.
			assertEquals("09:01:01", Utils.paserTime(3661000L));
			assertEquals("01:01:01", Utils.getTimeLength(3661000L));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void ipsQuotesAndSerialLogins() {
		// The low byte comes first: 0x0A01A8C0 yields C0=192, A8=168, 01=1, 0A=10.
		assertEquals("192.168.1.10", Utils.intToIp(0x0A01A8C0));
		assertEquals("10.0.0.255", Utils.intToIp(0xFF00000A));
		assertEquals("it\"s \"home\"", Utils.singleQuoteTranslation("it's 'home'"));
		assertNull(Utils.singleQuoteTranslation(null));
		// Serial logins are 13 characters in any case, with a trailing space allowed, optionally
		// after an IPC prefix. Twelve characters, 14 after the prefix, plain names and null are
		// all rejected.
		assertTrue(Utils.isLoginBySerial("1jfiegbqaaaaa"));
		assertTrue(Utils.isLoginBySerial("1JFIEGBQAAAAA "));
		assertTrue(Utils.isLoginBySerial("IPC1JFIEGBQAAAAA"));
		assertTrue(Utils.isLoginBySerial("ipc1jfiegbqaaaaa"));
		assertFalse(Utils.isLoginBySerial("1jfiegbqaaaa"));
		assertFalse(Utils.isLoginBySerial("ipc1jfiegbqaaaaaa"));
		assertFalse(Utils.isLoginBySerial("demo"));
		assertFalse(Utils.isLoginBySerial(null));
	}
}
