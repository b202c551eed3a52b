// Stand-in for Media3's TransferListener: told of each transfer's start, bytes and end.
package androidx.media3.datasource;

public interface TransferListener {
  void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

  void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
