/*
 * Robolectric tests of the ranking detail list, opened by its type extra or from a section's more
 * link on the rankings page. Helpers wait for the list's adapter to change, read the title, and
 * tap the footer to load the next page. The tests follow a concept ranking into one concept's
 * stocks and page through rankings to their end. They also check the fund-flow header and that a
 * short list has no footer.
 */
package com.taldaro.android.stock.activity;

import static com.taldaro.android.stock.activity.RankActivityTest.row;
import static com.taldaro.android.stock.activity.RankActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.view.PullDownListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankDetailActivityTest {

	static ListView loaded(Activity d, ListAdapter old) {
		ListView l = ((PullDownListView) d.findViewById(R.id.pulldownview)).mListView;
		// This uses the same identity check as RankActivityTest.loaded, but the list is looked up
		// once because this screen has no pager.
		Host.waitUntil("the ranking detail", () -> l.getAdapter() != null && l.getAdapter() != old);
		return l;
	}

	static String title(Activity d) {
		return ((TextView) d.findViewById(R.id.tv_title)).getText().toString();
	}

	/** Taps the footer, sees its progress while the next page loads; returns the rows then shown. */
	static int more(ListView l) {
		// The footer is the last row, so the returned count excludes it; for example, 21 rows give
		// 20.
		View footer = row(l, l.getCount() - 1);
		View progress = footer.findViewById(R.id.rectangleProgressBar);
		footer.performClick();
		// The progress must be visible right after the click, before the page arrives, and the
		// wait then requires GONE.
		assertEquals(View.VISIBLE, progress.getVisibility());
		Host.waitUntil("the next page", () -> progress.getVisibility() == View.GONE);
		return l.getCount() - 1;
	}

	static RankDetailActivity open(String type) {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class).putExtra("type", type));
	}

	@Test
	public void sectionMoreListsItsRankingSwitchesToAConceptLoadsMoreAndReloads() {
		RankActivity a = RankActivityTest.start();
		ListView rank = RankActivityTest.loaded(a, null);
		row(rank, 1).findViewById(R.id.section_more).performClick();
		RankDetailActivity d = Host.next(a);
		ListView l = loaded(d, null);
		assertEquals("概念涨幅榜", title(d));
		assertTrue(text(l), text(l).startsWith("光伏\n20.95\n+5.81%\n新能源\n20.95\n+5.81%\n券商\n"));
		// Ten ranking rows plus the footer.
		assertEquals(11, l.getCount());

		// Row 6 of the concept ranking opens a concept screen listing that concept's stocks.
		row(l, 6).performClick();
		RankDetailActivity c = Host.next(d);
		assertEquals("新能源车", title(c));
		ListView cl = loaded(c, null);
		assertTrue(text(cl), text(cl).startsWith("比亚迪\n002594\n238.60\n+6.04%\n宁德时代\n300750\n199.80\n+3.79%\n汇川技术\n"));
		assertTrue(text(cl), text(cl).contains("上汽集团\n600104\n"));

		// Back on the rankings list, row 6's more link opens the rise ranking.
		row(rank, 6).findViewById(R.id.tv_section_more).performClick();
		d = Host.next(a);
		l = loaded(d, null);
		assertEquals("涨幅榜", title(d));
		assertTrue(text(l), text(l).startsWith("东方财富\n300059\n14.38\n+6.52%\n科大讯飞\n"));
		// One footer tap appends a page of 10, going from 10 to 20 rows.
		assertEquals(20, more(l));
		row(l, 12).findViewById(R.id.tv_stock_name).performClick();
		PriceBean bean = (PriceBean) shadowOf(d).getNextStartedActivity().getSerializableExtra("priceBean");
		assertEquals(((TextView) row(l, 12).findViewById(R.id.tv_stock_code)).getText(), bean.getCode());
		// The full id is derived from the code: a code starting with 6 gets SH and any other gets
		// SZ. For example, 600000 gives SH600000 and 300059 gives SZ300059.
		assertEquals((bean.getCode().startsWith("6") ? "SH" : "SZ") + bean.getCode(), bean.getFullId());

		// A pull-down reloads only the first page, so the count drops back to 10 rows plus the
		// footer.
		RankActivityTest.pull(l);
		loaded(d, l.getAdapter());
		assertEquals(11, l.getCount());
		assertTrue(text(l).startsWith("东方财富\n"));
	}

	@Test
	public void pagesContinueTheRankingToItsEndAndShortListsHaveNoFooter() {
		Set<Thread> before = Host.threads();
		ListView l = loaded(open("zfb"), null);
		row(l, l.getCount() - 1).performClick(); // tapped again below while this page loads
		// Counts grow 10, 20, 30 and then 35 as the last page holds 5; a further tap keeps 35, so
		// the end of the ranking is held.
		assertEquals(20, more(l));
		assertEquals(30, more(l));
		assertEquals(35, more(l));
		assertEquals(35, more(l));
		Set<CharSequence> names = new HashSet<>();
		// Rates must never rise down the list, starting from the largest float, and all 35 names
		// must differ, so no page repeats rows.
		float last = Float.MAX_VALUE;
		for (int i = 0; i < 35; i++) {
			names.add(((TextView) row(l, i).findViewById(R.id.tv_stock_name)).getText());
			// The % sign is stripped, so +6.52% parses as 6.52.
			float rate = Float.parseFloat(((TextView) row(l, i).findViewById(R.id.tv_stock_other)).getText().toString().replace("%", ""));
			assertTrue(rate <= last);
			last = rate;
		}
		assertEquals(35, names.size());

		RankDetailActivity d = open("ggzjlr");
		l = loaded(d, null);
		// The fund-flow type shows a three-label header, read from tv_rate's parent.
		assertEquals("名称代码\n资金流量\n最新价\n", Host.text((View) d.findViewById(R.id.tv_rate).getParent()));
		assertTrue(text(l), text(l).startsWith("比亚迪\n002594\n6.58亿\n+6.04\n东方财富\n"));
		assertEquals(20, more(l));
		assertEquals(25, more(l));

		l = loaded(open("lcg"), null);
		// A list that fits on one page gets no footer view at all.
		assertEquals(0, l.getFooterViewsCount());
		assertTrue(text(l), text(l).startsWith("美团-W\n03690\n118.30\n+5.16%\n") && text(l).endsWith("友邦保险\n01299\n61.45\n-1.36%\n"));
		Host.workersEnd(before);
	}
}
