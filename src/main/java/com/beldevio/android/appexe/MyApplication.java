/*
 * Application class for the Intune MAM SDK that, once onMAMCreate runs, stores itself as a static
 * instance and registers an enrollment authentication callback and an enrollment-result receiver.
 * It also holds a static thread pool, created when the class loads, and a lazily built Volley
 * request queue that enqueueRequest fills.
 */
package com.beldevio.android.appexe;

import com.microsoft.intune.mam.client.app.MAMApplication;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import auth.EnrollmentAuthCallback;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

public class MyApplication extends MAMApplication {

    public static final String tag = MyApplication.class.getSimpleName();
    /**
     * Core thread count equals the device's processor count; the executor below allows twice that
     * as its maximum and lets idle extra threads end after one second.
     */
    static int corePoolSize = Runtime.getRuntime().availableProcessors();
    public static ExecutorService executor;
    static int keepAliveTime = 1;
    static TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private static MyApplication mInstance;

    static {
        executor = new ThreadPoolExecutor(corePoolSize, corePoolSize * 2, keepAliveTime, keepAliveUnit, workQueue);
    }

    private RequestQueue mRequestQueue;

    /**
     * Returns null until onMAMCreate has run and assigned mInstance.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Logs the enrollment result's enum name, or a fixed message for any other notification type,
     * and returns true to the registry.
     */
    private static boolean handleEnrollmentNotification(MAMNotification notification) {
        String str;
        if (notification instanceof MAMEnrollmentNotification) {
            str = ((MAMEnrollmentNotification) notification).getEnrollmentResult().name();
        } else {
            str = "Unexpected notification type received";
        }
        LogUtil.verbose("Enrollment Receiver", str);
        return true;
    }

    private void registerMamCallbacks() {
        EnrollmentAuthCallback enrollmentAuthCallback = new EnrollmentAuthCallback(getApplicationContext());
        MAMEnrollmentManager mAMEnrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
        mAMEnrollmentManager.registerAuthenticationCallback(enrollmentAuthCallback);
        MAMNotificationReceiverRegistry mAMNotificationReceiverRegistry = MAMComponents.get(MAMNotificationReceiverRegistry.class);
        // Only MAM_ENROLLMENT_RESULT notifications are routed to handleEnrollmentNotification.
        mAMNotificationReceiverRegistry.registerReceiver(notification -> handleEnrollmentNotification(notification), MAMNotificationType.MAM_ENROLLMENT_RESULT);
    }

    public <T> void enqueueRequest(Request<T> request) {
        // Every request gets the same tag, the class simple name, so RequestQueue.cancelAll(tag)
        // can cancel all of them together.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        // Built on first use from the application context, so the queue lives as long as the
        // process rather than an activity.
        if (this.mRequestQueue == null) {
            this.mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return this.mRequestQueue;
    }

    @Override
    public void onMAMCreate() {
        super.onMAMCreate();
        // Assigned before registerMamCallbacks, so getInstance already returns this object when
        // the callbacks are set up.
        mInstance = this;
        registerMamCallbacks();
    }
}
