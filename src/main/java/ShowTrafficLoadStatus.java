/*
 * Shows a label followed by a traffic load percentage, refreshed by a background polling thread.
 * init sizes the window, resolves the device address from the applet's code base URL and reads the
 * label parameter. start launches a thread whose run loop queries the device over TCP every five
 * seconds and repaints. The loop and stop share ThreadFlag and theStatus, and stop clears both so
 * the loop exits on its next check. v6Flag records whether the IPv6 fallback address is the one to
 * connect to.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class ShowTrafficLoadStatus extends Applet implements Runnable {

	ShowTrafficLoadStatus theApp;
	volatile Thread theStatus = null;

    private int Width;
    private int Height;
    private int StartX;
    private int StartY;
    private int StopX; 
    private int StopY;
    static final int SEND_PORT = 4001;
    InetAddress Host = null;
    Inet6Address Host6 = null;
	private String Label_Utilizaiton;
	private int TrafficLoading;
	private volatile int ThreadFlag=0;
	boolean v6Flag = false;

	public void init()
	{
		theApp = this;
		setupWindow();
		setupConnect();
		Label_Utilizaiton = this.getParameter("Label_Utilizaiton");
		return;
	}

	private void setupWindow() {
		setBackground( new Color(206,231, 231) );
		Width = getSize().width;
		Height = getSize().height;
		return;
	}

	private void setupConnect()
	{
		String Host_Name;
		URL url = null;

		url = getCodeBase();
		Host_Name = url.toString();
		Host_Name = Host_Name.substring(Host_Name.indexOf("//") + 2);
		Host_Name = Host_Name.substring( 0, Host_Name.indexOf("/") );
		// With an explicit port the text after the last colon is dropped, giving "host". Using the
		// last colon keeps the colons inside a bracketed IPv6 literal.
		if (url.getPort() != -1)
			Host_Name = Host_Name.substring( 0, Host_Name.lastIndexOf(":") );

		try {
			Host = InetAddress.getByName( Host_Name );
			v6Flag = false;
		}catch( UnknownHostException e ) {
			System.out.println("Error : " + e.toString() );			
			int start;
			
			// strip the brackets around an IPv6 literal
			start = Host_Name.indexOf("[");
			// indexOf gives -1 when there is no bracket, so start becomes 0 and the name is left
			// unchanged.
			start = start + 1;
	    	
			if (start != 0) {
				Host_Name = Host_Name.substring(start);
				Host_Name = Host_Name.substring( 0, Host_Name.indexOf("]") );
			}
			
			try{
				Host6 = (Inet6Address) Inet6Address.getByName(Host_Name);
				
			}catch( UnknownHostException e6 ) {
				System.out.println("Error : " + e6.toString() );	
			}
			// Set even if the IPv6 lookup failed, so polling then connects to a null Host6 and
			// each attempt is reported by the IOException handler.
			v6Flag = true;	
		}
		return;
	}

	public void start()
	{
		if(theStatus == null)	{
			// stop() clears Host, so a restart resolves the address again unless Host6 is already
			// set.
			if (Host == null && Host6 == null) setupConnect();
			TrafficLoading= 0;
			theStatus = new Thread(this);
			theStatus.start();
			ThreadFlag = 1;
		}
	}

	public void run() {
	    this.repaint();
	    ThreadFlag = 1;
		// Polls every 5 seconds until stop() sets ThreadFlag to 0 or start() replaces this thread.
		while (ThreadFlag==1 && theStatus == Thread.currentThread())	{
				try {
		   			getEtherDeviceTrafficeLoad();
		   			this.repaint();
		   			theStatus.sleep(5*1000);
				} catch (InterruptedException e){ System.out.println("Error : " + e.toString() );}
	    }
		return;
	}
	
	public void stop(){
		ThreadFlag = 0;
		if(theStatus != null){
			Host = null;
			theStatus = null;
		}

	}

	public void paint(Graphics g){
		g.setColor( new Color(206,231, 231) );
		g.fillRect(0, 0, Width, Height );
		g.setColor(Color.black);
		g.setFont(new Font("TimesRoman", Font.PLAIN, 13));
		g.drawString(Label_Utilizaiton+ String.valueOf(TrafficLoading)+ '%',0,15);
	}
	
	
	/**
	 * Calls paint directly, skipping the default clear, because paint fills its own background.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	private int getEtherDeviceTrafficeLoad(){
		byte scmd[];
		byte rcmd[];
		byte tmpByte[];
		int Trap_Result = 0;
		Socket sSocket=null;

		try{
			scmd = new byte[8];
			scmd[0] = (byte)0x03; scmd[1] = (byte)0x00;
			scmd[2] = (byte)0x00; scmd[3] = (byte)0x04;
			scmd[4] = (byte)0x00; scmd[5] = (byte)0x00;  
			scmd[6] = (byte)0x00; scmd[7] = (byte)0x00;  
			rcmd = new byte[2];
			tmpByte = new byte[40];
			if (!v6Flag)
				sSocket = new Socket(Host, SEND_PORT);
			else
				sSocket = new Socket(Host6, SEND_PORT);
			
			// A 3 second read timeout makes a silent device raise an IOException, which is caught
			// below, instead of blocking the poll loop indefinitely.
			sSocket.setSoTimeout(3000);

			if ( sSocket == null) {System.out.println("Connection error");}

			InputStream in = sSocket.getInputStream();    // read data from stream
			OutputStream out = sSocket.getOutputStream(); // send output stream
			out.write(scmd);
			out.flush();

			// The first reply byte goes into Trap_Result. The second is a status, and only 0 leads
			// to parsing: two more bytes are skipped, then 40 payload bytes are read.
			Trap_Result = in.read();
			rcmd[0] = (byte)in.read();

			if(rcmd[0]==0x00){
				in.read(rcmd,0,2);
				in.read(tmpByte,0,40);

				// load is the first four payload bytes, big-endian
				TrafficLoading = (tmpByte[0] & 0xFF)<<24;
				TrafficLoading = TrafficLoading+((tmpByte[1] & 0xFF)<<16);
				TrafficLoading = TrafficLoading+((tmpByte[2] & 0xFF)<<8);
				TrafficLoading = TrafficLoading+(tmpByte[3] & 0xFF);

			}
		}catch(IOException e){
			System.out.println("getEtherDevice Traffic Loading error :"+e.toString());
		}
		try {
			if(sSocket != null){
				sSocket.close();
				sSocket = null;
			}
		}catch(IOException e) { System.out.println("Close socker error!"); }	 	
		// The result is returned only through the TrafficLoading field. On any error or nonzero
		// status it keeps its previous value.
		return 0;
	}
}
