/*
 * Talks to an HKP keyserver over plain HTTP on port 11371 to search for keys, fetch one key's
 * armored certificate, and upload a certificate, each on its own worker thread. The singleton
 * hands out a QueryWorker, ExportWorker or LookupWorker as an unstarted Thread for the caller to
 * start; lookupSynchronous instead runs a lookup inline. Each worker builds a URL and starts an
 * HttpTransact thread while holding its own monitor, then waits on that monitor for at most 34
 * seconds. HttpTransact stores either the body or an exception and notifies the worker, which maps
 * the outcome to a KeyserverManager notification. A new query cancels the current one, an export
 * is refused while another is registered, asynchronous lookups are capped at three, and fetched or
 * exported files are collected for deletion by cleanup().
 */
package com.velralor.keyring.keyserver;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import com.velralor.keyring.OperationInProgressException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.KeyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide singleton whose fields record the active workers, so that new requests can be
 * refused, replaced or counted.
 */
class HKPKeyserver {

   /**
    * Queries shorter than this many characters are refused in query() before any network access;
    * for example, a two-letter search throws QueryTooShortException.
    */
   private static final int MIN_QUERY_STRING_LEN = 3;
   /**
    * Cap on the LookupWorkers registered in lookupWorkers; with three already registered, a fourth
    * asynchronous lookup is refused with TooManyLookupsException.
    */
   private static final int MAX_CONCURRENT_LOOKUPS = 3;
   /**
    * Port appended to every keyserver host name in the request URLs built by the workers.
    */
   private static final int PORT = 11371;
   /**
    * Connect and read timeouts in milliseconds, set on each connection by HttpTransact; 12 s plus
    * 20 s is 32 s, below the 34 s workers wait, though the read limit applies to each blocking
    * read rather than to the whole body.
    */
   private static final int HTTP_CONNECT_TIMEOUT = 12000;
   private static final int HTTP_READ_TIMEOUT = 20000;
   /**
    * Lower-case substrings searched for in an error body after it has been lowercased; each one
    * selects the KeyserverException that HttpTransact records.
    */
   private static final String TOO_MANY = "too many";
   private static final String INSUFFICIENT = "insufficient";
   private static final String NO_KEYS_FOUND = "no keys found";
   private static final String UNKNOWN_KEY = "unknown keyid type";
   private static final String NOT_IMPLEMENTED = "not implemented";
   /**
    * Charset name passed to URLEncoder when encoding the search text of a query.
    */
   private static final String UTF8 = "utf8";
   private static final String USER_AGENT = "PGPKeyRing/2.2.5";
   private static final String TAG = HKPKeyserver.class.getName();
   /**
    * Parses one index entry: group 1 is the key size digits, group 2 the algorithm letters, group
    * 3 the key id after 0x, group 4 a digits-and-hyphens field, group 5 the rest of the pub line,
    * and group 6 any following lines indented four or more spaces. For a line starting "pub
    * 4096R/0xAB12CD34", groups 1 to 3 are 4096, R and AB12CD34.
    */
   private static final Pattern PUB_KEY_LINE = Pattern.compile("pub +([0-9]+)([a-z]+)/.*?0x([0-9a-z]+).*? +([0-9-]+) +(.+)[\n\r]+((?:    +.+[\n\r]+)*)", Pattern.CASE_INSENSITIVE);
   /**
    * Applied to group 6 of PUB_KEY_LINE; captures the text of each line indented three or more
    * spaces, giving one extra user id per line.
    */
   private static final Pattern USER_ID_LINE = Pattern.compile("^   +(.+)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
   /**
    * DOTALL lets the match span the multi-line armor; group 1 runs from the first BEGIN marker to
    * the first END marker after it, so any markup around the block is dropped.
    */
   private static final Pattern PUB_KEY = Pattern.compile(".*?(-----BEGIN PGP PUBLIC KEY BLOCK-----.*?-----END PGP PUBLIC KEY BLOCK-----).*", Pattern.DOTALL);
   /**
    * Chunk size for the copy loop in readInput.
    */
   private static final int BUF_SIZE = 4096;

   /**
    * Created lazily by getInstance; this instance's monitor also guards lookupWorkers and the
    * query, export and lookup methods.
    */
   private static HKPKeyserver instance;
   /**
    * The current query; replaced by query() and cleared through queryComplete() only by a worker
    * that was not canceled.
    */
   private QueryWorker queryWorker;
   /**
    * Non-null while an export is registered; export() refuses new requests until ExportWorker
    * calls exportComplete() from its finally block.
    */
   private ExportWorker exportWorker;
   /**
    * Asynchronous lookups in progress, added by lookup() and removed by each worker at the end of
    * run(); guarded by the singleton's monitor.
    */
   private List<LookupWorker> lookupWorkers = new ArrayList<LookupWorker>();
   /**
    * Files written or exported by workers and deleted by cleanup(); guarded by the list's own
    * monitor because workers add to it from their own threads.
    */
   private List<File> tempFiles = new ArrayList<File>();

   static {
      // Build.VERSION.SDK is a string, so it is parsed before the comparison; on releases older
      // than Froyo, HTTP keep-alive is switched off for the whole process through the system
      // property.
      if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
         Utils.v(TAG, "Turning off HTTP keepalive");
         System.setProperty("http.keepAlive", "false");
      }
   }

   private HKPKeyserver() {}

   /**
    * Returns the one shared instance, creating it on the first call; worker threads also call it
    * to reach the shared lists and the completion hooks.
    */
   static HKPKeyserver getInstance() {
      Utils.v(TAG, "getInstance()");
      if (instance == null) {
         Utils.v(TAG, "Creating fresh instance");
         instance = new HKPKeyserver();
      }
      return instance;
   }

   /**
    * Reads the stream to its end into memory in 4096-byte chunks, then decodes the bytes with the
    * named charset, or with the platform default when encoding is null. An unknown charset name
    * makes toString throw UnsupportedEncodingException, which is an IOException. The stream is
    * left open.
    */
   static String readInput(InputStream is, String encoding) throws IOException {
      Utils.v(TAG, "readInput()");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte buf[] = new byte[BUF_SIZE];
      int bytesRead;
      while ((bytesRead = is.read(buf)) != -1) {
         baos.write(buf, 0, bytesRead);
      }
      String ret;
      if (encoding != null) {
         Utils.v(TAG, "Encoding: " + encoding);
         ret = baos.toString(encoding);
      } else {
         ret = baos.toString();
      }
      return ret;
   }

   /**
    * Returns an unstarted QueryWorker for the caller to start, or null when a query with the same
    * text, compared ignoring case, is already registered. For example, asking for "keyring" while
    * "KEYRING" is pending returns null. A query with different text is canceled and replaced, so
    * only the newest query reports results.
    */
   Thread query(String queryString, String keyserver, KeyserverManager keyserverManager) throws QueryTooShortException {
      Utils.v(TAG, "query()");
      Thread ret = null;
      // The length check runs before the lock is taken, so a short query never disturbs one that
      // is already running.
      if (queryString.length() < MIN_QUERY_STRING_LEN) {
         throw new QueryTooShortException();
      }
      synchronized (this) {
         Utils.d(TAG, "Received request to perform query: " + queryString + " on server: " + keyserver);
         if (queryWorker != null) {
            String currQuery = queryWorker.getQueryString();
            if (currQuery.equalsIgnoreCase(queryString)) {
               Utils.d(TAG, "Already executing this query; ignoring");
               return ret;
            }
            Utils.i(TAG, "Canceling previously existing query: " + currQuery);
            // The old worker is canceled before the field is overwritten; a canceled worker skips
            // queryComplete(), so it cannot null out the new worker stored on the next line.
            queryWorker.cancel();
         }
         Utils.d(TAG, "Creating query worker");
         queryWorker = new QueryWorker(queryString, keyserver, keyserverManager);
      }
      return queryWorker;
   }

   /**
    * Returns an unstarted ExportWorker; throws OperationInProgressException while another export
    * is registered, that is, until the previous worker's finally block calls exportComplete().
    */
   synchronized Thread export(String armoredCert, String keyserver, KeyserverManager keyserverManager) throws OperationInProgressException {
      Utils.v(TAG, "export()");
      Utils.d(TAG, "Received request to export armored certificate: " + armoredCert + " on server: " + keyserver);
      if (exportWorker != null) {
         Utils.i(TAG, "An export operation is already underway");
         throw new OperationInProgressException();
      }
      Utils.d(TAG, "Creating export worker");
      exportWorker = new ExportWorker(armoredCert, keyserver, keyserverManager);
      return exportWorker;
   }

   /**
    * Single-key lookup: the worker does not import the certificate and instead passes it to the
    * user in a notification. It counts against MAX_CONCURRENT_LOOKUPS; for example, with three
    * lookups registered, this call throws.
    */
   synchronized Thread lookup(String longKeyId, String keyserver, boolean isSecretKeyRing, KeyserverManager keyserverManager) throws TooManyLookupsException {
      Utils.v(TAG, "lookup()");
      if (lookupWorkers.size() >= MAX_CONCURRENT_LOOKUPS) {
         Utils.i(TAG, "Too many lookups are currently executing");
         throw new TooManyLookupsException();
      }
      LookupWorker worker = new LookupWorker(longKeyId, keyserver, isSecretKeyRing, keyserverManager);
      // The worker is registered here, before run() starts, so the count also includes lookups
      // that were created but not yet started.
      lookupWorkers.add(worker);
      Utils.d(TAG, "There are " + lookupWorkers.size() + " currently executing lookups");

      return worker;
   }

   /**
    * Batch lookup that imports each fetched certificate through keyManager using the given trust
    * thresholds, and reports overall success or failure once at the end.
    */
   synchronized Thread lookup(String[] longKeyIds, String keyserver, int marginalThreshold, int completeThreshold, KeyManager keyManager, KeyserverManager keyserverManager) throws TooManyLookupsException {
      Utils.v(TAG, "lookup()");
      if (lookupWorkers.size() >= MAX_CONCURRENT_LOOKUPS) {
         Utils.i(TAG, "Too many lookups are currently executing");
         throw new TooManyLookupsException();
      }
      LookupWorker worker = new LookupWorker(longKeyIds, keyserver, marginalThreshold, completeThreshold, keyserverManager, keyManager);
      lookupWorkers.add(worker);
      Utils.d(TAG, "There are " + lookupWorkers.size() + " currently executing lookups");

      return worker;
   }

   /**
    * Runs a batch lookup on the calling thread and returns when it finishes. The limit is checked,
    * but this worker is never added to lookupWorkers, so it does not count toward the cap. Imports
    * use the synchronous KeyManager call, and no summary notification is sent.
    */
   void lookupSynchronous(String[] longKeyIds, String keyserver, int marginalThreshold, int completeThreshold, KeyManager keyManager, KeyserverManager keyserverManager) throws TooManyLookupsException {
      Utils.v(TAG, "lookup()");
      if (lookupWorkers.size() >= MAX_CONCURRENT_LOOKUPS) {
         Utils.i(TAG, "Too many lookups are currently executing");
         throw new TooManyLookupsException();
      }
      LookupWorker worker = new LookupWorker(longKeyIds, keyserver, marginalThreshold, completeThreshold, keyserverManager, keyManager);
      worker.setAsynchronous(false);
      worker.setNotifyUser(false);
      worker.run();
   }

   /**
    * Deletes every file collected through addTempFile.
    */
   void cleanup() {
      Utils.v(TAG, "cleanup()");
      deleteTempFiles();
   }

   private void addTempFile(File file) {
      Utils.v(TAG, "addTempFile()");
      synchronized (tempFiles) {
         tempFiles.add(file);
      }
   }

   private void deleteTempFiles() {
      Utils.v(TAG, "deleteAllTempFiles()");
      synchronized (tempFiles) {
         for (File file : tempFiles) {
            try {
               // File.delete reports failure by returning false, so the catch only sees thrown
               // exceptions such as a SecurityException.
               file.delete();
            } catch (Exception ex) {
               Utils.w(TAG, "Unable to delete temp file: " + file.getAbsolutePath() + ": " + ex.getClass().getName() + ": " + ex.getMessage());
            }
         }
      }
   }

   /**
    * Called by a QueryWorker that finished without being canceled, so the next query() finds no
    * active worker.
    */
   private void queryComplete() {
      Utils.v(TAG, "queryComplete()");
      queryWorker = null;
   }

   private void exportComplete() {
      Utils.v(TAG, "exportComplete()");
      exportWorker = null;
   }

   /**
    * Performs one HTTP GET or form POST on its own thread, stores either the body or the failure,
    * and wakes the object passed as toNotify; the waiting worker then reads the outcome with
    * getResult().
    */
   private class HttpTransact extends Thread {

      private URL url;
      private HttpURLConnection connection;
      private String result;
      private IOException ioException;
      private KeyserverException keyException;
      /**
       * Monitor of the worker waiting for this transaction; notify() requires holding that
       * monitor, so it cannot fire until the worker has released it inside wait().
       */
      private Object toNotify;
      /**
       * Form-encoded request body; null selects a plain GET.
       */
      private String postData;

      private HttpTransact(URL url, Object toNotify) {
         this.url = url;
         this.toNotify = toNotify;
      }

      private HttpTransact(URL url, String postData, Object toNotify) {
         this.url = url;
         this.toNotify = toNotify;
         this.postData = postData;
      }

      @Override
      public void run() {
         Utils.v(getClass().getName(), "run()");
         OutputStream out = null;
         try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(HTTP_READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setDoInput(true);
            if (postData != null) {
               // The same platform-default byte conversion produces both the Content-Length and
               // the bytes written, so the two always agree.
               int postDataLength = postData.getBytes().length;
               Utils.d(TAG, "Content length: " + postDataLength);
               connection.setDoOutput(true);
               connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
               connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
               // Opening the output stream starts the connection, so this branch needs no explicit
               // connect().
               out = connection.getOutputStream();
               out.write(postData.getBytes());
               out.flush();
               Utils.d(TAG, "Wrote payload to output stream");
            } else {
               Utils.d(getClass().getName(), "Connecting");
               connection.connect();
            }
            int httpResponseCode = connection.getResponseCode();
            Utils.v(getClass().getName(), "HTTP Response code: " + httpResponseCode);
            // Any status outside 200 to 299 becomes a KeyserverException; 404 and 403 are mapped
            // directly, without reading a body.
            if (httpResponseCode < 200 || httpResponseCode >= 300) {
               if (httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                  keyException = new NoSuchServiceException();
               } else if (httpResponseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                  keyException = new NotImplementedException();
               } else if (httpResponseCode != -1) {
                  // an error status with no body has no error stream
                  InputStream errorStream = connection.getErrorStream();
                  String errorMessage = errorStream == null ? "" : readInput(errorStream, connection.getContentEncoding()).toLowerCase();
                  // The checks run in this order on the lowercased body, so a body containing both
                  // "too many" and "no keys found" yields NoSearchResultsException; text that
                  // matches none of them becomes the ServerErrorException message.
                  if (errorMessage.contains(NO_KEYS_FOUND)) {
                     keyException = new NoSearchResultsException();
                  } else if (errorMessage.contains(TOO_MANY)) {
                     keyException = new TooManySearchResultsException();
                  } else if (errorMessage.contains(INSUFFICIENT)) {
                     keyException = new QueryTooShortException();
                  } else if (errorMessage.contains(UNKNOWN_KEY)) {
                     keyException = new UnknownKeyException();
                  } else if (errorMessage.contains(NOT_IMPLEMENTED)) {
                     keyException = new NotImplementedException();
                  } else {
                     keyException = new ServerErrorException(errorMessage);
                  }
               } else {
                  // getResponseCode returns -1 when the response is not valid HTTP; that case is
                  // reported as a generic server error.
                  keyException = new ServerErrorException("Hiccup... Please try again");
               }
            } else {
               // Only a 2xx response fills result; every other path leaves it null.
               result = readInput(connection.getInputStream(), connection.getContentEncoding());
            }
         } catch (IOException ex) {
            // Stored rather than thrown, so the waiting worker can rethrow it from getResult on
            // its own thread.
            ioException = ex;
         } finally {
            if (out != null) {
               try {
                  out.close();
               } catch (IOException ex) {
                  Utils.w(TAG, "Unable to close output stream: " + ex.getClass().getName() + ": " + ex.getMessage());
               }
            }
         }
         // Reached whether the request succeeded or stored a failure, so the worker wakes as soon
         // as the outcome is available instead of waiting the full 34 s.
         synchronized (toNotify) {
            toNotify.notify();
         }
         Utils.v(getClass().getName(), "completed");
      }

      /**
       * Releases the connection; the workers call this from their finally blocks once they have
       * read the result.
       */
      private void disconnect() {
         Utils.v(getClass().getName(), "disconnect()");
         if (connection != null) {
            connection.disconnect();
         }
      }

      /**
       * Closes the response stream on a separate short-lived thread, so cancel() returns at once
       * without waiting for the close. Does nothing if run() has not opened a connection yet.
       */
      private void cancel() {
         Utils.v(getClass().getName(), "cancel()");
         if (connection != null) {
            Runnable closer = new Runnable() {
               @Override
               public void run() {
                  try {
                     connection.getInputStream().close();
                  } catch (IOException ex) {
                     Utils.w(TAG, "Error canceling by closing input stream: " + ex.getClass().getName() + ": " + ex.getMessage());
                  }
               }
            };
            Thread thread = new Thread(closer);
            thread.start();
         }
      }

      /**
       * Rethrows a stored IOException first, then a stored KeyserverException, and otherwise
       * returns the body; null with no exception means run() had not stored an outcome when the
       * worker stopped waiting.
       */
      private String getResult() throws IOException, KeyserverException {
         Utils.v(getClass().getName(), "getResult()");
         if (ioException != null) {
            throw ioException;
         }
         if (keyException != null) {
            throw keyException;
         }
         return result;
      }
   }

   /**
    * Fetches the armored certificate for each long key id in turn with op=get, then either hands
    * the saved file to the user or imports it, stopping at the first fatal error.
    */
   private class LookupWorker extends Thread {

      private final String WORKER_TAG = LookupWorker.class.getName();
      private String keyserver;
      private String[] longKeyIds;
      private boolean isSecretKeyRing;
      private KeyserverManager keyserverManager;
      private HttpTransact transact;
      /**
       * True for batch lookups: certificates go straight to KeyManager, and per-key user
       * notifications are suppressed.
       */
      private boolean autoImport;
      private KeyManager keyManager;
      private int marginalThreshold;
      private int completeThreshold;
      /**
       * Whether run() posts one success or failure notification after the whole batch.
       */
      private boolean notifyUser;
      /**
       * Chooses between the asynchronous and the synchronous KeyManager import calls.
       */
      private boolean asynchronous;

      /**
       * Single-key configuration: no automatic import and no summary notification; isSecretKeyRing
       * is forwarded in the notification extras.
       */
      private LookupWorker(String longKeyId, String keyserver, boolean isSecretKeyRing, KeyserverManager keyserverManager) {
         this.keyserverManager = keyserverManager;
         this.longKeyIds = new String[]{longKeyId};
         this.keyserver = keyserver;
         this.isSecretKeyRing = isSecretKeyRing;
         autoImport = false;
         notifyUser = false;
         asynchronous = true;
      }

      private LookupWorker(String[] longKeyIds, String keyserver, int marginalThreshold, int completeThreshold, KeyserverManager keyserverManager, KeyManager keyManager) {
         this.keyserverManager = keyserverManager;
         this.longKeyIds = longKeyIds;
         this.keyserver = keyserver;
         this.keyManager = keyManager;
         this.marginalThreshold = marginalThreshold;
         this.completeThreshold = completeThreshold;
         isSecretKeyRing = false;
         autoImport = true;
         notifyUser = true;
         asynchronous = true;
      }

      private void setAsynchronous(boolean asynchronous) {
         this.asynchronous = asynchronous;
      }

      private void setNotifyUser(boolean notifyUser) {
         this.notifyUser = notifyUser;
      }

      /**
       * Looks up each id in order; doLookup returns true on a fatal error, which skips the
       * remaining ids. For example, with ids A, B and C and a connect failure on B, C is never
       * requested and the summary reports failure.
       */
      @Override
      public void run() {
         Utils.v(WORKER_TAG, "run()");
         boolean fatalError = false;
         try {
            for (String longKeyId : longKeyIds) {
               fatalError = doLookup(longKeyId);
               if (fatalError) {
                  Utils.d(TAG, "Fatal error on key lookup; aborting");
                  break;
               }
            }
         } finally {
            // Deregistration sits in finally, so a runtime exception still frees the slot counted
            // by lookup(); it locks the singleton because lookup() checks the list under that same
            // monitor.
            Utils.d(TAG, "Removing myself from list of active lookups");
            synchronized (getInstance()) {
               getInstance().lookupWorkers.remove(this);
            }
         }
         // The summary is sent only when notifyUser is set; the batch constructor sets it and
         // lookupSynchronous clears it.
         if (notifyUser) {
            if (fatalError) {
               keyserverManager.notifyUser(R.string.operation_unsuccessful, "com.velralor.keyring.LOOKUP_KEYSERVER");
            } else {
               keyserverManager.notifyUser(R.string.success, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
         }
         Utils.d(WORKER_TAG, "completed");
      }

      /**
       * Performs one op=get request and returns true only for errors that should stop the batch:
       * NotImplementedException, server errors, connection and other I/O failures, and unexpected
       * exceptions. An unknown key, a 404, and a reply without an armored block are not fatal.
       */
      private boolean doLookup(String longKeyId) {
         Utils.v(TAG, "doLookup()");
         boolean ret = false;
         try {
            // The URL is the host, port 11371, path /pks/lookup and the query op=get&search=0x
            // followed by the id, which is appended without encoding.
            String queryString = "http://" + keyserver + ":" + PORT + "/pks/lookup?op=get&search=0x" + longKeyId;
            Utils.d(WORKER_TAG, "Url for query: " + queryString);
            URL url = new URL(queryString);
            transact = new HttpTransact(url, this);
            Utils.d(WORKER_TAG, "Starting HTTP communication thread");
            try {
               // start() runs while this worker's monitor is held, and HttpTransact needs that
               // monitor to notify, so the notification cannot arrive before wait() and be lost.
               // wait() returns on notify or after 34 s, whichever comes first.
               synchronized (this) {
                  transact.start();
                  wait(34000L);
               }
            } catch (InterruptedException ex) {
               Utils.w(WORKER_TAG, "Interrupted");
            }
            // Throws any stored failure; null here means no outcome arrived within the wait, which
            // the else branch turns into a timeout.
            String result = transact.getResult();
            if (result != null) {
               FileOutputStream fos = null;
               try {
                  // Keeps only the first armored public key block; a reply without one throws
                  // IllegalStateException, which is caught below and treated as non-fatal.
                  Matcher m = PUB_KEY.matcher(result);
                  String cert = null;
                  if (m.find()) {
                     cert = m.group(1);
                  } else {
                     throw new IllegalStateException("no armored public key block");
                  }
                  // The file is created in the external cache directory, marked for deletion at
                  // JVM exit, and also registered for cleanup().
                  File certTempFile = File.createTempFile("cert", ".asc", Utils.getExternalCacheDir());
                  certTempFile.deleteOnExit();
                  getInstance().addTempFile(certTempFile);
                  fos = new FileOutputStream(certTempFile);
                  fos.write(cert.getBytes());
                  // In the interactive path, the extra holds the temp file's absolute path, not
                  // the armor text.
                  if (!autoImport) {
                     Bundle extras = new Bundle();
                     extras.putString("cert.contents.armored", certTempFile.getAbsolutePath());
                     if (isSecretKeyRing) {
                        Utils.d(TAG, "Importing a public certificate for one of my private identities");
                        extras.putBoolean("is.secret.keyring", isSecretKeyRing);
                     }
                     keyserverManager.notifyUser(R.string.success, "com.velralor.keyring.LOOKUP_KEYSERVER", extras);
                  } else {
                     // Closed before importing so the importer reads a complete file; setting fos
                     // to null keeps the finally block from closing it again.
                     fos.close();
                     fos = null;
                     Intent i = new Intent();
                     i.setAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
                     if (asynchronous) {
                        keyManager.importCertificateFromFile(i, certTempFile.getAbsoluteFile(), false, marginalThreshold, completeThreshold);
                     } else {
                        keyManager.importCertificateFromFileSynchronous(certTempFile.getAbsoluteFile(), false, marginalThreshold, completeThreshold);
                     }
                  }
               } catch (IllegalStateException ex) {
                  Utils.e(TAG, "Could not find certificate data in keyserver lookup: keyserver: " + keyserver + ", longKeyId: " + longKeyId + ": " + ex.getMessage());
               } finally {
                  if (fos != null) {
                     try {
                        fos.close();
                     } catch (IOException ex) {
                        Utils.w(TAG, "IOException closing temp file for armored certificate", ex);
                     }
                  }
               }
            } else {
               throw new SocketTimeoutException("No answer from keyserver");
            }
         } catch (UnknownKeyException ex) {
            // Not fatal. In auto-import mode, an IMPORT_PUBLIC_CERTIFICATE broadcast with no file
            // is sent instead of a user notification.
            Utils.e(WORKER_TAG, "Unknown key");
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.unknown_key, "com.velralor.keyring.LOOKUP_KEYSERVER");
            } else {
               Intent i = new Intent();
               i.setAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
               keyserverManager.sendBroadcast(i);
            }
         } catch (NoSuchServiceException ex) {
            Utils.e(WORKER_TAG, "No keys available");
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.no_keys_available, "com.velralor.keyring.LOOKUP_KEYSERVER");
            } else {
               Intent i = new Intent();
               i.setAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
               keyserverManager.sendBroadcast(i);
            }
         } catch (NotImplementedException ex) {
            // Fatal: the remaining ids are skipped, and in auto-import mode only the final summary
            // informs the user.
            Utils.e(WORKER_TAG, "Not implemented");
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.not_implemented, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } catch (ServerErrorException ex) {
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.server_error, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } catch (ConnectException ex) {
            // ConnectException and SocketTimeoutException are caught before their superclasses
            // SocketException and IOException, because Java rejects a subclass catch that a
            // superclass catch would already cover.
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.server_unreachable, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } catch (UnknownHostException ex) {
            Utils.e(WORKER_TAG, "Unknown host");
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.unknown_host, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } catch (SocketException ex) {
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.server_unreachable, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } catch (SocketTimeoutException ex) {
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.server_not_responding, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } catch (IOException ex) {
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.communication_breakdown, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } catch (Exception ex) {
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            if (!autoImport) {
               keyserverManager.notifyUser(R.string.operation_unsuccessful, "com.velralor.keyring.LOOKUP_KEYSERVER");
            }
            ret = true;
         } finally {
            // Disconnects and drops the transaction for every id, so the next doLookup starts with
            // a fresh HttpTransact.
            if (transact != null) {
               transact.disconnect();
               transact = null;
            }
         }
         return ret;
      }
   }

   /**
    * Uploads a certificate file to the keyserver's /pks/add endpoint as a form POST and reports
    * the outcome to the user.
    */
   private class ExportWorker extends Thread {

      private final String WORKER_TAG = ExportWorker.class.getName();
      private String armoredCert;
      private String keyserver;
      private HttpTransact transact;
      private KeyserverManager keyserverManager;

      /**
       * armoredCert is used as a file path, not as certificate text.
       */
      private ExportWorker(String armoredCert, String keyserver, KeyserverManager keyserverManager) {
         this.keyserverManager = keyserverManager;
         this.armoredCert = armoredCert;
         this.keyserver = keyserver;
      }

      @Override
      public void run() {
         Utils.v(WORKER_TAG, "run()");
         File exportFile = null;
         FileInputStream fis = null;
         try {
            String queryString = "http://" + keyserver + ":" + PORT + "/pks/add";
            URL url = new URL(queryString);
            StringBuffer sb = new StringBuffer();
            // The certificate is read from the file named by armoredCert.
            exportFile = new File(armoredCert);
            // A missing file is only logged: no notification is sent, and exportComplete() still
            // runs in finally.
            if (!exportFile.exists()) {
               Utils.w(TAG, "File to export does not exist: " + armoredCert);
               exportFile = null;
            } else {
               fis = new FileInputStream(exportFile);
               // Reads with the platform default charset, one character at a time, into the
               // buffer.
               InputStreamReader isr = new InputStreamReader(fis);
               int i;
               while ((i = isr.read()) != -1) {
                  sb.append((char) i);
               }
               String certificate = sb.toString();
               Utils.v(TAG, certificate);
               // The armor is URL-encoded into the single keytext form field; the one-argument
               // encode uses the platform default charset.
               String postData = "keytext=" + URLEncoder.encode(certificate);
               transact = new HttpTransact(url, postData, this);
               Utils.d(WORKER_TAG, "Starting HTTP communication thread");
               try {
                  // Same monitor handshake as in LookupWorker: the transaction cannot notify
                  // before this thread is waiting, and the wait lasts at most 34 s.
                  synchronized (this) {
                     transact.start();
                     wait(34000L);
                  }
               } catch (InterruptedException ex) {
                  Utils.w(WORKER_TAG, "Interrupted");
               }
               // getResult rethrows any stored failure; a null body means no outcome arrived in
               // time, so it is reported as a timeout.
               if (transact.getResult() == null) {
                  throw new SocketTimeoutException("No answer from keyserver");
               }
               keyserverManager.notifyUser(R.string.certificate_exported_successfully, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
            }
         } catch (NoSuchServiceException ex) {
            Utils.e(WORKER_TAG, "No such service");
            keyserverManager.notifyUser(R.string.no_such_service, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (NotImplementedException ex) {
            Utils.e(TAG, "Not implemented");
            keyserverManager.notifyUser(R.string.not_implemented, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (ServerErrorException ex) {
            Utils.e(WORKER_TAG, "Server error: " + ex.getMessage(), ex);
            keyserverManager.notifyUser(R.string.server_error, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (ConnectException ex) {
            Utils.e(WORKER_TAG, "Connect exception: " + ex.getMessage(), ex);
            keyserverManager.notifyUser(R.string.server_unreachable, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (UnknownHostException ex) {
            Utils.e(WORKER_TAG, "Unknown host");
            keyserverManager.notifyUser(R.string.unknown_host, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (SocketException ex) {
            Utils.e(WORKER_TAG, "Socket exception: " + ex.getMessage(), ex);
            keyserverManager.notifyUser(R.string.server_unreachable, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (SocketTimeoutException ex) {
            Utils.e(WORKER_TAG, "Socket timeout exception: " + ex.getMessage(), ex);
            keyserverManager.notifyUser(R.string.server_not_responding, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (IOException ex) {
            Utils.e(WORKER_TAG, "IO exception: " + ex.getMessage(), ex);
            keyserverManager.notifyUser(R.string.communication_breakdown, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } catch (Exception ex) {
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            keyserverManager.notifyUser(R.string.operation_unsuccessful, "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
         } finally {
            if (transact != null) {
               transact.disconnect();
               transact = null;
            }
            if (fis != null) {
               try {
                  fis.close();
               } catch (IOException ex) {
                  Utils.w(TAG, "Error closing file input stream: " + ex.getClass().getName() + ": " + ex.getMessage());
               }
            }
            // Any file that existed joins the temp files whether or not the upload succeeded, so
            // cleanup() removes it.
            if (exportFile != null) {
               getInstance().addTempFile(exportFile);
            }
            // Always clears the export slot, even after a failure, so export() accepts the next
            // request.
            getInstance().exportComplete();
         }
         Utils.d(WORKER_TAG, "completed");
      }
   }

   /**
    * Runs an op=index search, parses the plain-text index into SearchResults, and hands them to
    * Utils.setKeyserverSearchResults; a newer query can cancel it.
    */
   private class QueryWorker extends Thread {

      private final String WORKER_TAG = QueryWorker.class.getName();
      private String queryString;
      private String keyserver;
      private KeyserverManager keyserverManager;
      /**
       * Set by cancel(); once it is set, no results are published and queryComplete() is not
       * called.
       */
      private boolean canceled;
      private HttpTransact transact;

      private QueryWorker(String queryString, String keyserver, KeyserverManager keyserverManager) {
         this.queryString = queryString;
         this.keyserver = keyserver;
         this.keyserverManager = keyserverManager;
      }

      private String getQueryString() {
         return queryString;
      }

      /**
       * Synchronized on the worker, so it runs before run() starts, after run() ends, or while
       * run() is parked in wait(), which releases the monitor; in that last case it also cancels
       * the pending transaction.
       */
      private synchronized void cancel() {
         Utils.v(WORKER_TAG, "cancel()");
         canceled = true;
         if (transact != null) {
            transact.cancel();
         }
      }

      /**
       * Holds the worker's monitor for the whole run except inside wait(), which is where cancel()
       * can step in.
       */
      @Override
      public synchronized void run() {
         Utils.v(WORKER_TAG, "run()");
         try {
            // A query canceled before it started never contacts the server.
            if (canceled) {
               Utils.d(WORKER_TAG, "Already canceled");
               return;
            }
            String searchTerms;
            try {
               searchTerms = URLEncoder.encode(queryString, UTF8);
            } catch (UnsupportedEncodingException ex) {
               Utils.w(WORKER_TAG, "UTF8 not supported?? Can't execute query.");
               return;
            }
            // This local shadows the field; it is the full request URL with the URL-encoded search
            // text, so for example "two words" becomes two+words.
            String queryString = "http://" + keyserver + ":" + PORT + "/pks/lookup?op=index&search=" + searchTerms;
            Utils.d(WORKER_TAG, "Url for query: " + queryString);
            String result = xact(queryString);
            // Null means the query was canceled or no outcome arrived in time; neither case is
            // reported.
            if (result != null) {
               ArrayList<SearchResult> queryResults = parseQueryResults(result);
               Utils.i(TAG, "Keyserver query returned " + queryResults.size() + " results");
               Utils.setKeyserverSearchResults(queryResults);
               keyserverManager.notifyUser(R.string.success, "com.velralor.keyring.QUERY_KEYSERVER");
               Utils.d(WORKER_TAG, "Query completed successfully");
            }
         } catch (NotImplementedException ex) {
            Utils.e(TAG, "Not implemented");
            keyserverManager.notifyUser(R.string.not_implemented, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (TooManySearchResultsException ex) {
            Utils.e(WORKER_TAG, "Too many results");
            keyserverManager.notifyUser(R.string.too_many_search_results, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (NoSearchResultsException ex) {
            Utils.e(WORKER_TAG, "No search results");
            keyserverManager.notifyUser(R.string.no_search_results, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (QueryTooShortException ex) {
            Utils.e(WORKER_TAG, "Query too short");
            keyserverManager.notifyUser(R.string.query_too_short, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (UnknownKeyException ex) {
            Utils.e(WORKER_TAG, "Unknown key");
            keyserverManager.notifyUser(R.string.unknown_key, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (NoSuchServiceException ex) {
            Utils.e(WORKER_TAG, "No keys available");
            keyserverManager.notifyUser(R.string.no_keys_available, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (ServerErrorException ex) {
            Utils.e(WORKER_TAG, "Server error: " + ex.getMessage());
            keyserverManager.notifyUser(R.string.server_error, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (ConnectException ex) {
            Utils.e(WORKER_TAG, "Connect exception: " + ex.getMessage());
            keyserverManager.notifyUser(R.string.server_unreachable, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (UnknownHostException ex) {
            Utils.e(WORKER_TAG, "Unknown host");
            keyserverManager.notifyUser(R.string.unknown_host, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (SocketException ex) {
            Utils.e(WORKER_TAG, "Socket exception: " + ex.getMessage());
            keyserverManager.notifyUser(R.string.server_unreachable, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (SocketTimeoutException ex) {
            Utils.e(WORKER_TAG, "Socket timeout exception: " + ex.getMessage());
            keyserverManager.notifyUser(R.string.server_not_responding, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (IOException ex) {
            Utils.e(WORKER_TAG, "IO exception: " + ex.getClass().getName() + ": " + ex.getMessage());
            keyserverManager.notifyUser(R.string.communication_breakdown, "com.velralor.keyring.QUERY_KEYSERVER");
         } catch (Exception ex) {
            Utils.e(WORKER_TAG, ex.getMessage(), ex);
            keyserverManager.notifyUser(R.string.operation_unsuccessful, "com.velralor.keyring.QUERY_KEYSERVER");
         } finally {
            if (transact != null) {
               transact.disconnect();
               transact = null;
            }
            // A canceled worker has already been replaced in queryWorker by query(), so it must
            // not clear the field.
            if (!canceled) {
               getInstance().queryComplete();
            }
         }
      }

      /**
       * Starts the transaction and waits up to 34 s while holding this monitor, which the
       * transaction needs in order to notify. Returns null if the query was canceled meanwhile;
       * otherwise returns whatever getResult gives, including null when no outcome arrived in
       * time.
       */
      private synchronized String xact(String queryString) throws IOException, KeyserverException {
         Utils.v(WORKER_TAG, "xact()");
         URL url = new URL(queryString);
         transact = new HttpTransact(url, this);
         Utils.d(WORKER_TAG, "Starting HTTP communication thread");
         transact.start();
         try {
            wait(34000L);
         } catch (InterruptedException ex) {
            Utils.w(WORKER_TAG, "Interrupted");
         }
         String ret = null;
         if (canceled) {
            Utils.d(WORKER_TAG, "Canceled");
         } else {
            ret = transact.getResult();
         }
         return ret;
      }

      /**
       * Scans the index text for pub entries; each match becomes one SearchResult with its key
       * size, algorithm, key id, revocation flag and user ids.
       */
      private synchronized ArrayList<SearchResult> parseQueryResults(String result) {
         Utils.v(WORKER_TAG, "parseQueryResults()");
         Utils.v(WORKER_TAG, result);
         ArrayList<SearchResult> queryResults = new ArrayList<SearchResult>();
         Matcher match = PUB_KEY_LINE.matcher(result);
         while (match.find()) {
            Utils.d(WORKER_TAG, "I have a result");
            try {
               SearchResult searchResult = new SearchResult();
               String keysize = match.group(1);
               Utils.d(WORKER_TAG, "Keysize: " + keysize);
               // The key size digits are parsed as an int; a value beyond int range throws
               // NumberFormatException, which the IllegalStateException handler does not catch, so
               // it ends the whole parse.
               searchResult.setKeysize(Integer.parseInt(keysize));
               String algorithm = match.group(2);
               Utils.d(WORKER_TAG, "Algorithm: " + algorithm);
               searchResult.setAlgorithm(algorithm);
               String longKeyId = match.group(3);
               Utils.i(WORKER_TAG, "Long key id: " + longKeyId);
               searchResult.setLongKeyId(longKeyId);
               match.group(4);
               ArrayList<String> userids = new ArrayList<String>();
               String userid;
               boolean isRevoked = false;
               // First-line text starting with "*** KEY" marks the key as revoked and is not kept
               // as a user id; extra indented lines are still collected.
               if (match.group(5).startsWith("*** KEY")) {
                  Utils.i(WORKER_TAG, "Key has been revoked");
                  isRevoked = true;
               } else {
                  userid = match.group(5);
                  // Tags are stripped first, then Html.fromHtml decodes entities; for example, "<a
                  // href=x>Test &amp; Demo</a>" becomes "Test & Demo".
                  userid = userid.replaceAll("<.*?>", "");
                  userid = Html.fromHtml(userid).toString();
                  Utils.d(TAG, "Userid: " + userid);
                  userids.add(userid);
               }
               // Group 6 is empty for a key with a single user id.
               if (match.group(6).length() > 0) {
                  Matcher userIdMatch = USER_ID_LINE.matcher(match.group(6));
                  while (userIdMatch.find()) {
                     userid = userIdMatch.group(1);
                     userid = userid.replaceAll("<.*?>", "");
                     userid = Html.fromHtml(userid).toString();
                     Utils.d(TAG, "Userid: " + userid);
                     userids.add(userid);
                  }
               }
               searchResult.setRevoked(isRevoked);
               searchResult.setUserids(userids);
               queryResults.add(searchResult);
            } catch (IllegalStateException ex) {
               Utils.w(WORKER_TAG, "Unable to parse portion of results");
            }
         }
         return queryResults;
      }
   }
}
