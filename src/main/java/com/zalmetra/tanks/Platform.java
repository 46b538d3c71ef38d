/*
 * Base platform services, where most calls return null, false or do nothing, for a platform
 * subclass to override. The constructor registers each new object as the static Instance. License
 * checking derives an expected key from getPIN by shuffling its characters, appending a shared
 * key, hashing with MD5 and taking a fixed slice of the hash.
 */
package com.zalmetra.tanks;

import com.zalmetra.tanks.graphics.Image;
import com.zalmetra.tanks.net.HttpGet;
import com.zalmetra.tanks.utils.NetUtils;

import java.io.IOException;
import java.io.InputStream;

public class Platform {


	/**
	 * Set by every constructor, including subclasses, so it always refers to the most recently
	 * created platform.
	 */
	public static Platform Instance;



	public Platform() {
		Instance = this;
	}


	public String getOSName() {
	   return null;
	}

	public String getDeviceName() {
	   return null;
	}	
	
	public String getAppName() {
	   return "Tank Recon 3D";
	}

	public String getVersion() {
	   return null;
	}

	public String getCopyright() {
	   return "Copyright 2010 Sample Studio Ltd";
	}	
	public String getHomePageURL() {
	   return "http://www.sample-studio.example/";
	}

	//
	// License Key Generation
	//
   private final static int LIC_START  = 3;
   /**
    * The expected key is LIC_LEN characters of the hash string starting at LIC_START, meaning
    * indices 3 to 12.
    */
   private final static int LIC_LEN    = 10;
	private final static int LIC_OFFSET = 3;

   private final static char LIC_KEY[] = {
	   'P','L','A','C','E','H','O','L','D','E','R','0'
	};


	public String getPIN() {
	   return null;
	}

	public boolean hasLicense() {
	   return false;
	}

	/**
	 * Rejects null or empty input, and needs getPIN to return a non-null string because its length
	 * is taken directly.
	 */
	public boolean isValidLicenseKey(String testKey) {

      if((testKey == null) || (testKey.length() <= 0))
         return false;
      
      // Get our PIN (IMEI etc)
	   String pin = getPIN();
	   int lenPIN = pin.length();

	   // Offset shuffle PIN
      StringBuffer modPIN = new StringBuffer(pin);
      for(int index = 0;index < lenPIN;index++) {
         // The swap target comes from the unchanged pin, not modPIN. For "123": '1' gives
         // (49+3)%3=1, so "213"; '2' gives 53%3=2, so "231"; '3' gives 54%3=0, so "132".
         int swap = (pin.charAt(index)+LIC_OFFSET)%lenPIN;

         char temp = modPIN.charAt(index);
         modPIN.setCharAt(index,modPIN.charAt(swap));
         modPIN.setCharAt(swap,temp);
	   }

      // Generate our key
	   String sharedKey = new String(LIC_KEY);
      // The hash string from NetUtils.HashMD5 must be at least 13 characters long for this slice
      // to succeed.
      String key = NetUtils.HashMD5(modPIN.toString()+sharedKey).substring(LIC_START,LIC_START+LIC_LEN);

      // Compare
      if (testKey.equals(key)) {
         // The comparison is exact and case-sensitive.
         return true;
      }

	   return false;
	}

	public boolean isSimulator() {
	   return false;
	}

	public boolean isTouchScreen() {
      return true;
   }


	public InputStream openResource(String fileName) {
	   return null;
	}

	public Image loadImage(String fileName) {
	   return null;
	}

	public void openWebpage(String url) {
	}

	public void showAdMob(boolean bShow) {
	   // null op
	}

  public HttpGet sendHttpGET(String url) throws IOException {
     return null;
  }
  
	public void startVibrate(int msDuration) {
	}
   
}
