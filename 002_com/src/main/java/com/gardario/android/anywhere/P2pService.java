/*
 * Runs Wi-Fi Direct discovery and pairing: the device advertises a DNS-SD service instance named
 * _tvuanywhere, collects peers that advertise the same instance, and tries to connect to them one
 * at a time until a group forms, then starts the engine's P2P server and client. Control runs as a
 * loop: a background monitor thread sends broadcasts on a timer, and handleBroadcast, which must
 * receive both these and the framework's Wi-Fi P2P intents, turns them into connect attempts,
 * discovery restarts or stops. The framework callbacks and the monitor thread share the volatile
 * flags discovering, resetRequested, discoveryStopped and resetCount. Callers construct the
 * object, call startService and startServiceDiscovery, route broadcasts to handleBroadcast and
 * finish with stopService; each of these four public methods returns at once while enabled is
 * false.
 */
package com.gardario.android.anywhere;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Process;

import static app.util.LogUtil.logDebugWithTag;

import com.gardario.android.engine.TVUEngine;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class P2pService {
	/**
	 * Private action names shared by the monitor thread's broadcasts and the matching branches at
	 * the end of handleBroadcast.
	 */
	private static final String ACTION_DISCOVERY_P2P_PEERS = "android.intent.action.TVU_DISCOV_PEERS";
	private static final String ACTION_RESET_P2P_SERVICE = "TVU_RESET_P2P_SERVICE";
	private static final String ACTION_STOP_P2P_SERVICE = "TVU_P2P_STOP_SERVICE";

	// WiFi P2P support is disabled by default.
	private static boolean enabled = false;

	/**
	 * Both are created in the constructor and used by every framework call; the channel is bound
	 * to the main looper, so listener callbacks arrive on the main thread.
	 */
	public WifiP2pManager p2pManager = null;
	public WifiP2pManager.Channel channel = null;
	WifiP2pManager.DnsSdTxtRecordListener txtRecordListener = null;
	WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener = null;
	WifiP2pDnsSdServiceRequest serviceRequest = null;
	WifiP2pDnsSdServiceInfo serviceInfo = null;

	/**
	 * Peers found through DNS-SD responses, one entry per device name; cleared on disconnect and
	 * walked round-robin by connectNextPeer using nextPeerIndex.
	 */
	public List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	String thisDeviceName = null;
	Context context = null;

	/**
	 * Read by the monitor loop on each pass; cleared by stopService, which then joins the thread.
	 */
	private volatile boolean monitorRunning = false;
	private P2pMonitorThread monitorThread = new P2pMonitorThread();
	/**
	 * Base sleep of the monitor loop; a random 0 to 1999 ms is added on each pass.
	 */
	private int defaultIntervalMs = 5000; // 5s
	private int monitorIntervalMs = defaultIntervalMs;

	Random random = new Random();
	boolean isGroupOwner;
	private long connectTime = 0;
	/**
	 * Set when discovery must be restarted; the monitor thread clears it and sends the reset
	 * broadcast, which leads to startServiceDiscovery.
	 */
	private volatile boolean resetRequested = false;
	/**
	 * Lets stopServiceDiscovery act once, until connectNextPeer sees an empty peer list and clears
	 * the flag.
	 */
	private volatile boolean discoveryStopped = false;
	/**
	 * Counts NO_SERVICE_REQUESTS failures of discoverServices and is reset to 0 on disconnect;
	 * below 10 the monitor may restart discovery, above 10 it stops it.
	 */
	private volatile int resetCount = 0;
	/**
	 * Index of the next peer to try; wraps to 0 at the end of the list and resets on disconnect.
	 */
	private int nextPeerIndex = 0;
	// Time of the last group creation or join.
	private long groupStartTime;
	/**
	 * True while discovery counts as active; only then does the monitor send the discovery
	 * broadcast that drives connectNextPeer.
	 */
	private volatile boolean discovering = false;
	/**
	 * Wall-clock time of the last disconnect, or of a tick that found a connected peer;
	 * connectNextPeer stops discovery after more than 60 s without either.
	 */
	private long lastActivityTime = 0;

	/**
	 * The manager and channel are set up first because clearPersistentGroups and all later calls
	 * need both; one service request object is then created and reused by every add and remove
	 * call.
	 */
	public P2pService(Context context) {
		p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = p2pManager.initialize(context, context.getMainLooper(), null);
		clearPersistentGroups();
		serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		initTxtRecordListener();
		initServiceResponseListener();
		this.context = context;
	}

	/**
	 * Timer thread that only sends broadcasts, so all P2P work happens in handleBroadcast on the
	 * thread that delivers them.
	 */
	private class P2pMonitorThread extends Thread {

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Intent discoveryIntent = new Intent(ACTION_DISCOVERY_P2P_PEERS);
			Intent resetIntent = new Intent(ACTION_RESET_P2P_SERVICE);
			Intent stopIntent = new Intent(ACTION_STOP_P2P_SERVICE);

			try {
				while (monitorRunning) {
					// The reset broadcast goes out only while fewer than 10 failures are counted;
					// the flag is cleared first so one request yields one broadcast.
					if (resetRequested && resetCount < 10) {
						resetRequested = false;
						context.sendBroadcast(resetIntent);
					}
					// stopServiceDiscovery ignores repeat calls through discoveryStopped, so
					// calling it on every pass has effect only once.
					if (resetCount > 10) {
						stopServiceDiscovery();
					}
					if (discovering) {
						context.sendBroadcast(discoveryIntent);
					}
					// stopService does not interrupt this thread, so its join can wait for the
					// rest of one sleep.
					Thread.sleep(monitorIntervalMs + random.nextInt(2000)); // 5s ~ 6.999s

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			} finally {
				logDebugWithTag("TVUP2PService", "exit p2pmonitor thread");
			}
		}
	}

	/**
	 * Maps a WifiP2pManager failure code to a log line for any action listener here, not only
	 * discovery ones; unknown codes are logged by value.
	 */
	private void logDiscoveryError(String function, int reason) {
		switch (reason) {
			case WifiP2pManager.P2P_UNSUPPORTED:
				logDebugWithTag("TVUP2PService",function+ " error P2P_UNSUPPORTED");
				break;
			case WifiP2pManager.NO_SERVICE_REQUESTS:
				logDebugWithTag("TVUP2PService",function+ " error NO_SERVICE_REQUESTS");
				break;
			case WifiP2pManager.BUSY:
				logDebugWithTag("TVUP2PService", function+ " error BUSY");
				break;
			case WifiP2pManager.ERROR:
				logDebugWithTag("TVUP2PService",function+ " error ERROR");
				break;
			default:
				logDebugWithTag("TVUP2PService",function+ " error unknown:" + reason);
		}

	}

	/**
	 * TXT records are only logged; which devices become peers is decided by the service response
	 * listener.
	 */
	private void initTxtRecordListener() {
		txtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {
			@Override
			public void onDnsSdTxtRecordAvailable(
					String fullDomain, Map<String, String> record, WifiP2pDevice device) {
				logDebugWithTag("TVUP2PService", "onDnsSdTxtRecordAvailable - domain:" + fullDomain + " device info:" + device.deviceName);
				logDebugWithTag("TVUP2PService", "onDnsSdTxtRecordAvailable -" + record.toString());
			}
		};
	}

	private void initServiceResponseListener() {
		serviceResponseListener = new WifiP2pManager.DnsSdServiceResponseListener() {
			@Override
			public void onDnsSdServiceAvailable(String instanceName, String regType, WifiP2pDevice srcDevice) {
				logDebugWithTag("TVUP2PService", "onDnsSdServiceAvailable:" + instanceName + " regtype:" + regType + " restype:" + srcDevice.deviceName);
				// Only the instance name is matched, case-insensitively; the registration type is
				// ignored, so any device advertising this instance name becomes a peer candidate.
				if (instanceName.equalsIgnoreCase("_tvuanywhere")) {
					logDebugWithTag("TVUP2PService", "Find TVU anywhere service, device name:" + srcDevice.deviceName);
					addPeer(srcDevice);
				}
			}
		};
	}

	/**
	 * The service request is removed only after stopPeerDiscovery succeeds; if stopping fails the
	 * request stays registered. Both steps are asynchronous, so this returns before either
	 * completes.
	 */
	private void stopTvuServiceDiscovery(boolean resetService) {
		logDebugWithTag("TVUP2PService", "stopTVUServiceDiscovery");
		p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				logDebugWithTag("TVUP2PService", "success to stop stopPeerDiscovery");
				p2pManager.removeServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						logDebugWithTag("TVUP2PService", "removeServiceRequest OK");
					}

					@Override
					public void onFailure(int arg0) {
						logDiscoveryError("removeServiceRequest", arg0);
					}
				});
			}

			@Override
			public void onFailure(int arg0) {
				logDiscoveryError("stopPeerDiscovery", arg0);
			}
		});
	}

	/**
	 * The first call since discoveryStopped was last cleared stops discovery; later calls return
	 * without doing anything.
	 */
	private void stopServiceDiscovery() {
		if (discoveryStopped)
			return;
		discoveryStopped = true;
		stopTvuServiceDiscovery(true);
	}

	// try to delete the persistent groups
	private void clearPersistentGroups() {
		try {
			// deletePersistentGroup is looked up by name through reflection and called for network
			// ids 0 to 31 with a null listener; the first exception ends all remaining calls and
			// is only printed.
			Method[] methods = WifiP2pManager.class.getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("deletePersistentGroup")) {
					for (int netid = 0; netid < 32; netid++) {
						methods[i].invoke(p2pManager, channel, netid, null);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	private void removeGroup() {
		p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					logDebugWithTag("TVUP2PService", "removeGroup onSuccess()");
				}

				@Override
				public void onFailure(int reason) {
					logDiscoveryError("removeGroup", reason);
				}
		});
	}

	/**
	 * Of the framework's five device statuses, only AVAILABLE gets past these checks to a connect
	 * request; the status is read from the stored peer object.
	 */
	private void connectToPeer(WifiP2pDevice device) {
		/* if device is already connected ,we neednot to connect to it */
		logDebugWithTag("TVUP2PService", "begin to connect to peer:" + device.deviceName + " " + device.status);
		if ( WifiP2pDevice.CONNECTED == device.status) {
			logDebugWithTag("TVUP2PService", "peer connected:" + device.deviceName);
			return;
		} else if ( WifiP2pDevice.INVITED == device.status) {
			logDebugWithTag("TVUP2PService", "peer invited:" + device.deviceName);
			return;
		} else if (WifiP2pDevice.UNAVAILABLE == device.status) {
			logDebugWithTag ("TVUP2PService", "peer unavailable:" + device.deviceName);
			return;
		} else if (WifiP2pDevice.FAILED == device.status) {
			logDebugWithTag ("TVUP2PService", "peer stauts FAILED:" + device.deviceName);
			return;
		}
		final WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = device.deviceAddress;
		// Push-button WPS, so no PIN is exchanged; onSuccess only means the request was accepted,
		// and the group outcome arrives later through WIFI_P2P_CONNECTION_CHANGED_ACTION.
		config.wps.setup = WpsInfo.PBC;
		p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				logDebugWithTag("TVUP2PService", "Connect callback success");

			}

			@Override
			public void onFailure(int reason) {
				logDiscoveryError("connect", reason);
			}
		});
	}

	/**
	 * Returns true at the first peer whose stored status is CONNECTED or INVITED, so a pending
	 * invitation counts too; an empty list gives false.
	 */
	private boolean hasConnectedPeer() {
		boolean rc = false;
		int count = peers.size();
		WifiP2pDevice device;
		for (int i = 0 ; i < count; i++) {
			device = peers.get(i);
			if (WifiP2pDevice.CONNECTED == device.status) {
				logDebugWithTag("TVUP2PService", "be connected:" + device.deviceName);
				rc = true;
				break;
			} else if (WifiP2pDevice.INVITED == device.status) {
				logDebugWithTag("TVUP2PService", "be invited:" + device.deviceName);
				rc = true;
				break;
			}
		}

		return rc;
	}

	/**
	 * Runs on each discovery tick and makes at most one connect attempt. Checks run in order: idle
	 * timeout, empty list, a connected or invited peer, then an active engine client; each of the
	 * last two refreshes lastActivityTime before stopping discovery.
	 */
	private void connectNextPeer() {
		int count = peers.size();
		long current = System.currentTimeMillis();
		// Example: lastActivityTime of 100000 ms and a current time of 161000 ms give 61000 >
		// 60000, so discovery stops. While lastActivityTime is still 0 the difference is the full
		// wall-clock time, so this branch is taken.
		if (current - lastActivityTime > 60000) {
			logDebugWithTag("TVUP2PService", "Time out,NO connected peers, stop service discovery");
			stopServiceDiscovery();
			return;
		}
		// An empty list re-arms stopServiceDiscovery by clearing discoveryStopped, without trying
		// to connect.
		if (count == 0) {
			discoveryStopped = false;
			return;
		}
		if (true == hasConnectedPeer()) {
			lastActivityTime = current;
			stopServiceDiscovery();
			return;
		}
		// The engine reports 1 when its P2P client is active; any other value lets the connect
		// attempt go ahead.
		if (TVUEngine.getInstance().haveActiveP2pClient() == 1) {
			logDebugWithTag("TVUP2PService", "Already have connected peers, stop service discovery");
			lastActivityTime = current;
			stopServiceDiscovery();
			return;
		}
		/* begin to connect next peer */
		connectToPeer(peers.get(nextPeerIndex++));
		// Round robin: with 3 peers the index goes 0, 1, 2 and back to 0. Within this class peers
		// only grows between clears, and a clear also resets the index, so it stays below the
		// size.
		if (nextPeerIndex == count)
			nextPeerIndex = 0;
	}

	private int getGroupOwnerIpAsInt(WifiP2pInfo info) {
		byte[] addr = info.groupOwnerAddress.getAddress();
		ByteBuffer buf = ByteBuffer.wrap(addr);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf.getInt();
	}

	private void requestGroupInfo() {
		p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
			@Override
			public void onGroupInfoAvailable(WifiP2pGroup group) {
				logDebugWithTag("TVUP2PService", "onGroupInfoAvailable:" + group.toString());
			}
		});
	}

	private void requestConnectionInfo() {
		p2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
				// The owner passes 0 to startWiFiP2pClient while a client passes the owner
				// address; both roles start the engine server and both record connectTime and
				// groupStartTime.
				if (info.groupFormed && info.isGroupOwner) {
					isGroupOwner = true;
					connectTime = System.currentTimeMillis();
					groupStartTime = connectTime;
					logDebugWithTag("TVUP2PService", thisDeviceName + " We are group owner: address is " + info.groupOwnerAddress.getHostAddress());
					TVUEngine.getInstance().startWiFiP2pServer();
					TVUEngine.getInstance().startWiFiP2pClient(0);
				} else if (info.groupFormed) {
					logDebugWithTag("TVUP2PService", thisDeviceName + " We are client, group address is " + info.groupOwnerAddress.getHostAddress());
					isGroupOwner = false;
					int ip = getGroupOwnerIpAsInt(info);
					TVUEngine.getInstance().startWiFiP2pServer();
					TVUEngine.getInstance().startWiFiP2pClient(ip);
					connectTime = System.currentTimeMillis();
					groupStartTime = connectTime;
				}
				// Group details are requested only to be logged.
				if (info.groupFormed) {
					requestGroupInfo();
				}
			}
		});
	}
	/**
	 * Values outside the five known statuses are logged as UNKNOWN.
	 */
	private void logDeviceStatus(WifiP2pDevice device) {
		switch (device.status) {
			case WifiP2pDevice.AVAILABLE:
				logDebugWithTag("TVUP2PService", "device " + device.deviceName + " status:AVAILABLE");
				break;
			case WifiP2pDevice.CONNECTED:
				logDebugWithTag("TVUP2PService", "device " + device.deviceName + " status:CONNECTED");
				break;
			case WifiP2pDevice.FAILED:
				logDebugWithTag("TVUP2PService", "device " + device.deviceName + " status:FAILED");
				break;
			case WifiP2pDevice.INVITED:
				logDebugWithTag("TVUP2PService", "device " + device.deviceName + " status:INVITED");
				break;
			case WifiP2pDevice.UNAVAILABLE:
				logDebugWithTag("TVUP2PService", "device " + device.deviceName + " status:UNAVAILABLE");
				break;
			default:
				logDebugWithTag("TVUP2PService", "device " + device.deviceName + " status:UNKNOWN");
				break;
		}
	}

	/**
	 * Duplicates are detected by deviceName, not address; the first stored object is kept, and a
	 * later sighting with a new status does not replace it.
	 */
	private void addPeer(WifiP2pDevice device) {
		int count = peers.size();
		boolean isFound = false;
		for (int i = 0; i < count; i++) {
			WifiP2pDevice dst = peers.get(i);
			if (device.deviceName.equals(dst.deviceName)) {
				logDebugWithTag("TVUP2PService", "Found WiFi p2p device in our db:" + device.deviceName);
				isFound = true;
				break;
			}
		}

		/*if this peer is new ,add it to our db*/
		if (!isFound) {
			logDebugWithTag("TVUP2PService", "add WiFi p2p device to our db:" + device.deviceName);
			peers.add(device);
		}

	}
	/**
	 * TXT record published with the local service; startService adds its single key before
	 * building serviceInfo.
	 */
	Map<String, String> record = new HashMap<String, String>();

	/**
	 * Advertises the local DNS-SD service and starts the monitor thread. monitorThread is created
	 * once per instance, so a second call throws IllegalThreadStateException from Thread.start.
	 */
	public void startService() {
		if (!enabled)
			return;
		record.put("available", "visible");
		serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("_tvuanywhere", "_presence._tcp", record);
		p2pManager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				logDebugWithTag("TVUP2PService", "addLocalService success");
			}

			@Override
			public void onFailure(int arg0) {
				logDiscoveryError("addLocalService", arg0);
			}
		});
		monitorRunning = true;
		monitorThread.start();
	}

	/**
	 * Unregisters the service request and the local service and removes the group without waiting
	 * for their callbacks, then stops the monitor, and only then the engine client and server.
	 */
	public void stopService() {
		if (!enabled)
			return;
		/* clean service request */
		p2pManager.removeServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				logDebugWithTag("TVUP2PService", "removeServiceRequest success");
			}
			@Override
			public void onFailure(int arg0) {
				logDiscoveryError("removeServiceRequest", arg0);
			}
		});
		p2pManager.removeLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				logDebugWithTag("TVUP2PService", "removeLocalService success");

			}
			@Override
			public void onFailure(int arg0) {
				logDiscoveryError("removeLocalService", arg0);
			}
		});
		removeGroup();
		// Clearing the flag before join lets the loop end after its current sleep; join returns at
		// once if the thread was never started.
		monitorRunning = false;
		try {
			monitorThread.join();
			logDebugWithTag("TVUP2PService", "wait p2p monitor exit successfully");
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		TVUEngine.getInstance().stopWiFiP2pClient();
		TVUEngine.getInstance().stopWiFiP2pServer();
	}

	/**
	 * Registers the response listeners, adds the shared service request and starts service
	 * discovery; the two framework calls are issued back to back without waiting for the first
	 * callback.
	 */
	public void startServiceDiscovery() {
		if (!enabled)
			return;
		logDebugWithTag("TVUP2PService", "findTVUService");
		p2pManager.setDnsSdResponseListeners(channel, serviceResponseListener, txtRecordListener);
		p2pManager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				logDebugWithTag("TVUP2PService", "addServiceRequest success");
			}

			@Override
			public void onFailure(int code) {
				logDiscoveryError("addServiceRequest", code);

			}
		});
		p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				logDebugWithTag("TVUP2PService", "discoverServices success");
				discovering = true;
			}

			@Override
			public void onFailure(int code) {
				logDiscoveryError("discoverServices", code);
				// NO_SERVICE_REQUESTS means the request is missing, so discovery is stopped and a
				// reset is queued for the monitor, counting toward the limit of 10.
				if (code == WifiP2pManager.NO_SERVICE_REQUESTS) {
					logDebugWithTag("TVUP2PService", "discoverServices P2P faild. NO_SERVICE_REQUESTS, reset it");
					stopTvuServiceDiscovery(true);
					resetRequested = true;
					resetCount++;
					discovering = false;
				} else if (code == WifiP2pManager.BUSY) {
					logDebugWithTag("TVUP2PService", "discoverServices P2P faild. BUSY, do nothing");
					discovering = true;
				}
			}
		});
	}

	/* handles WiFi P2P and monitor broadcasts */
	public void handleBroadcast(Context context, Intent intent) {
		if (!enabled)
			return;
		// Each branch handles one action, either a framework P2P intent or one of this class's
		// monitor actions; other actions are ignored.
		String action = intent.getAction();
		if ( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			logDebugWithTag("TVUP2PService", "-->Received intent: WIFI_P2P_CONNECTION_CHANGED_ACTION");
			NetworkInfo connectionInfo =
					(NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// On disconnect all session state is reset: peer list, index, reset counter and
			// activity time, and discovery is stopped with a reset queued so the monitor restarts
			// it on its next pass. Setting lastActivityTime here opens a fresh 60 s window for
			// connectNextPeer.
			if (!connectionInfo.isConnected()) {
				logDebugWithTag("TVUP2PService", "Disconnect from p2p network.");
				connectTime = 0;
				logDebugWithTag("TVUP2PService", "Clear p2p peer list.");
				peers.clear();
				nextPeerIndex = 0;
				stopTvuServiceDiscovery(true);
				resetRequested = true;
				resetCount = 0;
				discovering = false;
				lastActivityTime = System.currentTimeMillis();
				TVUEngine.getInstance().stopWiFiP2pServer();
				TVUEngine.getInstance().stopWiFiP2pClient();
				return;
			}
			// Connected to other device, request connection info to find group owner IP
			logDebugWithTag("TVUP2PService", "Connected to p2p network. Requesting network details");
			requestConnectionInfo();
		} else if (
				WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			logDebugWithTag("TVUP2PService", "-->Received intent: WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
			WifiP2pDevice device  =
					(WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			logDeviceStatus(device);
			// Keeps this device's name for later log lines; a CONNECTED status triggers the same
			// connection-info request as the connection-changed branch.
			thisDeviceName = device.deviceName;
			if (device.status == WifiP2pDevice.CONNECTED) {
				logDebugWithTag("TVUP2PService", "Connected to p2p network. Requesting network details");
				requestConnectionInfo();
			}
		} else if (
				WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			logDebugWithTag("TVUP2PService", "-->Received intent: WIFI_P2P_PEERS_CHANGED_ACTION");
			if (p2pManager != null) {
				// peers is not updated from this result; it is filled only by addPeer from DNS-SD
				// responses.
				p2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
					@Override
					public void onPeersAvailable(WifiP2pDeviceList peers) {

					}
				});
			}
			logDebugWithTag("TVUP2PService", "P2P peers changed");
		} else if (
				WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			logDebugWithTag("TVUP2PService", "-->Received intent: WIFI_P2P_STATE_CHANGED_ACTION");
			// A missing extra gives -1, which is logged as disabled like any value other than
			// WIFI_P2P_STATE_ENABLED.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				logDebugWithTag("TVUP2PService", "WiFi P2P enabled");
			} else {
				logDebugWithTag("TVUP2PService", "WiFi P2P disabled");
			}
		} else if (ACTION_DISCOVERY_P2P_PEERS.equals(action)) {
			// Discovery tick from the monitor: each broadcast yields one connect attempt or one
			// stop decision.
			logDebugWithTag("TVUP2PService", "-->Received intent: DISCOVERY_P2P_PEERS, size:" + peers.size());
			connectNextPeer();
		} else if (ACTION_RESET_P2P_SERVICE.equals(action)) {
			// The reset broadcast restarts discovery through the same method used to start it.
			logDebugWithTag("TVUP2PService", "-->Received intent: RESET_P2P_SERVICE");
			startServiceDiscovery();
		} else if (ACTION_STOP_P2P_SERVICE.equals(action)) {
			// Stops peer discovery and removes the service request but leaves flags such as
			// discovering untouched.
			logDebugWithTag("TVUP2PService", "-->Received intent: STOP_P2P_SERVICE");
			stopTvuServiceDiscovery(true);
		}


	}

}
