/*
 * Routes a PackageInstaller result either to a deferred user confirmation on the main thread or
 * straight to AppUpdate.installStatus.
 */
package app.zalretia.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Получает итог сессии PackageInstaller. Если нужно подтверждение
 * пользователя, сохраняет интент подтверждения и передаёт его в главный
 * поток; иначе отдаёт статус в AppUpdate.
 */
public final class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without a status is handled as STATUS_FAILURE.
		int status = intent.getIntExtra(
				PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// From API 33 the typed getParcelableExtra overload is used; older levels use the
			// untyped one.
			Intent confirm = Build.VERSION.SDK_INT >= 33
					? intent.getParcelableExtra(
					Intent.EXTRA_INTENT, Intent.class)
					: intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				// The receiver's context is not an activity, so launching the confirmation needs a
				// new task.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppUpdate.confirm = confirm;
				// The intent is stored in AppUpdate.confirm first, then showConfirm is queued
				// through AppUpdate.main instead of being called inside onReceive.
				AppUpdate.main.post(() -> AppUpdate.showConfirm(context, confirm));
			} else {
				AppUpdate.installStatus(context, PackageInstaller.STATUS_FAILURE,
						"no confirm intent");
			}
		} else {
			AppUpdate.installStatus(context, status,
					intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
		}
	}
}
