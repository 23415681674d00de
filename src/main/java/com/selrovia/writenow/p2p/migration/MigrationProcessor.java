package com.selrovia.writenow.p2p.migration;

import java.net.Socket;

/**
 * One data transfer run over an already connected socket.
 */
interface MigrationProcessor
{
  void run(Socket socket, ProgressListener listener);
  
  /**
   * Called from the activity's onDestroy; it may run while run is still busy.
   */
  void dispose();
  
  interface ProgressListener
  {
    void onMessage(String message);
    
    void onPercent(int percent);

    /**
     * The end of the transfer: 1 done, 2 the snapshot could not be made or read, 3 the transfer
     * failed. A host that shows only the messages leaves it out.
     */
    default void onResult(int code)
    {
    }
  }
}
