/*
 * Shows messages as short toasts and appends them to a text log on external storage, with both
 * paths gated by the shared static showToast flag. Publish first toasts on the Registry instance;
 * if that throws, it retries on the UI thread of the activity stored under "CurrentContext", or
 * else "MainContext". The three-argument Publish packs class, method and message into one block
 * and delegates.
 */
package log;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import general.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.GregorianCalendar;

public class LogPublisher
{
	/**
	 * When false, both toasts and file writes are skipped; nothing in this class sets it.
	 */
	public static boolean showToast;

	public static void Publish(final String message)
	{
		try
		{
			if (showToast)
				Toast.makeText(Registry.GetInstance(),message,Toast.LENGTH_SHORT).show();
		}
		catch (Exception innerException)
		{
			// Reached when the direct toast throws, such as from a thread without a looper;
			// posting to an activity's UI thread avoids that.
			try
			{
				Registry registry = Registry.GetInstance();
				final Activity currentActivity = (Activity)registry.GetAttribute("CurrentContext");
				if (currentActivity != null)
				{
					currentActivity.runOnUiThread(new Runnable(){
						public void run()
						{
						 Toast.makeText(currentActivity,message,Toast.LENGTH_SHORT).show();
						}
	
					});
				}
				else
				{
					// Used only when no current activity is stored; if neither is present, nothing
					// is shown.
					final Activity mainContext = (Activity)registry.GetAttribute("MainContext");
					if (mainContext != null)
					{
						mainContext.runOnUiThread(new Runnable(){
							public void run()
							{
							 Toast.makeText(mainContext,message,Toast.LENGTH_SHORT).show();
							}

						});
					}
				}
			}
			catch (Exception finalException)
			{
				if (finalException != null)
				   Log.d("LogPublisher",finalException.getMessage());
			}
		}
	}
	
	public static void Publish(String className, String methodName, String errorMsg)
	{
		try
		{
			String reportMessage = "Class: " + className + "\nMethod: " + methodName + "\nMessage: " + errorMsg;
			Publish(reportMessage);
		}
		catch (Exception exp)
		{
			
		}
	}

	public static void WriteToFile(String message)
	{ 
		BufferedWriter fileWriter = null;
		try
		{
			if (showToast)
			{
				final String logPublisherDir = "InCabin";
				File logPublisherDirectory = new File (Environment.getExternalStorageDirectory().getPath() + "/" + logPublisherDir + "/");
					  
					//If the log directory does not exist on external storage, create it
				if(!logPublisherDirectory.exists()) 
				{
					logPublisherDirectory.mkdir();
				}
				
				String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + logPublisherDir +  "/LogPublisher.txt";
				
						// if file does not exist, create it
				File logFile = new File(filePath);
				if(!logFile.exists())
				{
					logFile.createNewFile();
				}
			
				// Opening with true appends, so earlier entries stay in the file.
				fileWriter = new BufferedWriter(new FileWriter(logFile, true)); 
					
				// Each entry is the local time, the message and a dash line, each on its own line;
				// newLine then adds a blank line.
				fileWriter.append(GregorianCalendar.getInstance().getTime().toLocaleString() + Endl +message + Endl + "------------------------------"+Endl );
					//Place the caret at a new line, so future write operations will result in this information being written to new line.
				fileWriter.newLine();
					
				fileWriter.flush();
					//After write operation is over, close the stream
				fileWriter.close();
			}
		}
		catch (Exception exp)
		{
			Log.e("Error - WriteDatatofile - brLogMessages", exp.getMessage());
		}
		finally
		{
			// Closing again here covers a failure in append or flush, which skips the close inside
			// the try.
			try
			{
				if (fileWriter != null)
					fileWriter.close();
			}
			catch (Exception exp)
			{
			}
		}
	}
	
	static private final String Endl = "\n";
}
