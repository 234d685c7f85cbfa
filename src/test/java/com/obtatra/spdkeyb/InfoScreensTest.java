/*
 * Drives two screens reached from a logged-in MainActivity through the AppHarness helpers and
 * checks what they render against the server's canned replies. The first test reads the styled
 * explanation text and records the range and characters of each blue span. The second waits for
 * the contact screen to fill, then checks the fields on screen and the UserInfo copy held by
 * SysApp. It then expects a second visit to the screen to send no further request with code 188.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.obtatra.spdkeyb.administrator.BuyDoorcardActivity;
import com.obtatra.spdkeyb.data.UserInfo;

import org.junit.Test;

/** Jobs 8 and 9: the buy door card screen and the contact data screen (Unregistered). */
public class InfoScreensTest extends AppHarness {

	@Test
	public void buyDoorCardColoursTheContactWords() {
		MainActivity main = loggedIn();
		click(main, R.id.buy_door_card);
		BuyDoorcardActivity buy = (BuyDoorcardActivity) next(main);
		Spanned text = (Spanned) ((TextView) buy.findViewById(R.id.explain_string)).getText();
		// Every ForegroundColorSpan over the whole text is collected, so an extra coloured run of
		// any colour fails the count of two.
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(2, spans.length);
		StringBuilder coloured = new StringBuilder();
		for (ForegroundColorSpan span : spans) {
			assertEquals(Color.BLUE, span.getForegroundColor());
			// Each span is written as "start-end text;", so one string compare checks the ranges,
			// their order as getSpans returns them, and the words.
			coloured.append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span)).append(' ')
					.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(';');
		}
		assertEquals("15-19 物业中心;20-24 客服热线;", coloured.toString());
	}

	@Test
	public void accountDataShowsAndKeepsTheContactData() {
		MainActivity main = loggedIn();
		click(main, R.id.account_data);
		Unregistered contact = (Unregistered) next(main);
		waitFor(() -> !text(contact, R.id.app_url_str).isEmpty());
		assertEquals("13700137000", text(contact, R.id.app_phone_str));
		assertEquals("020-12345678", text(contact, R.id.app_dian_str));
		assertEquals("工作日 9:00-18:00 提供电话与远程支持", text(contact, R.id.app_xiang_str));
		assertEquals("http://www.lockservice.example", text(contact, R.id.app_url_str));
		UserInfo user = SysApp.getMe().getUserInfo();
		assertEquals("13700137000|020-12345678|客服中心|门禁安装、维修与售后服务|工作日 9:00-18:00 提供电话与远程支持|http://www.lockservice.example",
				String.join("|", user.app_phone, user.app_dian, user.app_lian, user.app_fu, user.app_xiang, user.app_url));
		// The second visit is checked without a waitFor, and the request count below expects the
		// screen to be filled without sending code 188 again.
		click(main, R.id.account_data);
		Unregistered again = (Unregistered) next(main);
		assertEquals("020-12345678", text(again, R.id.app_dian_str));
		assertEquals(1, server.requests().stream().filter(r -> r.get("code").equals("188")).count());
	}
}
