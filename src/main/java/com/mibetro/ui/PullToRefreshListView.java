/*
 * Extends ListView with a pull-down header row whose arrow flips as the user drags the list down
 * past its top. Touch-scroll events move a pull state from NONE to PULL, and to RELEASE once the
 * header is pulled far enough. The view registers itself as its own scroll listener and forwards
 * every event to any listener set through setOnScrollListener, so outside listeners still receive
 * them. A fling that reaches the top is held at the first row until scrolling goes idle.
 */
package com.mibetro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.R;

public class PullToRefreshListView extends ListView implements OnScrollListener {

	/**
	 * The first four are refreshState values; DEFAULT_PADDING is the extra pixels beyond
	 * headerHeight that the header bottom must reach to count as released.
	 */
	private static final int NONE = 1, PULL = 2, RELEASE = 3, REFRESHING = 4,DEFAULT_PADDING = 20;

	private LayoutInflater inflater;
	private LinearLayout headerView;
	private TextView tipView;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private OnScrollListener scrollListener;

	private RotateAnimation rotateUpAnimation, rotateDownAnimation;

	/**
	 * Set when a fling reaches the top and cleared when scrolling goes idle; while it is set,
	 * further fling events snap the list back to row 0.
	 */
	private boolean needsReset;
	private int scrollState, refreshState, headerHeight, headerPaddingTop;
	private static int arrowResId = R.drawable.ic_pulltorefresh_arrow;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// The up rotation flips the arrow when the pull passes the release point, and the down
		// rotation turns it back; fillAfter keeps the end angle, so the arrow stays flipped
		// between events.
		rotateUpAnimation = new RotateAnimation(0f, -180f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(250);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(250);
		rotateDownAnimation.setFillAfter(true);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header,
				this, false);
		arrowImage = (ImageView) headerView
				.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) headerView
				.findViewById(R.id.pull_to_refresh_progress);
		tipView = (TextView) headerView
				.findViewById(R.id.refresh_updated_tip);

		arrowImage.setMinimumHeight(50);
		// Kept so resetPadding can restore the layout's own top padding.
		headerPaddingTop = headerView.getPaddingTop();
		refreshState = NONE;

		// The refresh header is added as the list header, so the pull state logic below tests its
		// edges.
		addHeaderView(headerView);
		// Calls the superclass setter because this class's override only stores the outer
		// listener.
		super.setOnScrollListener(this);
		// Measured before any layout pass, so headerHeight is known when the release threshold in
		// onScroll is tested.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Row 0 is the header, so the list starts scrolled to its top.
		setSelection(0);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		setSelection(0);
	}

	@Override
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		scrollListener = onScrollListener;
	}

	private void resetPadding() {
		headerView.setPadding(headerView.getPaddingLeft(), headerPaddingTop,
				headerView.getPaddingRight(), headerView.getPaddingBottom());
	}

	private void resetHeader() {
		// Resetting from NONE does nothing, so repeated calls while the header is off-screen leave
		// the views untouched.
		if (refreshState != NONE) {
			refreshState = NONE;
			resetPadding();
			arrowImage.setImageResource(arrowResId);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Only a fixed positive height is measured exactly; MATCH_PARENT and WRAP_CONTENT are
		// negative constants and, like 0, fall back to unspecified so the header takes its content
		// height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec
					.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// State changes only during a finger drag and never while REFRESHING.
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && refreshState != REFRESHING) {
			if (firstVisibleItem == 0) {
				arrowImage.setVisibility(View.VISIBLE);
				// E.g. with headerHeight 60, RELEASE needs the header bottom at 80 or more, or the
				// header's top at 0 or lower on screen; the state check keeps the animation from
				// restarting on each event.
				if ((headerView.getBottom() >= headerHeight+DEFAULT_PADDING || headerView.getTop() >= 0)
                        && refreshState != RELEASE) {
					arrowImage.clearAnimation();
					arrowImage.startAnimation(rotateUpAnimation);
					refreshState = RELEASE;
				} else if (headerView.getBottom() < headerHeight+DEFAULT_PADDING
						&& refreshState != PULL) {
					// Reaching here with a state other than NONE means it was RELEASE, so the
					// flipped arrow is turned back; coming from NONE the arrow starts unrotated.
					if (refreshState != NONE) {
						arrowImage.clearAnimation();
						arrowImage.startAnimation(rotateDownAnimation);
					}
					refreshState = PULL;
				}
			} else {
				// Once the header scrolls off, the arrow hides and the state drops back to NONE.
				arrowImage.setVisibility(View.GONE);
				resetHeader();
			}
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING
				&& firstVisibleItem == 0 && refreshState != REFRESHING) {
			setSelection(0);
			needsReset = true;
		} else if (needsReset
				&& scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			setSelection(0);
		}
		// Forwarded after this view's own handling, so the outer listener sees the list already
		// updated.
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void onScrollStateChanged(AbsListView view, int newState) {
		scrollState = newState;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			needsReset = false;
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, newState);
		}
	}
	
}
