/*
 * Contract for one authentication call: its result intent, error flag, runnable task, key mode and
 * vendor account hook.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;

public interface ApiCall {
    Intent getResult();

    boolean isError();

    Task getTask();

    boolean isAgnosticMode();

    void applyVendorAccount(VendorAccount vendorAccount);

}
