/*
 * Turns notification packets pushed by the XMPP server into app broadcasts. processPacket logs
 * every packet and keeps only NotificationIQ packets whose child XML carries the
 * androidpn:iq:notification namespace. For those, the title is treated as a command and the
 * message as the other party's ID. Which broadcast action is sent depends on the title and then
 * either on whether LoginManager reports a registration or on the current user's type. The
 * XmppManager passed to the constructor supplies the context for both the lookup and the sending.
 */
package com.fenlavan.oncall.androidpn;

import android.content.Intent;
import android.util.Log;

import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/** 
 * This class is to monitor the packets which contains notification data
 * from the xmpp server.
 * 
 * 监测从xmpp服务器接收到的信息，判断信息类型
 */
public class NotificationPacketListener implements PacketListener {

    private static final String LOGTAG = LogUtil .makeLogTag(NotificationPacketListener.class);

    /**
     * Supplies the Android context used both to get the LoginManager and to send every broadcast.
     */
    private final XmppManager xmppManager;

    public NotificationPacketListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    public void processPacket(Packet packet) {

        Log.d(LOGTAG, "NotificationPacketListener.processPacket()...");
        Log.d(LOGTAG, "packet.toXML()=" + packet.toXML());

        // Any other packet type is only logged and then dropped.
        if (packet instanceof NotificationIQ) {
        	
			NotificationIQ notification = (NotificationIQ)packet;
			
			if (notification.getChildElementXML().contains("androidpn:iq:notification")) {
				String notificationId = notification.getId();
				String notificationApiKey = notification.getApiKey();
				String notificationTitle = notification.getTitle();
				String notificationMessage = notification.getMessage();
				String notificationUri = notification.getUri();

                Intent intent = new Intent("org.androidpn.client.SHOW_NOTIFICATION");
                intent.putExtra("NOTIFICATION_ID", notificationId);
                intent.putExtra("NOTIFICATION_API_KEY", notificationApiKey);
                intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
                intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
                intent.putExtra("NOTIFICATION_URI", notificationUri);

                LoginManager mgr = LoginManager.getInstance(xmppManager.getContext());

                // Titles other than cxck, dzh and cxfb send nothing; the title must be non-null,
                // since equals is called on it.
                if (notificationTitle.equals("cxck")) {
                    Log.d(LOGTAG, "该查询乘客了，乘客ID是：" + notificationMessage);
                    if(mgr.hasRegister()){
                     
                        // Unlike the other actions, this one is sent with no srcID extra.
                        Intent intent_temp = new Intent("com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION");
                        xmppManager.getContext().sendBroadcast(intent_temp);
                    }else {

                    	Intent intent_temp = new Intent("com.fenlavan.ACTION_UNREGISTERDRIVER_SHOW_NOTIFICATION");
                        intent_temp.putExtra("srcID", notificationMessage);
                        xmppManager.getContext().sendBroadcast(intent_temp);
    				}

                } else if (notificationTitle.equals("dzh")) {
                    Log.d(LOGTAG, "收到招呼，对方ID是：" + notificationMessage);
                    
                    // This branch goes by the user type, not by registration: a driver gets the
                    // unregistered-driver action, and any other type gets the passenger action.
                    if(User.getMySelf().getType().equals(User.Type.driver))
                    {

                    	Intent intent_temp = new Intent("com.fenlavan.ACTION_UNREGISTERDRIVER_SHOW_NOTIFICATION");
                        intent_temp.putExtra("srcID", notificationMessage);
                        xmppManager.getContext().sendBroadcast(intent_temp);
                    }
                    else{
                    	
                        Intent intent_temp = new Intent("com.fenlavan.ACTION_PASSENGER_SHOW_NOTIFICATION");
                        intent_temp.putExtra("srcID", notificationMessage);
                        xmppManager.getContext().sendBroadcast(intent_temp);
                    }
                    
                } else if (notificationTitle.equals("cxfb")) {
					// A registered user gets the new-publish action, otherwise the same
					// unregistered-driver action as for cxck; both carry the message as srcID.
					if (mgr.hasRegister()) {

						Intent intent_temp = new Intent(
								"com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION_NEW_PUBLISH");
						intent_temp.putExtra("srcID", notificationMessage);
						Log.d("hidige", "APN广播了");
						xmppManager.getContext().sendBroadcast(intent_temp);
						
					} else {

						Intent intent_temp = new Intent(
								"com.fenlavan.ACTION_UNREGISTERDRIVER_SHOW_NOTIFICATION");
						intent_temp.putExtra("srcID", notificationMessage);
						xmppManager.getContext().sendBroadcast(intent_temp);
					}

                }

			}
		}
        
    }
    
}
