/*
 * Applet that lets the user pick an update, either a ZIP archive or a preinstall script, and
 * pushes it to the server it was loaded from. start() resolves the port and path separator, loads
 * the UI texts from getlang.cgi into langStrings, reads the colour parameters, sends the f=5 clean
 * request and builds a one-column layout. It then starts two threads: one blinks current_label
 * while doblink is set, and the other shows the file chooser and runs the update. A ZIP is handled
 * here by reading each needed entry straight from the archive; any other file goes to
 * PreinstallRunner. Both paths run script upload, f=1 file list, f=2 text, file uploads, f=3
 * install and f=4 text.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class Updatercl extends Applet implements ActionListener {
public JLabel total_label = new JLabel(" ", JLabel.CENTER);
/**
 * Shows the current step or file name. The blink thread toggles its foreground, and the ZIP path
 * ends by colouring it with okColor or errColor.
 */
public JLabel current_label = new JLabel(" ", JLabel.CENTER);
public JLabel spacer_label_1 = new JLabel(" ", JLabel.CENTER);
public JLabel spacer_label_2 = new JLabel(" ", JLabel.CENTER);
/**
 * Overall status line, set to the abort or finished text when a run ends.
 */
public JLabel state_label = new JLabel(" ", JLabel.CENTER);
public JLabel progress_label = new JLabel(" ", JLabel.CENTER);
public JButton button;
public JPanel pan;
public Color myBgColor = Color.white;
public Color myFgColor = Color.black;

/**
 * Cleared by stop(), by cancelling the chooser or by the close button. This ends the blink
 * thread's loop, and if it is already cleared once the chooser closes, the chooser thread returns
 * before uploading.
 */
boolean running = true;
private JFileChooser chooser;

private String fileName = null;
/**
 * Path of the selected file, set by the chooser thread; the ZIP path opens it as the archive and
 * PreinstallRunner reads it as the script or folder path.
 */
String fileDir = null;

public Thread serverThread = null;
public Color pbBgColor = Color.lightGray;
public Color pbFgColor = Color.blue;
public Color pbStColor = Color.black;
public Color okColor = Color.green;
public Color errColor = Color.red;
public final int pieceSize = 96256;
/**
 * Set in start() from os.name: a backslash when the name contains Windows, otherwise a slash.
 */
public String dir_separator = "";

/**
 * Parent for dialogs and target of cursor changes, reachable from the anonymous threads, where
 * this would refer to the thread.
 */
public Applet mySelf = this;

public void stop() {
  running = false;
}

public void destroy() {
  stop();
}

/**
 * pbar1 tracks the whole run and pbar2 the current file. start() creates both with the range 0 to
 * 400, so every progress value in both upload paths is scaled to 400.
 */
public JProgressBar pbar1, pbar2;

public String myLang = "";

public static final int MAX_LANG_STRINGS = 40;
/**
 * UI texts stored in the order the getlang.cgi reply lists them, one line per slot; slots the
 * reply does not reach stay null.
 */
public String[] langStrings = new String[MAX_LANG_STRINGS];

public File selFile;
/**
 * Empty when the code base has no explicit port, otherwise ':' plus the port, ready to append to
 * the host in every URL built here.
 */
public String strPort = "";
public int fromPort = 0;

/**
 * Name of the script looked for first. The chooser thread switches it when XWEB is f9, and
 * PreinstallRunner and the ZIP upload loop overwrite it with file paths during a run.
 */
public String preinstallName = "preinstall.sh";

/**
 * While true, the blink thread flashes current_label; only the ZIP path sets it.
 */
public boolean doblink = false;

/**
 * Sends step f=5 with the USR parameter and a fresh timestamp to XwebUpdateSup.php, then reads the
 * reply to its end and ignores it. Any failure is only logged, so callers carry on either way. It
 * is called once from start() before the UI exists and from abort and finish paths in both upload
 * flows.
 */
void callCleanFunction() {

    try {
    GregorianCalendar cc = new GregorianCalendar();
        URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/Information/XwebUpdateSup.php");
        URLConnection urlCon = url.openConnection();
        urlCon.setDoOutput(true);
        PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
            pr.println("f=5&u=" + getParameter("USR") + "&t=" + cc.getTimeInMillis());
            pr.close();
    BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));    
        String inputLine;
                // drain the response
                while ((inputLine = in.readLine()) != null){
                }

    }
    catch (Exception e) 
    {
    		System.err.println("Preinstall post: "+e);
    }


};

public void start() {
    
    // getPort() is -1 when the code base URL names no port. In that case strPort stays empty and
    // fromPort just records 80.
    fromPort = this.getCodeBase().getPort();
    if(fromPort > 0) {
	strPort = ":"+fromPort;
    } else {
	fromPort = 80;
    }
    
  try {
	// A missing os.name property makes indexOf throw, which the catch logs, leaving dir_separator
	// empty.
	String osName = System.getProperty("os.name");
	if(osName.indexOf("Windows") != -1)
	{
	    dir_separator = "\\";
	} else {
	    dir_separator = "/";
	}
  } 
  catch (Exception e) 
  {
		System.err.println("LSEP: "+e);
  }
 
    // LANGSTR picks the language of the texts; without it English ("en") is requested.
    if(getParameter("LANGSTR") != null) {
	    myLang = getParameter("LANGSTR");
    } else {
        myLang = "en";
    }
    try 
    {
	    URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/getlang.cgi");
        URLConnection urlCon = url.openConnection();
	    urlCon.setDoOutput(true);
        PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
    	// Asks getlang.cgi for the applet-updater texts in myLang, with the keys listed after it
    	// and separated by '|'. Each reply line is stored in langStrings from index 0 in arrival
    	// order, and the code below reads fixed indices from 1 to 22.
    	pr.println("LANGTEXT="+myLang+
     "|applet-updater|"+
     "CONN_ERR|"+
     "CONN_WAIT|"+
     "TOTAL_PRG|"+
     "CURR_PRG|"+
     "CLOSE_BUT|"+
     "CHOOSE_FILE|"+
     "INVALID_FILE|"+
     "UPGRADE_ABORT|"+
     "SENDSCRIPT|"+
     "PLEASEWAIT|"+
     "WAITLIST|"+
     "NOUPDATE|"+
     "OPERFINISH|"+
     "FILESMISSING|"+
     "UPLOADING|"+
     "INSTALLING|"+
     "INSTALLOK|"+
     "INSTALLERR|"+
     "ERRORUPLOAD|"+
     "ERRORFILE|"+
     "ERRORZIPFILE|"+
     "CONFIRMINSTALL|"+
     "CONFIRMTITLE|");

    
	    pr.close();
	
    	// Texts are decoded as UTF-8 rather than in the platform charset.
    	Charset inpCharset = Charset.forName("UTF-8");
    	InputStreamReader isReader = new InputStreamReader(urlCon.getInputStream(), inpCharset);
      int strdex = 0;
      BufferedReader bReader = new BufferedReader(isReader);    
	    String inputLine;
            while ((inputLine = bReader.readLine()) != null){
		langStrings[strdex++] = inputLine;
            }
	    bReader.close();
    } 
    catch (Exception e) 
    {
		// On failure the texts stay null, and the labels and button built below show no text.
		System.err.println(e);
    }

    if(getParameter("BGCOLOR")!=null) {
	// Colour parameters are '#' plus hex RGB: the first character is dropped and the rest parsed
	// in base 16, so '#FF8000' gives 0xFF8000. A value that does not parse throws out of start().
	myBgColor = new Color(Integer.valueOf(getParameter("BGCOLOR").substring(1), 16).intValue());
    }
    if(getParameter("FGCOLOR")!=null) {
	myFgColor = new Color(Integer.valueOf(getParameter("FGCOLOR").substring(1), 16).intValue());
    }
    if (getParameter("PBFGCOLOR") != null)
	pbFgColor = new Color(Integer.valueOf(getParameter("PBFGCOLOR").substring(1), 16).intValue());
    if (getParameter("PBBGCOLOR") != null)
	pbBgColor = new Color(Integer.valueOf(getParameter("PBBGCOLOR").substring(1), 16).intValue());
    if (getParameter("PBSTCOLOR") != null)
	pbStColor = new Color(Integer.valueOf(getParameter("PBSTCOLOR").substring(1), 16).intValue());
    if (getParameter("COLOR-OK") != null)
	okColor = new Color(Integer.valueOf(getParameter("COLOR-OK").substring(1), 16).intValue());
    if (getParameter("COLOR-ERR") != null)
	    errColor = new Color(Integer.valueOf(getParameter("COLOR-ERR").substring(1), 16).intValue());

    total_label.setText(langStrings[2]);
	current_label.setText(langStrings[3]);

	total_label.setForeground(myFgColor);
	current_label.setForeground(myFgColor);
	total_label.setBackground(myBgColor);
	current_label.setBackground(myBgColor);

    // Tells the server to clean up before any run starts; a failure is only logged.
    callCleanFunction();

    // 400 is the common scale for both bars; every progress value in both upload paths is written
    // in that range.
    pbar1 = new JProgressBar(0,400);
    pbar1.setStringPainted(true);
    pbar2 = new JProgressBar(0,400);
    pbar2.setStringPainted(true);

    button = new JButton(langStrings[4]);
    // Stays disabled until the chooser is cancelled or a run ends; pressing it leaves the page
    // through actionPerformed.
    button.setEnabled(false);

    setBackground( myBgColor );
    setForeground( myFgColor );

    setFont( new Font("arial", Font.BOLD, 12));
    
    state_label.setBackground(myBgColor);
    state_label.setForeground(myFgColor);
    state_label.setText(langStrings[1]);
    progress_label.setBackground(myBgColor);
    progress_label.setForeground(myFgColor);
    progress_label.setFont(new Font("arial", Font.BOLD, 10));

    // One column of rows: total_label, the pbar1 row, a spacer, current_label, the pbar2 row, a
    // spacer, state_label, progress_label and the button row. c0.gridy moves down one row after
    // each add.
    setLayout(new GridBagLayout());

    GridBagConstraints c0 = new GridBagConstraints();
    c0.gridx = 0; 
    c0.gridy = 0; 
    c0.gridwidth = 1; 
    c0.gridheight = 1; 
    c0.fill = GridBagConstraints.BOTH;
    c0.anchor = GridBagConstraints.CENTER;
    c0.weightx = 1.0; 
    c0.weighty =  0.0; 

    add(total_label, c0);
    c0.gridy++;

    pan = new JPanel();
    pan.setLayout(new GridBagLayout());
    pan.setBackground(myBgColor);
    pan.setForeground(myFgColor);

    GridBagConstraints p0 = new GridBagConstraints();
    p0.gridx = 0; 
    p0.gridy = 0; 
    p0.gridwidth = 1; 
    p0.gridheight = 1; 
    p0.fill = GridBagConstraints.BOTH;
    p0.anchor = GridBagConstraints.CENTER;
    p0.weightx = 0.0; 
    p0.weighty =  0.0; 
    // Three cells: fixed padding labels on either side of the bar, whose weightx of 1 gives it all
    // the extra width.
    pan.add(new JLabel("   "), p0);
	p0.gridx++;
	p0.weightx = 1.0;
    pan.add(pbar1, p0);
	p0.gridx++;
	p0.weightx = 0.0;
    pan.add(new JLabel("   "), p0);
    add(pan, c0);

    c0.gridy++;
    add(spacer_label_1, c0);
    c0.gridy++;

    add(current_label, c0);
    c0.anchor = GridBagConstraints.CENTER;
    c0.gridy++;

    pan = new JPanel();
    pan.setLayout(new GridBagLayout());
    pan.setBackground(myBgColor);
    pan.setForeground(myFgColor);

    GridBagConstraints q0 = new GridBagConstraints();
    q0.gridx = 0; 
    q0.gridy = 0; 
    q0.gridwidth = 1; 
    q0.gridheight = 1; 
    q0.fill = GridBagConstraints.BOTH;
    q0.anchor = GridBagConstraints.CENTER;
    q0.weightx = 0.0; 
    q0.weighty =  0.0; 
    pan.add(new JLabel("   "), q0);
	q0.gridx++;
	q0.weightx = 1.0;
    pan.add(pbar2, q0);
	q0.gridx++;
	q0.weightx = 0.0;
    pan.add(new JLabel("   "), q0);
    add(pan, c0);

    c0.gridy++;
    add(spacer_label_2, c0);
    c0.gridy++;
    c0.fill = GridBagConstraints.BOTH;

	add(state_label, c0);
    c0.gridy++;
	
	add(progress_label, c0);
	c0.gridy++;

    pan = new JPanel();
	pan.setBackground(myBgColor);
	pan.setForeground(myFgColor);

    button.setActionCommand("butpres");
    button.addActionListener(this);
	pan.add(button);

    add(pan, c0);

    repaint();

// thread for field blinking
    new Thread() {
            // Wakes once a second while running. With doblink set, current_label alternates
            // between the foreground and background colours, so it seems to vanish and return.
            // Otherwise it is held at myFgColor, which the ZIP path later sets to okColor or
            // errColor, so the result colour stays once blinking stops.
            public void run() {
                int blinkcc = 0;
                while(running)
                {
                    try {
                        sleep(1000);
                        if(doblink)
                        {
                            if(blinkcc != 0)
                            {
                                current_label.setForeground(myFgColor);
                            } else {
                                current_label.setForeground(myBgColor);
                            }
                            blinkcc = (blinkcc == 0) ? 1 : 0;
                        } else {
                            current_label.setForeground(myFgColor);
                        }
                    } 
                    catch (Exception exp) {}
                }
            }
        }.start();

// main thread
        new Thread() {
            public void run() {
		int retry = 1;
                // Built on this thread, so the chooser exists before the dialog below is shown.
                chooser = new JFileChooser();
                chooser.setDialogTitle(langStrings[5]);
                ExampleFileFilter filter = new ExampleFileFilter();
                // zip and ZIP are added as the filter's extensions. The chooser's accept-all
                // option can still pick other files, and those lead to PreinstallRunner.
                filter.addExtension("zip");
                filter.addExtension("ZIP");
                filter.setDescription("XWEB Update ZIP archive");

                chooser.setFileFilter(filter);
		// XWEB=f9 switches the script name looked for; equals is called on the parameter, so it
		// has to be present.
		if(getParameter("XWEB").equals("f9")) preinstallName = "preinstallf9.sh";
		while(retry != 0) {
		    retry = 0;
			// Cancel or a null name clears running, re-enables the button and shows
			// langStrings[7]; the running check below then ends this thread.
			if (chooser.showOpenDialog(mySelf) == JFileChooser.APPROVE_OPTION ) {
                        selFile = chooser.getSelectedFile();
                        fileName = selFile.getName();
                        if(fileName == null) { 
				running = false;
				button.setEnabled(true);
                		state_label.setText(langStrings[7]);
			}
            		} else {
				running = false;
				button.setEnabled(true);
                		state_label.setText(langStrings[7]);
			}
		}
		if(!running) return;

		// From here on, fileDir is what both upload paths read.
		fileDir = selFile.getPath();
		// Anything but a ZIP is taken as the preinstall script of an unpacked update folder.
		if(!fileName.endsWith(".zip") && !fileName.endsWith(".ZIP")) {
		    // PreinstallRunner does its own uploads and dialogs; this thread ends at once.
		    new PreinstallRunner(Updatercl.this).start();
		    return;
		}
		    new Thread() 
            		{
            		public void run() 
                	{

        				// Timestamp for the f=1 request; later steps make fresh calendars.
        				GregorianCalendar cc = new GregorianCalendar();
	        			String[] masstring = new String[256];
    	    			String inputLine;
		        		int strdex = 0;
		        		// Stays empty on the ZIP path and is used only when preinstallName is
		        		// rebuilt in the upload loop.
		        		String passDir = "";
				        String infoData = "";

		        		try 
		        		{
				        	File myFile = new File(fileDir);
					        if (myFile.exists())
                    {

						// Scans forward to the first entry whose name ends with preinstallName, so
						// the script may sit in any folder of the archive. A ZipInputStream only
						// moves forward, which is why each later lookup reopens the file.
						ZipInputStream zis = new ZipInputStream(new FileInputStream(myFile));
						ZipEntry zZipEntry = zis.getNextEntry();
						while (zZipEntry != null && !zZipEntry.getName().endsWith(preinstallName))
						{
							zZipEntry = zis.getNextEntry();
						}
						// Blinking and the wait cursor stay on until an ending below resets them;
						// PreinstallRunner uses neither.
						doblink = true;
						mySelf.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						if (zZipEntry != null && zZipEntry.getName().endsWith(preinstallName))
						{
							current_label.setText(langStrings[8]);
							state_label.setText(langStrings[9]);
							try {
							URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/updater-fup.cgi");
							URLConnection urlCon = url.openConnection();
							urlCon.setDoOutput(true);
							OutputStream pr = urlCon.getOutputStream();
							int bytesRead = 0;
							byte[] byteBuffer = new byte[8192];
							// Upload body format shared by every upload: the file name, CR LF,
							// then the raw bytes of the current ZIP entry.
							pr.write(preinstallName.getBytes());
							pr.write(13);
							pr.write(10);
							// zis.read returns only the current entry's data and -1 at its end, so
							// only the script is sent.
							while ((bytesRead = zis.read(byteBuffer)) != -1) {
								pr.write(byteBuffer, 0, bytesRead);
								}
							pr.close();
									BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
											while ((inputLine = in.readLine()) != null)
											{
												// A reply line exactly "TOTLEN=-1" means the server
												// rejected the upload.
												if(inputLine.equals("TOTLEN=-1"))
												{
													state_label.setText(langStrings[18]);
													current_label.setText("");
													callCleanFunction();
													doblink = false;
													mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
													JOptionPane.showMessageDialog(mySelf, 
														langStrings[19] + "\n" + preinstallName + "\n" + langStrings[7]);
														button.setEnabled(true);	
														zis.close();
														return;
												}
											}

								} catch (Exception e) {
									System.err.println("Preinstall: "+e);
													state_label.setText(langStrings[18]);
													current_label.setText("");
													callCleanFunction();
													doblink = false;
													mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
													JOptionPane.showMessageDialog(mySelf, 
														langStrings[19] + "\n" + preinstallName + "\n" + langStrings[7]);
														button.setEnabled(true);	
														zis.close();
														return;
								}
						}
						else
						{
							// No entry ends with the script name: abort with the missing-file text
							// and close the archive.
							callCleanFunction();
							state_label.setText(langStrings[12]);
							current_label.setText("");
							doblink = false;
							mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							JOptionPane.showMessageDialog(mySelf, 
								langStrings[13] + "\n" + preinstallName + "\n" + langStrings[7]);
							button.setEnabled(true);
							zis.close();		
							return;
						}
						// The script upload is done, so its stream is closed before the f=1 list
						// is requested, as in PreinstallRunner.
						current_label.setText(langStrings[10]);
						zis.close();
						    	try {
							URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/Information/XwebUpdateSup.php");
		        		        URLConnection urlCon = url.openConnection();
		        			urlCon.setDoOutput(true);
							    PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
						        pr.println("f=1&u=" + getParameter("USR") + "&t=" + cc.getTimeInMillis());
    		    					pr.close();
    							BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));    
			    	        			while ((inputLine = in.readLine()) != null){
			    	            			masstring[strdex++] = inputLine;
	        					}
	    					} catch (Exception e) 
	    					{
					    		System.err.println("Preinstall post: "+e);
                        				}
		        			// A failed f=1 leaves masstring[0] null, which throws here and is
		        			// reported by the outer catch with langStrings[20].
		        			if(masstring[0].equals("NOUPDATEREQ"))
		        			{
			    				callCleanFunction();
			    				JOptionPane.showMessageDialog(mySelf, 
				    				langStrings[11]);
					    		state_label.setText(langStrings[12]);
							    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							    doblink = false;
							    current_label.setText("");
							    pbar1.setValue(400);
							    button.setEnabled(true);
						    } else {
						    int dirscount = 0;
						    boolean fileerr = false;
						    String missingNames = "";
						    for(int tcc = 0; tcc < strdex; tcc++) {	
							// Each D line is looked up by reopening the archive and scanning to an
							// entry ending with field 1. Names not found are collected so that one
							// dialog lists all of them.
							if(masstring[tcc].length() > 2 && masstring[tcc].charAt(0) == 'D') {
							    String[] zfields = masstring[tcc].split("\\|");
							    dirscount++;
							    zis = new ZipInputStream(new FileInputStream(myFile));
		        				            zZipEntry = zis.getNextEntry();
							    while (zZipEntry != null && !zZipEntry.getName().endsWith(zfields[1])) {
				    	    			        zZipEntry = zis.getNextEntry();
						            	    	    }
							    if(zZipEntry==null || !zZipEntry.getName().endsWith(zfields[1])) {
								fileerr = true;
								missingNames += zfields[1]+"\n";
							    }
							    zis.close();
							}
						    }
						    if(fileerr == true)
						    {
					    		callCleanFunction();
		        				state_label.setText(langStrings[7]);
							    current_label.setText("");
							    doblink = false;
							    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			    				JOptionPane.showMessageDialog(mySelf, 
				    				langStrings[13] + "\n" + missingNames + "\n" + langStrings[7]);
					    		button.setEnabled(true);
							    return;
						    }
						    try 
						    {
							cc = new GregorianCalendar();
							URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/Information/XwebUpdateSup.php");
                            URLConnection urlCon = url.openConnection();
                            urlCon.setDoOutput(true);
						    PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
                            pr.println("f=2&u=" + getParameter("USR") + "&t=" + cc.getTimeInMillis());
                            pr.close();
                            		// Unlike PreinstallRunner, the f=2 to f=4 replies here are
                            		// decoded as UTF-8.
                            		Charset inpCharset = Charset.forName("UTF-8");
    						InputStreamReader isReader = new InputStreamReader(urlCon.getInputStream(), inpCharset);
    						BufferedReader bReader = new BufferedReader(isReader);
	                            while ((inputLine = bReader.readLine()) != null){
                            	        infoData+=inputLine;
	                        }
                        } catch (Exception e) 
                        {
						    System.err.println("Preinstall post: "+e);
                        }
						    if(infoData.length() > 2)
						    {
						    	String formatted = infoData.replaceAll("\\\\n","\n");
		        					JOptionPane.showMessageDialog(mySelf, formatted );
						    }
                            // Only Yes (0) continues; No (1) or closing the dialog (-1) aborts.
                            int answer = JOptionPane.showConfirmDialog(mySelf,langStrings[21],langStrings[22], JOptionPane.YES_NO_OPTION);
                            
						    // Declining ends the run after the file list and text but before any
						    // listed file is sent.
						    if(answer!=JOptionPane.YES_OPTION) 
						    {
                            	callCleanFunction();
						    	state_label.setText(langStrings[7]);
							    current_label.setText("");
							    doblink = false;
							    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							    button.setEnabled(true);
							    return;
                           
						    }
						    // Uses the same dirscount+2 step scheme over 400 as PreinstallRunner:
						    // with 2 files the steps set 100, then 200 and 300 after each upload,
						    // and 400 after f=3.
						    pbar1.setValue((int)((1.0f/(dirscount+2))*400.0f));
						    for(int tcc = 0; tcc < dirscount; tcc++) {
							String[] zfields = masstring[tcc].split("\\|");
							current_label.setText(langStrings[14] + " " + zfields[1]);
                            // passDir is empty here, so preinstallName becomes the separator
                            // followed by field 1; the dialogs in this loop show zfields[1]
                            // instead.
                            preinstallName = passDir + dir_separator + zfields[1];
							zis = new ZipInputStream(new FileInputStream(myFile));
							zZipEntry = zis.getNextEntry();
			    				// No null check: the pass above scanned this same archive and
			    				// found every listed name.
			    				while (!zZipEntry.getName().endsWith(zfields[1])) {
				    	  	          		zZipEntry = zis.getNextEntry();
					            	    	}
							    pbar2.setValue(0);
							    try 
							    {
		        				        URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/updater-fup.cgi");
        					            URLConnection urlCon = url.openConnection();
			        		            urlCon.setDoOutput(true);
				        		        OutputStream pr = urlCon.getOutputStream();
		        				        int bytesRead = 0;
                						int bytesSent = 0;
	                					byte[] byteBuffer = new byte[8192];
                    					// Field 4 is the expected size used for pbar2: for 96000
                    					// bytes, 48000 sent sets 200. A non-numeric field throws
                    					// and is handled below like a failed upload.
                    					int expectedBytes = Integer.parseInt(zfields[4]);
							    	pr.write(zfields[1].getBytes());
	                						pr.write(13);
		            	    	                	pr.write(10);
			                	    			while ((bytesRead = zis.read(byteBuffer)) != -1) {
				                    				pr.write(byteBuffer, 0, bytesRead);
                        						bytesSent+= bytesRead;
                            						pbar2.setValue((int)(((float)bytesSent/expectedBytes)*400.0f));
					                    	 		pr.flush();
        				            	    		}
                            		    			pr.close();
	                        	    				BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            	                            while ((inputLine = in.readLine()) != null){
                                                // A line exactly TOTLEN=-1 rejects this file, and
                                                // the run stops before the remaining files are sent.
                                                if(inputLine.equals("TOTLEN=-1")) 
                                                {
            			        					callCleanFunction();
    				            		    		state_label.setText(langStrings[18]);
							                        current_label.setText("");
							                        doblink = false;
												    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								    				JOptionPane.showMessageDialog(mySelf, 
					        							langStrings[19] + "\n" + zfields[1] + "\n" + langStrings[7]);
						    					    button.setEnabled(true);	
							    					zis.close();
							    					return;
                    				    	        }
                        			        }
	        						} catch (Exception e) 
	        						{
						    			    System.err.println("Preinstall: "+e);
								    	    callCleanFunction();
    							            state_label.setText(langStrings[18]);
					        		        current_label.setText("");
			    						    doblink = false;
							        	    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								    	    JOptionPane.showMessageDialog(mySelf, 
					        				    langStrings[19] + "\n" + zfields[1] + "\n" + langStrings[7]);
										    button.setEnabled(true);	
											zis.close();
											return;
							    		}
						    		// Each file's stream is closed before the next iteration
						    		// reopens the archive.
						    		zis.close();
						    		pbar1.setValue((int)((float)(tcc+1+1)/(dirscount+2)*400.0f));
						    	}
							    String installResult = "";
							    try 
							    {
								    cc = new GregorianCalendar();
								    current_label.setText(langStrings[15]);
								    URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/Information/XwebUpdateSup.php");
				                    URLConnection urlCon = url.openConnection();
        					        urlCon.setDoOutput(true);
						        	PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
            				        pr.println("f=3&u=" + getParameter("USR") + "&t=" + cc.getTimeInMillis());
            		        		pr.close();
                    			    Charset inpCharset = Charset.forName("UTF-8");
    								InputStreamReader isReader = new InputStreamReader(urlCon.getInputStream(), inpCharset);
			    					BufferedReader bReader = new BufferedReader(isReader);    
	        					while ((inputLine = bReader.readLine()) != null){
        	                	    		installResult+=inputLine;
                            	    		}
                        		} catch (Exception e) 
								{
    						    	System.err.println("f3 post: "+e);
                        		}
						    	pbar1.setValue(400);
						    	// The result colour is also stored in myFgColor, so the blink
						    	// thread keeps it once doblink is cleared. A failed install also
						    	// sends f=5 here.
						    	if(installResult.equals("OK")) {
								current_label.setText(langStrings[16]);
								myFgColor = okColor;
							    	current_label.setForeground(okColor);
                            			} else {
							    	current_label.setText(langStrings[17]);
								myFgColor = errColor;
							    	current_label.setForeground(errColor);
								callCleanFunction();
                            			}
			    					state_label.setText(langStrings[12]);
				    				String f4Res = "";
				    	    			try 
				    	    			{
			    						cc = new GregorianCalendar();
				    					URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/Information/XwebUpdateSup.php");
		        		        		URLConnection urlCon = url.openConnection();
		        			        	urlCon.setDoOutput(true);
			    				        PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
				        		        pr.println("f=4&u=" + getParameter("USR") + "&t=" + cc.getTimeInMillis());
				            			pr.close();
	                        	 		Charset inpCharset = Charset.forName("UTF-8");
										InputStreamReader isReader = new InputStreamReader(urlCon.getInputStream(), inpCharset);
    									BufferedReader bReader = new BufferedReader(isReader);    
            			    			while ((inputLine = bReader.readLine()) != null){
	                	                		f4Res+=inputLine;
    	                	        		}
                        			} catch (Exception e) 
                        			{
									    System.err.println("f4: "+e);
                        			}

    								// The cursor and blinking are reset before the closing
    								// message, so the dialog appears over a settled display.
    								mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							    	doblink = false;
								if(f4Res.length() > 2)
						    		{
							    	String formatted = f4Res.replaceAll("\\\\n","\n");
	        							JOptionPane.showMessageDialog(mySelf, formatted );
						    		}							
								button.setEnabled(true);
                        	}
						    // Reached after both the no-update branch and the install branch.
						    doblink = false;
                  				} else { // not file
			            			// The selected path no longer exists when this thread starts.
			            			System.err.println("zip file does not exist!");
			    					mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        				        JOptionPane.showMessageDialog(mySelf, 
	        	    				langStrings[13] + "\n" + fileDir + "\n" + langStrings[7]);
	                    			button.setEnabled(true);
                  				}
	        		} 
				catch (Exception e) 
                {
				    // Catches what the inner handlers do not, such as the null first line of a
				    // failed f=1 or an error while reopening the archive. Blinking and the cursor
				    // are reset here too.
				    System.err.println(e);
				    callCleanFunction();
				    doblink = false;
				    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			    	JOptionPane.showMessageDialog(mySelf, 
	    				langStrings[20]);
	                button.setEnabled(true);
                }
                    } 
                }.start();

            } 
        }.start();
}

/**
 * The close button clears running and asks the browser to open closew.html on the same host and
 * port; a failure there is ignored. The == test compares references, and it matches because the
 * command string given to setActionCommand is handed back unchanged.
 */
public void actionPerformed(ActionEvent e){
if (e.getActionCommand() == "butpres") {
    running = false;
    try {
		getAppletContext().showDocument(new URL("http://"+getCodeBase().getHost()+strPort+"/closew.html"));
    } catch (Exception exa) {
    }
    }
};

}
