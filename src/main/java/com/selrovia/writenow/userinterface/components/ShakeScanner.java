package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This class is used by Write Now 
 * to scan for shakes using the device's built in 
 * accelerometer.
 */

public class ShakeScanner implements SensorEventListener {
	
	// Static values
	private static final int SHAKE_THRESHOLD = 1200;
	private static final int SHAKE_COUNT = 5;
	
	// Listener variables
	private ShakeListener shakeListener;
	private SensorManager manager;
	
	// Accelerometer tracking variables
	private long lastUpdate;
	private float x, y, z;
	private float lastX, lastY, lastZ;
	private long shakeDetected;
	private int shakeCount;
	
	/**
	 * Create a ShakeScanner with the context this object will be used under.
	 * NOTE: Shake scanning will automatically start upon object creation, so don't 
	 * call startScanning() unless you previously called stopScanning().
	 * @param context A context that can manage sensor changes
	 */
	public ShakeScanner(Context context){
		startScanning(context);
	}

	/**
	 * Accelerometer method for when this class is registrered as a sensor listener.
	 */
	public void onSensorChanged(SensorEvent event) {

        // lastUpdate starts at 0, so the first event always passes the 25ms check. It is compared
        // with the previous reading, which also starts at 0.
        long curTime = System.currentTimeMillis();

        // We can get sensor events pretty fast, so only handle one once more than 25ms have passed
        if ((curTime - lastUpdate) > 25) {
        	
            float[] values = event.values;
        	
            long diffTime = (curTime - lastUpdate);
            
            lastUpdate = curTime;

            // Get the xyz values
            x = values[0];
            y = values[1];
            z = values[2];

            // This is the change in the sum of the three axes over elapsed time. For example, a
            // sum change of 4 over 30ms gives 4/30*10000, about 1333, which is over 1200.
            float speed = Math.abs(x+y+z - lastX - lastY - lastZ) / diffTime * 10000;
            if (speed > SHAKE_THRESHOLD) {

            	// Wait until we have seen SHAKE_COUNT quick shakes
            	if((System.currentTimeMillis() - shakeDetected) < 1000){
            		
            		shakeCount++;
            		
            		// The first shake leaves the count at 0, so the listener fires on the fifth
            		// fast reading in total (1 + 4 = SHAKE_COUNT).
            		if(shakeCount >= (SHAKE_COUNT - 1)){
            			
            			// Let the listener know about the shake
            			if(shakeListener != null){
            				shakeListener.onShake();
            			}
            			
            			// Reset now
            			shakeDetected = 0;
            			shakeCount = 0;
            			
            		}
            		
            	}else{
            		
            		// This is just the first shake..
            		shakeDetected = System.currentTimeMillis();
            		shakeCount = 0;
            		
            	}
            	
            }
            
            // The previous values are only updated for readings that pass the 25ms check, so speed
            // compares readings that are at least that far apart.
            lastX = x;
            lastY = y;
            lastZ = z;
            
        }
		
	}

	/**
	 * The sensor accuracy isn't really important for this application.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Not used...
	}

	/**
	 * This method registers with the context's sensor manager to track movement. If a 
	 * call to stopScanning() has been made, be sure to call this method again or else 
	 * the shake scanner will not recieve updates.
	 * @param context A context that can manage sensor changes
	 */
	public void startScanning(Context context){
		
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The manager is stored so stopScanning can unregister. Calling startScanning twice
        // without stopping registers again and starts a fresh shake count.
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI); 
		shakeDetected = 0;
		shakeCount = 0;
		
	}
	
	/**
	 * This method unregisters the ShakeScanner as a listener with the context that was 
	 * provided to the ShakeScanner. To turn the Scanner back on, call startScanning(). 
	 */
	public void stopScanning(){
		// This throws if the manager was never set, but the constructor always sets it.
		manager.unregisterListener(this);
	}
	
	/**
	 * This method sets the ShakeListener to be attached to this ShakeScanner.
	 * @param listener The listener to use
	 */
	public void setShakeListener(ShakeListener listener){
		this.shakeListener = listener;
	}
	
	/**
	 * The ShakeListener interface provides one method, "onShake()", 
	 * which can be implemented by any class that wishes to respond
	 * whenever the device has been shaken.
	 */
	public interface ShakeListener{
		public void onShake();
	}

}
