/*
 * Android versions of the platform services: the device ID as PIN, the installed package version,
 * asset streams that prefer a gzipped copy, images decoded from those assets, a browser intent,
 * vibration, ad visibility and HTTP requests. The license key is kept in the "TanksPrefs" shared
 * preferences by setLicenseKey, while hasLicense here returns true without consulting it.
 */
package com.zalmetra.tanks.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.android.net.HttpGetImp;
import com.zalmetra.tanks.graphics.Image;
import com.zalmetra.tanks.net.HttpGet;
import com.zalmetra.tanks.utils.BufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ADPlatform extends Platform {

   private Activity 		  m_Activity;
   private AssetManager     m_AssetManager;
   private Vibrator         m_Vibrator;

   /**
    * Returns null when no key has been stored.
    */
   private String	getLicenseKey() {
      SharedPreferences prefs = m_Activity.getSharedPreferences("TanksPrefs", 0);
      return prefs.getString("LicenseKey", null);
   }
   
   public ADPlatform(Activity activity) {

      m_Activity       = activity;
      m_AssetManager   = m_Activity.getAssets();
      // The vibrator service is fetched once and reused by startVibrate.
      m_Vibrator       = (Vibrator)m_Activity.getSystemService(Context.VIBRATOR_SERVICE);

   }

	public String getOSName() {
	   return "android-5";
	}

	public String getDeviceName() {
	   return "Droid";
	}	

	public String getVersion() {
	   // Get version name
      PackageManager packageManager = m_Activity.getPackageManager();
      String s = null;

      try {
         // The package name is fixed in code; if no package of that name is found the
         // NameNotFoundException is swallowed and null is returned.
         PackageInfo pi = packageManager.getPackageInfo("com.zalmetra.tanks.android", 0);
         s = pi.versionName;
      }
      catch (PackageManager.NameNotFoundException e) {}

      return s;
	}

	public String getPIN() {
      // The device ID from the telephony service is the PIN that isValidLicenseKey shuffles and
      // hashes.
      TelephonyManager mTelephonyMgr = (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
      return mTelephonyMgr.getDeviceId();
	}
	
   public boolean hasLicense() {
      return true;
   }

	
   public boolean isSimulator() {
      return false;
   }

   
	public InputStream openResource(String fileName) {
      
	   //
      // Android resources need to be lowercase ONLY
      //
	   String resName = fileName.toLowerCase();
	   
	   // First try gzipped version
      InputStream in = null;
      try {
         in = m_AssetManager.open(resName + ".gz",AssetManager.ACCESS_STREAMING);
         if(in != null) {
            in = new GZIPInputStream(in);
            return in;
         }
      }
      catch (IOException e) {}
      
      // Try ungzipped;
      in = null;
      try {
         in = m_AssetManager.open(resName,AssetManager.ACCESS_STREAMING);
      }
      catch (IOException e) {
         in = null;
      }
      
      return in;
   }
   
	public Image loadImage(String fileName) {
      Image image = null;
      InputStream in = openResource(fileName);
      if(in != null) {
         // The whole stream is read into memory before decoding; a missing resource gives a null
         // image.
         byte[] buffer = BufferUtils.StreamToBytes(in);
         image = Image.createFromBytes(buffer,0,buffer.length);
      }

      return image;
   }

	public void openWebpage(String url) {
      Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
      m_Activity.startActivity(myIntent);	      
   }

	public void showAdMob(boolean bShow) {
	   // Only valid while the activity is a TanksActivity; any other activity, such as
	   // LicenseActivity, makes this cast throw.
	   TanksActivity tanks = (TanksActivity)m_Activity;
	   tanks.showAdView(bShow);
	}

   public HttpGet sendHttpGET(String url) throws java.io.IOException {
      return new HttpGetImp(url);
   }
	
	public void startVibrate(int msDuration) {
      m_Vibrator.vibrate(msDuration);
   }

   
	public void setLicenseKey(String key) {
      SharedPreferences prefs = m_Activity.getSharedPreferences("TanksPrefs", 0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("LicenseKey",key);
      // commit writes the preference synchronously before returning.
      editor.commit();
   }
	
	public Activity getActivity() {
	   return m_Activity;
	}

	public AssetManager getAssetManager() {
	   return m_AssetManager;
	}
	
}
