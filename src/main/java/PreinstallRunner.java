/*
 * Runs an update from files on the local disk rather than from a ZIP: it uploads the preinstall
 * script, asks the server which files the update needs, checks and uploads each of them, then asks
 * the server to install and shows the results. Every exchange is an HTTP POST to the host the
 * applet came from plus app.strPort. Files go to updater-fup.cgi, and the numbered steps f=1 to
 * f=4 go to XwebUpdateSup.php, in that order. Labels, bars, dialogs and the button all live on the
 * shared Updatercl instance, and each way out of run() re-enables app.button, mostly after
 * callCleanFunction has sent f=5.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

class PreinstallRunner extends Thread {
    /**
     * Shared applet whose fields hold the selection (selFile, fileDir, preinstallName), the port
     * suffix, the texts and every widget this thread updates.
     */
    private final Updatercl app;

    PreinstallRunner(Updatercl app) {
        super();
        this.app = app;
    }

    /**
     * Tells whether file lies strictly below baseDir once both are made canonical, so '..' parts
     * and symbolic links are resolved before comparing. The separator is appended to the base so
     * that a sibling with a shared prefix fails: base /up/a accepts /up/a/x.sh but not
     * /up/ab/x.sh, and the base directory itself is rejected too. An IOException from
     * canonicalisation goes to the caller.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(String.valueOf(baseDir)).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    @Override
    @SuppressWarnings({"UseSpecificCatch", "BroadCatchBlock", "TooBroadCatch"})
    public void run() {
        // Timestamp for the f=1 request; each later step builds a fresh calendar so every request
        // carries its own t value.
        GregorianCalendar cc = new GregorianCalendar();
        // Holds the lines of the f=1 reply, at most 256; strdex counts how many were stored and
        // bounds the check loop below.
        String[] masstring = new String[256];
        int strdex = 0;
        String passDir = "";
        String infoData = "";
        try {
            File myFile;
            // A selected plain file is used as the script itself and its folder becomes the update
            // root. Otherwise fileDir is taken as the folder and preinstallName is appended to it
            // as is.
            if (app.selFile.isFile())
            {
                myFile = new File(app.fileDir);
                passDir = myFile.getParent();
            } else {
                myFile = new File(app.fileDir+app.preinstallName);
                passDir = app.fileDir;
            }
            if (myFile.exists()) {
                app.current_label.setText(app.langStrings[8]);
                app.state_label.setText(app.langStrings[9]);
                try {
                    FileInputStream fis = new FileInputStream(myFile);
                    URL url = new URL("http://"+app.getCodeBase().getHost()+app.strPort+"/cgi-bin/updater-fup.cgi");
                    URLConnection urlCon = url.openConnection();
                    urlCon.setDoOutput(true);
                    OutputStream pr = urlCon.getOutputStream();
                    int bytesRead = 0;
                    byte[] byteBuffer = new byte[8192];
                    // Upload body: the name in the platform default charset, CR LF, then the raw
                    // file bytes. The script is sent under preinstallName whatever the selected
                    // file is called.
                    pr.write(app.preinstallName.getBytes());
                    pr.write(13);
                    pr.write(10);
                    while ((bytesRead = fis.read(byteBuffer)) != -1) {
                        pr.write(byteBuffer, 0, bytesRead);
                    }
                    fis.close();
                    pr.close();
                    // The server answers in lines; a line exactly TOTLEN=-1 marks the upload as
                    // rejected, and any other reply counts as accepted once the stream ends.
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null)	{
                        if(inputLine.equals("TOTLEN=-1")) {
                            app.state_label.setText(app.langStrings[18]);
                            app.current_label.setText("");
                            app.callCleanFunction();
                            JOptionPane.showMessageDialog(app.mySelf,
                                    app.langStrings[19] + "\n" + app.preinstallName + "\n" + app.langStrings[7]);
                            app.button.setEnabled(true);
                            return;
                        }
                    }

                } catch (Exception e) {
                    // Any I/O failure while sending the script ends the run the same way as a
                    // rejection, including the f=5 request.
                    System.err.println("Preinstall: "+e);
                    app.state_label.setText(app.langStrings[18]);
                    app.current_label.setText("");
                    app.callCleanFunction();
                    JOptionPane.showMessageDialog(app.mySelf,
                            app.langStrings[19] + "\n" + app.preinstallName + "\n" + app.langStrings[7]);
                    app.button.setEnabled(true);
                    return;
                }
                // The script was accepted; the server is now asked (f=1) for the list of files the
                // update needs.
                app.current_label.setText(app.langStrings[10]);
                try
                {
                    URL url = new URL("http://"+app.getCodeBase().getHost()+app.strPort+"/Information/XwebUpdateSup.php");
                    URLConnection urlCon = url.openConnection();
                    urlCon.setDoOutput(true);
                    PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
                    // Form-style body: f selects the step, u is the applet's USR parameter and t
                    // the current time in milliseconds; f=2 to f=4 use the same layout.
                    String str = "f=1&u=" + app.getParameter("USR") + "&t=" + cc.getTimeInMillis();
                    pr.println(str);
                    System.err.println(str);
                    pr.close();
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        masstring[strdex++] = inputLine;
                        System.err.println("f1 = "+inputLine);
                    }
                } catch (Exception e)
                {
                    // A failed f=1 keeps whatever lines were read before the failure; the
                    // first-line check below decides what happens next.
                    System.err.println("Preinstall post: "+e);
                }
                // Throws if f=1 failed and left masstring[0] null; the outer catch reports it with
                // langStrings[20].
                if(masstring[0].equals("NOUPDATEREQ"))
                {
                    // A first reply line of NOUPDATEREQ means there is nothing to install, so the
                    // bar is set to its maximum of 400 and the run ends. callCleanFunction runs
                    // again after this branch.
                    app.callCleanFunction();
                    JOptionPane.showMessageDialog(app.mySelf,
                            app.langStrings[11]);
                    app.state_label.setText(app.langStrings[12]);
                    app.current_label.setText("");
                    app.pbar1.setValue(400);
                    app.button.setEnabled(true);
                } else {
                // dirscount counts the D lines, while fileerr and missingNames collect every
                // listed file that is absent or resolves outside passDir, so all problems are
                // shown in a single dialog.
                int dirscount = 0;
                boolean fileerr = false;
                String missingNames = "";
                for(int tcc = 0; tcc < strdex; tcc++) {
                    // A file line starts with D and is longer than 2 characters. Its fields are
                    // split on '|', with field 1 the path below passDir and field 4 the expected
                    // byte count used during upload. For 'D|lib/a.so|x|y|1024', field 1 is
                    // lib/a.so and field 4 is 1024.
                    if(masstring[tcc].length() > 2 && masstring[tcc].charAt(0) == 'D') {
                        String[] zfields = masstring[tcc].split("\\|");
                        dirscount++;
                        // preinstallName is overwritten with each checked path, so after this loop
                        // it no longer names the script.
                        app.preinstallName = passDir+app.dir_separator+zfields[1];

                        myFile = new File(app.preinstallName);
                        if(!myFile.exists() || !isInsideDir(passDir, myFile)) {
                            fileerr = true;
                            missingNames += zfields[1]+"\n";
                        }
                    }
                }
                // A missing or escaping file aborts before any listed file is sent; only the
                // script has been uploaded at this point.
                if(fileerr == true)
                {
                    app.callCleanFunction();
                    app.state_label.setText(app.langStrings[12]);
                    app.current_label.setText("");
                    JOptionPane.showMessageDialog(app.mySelf,
                            app.langStrings[13] + "\n" + missingNames + "\n" + app.langStrings[7]);
                    app.button.setEnabled(true);
                    return;
                }

                try
                {
                    // f=2 returns free text to show before the uploads; its reply lines are joined
                    // with no separator.
                    cc = new GregorianCalendar();
                    URL url = new URL("http://"+app.getCodeBase().getHost()+app.strPort+"/Information/XwebUpdateSup.php");
                    URLConnection urlCon = url.openConnection();
                    urlCon.setDoOutput(true);
                    PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
                    String str = "f=2&u=" + app.getParameter("USR") + "&t=" + cc.getTimeInMillis();
                    pr.println(str);
                    System.err.println(str);
                    pr.close();
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null){
                        infoData+=inputLine;
                        System.err.println("f2 = "+inputLine);
                    }
                } catch (Exception e)
                {
                    System.err.println("Preinstall post: "+e);
                }
                // Replies of 2 characters or fewer are not shown; each literal backslash followed
                // by n in the text becomes a real line break.
                if(infoData.length() > 2)
                {
                    String formatted = infoData.replaceAll("\\\\n","\n");
                    JOptionPane.showMessageDialog(app.mySelf, formatted );
                }
                // pbar1 goes from 0 to 400 over dirscount+2 steps: the script, each listed file
                // and the install. With 3 files the first step sets 400/5 = 80, each upload adds
                // 80 (160, 240, 320), and f=3 sets 400.
                app.pbar1.setValue((int)((1.0f/(dirscount+2))*400.0f));
                // Reads masstring[0] to masstring[dirscount-1], so it relies on the D lines being
                // the first lines of the f=1 reply.
                for(int tcc = 0; tcc < dirscount; tcc++) {
                    String[] zfields = masstring[tcc].split("\\|");
                    app.current_label.setText(app.langStrings[14] + " " + zfields[1]);
                    app.preinstallName = passDir+app.dir_separator+zfields[1];
                    myFile = new File(app.preinstallName);
                    // pbar2 shows only the current file and is reset for each one.
                    app.pbar2.setValue(0);
                    try
                    {
                        // Checked again right before opening, so no file outside passDir is ever
                        // uploaded; the exception stops the run like a failed upload.
                        if (!isInsideDir(passDir, myFile)) {
                            throw new IOException(zfields[1] + " is outside " + passDir);
                        }
                        FileInputStream fis = new FileInputStream(myFile);
                        URL url = new URL("http://"+app.getCodeBase().getHost()+app.strPort+"/cgi-bin/updater-fup.cgi");
                        URLConnection urlCon = url.openConnection();
                        urlCon.setDoOutput(true);
                        OutputStream pr = urlCon.getOutputStream();
                        int bytesRead = 0;
                        int bytesSent = 0;
                        byte[] byteBuffer = new byte[8192];
                        // A non-numeric field 4 throws here and stops the run like a failed upload.
                        int expectedBytes = Integer.parseInt(zfields[4]);
                        pr.write(zfields[1].getBytes());
                        pr.write(13);
                        pr.write(10);
					    while ((bytesRead = fis.read(byteBuffer)) != -1) {
                            pr.write(byteBuffer, 0, bytesRead);
                            bytesSent+= bytesRead;
                            // Per-file progress out of 400 taken from field 4. With 8000 bytes
                            // expected, 4000 sent sets 200. The float cast keeps the ratio from
                            // being truncated to 0 by integer division.
                            app.pbar2.setValue((int)(((float)bytesSent/expectedBytes)*400.0f));
					    }
					    fis.close();
					    pr.close();
					    BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
					    String inputLine;
					    while ((inputLine = in.readLine()) != null){
						// The same rejection marker as for the script; this time the dialog names
						// the failing file.
						if(inputLine.equals("TOTLEN=-1")) {
						    app.callCleanFunction();
						    app.state_label.setText(app.langStrings[18]);
						    app.current_label.setText("");
						    JOptionPane.showMessageDialog(app.mySelf,
						    app.langStrings[19] + "\n" + zfields[1] + "\n" + app.langStrings[7]);
						    app.button.setEnabled(true);
						    return;
						}
					    }
					} catch (Exception e)
					{
					    System.err.println("Preinstall: "+e);
					    app.callCleanFunction();
					    app.state_label.setText(app.langStrings[18]);
					    app.current_label.setText("");
					    JOptionPane.showMessageDialog(app.mySelf,
					    app.langStrings[19] + "\n" + zfields[1] + "\n" + app.langStrings[7]);
					    app.button.setEnabled(true);
					    return;
					}
					// Marks step tcc+2 of dirscount+2 as done, following the pbar1 scheme above.
					app.pbar1.setValue((int)((float)(tcc+1+1)/(dirscount+2)*400.0f));
				    }
				    // f=3 starts the install. Only a joined reply of exactly OK counts as success.
				    // Anything else, including the empty string left by a failed request, shows
				    // the error text.
				    String installResult = "";
				    try
				    {
						cc = new GregorianCalendar();
						app.current_label.setText(app.langStrings[15]);
						URL url = new URL("http://"+app.getCodeBase().getHost()+app.strPort+"/Information/XwebUpdateSup.php");
						URLConnection urlCon = url.openConnection();
						urlCon.setDoOutput(true);
						PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
						String str = "f=3&u=" + app.getParameter("USR") + "&t=" + cc.getTimeInMillis();
						pr.println(str);
						System.err.println(str);
						pr.close();
						BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
						String inputLine;
						while ((inputLine = in.readLine()) != null){
						    installResult+=inputLine;
						    System.err.println("f3 = "+inputLine);
						}
				    } catch (Exception e)
				    {
					System.err.println("f3 post: "+e);
				    }
				    app.pbar1.setValue(400);
				    if(installResult.equals("OK")) {
					app.current_label.setText(app.langStrings[16]);
				    } else {
					app.current_label.setText(app.langStrings[17]);
				    }
				    app.state_label.setText(app.langStrings[12]);
				    // f=4 fetches a closing message, shown under the same length rule as the f=2
				    // text.
				    String f4Res = "";
				    try
				    {
					cc = new GregorianCalendar();
					URL url = new URL("http://"+app.getCodeBase().getHost()+app.strPort+"/Information/XwebUpdateSup.php");
					URLConnection urlCon = url.openConnection();
					urlCon.setDoOutput(true);
					PrintWriter pr = new PrintWriter(urlCon.getOutputStream());
					String str = "f=4&u=" + app.getParameter("USR") + "&t=" + cc.getTimeInMillis();
					pr.println(str);
					System.err.println(str);
					pr.close();
					BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null){
					    f4Res+=inputLine;
					    System.err.println("f4 = "+inputLine);
					}
				    } catch (Exception e)
				    {
					System.err.println("f4: "+e);
				    }
				    if(f4Res.length() > 2)
				    {
					String formatted = f4Res.replaceAll("\\\\n","\n");
					JOptionPane.showMessageDialog(app.mySelf, formatted );
				    }
				    app.button.setEnabled(true);
				}
				// Reached after both the no-update branch and the install branch, so f=5 is sent
				// at the end of each; in the no-update case it is sent twice.
				app.callCleanFunction();
			    } else { // not file
					// Neither the selected file nor fileDir plus preinstallName exists. The log
					// line appends preinstallName, while the dialog shows fileDir alone.
					System.err.println(app.fileDir+app.preinstallName +" does not exist!");
					JOptionPane.showMessageDialog(app.mySelf,
					app.langStrings[13] + "\n" + app.fileDir + "\n" + app.langStrings[7]);
					app.button.setEnabled(true);
				    }
		    } catch (Exception e)
		    {
			// Catches what the inner handlers do not, such as the null first line left by a failed
			// f=1 or an isInsideDir failure during the check pass.
			System.err.println(e);
			app.callCleanFunction();
			JOptionPane.showMessageDialog(app.mySelf, app.langStrings[20]);
			app.button.setEnabled(true);
		    }
		}
	    }
