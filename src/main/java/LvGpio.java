import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/** 
	* LvGpio is a java applet for viewing GPIO state
	* via a TCP socket connection.
*/


/**  This is the public LvGpio class. It extends <code>Applet</code>, 
	* and is thus a sub-class of the <code>Applet</code> class.
	* @see			Applet
	* 

<p> It implements start, stop, and destroy, as well as paint and init. 
	 			</p>
	*/
public class LvGpio extends Applet implements Runnable {
	final int X1				= 10;
	final int Y1				= 10;
	final int W1				= 12;
	final int H1				= 12;
	final int DX				= 2;
	final int DY				= 2;
	/**
	 * Top of the second row of ports: 10 + 12 + 2 + 21 = 45.
	 */
	final int Y2				= (Y1 + H1 + DY + 21);
	
	final int MIN_WIDTH	= 400;
	
	final String lbInputs		= "Inputs";
	final String lbOutputs	= "Outputs";
	
	private Dimension size; // applet size in pixels
				 
	private Image 				offImage; // offscreen image buffer
	private Graphics 			offG; 	// offscreen image buffer graphical context
				
	private Thread 				animate = null;
	private long 				delay;
	
	private Color 				bgcolor;
	private Color				ledGreen;
	private Color				ledRed;
	
	private Font				cfont;
	private FontMetrics			cfm;
	private Rectangle			arect;
	
	private int  				border;
	
	private String[]			lbPort;
	private int[]				lbPortWidth;
	private int									lbOutputsWidth;
	private int									lbInputsWidth;
	
	private char[]			gpio_state;
	
	private String	 			host;
	
	InetAddress 				address;
	
	private Socket				lwr;
	private OutputStream		lwr_os;
	private InputStream			lwr_is;
	private boolean				lwr_connected;
	private byte[]				lwr_cmdbuf;

	
	
	
  /** This method is called once, when the applet is created.
	*/
	public void init() {
		System.err.println ("LvGpio ver.1.2.7a");
				 
		this.size = getSize();
		
		// Colors
		bgcolor = Color.white;
		setBackground(bgcolor);
			
		ledGreen = new Color(0x14,0xdc,0x14);
		ledRed = new Color(0x3c,0x14,0x14);
	
		 // Set animation/refresh rate in milleseconds.
		delay = 2500;

		
		// Adjust minimum width...
		if (size.width < MIN_WIDTH) {
				size.width = MIN_WIDTH;
		}
		
		// Setup the image buffer
		this.offImage = createImage(size.width, size.height);
		this.offG = offImage.getGraphics();
		
	  	// Setup the image buffer
		offG.setColor(bgcolor);
		offG.fillRect(0, 0, size.width, size.height);
		

		// Create the rectangle
		this.border = X1;
		this.arect = new Rectangle(border, border, size.width - 2*border, size.height - 2*border);

		// Get the font
		cfont = new Font("TimesRoman", Font.PLAIN, 12);
		offG.setFont(cfont);

		// Get the font metrics
		cfm = offG.getFontMetrics();
		
		// Get string widths
		lbInputsWidth = cfm.stringWidth(lbInputs);
		lbOutputsWidth = cfm.stringWidth(lbOutputs);
			
		lbPort = new String[8];
		lbPortWidth = new int[8];
		for (int port = 0; port < 8; port++) {
			lbPort[port] = new String( "Port " + (port+1));
			lbPortWidth[port] = cfm.stringWidth(lbPort[port]);
		}
	
		host = getCodeBase().getHost();
		
		lwr_connected = false;
	
		// Sixteen ports of eight slots each, with inputs at ports 0 to 7 and outputs at 8 to 15. A
		// slot that is never set stays '\0' and is drawn like 'L'.
		gpio_state = new char[16 * 8];
		
		lwr_cmdbuf = new byte[80];
	}

	
  /**  start() starts a separate thread that calls run()
	*/
    public void start() {
		if ((animate == null) || !animate.isAlive()) {
			animate = new Thread(this);
			animate.start();
		}
	}
	
	private boolean lwr_connect() {
		address = null;
		
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
				System.out.println("Couldn't get Internet address: Unknown host");
				return false;
		}
		
		try {
			// Connects to port 93 on the host the applet was loaded from.
			lwr = new Socket(address, 93);
		} catch (UnknownHostException e) {
			System.err.println("Don't know about host: " + address);
			return false;
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for the connection to: " + address);
			return false;
		}
		
		try {
			lwr_os = lwr.getOutputStream();
			lwr_is = lwr.getInputStream();
		} catch ( IOException e) {
			System.err.println("Couldn't get I/O for the connection to: " + address );
			return false;
		}
		
		try {
			// A failure here is only logged, and the connection is still used.
			lwr.setTcpNoDelay(true);
		} catch ( SocketException e) {
			System.err.println("setTcpNoDelay failed: " + address);
		}
		
		return true;
	}

	/**
	 * Asks for both input and output reports. The 16 command bytes fit the 80-byte buffer.
	 */
	private void lwr_add_gpX() {
		int i = 0;
		lwr_cmdbuf[i++] = (byte)'A';
		lwr_cmdbuf[i++] = (byte)'D';
		lwr_cmdbuf[i++] = (byte)'D';
		lwr_cmdbuf[i++] = (byte)' ';
		lwr_cmdbuf[i++] = (byte)'G';
		lwr_cmdbuf[i++] = (byte)'P';
		lwr_cmdbuf[i++] = (byte)'I';
		lwr_cmdbuf[i++] = (byte)'\n';
		lwr_cmdbuf[i++] = (byte)'A';
		lwr_cmdbuf[i++] = (byte)'D';
		lwr_cmdbuf[i++] = (byte)'D';
		lwr_cmdbuf[i++] = (byte)' ';
		lwr_cmdbuf[i++] = (byte)'G';
		lwr_cmdbuf[i++] = (byte)'P';
		lwr_cmdbuf[i++] = (byte)'O';
		lwr_cmdbuf[i++] = (byte)'\n';
		try {
			lwr_os.write(lwr_cmdbuf, 0, i);
			lwr_os.flush();
		} catch (IOException e) {
			System.err.println("Write to socket error. I/O failed.");
			lwr_connected = false;
		}
	}

	/**
	 * Parses one received line of the form "GPI n xxxxx" or "GPO n xxxxx", with n from 1 to 8,
	 * into gpio_state. Lines of any other form are ignored.
	 */
	private void lwr_process(byte[] cmd, int cmdLen) {
		int rp, port, circuit;
		
		if ((cmd[0] == 'G') && (cmd[1] == 'P') && 
			((cmd[2] == 'I') || (cmd[2] == 'O')) &&
			(cmd[3] == ' ') && 
			(cmd[4] >= '1') && (cmd[4] <= '8') &&
			(cmd[5] == ' ')
			) {
			rp = 6;
			port = cmd[4]-'1';
			circuit = 0;
			// Outputs use ports 8 to 15 of gpio_state, so "GPO 3 HL" lands on port 10 and sets
			// indices 80 and 81.
			if (cmd[2] == 'O')
				port += 8;
			// Only the first five circuits of a port are kept. The first character other than H or
			// L ends the scan and leaves the later circuits unchanged.
			while (rp < cmdLen && circuit < 5) {
				if ((cmd[rp] == 'H') || (cmd[rp] == 'h') || 
					(cmd[rp] == 'L') || (cmd[rp] == 'l')) {
					gpio_state[(port*8)+circuit] = (char)cmd[rp];
				} else {
					break;
				}
				rp++;
				circuit++;
			}
		}
	}
	
	
  /** Run is the heart of the applet. It is called by the
	* animation thread.
	*/
	public void run() {
	 	byte[]				lwr_cmd;
		int					lwr_cmd_wp;
		byte[]				lwr_buf;
		
		lwr_cmd = new byte[260];
		lwr_cmd_wp = 0;
		lwr_buf = new byte[460];
		
		// The loop ends once destroy() clears animate or start() replaces it.
		while (Thread.currentThread() == animate) {
			try {
				if (lwr_connected) {
					int		bytes;
					long	waitStart;
					
					waitStart = System.currentTimeMillis();
					try {
						// The timeout bounds each read to delay, so repaint() still runs about
						// every 2.5 seconds when no data arrives.
						lwr.setSoTimeout((int)delay);
						bytes = lwr_is.read(lwr_buf);
						if (bytes > 0) {
							int i, lwr_buf_rp = 0;
							byte ch;
							
							for (i = 0; i < bytes; i++) {
								ch = lwr_buf[lwr_buf_rp++];
								if (ch != '\n')
									lwr_cmd[lwr_cmd_wp++] = ch;
								else {
									lwr_process(lwr_cmd, lwr_cmd_wp);
									lwr_cmd_wp = 0;
								}
								// A line longer than the buffer is cut: the write pointer wraps to
								// 0, and the bytes after the wrap are parsed as a new line.
								if (lwr_cmd_wp >= lwr_cmd.length)
									lwr_cmd_wp = 0;
							}
						} else if (bytes < 0) {
							// The device closed the connection: close it and connect again
							lwr.close();
							lwr_connected = false;
						}
					} catch (IOException e) {
						// An error before the read timeout elapsed: wait, then connect again
						if ((System.currentTimeMillis() - waitStart) < delay) {
							// A timeout reaches here only after delay has passed, so it is not
							// slept. A faster failure sleeps, so a broken socket does not spin the
							// loop.
							lwr_connected = false;
							Thread.sleep(delay);
							System.err.println("Read socket error. I/O failed.");
						}
					}
				} else {
					lwr_connected = lwr_connect();
					if (lwr_connected)
						lwr_add_gpX();
					// Wait before the next attempt
					Thread.sleep(delay);
				}
				repaint();
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
	    }
	}
		

	/** Stop the applet
	  */
    public void stop() {
		if ((animate != null) && animate.isAlive())
			animate.stop();
		animate = null;
		/* force socket to wake read */
		if (lwr != null) {
			try {
				// Closing the socket makes a read blocked in run() fail with an IOException.
				lwr.close();
			} catch (IOException e) {
			}
		}
		lwr_connected = false;
    }
	
	
	
    public void destroy() {
		/* Applet clean-up here */
        animate = null;
		/* force socket to wake read */
		if (lwr != null) {
			try {
				lwr.close();
			} catch (IOException e) {
			}
		}
		lwr = null;
    }
	
	
	
	private void gpio_draw_circuit(Graphics g, int x1, int y1, char state) {
		int x2 = x1 + W1 - 1;
		int y2 = y1 + H1 - 1;
		
		// Draw LED
		if ((state == 'H') || (state == 'h'))
			g.setColor(ledRed);
		else {
			g.setColor(ledGreen);
		}
		g.fillRect(x1, y1, W1, H1);

		// Draw border
		g.setColor(Color.black);
		g.drawLine(x1, y1, x2, y1);
		g.drawLine(x1, y1, x1, y2);
		g.drawLine(x1, y2, x2, y2);
		g.drawLine(x2, y1, x2, y2);
	}
	
	private void gpio_draw_port(Graphics g, int x1, int y1, int port) {
		int i;
		int x = x1;
		// Width of five LEDs, used only to centre the label: W1*5 + DX*7 = 74.
		int W = (W1*5)+(DX*7);
		int y3;
		
		y1 += 12;
		
		g.setColor(Color.black);
		g.drawString(lbPort[port], (x + (W-lbPortWidth[port])/2), y1);
			
		y1 += 2;
		// The outputs of the same port are drawn 14 pixels below its inputs.
		y3 = y1 + H1 + DY;
		
		for (i = 0; i < 5; i++) {
			gpio_draw_circuit(g, x, y1, gpio_state[(port*8)+i]);
			gpio_draw_circuit(g, x, y3, gpio_state[((port+8)*8)+i]);
			x = x + W1 + DX;
		}
	}
	
  /** Update - paint image buffer  
	* Update the applet off-screen buffer. The run() method calls this when running:
       	<font color = blue>repaint();</font> 
	Note: This and paint() calls are also called automatically by
	Java.	 
		<br>	See also: paint()
		*/  
  public void update(Graphics g) 
	{
		int				x, port;
	
		// Update is overridden so the screen is not cleared first. All drawing goes to offG and is
		// copied in one step.
		offG.setColor(bgcolor);
		offG.fillRect(arect.x, arect.y, size.width, size.height);
		
		if (lwr_connected) {
			x = X1;
			
			// Draw topic labels
			offG.setColor(Color.black);
			offG.drawString(lbInputs, x, Y1+26);
			offG.drawString(lbOutputs, x, Y1+26+14);
			
			offG.drawString(lbInputs, x, Y2+33);
			offG.drawString(lbOutputs, x, Y2+33+14);
			
			x += lbOutputsWidth + DX;
			
			// Draw GP* circuits
			for (port = 0; port < 8; port++) {
				// Even ports go in the top row at Y1 and odd ports in the row below. x moves on
				// only after an odd port, so Port 1 and Port 2 share a column 76 pixels wide:
				// (12+2)*5 + 3*2.
				if ((port % 2) == 1) {
					// draw 1 row
					gpio_draw_port(offG, x, Y2+DY+5, port);
					x += (W1+DX)*5+(3*DX);
				} else {
					// draw 1 row
					gpio_draw_port(offG, x, Y1, port);
				}
			}
		} else {
			offG.setColor(Color.black);
			offG.drawString("Connecting to: " + address, arect.x + X1, arect.y + Y1);
		}
		
		paint(g);
	}
	
	
	
	
  /** Paint draws the off-screen image buffer prepared by update().
	*  Note: This and update() calls are also called automatically by Java.
	*/
	public void paint(Graphics g) {
		g.drawImage(offImage, 0, 0, this);
	}
	
}// end LvGpio applet class
