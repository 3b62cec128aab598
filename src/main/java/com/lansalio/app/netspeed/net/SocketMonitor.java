/*
 * Chooses a TCP or UDP SocketTask from the task's task_type (missing means TCP) and forwards
 * connect() to that task's doConnect result.
 */
package com.lansalio.app.netspeed.net;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketMonitor {

	private SocketTask mSocketTask;
	private int mTaskType;
	
	public SocketMonitor(JSONObject task){
		try {
			mTaskType = task.has("task_type") ? task.getInt("task_type") : SocketTask.TCP;
		}  catch (JSONException e) {
		}
		
		if(mTaskType == SocketTask.TCP){
			this.setSocketTask(new TcpMonitor(task));
		}
		
		// 21: UDP task
		if(mTaskType == 21){
			this.setSocketTask(new UdpMonitor(task));
		}
	}
	
	public JSONObject connect(){
		return mSocketTask.doConnect();
	}
	
	public void setSocketTask(SocketTask mSocketTask) {
		this.mSocketTask = mSocketTask;
	}
}
