package com.zensarix.social.calendar;

/**
 * Represents an event that will be displayed on a calendar day
 */
public class CalendarDayEvent {

    private final long timeInMillis;
    private final int color;

    /**
     * Creates a new event
     * @param timeInMillis the time the event will be placed on
     * @param color the color of the event. Must be passed in as an int e.g. "0xFF000000" is black
     */
    public CalendarDayEvent(long timeInMillis, int color) {
        this.timeInMillis = timeInMillis;
        this.color = color;
    }

    /**
     * Returns the time attached to the event
     */
    public long getTimeInMillis() {
        return timeInMillis;
    }

    /**
     * Returns the color attached to the event.
     * Remember - colors are specified as an int in the style of "0xFF000000" for black
     */
    public int getColor() {
        return color;
    }

    /**
     * Both time and color take part, so two events at the same time with different colors are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarDayEvent that = (CalendarDayEvent) o;

        if (color != that.color) return false;
        if (timeInMillis != that.timeInMillis) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into an int, then mixes in color. This uses the same fields as
        // equals, so equal events hash alike.
        int result = (int) (timeInMillis ^ (timeInMillis >>> 32));
        result = 31 * result + color;
        return result;
    }

    @Override
    public String toString() {
        return "CalendarDayEvent{" +
                "timeInMillis=" + timeInMillis +
                ", color=" + color +
                '}';
    }
}
