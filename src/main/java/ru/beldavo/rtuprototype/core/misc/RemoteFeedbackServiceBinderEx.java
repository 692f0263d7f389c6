/*
 * Queues feedback reports and hands them to a bound feedback service, starting and binding the
 * service when needed. createFeedbackAsync adds a report to the queue, then either binds when no
 * service is held, letting onServiceConnected drain the queue, or drains it at once on the
 * caller's thread. Each drain ends with destroy, which unbinds, so the next report binds again.
 * feedbackQueue and serviceLock are separate locks, and neither is held while the other is taken.
 */
package ru.beldavo.rtuprototype.core.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackService;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Wraps remote {@link RemoteFeedbackService} for a simplified access
 */
public class RemoteFeedbackServiceBinderEx {
	private final Context context;
	private volatile RemoteFeedbackService service;
	private final Object serviceLock = new Object();
	private final List<FeedbackParams> feedbackQueue = new ArrayList<>();

	public RemoteFeedbackServiceBinderEx(Context context) {
		this.context = context;
	}

	/**
	 * Returns true when it had to start binding and false when it drained the queue through a
	 * service already held.
	 */
	public boolean createFeedbackAsync(String feedback, Iterable<FeedbackAttachment> attachments, boolean showAlerts) {
		synchronized (feedbackQueue) {
			feedbackQueue.add(new FeedbackParams(feedback, attachments, showAlerts));
		}
		synchronized (serviceLock) {
			if (service == null) {
				init();
				return true;
			}
		}
		createFeedback();
		return false;
	}

	private void createFeedback() {
		// Takes one report at a time under the queue lock and calls the service outside that lock,
		// so new reports can be queued meanwhile.
		while (true) {
			FeedbackParams params;
			synchronized (feedbackQueue) {
				if (!feedbackQueue.isEmpty()) {
					params = feedbackQueue.remove(0);
				} else {
					params = null;
				}
			}
			if (params != null) {
				boolean isServiceReady = false;
				synchronized (serviceLock) {
					if (service != null) {
						isServiceReady = true;
						try {
							service.createFeedback(params.feedback, params.attachments, params.showAlerts);
						} catch (Exception e) {
							isServiceReady = false;
							RtuLog.e("Service exception while creating a feedback", e);
						}
					}
				}
				// A report that failed, or found no service, goes back to the end of the queue and
				// draining stops; it waits there for the next bind.
				if (!isServiceReady) {
					synchronized (feedbackQueue) {
						feedbackQueue.add(params);
						break;
					}
				}
			} else {
				break;
			}
		}
		destroy();
	}

	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (serviceLock) {
				RemoteFeedbackServiceBinderEx.this.service = ((RemoteFeedbackService.Binding) service).getService();
			}
			createFeedback();
		}

		public void onServiceDisconnected(ComponentName className) {
			synchronized (serviceLock) {
				RemoteFeedbackServiceBinderEx.this.service = null;
			}
		}
	};

	/**
	 * Because the service is started as well as bound, it keeps running after destroy unbinds it,
	 * until it is stopped.
	 */
	public void init() {
		context.startService(new Intent(context, RemoteFeedbackService.class));
		context.bindService(new Intent(context, RemoteFeedbackService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void destroy() {
		// the binding is released, so the next request has to bind again; once only, when both
		// the connection callback and a caller's thread drain the queue
		synchronized (serviceLock) {
			if (service == null) {
				return;
			}
			service = null;
		}
		context.unbindService(connection);
	}

	/**
	 * Holds one report's arguments while the report waits in the queue for a service.
	 */
	private static class FeedbackParams {
		String feedback;
		Iterable<FeedbackAttachment> attachments;
		boolean showAlerts;

		public FeedbackParams(String feedback, Iterable<FeedbackAttachment> attachments, boolean showAlerts) {
			this.feedback = feedback;
			this.attachments = attachments;
			this.showAlerts = showAlerts;
		}
	}
}
