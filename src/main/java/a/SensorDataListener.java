/*
 * Handles each batch of sensor readings by matching channel names, and publishes the x axis to
 * SensorState.axisX as a 16.16 fixed-point value.
 */
package a;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

final class SensorDataListener implements DataListener

{	public final void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost)
	{ 
		Data d = null; 
		for(int i = 0; i<data.length; i++)
		{
			d = data[i]; 			
			               			
			String axisName = d.getChannelInfo().getName(); 
			if(axisName.compareTo("axis_x") == 0)
			{
				// inverted reading, scaled to 16.16 fixed point and divided by 1000
				int val = -1*d.getIntValues()[0];
				// Shifting before dividing keeps the fraction: a reading of 500 becomes -500, then
				// -32768000, then -32768, which is -0.5 in 16.16.
				val<<=16;
				val = val/1000;
				SensorState.axisX = val;
			}
			else if(axisName.compareTo("axis_y") == 0) 
			{    
				d.getIntValues();    
			}
			else if(axisName.compareTo("axis_z") == 0) 
			{    
				d.getIntValues();      
			}
		}		
	}
}
