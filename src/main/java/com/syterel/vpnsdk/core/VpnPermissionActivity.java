/*
 * Runs the system VPN consent step that VpnController.start begins. VpnService.prepare either
 * returns a consent Intent, which is shown and answered in onActivityResult, or null when consent
 * already exists, in which case the service is launched at once. Either path ends with
 * launchVpnService sending ACTION_CONNECT to SyteRelVpnService, or with an error reported through
 * VpnController. The activity finishes itself after each outcome.
 */
package com.syterel.vpnsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.syterel.vpnsdk.VpnErrorCode;

/**
 * 透明 Activity：调用 VpnService.prepare() 拿到用户同意后拉起 SyteRelVpnService。
 * 在 onActivityResult(RESULT_OK) 时启动服务；其它结果则通过 notifyError 回调 VPN_PERMISSION_DENIED。
 */
public class VpnPermissionActivity extends Activity {
    private static final String TAG = "VpnPermission";
    private static final int REQUEST_CODE = 0x4C4C; // "LL"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // prepare returns null when this app already holds VPN consent, and a system dialog
            // Intent otherwise.
            Intent prepareIntent = VpnService.prepare(this);
            if (prepareIntent != null) {
                // 首次授权，显示系统弹窗
                startActivityForResult(prepareIntent, REQUEST_CODE);
            } else {
                // 已经授权，直接启动
                launchVpnService();
                // finish is called right after launching, because this activity has no screen of
                // its own to keep open.
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "prepare failed: " + e.getMessage());
            VpnController.get().notifyError(VpnErrorCode.VPN_PERMISSION_DENIED,
                    "prepare() threw: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request code closes the activity without launching the service or
        // reporting an error.
        if (requestCode != REQUEST_CODE) { finish(); return; }

        if (resultCode == RESULT_OK) {
            Log.i(TAG, "VPN permission granted");
            launchVpnService();
        } else {
            Log.w(TAG, "VPN permission denied");
            VpnController.get().notifyError(VpnErrorCode.VPN_PERMISSION_DENIED,
                    "User denied VPN permission");
        }
        finish();
    }

    /**
     * A failure to start the service is reported as UNKNOWN rather than VPN_PERMISSION_DENIED, so
     * listeners can tell a start failure from a refusal.
     */
    private void launchVpnService() {
        try {
            Intent i = new Intent(this, SyteRelVpnService.class);
            i.setAction(SyteRelVpnService.ACTION_CONNECT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
            Log.i(TAG, "VPN service start intent sent");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start VPN service: " + e.getMessage());
            VpnController.get().notifyError(VpnErrorCode.UNKNOWN,
                    "startForegroundService threw: " + e.getMessage());
        }
    }
}
