/*
 * Coordinates Wi-Fi Direct matchmaking: it either hosts a group, by advertising a DNS-SD service
 * and creating a P2P group, or searches for groups of one type and collects them by their
 * advertised id. It takes Android P2P broadcasts and DNS-SD callbacks, and forwards found groups,
 * connection state, errors and peer data to the native layer through OriginJNIFunctions.
 * currentGroup is the group this device hosts or joined, and a non-null groupTypeQuery means a
 * search is running. The found maps and pending set join service and TXT responses that may arrive
 * in either order. Hosting, searching and connecting chain async framework calls, retry the whole
 * chain with one fewer try on failure, and report an error once tries run out.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * requestPeers is given this object, so peer lists come back to onPeersAvailable on the same
 * instance that holds the group state.
 */
@TargetApi(16)
public class WifiGroupManager extends BroadcastReceiver implements WifiP2pManager.DnsSdServiceResponseListener,
		WifiP2pManager.DnsSdTxtRecordListener, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener,
		WifiGroupListener {
	public static final String TAG = "wifi_grp_manager";

	/**
	 * TXT record keys, written by broadcastHostedGroup and read by onDnsSdTxtRecordAvailable, so
	 * hosts and searchers must share them.
	 */
	public static final String FIELD_GROUP_TYPE = "t";
	public static final String FIELD_GROUP_NAME = "n";
	public static final String FIELD_GROUP_ID = "i";
	
	/**
	 * Codes passed to error(), which maps each to a user-facing message; any other value gets a
	 * generic "unknown error type" message.
	 */
	public static final int ERROR_WIFI_NOT_ENABLED = 1;
	public static final int ERROR_DEVICE_ID_IS_NULL = 2;
	public static final int ERROR_CURRENT_GROUP_EXISTS = 3;
	public static final int ERROR_CREATE_GROUP = 4;
	public static final int ERROR_ADD_LOCAL_SERVICE = 5;
	public static final int ERROR_CLEAR_LOCAL_SERVICE = 6;
	public static final int ERROR_DISCOVER_SERVICES = 7;
	public static final int ERROR_ADD_SERVICE_REQUEST = 8;
	public static final int ERROR_CLEAR_SERVICE_REQUESTS = 9;
	public static final int ERROR_CONNECT_TO_GROUP = 10;
	
	/**
	 * Set by the constructor, so it refers to the most recently constructed manager.
	 */
	public static WifiGroupManager instance = null;
	/**
	 * Filled from the this-device broadcast; startNewGroup and startSearchingForGroups refuse to
	 * run while it is null.
	 */
	public static String thisDeviceId = null;
	/**
	 * Overwritten with the group name by startNewGroup and with creatorName by
	 * startSearchingForGroups; the broadcast fills it only while it is still null.
	 */
	public static String thisDeviceName = null;
	
	private WifiP2pManager wifiManager;
	private WifiP2pManager.Channel wifiChannel;
	/**
	 * Stays false until a state broadcast reports P2P enabled, and every start method checks it
	 * first.
	 */
	private boolean wifiP2pEnabled;
	private WifiGroup currentGroup;
	private String groupTypeQuery;
	/**
	 * Known groups keyed by group id; after connecting it holds only the joined group.
	 */
	private HashMap<String, WifiGroup> groups;
	/**
	 * Group id and name from TXT records, keyed by the advertising device's address.
	 */
	private HashMap<String, String> foundGroupIds;
	private HashMap<String, String> foundGroupNames;
	/**
	 * Devices whose service response came before their TXT record, waiting for
	 * onDnsSdTxtRecordAvailable to create the group.
	 */
	private HashSet<String> pendingGroupCreatorIds;
	/**
	 * Stops a second advertisement from starting and lets stopBroadcastingHostedGroup act only
	 * while one is active.
	 */
	private boolean broadcastingHostedGroup;
	
	public WifiGroupManager(WifiP2pManager wifiManager, WifiP2pManager.Channel wifiChannel) {
		instance = this;
		this.wifiManager = wifiManager;
		this.wifiChannel = wifiChannel;
		wifiP2pEnabled = false;
		currentGroup = null;
		groupTypeQuery = null;
		groups = new HashMap<String, WifiGroup>();
		foundGroupIds = new HashMap<String, String>();
		foundGroupNames = new HashMap<String, String>();
		pendingGroupCreatorIds = new HashSet<String>();
		broadcastingHostedGroup = false;
	}

	/**
	 * Used for a hosted group; the map key is whatever groupId the new WifiGroup holds after
	 * construction.
	 */
	private WifiGroup addNewGroup() {
		WifiGroup newGroup = new WifiGroup(this);
		groups.put(newGroup.groupId, newGroup);
		return newGroup;
	}

	/**
	 * Used for discovered groups, whose id comes from the host's TXT record, so local and remote
	 * ids match.
	 */
	private WifiGroup addNewGroup(String groupId) {
		WifiGroup newGroup = new WifiGroup(this);
		newGroup.groupId = groupId;
		groups.put(newGroup.groupId, newGroup);
		return newGroup;
	}

	/**
	 * Creates a group only the first time an id is seen; later responses for the same id only log.
	 * A new group is reported to the native layer with state 1, next to 0 for leaving in
	 * removeAllGroups and 2 for connecting in connectToGroup.
	 */
	private void checkGroup(String groupId, String groupCreatorId, String groupName) {
		WifiGroup group = groups.get(groupId);
		if (group != null) {
			Log.d(TAG, "refreshing existing wifi group: " + groupName + ", id: " + groupId);
		} else {
			Log.d(TAG, "found a new wifi group: " + groupName + ", id: " + groupId);
			group = addNewGroup(groupId);
			group.setGroupCreator(groupCreatorId, groupName);
			
			OriginJNIFunctions.originLocalPlayerChangedState(groupCreatorId, groupName, 1);
		}
	}

	/**
	 * endMatch stops advertising and searching with no retries and ends the match. notifyClient
	 * stops searching and passes the message on. showToast also shows it on screen. Flags combine
	 * freely.
	 */
	private void error(int errorType, boolean endMatch, boolean notifyClient, boolean showToast) {
		String errorMessage = "unknown error type: "+errorType;

		switch (errorType) {
		case ERROR_WIFI_NOT_ENABLED: errorMessage = "Error "+errorType+": Wifip2p is not enabled. Requires Android 4.0+ with wifi turned on. Internet connection is not required."; break;
		case ERROR_DEVICE_ID_IS_NULL: errorMessage = "Error "+errorType+": Device is null. Please try again."; break;
		case ERROR_CURRENT_GROUP_EXISTS: errorMessage = "Error "+errorType+": Current group already exists. Please try again."; break;
		case ERROR_CREATE_GROUP: errorMessage = "Error "+errorType+": createGroup failed. Please try again."; break;
		case ERROR_ADD_LOCAL_SERVICE: errorMessage = "Error "+errorType+": addLocalService failed. Please try again."; break;
		case ERROR_CLEAR_LOCAL_SERVICE: errorMessage = "Error "+errorType+": clearLocalService failed. Please try again."; break;
		case ERROR_DISCOVER_SERVICES: errorMessage = "Error "+errorType+": discoverServices failed. Please try again."; break;
		case ERROR_ADD_SERVICE_REQUEST: errorMessage = "Error "+errorType+": addServiceRequest failed. Please try again."; break;
		case ERROR_CLEAR_SERVICE_REQUESTS: errorMessage = "Error "+errorType+": clearServiceRequests failed. Please try again."; break;
		case ERROR_CONNECT_TO_GROUP: errorMessage = "Error "+errorType+": Connect to group failed. Please try again."; break;
		}
		
		Log.e(TAG, "Error "+errorType+": "+errorMessage);

		if (endMatch) {
			stopBroadcastingHostedGroup(0);
			stopSearchingForGroups(0);
			
			// this ends the match (on the auth server)
			OriginJNIFunctions.originOnMatchEnd(1);
		}
		
		if (notifyClient) {
			stopSearchingForGroups(0);
			OriginJNIFunctions.originOnMatchMakingError(errorMessage);
		}

		if (showToast) {
			OriginNativeActivity.showToast(errorMessage, true);
		}
	}

	/**
	 * The query string doubles as the search-active flag, so clearing it makes both DNS-SD
	 * handlers ignore late responses.
	 */
	private boolean scanningForGroups() {
		return (groupTypeQuery != null);
	}

	/**
	 * Does nothing unless a group is hosted and not already advertised. The chain runs
	 * clearLocalServices, then addLocalService, then createGroup. On any failure
	 * stopBroadcastingHostedGroup(0) resets the flag so the recursive call passes the guard.
	 * Starting with 5 gives up to 6 attempts before error ends the match.
	 */
	public void broadcastHostedGroup(final int numRetriesLeft) {
		if ((broadcastingHostedGroup == false) && (currentGroup != null)) {
			Log.d(TAG, "broadcasting group: " + currentGroup.groupName);
			broadcastingHostedGroup = true;

			wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {

					Map<String, String> txtMap = new HashMap<String, String>();
					txtMap.put(FIELD_GROUP_TYPE, currentGroup.groupType);
					txtMap.put(FIELD_GROUP_NAME, currentGroup.groupName);
					txtMap.put(FIELD_GROUP_ID, currentGroup.groupId);

					// The instance name is the group type; onDnsSdServiceAvailable compares it
					// with the searcher's groupTypeQuery.
					WifiP2pDnsSdServiceInfo localService = WifiP2pDnsSdServiceInfo.newInstance(currentGroup.groupType, "_presence._tcp", txtMap);

					wifiManager.addLocalService(wifiChannel, localService, new WifiP2pManager.ActionListener() {

						@Override
						public void onSuccess() {
							
							// Runs last, so the P2P group with this device as owner is created
							// only once the service is advertised.
							wifiManager.createGroup(wifiChannel, new WifiP2pManager.ActionListener() {

								@Override
								public void onSuccess() {
								}

								@Override
								public void onFailure(int reason) {
									Log.e(TAG, "error calling createGroup: " + reason + ", tries left: " + numRetriesLeft);
									stopBroadcastingHostedGroup(0);

									if (numRetriesLeft > 0) {
										broadcastHostedGroup(numRetriesLeft-1);
									} else {
										error(ERROR_CREATE_GROUP, true, true, false);
									}
								}

							});
						}

						@Override
						public void onFailure(int reason) {
							Log.e(TAG, "error calling addLocalService: " + reason + ", tries left: " + numRetriesLeft);
							stopBroadcastingHostedGroup(0);

							if (numRetriesLeft > 0) {
								broadcastHostedGroup(numRetriesLeft-1);
							} else {
								error(ERROR_ADD_LOCAL_SERVICE, true, true, false);
							}
						}

					});
				}

				@Override
				public void onFailure(int reason) {
					Log.e(TAG, "error calling clearLocalServices: " + reason + ", tries left: " + numRetriesLeft);
					stopBroadcastingHostedGroup(0);

					if (numRetriesLeft > 0) {
						broadcastHostedGroup(numRetriesLeft-1);
					} else {
						error(ERROR_CLEAR_LOCAL_SERVICE, true, true, false);
					}
				}

			});
		}
	}

	/**
	 * Refuses when P2P is off or a group is already current; either case ends the match. It then
	 * prunes every other group from the map and connects to the creator's device address. A failed
	 * connect clears currentGroup so the retry passes the check. With numRetries 2 there are up to
	 * 3 connect attempts.
	 */
	public void connectToGroup(final WifiGroup group, final int numRetries) {
		Log.d(TAG, "trying to connect to group: " + group.groupName);

		if (wifiP2pEnabled == false) {
			// this destroys the match (on the auth server)
			error(ERROR_WIFI_NOT_ENABLED, true, true, false);
		} else if (currentGroup != null) {
			error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
		} else {
			currentGroup = group;

			// remove any other groups from map
			for (Iterator<Map.Entry<String, WifiGroup>> it = groups.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, WifiGroup> entry = it.next();
				if (entry.getValue() != currentGroup) {
					it.remove();
				}
			}

			WifiP2pConfig config = new WifiP2pConfig();
			// The creator id is the advertising device's address, as passed from checkGroup.
			config.deviceAddress = currentGroup.getCreatorId();

			wifiManager.connect(wifiChannel, config, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					Log.e(TAG, "SUCCESSFULLY CALLED CONNECT");
				
					// inform the native layer that we've connected to a group
					OriginJNIFunctions.originLocalPlayerChangedState(currentGroup.getCreatorId(), currentGroup.getCreatorName(), 2);
				}

				@Override
				public void onFailure(int reason) {
					if (numRetries > 0) {
						// the retry sets the group again
						currentGroup = null;
						connectToGroup(group, numRetries-1);
					} else {
						error(ERROR_CONNECT_TO_GROUP, true, true, false);
					}
				}
			});
		}
	}

	/**
	 * Only logs when no group is current.
	 */
	public void disconnectPlayerFromOthers(String playerId) {
		if (currentGroup == null) {
			Log.e(TAG, "trying to disconnect a local player, but current room is null");
		} else {
			WifiPeer peer = currentGroup.getPeer(playerId);
			currentGroup.disconnectPeer(peer);
		}
	}

	/**
	 * Stops searching and advertising with 5 retries each but keeps currentGroup and its peers.
	 */
	public void finishMatchmaking() {
		Log.d(TAG, "finishing matchmaking");
		
		if (currentGroup != null) {
			currentGroup.finishMatchmaking();
		}
		
		stopSearchingForGroups(5);
		stopBroadcastingHostedGroup(5);
	}

	public WifiGroup getCurrentGroup() {
		return currentGroup;
	}

	/**
	 * Linear scan returning the first group whose creator matches, or null.
	 */
	public WifiGroup getGroupCreatedBy(String playerId) {
		for (Map.Entry<String, WifiGroup> entry : groups.entrySet()) {
			WifiGroup group = entry.getValue();
			if (group.wasCreatedBy(playerId)) {
				return group;
			}
		}

		return null;
	}

	public boolean isAvailable() {
		return wifiP2pEnabled;
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
	}

	/**
	 * The peer's id, its device address, tells the native layer who sent the data.
	 */
	@Override
	public void onDataReceivedFromPeer(WifiPeer origin, byte[] data) {
		// forward the data to the native layer
		OriginJNIFunctions.originOnMatchDataReceived(origin.id, data);
	}

	/**
	 * Accepts only services whose instance name equals the searched type. If the name for this
	 * device is not known yet, the device is parked in the pending set; otherwise the group is
	 * checked at once.
	 */
	@Override
	public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
		if (scanningForGroups() && instanceName.equals(groupTypeQuery)) {

			// the group name and id come from the txt record of the same device;
			// if that record hasn't arrived yet, remember the device so the txt record handler can check the group later
			
			String srcDeviceId = srcDevice.deviceAddress;
			String groupName = foundGroupNames.get(srcDevice.deviceAddress);
			// The source device address is passed as the creator.
			String groupId = foundGroupIds.get(srcDevice.deviceAddress);
			if (groupName == null) {
				pendingGroupCreatorIds.add(srcDeviceId);
			} else {
				checkGroup(groupId, srcDeviceId, groupName);
			}
		}
	}

	/**
	 * Matches by the type field in the record rather than the domain. It always stores the id and
	 * name by device address, and calls checkGroup only if the service response came first.
	 * Example: TXT from device D arrives first and is stored. D's service response then finds the
	 * name and calls checkGroup. In the reverse order D is pending and checkGroup runs here.
	 */
	@Override
	public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> txtRecord, WifiP2pDevice srcDevice) {
		if (scanningForGroups()) {
			String groupType = txtRecord.get(FIELD_GROUP_TYPE);
			if (groupTypeQuery.equals(groupType)) {
				String deviceId = srcDevice.deviceAddress;
				String groupName = txtRecord.get(FIELD_GROUP_NAME);
				String groupId = txtRecord.get(FIELD_GROUP_ID);
				Log.d(TAG, "found group record: " + groupType + ", " + groupName + ", " + groupId + ", " + srcDevice.deviceName);

				foundGroupIds.put(srcDevice.deviceAddress, groupId);
				foundGroupNames.put(srcDevice.deviceAddress, groupName);

				if (pendingGroupCreatorIds.contains(deviceId)) {
					checkGroup(groupId, deviceId, groupName);
				}
			}
		}
	}

	/**
	 * Reconciles the current group with the framework's peer list. Peers the group knows but the
	 * list omits or shows as not CONNECTED stay marked and are disconnected.
	 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		Log.e(TAG, "on peers available: " + currentGroup);

		for (WifiP2pDevice peer : peerList.getDeviceList()) {
			Log.e(TAG, "PEER: " + peer.deviceAddress + " : " + peer.status);
		}
		
		if (currentGroup != null) {
			// Only the owner rebuilds expectedPeers, from every device the list reports as
			// CONNECTED.
			if (currentGroup.thisDeviceIsOwner) {
				// clear the expected peers
				currentGroup.expectedPeers.clear();

				Log.d(TAG, "clearing expected peers");
				
				// add new expected peers
				for (WifiP2pDevice peer : peerList.getDeviceList()) {
					String peerId = peer.deviceAddress;
					int peerStatus = peer.status;
					
					if (peerStatus == WifiP2pDevice.CONNECTED) {
						currentGroup.expectedPeers.add(peerId);

						Log.d(TAG, "adding expected peer: " + peerId);
					}
				}
			}

			// mark everyone, then unmark the peers that are still connected
			currentGroup.markAllPeersForDisconnect();

			// Example: group peers A and B; the list shows A CONNECTED and B AVAILABLE, so only A
			// is unmarked and B is disconnected.
			for (WifiP2pDevice peer : peerList.getDeviceList()) {
				String peerId = peer.deviceAddress;
				int peerStatus = peer.status;
				WifiPeer wifiPeer = currentGroup.getPeer(peerId);

				if (wifiPeer != null) {
					// this peer is still connected
					if (peerStatus == WifiP2pDevice.CONNECTED) {
						wifiPeer.cancelMarkedDisconnect();
					}
				}
			}

			currentGroup.disconnectMarkedPeers();
		}
	}

	/**
	 * Handles the four P2P broadcast actions; others are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra yields -1, which counts as disabled.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

			wifiP2pEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
			if (wifiP2pEnabled) {
				Log.d(TAG, "wifi action: p2p enabled");
			} else {
				Log.d(TAG, "wifi action: p2p disabled");
			}

		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			Log.d(TAG, "wifi action: peers changed state");
			if (wifiManager != null) {
				wifiManager.requestPeers(wifiChannel, this);
			}
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

			// Disconnect broadcasts are dropped here; peer loss is handled through
			// onPeersAvailable.
			if (networkInfo.isConnected() == false) {
				return;
			}

			Log.d(TAG, "wifi action: connection changed");
			if (currentGroup == null) {
				Log.e(TAG, "current group is null, but just received new connection info");
			} else {
				WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);

				// The owner id stored here is the group owner's IP address string, unlike the
				// device addresses used elsewhere.
				String ownerId = wifiP2pInfo.groupOwnerAddress.getHostAddress();
				currentGroup.setOwnerInfo(ownerId, wifiP2pInfo.isGroupOwner);
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

			Log.d(TAG, "wifi action: set this device");
			
			// update the device id
			thisDeviceId = thisDevice.deviceAddress;
			
			// fall back to the device name if no name has been set yet
			if (thisDeviceName == null) {
				thisDeviceName = thisDevice.deviceName;
			}
		}
	}

	/**
	 * Each group's creator is reported with state 0 before the map and currentGroup are cleared.
	 */
	public void removeAllGroups() {
		Log.d(TAG, "removing all groups");
		
		for (Map.Entry<String, WifiGroup> entry : groups.entrySet()) {
			WifiGroup group = entry.getValue();
			group.disconnectAll();
			
			// inform the native layer that we've left the match
			OriginJNIFunctions.originLocalPlayerChangedState(group.getCreatorId(), group.getCreatorName(), 0);
		}
		
		groups.clear();
		currentGroup = null;
	}

	/**
	 * Returns this device's id on success or "" when a check fails, before the async advertising
	 * completes. Searching stops first so this device doesn't list groups while hosting.
	 */
	public String startNewGroup(String groupType, String groupName) {
		String result = "";

		if (wifiP2pEnabled == false) {
			// this destroys the match (on the auth server)
			error(ERROR_WIFI_NOT_ENABLED, true, true, false);
		} else if (thisDeviceId == null) {
			error(ERROR_DEVICE_ID_IS_NULL, true, true, false);
		} else if (currentGroup != null) {
			error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
		} else {
			removeAllGroups();

			stopSearchingForGroups(0);

			currentGroup = addNewGroup();
			currentGroup.groupType = groupType;
			currentGroup.groupName = groupName;
			// The creator name is recorded before thisDeviceName is replaced by the group name
			// below.
			currentGroup.setGroupCreator(thisDeviceId, thisDeviceName);
			
			// after creating the group, broadcast this game to lobby
			thisDeviceName = groupName;
			broadcastHostedGroup(5);

			result = thisDeviceId;
		}

		return result;
	}

	/**
	 * Errors here notify the client but don't end the match. groupTypeQuery is set before the
	 * async chain so the DNS-SD handlers accept responses right away. Each failure runs
	 * stopSearchingForGroups(0), which clears the query, and the retry sets it again. Returns this
	 * device's id at once, or "" if a check fails.
	 */
	public String startSearchingForGroups(final String groupType, final String creatorName, final int numRetriesLeft) {
		String result = "";

		if (wifiP2pEnabled == false) {
			error(ERROR_WIFI_NOT_ENABLED, false, true, false);
		} else if (thisDeviceId == null) {
			error(ERROR_DEVICE_ID_IS_NULL, false, true, false);
		} else {
			// Previously found groups are dropped and reported as left, so each search starts from
			// an empty list.
			removeAllGroups();
			stopSearchingForGroups(0);

			groupTypeQuery = groupType;
			thisDeviceName = creatorName;

			Log.d(TAG, "searching for nearby wifi groups: " + groupType);

			wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
					
					// The request has no type filter; onDnsSdServiceAvailable and
					// onDnsSdTxtRecordAvailable do the filtering.
					WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
					wifiManager.addServiceRequest(wifiChannel, serviceRequest, new WifiP2pManager.ActionListener() {

						@Override
						public void onSuccess() {

							wifiManager.discoverServices(wifiChannel, new WifiP2pManager.ActionListener() {
								@Override
								public void onSuccess() {
									Log.e(TAG, "SUCCESS DISCOVER!!!!");
								}

								@Override
								public void onFailure(int reason) {
									Log.e(TAG, "checkForGroups: discoverServices failure: " + reason);
									stopSearchingForGroups(0);

									if (numRetriesLeft > 0) {
										startSearchingForGroups(groupType, creatorName, numRetriesLeft-1);
									} else {
										error(ERROR_DISCOVER_SERVICES, false, true, false);
									}
								}
							});

							
						}

						@Override
						public void onFailure(int reason) {
							Log.e(TAG, "checkForGroups: addServiceRequest failure: " + groupTypeQuery + ", " + reason);
							stopSearchingForGroups(0);

							if (numRetriesLeft > 0) {
								startSearchingForGroups(groupType, creatorName, numRetriesLeft-1);
							} else {
								error(ERROR_ADD_SERVICE_REQUEST, false, true, false);
							}
						}
						
					});

				}

				@Override
				public void onFailure(int reason) {
					Log.e(TAG, "checkForGroups: clearServiceRequests failure: " + groupTypeQuery + ", " + reason);
					stopSearchingForGroups(0);

					if (numRetriesLeft > 0) {
						startSearchingForGroups(groupType, creatorName, numRetriesLeft-1);
					} else {
						error(ERROR_CLEAR_SERVICE_REQUESTS, false, true, false);
					}
				}
			});

			result = thisDeviceId;
		}

		return result;
	}

	/**
	 * The flag is cleared before the async call, so repeated calls issue one clear. With 0 tries
	 * left a failure is only logged.
	 */
	public void stopBroadcastingHostedGroup(final int numRetriesLeft) {
		if (broadcastingHostedGroup) {
			Log.d(TAG, "stop broadcasting wifi group (tries left: " + numRetriesLeft + ")");
			broadcastingHostedGroup = false;
			
			wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(int error) {
					Log.d(TAG, "endMatch: clearLocalServices failure: " + error + ", tries left: " + numRetriesLeft);

					if (numRetriesLeft > 0) {
						// the service is still advertised, so the retry clears it again
						broadcastingHostedGroup = true;
						stopBroadcastingHostedGroup(numRetriesLeft-1);
					}
				}
			});
		}
	}

	/**
	 * Clears the found maps and stops peer discovery and service requests in parallel. Each
	 * failing call restores the query on its own and reruns the whole stop with one fewer try.
	 */
	public void stopSearchingForGroups(final int numRetries) {
		if (scanningForGroups()) {
			Log.d(TAG, "stop searching for nearby wifi groups");

			foundGroupIds.clear();
			foundGroupNames.clear();
			pendingGroupCreatorIds.clear();

			// The query is cleared before the async stop calls return, so results still in flight
			// are ignored. A retry sets it again, so that it runs.
			final String query = groupTypeQuery;
			groupTypeQuery = null;

			wifiManager.stopPeerDiscovery(wifiChannel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(int error) {
					Log.d(TAG, "endMatch: stopPeerDiscovery failure: " + error + ", tries left: " + numRetries);

					if (numRetries > 0) {
						groupTypeQuery = query;
						stopSearchingForGroups(numRetries-1);
					}
				}
			});

			wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(int error) {
					Log.d(TAG, "endMatch: clearServiceRequests failure: " + error + ", tries left: " + numRetries);

					if (numRetries > 0) {
						groupTypeQuery = query;
						stopSearchingForGroups(numRetries-1);
					}
				}
			});
		}
	}
}
