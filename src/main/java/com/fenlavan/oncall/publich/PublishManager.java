/*
 * Keeps the app's single current Publish in a lazily created instance. initPublish replaces it,
 * addDistance and addInfo fill it and need initPublish first, and cancelPublish tells the server
 * and then clears it.
 */
package com.fenlavan.oncall.publich;

import com.fenlavan.oncall.activity.Constant;
import com.fenlavan.oncall.communicate.CommandSender;
import com.fenlavan.oncall.user.User;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishManager {
	private static PublishManager mgr=null;
	private Publish publish;
	public static PublishManager getInstance() {
		if(mgr==null){
			mgr = new PublishManager();
		}
		return mgr;
	}
	public void setPublish(Publish publish) {
		this.publish = publish;
	}
	public Publish getPublish() {
		return publish;
	}
	public void reset(){
		publish=null;
	}
	public void initPublish(String dst,String dstSearchName,User publisher){
		if(publish!=null){
			publish=null;
		}
		// Replaces any earlier publish without cancelling it on the server.
		publish=new Publish(publisher);
		publish.setDstName(dst, dstSearchName);
	}
	public void addDistance(int distance){
		publish.addDistance(distance);
	}
	public void addInfo(int t,int price,String waitPlace){
		publish.setInfo(t, price, waitPlace);
	}
	public boolean alreadyPublish(){
		if(publish!=null){
			return true;
		}
		return false;
	}
	public void cancelPublish(){
		if(publish!=null){			
			JSONObject json=new JSONObject();
			try {
				// Sends Constant.CustomerIDValue as the user, whereas Publish.sendToServer sends
				// User.getMySelf's id.
				json.put("userID",Constant.CustomerIDValue);
				json.put("publishID",publish.getId());
				new CommandSender().getResponse("cancelpublish", json);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Cleared even when the request throws, so alreadyPublish returns false afterwards in
			// either case.
			publish=null;
		}
	}
}
