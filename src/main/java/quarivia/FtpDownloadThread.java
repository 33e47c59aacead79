/*
 * Downloads one file from an FTP URL on its own thread, either into a local file or, when the
 * engine's memoryDownloadId is non-zero, as text appended to the engine's downloadBuffer. run
 * first fills in any empty remote name, local path or URL from the other values or from engine
 * settings. It then puts the remote name into the URL and streams the reply in 1024-byte chunks.
 * Success is judged only by a non-zero byte count. All logging, messages and shared state go
 * through the PhoneEngine held in client.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpDownloadThread extends Thread
{
  /**
   * openAfter values: ACTION_OPEN makes run open the local file after a download that received
   * bytes, and ACTION_NONE adds nothing.
   */
  public static final int ACTION_NONE = 0;
  public static final int ACTION_OPEN = 1;

  PhoneEngine client = null;
  String url = "";
  String remoteName = ""; // remote file name
  String localPath = ""; // local file path
  int openAfter = ACTION_NONE;

  public FtpDownloadThread(PhoneEngine client, String url, String remoteName, String localPath, int openAfter)
  {
    this.client = client;
    this.url = url;
    this.remoteName = remoteName;
    this.localPath = localPath;
    this.openAfter = openAfter;
  }

  // simple constructor using default url
  public FtpDownloadThread(String remoteName, String localPath)
  {
    // url keeps its empty default, so run falls back to the engine's ftpUrl, and openAfter stays
    // ACTION_NONE.
    client = PhoneEngine.getInstance();
    this.remoteName = remoteName;
    this.localPath = localPath;
  }

  @Override
  public void run()
  {
    BufferedInputStream in = null;
    FileOutputStream out = null;
    int totalBytes = 0;
    // Progress marker printed in each exception log, e.g. a failure inside openConnection is
    // logged as error A (8).
    int stage = 0;

    try
    {
      try
      {
        stage = 1;
        client.registerThread("FTPDownload");
        client.checkpoint("ftp8");

        stage = 2;

        // check remote name
        if (remoteName.length() < 1)
        {
          if (url.length() > 0 && url.lastIndexOf(client.pathSeparator) >= 0)
            remoteName = url.substring(url.lastIndexOf(client.pathSeparator) + 1);
          else
            remoteName = url;
        }

        // check local path
        if (localPath.length() < 1)
        {
          if (remoteName.length() > 0 && remoteName.lastIndexOf(client.pathSeparator) >= 0)
            localPath = remoteName.substring(remoteName.lastIndexOf(client.pathSeparator) + 1);
          else
            localPath = remoteName;
        }

        // check url
        if (url.length() < 1)
          url = client.ftpUrl;

        // default url generation
        if (url.length() < 1 && client.accessLevel >= 2)
        {
          // Reached only when both the url argument and ftpUrl are empty and accessLevel is at
          // least 2. The names were derived before this point, so this URL never supplies
          // remoteName or localPath.
          String login = client.decode("encrypted__3__FiIQWVgCExRoAw8MVFYA");
          url = client.decode("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + login + "@" + client.getValue(client.configValues, 27) + "/FILENAME";
        }

        int n = url.indexOf("FILENAME");

        if (n > 0) // FILENAME found
        {
          stage = 5;
          url = url.substring(0, n) + remoteName + url.substring(n + 8);
        }
        else if (url.length() > 0) // append file name
          url = url + "/" + remoteName;
        else
          url = remoteName;

        if (url.indexOf("type=") < 1) // binary transfer type
          url = url + ";type=i";

        client.putToLog(client.eventLogLevel, "EVENT, ftp download from: " + url + " to file: " + localPath);

        stage = 6;

        try
        {
          stage = 7;
          URL urlObj = new URL(url);

          stage = 8;
          URLConnection conn = urlObj.openConnection();

          stage = 9;
          // Both timeouts are in milliseconds, so a stalled connect or read fails after 10
          // seconds.
          conn.setConnectTimeout(10000);
          conn.setReadTimeout(10000);
          conn.setAllowUserInteraction(false);

          stage = 10;
          in = new BufferedInputStream(conn.getInputStream());

          stage = 11;

          // download into memory instead of a file when requested
          if (client.memoryDownloadId == 0)
            out = new FileOutputStream(localPath);

          stage = 12;
          int bytesRead;
          byte data[] = new byte[1024];

          // read returns -1 only at end of stream. The memory-mode check is repeated for each
          // chunk.
          while ((bytesRead = in.read(data)) >= 0)
          {
            if (client.memoryDownloadId != 0)
              client.downloadBuffer = client.downloadBuffer + PhoneEngine.bytesToString(data, 0, bytesRead);

            else if (out != null)
              out.write(data, 0, bytesRead);

            totalBytes = totalBytes + bytesRead;
          }

          stage = 13;
        }
        catch (Throwable t)
        {
          // an interrupted transfer is a failure, whatever it received before
          totalBytes = 0;
          client.logException(2, "ftp dowload error A (" + PhoneEngine.intToString(stage) + ")", t);
        }

        // Close errors are ignored so they cannot change the reported result.
        try
        {
          if (out != null)
            out.close();

          if (in != null)
            in.close();
        }
        catch (Throwable t2)
        {
        }

        // Cleared after each attempt so the next download writes to a file again. It is cleared
        // again below in case this block threw first.
        client.memoryDownloadId = 0;

        // A transfer that received no bytes is reported as failed, the same as one that threw.
        if (totalBytes > 0)
          client.putToLog(client.eventLogLevel, "EVENT, ftp download finished successfully " + PhoneEngine.intToString(totalBytes) + " bytes from " + url + " to file: " + localPath);
        else
          client.putToLog(2, "WARNING, ftp download failed from " + url + " to file: " + localPath);

        // open new file after download
        if (totalBytes > 0 && openAfter == ACTION_OPEN)
          client.openFile(false, localPath);
      }
      catch (Throwable t)
      {
        // Catches failures in the setup steps, such as an error thrown from the engine calls, and
        // leaves totalBytes at zero.
        client.logException(2, "ftp dowload error B (" + PhoneEngine.intToString(stage) + ")", t);
      }

      try
      {
        // Runs even when the block above threw, so a failed download still resets memory mode and
        // shows the message.
        client.memoryDownloadId = 0;

        // display warning
        if (totalBytes < 1)
          client.showMessage("ERROR: download failed", localPath);
      }
      catch (Throwable t3)
      {
        client.logException(2, "ftp dowload error BB (" + PhoneEngine.intToString(stage) + ")", t3);
      }
    }
    catch (Throwable t4)
    {
      // Last-resort catch so nothing escapes the thread; only a fixed marker is logged.
      PhoneEngine.logFatal("FATALCATCH: hv99955aadsd");
    }
  }
}
