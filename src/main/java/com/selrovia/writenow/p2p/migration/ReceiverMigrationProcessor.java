package com.selrovia.writenow.p2p.migration;

import android.content.Context;

import com.selrovia.writenow.p2p.base.ReceiverParams;

import java.net.Socket;

/**
 * Receiving-side processor; it keeps the receiver parameters chosen in the method dialog.
 */
class ReceiverMigrationProcessor implements MigrationProcessor
{
  private final Context context;
  private final ReceiverParams receiverParams;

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
   * Does nothing yet, so the listener never gets a status or progress call.
   */
  @Override
  public void process(Socket socket, MigrationProgressListener listener)
  {
  }

  @Override
  public void dispose()
  {

  }
}
