/*
 * Single-method callback that hands its implementers a schedule title string.
 */
package ru.beldavo.rtuprototype;

public interface OnCallForwardingScheduleChangedListener {
    public void onScheduleChanged(String scheduleTitle);
}
