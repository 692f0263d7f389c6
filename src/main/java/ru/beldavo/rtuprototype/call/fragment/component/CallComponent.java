/*
 * Implemented by call screen parts that receive the elapsed call time in seconds.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

public interface CallComponent {
    void onUpdateDuration(int sec);
}
