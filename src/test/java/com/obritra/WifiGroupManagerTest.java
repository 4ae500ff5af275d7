/*
 * Exercises WifiGroupManager and WifiGroup on a Robolectric host whose WifiP2pManager is backed by
 * ShadowWifiRadio. In that simulated radio a second channel, other, plays the other phone. System
 * broadcasts are sent by hand to move the manager through its enabled, this-device, connection and
 * peer changes. Game traffic runs over real loopback sockets. The test plays either the client
 * that dials this phone's GAME_PORT or the owner that listens on it, and each packet is framed as
 * a 4-byte length followed by its bytes. Engine calls are matched as text, and awaitEngine waits
 * for calls that arrive asynchronously.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Looper;

import host.Host;
import host.ShadowOriginJNIFunctions;
import host.ShadowWifiRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WifiGroupManagerTest {
	/**
	 * Fixed addresses for this device and the client peer. The other phone's address comes from
	 * the radio instead.
	 */
	private static final String THIS_DEVICE = "aa:aa:aa:aa:aa:01";
	private static final String CLIENT = "bb:bb:bb:bb:bb:02";
	/**
	 * The value that opens each api packet. receiveData uses it to skip handshakes.
	 */
	private static final int HEADER = 1157563407;

	private final List<String> engine = ShadowOriginJNIFunctions.calls;
	private Host host;
	private WifiGroupManager manager;
	private WifiP2pManager wifi;
	private ShadowWifiRadio radio;
	// the channel of the other phone
	private WifiP2pManager.Channel other;
	/**
	 * The address the radio gave the other channel. Groups the search finds are keyed by it.
	 */
	private String otherDevice;

	@Before
	public void start() {
		host = new Host();
		host.idle();
		manager = host.activity.wifiGroupManager;
		wifi = (WifiP2pManager) host.activity.getSystemService(Context.WIFI_P2P_SERVICE);
		radio = Shadow.extract(wifi);
		other = wifi.initialize(host.activity, Looper.getMainLooper(), null);
		otherDevice = radio.getDevice(other).deviceAddress;
		// The field is static, so it is reset before each test. The this-device broadcast below
		// sets the device again.
		WifiGroupManager.thisDeviceName = null;
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		// Sets this device's address, which startNewGroup and startSearchingForGroups return on
		// success.
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(THIS_DEVICE, "My phone", WifiP2pDevice.AVAILABLE)));
	}

	@After
	public void stop() {
		// Ends any group a test left behind.
		manager.removeAllGroups();
	}

	private void broadcast(Intent intent) {
		host.activity.sendBroadcast(intent);
		host.idle();
	}

	private static WifiP2pDevice device(String address, String name, int status) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = address;
		device.deviceName = name;
		device.status = status;
		return device;
	}

	// the group formed, with its owner at this machine's loopback address
	private void connectionChanged(boolean isGroupOwner) {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = isGroupOwner;
		// Using loopback as the owner address lets sockets on this machine stand in for the
		// group's network.
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
	}

	private void peersChanged(WifiP2pDevice... peers) {
		radio.setPeers(peers);
		// Peers are read from the radio when the broadcast arrives, so they must be set first.
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
	}

	private void advertise(String name) {
		Map<String, String> record = new HashMap<String, String>();
		// The three TXT fields. The hosting test shows them as t, n and i.
		record.put(WifiGroupManager.FIELD_GROUP_TYPE, "spacerunner");
		record.put(WifiGroupManager.FIELD_GROUP_NAME, name);
		record.put(WifiGroupManager.FIELD_GROUP_ID, "g1");
		wifi.addLocalService(other, WifiP2pDnsSdServiceInfo.newInstance("spacerunner", "_presence._tcp", record), null);
	}

	// the other phone's group, found by a search
	private WifiGroup findGroup() {
		advertise("Bob's game");
		// Returns this device's address on success, and an empty string on failure, as later tests
		// show.
		assertEquals(THIS_DEVICE, manager.startSearchingForGroups("spacerunner", "Me", 0));
		host.idle();
		return manager.getGroupCreatedBy(otherDevice);
	}

	private void awaitEngine(String call) throws InterruptedException {
		// On a timeout the assert message names the call that never came. The wait is limited to
		// 10 s.
		assertTrue(call, host.idleUntil(() -> engine.contains(call), 10000));
	}

	// a packet of the game's api: the header, the type, then ints and length-prefixed strings
	private static byte[] api(int type, Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(HEADER);
		out.writeInt(type);
		for (Object field : fields) {
			if (field instanceof String) {
				out.writeInt(((String) field).getBytes().length);
				out.write(((String) field).getBytes());
			} else {
				out.writeInt((Integer) field);
			}
		}
		return bytes.toByteArray();
	}

	private static void send(Socket socket, byte[] packet) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// Every packet on the game socket is framed as a 4-byte big-endian length, then the bytes.
		out.writeInt(packet.length);
		out.write(packet);
		out.flush();
	}

	private static byte[] receive(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] packet = new byte[in.readInt()];
		// readFully blocks until the whole frame is in, or the socket's 10 s timeout fires.
		in.readFully(packet);
		return packet;
	}

	// the next packet that is not a handshake
	private static byte[] receiveData(Socket socket) throws IOException {
		byte[] packet;
		do {
			packet = receive(socket);
		} while (packet.length >= 4 && ByteBuffer.wrap(packet).getInt() == HEADER);
		return packet;
	}

	// this phone hosts a group, and the client phone, played by the test, connects to its game port
	private Socket hostSession() throws Exception {
		manager.startNewGroup("spacerunner", "Zoë's game");
		host.idle();
		connectionChanged(true);
		// One peer is connected and one only available. Only the connected one becomes an expected
		// peer.
		peersChanged(device(CLIENT, "Client", WifiP2pDevice.CONNECTED), device("cc:cc:cc:cc:cc:03", "Stranger", WifiP2pDevice.AVAILABLE));
		// The owner's game port may not be listening yet, so connecting is retried every 50 ms, up
		// to 100 times.
		for (int tries = 0;; tries++) {
			try {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), WifiGroup.GAME_PORT));
				socket.setSoTimeout(10000);
				return socket;
			} catch (IOException e) {
				assertTrue(tries < 100);
				Thread.sleep(50);
			}
		}
	}

	// this phone joins the group of the other phone, the owner, which the test plays on the game port
	private Socket joinSession(ServerSocket owner) throws Exception {
		manager.connectToGroup(findGroup(), 0);
		host.idle();
		// As a client, this phone dials the owner address, which is loopback, where the test's
		// ServerSocket accepts.
		connectionChanged(false);
		owner.setSoTimeout(10000);
		// Waits up to 10 s for this phone's session to dial in.
		Socket socket = owner.accept();
		socket.setSoTimeout(10000);
		// The owner's handshake carries its address, its name and 0. The engine then sees the
		// owner in state 3.
		send(socket, api(WifiGroup.PACKET_OWNER_TO_CLIENT_HANDSHAKE, otherDevice, "Bob", 0));
		awaitEngine("originLocalPlayerChangedState(" + otherDevice + ", Bob, 3)");
		return socket;
	}

	private static ServerSocket gamePort() throws IOException {
		ServerSocket socket = new ServerSocket();
		// Address reuse lets a test bind the port again soon after an earlier socket on it closed.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WifiGroup.GAME_PORT));
		return socket;
	}

	@Test
	public void hostingAGroupAdvertisesIt() {
		assertEquals(THIS_DEVICE, manager.startNewGroup("spacerunner", "Game"));
		host.idle();
		List<String> found = new ArrayList<String>();
		wifi.setDnsSdResponseListeners(other,
				(instance, type, device) -> found.add(instance + " " + type),
				(domain, record, device) -> found.add(domain + " " + new TreeMap<String, String>(record)));
		wifi.discoverServices(other, null);
		host.idle();
		String groupId = manager.getCurrentGroup().groupId;
		// The instance name is the group type, and the record holds the id, name and type.
		assertEquals(Arrays.asList("spacerunner _presence._tcp.local.",
				"spacerunner._presence._tcp.local. {i=" + groupId + ", n=Game, t=spacerunner}"), found);
	}

	@Test
	public void searchReportsTheGroupsFound() {
		WifiGroup group = findGroup();
		assertEquals("Bob's game", group.getCreatorName());
		// A found group reaches the engine as the owner device in state 1, named by the group
		// name.
		assertTrue(engine.contains("originLocalPlayerChangedState(" + otherDevice + ", Bob's game, 1)"));
	}

	@Test
	public void groupIsFoundWhicheverRecordComesFirst() {
		manager.startSearchingForGroups("spacerunner", "Me", 0);
		host.idle();
		Map<String, String> record = new HashMap<String, String>();
		record.put(WifiGroupManager.FIELD_GROUP_TYPE, "spacerunner");
		record.put(WifiGroupManager.FIELD_GROUP_NAME, "Ann's game");
		record.put(WifiGroupManager.FIELD_GROUP_ID, "g2");
		WifiP2pDevice ann = device("dd:dd:dd:dd:dd:04", "Ann", WifiP2pDevice.AVAILABLE);
		// The TXT record arrives first, and nothing is reported yet. Once the service record for
		// the same device arrives, one call is made using the name from the TXT record.
		manager.onDnsSdTxtRecordAvailable("spacerunner._presence._tcp.local.", record, ann);
		assertTrue(engine.isEmpty());
		manager.onDnsSdServiceAvailable("spacerunner", "_presence._tcp.local.", ann);
		assertEquals("[originLocalPlayerChangedState(dd:dd:dd:dd:dd:04, Ann's game, 1)]", engine.toString());
	}

	@Test
	public void connectingToAGroupIsRetried() {
		WifiGroup group = findGroup();
		// With 1 as the last argument, a single BUSY failure is retried. State 2 is reported, no
		// match end follows, and the group stays current.
		radio.setNextActionFailure(WifiP2pManager.BUSY);
		manager.connectToGroup(group, 1);
		host.idle();
		assertTrue(engine.contains("originLocalPlayerChangedState(" + otherDevice + ", Bob's game, 2)"));
		assertFalse(engine.contains("originOnMatchEnd(1)"));
		assertEquals(group, manager.getCurrentGroup());
	}

	@Test
	public void systemBroadcastsSetStateDeviceOwnerAndPeers() throws Exception {
		assertTrue(manager.isAvailable());
		assertEquals(THIS_DEVICE, WifiGroupManager.thisDeviceId);
		try (Socket client = hostSession()) {
			WifiGroup group = manager.getCurrentGroup();
			// The owner address comes from connectionChanged, which is loopback.
			assertEquals("127.0.0.1", group.ownerAddress);
			assertTrue(group.thisDeviceIsOwner);
			assertEquals(Arrays.asList(CLIENT), group.expectedPeers);
			// the owner's session greets the client, its name's length counted in bytes
			assertArrayEquals(api(WifiGroup.PACKET_OWNER_TO_CLIENT_HANDSHAKE, THIS_DEVICE, "Zoë's game", 0), receive(client));
		}
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		// A disabled broadcast makes the manager unavailable again.
		assertFalse(manager.isAvailable());
	}

	@Test
	public void ownerSessionConnectsTheClientAndCarriesData() throws Exception {
		try (Socket client = hostSession()) {
			// The client's handshake carries its address, its name and 1. The owner then reports
			// the client in state 3.
			send(client, api(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE, CLIENT, "Client", 1));
			awaitEngine("originLocalPlayerChangedState(" + CLIENT + ", Client, 3)");
			send(client, new byte[] { 1, 2, 3 });
			awaitEngine("originOnMatchDataReceived(" + CLIENT + ", [1, 2, 3])");
			// Reliable data goes over the framed TCP session. receiveData skips any api packets
			// sent in between.
			manager.getCurrentGroup().sendData(new byte[] { 4 }, true, null);
			assertArrayEquals(new byte[] { 4 }, receiveData(client));
		}
	}

	@Test
	public void clientSessionConnectsToTheOwnerAndCarriesData() throws Exception {
		try (ServerSocket port = gamePort(); Socket owner = joinSession(port)) {
			send(owner, new byte[] { 1, 2, 3 });
			awaitEngine("originOnMatchDataReceived(" + otherDevice + ", [1, 2, 3])");
			WifiGroup group = manager.getCurrentGroup();
			group.sendData(new byte[] { 4 }, true, null);
			assertArrayEquals(new byte[] { 4 }, receiveData(owner));
			// unreliable data goes over UDP to the owner's address, which is this machine's
			group.sendData(new byte[] { 5 }, false, new String[] { otherDevice });
			// The packet comes back to this phone and is credited to the owner device.
			awaitEngine("originOnMatchDataReceived(" + otherDevice + ", [5])");

			// the owner drops out of the peer list
			peersChanged();
			// Losing the owner reports it in state 4 and removes it from the group.
			assertTrue(engine.contains("originLocalPlayerChangedState(" + otherDevice + ", Bob, 4)"));
			assertNull(group.getPeer(otherDevice));
		}
	}

	@Test
	public void clientConnectsToThePeerThatTheOwnerNames() throws Exception {
		try (ServerSocket port = gamePort(); Socket owner = joinSession(port); ServerSocket peer = new ServerSocket()) {
			peer.bind(new InetSocketAddress("127.0.0.2", WifiGroup.GAME_PORT));
			peer.setSoTimeout(10000);
			send(owner, api(WifiGroup.PACKET_CLIENT_CONNECT_WITH_PEER, "127.0.0.2"));
			peer.accept().close();
		}
	}

	@Test
	public void matchmakingFinishesPlayersDisconnectAndGroupsAreRemoved() throws Exception {
		try (Socket client = hostSession()) {
			send(client, api(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE, CLIENT, "Client", 1));
			awaitEngine("originLocalPlayerChangedState(" + CLIENT + ", Client, 3)");
			WifiGroup group = manager.getCurrentGroup();
			manager.finishMatchmaking();
			assertFalse(group.isMatchmaking());
			// Disconnecting a player removes it from the group's peers.
			manager.disconnectPlayerFromOthers(CLIENT);
			assertNull(group.getPeer(CLIENT));
			manager.removeAllGroups();
			// Removing all groups reports this device in state 0 under its own device name and
			// clears the current group.
			assertTrue(engine.contains("originLocalPlayerChangedState(" + THIS_DEVICE + ", My phone, 0)"));
			assertNull(manager.getCurrentGroup());
		}
	}

	@Test
	public void wifiOffNoDeviceOrFailedConnectGiveErrors() {
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		// With Wi-Fi Direct off, startNewGroup returns an empty string, creates no group, and
		// reports a match end followed by error 1.
		assertEquals("", manager.startNewGroup("spacerunner", "Game"));
		assertNull(manager.getCurrentGroup());
		assertEquals("[originOnMatchEnd(1), originOnMatchMakingError(Error 1: Wifip2p is not enabled. Requires Android 4.0+ "
				+ "with wifi turned on. Internet connection is not required.)]", engine.toString());

		broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		WifiGroup group = findGroup();
		engine.clear();
		radio.setNextActionFailure(WifiP2pManager.ERROR);
		// ERROR with 0 as the last argument is not retried: a match end follows, then error 10.
		manager.connectToGroup(group, 0);
		host.idle();
		assertEquals("[originOnMatchEnd(1), originOnMatchMakingError(Error 10: Connect to group failed. Please try again.)]",
				engine.toString());

		engine.clear();
		// Without this device's address, the search fails at once with error 2 and returns an
		// empty string.
		WifiGroupManager.thisDeviceId = null;
		assertEquals("", manager.startSearchingForGroups("spacerunner", "Me", 0));
		assertEquals("[originOnMatchMakingError(Error 2: Device is null. Please try again.)]", engine.toString());
	}

	@Test
	public void failedAdvertiseAndSearchStepsAreRetriedThenReported() {
		radio.setNextActionFailure(WifiP2pManager.BUSY);
		// A single BUSY failure while starting a group is retried, and the service is still
		// advertised.
		manager.startNewGroup("spacerunner", "Game");
		host.idle();
		List<String> found = new ArrayList<String>();
		wifi.setDnsSdResponseListeners(other, (instance, type, device) -> found.add(instance), (domain, record, device) -> {
		});
		wifi.discoverServices(other, null);
		host.idle();
		assertEquals(Arrays.asList("spacerunner"), found);

		manager.stopBroadcastingHostedGroup(0);
		host.idle();
		radio.setNextActionFailure(WifiP2pManager.BUSY);
		// With 0, a BUSY failure on the first step is reported as error 6 rather than retried.
		manager.broadcastHostedGroup(0);
		host.idle();
		assertTrue(engine.contains("originOnMatchMakingError(Error 6: clearLocalService failed. Please try again.)"));

		engine.clear();
		advertise("Bob's game");
		radio.setNextActionFailure(WifiP2pManager.BUSY);
		// With 1, a BUSY failure is retried, and the search still finds the group.
		manager.startSearchingForGroups("spacerunner", "Me", 1);
		host.idle();
		assertTrue(engine.contains("originLocalPlayerChangedState(" + otherDevice + ", Bob's game, 1)"));

		manager.stopSearchingForGroups(0);
		host.idle();
		radio.setNextActionFailure(WifiP2pManager.BUSY);
		// With 0, the same failure is reported as error 9.
		manager.startSearchingForGroups("spacerunner", "Me", 0);
		host.idle();
		assertTrue(engine.contains("originOnMatchMakingError(Error 9: clearServiceRequests failed. Please try again.)"));
	}

	@Test
	public void badPacketsEndTheMatch() throws Exception {
		try (ServerSocket port = gamePort(); Socket owner = joinSession(port)) {
			// A handshake holding one int where an address string belongs is reported as
			// corrupted, and the match ends.
			send(owner, api(WifiGroup.PACKET_OWNER_TO_CLIENT_HANDSHAKE, 5000));
			awaitEngine("originOnMatchMakingError(Error: packet corrupted)");
			assertTrue(engine.contains("originOnMatchEnd(1)"));

			DataOutputStream out = new DataOutputStream(owner.getOutputStream());
			// A frame length of 1048577 followed by a single byte is rejected with the error
			// shown.
			out.writeInt(1048577);
			out.write(0);
			out.flush();
			awaitEngine("originOnMatchMakingError(Error: got packet size 0.)");
		}
	}
}
