/*
 * Draws one month as a seven-column grid, with a header row of week-day initials over up to six
 * week rows, and turns touches into day selections and month changes. mMonth is kept at midnight
 * on the first of the shown month, and firstColumn, getDateAt and onDraw all rely on that to place
 * day 1; mSelected holds the selected day. A GestureDetector fed by onTouchEvent maps taps through
 * getDateAt and flings to a one-month step. Each of these updates the state, redraws and then
 * tells the listener.
 */
package com.zensarix.social.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zensarix.social.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A month view: the days of one month in a grid under the week-day names, a dot under each day
 * for every CalendarDayEvent on it, and backgrounds for today and the selected day. A tap on a day
 * selects it and calls onDayClick; a horizontal swipe moves a month and calls onMonthScroll with
 * the first day of the new month.
 */
public class CompactCalendarView extends View {

	public interface CompactCalendarViewListener {
		void onDayClick(Date dateClicked);

		void onMonthScroll(Date firstDayOfNewMonth);
	}

	private static final int DAYS_IN_WEEK = 7;
	/**
	 * One header row for the week-day initials plus six week rows, enough for a 31-day month that
	 * starts in the last column (6 + 31 = 37 cells, so 6 rows).
	 */
	private static final int ROWS = 7;

	private CompactCalendarViewListener mListener;
	/**
	 * Events from every addEvents call build up here, duplicates included, until removeAllEvents;
	 * onDraw skips those outside the shown month.
	 */
	private final ArrayList<CalendarDayEvent> mEvents = new ArrayList<CalendarDayEvent>();
	private boolean mSmallIndicator = false;
	private final Calendar mMonth = Calendar.getInstance();
	private final Calendar mSelected = Calendar.getInstance();

	private int mBackgroundColor = Color.WHITE;
	private int mCurrentDayBackgroundColor = Color.LTGRAY;
	private int mSelectedDayBackgroundColor = Color.rgb(47, 161, 224);
	private int mTextColor = Color.BLACK;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;

	public CompactCalendarView(Context zContext, AttributeSet zAttrs) {
		super(zContext, zAttrs);
		TypedArray a = zContext.obtainStyledAttributes(zAttrs, R.styleable.CompactCalendarView);
		// The default text size is 14 dp converted to pixels with the screen density, e.g. 28 px
		// at density 2.
		mPaint.setTextSize(a.getDimension(R.styleable.CompactCalendarView_compactCalendarTextSize, 14 * getResources().getDisplayMetrics().density));
		mBackgroundColor = a.getColor(R.styleable.CompactCalendarView_compactCalendarBackgroundColor, mBackgroundColor);
		mCurrentDayBackgroundColor = a.getColor(R.styleable.CompactCalendarView_compactCalendarCurrentDayBackgroundColor, mCurrentDayBackgroundColor);
		mSelectedDayBackgroundColor = a.getColor(R.styleable.CompactCalendarView_compactCalendarCurrentSelectedDayBackgroundColor, mSelectedDayBackgroundColor);
		mTextColor = a.getColor(R.styleable.CompactCalendarView_compactCalendarTextColor, mTextColor);
		a.recycle();
		mPaint.setTextAlign(Paint.Align.CENTER);
		// mMonth starts as the current moment; it must be moved to the first of the month because
		// firstColumn reads the week day of mMonth itself.
		setFirstDayOfMonth(mMonth);
		mGestureDetector = new GestureDetector(zContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is needed for the view to receive the rest of the
				// gesture; returning false here would leave taps and flings undetected.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Taps on the header row or on blank cells give null and change nothing.
				Date day = getDateAt(e.getX(), e.getY());
				if (day != null) {
					mSelected.setTime(day);
					invalidate();
					if (mListener != null)
						mListener.onDayClick(day);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only mainly horizontal flings count; a negative x velocity (finger moving left)
				// shows the next month, a positive one the previous month.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					// Since mMonth sits on day 1, adding a month never has to clamp the day.
					mMonth.add(Calendar.MONTH, velocityX < 0 ? 1 : -1);
					invalidate();
					if (mListener != null)
						mListener.onMonthScroll(mMonth.getTime());
				}
				return true;
			}
		});
	}

	public void drawSmallIndicatorForEvents(boolean zSmall) {
		mSmallIndicator = zSmall;
	}

	public void setListener(CompactCalendarViewListener zListener) {
		mListener = zListener;
	}

	/** Shows the month holding the date and selects it, without calling the listener. */
	public void setCurrentDate(Date zDate) {
		mSelected.setTime(zDate);
		mMonth.setTime(zDate);
		// mMonth goes back to the first of that month, while mSelected keeps the full date;
		// sameDay compares it only by year and day of year.
		setFirstDayOfMonth(mMonth);
		invalidate();
	}

	public void addEvents(List<CalendarDayEvent> zEvents) {
		mEvents.addAll(zEvents);
		invalidate();
	}

	public void removeAllEvents() {
		mEvents.clear();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent zEvent) {
		return mGestureDetector.onTouchEvent(zEvent);
	}

	private static void setFirstDayOfMonth(Calendar zCal) {
		zCal.set(Calendar.DAY_OF_MONTH, 1);
		zCal.set(Calendar.HOUR_OF_DAY, 0);
		zCal.set(Calendar.MINUTE, 0);
		zCal.set(Calendar.SECOND, 0);
		zCal.set(Calendar.MILLISECOND, 0);
	}

	/** The column of the month's first day, counted from the locale's first day of the week. */
	private int firstColumn() {
		// Example: a month starting on Wednesday (DAY_OF_WEEK 4) in a Monday-first locale (2)
		// gives (4 - 2 + 7) % 7 = 2, the third column; adding 7 before the modulo keeps the result
		// non-negative when the week's first day is later than the month's first day.
		return (mMonth.get(Calendar.DAY_OF_WEEK) - mMonth.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
	}

	private Date getDateAt(float zX, float zY) {
		int col = (int) (zX / (getWidth() / (float) DAYS_IN_WEEK));
		// Subtracting 1 skips the header row, so taps there give row -1.
		int row = (int) (zY / (getHeight() / (float) ROWS)) - 1;
		// Example: with firstColumn 2, a tap in week row 1, column 4 gives 1 * 7 + 4 - 2 + 1 = 10,
		// the 10th; values below 1 or past the month's length are the blank cells around the
		// month.
		int day = row * DAYS_IN_WEEK + col - firstColumn() + 1;
		// col reaches 7 only for a touch at or beyond the right edge.
		if (row < 0 || col >= DAYS_IN_WEEK || day < 1 || day > mMonth.getActualMaximum(Calendar.DAY_OF_MONTH))
			return null;
		// Working on a clone leaves mMonth on day 1.
		Calendar cal = (Calendar) mMonth.clone();
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal.getTime();
	}

	private static boolean sameDay(Calendar zA, Calendar zB) {
		return zA.get(Calendar.YEAR) == zB.get(Calendar.YEAR) && zA.get(Calendar.DAY_OF_YEAR) == zB.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected void onDraw(Canvas zCanvas) {
		float cellW = getWidth() / (float) DAYS_IN_WEEK;
		float cellH = getHeight() / (float) ROWS;
		// Day circles span 80% of the smaller cell side.
		float radius = Math.min(cellW, cellH) * 0.4f;
		zCanvas.drawColor(mBackgroundColor);

		Calendar dayCal = Calendar.getInstance();
		dayCal.setFirstDayOfWeek(mMonth.getFirstDayOfWeek());
		for (int col = 0; col < DAYS_IN_WEEK; col++) {
			// Maps each column to a Calendar week-day number, starting from the locale's first
			// day; with Monday first (2), column 0 gives (1 + 0) % 7 + 1 = 2 and column 6 wraps to
			// 1, Sunday.
			dayCal.set(Calendar.DAY_OF_WEEK, (mMonth.getFirstDayOfWeek() - 1 + col) % DAYS_IN_WEEK + 1);
			String name = dayCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
			mPaint.setColor(mTextColor);
			// Only the first letter of each short name is drawn, at 60% of the header row's
			// height.
			zCanvas.drawText(name.substring(0, 1), cellW * (col + 0.5f), cellH * 0.6f, mPaint);
		}

		Calendar today = Calendar.getInstance();
		Calendar cal = (Calendar) mMonth.clone();
		int first = firstColumn();
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			cal.set(Calendar.DAY_OF_MONTH, day);
			// Same cell arithmetic as getDateAt in reverse: with first = 2, day 10 is cell 11,
			// column 11 % 7 = 4 and week row 11 / 7 = 1; the extra 1.5 rows pass the header and
			// reach the centre of the cell.
			int cell = first + day - 1;
			float cx = cellW * (cell % DAYS_IN_WEEK + 0.5f);
			float cy = cellH * (cell / DAYS_IN_WEEK + 1.5f);
			// A selected day that is also today shows only the selected colour.
			if (sameDay(cal, mSelected)) {
				mPaint.setColor(mSelectedDayBackgroundColor);
				zCanvas.drawCircle(cx, cy, radius, mPaint);
			} else if (sameDay(cal, today)) {
				mPaint.setColor(mCurrentDayBackgroundColor);
				zCanvas.drawCircle(cx, cy, radius, mPaint);
			}
			mPaint.setColor(mTextColor);
			// Lowering the baseline by a third of the text size roughly centres the digits on cy.
			zCanvas.drawText(String.valueOf(day), cx, cy + mPaint.getTextSize() / 3, mPaint);
		}

		// Event dots have an eighth of the day circle's radius when small indicators are on, else
		// a fifth.
		float dotRadius = radius / (mSmallIndicator ? 8 : 5);
		Calendar evCal = Calendar.getInstance();
		for (CalendarDayEvent ev : mEvents) {
			evCal.setTimeInMillis(ev.getTimeInMillis());
			// Both year and month must match, so events in the same month of another year are
			// skipped.
			if (evCal.get(Calendar.YEAR) != mMonth.get(Calendar.YEAR) || evCal.get(Calendar.MONTH) != mMonth.get(Calendar.MONTH))
				continue;
			int cell = first + evCal.get(Calendar.DAY_OF_MONTH) - 1;
			mPaint.setColor(ev.getColor());
			// Each dot goes in its day's cell, three quarters of the circle radius below the cell
			// centre.
			zCanvas.drawCircle(cellW * (cell % DAYS_IN_WEEK + 0.5f), cellH * (cell / DAYS_IN_WEEK + 1.5f) + radius * 0.75f, dotRadius, mPaint);
		}
	}
}
