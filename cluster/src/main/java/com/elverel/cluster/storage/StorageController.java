/*
 * Turns the per-disk states gathered by StorageListener into alert emails for admins, and runs
 * only when the low disk space feature flag is on. run() starts a single-thread scheduler that
 * calls monitorStorage() every configured number of minutes. Each pass fetches a state for every
 * disk on every connected worker and compares it with the state remembered in m_observedStates
 * from the pass before. NotificationType turns each previous/current pair into an action, and
 * triggerAlert() sends one email per resource whose action is not NO_OP. close() stops the
 * scheduler, so run() must come before close() for it to have any effect.
 */
package com.elverel.cluster.storage;

import com.google.common.collect.Maps;
import com.elverel.cluster.controller.ILeaderRunnable;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.WorkerSupportService;
import com.elverel.core.util.IEmailClient;
import com.elverel.domain.admin.State;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Monitors the states of the resources and sends alerts to the admins
 * when a resource is below a watermark or recovers from one.
 *
 * <p/>
 * <p>Currently only disk space monitoring and email notification is supported.
 * Disk space is gathered by the StorageManager of each worker node. Each resource(disk) is
 * represented by a ZooKeeper node and data fetched from these zkNodes is
 * handled here. This class is responsible for constructing correct email messages, and
 * telling the mailer agent to send them. Emails are only sent to admins if email
 * notification is enabled through options.</p>
 */
@Component
public class StorageController implements ILeaderRunnable {
    /**
     * Upper bound on how long close() waits for an in-flight monitoring pass to finish before
     * giving up.
     */
    private static final int MAX_SHUTDOWN_TIME_SECONDS = 5;
    private static Logger s_logger = Logger.getLogger(StorageController.class);
    private final IApp m_app;
    private final IEmailClient m_emailClient;
    private final StorageListener m_storageListener;
    /**
     * Created by startStorageMonitoring() and set back to null by stopStorageMonitoring(), so null
     * means monitoring is not running.
     */
    private ScheduledExecutorService m_executor = null;
    private WorkerSupportService m_workerSupportService;

    /**
     * Last state seen per resource id, carried between passes. Only the scheduler's single thread
     * reads or writes it, so a plain HashMap is used without locking.
     */
    private Map<StorageResource.Id, State> m_observedStates = Maps.newHashMap();

    /**
     * UP means the free space recovered past a watermark, and DOWN means it fell below one.
     */
    enum Direction {UP, DOWN}

    /**
     * Each constant pairs a direction with the watermark it crossed. NO_OP has neither and marks a
     * resource that needs no email.
     */
    enum NotificationType {
        NO_OP(null, null), BELOW_WARNING(Direction.DOWN, State.WARNING), ABOVE_WARNING(Direction.UP, State.WARNING),

        BELOW_CRITICAL(Direction.DOWN, State.CRITICAL), ABOVE_CRITICAL(Direction.UP, State.CRITICAL);

        private final Direction m_direction;
        private final State m_referenceLevel;

        NotificationType(Direction direction, State referenceState) {
            m_direction = direction;
            m_referenceLevel = referenceState;
        }

        /**
         * Whether the value went down or up past the reference watermark.
         */
        public Direction getDirection() {
            return m_direction;
        }

        /**
         * The watermark the transition is measured against: WARNING for the two warning types and
         * CRITICAL for the two critical types.
         */
        public State getReferenceState() {
            return m_referenceLevel;
        }

        /**
         * Maps a previous/current state pair to an action. Only recoveries to NORMAL look at the
         * previous state. For example, CRITICAL then NORMAL gives ABOVE_CRITICAL, while WARNING
         * then WARNING gives BELOW_WARNING again, so a disk that stays low produces the same alert
         * on every pass.
         */
        static NotificationType fromStateTransition(State previous, State next) {
            NotificationType result = null;

            if (next == State.NORMAL) {
                // A null previous state means the resource is seen for the first time, so NORMAL
                // at startup is treated like NORMAL staying NORMAL.
                if (previous != State.NORMAL && previous != null) {
                    if (previous == State.WARNING) {
                        result = ABOVE_WARNING;
                    } else if (previous == State.CRITICAL) {
                        result = ABOVE_CRITICAL;
                    }
                } else {
                    result = NO_OP;
                }
            } else if (next == State.WARNING) {
                result = BELOW_WARNING;
            } else if (next == State.CRITICAL) {
                result = BELOW_CRITICAL;
            }

            return result;
        }
    }

    /**
     * Dependencies are injected by Spring. No monitoring starts until run() is called.
     */
    @Autowired
    public StorageController(IApp app, WorkerSupportService workerSupportService, IEmailClient emailClient,
            StorageListener storageListener) {
        m_app = app;
        m_workerSupportService = workerSupportService;
        m_emailClient = emailClient;
        m_storageListener = storageListener;
    }

    /**
     * Returns right after scheduling. The alerts themselves are sent later, on the executor
     * thread.
     */
    @Override
    public void run() {
        if (!StorageUtils.isFeatureFlagEnabled(m_app)) {
            s_logger.info("Skips running because low disk space feature [features.LowDiskSpace] is disabled.");
            return;
        }

        s_logger.info("Starting StorageController");
        try {
            startStorageMonitoring();
        } catch (Exception e) {
            s_logger.error("Error in StorageController: ", e);
        }
    }

    /**
     * Delegates to stopStorageMonitoring(), which does nothing if run() never started the executor
     * or it is already shut down.
     */
    @Override
    public void close() throws Exception {
        stopStorageMonitoring();
    }

    private void startStorageMonitoring() {
        s_logger.info("Starting storage controller alerting thread");
        // One thread keeps passes strictly one after another, which the unsynchronised
        // m_observedStates relies on.
        m_executor = Executors.newSingleThreadScheduledExecutor();
        // The first pass runs after 1 minute, and later passes run every getStorageEmailInterval
        // minutes, for example every 60 if that setting is 60.
        m_executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // scheduleAtFixedRate cancels all later runs once a run throws, so every exception
                // is caught here to keep the schedule alive. This also catches the
                // IllegalStateException that StorageListener throws while it is not started.
                try {
                    monitorStorage();
                } catch (Exception e) {
                    s_logger.info("Error occurred while monitoring storage. Trying again next time.", e);
                }
            }
        }, 1, ConfigUtils.getStorageEmailInterval(m_app), TimeUnit.MINUTES);
    }

    /**
     * The listener's map is keyed by worker DNS name. A worker whose state could not be read is
     * left out of that map, so it gets no alert in this pass.
     */
    private void monitorStorage() {
        Map<String, Map<StorageResource, State>> allResourcesToStates =
                m_storageListener.getDiskStatesForAllWorkers();

        for (Map.Entry<String, Map<StorageResource, State>> entry : allResourcesToStates.entrySet()) {
            // A null entry for a worker is skipped rather than treated as an empty set of disks.
            if (entry.getValue() != null) {
                monitorStorageForWorker(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Records the new state of each disk and then sends the alerts for this worker. When email is
     * disabled the whole method is skipped, so m_observedStates is not updated either, and the
     * next pass compares against the last state seen while email was on.
     */
    private void monitorStorageForWorker(final String workerName, final Map<StorageResource, State>
        resourceToCurrentState) {
        if (ConfigUtils.isStorageMonitoringEmailEnabled(m_app)) {
            // Collects one action per resource so that triggerAlert() can handle the whole worker
            // in one call.
            Map<StorageResource, NotificationType> actionMap = Maps.newHashMap();

            for (Map.Entry<StorageResource, State> entry : resourceToCurrentState.entrySet()) {
                StorageResource resource = entry.getKey();
                // A null state indicates that we just started up.
                State previousState = m_observedStates.get(resource.getId());

                State currentState = entry.getValue();

                if (previousState == null) {
                    s_logger.info(String.format("Initial state of %s is %s", resource.getId(), currentState));
                }

                // The new state is stored before the action is computed, so the next pass compares
                // against this one even if sending the email fails below.
                m_observedStates.put(resource.getId(), currentState);
                // NO_OP means the state is NORMAL and was NORMAL or unknown before
                NotificationType action = NotificationType.fromStateTransition(previousState, currentState);
                actionMap.put(resource, action);
            }

            // A mail failure is logged and not retried. The state has already been recorded, so a
            // recovery email that fails to send is not attempted again.
            try {
                triggerAlert(workerName, actionMap);
            } catch (MessagingException e) {
                s_logger.error("Error sending email alert", e);
            }
        }
    }

    /**
     * Safe to call more than once, because the null and isShutdown checks turn repeated calls into
     * no-ops.
     */
    private void stopStorageMonitoring() {
        if (m_executor == null || m_executor.isShutdown()) {
            return;
        } else {
            s_logger.info("Stopping storage controller alerting thread");
            m_executor.shutdown();
            try {
                // Waits up to 5 seconds for a running pass to end, then goes on whether or not it
                // finished.
                m_executor.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Return from executor termination abruptly
                Thread.currentThread().interrupt();
            }
            // Cleared even on timeout, so a later run() builds a fresh executor.
            m_executor = null;
        }
    }

    /**
     * Sends one separate email per resource whose action is not NO_OP, so two low disks on one
     * worker give two emails. Thresholds and the help link are read through ConfigUtils on every
     * send.
     */
    void triggerAlert(String workerName, Map<StorageResource, NotificationType> actionMap) throws MessagingException {
        // With no resources there is nothing to send.
        if (actionMap.isEmpty()) {
            return;
        }

        for (Map.Entry<StorageResource, NotificationType> entry : actionMap.entrySet()) {
            StorageResource resource = entry.getKey();
            NotificationType notification = entry.getValue();
            if (notification != NotificationType.NO_OP) {
                String subject = EmailHelper.constructSubject(workerName, notification);
                String body = EmailHelper.constructBody(workerName, resource, notification,
                        ConfigUtils.getStorageMonitoringWarningPercent(m_app),
                        ConfigUtils.getStorageMonitoringCriticalPercent(m_app),
                        ConfigUtils.getStorageMonitoringEmailHelpLink(m_app));
                // Recipients and sender come from app configuration. The email is sent with an
                // empty extra argument and an empty list of further items.
                m_emailClient.send(ConfigUtils.getToAddresses(m_app),
                        m_app.getString("svcmonitor.notification.smtp.from_address"), subject, body, "",
                        Collections.emptyList());
            }
        }
    }
}
