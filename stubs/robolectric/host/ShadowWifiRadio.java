/*
 * Stand-in for the Wi-Fi Direct radio, a device: a Robolectric shadow of WifiP2pManager that
 * answers the service discovery and peer calls which Robolectric's own shadow leaves unanswered.
 * Each channel is a device of its own; a DNS-SD service added on one channel is found by
 * discoverServices on the other channels of the same manager. The peer list is set by a test, as
 * the radio would see the peers.
 */
package host;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiRadio extends ShadowWifiP2pManager {
	// the names that the supplicant's compressed DNS records point to, by offset
	private static final Map<Integer, String> SUFFIXES = Map.of(0x0c, "_tcp.local.", 0x11, "local.", 0x1c, "_udp.local.");

	private final Map<Channel, WifiP2pDevice> devices = new HashMap<Channel, WifiP2pDevice>();
	private final Map<Channel, List<WifiP2pServiceInfo>> services = new HashMap<Channel, List<WifiP2pServiceInfo>>();
	private final Map<Channel, WifiP2pManager.DnsSdServiceResponseListener> serviceListeners = new HashMap<Channel, WifiP2pManager.DnsSdServiceResponseListener>();
	private final Map<Channel, WifiP2pManager.DnsSdTxtRecordListener> txtListeners = new HashMap<Channel, WifiP2pManager.DnsSdTxtRecordListener>();
	private ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

	@Implementation
	protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
		Channel channel = super.initialize(context, looper, listener);
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = String.format("02:00:00:00:00:%02x", devices.size() + 1);
		device.deviceName = "device " + (devices.size() + 1);
		devices.put(channel, device);
		services.put(channel, new ArrayList<WifiP2pServiceInfo>());
		return channel;
	}

	// the device that a channel is
	public WifiP2pDevice getDevice(Channel channel) {
		return devices.get(channel);
	}

	public void setPeers(WifiP2pDevice... peers) {
		this.peers = new ArrayList<WifiP2pDevice>(Arrays.asList(peers));
	}

	// answers as the base shadow's own calls do: success, or the failure set with setNextActionFailure
	private void answer(ActionListener listener) {
		super.createGroup(null, listener);
	}

	@Implementation
	protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener servListener,
			WifiP2pManager.DnsSdTxtRecordListener txtListener) {
		serviceListeners.put(channel, servListener);
		txtListeners.put(channel, txtListener);
	}

	@Implementation
	protected void addLocalService(Channel channel, WifiP2pServiceInfo servInfo, ActionListener listener) {
		services.get(channel).add(servInfo);
		answer(listener);
	}

	@Implementation
	protected void clearLocalServices(Channel channel, ActionListener listener) {
		services.get(channel).clear();
		answer(listener);
	}

	@Implementation
	protected void addServiceRequest(Channel channel, WifiP2pServiceRequest req, ActionListener listener) {
		answer(listener);
	}

	@Implementation
	protected void clearServiceRequests(Channel channel, ActionListener listener) {
		answer(listener);
	}

	@Implementation
	protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
		answer(listener);
	}

	@Implementation
	protected void requestPeers(Channel channel, final WifiP2pManager.PeerListListener listener) {
		final WifiP2pDeviceList list = new WifiP2pDeviceList(peers);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onPeersAvailable(list);
			}
		});
	}

	// the services that the other channels advertise come to this channel's DNS-SD listeners
	@Implementation
	protected void discoverServices(Channel channel, ActionListener listener) {
		answer(listener);
		final WifiP2pManager.DnsSdServiceResponseListener servListener = serviceListeners.get(channel);
		final WifiP2pManager.DnsSdTxtRecordListener txtListener = txtListeners.get(channel);
		for (Map.Entry<Channel, List<WifiP2pServiceInfo>> advertised : services.entrySet()) {
			if (advertised.getKey() == channel) {
				continue;
			}
			final WifiP2pDevice device = devices.get(advertised.getKey());
			for (WifiP2pServiceInfo info : advertised.getValue()) {
				// a DNS-SD service is a PTR record and a TXT record, each "bonjour <query> <response>" in hex
				final String[] ptr = info.getSupplicantQueryList().get(0).split(" ");
				final String[] txt = info.getSupplicantQueryList().get(1).split(" ");
				post(new Runnable() {
					@Override
					public void run() {
						servListener.onDnsSdServiceAvailable(domain(ptr[2]).split("\\.")[0], domain(ptr[1]), device);
						txtListener.onDnsSdTxtRecordAvailable(domain(txt[1]), txtRecord(txt[2]), device);
					}
				});
			}
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	// a DNS name: its labels, then the suffix that a compression pointer at its end stands for
	private static String domain(String hex) {
		byte[] b = bytes(hex);
		StringBuilder name = new StringBuilder();
		int i = 0;
		for (; i < b.length && b[i] > 0 && b[i] < 0x40; i += b[i] + 1) {
			name.append(new String(b, i + 1, b[i])).append('.');
		}
		if (i + 1 < b.length && (b[i] & 0xc0) == 0xc0 && SUFFIXES.containsKey(b[i + 1] & 0xff)) {
			name.append(SUFFIXES.get(b[i + 1] & 0xff));
		}
		return name.toString();
	}

	// a TXT record's strings, each a length byte and "key=value"
	private static Map<String, String> txtRecord(String hex) {
		byte[] b = bytes(hex);
		Map<String, String> record = new HashMap<String, String>();
		for (int i = 0; i < b.length; i += (b[i] & 0xff) + 1) {
			String entry = new String(b, i + 1, b[i] & 0xff);
			int eq = entry.indexOf('=');
			if (eq > 0) {
				record.put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
		return record;
	}
}
