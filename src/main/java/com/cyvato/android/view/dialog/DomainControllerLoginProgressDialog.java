/*
 * Runs a DomainController login on a background thread while a non-cancelable spinner is shown,
 * then handles the outcome on the thread that built this object. login shows the spinner and
 * starts the thread, and the thread posts to finishLogin. finishLogin hides the spinner, then
 * either shows a failure toast and finishes the activity or sends message 1 to the handler set
 * through setAfterLoginHandler.
 */
package com.cyvato.android.view.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvato.android.R;
import com.cyvato.android.domain.DomainController;

public class DomainControllerLoginProgressDialog {
	Activity context = null;
	ProgressDialog dialog = null;
	DomainController controller = null;
	// 當登入依賴類別進行 Login 工作，並完成之後會呼叫此 Handler。
	Handler afterLoginHandler = null;
	Handler finishLogin = null;
	boolean isCancel = false;

	public DomainControllerLoginProgressDialog(Activity context,
			DomainController controller) {
		this.context = context;
		this.controller = controller;
		initDialog();
		initFinishLoginHandler();
	}

	private void initDialog() {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(context.getResources().getString(
				R.string.msg_progress_login));
		dialog.setCancelable(false);
	}

	private void initFinishLoginHandler() {
		// The no-argument Handler binds to the constructing thread's Looper, so finishLogin runs
		// there (normally the UI thread), not on the login thread.
		finishLogin = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				finishLogin();
			}
		};
	}

	/**
	 * 登入後執行的步驟
	 */
	private void finishLogin() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (!isCancel) {
			if (!controller.isLogin()) {
				Log.w("debug_tag", "登入失敗");
				LayoutInflater inflater = context.getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast,
						(ViewGroup) context.findViewById(R.id.ToastLayout));
				Toast toast = new Toast(context);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
				context.finish();
			} else {
				if (!isCancel) {
					afterLoginHandler.sendEmptyMessage(1);
				}
			}
		}
	}

	/**
	 * 作進度執行緒
	 */
	private Thread loginThread = new Thread(new Runnable() {
		public void run() {
			controller.login();
			finishLogin.sendEmptyMessage(0);
		}
	});

	/**
	 * 開始進行登入
	 */
	public void login() {
		doDomainLogin();
	}

	/**
	 * 顯示進度對話框，並啟動登入執行緒。
	 */
	private void doDomainLogin() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
		// A Thread can be started only once, so login may be called only once per instance.
		loginThread.start();
	}

	/**
	 * 設定登入完成呼叫的 Handler
	 * 
	 * @param handler
	 * @return
	 */
	public DomainControllerLoginProgressDialog setAfterLoginHandler(
			Handler handler) {
		// This must be set before a successful login finishes, since finishLogin sends to it
		// without a null check.
		this.afterLoginHandler = handler;
		return this;
	}
}
