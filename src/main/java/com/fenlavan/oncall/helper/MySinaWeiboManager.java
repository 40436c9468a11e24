/*
 * Singleton wrapping Weibo login, session restore, sharing and following. login stores the UID
 * that initWeibo later restores as the session.
 */
package com.fenlavan.oncall.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.activity.sinaweibo.AfterLoginActivity;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;
import com.weibo.sdk.Weibo;

/**
 * 新浪微博：登录、恢复登录状态、分享和关注官方微博。
 */
public class MySinaWeiboManager {

	private static MySinaWeiboManager myMgr;

	public static MySinaWeiboManager getInstance() {
		if (myMgr == null) {
			myMgr = new MySinaWeiboManager();
		}
		return myMgr;
	}

	/**
	 * 微博授权后在服务器注册账号，保存UID，打开AfterLoginActivity；
	 * 授权页以RETURN_FROM_LOGIN结束，activity的onActivityResult由此得知登录成功。
	 */
	public void login(final Context context, Activity activity) {
		Weibo.authorize(activity, new Weibo.AuthListener() {
			@Override
			public void onComplete(Activity authPage, String uid, String screenName) {
				int ret = LoginManager.getInstance(context).sinaWeiboLogin(uid, User.getMySelf().getType(), screenName);
				// On these errors a toast is shown and the auth page gets no result, so the caller
				// sees no login.
				if (ret == LoginManager.ERROR_JSON || ret == LoginManager.ERROR_WEB) {
					Toast.makeText(context, "新浪微博登录失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// Same preferences file and key that initWeibo reads.
				context.getSharedPreferences("FENLAVAN_ONCALL", Context.MODE_PRIVATE).edit().putString("UID", uid).commit();
				authPage.startActivity(new Intent(authPage, AfterLoginActivity.class));
				authPage.setResult(Constant.RETURN_FROM_LOGIN);
			}
		});
	}

	/** 恢复保存的微博登录状态 */
	public void initWeibo(Context context) {
		// With no saved UID, the session is set to null.
		Weibo.setSession(context.getSharedPreferences("FENLAVAN_ONCALL", Context.MODE_PRIVATE).getString("UID", null));
	}

	public void share2weibo(Activity activity, String content, String picPath) {
		// The activity is not used.
		Weibo.update(content, picPath);
	}

	/** 关注官方微博，成功返回0 */
	public int guanzhu(Context context) {
		return Weibo.follow("快车通官方");
	}
}
