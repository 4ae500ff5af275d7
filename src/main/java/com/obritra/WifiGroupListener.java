package com.obritra;

public interface WifiGroupListener {
	// data that a peer of the group sent to this device
	void onDataReceivedFromPeer(WifiPeer origin, byte[] data);
}
