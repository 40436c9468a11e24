/*
 * Checks two graph drawers by recording the text they draw on a Robolectric shadow canvas: the
 * month labels for three shown months, and the count and first value of the income axis labels.
 */
package com.fenlavan.oncall.drawer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The month labels under the income graph, counted back from the shown month, January as its year. */
@RunWith(RobolectricTestRunner.class)
public class MonthDrawerTest {

	private static List<String> labels(int year, int month) {
		// Twelve months on a fresh 600×300 bitmap; the texts come back in drawing order.
		MonthDrawer drawer = new MonthDrawer(600, 300, new int[] { 20, 580, 290 });
		drawer.drawMonth(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888), year, month, 12);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < shadowOf(drawer.canvas).getTextHistoryCount(); i++)
			l.add(shadowOf(drawer.canvas).getDrawnTextEvent(i).text);
		return l;
	}

	@Test
	public void labelsWrapAroundTheYear() {
		// March traced back every second month: 3, then January shown as the year 2026, then 11,
		// 9, 7, 5.
		assertEquals(List.of("3", "2026", "11", "9", "7", "5"), labels(2026, 3));
		// an even month leaves its own point unlabelled and starts one division back
		assertEquals(List.of("11", "9", "7", "5", "3"), labels(2026, 12));
		assertEquals(List.of("2026", "11", "9", "7", "5"), labels(2026, 2));
	}

	@Test
	public void incomeAxisKeepsAFewTicksWhateverTheRange() {
		// Eleven months at zero and the last at 3500: ten labels are drawn, and the first is the
		// largest value, 3500.
		LineDrawer drawer = new LineDrawer(600, 300, 12, new int[] { 10, 280, 20 }, new int[] { 20, 580, 300 });
		double[] data = new double[12];
		data[11] = 3500;
		drawer.drawLine(data, Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
		assertEquals(10, shadowOf(drawer.canvas).getTextHistoryCount());
		assertEquals("3500", shadowOf(drawer.canvas).getDrawnTextEvent(0).text);
	}
}
