/*
 * Restarts SyteRelVpnService on a schedule when a persisted flag says the VPN should be up but the
 * service is not among the app's running services. scheduleJob registers a persisted periodic job
 * and cancelJob removes it. setVpnShouldBeRunning and getVpnShouldBeRunning write and read the
 * SharedPreferences flag that each run checks. onStartJob does its check on a new thread and
 * reports completion through jobFinished. A restart sends the same ACTION_CONNECT intent the
 * permission activity uses, with no consent step.
 */
package com.syterel.vpnsdk.core;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * 定期检查 VPN 服务状态的 JobScheduler 服务
 * 服务应运行却未运行时重新拉起
 */
public class VpnWatchdogJobService extends JobService {
    private static final String TAG = "VpnWatchdog";
    private static final String PREFS_NAME = "syterel_vpnsdk_prefs";
    private static final String KEY_VPN_RUNNING = "vpn_should_run";
    private static final int JOB_ID = 0x4C4C; // 与 VpnPermissionActivity 的 REQUEST_CODE 一致

    @Override
    public boolean onStartJob(JobParameters params) {
        // 在工作线程执行，避免阻塞主线程
        new Thread(() -> {
            try {
                boolean isRunning = isVpnServiceRunning();
                boolean shouldBeRunning = getVpnShouldBeRunning(this);

                Log.d(TAG, "Check: running=" + isRunning + ", shouldBe=" + shouldBeRunning);

                // The flag defaults to false, so no restart happens until
                // setVpnShouldBeRunning(true) has been called.
                if (shouldBeRunning && !isRunning) {
                    Log.w(TAG, "VPN service died unexpectedly, restarting...");
                    restartVpnService();
                }
            } catch (Exception e) {
                // Failures are only logged; the finally block still calls jobFinished, so the run
                // is closed even when the check throws.
                Log.e(TAG, "Watchdog check failed: " + e.getMessage());
            } finally {
                // 任务完成，不需要重新调度
                jobFinished(params, false);
            }
        }, "VpnWatchdog-Worker").start();

        return true; // 异步执行
    }

    /**
     * Returning true asks the scheduler to retry. The worker thread is not interrupted and may
     * still reach jobFinished afterwards.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // 任务被系统取消时
        return true; // 需要重新调度
    }

    /**
     * 检查 VPN 服务是否在运行
     */
    private boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not running, which leads to a restart attempt when
        // the flag is set.
        if (manager == null) return false;

        // getRunningServices lists the app's own services on every API level (from 26 on, only those).
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;

        // Services are matched by fully qualified class name, so only SyteRelVpnService itself
        // counts.
        String serviceClassName = SyteRelVpnService.class.getName();
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重新启动 VPN 服务
     */
    private void restartVpnService() {
        // Any exception from starting the service is only logged. The flag stays set, so the next
        // periodic run checks again.
        try {
            Intent intent = new Intent(this, SyteRelVpnService.class);
            intent.setAction(SyteRelVpnService.ACTION_CONNECT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            Log.i(TAG, "Restart intent sent");
        } catch (Exception e) {
            Log.e(TAG, "Restart failed: " + e.getMessage());
        }
    }

    /**
     * 调度 Watchdog 任务
     *
     * @param context 应用上下文
     * @param intervalMs 检查间隔（毫秒）
     */
    public static void scheduleJob(@NonNull Context context, long intervalMs) {
        ComponentName serviceComponent = new ComponentName(context, VpnWatchdogJobService.class);

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        // The platform enforces a minimum periodic interval (15 minutes on current releases), so a
        // request of 60000 ms still runs only at about that rate.
        builder.setPeriodic(intervalMs); // 周期性执行
        // A persisted job needs the RECEIVE_BOOT_COMPLETED permission in the manifest, or
        // scheduling is rejected.
        builder.setPersisted(true); // 设备重启后保留
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // 需要网络连接

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresDeviceIdle(false); // 不需要设备空闲
            builder.setRequiresBatteryNotLow(false); // 低电量也执行
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;

        // Scheduling with an existing JOB_ID replaces the earlier job, so repeated calls do not
        // stack watchdogs.
        int result = scheduler.schedule(builder.build());
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.i(TAG, "Scheduled, interval=" + intervalMs + "ms");
        } else {
            Log.e(TAG, "Schedule failed: " + result);
        }
    }

    /**
     * 取消 Watchdog 任务
     */
    public static void cancelJob(@NonNull Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            // Cancelling leaves the should-run flag as it was; callers clear it separately with
            // setVpnShouldBeRunning.
            scheduler.cancel(JOB_ID);
            Log.i(TAG, "Cancelled");
        }
    }

    /**
     * 标记 VPN 应该在运行（持久化到 SharedPreferences）
     */
    public static void setVpnShouldBeRunning(@NonNull Context context, boolean shouldRun) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value is visible at once to
        // getVpnShouldBeRunning in the same process.
        prefs.edit().putBoolean(KEY_VPN_RUNNING, shouldRun).apply();
    }

    /**
     * 获取 VPN 是否应该在运行
     */
    public static boolean getVpnShouldBeRunning(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An absent key reads as false, so a fresh install never triggers a restart.
        return prefs.getBoolean(KEY_VPN_RUNNING, false);
    }
}
