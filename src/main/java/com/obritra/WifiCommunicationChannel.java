/*
 * Wraps one TCP socket to a peer as data streams, reads length-prefixed packets from it and links
 * it to a WifiPeer once the other side is known. The constructor calls setSocket, which fills the
 * streams and address fields. readPacket and disconnect both lock the channel object, so a packet
 * read never overlaps with the streams being closed and cleared. Packet framing errors are
 * reported through OriginJNIFunctions as a match end.
 */
package com.obritra;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class WifiCommunicationChannel {
	public static final String TAG = "wifi_channel";

	public DataOutputStream output = null;
	public DataInputStream  input = null;
	public Socket socket = null;
	public String address = null;
	public InetAddress inetAddress = null;
	private boolean _createdByServerSocket = false;
	private WifiPeer peer = null; // the peer on the other side of this connection
	private boolean _handShakeSent = false;
	
	public WifiCommunicationChannel( Socket socket, boolean createdByServerSocket )
	{
		setSocket( socket, createdByServerSocket );
		
	}
	
	public boolean createdByServerSocket() {
		return _createdByServerSocket;
	}
	
	/**
	 * Closes output, input, then socket; an IOException from one close skips the rest, but all
	 * three fields are still cleared, which lets setSocket attach a new socket afterwards.
	 */
	public void disconnect()
	{
		synchronized(this)
		{
			try
			{
				if ( output != null )
					output.close();
				if ( input != null )
					input.close();
				if ( socket != null )
					socket.close();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			output = null;
			input = null;
			socket = null;
		}
	}
	
	public WifiPeer getPeer()
	{
		return peer;
	}
	
	public boolean handShakeSent() 
	{
		return _handShakeSent;
	}
	
	public boolean identified()
	{
		return peer != null;
	}
	
	// we now know who the other side of this connection belongs to
	public void identify( WifiPeer peer )
	{
		this.peer = peer;
		this.peer.setChannel( this );
	}
	
	// returns a packet from the data input channel
	// packets have to be a certain size or else they will be rejected
	public byte[] readPacket()
	{
		try {
		
			synchronized (this)
			{
				// checked under the lock, as disconnect clears input under it
				if ( input == null )
					return null;
				// With 4 or fewer bytes buffered nothing is consumed and null is returned, so
				// callers can poll without losing a partial header.
				int available = input.available();
				if ( available > 4 ) // we need more than the 4 byte size header
				{				
					// The header is a big-endian int; sizes from 1 to 1048576 are accepted, so a
					// header of 0 or 2000000 ends the match and returns null.
					int size = input.readInt();
					// packet size error check
					if ( size < 1 || size > 1048576 )	// more than 1mb is too much
					{
						Log.e( TAG, "packet error, got size: " + size );
						OriginJNIFunctions.originOnMatchEnd( 1 );
						OriginJNIFunctions.originOnMatchMakingError( "Error: got packet size 0." );
						return null;
					}
									 
					byte[] buffer = new byte[ size ];
					int x = 0;
					for ( x = 0; x < size; x++ )
					{
						// Each byte is read singly and may block until it arrives; -1 means the
						// stream ended mid-packet.
						int result = input.read();
						if ( result == -1 )
						{
							Log.e( TAG, "error reading packet. got -1. probably disconnected" );
							OriginJNIFunctions.originOnMatchEnd( 1 );
							OriginJNIFunctions.originOnMatchMakingError( "Error: error reading packet data." );
							return null;					
						}
						buffer[x] = (byte) result;
					}
					if ( x != size )
					{
						Log.e( TAG, "error reading packet. tried to read " + size + " bytes, but actually read " + x + " bytes." );
						OriginJNIFunctions.originOnMatchEnd( 1 );						
						return null;
					}
					
					return buffer;
					
				}		
			}
			
		} catch ( IOException e ) {
			Log.e( TAG, "error receiving packet" );
		}
		
		return null;
	}
	
	public void setHandShakeSent()
	{
		_handShakeSent = true;
	}
	
	public void setSocket( Socket socket, boolean createdByServerSocket )
	{
		// A null socket, or a second socket while one is held, is only logged, so a channel keeps
		// its first socket until disconnect clears it.
		if ( socket == null )
		{
			Log.e( TAG, "trying to set channel socket to a null one" );
			return;
		}
		
		if ( this.socket != null )
		{
			Log.e( TAG, "trying to set channel socket, but it already has one" );
			return;
		}
		
		this.socket = socket;
		_createdByServerSocket = createdByServerSocket;
		
		inetAddress = this.socket.getInetAddress();
		address = inetAddress.getHostAddress();
		
		// A failure here is only printed, leaving the streams null, which readPacket then treats
		// as no data.
		try {
			output = new DataOutputStream( this.socket.getOutputStream() );
			input = new DataInputStream( this.socket.getInputStream() );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	public void writeAndroidHeader() {
		try {
			// Sends a fixed 4-byte big-endian integer; output must already be set.
			output.writeInt(1157563407);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
