/*
 * Drags a PullToRefreshListView of 40 items with touch events and checks its header's arrow. It
 * shows without animation while the header is partly hidden, gets an animation once the header's
 * top reaches 0, gets a different one when pulled back up, and is gone once the drag scrolls the
 * list away from the top.
 */
package com.mibetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;

import com.mibetro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	private PullToRefreshListView list;
	private long downTime;

	@Test
	public void arrowTurnsAtReleaseTurnsBackAtPullAndHidesAwayFromTheTop() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullToRefreshListView(activity, null);
		String[] items = new String[40];
		java.util.Arrays.fill(items, "item");
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		View header = list.getChildAt(0);
		View arrow = header.findViewById(R.id.pull_to_refresh_image);
		// Moves up from 300 by the touch slop plus half the header height, so the first move
		// leaves the header's top above the list.
		int partlyHidden = 300 - ViewConfiguration.get(activity).getScaledTouchSlop() - header.getHeight() / 2;

		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_MOVE, partlyHidden);
		assertTrue(header.getTop() < 0);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		assertNull(arrow.getAnimation());

		// Moves down 5 pixels at a time until the header is fully shown; the move that reaches it
		// starts the arrow animation.
		for (int y = partlyHidden; header.getTop() < 0; y += 5) {
			touch(MotionEvent.ACTION_MOVE, y);
		}
		Animation up = arrow.getAnimation();
		assertNotNull(up);

		// Moving 20 pixels above the partly hidden point swaps in a new animation, checked by
		// identity against the first.
		touch(MotionEvent.ACTION_MOVE, partlyHidden - 20);
		assertNotNull(arrow.getAnimation());
		assertNotSame(up, arrow.getAnimation());

		// Dragging to y 0 scrolls rows up, so the first visible position is past the header and
		// the arrow hides.
		touch(MotionEvent.ACTION_MOVE, 0);
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertEquals(View.GONE, arrow.getVisibility());
	}

	private void touch(int action, int y) {
		// Every event shares downTime, so the list treats them as one gesture, with x fixed at
		// 160; the looper is drained after each so layout and animations apply before the next.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 160, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
