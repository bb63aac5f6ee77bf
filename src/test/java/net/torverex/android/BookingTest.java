/*
 * Robolectric tests walk through ticket booking: the spot page, the ticket list, the order form
 * and the order list. They call each page's JavaScript bridge object directly and check the URLs
 * loaded into the web views and the intents started. Helpers such as bridge, url, next, idle and
 * until come from the static import of ZoneInfoActivityTest. The "vsapi.server" system property
 * sets the host the client talks to, and tearDown clears it so later tests do not use it. The
 * other tests cover the earliest bookable date and phone checks with automatic registration.
 */
package net.torverex.android;

import static net.torverex.android.ZoneInfoActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.provider.ContactsContract;
import android.webkit.*;

import com.fenmeto.jni.vsapi;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	@After
	public void tearDown() {
		System.clearProperty("vsapi.server");
	}

	static ReserveActivity form(Device device) {
		// Every form here is opened for ticket id 501.
		return device.start(ReserveActivity.class, new Intent(Device.app(), ReserveActivity.class).putExtra("pid", "501"));
	}

	/** The action and data of the activity a started last. */
	static String started(Activity a) {
		Intent it = next(a);
		// For example "android.intent.action.DIAL tel:02012345678" after a call.
		return it.getAction() + " " + it.getData();
	}

	static String setMyTime(LocalDate d, String space) {
		// The month and day are not zero-padded, and space is appended inside the quotes as given.
		return "javascript:setMyTime(\"" + d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth() + space + "\")";
	}

	@Test
	public void ticketsOrderFormAndMyOrders() throws Exception {
		// the stand-in's HTTP server on this machine: it starts once per run, on a free port
		HttpServer running = ReflectionHelpers.getStaticField(vsapi.class, "http");
		// A socket bound to port 0 gets a free port; closing it frees the port again, so the
		// server can take it.
		ServerSocket free = new ServerSocket(0);
		free.close();
		// A server already running in this JVM is reused, because it is started only once per run.
		String server = "127.0.0.1:" + (running != null ? running.getAddress().getPort() : free.getLocalPort());
		System.setProperty("vsapi.server", server);
		Device device = phone();
		signIn();
		// The contacts provider backs the pick helper used at the phone step.
		Robolectric.setupContentProvider(PhotoActivityTest.PhoneData.class, ContactsContract.AUTHORITY);
		String http = "http://" + server + "/tsapi/ticket/", session = "session=" + vsapi.sSession;

		ZoneInfoActivity zone = device.start(ZoneInfoActivity.class, spot(12654, "白云山"));
		((ZoneInfoActivity.MyJavascriptInterface) bridge(zone, "SpotInfoActivity")).getTicket("1");
		idle();
		YudingListActivity tickets = device.start(YudingListActivity.class, tap(zone, "订票"));
		// The list URL carries the spot id and the session, and the spot's name is the first text
		// on screen.
		assertEquals(http + "ticketlist.php?zid=12654&" + session + " 白云山", url(tickets) + " " + Device.texts(tickets).get(0));
		((YudingListActivity.MyJavascriptInterface) bridge(tickets, "YudingListActivity")).yuding("501");

		ReserveActivity reserve = device.start(ReserveActivity.class, next(tickets));
		assertEquals(http + "order.php?pid=501&" + session, url(reserve));
		((YudingListActivity.MyJavascriptInterface) bridge(tickets, "YudingListActivity")).call("02012345678");
		assertEquals(Intent.ACTION_DIAL + " tel:02012345678", started(tickets)); // the user confirms the call
		ReserveActivity.MyJavascriptInterface form = bridge(reserve, "DingpiaoActivity");
		WebViewClient client = shadowOf(web(reserve)).getWebViewClient();
		// Both URLs are handled by the client: the ticket page loads in the same web view, and the
		// outside address goes to the system as ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(web(reserve), http + "order.php?pid=502"));
		assertTrue(client.shouldOverrideUrlLoading(web(reserve), "http://example.com/"));
		assertEquals(http + "order.php?pid=502 " + Intent.ACTION_VIEW + " http://example.com/", url(reserve) + " " + started(reserve));
		form.dismiss("<html/>", "0", "00:00");
		// Zero days ahead with a 00:00 limit makes today the earliest date.
		assertEquals(setMyTime(LocalDate.now(), ""), url(reserve));
		form.getphone(0);
		pick(reserve, "7");
		// The picked contact comes back as name=number.
		assertEquals("javascript:setphone(\"阿芳=13912345678\")", url(reserve));
		// Code "0" dials the service number.
		form.jump("0"); // the order failed: the service line
		assertEquals(Intent.ACTION_DIAL + " tel:4001234567", started(reserve));
		form.submit();
		idle();
		// Submitting passes the session and the ticket id to the page's toSubmit.
		assertEquals("javascript:toSubmit(\"" + vsapi.sSession + "\",\"501\")", url(reserve));
		// Code "1" opens the order list, which the next step takes from the form's started intent.
		form.jump("1");

		OrderListActivity orders = device.start(OrderListActivity.class, next(reserve));
		WebView web = web(orders);
		String list = http + "orderlist.php?" + session, info = http + "orderinfo.php?" + session + "&order_id=201208150001";
		assertEquals(list, url(orders));
		// History entries are pushed by hand, so the reload and Back steps have entries to act on.
		shadowOf(web).pushEntryToHistory(list); // the browser's history
		OrderListActivity.MyJavascriptInterface page = bridge(orders, "OrderListActivity");
		page.jump("201208150001");
		assertEquals(info, url(orders));
		shadowOf(web).pushEntryToHistory(info);
		page.abolish();
		until(() -> toast() != null);
		// A successful cancel returns to the list URL and reloads it once.
		assertEquals("取消成功！ " + list + " 1", toast() + " " + web.getOriginalUrl() + " " + shadowOf(web).getReloadInvocations());
		page.abolish(); // cancelled already
		// Two toasts so far: the first for success, the second for the failed repeat.
		until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("取消失败！", toast());
		page.call("02012345678");
		assertEquals(Intent.ACTION_DIAL + " tel:02012345678", started(orders));
		page.jump("201208150001");
		shadowOf(web).pushEntryToHistory(info);
		// Back in the title bar steps the web view back from the order page to the list.
		orders.findViewById(R.id.leftIcon).performClick(); // Back
		assertEquals(list, web.getOriginalUrl());
		// Only log lines tagged "vsapi" may contain the session.
		assertEquals("[]", ShadowLog.getLogs().stream().filter(l -> !"vsapi".equals(l.tag) && l.msg.contains(vsapi.sSession))
				.map(l -> l.msg).collect(Collectors.toList()).toString()); // no session in the system log
	}

	@Test
	public void earliestDateAcrossMonthEndsYearEndsAndLeapYearsAndEarlierDatesToast() throws Exception {
		Device device = phone();
		// month is the first day of next month; year is the first day of next year.
		LocalDate today = LocalDate.now(), month = today.withDayOfMonth(1).plusMonths(1), year = today.withDayOfYear(1).plusYears(1);
		int leap = year.getYear(), plain = leap;
		// Starting from next year, leap finds the first leap year and plain the first non-leap
		// year.
		while (!year.withYear(leap).isLeapYear())
			leap++;
		while (year.withYear(plain).isLeapYear())
			plain++;
		// The dates cross a month end, a year end, February 29 and March 1 of a leap year, and the
		// same dates of an ordinary year.
		LocalDate[] days = { month, year, LocalDate.of(leap, 2, 29), LocalDate.of(leap, 3, 1), LocalDate.of(plain, 2, 28),
				LocalDate.of(plain, 3, 1), month.plusDays(19) };
		ReserveActivity a = null;
		long ahead = 0;
		String now = null;
		for (LocalDate d : days) {
			// The last date is given a time limit of now, so it is asked for one day sooner and
			// the app must add that day back.
			boolean last = d == days[days.length - 1]; // after today's time limit: a day more
			LocalDateTime minute;
			do { // the app reads the clock in the same minute as the test, or the form opens again
				minute = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
				now = minute.format(DateTimeFormatter.ofPattern("HH:mm"));
				a = form(device);
				// ahead is the whole days from today to d, minus one for the last date.
				ahead = ChronoUnit.DAYS.between(minute.toLocalDate(), d) - (last ? 1 : 0);
				((ReserveActivity.MyJavascriptInterface) bridge(a, "DingpiaoActivity")).dismiss("", "" + ahead, last ? now : "00:00");
			} while (!minute.equals(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)));
			assertEquals(ahead + " days", setMyTime(d, ""), url(a));
		}
		// Compared with the earliest date (month plus 19 days), month plus 8 days is too early and
		// a month later is fine.
		for (LocalDate d : new LocalDate[] { month.plusDays(8), month.plusMonths(1) }) { // earlier, later
			((ReserveActivity.MyJavascriptInterface) bridge(a, "DingpiaoActivity")).timeDialog();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months count from 0, so one is subtracted.
			picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(setMyTime(d, " "), url(a));
			// The toast count stays at 1, so only the too-early date raised the toast; both dates
			// are still written to the page.
			assertEquals("请提前" + ahead + "天," + now + "之前预定 1",
					toast() + " " + ShadowToast.shownToastCount());
		}
	}

	@Test
	public void phoneCheckAutoRegistersAndSubmits() throws Exception {
		ReserveActivity a = form(phone());
		for (String phone : "13012345678 15912345678 18012345678 18912345678".split(" "))
			assertTrue(phone, a.checkPhone(phone));
		for (String phone : "15412345678 18112345678 1381234567 138001380001".split(" "))
			assertFalse(phone, a.checkPhone(phone));
		ReserveActivity.MyJavascriptInterface form = bridge(a, "DingpiaoActivity");
		String submit = "javascript:toSubmit(\"" + vsapi.sSession + "\",\"501\")";
		// setUserInfo stands for the page's reply to getUserInfo, so submit checks this value.
		form.setUserInfo("userPhone", "1381234567"); // the page's answer to getUserInfo
		form.submit();
		until(() -> toast() != null);
		assertEquals("您填写的信息不完整或者格式有误，请检查", toast());
		// A number that is already registered submits directly.
		form.setUserInfo("userPhone", "13800138000"); // registered already (501)
		form.submit();
		until(() -> submit.equals(url(a)));
		// The surrounding spaces are trimmed before the check.
		form.setUserInfo("userPhone", " 15012345678 ");
		form.submit();
		until(() -> form.getAccount() != null);
		// The new account is the number plus its last six digits, 345678, and signing in happens
		// automatically.
		assertEquals(submit + " 15012345678+345678 true", url(a) + " " + form.getAccount() + " " + AccountUtils.isSignned());
	}
}
