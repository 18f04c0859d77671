/*
 * Reports whether the device's active network is connected or connecting, returning false when
 * there is no active network or when any exception occurs during the lookup.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils 
{

  public static boolean isOnLine(Context ctx)
  {
	boolean isOnline = false; 
   	try{
	   ConnectivityManager mgrConn;
       NetworkInfo workingNetworkInfo; 

	   mgrConn = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
       workingNetworkInfo =  mgrConn.getActiveNetworkInfo();

       if (    (mgrConn!=null) 
            && (workingNetworkInfo!=null) 
           )
       {
           if (workingNetworkInfo.isConnectedOrConnecting()) {
               isOnline = true;
           }
       }
	}	    
	 catch (Exception e) {
	//進入這裡代表沒網路~~
      }		
       
    return isOnline;     
  }
}
