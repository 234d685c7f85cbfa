/*
 * Opens RecordActivity from SetActivity after login and checks its paging. Records come in pages
 * of 20, requested with code 210 and an offset, and a footer row scrolled into view asks for the
 * next page. After the five-record second page the footer is gone, and a page that failed is asked
 * for again. Tapping a row opens DateInfoActivity with that record's phone, building and time.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyb.record.DateInfoActivity;
import com.obtatra.spdkeyb.record.RecordActivity;
import com.obtatra.spdkeyb.record.RecordBean;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Job 12: the lock records list, its paging and one record's details. */
public class RecordsTest extends AppHarness {

	private RecordActivity records() {
		loggedIn();
		SetActivity set = open(SetActivity.class, null);
		click(set, R.id.lock_record);
		RecordActivity record = (RecordActivity) next(set);
		// More than one row means at least one record besides the footer has arrived.
		waitFor(() -> rows(record).getCount() > 1);
		return record;
	}

	private static ListView rows(Activity record) {
		return (ListView) record.findViewById(R.id.record_ListView);
	}

	private List<Map<String, String>> pages() {
		return server.requests().stream().filter(r -> r.get("code").equals("210")).collect(Collectors.toList());
	}

	@Test
	public void listsTwentyRecordsAndShowsOne() {
		RecordActivity record = records();
		ListView list = rows(record);
		assertEquals("0 20", pages().get(0).get("offset") + " " + pages().get(0).get("limit"));
		// getCount includes the footer, so it is subtracted to count only records.
		assertEquals(20, list.getCount() - list.getFooterViewsCount());
		// Row 4's building name is shown as the front_door string.
		assertEquals(record.getString(R.string.front_door), text(list.getAdapter().getView(4, null, list), R.id.record_build_name));

		String time = ((RecordBean) list.getItemAtPosition(0)).getRecord_useTime();
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		DateInfoActivity info = (DateInfoActivity) next(record);
		View shown = info.getWindow().getDecorView();
		assertEquals("13012345670", text(shown, R.id.record_phone));
		assertEquals("1号楼", text(shown, R.id.record_build_name));
		// The record time is Unix seconds, so it is multiplied by 1000 for Date and formatted in
		// the default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(time) * 1000)), text(shown, R.id.record_time));
	}

	@Test
	public void scrollingToTheFooterLoadsTheNextPageAndDropsTheFooter() throws Exception {
		RecordActivity record = records();
		ListView list = rows(record);
		// 11 + 10 reaches the total of 21, the footer; two idle events must still send only one
		// request for offset 20.
		record.onScroll(list, 11, 10, 21);
		record.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		record.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 25);
		assertEquals("20 20", pages().get(1).get("offset") + " " + pages().get(1).get("limit"));
		assertEquals(0, list.getFooterViewsCount());
		// The sleep lets a duplicate page request arrive before asserting there are just two.
		Thread.sleep(200);
		assertEquals(2, pages().size());
	}

	@Test
	public void aPageThatFailsIsAskedForAgain() {
		RecordActivity record = records();
		ListView list = rows(record);
		record.onScroll(list, 11, 10, 21);
		// Offline, the idle event fails with str_error_network; the next idle event asks for
		// offset 20 again and the five records arrive.
		offline(() -> {
			record.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitFor(() -> record.getString(R.string.str_error_network).equals(toast()));
		});
		record.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 25);
		assertEquals("20", pages().get(1).get("offset"));
	}
}
