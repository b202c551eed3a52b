// Stand-in for Media3's DefaultHttpDataSource: real HTTP over HttpURLConnection, written for this
// project's callers (user agent, request properties, timeouts, redirects, ranges, content-type predicate).
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Sends one GET per open, following 3xx replies by hand, and passes the body and its byte counts
 * to the transfer listeners. Unlike Media3's class, a 200 reply to a request with a start position
 * is read from byte 0, with no bytes skipped, and the length comes from Content-Length alone.
 */
public final class DefaultHttpDataSource implements HttpDataSource {
  private static final int MAX_REDIRECTS = 20;

  public static final class Factory implements HttpDataSource.Factory {
    private String userAgent = "media3-standin";
    private int connectTimeoutMs = 8_000;
    private int readTimeoutMs = 8_000;
    private boolean allowCrossProtocolRedirects;
    private boolean keepPostFor302Redirects;
    private Map<String, String> requestProperties = Collections.emptyMap();
    private Predicate<String> contentTypePredicate;

    public Factory setUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Factory setConnectTimeoutMs(int connectTimeoutMs) {
      this.connectTimeoutMs = connectTimeoutMs;
      return this;
    }

    public Factory setReadTimeoutMs(int readTimeoutMs) {
      this.readTimeoutMs = readTimeoutMs;
      return this;
    }

    public Factory setAllowCrossProtocolRedirects(boolean allow) {
      this.allowCrossProtocolRedirects = allow;
      return this;
    }

    /** Kept as given: the stand-in only sends GET requests. */
    public Factory setKeepPostFor302Redirects(boolean keep) {
      this.keepPostFor302Redirects = keep;
      return this;
    }

    public Factory setContentTypePredicate(Predicate<String> predicate) {
      this.contentTypePredicate = predicate;
      return this;
    }

    @Override
    public Factory setDefaultRequestProperties(Map<String, String> properties) {
      this.requestProperties = new LinkedHashMap<>(properties);
      return this;
    }

    @Override
    public DefaultHttpDataSource createDataSource() {
      return new DefaultHttpDataSource(this);
    }
  }

  private final Factory f;
  private final List<TransferListener> listeners = new ArrayList<>();
  private HttpURLConnection connection;
  private InputStream stream;
  private DataSpec dataSpec;
  private int responseCode = -1;
  private Map<String, List<String>> responseHeaders = Collections.emptyMap();
  private Uri uri;
  private long bytesRemaining;

  private DefaultHttpDataSource(Factory factory) {
    this.f = factory;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    listeners.add(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    this.dataSpec = dataSpec;
    URL url = new URL(dataSpec.uri.toString());
    try {
      for (int redirects = 0; ; redirects++) {
        connection = connect(url, dataSpec.position);
        responseCode = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        // After too many redirects, or on a 3xx without Location, this stub stops following and
        // open then throws InvalidResponseCodeException for the 3xx. Media3 throws a
        // connection-failed HttpDataSourceException in both cases.
        if (responseCode / 100 != 3 || location == null || redirects >= MAX_REDIRECTS) break;
        // Media3 also refuses a redirect to any protocol other than http or https. Here any
        // protocol passes once cross-protocol redirects are allowed.
        URL next = new URL(url, location);
        connection.disconnect();
        if (!f.allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
          throw new HttpDataSourceException("Disallowed cross-protocol redirect", null, dataSpec,
              PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        url = next;
      }
    } catch (HttpDataSourceException e) {
      throw e;
    } catch (IOException e) {
      closeConnection();
      throw new HttpDataSourceException("Unable to connect", e, dataSpec, reasonFor(e));
    }
    uri = Uri.parse(url.toString());
    responseHeaders = headers(connection);
    if (responseCode < 200 || responseCode > 299) {
      Map<String, List<String>> headers = responseHeaders;
      closeConnection();
      throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
    }
    String contentType = connection.getContentType();
    if (f.contentTypePredicate != null && !f.contentTypePredicate.test(contentType)) {
      closeConnection();
      throw new InvalidContentTypeException(contentType, dataSpec);
    }
    try {
      stream = connection.getInputStream();
    } catch (IOException e) {
      closeConnection();
      throw new HttpDataSourceException("Unable to read", e, dataSpec, reasonFor(e));
    }
    for (TransferListener l : listeners) l.onTransferStart(this, dataSpec, true);
    long length = connection.getContentLengthLong();
    bytesRemaining = length >= 0 ? length : C.LENGTH_UNSET;
    return bytesRemaining;
  }

  private HttpURLConnection connect(URL url, long position) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(f.connectTimeoutMs);
    c.setReadTimeout(f.readTimeoutMs);
    c.setInstanceFollowRedirects(false);
    for (Map.Entry<String, String> e : f.requestProperties.entrySet()) {
      c.setRequestProperty(e.getKey(), e.getValue());
    }
    c.setRequestProperty("User-Agent", f.userAgent);
    if (position > 0) c.setRequestProperty("Range", "bytes=" + position + "-");
    c.setRequestProperty("Accept-Encoding", "identity");
    c.connect();
    return c;
  }

  private static Map<String, List<String>> headers(HttpURLConnection c) {
    Map<String, List<String>> out = new HashMap<>();
    for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
      if (e.getKey() != null) out.put(e.getKey(), e.getValue());
    }
    return out;
  }

  /**
   * Other IOExceptions give an unspecified I/O error here. Media3 gives a network-connection
   * failure for them, with separate codes for interruptions and blocked cleartext.
   */
  private static int reasonFor(IOException e) {
    if (e instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    if (e instanceof ConnectException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
    return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int n;
    try {
      n = stream.read(buffer, offset, length);
    } catch (IOException e) {
      throw new HttpDataSourceException("Read failed", e, dataSpec, reasonFor(e));
    }
    if (n < 0) {
      if (bytesRemaining > 0) {
        throw new HttpDataSourceException("Stream ended early", new EOFException(), dataSpec,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
      }
      return C.RESULT_END_OF_INPUT;
    }
    if (bytesRemaining > 0) bytesRemaining -= n;
    for (TransferListener l : listeners) l.onBytesTransferred(this, dataSpec, true, n);
    return n;
  }

  @Override
  public int getResponseCode() {
    return responseCode;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return responseHeaders;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() {
    boolean opened = stream != null;
    closeConnection();
    if (opened) for (TransferListener l : listeners) l.onTransferEnd(this, dataSpec, true);
  }

  private void closeConnection() {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ignored) {
        // nothing more to read
      }
      stream = null;
    }
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }
}
