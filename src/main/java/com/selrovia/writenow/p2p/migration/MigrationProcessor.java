package com.selrovia.writenow.p2p.migration;

import java.net.Socket;

/**
 * One data transfer run over an already connected socket.
 */
interface MigrationProcessor
{
  void process(Socket socket, MigrationProgressListener listener);
  
  /**
   * Called from the activity's onDestroy; it may run while process is still busy.
   */
  void dispose();
  
  interface MigrationProgressListener
  {
    void onStatus(String status);
    
    void onProgress(int percentage);
  }
}
