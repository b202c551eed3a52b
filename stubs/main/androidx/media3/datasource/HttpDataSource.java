// Stand-in for Media3's HttpDataSource, its Factory and exceptions, written for this project's callers.
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Declares the HTTP source contract and its failures. Unlike Media3, the exceptions carry no open,
 * read or close type, and a bad status keeps no response message or body.
 */
public interface HttpDataSource extends DataSource {
  int getResponseCode();

  interface Factory extends DataSource.Factory {
    @Override
    HttpDataSource createDataSource();

    Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties);
  }

  class HttpDataSourceException extends DataSourceException {
    public final DataSpec dataSpec;

    public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int reason) {
      super(message, cause, reason);
      this.dataSpec = dataSpec;
    }
  }

  /** The response's Content-Type was refused by the factory's predicate. */
  final class InvalidContentTypeException extends HttpDataSourceException {
    public final String contentType;

    public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
      super("Invalid content type: " + contentType, null, dataSpec,
          PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE);
      this.contentType = contentType;
    }
  }

  /** The response's status was outside 2xx. */
  final class InvalidResponseCodeException extends HttpDataSourceException {
    public final int responseCode;
    public final Map<String, List<String>> headerFields;

    public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields, DataSpec dataSpec) {
      super("Response code: " + responseCode, null, dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
      this.responseCode = responseCode;
      this.headerFields = headerFields;
    }
  }
}
