/*
 * Sending side of the peer handshake. It makes one six-digit numeric confirmation code per
 * instance and sends it, with the given device's name, as the handshake extras. When waiting
 * begins, it hands the same code to a listener so the user can compare it with the code the
 * receiver shows.
 */
package com.selrovia.writenow.p2p.migration;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppVersion;
import app.util.RandomStrings;

import app.handshake.SenderHandshake;

class SenderHandshaker extends SenderHandshake
{
  private final Context context;
  private final WifiP2pDevice device;
  private final String confirmationCode;
  private SenderCodeListener confirmationListener;
  
  public interface SenderCodeListener
  {
    void onCodeReady(String code);
  }
  
  public SenderHandshaker(Context context, WifiP2pDevice device)
  {
    this.context = Preconditions.checkNotNull(context);
    this.device = Preconditions.checkNotNull(device);
    // The code is fixed for the instance's lifetime, so the value given to prepareWait's listener
    // matches the one sent in the extras.
    this.confirmationCode = RandomStrings.numericString(6);
  }
  
  @Override
  public int getAppVersion()
  {
    return AppVersion.getVersionCode(context);
  }
  
  @Override
  public int getMinOtherAppVersion()
  {
    // Same lowest peer app version as the receiving side accepts.
    return 15;
  }
  
  @Override
  protected JSONObject getExtras()
  {
    try
    {
      JSONObject extras = new JSONObject();
      extras.put("name", device.deviceName);
      extras.put("confirmation", confirmationCode);
      return extras;
    }
    catch (JSONException e)
    {
      // If the extras cannot be built, the handshake is cancelled and null is returned.
      cancel();
    }
    return null;
  }
  
  @Override
  protected void prepareWait()
  {
    if (confirmationListener != null)
    {
      confirmationListener.onCodeReady(confirmationCode);
    }
  }
  
  /**
   * Call this before waiting starts; if prepareWait finds the listener null, the code is never
   * shown.
   */
  public void setCodeListener(SenderCodeListener confirmationListener)
  {
    this.confirmationListener = confirmationListener;
  }
}
