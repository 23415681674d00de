/*
 * Posts a user's email address and message as a URL-encoded form to a fixed feedback endpoint. It
 * reports success when the first line of the server's reply is "success", ignoring case. send is
 * the entry point: sendHttpRequest creates the httpClient field, which send then shuts down on
 * every path.
 */
package com.selrovia.writenow.datamanagement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackSender
{
	private static final String FEEDBACK_URL = "http://feedback-server.example/send_feedback.php";
	
	/**
	 * Sent as the "email" and "message" form fields.
	 */
	private String email, message;
	private HttpClient httpClient;
	
	public FeedbackSender(String email, String message)
	{
		this.email = email;
		this.message = message;
	}
	
	/**
	 * Returns true only when the reply's first line equals "success", ignoring case. Any other
	 * line, any exception while reading, or no response at all gives false.
	 */
	public boolean send()
	{
		HttpResponse response = sendHttpRequest();
		
		if (response == null)
		{
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		
		// Closed in the finally block together with the connection-manager shutdown, so both
		// happen on the success and the failure returns alike.
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = reader.readLine();
			
			if (line.equalsIgnoreCase("success"))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (Exception e)
			{
				
			}
			httpClient.getConnectionManager().shutdown();
		}
		
		return false;
	}
	
	/**
	 * Connects to the feedback PHP file via post method and sends the email address and
	 * message parameters.
	 * @return The server's response, or null if the request failed.
	 */
	private HttpResponse sendHttpRequest()
	{
		httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(FEEDBACK_URL);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("message", message));
		
		// Any exception while encoding the form or executing the request is swallowed and shows up
		// as a null response.
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			return httpClient.execute(httpPost);
		}
		catch (Exception e)
		{
			
		}
		
		return null;
	}
}
