package com.cyvato.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToSiteInfo;

public class CyvaToService extends Service {
	
	// 自訂 Binder 物件
	// 繼承 android.os.Binder 後, 在 Service 類別增加 提供 Client 綁定時, 取得 Service 物件
	public class MyBinder extends  Binder{
		
		public CyvaToService getService(){
			return CyvaToService.this;
		}
	}
	
	// 自訂 Binder 物件 
	private MyBinder mBinder = new MyBinder();
	
	// 登入 WebDAV 或 CM4all 物件
	private DomainController domain = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("U-Sync", "CyvaToService onBind");
		// 回傳 自訂 Binder 物件
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		Log.i("U-Sync", "CyvaToService onCreate");
		
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId ) {
		Log.i("U-Sync", "CyvaToService onStart");
		super.onStart(intent, startId);
		
		///////////////////////////////////////////////////
		// 確認是否為環境設定傳過來的指令
		try{
			Bundle bundle = intent.getExtras();
			if ( !"".equals(bundle)  && bundle != null)
			{
				if ( bundle.containsKey("cmd") )
				{
					String cmd = bundle.getString("cmd");
					// 重新取得密碼 destroy session and create a new session
					if ("renew_pw".equals(cmd))
					{
						domain = new DomainController( CyvaToSiteInfo.URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					}
					// 清空 domain controller
					else if ("reset".equals(cmd))
					{
						this.clearDomainController();
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.w("U-Sync", "\u53d6\u5f97\u66f4\u65b0\u8cc7\u6599\u5931\u6557, " + e.getMessage());
		}
		///////////////////////////////////////////////////
		// 重新檢查是否有 domain controller，沒有的話，建一個
		if ( this.domain == null )
		{
			domain = new DomainController( CyvaToSiteInfo.URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i("U-Sync", "CyvaToService onDestroy");
		
		// 解除 登入 WebDAV 或 CM4all 物件
		domain = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("U-Sync", "CyvaToService onUnbind");
		
		// 解除 登入 WebDAV 或 CM4all 物件
		domain = null;
		
		return super.onUnbind(intent);
	}
	
	// -----------------
	// 提供給外部呼叫的 Method
	// -----------------
	
	// 清空登入 WebDAV 或 CM4all 物件
	public void clearDomainController()
	{
		domain = null;
	}
	
	// 取得登入 WebDAV 或 CM4all 物件
	public DomainController getDomainController()
	{
		return domain;
	}
	
	// 重新登入
	public void reLogin()
	{
		domain = new DomainController( CyvaToSiteInfo.URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
	}

	
	
}
