package com.mibetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;

import com.mibetro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	@Test
	public void arrowTurnsAtReleaseTurnsBackAtPullAndHidesAwayFromTheTop() {
		PullToRefreshListView list = new PullToRefreshListView(RuntimeEnvironment.getApplication(), null);
		String[] items = new String[30];
		java.util.Arrays.fill(items, "item");
		list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, items));
		list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
		View header = list.getChildAt(0);
		View arrow = header.findViewById(R.id.pull_to_refresh_image);
		list.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);

		header.offsetTopAndBottom(-10);
		list.onScroll(list, 0, 10, 31);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		assertNull(arrow.getAnimation());

		header.offsetTopAndBottom(10);
		list.onScroll(list, 0, 10, 31);
		Animation up = arrow.getAnimation();
		assertNotNull(up);

		header.offsetTopAndBottom(-10);
		list.onScroll(list, 0, 10, 31);
		assertNotNull(arrow.getAnimation());
		assertNotSame(up, arrow.getAnimation());

		list.onScroll(list, 3, 10, 31);
		assertEquals(View.GONE, arrow.getVisibility());
	}
}
