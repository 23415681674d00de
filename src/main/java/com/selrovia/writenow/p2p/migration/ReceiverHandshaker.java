/*
 * Receiving side of the peer handshake. It reports this app's version and the lowest peer version
 * it accepts. When the sender's handshake arrives, it takes the device name and confirmation code
 * from the extras and passes them to the listener. The host then answers by calling accept or
 * reject.
 */
package com.selrovia.writenow.p2p.migration;

import android.content.Context;

import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppVersion;

import app.handshake.ReceiverHandshake;

class ReceiverHandshaker extends ReceiverHandshake
{
  private final Context context;
  private ReceiverConfirmationListener confirmationListener;

  public interface ReceiverConfirmationListener
  {
    void onConfirmationRequest(String deviceName, String confirmationCode, boolean hasAccounts,
                               boolean canShowCode);
  }

  public ReceiverHandshaker(Context context)
  {
    this.context = Preconditions.checkNotNull(context);
  }

  public void accept()
  {
    sendAccept(null);
  }

  public void reject()
  {
    sendReject(null);
  }

  public void setConfirmationListener(ReceiverConfirmationListener confirmationListener)
  {
    this.confirmationListener = confirmationListener;
  }

  @Override
  public int getAppVersion()
  {
    return AppVersion.getVersionCode(context);
  }

  @Override
  public int getMinOtherAppVersion()
  {
    return 15;
  }

  @Override
  protected void onHandshakeReceived(JSONObject extras)
  {
    try
    {
      if (confirmationListener != null)
      {
        // hasAccounts is always passed as true and canShowCode as false, whatever the extras hold.
        confirmationListener.onConfirmationRequest(extras.getString("name"),
            extras.getString("confirmation"),
            true, false);
      }
    }
    catch (JSONException e)
    {
      // getString throws when the name or confirmation key is missing, so a malformed request
      // cancels the handshake instead of reaching the listener.
      cancel();
    }
  }
}
