/*
 * Holds one player's device address, name and optional communication channel; a peer counts as
 * connected exactly while it has a channel. A disconnect mark supports a mark-and-sweep, where
 * WifiGroupManager.onPeersAvailable cancels the mark on peers still reported connected.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

@TargetApi(14)
public class WifiPeer {
	public static final String TAG = "wifi_peer";
	
	public String id;
	public String name;
	
	public boolean isGroupCreator;
	public boolean isGroupOwner;
	
    private int status;
	private WifiCommunicationChannel channel;
	private int numConnectedPeers;
	private boolean markedForDisconnect;

	public WifiPeer(WifiP2pDevice peer) {
		id = peer.deviceAddress;
		name = peer.deviceName;
		channel = null;
	}
	
	public WifiPeer(String peerId, String peerName, String groupId) {
		id = peerId;
		name = peerName;
		status = 0;
		isGroupCreator = false;
		isGroupOwner = false;
		channel = null;
		numConnectedPeers = 0;
		markedForDisconnect = false;
	}
	
	/**
	 * Maps codes 0 to 4 to labels used only in setStatus's log line; other values give "unknown".
	 */
	private String getStatusString() {
		String result = "unknown";
		
		if (status == 0) {
			result = "unavailable";
		} else if (status == 1) {
			result = "available";
		} else if (status == 2) {
			result = "connecting";
		} else if (status == 3) {
			result = "connected";
		} else if (status == 4) {
			result = "disconnected";
		}
		
		return result;
	}
	
	public void cancelMarkedDisconnect() {
		markedForDisconnect = false;
	}
	
	/**
	 * Nulls the channel after closing it, so a second call does nothing and isConnected turns
	 * false.
	 */
	public void disconnect() {
		if (channel != null) {
			channel.disconnect();
			channel = null;
		}
	}
	
	/**
	 * Null while no channel is set.
	 */
	public String getAddress() {
		return (channel != null ? channel.address : null);
	}
	
	public WifiCommunicationChannel getChannel() {
		return channel;
	}
	
	public int getNumConnectedPeers() {
		return numConnectedPeers;
	}
	
	public boolean isConnected() {
		return (channel != null); 
	}
	
	public boolean isMarkedForDisconnect() {
		return markedForDisconnect;
	}
	
	public void markForDisconnect() {
		markedForDisconnect = true; 
	}
	
	/**
	 * Only the first channel is kept; a later one is logged and ignored until disconnect clears
	 * it.
	 */
	public void setChannel(WifiCommunicationChannel channel) {
		if (this.channel != null) {
			Log.e(TAG, "error, trying to set peer channel, but already has one");
		} else {
			this.channel = channel;
		}
	}
	
	public void setNumConnectedPeers(int numConnectedPeers) {
		this.numConnectedPeers = numConnectedPeers;
	}
	
	public void setStatus(int status) {
		this.status = status;
		
		Log.d(TAG, "set peer status: " + id + " " + getStatusString());
	}
}
