/*
 * Starts a DeviceServer on a free port in a temporary folder and opens Updatercl through
 * AppletHost with default page parameters. It then drives the applet's Swing dialogs by polling
 * the showing dialogs for a JFileChooser or JOptionPane and answering them on the event thread.
 * Each test builds a ZIP or a folder whose preinstall script echoes "D|name|0|0|size" lines. It
 * then compares the dialog messages, labels and progress bars with texts loaded from the English
 * properties file, and the device's install folder with the expected files. Dialogs must be
 * answered in the order the applet shows them, or await finds the wrong pane or times out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the applet as the applet host stand-in does, against the device stand-in on a free port,
 * and answers its file chooser and dialogs through Swing's window list.
 */
class UpdaterclTest {
    /**
     * JUnit gives each test a fresh folder; the device folders, update.zip and the update folder
     * all live in it.
     */
    @TempDir
    Path temp;
    DeviceServer device;
    AppletHost host;
    final Properties texts = new Properties();

    @BeforeEach
    void startDevice() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back for the page URL; the
        // properties path is relative, so the tests must run from the folder that holds stubs.
        device = new DeviceServer(0, temp.resolve("device").toFile());
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/lang/en.properties"), StandardCharsets.UTF_8)) {
            texts.load(in);
        }
    }

    @AfterEach
    void closeAll() throws Exception {
        // Only set once open() has run, so a test that failed before opening skips the stop.
        if (host != null) {
            host.applet.stop();
        }
        // Disposed windows stop showing, so await in the next test cannot pick up a dialog this
        // test left open.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        device.stop();
    }

    // The page's parameters, then NAME, VALUE pairs that change or add to them.
    Updatercl open(String... nameValues) throws Exception {
        // The defaults are USR admin, XWEB f8 and LANGSTR en; a later pair with the same name
        // replaces one, as open("XWEB", "f9") does, and an odd count of arguments throws at
        // nameValues[i + 1].
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("USR", "admin");
        parameters.put("XWEB", "f8");
        parameters.put("LANGSTR", "en");
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put(nameValues[i], nameValues[i + 1]);
        }
        // The device root is both document and code base, so every request of the applet goes to
        // this test's DeviceServer.
        host = new AppletHost(new URL("http://localhost:" + device.port() + "/"), parameters);
        host.open();
        return host.applet;
    }

    String text(String key) {
        return texts.getProperty(key);
    }

    /**
     * For example "a.txt" gives "bytes of a.txt\n", 15 characters, which is also its byte count in
     * UTF-8 for ASCII names.
     */
    static String content(String name) {
        return "bytes of " + name + "\n";
    }

    // A preinstall script whose output lists the names with the sizes of their content().
    static String script(String... listed) {
        // For "a.txt" this appends echo 'D|a.txt|0|0|15'; DeviceServer keeps lines that start with
        // D and have at least five fields, and reads field 4 as the size.
        StringBuilder script = new StringBuilder();
        for (String name : listed) {
            script.append("echo 'D|").append(name).append("|0|0|").append(content(name).length()).append("'\n");
        }
        return script.toString();
    }

    File zip(String scriptName, String script, String... files) throws IOException {
        // Always the same path, so a second call in one test overwrites the first ZIP.
        File zip = temp.resolve("update.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A null name leaves the script out of the ZIP, and script is then not read.
            if (scriptName != null) {
                out.putNextEntry(new ZipEntry(scriptName));
                out.write(script.getBytes(StandardCharsets.UTF_8));
            }
            for (String name : files) {
                out.putNextEntry(new ZipEntry(name));
                out.write(content(name).getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    <T extends Component> T await(Class<T> type) throws InterruptedException {
        // Polls every 50 ms for up to 30 seconds and searches only dialogs that are showing; fail
        // throws, so the return gives no value.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                T found = window instanceof JDialog && window.isShowing() ? find(window, type) : null;
                if (found != null) {
                    // A modal dialog that closes before its wait loop has started leaves its caller waiting.
                    Thread.sleep(200);
                    return found;
                }
            }
        }
        return fail("no dialog shows a " + type.getSimpleName());
    }

    /**
     * Depth first: the component itself if it matches, otherwise the first match among its
     * children in order, or null.
     */
    static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Both the selection and the approval run on the event thread, and await has already waited
     * for the chooser to show.
     */
    void pick(File file) throws Exception {
        JFileChooser chooser = await(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    // Answers the next message or confirm dialog and gives its message.
    void cancelChooser() throws Exception {
        // The receiver await(...) is evaluated on the test thread before invokeAndWait, so the
        // wait does not block the event thread.
        SwingUtilities.invokeAndWait(await(JFileChooser.class)::cancelSelection);
    }

    String answer(int option) throws Exception {
        JOptionPane pane = await(JOptionPane.class);
        // A JOptionPane made into a dialog hides it when its value changes, which answers the
        // dialog as a click would.
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
        // String.valueOf gives "null" for a pane without message and toString for a non-text one.
        return String.valueOf(pane.getMessage());
    }

    String dismiss() throws Exception {
        // OK_OPTION and YES_OPTION share the value 0, so this also answers yes on a confirm
        // dialog.
        return answer(JOptionPane.OK_OPTION);
    }

    void awaitEnd(Updatercl applet) throws InterruptedException {
        // A run counts as ended once the applet's button is enabled; after 30 seconds the
        // assertion fails.
        for (long end = System.currentTimeMillis() + 30000; !applet.button.isEnabled(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "the run did not end");
        }
    }

    void assertInstalled(String... names) throws IOException {
        // Counts top-level entries only, so with no names it checks that the install folder is
        // empty.
        assertEquals(names.length, device.installDir.list().length);
        for (String name : names) {
            assertEquals(content(name), Files.readString(new File(device.installDir, name).toPath()));
        }
    }

    @Test
    void startShowsTheDeviceTextsAndColoursAndCleansTheUploads() throws Exception {
        // Written before the applet starts, so the assertion below checks that starting cleaned
        // the upload folder.
        File stale = new File(device.uploadDir, "stale.txt");
        Files.writeString(stale.toPath(), "left over");
        Updatercl applet = open("BGCOLOR", "#00FF00");
        assertEquals(text("TOTAL_PRG"), applet.total_label.getText());
        assertEquals(text("CURR_PRG"), applet.current_label.getText());
        assertEquals(text("CLOSE_BUT"), applet.button.getText());
        assertEquals(new Color(0x00FF00), applet.getBackground());
        assertFalse(stale.exists());
        cancelChooser(); // so that no chooser of this applet opens during the next test
    }

    @Test
    void zipUpdateInstallsTheListedFiles() throws Exception {
        Updatercl applet = open();
        pick(zip("preinstall.sh", script("a.txt", "b.txt"), "a.txt", "b.txt"));
        // DeviceServer joins the summary lines with a backslash and n, while a real line break is
        // expected here; 15 + 15 bytes give 30.
        assertEquals("Files to update: 2\nBytes to upload: " + (content("a.txt") + content("b.txt")).length(), dismiss());
        // The confirm's message is returned before the pane is answered, and YES_OPTION lets the
        // install go on.
        assertEquals(text("CONFIRMINSTALL"), answer(JOptionPane.YES_OPTION));
        // The installed list that f=4 gives, joined like the summary, is expected one name per
        // line.
        assertEquals("a.txt\nb.txt", dismiss());
        awaitEnd(applet);
        assertInstalled("a.txt", "b.txt");
        assertEquals(400, applet.pbar1.getValue());
        assertEquals(400, applet.pbar2.getValue());
        assertEquals(text("INSTALLOK"), applet.current_label.getText());
        Thread.sleep(1100); // the blink thread, once a second, may still show the last blink
        assertEquals(applet.okColor, applet.current_label.getForeground());
        assertEquals(text("OPERFINISH"), applet.state_label.getText());
    }

    @Nested
    class ZipUpdateStops {
        @Test
        void whenAListedFileIsMissingFromTheZip() throws Exception {
            Updatercl applet = open();
            // The script lists b.txt, but the ZIP holds only a.txt.
            pick(zip("preinstall.sh", script("a.txt", "b.txt"), "a.txt"));
            assertEquals(text("FILESMISSING") + "\nb.txt\n\n" + text("UPGRADE_ABORT"), dismiss());
            awaitEnd(applet);
            assertInstalled();
        }

        @Test
        void whenTheZipHasNoPreinstallScript() throws Exception {
            Updatercl applet = open();
            pick(zip(null, null, "a.txt"));
            // Without a script entry, the message is expected to name preinstall.sh, with no blank
            // line before the abort text.
            assertEquals(text("FILESMISSING") + "\npreinstall.sh\n" + text("UPGRADE_ABORT"), dismiss());
            awaitEnd(applet);
        }

        @Test
        void whenTheF9ScriptAnswersNoUpdateRequired() throws Exception {
            // DeviceServer runs preinstallf9.sh when it was uploaded, and its NOUPDATEREQ line is
            // no D line, so nothing is pending.
            Updatercl applet = open("XWEB", "f9");
            pick(zip("preinstallf9.sh", "echo NOUPDATEREQ\n", "a.txt"));
            assertEquals(text("NOUPDATE"), dismiss());
            awaitEnd(applet);
            assertEquals(400, applet.pbar1.getValue());
            assertInstalled();
        }

        @Test
        void whenTheInstallIsNotConfirmed() throws Exception {
            Updatercl applet = open();
            pick(zip("preinstall.sh", script("a.txt"), "a.txt"));
            dismiss();
            // A NO answer on the confirm is expected to end the run without installing.
            answer(JOptionPane.NO_OPTION);
            awaitEnd(applet);
            assertEquals(text("UPGRADE_ABORT"), applet.state_label.getText());
            assertInstalled();
        }

        @Test
        void whenTheDeviceRefusesTheInstall() throws Exception {
            Updatercl applet = open();
            // listed with a size that the ZIP entry does not have
            pick(zip("preinstall.sh", script("a.txt").replace("|0|0|", "|0|0|1"), "a.txt"));
            dismiss();
            answer(JOptionPane.YES_OPTION);
            awaitEnd(applet);
            assertEquals(text("INSTALLERR"), applet.current_label.getText());
            Thread.sleep(1100); // the blink thread, once a second, may still show the last blink
            assertEquals(applet.errColor, applet.current_label.getForeground());
            assertInstalled();
        }

        @Test
        void whenTheDeviceRefusesAnUpload() throws Exception {
            Updatercl applet = open();
            // DeviceServer answers TOTLEN=-1 for a name whose canonical path leaves the upload
            // folder; the error dialog is expected to name ../evil.txt as the script lists it.
            pick(zip("preinstall.sh", script("../evil.txt"), "x/../evil.txt"));
            dismiss();
            answer(JOptionPane.YES_OPTION);
            assertEquals(text("ERRORFILE") + "\n../evil.txt\n" + text("UPGRADE_ABORT"), dismiss());
            awaitEnd(applet);
            assertEquals(text("ERRORUPLOAD"), applet.state_label.getText());
            assertInstalled();
        }

        @Test
        void whenTheChooserIsCancelled() throws Exception {
            Updatercl applet = open();
            // Cancelling the chooser is expected to end the run with the abort text and no dialog.
            cancelChooser();
            awaitEnd(applet);
            assertEquals(text("UPGRADE_ABORT"), applet.state_label.getText());
        }
    }

    @Nested
    class FolderUpdate {
        File folder(String script, String... files) throws IOException {
            // Always temp/update, so a test builds one folder.
            File folder = temp.resolve("update").toFile();
            folder.mkdirs();
            Files.writeString(new File(folder, "preinstall.sh").toPath(), script);
            for (String name : files) {
                Files.writeString(new File(folder, name).toPath(), content(name));
            }
            return new File(folder, "preinstall.sh");
        }

        @Test
        void installsTheListedFilesBesideTheScript() throws Exception {
            Updatercl applet = open();
            pick(folder(script("a.txt", "b.txt"), "a.txt", "b.txt"));
            dismiss();
            // Unlike the ZIP run, no confirm comes between the summary and the installed list.
            assertEquals("a.txt\nb.txt", dismiss());
            awaitEnd(applet);
            assertInstalled("a.txt", "b.txt");
            assertEquals(text("INSTALLOK"), applet.current_label.getText());
        }

        @Test
        void stopsAtANameLeadingOutsideTheFolder() throws Exception {
            // The file one level above the folder exists with the size the script lists (9 + 14 +
            // 1 = 24), so it is expected to be refused by its name and not for being absent.
            Files.writeString(temp.resolve("outside.txt"), content("../outside.txt"));
            Updatercl applet = open();
            pick(folder(script("../outside.txt")));
            assertEquals(text("FILESMISSING") + "\n../outside.txt\n\n" + text("UPGRADE_ABORT"), dismiss());
            awaitEnd(applet);
            assertInstalled();
        }

        @Test
        void stopsAtANameThatDoesNotExist() throws Exception {
            Updatercl applet = open();
            File missing = temp.resolve("missing.sh").toFile();
            pick(missing);
            // The message is expected to show the full path that was picked.
            assertEquals(text("FILESMISSING") + "\n" + missing.getPath() + "\n" + text("UPGRADE_ABORT"), dismiss());
            awaitEnd(applet);
        }

        @Test
        void stopsAndCleansWhenTheScriptListsNothing() throws Exception {
            Updatercl applet = open();
            // An empty script echoes no D line, so no file is listed.
            pick(folder(""));
            assertEquals(text("ERRORZIPFILE"), dismiss());
            awaitEnd(applet);
            // The upload folder is expected to be empty again after the stop.
            assertEquals(0, device.uploadDir.list().length);
        }

        @Test
        void stopsWhenTheScriptUploadFails() throws Exception {
            Updatercl applet = open();
            // The server is stopped before the pick, so the first upload, the script's, already
            // fails.
            device.stop();
            pick(folder(script("a.txt"), "a.txt"));
            assertEquals(text("ERRORFILE") + "\npreinstall.sh\n" + text("UPGRADE_ABORT"), dismiss());
            awaitEnd(applet);
            assertEquals(text("ERRORUPLOAD"), applet.state_label.getText());
        }

        @Test
        void stopsWhenAFileUploadFails() throws Exception {
            Updatercl applet = open();
            pick(folder(script("a.txt"), "a.txt"));
            await(JOptionPane.class); // the summary, shown before any file is uploaded
            // By now the script upload and the summary request have succeeded, so the next
            // request, the upload of a.txt, fails.
            device.stop();
            dismiss();
            assertEquals(text("ERRORFILE") + "\na.txt\n" + text("UPGRADE_ABORT"), dismiss());
            awaitEnd(applet);
            assertEquals(text("ERRORUPLOAD"), applet.state_label.getText());
        }
    }

    @Test
    void closeLeavesThePage() throws Exception {
        Updatercl applet = open();
        cancelChooser();
        awaitEnd(applet);
        // The click runs on the event thread; AppletHost.showDocument records the URL and stops
        // the applet.
        SwingUtilities.invokeAndWait(applet.button::doClick);
        assertEquals(new URL("http://localhost:" + device.port() + "/closew.html"), host.shownDocument);
        assertFalse(applet.running);
    }
}
