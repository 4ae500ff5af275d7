package com.obritra;

import android.annotation.TargetApi;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(14)
public class WifiGroup implements Runnable {
    public static final String TAG = "wifi_group";
    public static final int GAME_PORT = 9622;
    public static final int GAME_PORT_UDP = 9623;

    public static final int PACKET_OWNER_TO_CLIENT_HANDSHAKE = 22000;
    public static final int PACKET_SERVER_CONNECT_WITH_PEER = 22001;
    public static final int PACKET_CLIENT_CONNECT_WITH_PEER = 22002;
    public static final int PACKET_CLIENT_TO_CLIENT_HANDSHAKE = 22003;
    public static final int PACKET_CLIENT_TO_OWNER_HANDSHAKE = 22004;

    public String groupId = "" + System.currentTimeMillis();
    public String groupType = "";
    public String groupName = "";
    public String ownerAddress = null;
    public boolean thisDeviceIsOwner = false;
    public LinkedList<String> expectedPeers = new LinkedList<String>();
    private Map<String, WifiPeer> peers = new ConcurrentHashMap<String, WifiPeer>();   // read by the udp thread too
    private String groupCreatorId = null;
    private String groupCreatorName = null;

    private WifiGroupListener listener;

    private boolean matchmaking;
    private boolean connecting;          // flag to stop background communication thread

    private ServerSocket serverSocket;
    private HashSet<String> pendingConnectionsWithServerSockets;   // deviceId of the server socket we need to connect to
    private int numPendingConnectionsWithClients;
    private LinkedList<WifiCommunicationChannel> openChannels;
    private WifiCommunicationChannel ownerChannel;

    private Thread bgThread;
    private boolean bgThreadRunning;

    private ArrayList<byte[]> pendingUnreliablePackets;
    private ArrayList<String> pendingUnreliablePacketSenders;

    private Thread udpThread;
    private DatagramSocket udpSocket;
    private boolean udpThreadRunning;
    private boolean udpThreadDone;

    WifiGroup(WifiGroupListener _listener) {
        listener = _listener;
        matchmaking = false;
        connecting = false;

        // tcp connections
        serverSocket = null;
        pendingConnectionsWithServerSockets = new HashSet<String>();
        numPendingConnectionsWithClients = 0;

        openChannels = new LinkedList<WifiCommunicationChannel>();
        ownerChannel = null;

        bgThread = new Thread(this);
        bgThreadRunning = false;

        pendingUnreliablePackets = new ArrayList<byte[]>();
        pendingUnreliablePacketSenders = new ArrayList<String>();

        udpThreadDone = false;
        udpThreadRunning = false;
        udpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                udpThreadRunning = true;

                byte[] buf = new byte[128 * 1024];
                DatagramPacket pkt = null;
                while (!udpThreadDone) {
                    if (udpSocket == null) {
                        break;
                    }

                    pkt = new DatagramPacket(buf, buf.length);
                    try {
                        udpSocket.receive(pkt);

                        String senderId = null;
                        String senderAddress = pkt.getAddress().getHostAddress();

                        // search for player
                        senderId = getPeerIdFromAddress(senderAddress);
                        if (senderId == null) {
                            Log.e(TAG, "got unreliable packet from unknown source");
                        } else {
                            // make a copy
                            byte[] pktData = Arrays.copyOf(pkt.getData(), pkt.getLength());
                            synchronized (pendingUnreliablePackets) {
                                pendingUnreliablePackets.add(pktData);
                                pendingUnreliablePacketSenders.add(senderId);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "error receiving udp packet; may be ok - possibly closed the connection");
                    }
                }

                // thread exiting
                udpThreadRunning = false;
            }
        });

        try {
            udpSocket = new DatagramSocket(GAME_PORT_UDP);
        } catch (SocketException e) {
            Log.e(TAG, "error creating udp socket; disabling unreliable transmission");
            udpSocket = null;
        }
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // returns null if server socket times out waiting for connection
    // caller is responsible for adding channel to openChannels
    private WifiCommunicationChannel getChannelConnectionWithClient() {
        WifiCommunicationChannel channel = null;

        // setup a server socket if not already there
        Log.d(TAG, "getting a connection with client...");
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(GAME_PORT);
            } catch (IOException e) {
                Log.e(TAG, "error creating server socket");
                return channel;
            }

            try {
                serverSocket.setSoTimeout(5000);    // 5 sec
            } catch (SocketException e) {
                Log.e(TAG, "error setting server socket timeout");
                return channel;
            }
        }

        try {
            Log.d(TAG, "getting socket to client");
            Socket sock = serverSocket.accept();
            Log.d(TAG, "got socket to client");

            channel = new WifiCommunicationChannel(sock, true);
        } catch (IOException e) {
            Log.e(TAG, "server socket timed out waiting for a connection");
        }

        return channel;
    }

    // returns null if we can't get a socket
    // caller is responsible for adding channel to openChannels
    private WifiCommunicationChannel getChannelConnectionWithServerSocket(String ipAddress) {
        WifiCommunicationChannel channel = null;

        int n = 0;
        Socket socket = null;
        while (true) {
            try {
                Log.d(TAG, "getting socket to: " + ipAddress + ", tries left: " + n);

                socket = new Socket();
                socket.bind(null);
                socket.connect(new InetSocketAddress(ipAddress, GAME_PORT), 2000);

                // success
                Log.d(TAG, "got connection to: " + ipAddress);

                channel = new WifiCommunicationChannel(socket, false);
                break;
            } catch (IOException e) {
                // we'll get an exception here if we can't connect for some reason
                // e.g. network issues, or the server didn't create a serversocket yet
                // we'll come back and try to connect on the next update in the bg thread
                Log.e(TAG, "error getting socket to: " + ipAddress);

                try {
                    if (socket != null) {
                        socket.close();     // got exception connecting to socket, so close and make a new one
                    }
                } catch (IOException e1) {
                    // another error occured while trying to clean up socket after failing to connect
                    Log.e(TAG, "error closing socket after failing to connect to: " + ipAddress);
                }

                break;
            }
        }

        return channel;
    }

    private void handleApiPacket(WifiCommunicationChannel sender, DataInputStream stream) {
        // read packet type
        int type = 0;
        try {
            type = stream.readInt();
        } catch (IOException e) {
            Log.e(TAG, "error reading api packet: packet type");
        }

        switch (type) {
            case PACKET_OWNER_TO_CLIENT_HANDSHAKE: {
                try {
                    int peerIdLength = stream.readInt();
                    if (peerIdLength < 0 || peerIdLength > 1024) {
                        Log.e(TAG, "error peerId buf size too big: " + peerIdLength);
                        OriginJNIFunctions.originOnMatchEnd(1);
                        OriginJNIFunctions.originOnMatchMakingError("Error: packet corrupted");
                        break;
                    }

                    byte[] peerIdBuf = new byte[peerIdLength];
                    stream.read(peerIdBuf, 0, peerIdBuf.length);
                    String peerId = new String(peerIdBuf);

                    int peerNameLength = stream.readInt();
                    if (peerNameLength < 0 || peerNameLength > 1024) {
                        Log.e(TAG, "error peerNameBuf buf size too big: " + peerNameLength);
                        OriginJNIFunctions.originOnMatchEnd(1);
                        OriginJNIFunctions.originOnMatchMakingError("Error: packet corrupted");
                        break;
                    }

                    byte[] peerNameBuf = new byte[peerNameLength];
                    stream.read(peerNameBuf, 0, peerNameBuf.length);
                    String peerName = new String(peerNameBuf);

                    // try to get peer, create it if it doesn't exist
                    WifiPeer peer = getPeer(peerId);
                    if (peer == null) {
                        peer = addPeer(peerId, peerName);
                        sender.identify(peer);
                    }

                    // the owner's channel plus one for each peer it reports
                    int numPeers = stream.readInt();
                    if (openChannels.size() == numPeers + 1) {
                        OriginJNIFunctions.originLocalPlayerChangedState(peer.id, peer.name, 3);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "error reading api packet: PACKET_HANDSHAKE");
                }
                break;
            }

            case PACKET_SERVER_CONNECT_WITH_PEER: {
                numPendingConnectionsWithClients++;
                break;
            }

            case PACKET_CLIENT_CONNECT_WITH_PEER: {
                try {
                    int deviceIdLength = stream.readInt();
                    if (deviceIdLength < 0 || deviceIdLength > 1024) {
                        Log.e(TAG, "error deviceId buf size too big: " + deviceIdLength);
                        OriginJNIFunctions.originOnMatchEnd(1);
                        OriginJNIFunctions.originOnMatchMakingError("Error: packet corrupted");
                        break;
                    }

                    byte[] deviceIdBuf = new byte[deviceIdLength];
                    stream.read(deviceIdBuf, 0, deviceIdBuf.length);
                    String deviceId = new String(deviceIdBuf);
                    pendingConnectionsWithServerSockets.add(deviceId);
                } catch (IOException e) {
                    Log.e(TAG, "error reading api packet: PACKET_CLIENT_CONNECT_WITH_PEER");
                }
                break;
            }

            case PACKET_CLIENT_TO_CLIENT_HANDSHAKE: {
                break;
            }

            case PACKET_CLIENT_TO_OWNER_HANDSHAKE: {
                try {
                    // check if peerId exists already
                    // if need to, create a peerId and associate it with the sender
                    int peerIdLength = stream.readInt();
                    if (peerIdLength < 0 || peerIdLength > 1024) {
                        // sanity check
                        Log.e(TAG, "error peerId buf size too big: " + peerIdLength);
                        OriginJNIFunctions.originOnMatchEnd(1);
                        OriginJNIFunctions.originOnMatchMakingError("Error: packet corrupted");
                        break;
                    }

                    byte[] peerIdBuf = new byte[peerIdLength];
                    stream.read(peerIdBuf, 0, peerIdBuf.length);
                    String peerId = new String(peerIdBuf);

                    // read peername
                    int peerNameLength = stream.readInt();
                    if (peerNameLength < 0 || peerNameLength > 1024) {
                        Log.e(TAG, "error peerNameBuf buf size too big: " + peerNameLength);
                        OriginJNIFunctions.originOnMatchEnd(1);
                        OriginJNIFunctions.originOnMatchMakingError("Error: packet corrupted");
                        break;
                    }

                    byte[] peerNameBuf = new byte[peerNameLength];
                    stream.read(peerNameBuf, 0, peerNameBuf.length);
                    String peerName = new String(peerNameBuf);

                    // try to get peer
                    WifiPeer peer = getPeer(peerId);

                    // if it doesn't exist, create peer
                    if (peer == null) {
                        peer = addPeer(peerId, peerName);
                        sender.identify(peer);
                    }

                    int oldNumPeers = peer.getNumConnectedPeers();
                    boolean everyoneAlreadyConnected = (oldNumPeers == expectedPeers.size());

                    // read and update the peer's number of connected peers
                    int numPeers = stream.readInt();
                    peer.setNumConnectedPeers(numPeers);

                    boolean localPlayerConnectedToEveryone = (numPeers == expectedPeers.size());
                    if (localPlayerConnectedToEveryone && (everyoneAlreadyConnected == false)) {
                        OriginJNIFunctions.originLocalPlayerChangedState(peer.id, peer.name, 3);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "error reading api packet: PACKET_HANDSHAKE");
                }
                break;
            }

            default: {
                Log.e(TAG, "unknown api packet type: " + type);
                break;
            }
        }
    }

    private void sendHandShakeToClients() {
        int numExpectedPeers = expectedPeers.size();

        // send a packet to everyone so that they have accurate information about current connection states
        for (WifiCommunicationChannel channel : openChannels) {
            synchronized (channel) {
                if (!channel.identified() || channel.getPeer().getNumConnectedPeers() < numExpectedPeers) {
                    String deviceId = WifiGroupManager.thisDeviceId;
                    String deviceName = WifiGroupManager.thisDeviceName;
                    byte[] deviceNameBytes = deviceName.getBytes();
                    try {
                        // length and id
                        // TODO: note the +16, that should change if the int size changes
                        int msgSize = 16 + deviceId.length() + deviceNameBytes.length + 4;
                        channel.output.writeInt(msgSize);
                        channel.writeAndroidHeader();

                        // packet type
                        channel.output.writeInt(PACKET_OWNER_TO_CLIENT_HANDSHAKE);
                        channel.output.writeInt(deviceId.length());
                        channel.output.write(deviceId.getBytes());

                        // device (peer) name
                        channel.output.writeInt(deviceNameBytes.length);
                        channel.output.write(deviceNameBytes);

                        // number of peers we're connected to
                        channel.output.writeInt(0);

                        channel.output.flush();
                    } catch (IOException e) {
                        Log.e(TAG, "error sending hand shake packet");
                        if (ownerChannel == channel) {
                            // trying to send a packet to the host, but we got an io exception
                            // this most likely means something went wrong on the host
                            // so kill player and channel; if we're not already
                            // this function can get called repeatedly, alot, but only first time will actually disconnect player
                            // callback for player state change should only be called once
                            WifiPeer peer = channel.getPeer();
                            if (peer != null) {
                                disconnectPeer(peer);
                                OriginJNIFunctions.originLocalPlayerChangedState(peer.id, peer.name, 4);
                            } else {
                                channel.disconnect();
                                openChannels.remove(channel);
                            }

                            OriginJNIFunctions.originOnMatchEnd(1);
                            OriginJNIFunctions.originOnMatchMakingError("Error: Failed to connect to host.");
                        }
                    }
                }
            }
        }
    }

    private void sendHandShakeToGroupOwner() {
        if (ownerChannel == null) {
            Log.e(TAG, "error, trying to send packet to group owner, but ownerChannel is null");
            return;
        }

        String deviceId = WifiGroupManager.thisDeviceId;
        String deviceName = WifiGroupManager.thisDeviceName;
        byte[] deviceNameBytes = deviceName.getBytes();
        synchronized (ownerChannel) {
            if (ownerChannel.output == null) {
                return;
            }

            try {
                // length and id
                // TODO: note the +16, that should change if the int size changes
                int msgSize = 16 + deviceId.length() + deviceNameBytes.length + 4;
                ownerChannel.output.writeInt(msgSize);
                ownerChannel.writeAndroidHeader();

                // packet type
                ownerChannel.output.writeInt(PACKET_CLIENT_TO_OWNER_HANDSHAKE);

                ownerChannel.output.writeInt(deviceId.length());
                ownerChannel.output.write(deviceId.getBytes());

                ownerChannel.output.writeInt(deviceNameBytes.length);
                ownerChannel.output.write(deviceNameBytes);

                int numConnectedPeers = openChannels.size();
                ownerChannel.output.writeInt(numConnectedPeers);

                ownerChannel.output.flush();
            } catch (IOException e) {
                Log.e(TAG, "error sending hand shake packet");
            }
        }
    }

    public WifiPeer addPeer(String peerId, String peerName) {
        WifiPeer peer = null;

        if (hasPeer(peerId)) {
            return peer;
        }

        peer = new WifiPeer(peerId, peerName, "");
        peers.put(peerId, peer);
        return peer;
    }

    // disconnect everything and reset this object
    public void disconnectAll() {
        connecting = false;

        // need to wait for our background thread to finish before stopping server socket
        try {
            Log.d(TAG, "waiting for bgthread join...");

            if (bgThreadRunning) {
                bgThread.join();
            }

            Log.d(TAG, "done!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        udpThreadDone = true;
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

        try {
            Log.d(TAG, "waiting for udpthread join...");

            if (udpThreadRunning) {
                udpThread.join();
            }

            Log.d(TAG, "done!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (WifiCommunicationChannel channel : openChannels) {
            channel.disconnect();
        }
        openChannels.clear();

        peers.clear();

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnectMarkedPeers() {
        // iterate over a copy, disconnectPeer removes from peers
        for (WifiPeer peer : new ArrayList<WifiPeer>(peers.values())) {
            if (peer.isMarkedForDisconnect()) {
                Log.d(TAG, "removing stale peer");
                disconnectPeer(peer);
                OriginJNIFunctions.originLocalPlayerChangedState(peer.id, peer.name, 4);
            }
        }
    }

    public void disconnectPeer(WifiPeer peer) {
        if (peer == null) {
            return;
        }

        if (peer.getChannel() != null) {
            openChannels.remove(peer.getChannel());
        }

        peer.disconnect();

        // remove peer
        peers.remove(peer.id);
    }

    public void finishMatchmaking() {
        matchmaking = false;
    }

    public String getCreatorId() {
        return groupCreatorId;
    }

    public String getCreatorName() {
        return groupCreatorName;
    }

    public int getNumExpectedPeers() {
        return expectedPeers.size();
    }

    public WifiPeer getPeer(String id) {
        return peers.get(id);
    }

    public String getPeerIdFromAddress(String address) {
        String peerId = null;

        for (Map.Entry<String, WifiPeer> pair : peers.entrySet()) {
            WifiPeer p = pair.getValue();

            // make sure peer has an address set
            String pAddress = p.getAddress();
            if (pAddress == null) {
                continue;
            }

            if (address.equals(pAddress)) {
                peerId = p.id;
                break;
            }
        }

        return peerId;
    }

    public boolean hasPeer(String id) {
        return peers.containsKey(id);
    }

    public boolean isMatchmaking() {
        return matchmaking;
    }

    public void markAllPeersForDisconnect() {
        for (Map.Entry<String, WifiPeer> pair : peers.entrySet()) {
            pair.getValue().markForDisconnect();
        }
    }

    // the matchmaking process is tied to frequent calls to the game update method
    // however we still need background communication (asynchronous network operations)
    // to happen so that opening sockets and reading/writing data can occur in the
    // background without blocking the main game thread
    // this run function runs in its own thread, and it will be active during the
    // entirety of matchmaking and after, during all communication with peers
    @Override
    public void run() {
        bgThreadRunning = true;

        int numFailedConnectionsWithGroupOwner = 0;
        int numFailedConnectionsWithClient = 0;
        int numFailedConnectionsWithServerSocket = 0;
        int maxRetries = 30;

        while (connecting) {
            if (matchmaking) {
                // only do connection stuff while still matchmaking

                // client only connects to the group owner (otherwise the client creates a server to
                // be connected to)
                if (openChannels.size() == 0) {
                    // if we don't have an open connection to the group owner yet, get one
                    if (thisDeviceIsOwner) {
                        // we are the group owner
                        // we need to make sure all the clients are connected to, could be a long process
                        if (expectedPeers.size() > 0) {
                            WifiCommunicationChannel clientChannel = getChannelConnectionWithClient();
                            if (clientChannel != null) {
                                openChannels.add(clientChannel);
                                numFailedConnectionsWithClient = 0;
                            } else {
                                Log.e(TAG, "error getting client communication channel");
                            }
                        }
                    } else {
                        // we are a client, try to connect to the group owner
                        if (ownerAddress != null) {
                            ownerChannel = getChannelConnectionWithServerSocket(ownerAddress);
                            if (ownerChannel != null) {
                                openChannels.add(ownerChannel);
                                numFailedConnectionsWithGroupOwner = 0;
                            } else {
                                Log.e(TAG, "error trying to connect group owner");
                                numFailedConnectionsWithGroupOwner++;
                                if (numFailedConnectionsWithGroupOwner > maxRetries) {
                                    Log.e(TAG, "failed connecting to client " + numFailedConnectionsWithGroupOwner + " times; ending match");
                                    OriginJNIFunctions.originOnMatchEnd(1);
                                    break;
                                }
                            }
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // nothing else to do until we have a connection
                    continue;
                } else {
                    // we have found someone
                    // need to set up waiting for people to connect to our server socket though (only if we're the owner)
                    // only the group owner should care about this
                    if (thisDeviceIsOwner) {
                        numPendingConnectionsWithClients = expectedPeers.size();
                        numPendingConnectionsWithClients -= openChannels.size();
                    }

                    // below, we check if someone wants to connect to our serversocket, and if so
                    // establish the connection and increment the number of connections we have,
                    // and save it as openChannels

                    if (numPendingConnectionsWithClients > 0) {
                        WifiCommunicationChannel clientChannel = getChannelConnectionWithClient();
                        if (clientChannel != null) {
                            openChannels.add(clientChannel);
                            numPendingConnectionsWithClients--;
                            numFailedConnectionsWithClient = 0;
                        } else {
                            Log.e(TAG, "error getting client communication channel");
                            numFailedConnectionsWithClient++;
                            if (numFailedConnectionsWithClient > maxRetries) {
                                Log.e(TAG, "failed connecting to client " + numFailedConnectionsWithClient + " times; ending match");
                                OriginJNIFunctions.originOnMatchEnd(1);
                                numFailedConnectionsWithClient = 0;
                            }
                        }
                    }

                    // need to connect to other server sockets if we have a pending connection with them
                    if (pendingConnectionsWithServerSockets.size() > 0) {
                        Iterator<String> iter = pendingConnectionsWithServerSockets.iterator();
                        while (iter.hasNext()) {
                            String deviceId = iter.next();

                            Log.d(TAG, "pending connection, connect to: " + deviceId);

                            WifiCommunicationChannel chan = getChannelConnectionWithServerSocket(deviceId);
                            if (chan != null) {
                                openChannels.add(chan);

                                // remove this id so we no longer think it needs to be connected
                                iter.remove();
                            } else {
                                Log.e(TAG, "error getting communication channel with server socket: " + deviceId);
                                numFailedConnectionsWithServerSocket++;
                                if (numFailedConnectionsWithServerSocket > maxRetries) {
                                    Log.e(TAG, "failed connecting to server socket " + numFailedConnectionsWithServerSocket + " times; ending match");
                                    OriginJNIFunctions.originOnMatchEnd(1);
                                    numFailedConnectionsWithServerSocket = 0;
                                }
                            }
                        }
                    }

                    // inform owner we have connected with them and everyone else
                    if (thisDeviceIsOwner) {
                        sendHandShakeToClients();     // packets so that non owners know when everyone has connected
                    } else {
                        sendHandShakeToGroupOwner();
                    }
                }
            }

            // pass received packets up to java
            if (openChannels.size() > 0) {
                for (WifiCommunicationChannel channel : openChannels) {
                    byte[] packetData;
                    synchronized (channel) {
                        packetData = channel.readPacket();
                    }

                    if (packetData != null) {
                        InputStream byteInput = null;
                        DataInputStream dataInput = null;
                        try {
                            byteInput = new ByteArrayInputStream(packetData);
                            dataInput = new DataInputStream(byteInput);

                            // check if we've received an API packet
                            boolean isApiPacket = false;
                            if (packetData.length >= 4) {   // 4 is the size of the api header
                                int possibleHeader = dataInput.readInt();
                                if (possibleHeader == 1157563407) {   // api packet header
                                    isApiPacket = true;
                                }
                            }

                            if (isApiPacket) {
                                // api stuff is handled here
                                handleApiPacket(channel, dataInput);
                            } else {
                                // everything else gets passed to the listener
                                WifiPeer sender = channel.getPeer();
                                if (sender == null) {
                                    // shouldn't be here, but could happen...
                                    // can't do anything here
                                    Log.e(TAG, "got packet, but channel is not associated with a peer yet");
                                } else {
                                    listener.onDataReceivedFromPeer(sender, packetData);
                                }
                            }

                            byteInput.close();
                            dataInput.close();
                        } catch (IOException e) {
                            Log.e(TAG, "error parsing packet");
                        }
                    }
                }
            }

            // pass unreliable packets up to java
            synchronized (pendingUnreliablePackets) {
                if (pendingUnreliablePackets.size() > 0) {
                    for (int i = 0; i < pendingUnreliablePackets.size(); ++i) {
                        WifiPeer sender = getPeer(pendingUnreliablePacketSenders.get(i));
                        listener.onDataReceivedFromPeer(sender, pendingUnreliablePackets.get(i));
                    }
                    pendingUnreliablePackets.clear();
                    pendingUnreliablePacketSenders.clear();
                }
            }

            try {
                Thread.sleep(25);   // 40 times a second
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        bgThreadRunning = false;
    }

    // if recipientPeerIds is null, sends to everyone
    public void sendData(byte[] data, boolean reliable, String[] recipientPeerIds) {
        if (data.length <= 0) {
            return;
        }

        // send reliably if requested or if udp is unavailable
        if (udpSocket == null || reliable) {
            // iterate over a copy, disconnectPeer removes from openChannels
            for (WifiCommunicationChannel channel : new ArrayList<WifiCommunicationChannel>(openChannels)) {
                if (!channel.identified()) {
                    // trying to send data to all, but there are channels that aren't even associated with peers yet
                    // this should technically not be possible
                    Log.e(TAG, "trying to send data to all, but there are unidentified channels");
                    continue;
                }

                if (recipientPeerIds != null) {
                    WifiPeer channelPeer = channel.getPeer();

                    // we have a list of recipients, only send to this guy if he's in the list
                    boolean shouldSend = false;
                    for (int i = 0; i < recipientPeerIds.length; ++i) {
                        if (channelPeer.id.equals(recipientPeerIds[i])) {
                            shouldSend = true;
                            break;
                        }
                    }

                    if (shouldSend == false) {
                        continue;  // skip to next peer
                    }
                }

                try {
                    synchronized (channel) {
                        if (channel.output != null) {
                            channel.output.writeInt(data.length);
                            channel.output.write(data);
                            channel.output.flush();
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "error sending data to channel");
                    disconnectPeer(channel.getPeer()); // remove channel and associated peer
                }
            }
        } else {
            for (WifiCommunicationChannel channel : openChannels) {
                if (!channel.identified()) {
                    // trying to send data to all, but there are channels that aren't even associated with peers yet
                    // this should technically not be possible
                    Log.e(TAG, "trying to send unreliable data to all, but there are unidentified channels");
                    continue;
                }

                if (recipientPeerIds != null) {
                    WifiPeer channelPeer = channel.getPeer();

                    // we have a list of recipients, only send to this guy if he's in the list
                    boolean shouldSend = false;
                    for (int i = 0; i < recipientPeerIds.length; ++i) {
                        if (channelPeer.id.equals(recipientPeerIds[i])) {
                            shouldSend = true;
                            break;
                        }
                    }

                    if (shouldSend == false) {
                        continue;  // skip to next peer
                    }
                }

                DatagramPacket pkt = new DatagramPacket(data, data.length, channel.inetAddress, GAME_PORT_UDP);
                try {
                    udpSocket.send(pkt);
                } catch (IOException e) {
                    Log.e(TAG, "error sending unreliable packet; socket may have been closed");
                }
            }
        }
    }

    // logs an error if a group creator is already set
    public void setGroupCreator(String _groupCreatorId, String _groupCreatorName) {
        if (groupCreatorId != null) {
            Log.e(TAG, "error, trying to set the group creator but there is already one");
        }

        groupCreatorId = _groupCreatorId;
        groupCreatorName = _groupCreatorName;
    }

    public void setOwnerInfo(String address, boolean isOwner) {
        ownerAddress = address;
        thisDeviceIsOwner = isOwner;

        // start the background threads if not already running
        if (!connecting && !bgThreadRunning) {
            Log.d(TAG, "connected to group. owner: " + ownerAddress + ", isOwner: " + thisDeviceIsOwner);

            // start bg thread
            connecting = true;
            matchmaking = true;
            bgThread.start();
            udpThread.start();
        }
    }

    public boolean wasCreatedBy(String creatorId) {
        if (groupCreatorId == null) {
            return false;
        }

        return groupCreatorId.equals(creatorId);
    }
}
