/*
 * Imports a peer's notes snapshot read from an open socket. run starts a background task that
 * calls receive. The task turns receive's return value, or any error, into a result code for the
 * listener. The task is kept in a disposable bag so that dispose can stop it. The receiver
 * parameters choose between a merge and a full commit.
 */
package com.selrovia.writenow.p2p.migration;

import android.content.Context;

import com.selrovia.writenow.p2p.base.ReceiverParams;

import com.selrovia.writenow.data.snapshot.SnapshotReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import tasks.AsyncTask;
import tasks.DisposableBag;

class ReceiverMigrationProcessor implements MigrationProcessor
{
  private final Context context;
  private final ReceiverParams receiverParams;
  private final DisposableBag disposables = new DisposableBag();

  private ReceiverMigrationProcessor(Context context, ReceiverParams receiverParams)
  {
    this.context = context;
    this.receiverParams = receiverParams;
  }

  public static ReceiverMigrationProcessor create(Context context, ReceiverParams receiverParams)
  {
    return new ReceiverMigrationProcessor(context, receiverParams);
  }

  /**
   * Reads the sender's snapshot from the socket and merges it into, or puts it in place of, the
   * app's notes, as the receiver parameters say; the result code reaches the listener.
   */
  @Override
  public void run(Socket socket, ProgressListener listener)
  {
    AsyncTask.fromSupplier(() -> receive(socket))
        .onResult(code -> listener.onResult(code))
        .onError(e -> listener.onResult(3))
        .addTo(disposables);
  }

  /**
   * Returns 2 if the snapshot cannot be opened, 1 if the merge or commit reports success, and 3 if
   * it reports failure. An IOException is thrown on to run's error handler, which also reports 3.
   */
  private Integer receive(Socket socket) throws IOException
  {
    SnapshotReader reader = SnapshotReader.create(context);
    try (InputStream input = socket.getInputStream())
    {
      if (reader.open(input) != SnapshotReader.Result.SUCCESS)
      {
        return 2;
      }
      boolean imported = receiverParams.getMethod() == ReceiverParams.Method.MERGE
          ? reader.mergeIntoAppStorage()
          : reader.commit();
      return imported ? 1 : 3;
    }
    finally
    {
      // This runs after try-with-resources has closed the stream, on every path including
      // exceptions, so the reader is released even when open fails.
      reader.release();
    }
  }

  @Override
  public void dispose()
  {
    disposables.dispose();
  }
}
