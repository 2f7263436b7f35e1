/*
 * Publishes this host's identity to shared configuration entries through the Diamond client,
 * retrying in the background until it works. The identity is the product_name of the host's device
 * record, or the local IP when no record is found. A periodic task adds that name to an app-list
 * entry, then maps it to the publish and subscribe trace log paths in two more entries. isSuccess
 * turns true only after all three steps return; any exception leaves it false, and the next tick
 * retries everything. register creates the single instance and starts the task, and cancel stops
 * it so register can start a new one.
 */
package com.taobao.metaq.trace.core.utils;

import com.taobao.diamond.client.Diamond;
import com.taobao.metaq.trace.core.common.MetaQTraceConstants;
import com.taobao.metaq.trace.core.common.MetaQTraceLogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Trace触发者调用该类，注册应用的ip到diamond上
 * 
 **/
public class RegisterMetaQTraceApp implements MetaQTraceConstants{
	private static RegisterMetaQTraceApp instance = null;
	/**
	 * 标识是否还需要定时任务
	 */
	private volatile boolean isSuccess = false; 
	/**
	 * Period in seconds; the first run starts with no delay.
	 */
	private static final int RETRY_INTERVAL = 60;

	/**
	 * A single thread means runs never overlap, so each read-modify-publish step finishes before
	 * the next tick starts.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	
	private RegisterMetaQTraceApp() {
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
	        @Override
	        public void run() {
	        	try{
					// Once isSuccess is true, later ticks still fire but do nothing.
					if(!isSuccess && MetaQTraceLogUtils.isTraceLogOn()) {
						register2Diamond();
						registerPath2Diamond(DIAMOND_MQTRACE_APP_PUBPATH_DATAID, DIAMOND_GROUP, DIAMOND_TIMEOUT, "pubTraceLog.log");
						registerPath2Diamond(DIAMOND_MQTRACE_APP_SUBPATH_DATAID, DIAMOND_GROUP, DIAMOND_TIMEOUT, "subTraceLog.log");
						// Set only after all three publishes return, so a failure in a later step
						// repeats the earlier ones on the next tick; those repeats are no-ops
						// because the name is already present.
						isSuccess = true;
					}
				}catch(Exception e){
					// retried on the next scheduled run
	        	}
	        }
	    }, 0, RETRY_INTERVAL, TimeUnit.SECONDS);		
	}

	/**
	 * 设计为单例
	 */
	public static synchronized void register() {
		// Synchronized, so concurrent callers create at most one instance and one scheduler.
		if(instance == null)
			instance = new RegisterMetaQTraceApp();
	}
	
	public static synchronized void cancel(){
		if(instance != null){
			// Shutting down stops further periodic runs; clearing instance lets a later register
			// call create a fresh scheduler.
			instance.scheduledExecutorService.shutdown();
			instance = null;
		}
	}

	private void registerPath2Diamond(String dataId, String groupId, long timeOut, String fileName) throws IOException {
		String configInfo = Diamond.getConfig(dataId, groupId, timeOut);
		Map<String,String> appWithPathMap = new HashMap<String, String>();
		if (StringUtils.isNotBlank(configInfo)) {
			// The stored value is split into lines of the form name=path.
			List<String> configList = Arrays.asList(configInfo.split(NEW_LINE));
			for(String config : configList){
				String[] temp = config.split("=");
				// Lines that do not split into exactly two parts are dropped, including a path
				// that itself contains '='.
				if(temp.length == 2){
					appWithPathMap.put(temp[0], temp[1]);
				}
			}
		}

		boolean isChange = false;
		String localIp = MixUtils.getLocalAddress();
		ArmoryUtils.Node node = ArmoryUtils.queryByIp(localIp);
		// Entries are only added, never updated: if the key exists with another path, nothing is
		// published. For example, with product_name appB missing and log path P, the entry appB=P
		// + fileName is added.
		if (node == null && !appWithPathMap.keySet().contains(localIp)) {
			String path = MixUtils.getCurrentLogPath()+fileName;
			appWithPathMap.put(localIp, path);
			isChange = true;
		} else if (node != null && !appWithPathMap.keySet().contains(node.product_name)) {
			String path = MixUtils.getCurrentLogPath()+fileName;
			appWithPathMap.put(node.product_name, path);
			isChange = true;
		}

		if (isChange) {
			StringBuilder sb = new StringBuilder();
			String splitor = "";
			// The whole map is rewritten from a HashMap, so line order in the published text can
			// differ from what was read.
			for (String app : appWithPathMap.keySet()) {
				sb.append(splitor).append(app).append("=").append(appWithPathMap.get(app));
				splitor = NEW_LINE;
			}
			if (sb != null && sb.length() > 0) {
				Diamond.publishSingle(dataId, groupId, sb.toString());
			}
		}
	}

	/**
	 * 注册某一个具体应用的名字到diamond上
	 * 
	 * @throws IOException
	 */
	private void register2Diamond() throws IOException {
		// The app-list entry is one name per line; a blank value starts an empty set.
		String configInfo = Diamond.getConfig(DIAMOND_MQTRACE_APP_LIST_DATAID_NEW, DIAMOND_GROUP, DIAMOND_TIMEOUT);
		Set<String> appSet;
		if (StringUtils.isNotBlank(configInfo)) {
			appSet = new HashSet<String>(Arrays.asList(configInfo.split(NEW_LINE)));
		} else {
			appSet = new HashSet<String>();
		}

		boolean isChange = false;
		String localIp = MixUtils.getLocalAddress();

		// The same key rule as for the path maps applies: product_name when a device record
		// exists, otherwise the local IP.
		ArmoryUtils.Node node = ArmoryUtils.queryByIp(localIp);
		if (node == null && !appSet.contains(localIp)) {
			appSet.add(localIp);
			isChange = true;
		} else if (node != null && !appSet.contains(node.product_name)) {
			appSet.add(node.product_name);
			isChange = true;
		}
		
		if (isChange) {
			StringBuilder sb = new StringBuilder();
			String splitor = "";
			for (String app : appSet) {
				sb.append(splitor).append(app);
				splitor = NEW_LINE;
			}
			if (sb != null && sb.length() > 0) {
				Diamond.publishSingle(DIAMOND_MQTRACE_APP_LIST_DATAID_NEW, DIAMOND_GROUP, sb.toString());
			}
		}
	}
}
