import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * 蓝牙类，对蓝牙进行封装以实现主从机器间的连接与通讯传输数据
 *
 */

public class BlueTooth implements DiscoveryListener
{
	private TankCanvas tc;
	//local device
	private LocalDevice localDevice;
	//discovery agent
	private DiscoveryAgent discoveryAgent;
	//remote device
	private RemoteDevice[] remoteDevice;
	//service record
	private ServiceRecord serviceRecord;
	//the notifier of l2cap connection
	private L2CAPConnectionNotifier l2capConnectionNotifier;
	//the l2cap connection
	private L2CAPConnection l2capConnection;
	//byte array input stream
	private ByteArrayInputStream bais;
	//byte array output stream
	private ByteArrayOutputStream baos;
	//data input stream
	private DataInputStream dis;
	//data output stream
	private DataOutputStream dos;
	//remote device vector
	protected Vector vector = new Vector();
	//whether the inquiry or the service search has completed
	private boolean searchCompleted;
	
	/**
	 * constructor
	 * @param tc parameter to pass tank canvas
	 */
	public BlueTooth(TankCanvas tc)
	{
		this.tc = tc;
	}
	
	/**
	 * add an integer value data 
	 * @param b integer value to add
	 */
	public void addElement(int b)
	{
		try
		{
			dos.writeInt(b);
		}
		catch (Exception e)
		{
			System.out.println("write int data failed");
		}
	}
	
	/**
	 * add a boolean value data 
	 * @param b boolean value to add
	 */
	public void addElement(boolean b)
	{
		try
		{
			dos.writeBoolean(b);
		}
		catch (Exception e)
		{
			System.out.println("write boolean data failed");
		}
	}
	
	/**
	 * get an integer value of data element
	 * @return value of the data element
	 */
	public int getIntElement()
	{
		// Returns 0 when the read fails, so a caller cannot tell a failure from a sent 0.
		int i = 0;
		try
		{
			i = dis.readInt();
		}
		catch (Exception e)
		{
			System.out.println("read int data failed");
		}
		return i;
	}
	
	/**
	 * start sending data
	 */
	public void startSend()
	{
		// Must be called before addElement; each call starts an empty packet and drops anything
		// not yet sent.
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
	}

	/**
	 * over sending data
	 */
	public void overSend()
	{
		try
		{
			dos.flush();
			// The whole buffer goes out as one L2CAP packet, so the receiver must read the same
			// values in the same order after startReceive.
			byte[] buf = baos.toByteArray();
			l2capConnection.send(buf);
		}
		catch (Exception e)
		{
			// A failed send or receive is treated as a lost link and returns to the main menu.
			tc.returnToMainMenu();
			System.out.println("send data failed");
		}
	}
	
	/**
	 * start receiving data
	 */
	public void startReceive()
	{
		try
		{
			// Each packet is read into a fresh 40-byte buffer, so at most ten ints arrive; bytes
			// beyond 40 are not seen, and unused bytes stay zero and read back as 0.
			byte[] buf = new byte[40];   
			l2capConnection.receive(buf);
			bais = new ByteArrayInputStream(buf);
			dis = new DataInputStream(bais);
		}
		catch (Exception e)
		{
			tc.returnToMainMenu();
			System.out.println("receive data failed");
		}
	}

	/**
	 * close server
	 */
	public void closeServer()
	{
		try
		{
			l2capConnectionNotifier.close();
		}
		catch (Exception e)
		{
			System.out.println("close server failed");
		}
	}
	
	/**
	 * close connection with server
	 */
	public void closeConnect()
	{
		try
		{
			l2capConnection.close();
		}
		catch (Exception e)
		{
			System.out.println("close connect failed");
		}
	}
	
	/**
	 * Search for client
	 * @return whether search successfully
	 */
	public boolean searchClient()
	{
		boolean success = true;
		try
		{
			//get local device
			localDevice = LocalDevice.getLocalDevice();
			//make the device discoverable
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			// This UUID must match the one searched for in searchServerService, or the client
			// never finds this server.
			l2capConnectionNotifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:11111111111111111111111111111111;TransmitMTU=672");
		}
		catch (Exception e)
		{
			success = false;
			System.out.println("search client init failed");
		}
		//open l2cap connection
		try
		{
			// Blocks until a client connects; cancelSearchClient closes the notifier to end the
			// wait, which lands here as a failure. If the notifier never opened, this fails too
			// and false is returned.
			l2capConnection = l2capConnectionNotifier.acceptAndOpen();
		}
		catch (Exception e)
		{
			success = false;
			System.out.println("connect client failed");
		}
		return success;
	}
	
	/**
	 * cancel search for client
	 */
	public void cancelSearchClient()
	{
		try
		{
			l2capConnectionNotifier.close();
		}
		catch (Exception e)
		{
			System.out.println("close l2cap connection notifier failed");
		}
	}
	
	/**
	 * search for server
	 * @return whether search successfully
	 */
	public boolean searchServer()
	{
		// Devices from an earlier inquiry are dropped so indexes refer to this search only.
		vector.removeAllElements();
		boolean success = true;
		try
		{
			//get local device
			localDevice = LocalDevice.getLocalDevice();
			//get discovery agent
			discoveryAgent = localDevice.getDiscoveryAgent();
			// Cleared before starting so the wait below cannot return on a flag left by a previous
			// search.
			searchCompleted = false;
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			synchronized (this)
			{
				//wait for search
				try
				{
					// The loop guards against spurious wakeups; wait releases the lock so the
					// callback can enter its synchronized block.
					while (!searchCompleted)
						this.wait();
				}
				catch (Exception e)
				{
					System.out.println("search server wait failed");
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("connect server failed");
		}
		
		// Success means only that at least one device was found, even if the inquiry raised an
		// exception.
		if (vector.size() < 1)
		{
			success = false;
		}
		
		return success;
	}
	
	/**
	 * search server service
	 * @param index index of the remote device in vector
	 */
	public void searchServerService(int index)
	{
		try
		{
			// false marks a 128-bit UUID; it must equal the one in the server's connection URL.
			UUID[] uuid = {new UUID("11111111111111111111111111111111", false)};
			//get remote device
			RemoteDevice remoteDevice = (RemoteDevice)vector.elementAt(index);
			searchCompleted = false;
			discoveryAgent.searchServices(null, uuid, remoteDevice, this);
			synchronized (this)
			{
				//wait for search
				try
				{
					while (!searchCompleted)
						this.wait();
				}
				catch (Exception e) {}
			}
			// Opens the record stored by servicesDiscovered; if none was ever stored the exception
			// is caught and no connection is opened.
			l2capConnection = (L2CAPConnection)Connector.open(serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
		}
		catch (Exception e)
		{
			System.out.println("connect server service failed");
		}
	}

	/**
	 * cancel search for server
	 */
	public void cancelSearchServer()
	{
		// Ends the inquiry early; inquiryCompleted is still called, which wakes searchServer.
		discoveryAgent.cancelInquiry(this);
	}

	/**
	 * overrides a method of interface javax.bluetooth.DiscoveryListener
	 * @param remoteDevice remote device
	 * @param deviceClass device class
	 */
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{
		vector.addElement(remoteDevice);
	}
	
	/**
	 * overrides a method of interface javax.bluetooth.DiscoveryListener
	 * @param discType discovery type
	 */
	public void inquiryCompleted(int discType)
	{
		synchronized (this)
		{
			//wake up
			try
			{
				searchCompleted = true;
				this.notifyAll();
			}
			catch (Exception e)
			{
				System.out.println("notify failed");
			}
		}
	}
	
	/**
	 * overrides a method of interface javax.bluetooth.DiscoveryListener
	 * @param transID transaction id
	 * @param serviceRecord services record
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecord)
	{
		// Only the first matching record is kept.
		this.serviceRecord = serviceRecord[0];
	}

	/**
	 * overrides a method of interface javax.bluetooth.DiscoveryListener
	 * @param transID transaction id
	 * @param respCode response code
	 */
	public void serviceSearchCompleted(int transID, int respCode)
	{
		synchronized (this)
		{
			//wake up
			try
			{
				searchCompleted = true;
				this.notifyAll();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * get bluetooth device name which is the friendly name
	 * @param index index of vector
	 * @return device name
	 */
	public String getBlueToothName(int index)
	{
		String name = "";
		RemoteDevice remoteDevice = (RemoteDevice)vector.elementAt(index);
		try
		{
			// false allows a cached name instead of asking the remote device again; on failure the
			// empty name is returned.
			name = remoteDevice.getFriendlyName(false);
		}
		catch (Exception e)
		{
			System.out.println("get friendly name failed");
		}
		return name;
	}
}
