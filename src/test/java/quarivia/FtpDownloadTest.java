/*
 * Runs FtpDownloadThread against an in-process fake FTP server. It runs once through the download=
 * start option, which writes a file, and then directly through run() for downloads kept in memory.
 * The fake file system serves notes.txt from /srv to an anonymous account, and a replaced RETR
 * handler turns cut.txt into a transfer that stalls after its bytes and ends with 426. The memory
 * test collects warning-level log notifications to tell success from failure.
 */
package quarivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpDownloadTest {

  /**
   * The served content; both tests compare it byte for byte, so any change in how the download
   * reads or writes bytes shows up.
   */
  static final byte[] NOTES = {'n', 'o', 't', 'e', 's', 0, (byte) 0xff, (byte) 0x80, '\r', '\n'};
  static FakeFtpServer server = new FakeFtpServer();
  static String url;

  @BeforeClass
  public static void startServer() {
    UnixFakeFileSystem files = new UnixFakeFileSystem();
    FileEntry notes = new FileEntry("/srv/notes.txt");
    notes.setContents(NOTES);
    files.add(notes);
    UserAccount anonymous = new UserAccount("anonymous", "", "/srv");
    // Any password is accepted, so the client's login needs no particular password.
    anonymous.setPasswordCheckedDuringValidation(false);
    server.addUserAccount(anonymous);
    server.setFileSystem(files);
    // cut.txt sends some bytes, then nothing until the reader has timed out
    CommandHandler retr = server.getCommandHandler("RETR");
    server.setCommandHandler("RETR", (command, session) -> {
      if (!command.getParameter(0).equals("cut.txt")) {
        retr.handleCommand(command, session);
        return;
      }
      session.sendReply(150, "cut");
      session.openDataConnection();
      session.sendData(NOTES, NOTES.length);
      // Blocks this handler for 11 seconds, so the test's run() on cut.txt can take up to that
      // long.
      Thread.sleep(11000);
      session.closeDataConnection();
      session.sendReply(426, "cut");
    });
    // Port 0 lets the system pick a free control port, which is read back to build the URL.
    server.setServerControlPort(0);
    server.start();
    // The URL keeps the literal FILENAME segment; the file to fetch is passed to FtpDownloadThread
    // as a separate argument.
    url = "ftp://127.0.0.1:" + server.getServerControlPort() + "/FILENAME";
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Test
  public void downloadAtStartWritesTheFilesBytes() throws Exception {
    Files.deleteIfExists(Path.of("notes.txt"));
    Program.start("sipport=0", "ftpurl=" + url, "download=notes.txt");
    // Waits for both the full length and the absence of any live FtpDownloadThread, so the bytes
    // are read only after the writer has finished.
    Program.waitFor("the download's end", () -> Path.of("notes.txt").toFile().length() == NOTES.length
        && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FtpDownloadThread));
    assertArrayEquals(NOTES, Files.readAllBytes(Path.of("notes.txt")));
  }

  @Test
  public void memoryDownloadsFillTheBufferAndAMissingOrCutOffFileFails() throws Exception {
    PhoneEngine engine = PhoneEngine.getInstance();
    engine.logLevel = 2;
    List<String> warnings = new CopyOnWriteArrayList<>();
    engine.listeners.add(new NotificationListener() {
      @Override
      public void onLogNotification(ProtocolMessage.LogMessage message) {
        if (message.getLevel() == ProtocolMessage.LogMessage.LEVEL_WARNING) {
          warnings.add(message.getMessage());
        }
      }
    });

    // A non-zero id marks a memory download; the asserts expect it to be reset to 0 on success and
    // on failure, and no memory.txt file to be created.
    engine.memoryDownloadId = 7;
    // run() is called directly, so the download happens on the test thread and its effects are
    // visible when it returns.
    new FtpDownloadThread(engine, url, "notes.txt", "memory.txt", FtpDownloadThread.ACTION_NONE).run();
    // The buffer must equal PhoneEngine.bytesToString applied to the whole array.
    assertEquals(PhoneEngine.bytesToString(NOTES, 0, NOTES.length), engine.downloadBuffer);
    assertFalse(Files.exists(Path.of("memory.txt")));
    assertEquals(0, engine.memoryDownloadId);
    assertTrue(warnings.isEmpty());

    engine.memoryDownloadId = 7;
    new FtpDownloadThread(engine, url, "missing.txt", "missing.txt", FtpDownloadThread.ACTION_NONE).run();
    assertEquals(0, engine.memoryDownloadId);
    assertEquals(1, warnings.size());
    assertTrue(warnings.get(0), warnings.get(0).startsWith(" ftp download failed"));

    // memoryDownloadId is not set here, yet the cut-off transfer must still log a failure warning.
    new FtpDownloadThread(engine, url, "cut.txt", "cut.txt", FtpDownloadThread.ACTION_NONE).run();
    assertEquals(2, warnings.size());
    assertTrue(warnings.get(1), warnings.get(1).startsWith(" ftp download failed"));
  }
}
