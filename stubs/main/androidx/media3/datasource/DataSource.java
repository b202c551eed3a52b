// Stand-in for Media3's DataSource interface, written for this project's callers.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.util.Map;

public interface DataSource {
  void addTransferListener(TransferListener transferListener);

  /** Opens the source; returns the bytes that can be read, or C.LENGTH_UNSET. */
  long open(DataSpec dataSpec) throws IOException;

  /** Reads up to length bytes; -1 (C.RESULT_END_OF_INPUT) at the end. */
  int read(byte[] buffer, int offset, int length) throws IOException;

  Uri getUri();

  Map<String, java.util.List<String>> getResponseHeaders();

  void close() throws IOException;

  interface Factory {
    DataSource createDataSource();
  }
}
