/*
 * Logs in to the push server with settings read from shared preferences and listens for
 * notification IQs. connect registers the parser, connects, creates the account when needed, logs
 * in and then adds the listener; failures are only logged. disconnect closes whatever connection
 * connect last made.
 */
package com.fenlavan.oncall.androidpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenlavan.oncall.activity.Constant;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Connects to the push server (xmppHost/xmppPort of SERVER_CONFIGURATION) as the customer id,
 * or the random id before login, with the id as password; creates the account on first use and
 * hands notification IQs to NotificationPacketListener.
 */
public class XmppManager {

	private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

	private Context context;
	private XMPPConnection connection;

	public XmppManager(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		SharedPreferences config = context.getSharedPreferences(Constant.PRENAME_SERVER_CONFIGURATION, Context.MODE_PRIVATE);
		String host = config.getString("xmppHost", "");
		// Port defaults to 5222 when no port is stored.
		int port = Integer.parseInt(config.getString("xmppPort", "5222"));
		SharedPreferences pre = context.getSharedPreferences(Constant.PRENAME, Context.MODE_PRIVATE);
		String username = pre.getString("customerID", "");
		// Before login, the stored random id is used; if that is missing too, the name is "-1".
		if (username.equals("")) {
			username = String.valueOf(pre.getInt("randomCustomerID", -1));
		}

		ConnectionConfiguration cfg = new ConnectionConfiguration(host, port);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		cfg.setSelfSignedCertificateEnabled(true);
		cfg.setVerifyChainEnabled(false);
		cfg.setVerifyRootCAEnabled(false);
		cfg.setNotMatchingDomainCheckEnabled(false);
		cfg.setExpiredCertificatesCheckEnabled(false);
		// Registered before connecting so the first notification is already parsed as
		// NotificationIQ.
		ProviderManager.getInstance().addIQProvider("notification", "androidpn:iq:notification", new NotificationIQProvider());

		connection = new XMPPConnection(cfg);
		try {
			connection.connect();
			try {
				connection.getAccountManager().createAccount(username, username);
			} catch (XMPPException e) {
				// A conflict means the account already exists, so login goes ahead; any other
				// error reaches the outer catch.
				if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
					throw e;
				}
			}
			connection.login(username, username, "AndroidpnClient");
			// Added after login, so notifications arrive only for the logged-in session.
			connection.addPacketListener(new NotificationPacketListener(this), new PacketTypeFilter(NotificationIQ.class));
			Log.i(LOGTAG, "logged in as " + username);
		} catch (XMPPException e) {
			Log.e(LOGTAG, "XMPP connection failed", e);
		}
	}

	public void disconnect() {
		// Null when connect has never run.
		if (connection != null) {
			connection.disconnect();
		}
	}
}
