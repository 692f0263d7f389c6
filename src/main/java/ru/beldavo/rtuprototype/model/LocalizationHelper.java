/*
 * Turns Linphone call states and call-log reasons into user-facing strings from the app's string
 * resources, read through the given Context. Both static methods are if-else chains that compare
 * the argument by reference with the library's constants and look up one resource per match. An
 * unlisted value, or null, yields an empty string instead of an exception.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;

import ru.ibatelecom.phone.R;

/**
 * The class holds no state, so both methods can be called without an instance.
 */
public class LocalizationHelper {

    /**
     * Each listed state maps to the string resource of the same name. The branch order does not
     * matter, since a state can equal only one constant.
     */
    public static String localizeCallState(Context ctx, LinphoneCall.State state) {
        String localizedMessage = "";
        // Comparison uses == against the static State constants, so a null state matches nothing
        // and falls through.
        if (state == LinphoneCall.State.CallEnd) {
            localizedMessage = ctx.getString(R.string.CallEnd);
        } else if (state == LinphoneCall.State.CallIncomingEarlyMedia) {
            localizedMessage = ctx.getString(R.string.CallIncomingEarlyMedia);
        } else if (state == LinphoneCall.State.CallReleased) {
            localizedMessage = ctx.getString(R.string.CallReleased);
        } else if (state == LinphoneCall.State.CallUpdatedByRemote) {
            localizedMessage = ctx.getString(R.string.CallUpdatedByRemote);
        } else if (state == LinphoneCall.State.Connected) {
            localizedMessage = ctx.getString(R.string.Connected);
        } else if (state == LinphoneCall.State.Error) {
            localizedMessage = ctx.getString(R.string.Error);
        } else if (state == LinphoneCall.State.Idle) {
            localizedMessage = ctx.getString(R.string.Idle);
        } else if (state == LinphoneCall.State.IncomingReceived) {
            localizedMessage = ctx.getString(R.string.IncomingReceived);
        } else if (state == LinphoneCall.State.OutgoingEarlyMedia)  {
            localizedMessage = ctx.getString(R.string.OutgoingEarlyMedia);
        } else if (state == LinphoneCall.State.OutgoingInit) {
            localizedMessage = ctx.getString(R.string.OutgoingInit);
        } else if (state == LinphoneCall.State.OutgoingProgress) {
            localizedMessage = ctx.getString(R.string.OutgoingProgress);
        } else if (state == LinphoneCall.State.OutgoingRinging) {
            localizedMessage = ctx.getString(R.string.OutgoingRinging);
        } else if (state == LinphoneCall.State.Paused) {
            localizedMessage = ctx.getString(R.string.Paused);
        } else if (state == LinphoneCall.State.PausedByRemote) {
            localizedMessage = ctx.getString(R.string.PausedByRemote);
        } else if (state == LinphoneCall.State.Pausing) {
            localizedMessage = ctx.getString(R.string.Pausing);
        } else if (state == LinphoneCall.State.Refered) {
            localizedMessage = ctx.getString(R.string.Refered);
        } else if (state == LinphoneCall.State.Resuming) {
            localizedMessage = ctx.getString(R.string.Resuming);
        } else if (state == LinphoneCall.State.StreamsRunning) {
            localizedMessage = ctx.getString(R.string.StreamsRunning);
        }
        // Still an empty string here when no branch matched, for example for a state absent from
        // the chain.
        return localizedMessage;
    }


    /**
     * Each listed reason returns its reason_ resource directly. The Busy branch reads
     * reason_not_busy and the NoMatch branch reads reason_o_match.
     */
    public static String localizeCallReason(Context context, LinphoneCallLog.CallReason callReason) {

        if (callReason == LinphoneCallLog.CallReason.None) {
           return context.getString(R.string.reason_none);
        } else if (callReason == LinphoneCallLog.CallReason.NoResponse) {
           return context.getString(R.string.reason_no_response);
        } else if (callReason == LinphoneCallLog.CallReason.BadCredentials) {
           return context.getString(R.string.reason_bad_credentials);
        } else if (callReason == LinphoneCallLog.CallReason.Declined) {
           return context.getString(R.string.reason_declined);
        } else if (callReason == LinphoneCallLog.CallReason.NotFound)  {
           return context.getString(R.string.reason_not_found);
        } else if (callReason == LinphoneCallLog.CallReason.NotAnswered) {
           return context.getString(R.string.reason_not_answered);
        } else if (callReason == LinphoneCallLog.CallReason.Busy) {
           return context.getString(R.string.reason_not_busy);
        } else if (callReason == LinphoneCallLog.CallReason.UnsupportedContent) {
           return context.getString(R.string.reason_unsupported_content);
        } else if (callReason == LinphoneCallLog.CallReason.IOError) {
           return context.getString(R.string.reason_io_error);
        } else if (callReason == LinphoneCallLog.CallReason.DoNotDisturb) {
           return context.getString(R.string.reason_do_not_disturb);
        } else if (callReason == LinphoneCallLog.CallReason.Unauthorized) {
            return context.getString(R.string.reason_unauthorized);
        } else if (callReason == LinphoneCallLog.CallReason.NotAcceptable) {
            return context.getString(R.string.reason_not_acceptable);
        } else if (callReason == LinphoneCallLog.CallReason.NoMatch) {
            return context.getString(R.string.reason_o_match);
        } else {
            return "";
        }
    }

}
