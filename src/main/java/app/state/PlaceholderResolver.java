/*
 * Expands placeholder tokens such as __NOW__ or __LAT__ in a string into runtime values, and holds
 * a shared map of named variables that are substituted after them. resolve checks each token in a
 * fixed order, reads most values from the CommSettings shared preferences, and returns null if any
 * step throws. isSubstitutable reports whether resolve would find anything to expand, and
 * setVariable updates entries in the variables map that both of them use. Each instance also pairs
 * a name with a callback that receives every value passed to setValue.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.MacAddressHelper;
import com.beldevio.android.appexe.core.StepCounterManager;
import com.beldevio.android.appexe.utils.LogUtil;

import format.DateFormatter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import model.JsonObject;

public class PlaceholderResolver {
  public static String lastValue = "";


  private ValueCallback callback;

  /**
   * Last value given to setValue; it stays null until the first call.
   */
  private String pendingValue;

  private String name;

  private boolean enabled;

  public PlaceholderResolver(String name, ValueCallback cb) {
    this.name = name;
    this.enabled = true;
    this.callback = cb;
  }

  /**
   * Stores the value first, so notifyCallback delivers this latest value; notifyCallback can also
   * be called on its own to resend it.
   */
  public void setValue(String val) {
    pendingValue = val;
    notifyCallback();
  }

  /**
   * The callback comes from the constructor, which does not check it, so a null callback makes
   * this throw.
   */
  public void notifyCallback() {
    callback.onValue(pendingValue);
  }

  public String getName() {
    return name;
  }

  /**
   * Shared by all callers. Keys are the literal strings searched for inside resolved text, and
   * values are their replacements. setVariable only changes keys already present, so new entries
   * must be put into the map directly.
   */
  public static HashMap<String, String> variables = new HashMap<String, String>();

  /**
   * Stops at the first key found as a substring, so a key embedded in longer text counts; an empty
   * map gives false.
   */
  static boolean containsVariable(String str) {
    Iterator<Entry<String, String>> iterator = variables.entrySet().iterator();
    while (iterator.hasNext()) {
      Entry<String, String> varTemp = iterator.next();
      if (str.contains(varTemp.getKey())) {
        LogUtil.debug("appVariables", str + " contains ::" + varTemp.getKey());
        return true;
      }
    }
    return false;
  }


  /**
   * Tokens are handled one after another on the running result, so text inserted by an earlier
   * step is visible to later checks. Four steps (__OSVER__, __FILENAME__, __ERR_MSG__ and
   * __ERR_CODE__) replace the whole string rather than just the token. Any exception that escapes
   * a step is logged and makes the result null.
   */
  public static String resolve(String str, JsonObject member) {
  	  SharedPreferences preferences;
     try
     {
      if(str.contains("__NOW__"))
      {
    	  try
          {
        	  // If formatting the current time throws, resolve returns null at once and skips
        	  // every remaining token.
        	  str = str.replace("__NOW__", DateFormatter.now());
          }
          catch(Exception e)
          {
        	  LogUtil.logException(e);
             return null;
          }
      }
      
      if(str.contains("__CLIENTID__"))
      {
             // The client id comes from the pushnoti preference; an unset value replaces the token
             // with an empty string.
             preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
             String clientId = preferences.getString("pushnoti", "");
             str = str.replace("__CLIENTID__", clientId);
      }
      
      if(str.contains("__LAT__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);            
          // Latitude and longitude are stored as strings under keys named like their own tokens.
          String gpsLocation = preferences.getString("__LAT__", "");
          str = str.replace("__LAT__", gpsLocation);
      }

      if(str.contains("__LONG__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);            
          String gpsLocation = preferences.getString("__LONG__", "");
          str = str.replace("__LONG__", gpsLocation);
      }
      
        if(str.contains("__STEPCOUNTER__"))
        {
            preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            // The count is stored as a float, and the int cast drops the fraction, so 1234.9
            // becomes "1234".
            float stepCounterFloat = preferences.getFloat(StepCounterManager.sessionStepsKey, (float) 0);

            int stepsInt = (int) stepCounterFloat;
            String steps = String.valueOf(stepsInt);
            str =str.replace("__STEPCOUNTER__",steps);
        }

      if(str.contains("__ADDRESS__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);            
          String gpsLocation = preferences.getString("__LAT__", "");
          // With no stored latitude this step is skipped and __ADDRESS__ stays in the text. If a
          // latitude is stored but __LONG__ is empty, parseDouble throws and the whole resolve
          // returns null.
          if(!gpsLocation.equalsIgnoreCase(""))
          {
	          double latitude = Double.parseDouble(gpsLocation);
	          String longitude = preferences.getString("__LONG__", "");
	          double longd = Double.parseDouble(longitude);
	          String address = MobMap2.reverseGeocode(latitude, longd);
	          str = str.replace("__ADDRESS__", address);
          }
      }
      if(str.contains("__PINCODE__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String value = preferences.getString("__PINCODE__", "");
          str = str.replace("__PINCODE__", value);
      }

      if(str.contains("__GPSSPD__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String gpsspeed = preferences.getString("__GPSSPD__", "");
          // An empty stored speed leaves the __GPSSPD__ token in place instead of removing it.
          if(!gpsspeed.equalsIgnoreCase(""))
          {
              str = str.replace("__GPSSPD__", ""+gpsspeed);
          }
      }
      
      // Unlike most tokens, this one is compared with the whole string, so __GPSDATE__ inside
      // longer text is not resolved here.
      if(str.equalsIgnoreCase("__GPSDATE__"))
      {
	      preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String gpsdate = preferences.getString("__GPSDATE__", "");
      	  if(!gpsdate.equalsIgnoreCase(""))
      	  {
      	     str = str.replace("__GPSDATE__", ""+ gpsdate);
      	  }
      }
            
      if(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__MAPZOOM__", "") != null)
      {
    	  if (str.contains("__MAPZOOM__")) {
    		  preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
              String zoom = preferences.getString("__MAPZOOM__", "");
              str = str.replace("__MAPZOOM__", zoom);
          }
      }
      if(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__ACCESS_TOKEN__", "") != null)
      {
    	  if(str.contains("__ACCESS_TOKEN__"))
    	  {
    		  preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
              String accessToken = preferences.getString("__ACCESS_TOKEN__", "");
              str =  str.replace("__ACCESS_TOKEN__", accessToken);
    	  }
      }
      // As with __GPSDATE__, only a string that is exactly this token qualifies.
      if(str.equalsIgnoreCase("__ALT__"))
      {
	      preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String gpsalt = preferences.getString("__ALT__", "");
          str = str.replace("__ALT__",""+gpsalt);
      }

      if(str.contains("__BASEURL__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          // __BASEURL__, __PATH__ and __INSTANCENAME__ are all derived from the gBaseURL
          // preference.
          String gurl = preferences.getString("gBaseURL", "");
          str = str.replace("__BASEURL__",gurl);
      }
      

      if(str.contains("__APPVER__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String ver = preferences.getString("version", "");
          str = str.replace("__APPVER__",""+ ver);
      }
      
      if(str.contains("__PROJECTID__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String projectid = preferences.getString("projectid", "");
          str = str.replace("__PROJECTID__",""+ projectid);
      }

      if(str.contains("__PROJECTSTATE__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String state = preferences.getString("projectstate", "");
          str = str.replace("__PROJECTSTATE__",""+ state);
      }

      if(str.contains("__DID__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String androidid = preferences.getString("androidid", "");
          str = str.replace("__DID__", androidid);
      }
      
      if(str.contains("__PATH__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);            
          String gurl = preferences.getString("gBaseURL", "");
          
          // skip the first two segments of the base URL and keep the rest
          StringTokenizer st = new StringTokenizer(gurl, "/");
          st.nextToken();
          st.nextToken();
          String substr ="/";
          
          while (st.hasMoreTokens()) 
          {
              substr +=st.nextToken() + "/";
          }
          int len = substr.length();
          
          // Strips the leading and trailing slash, so "/inst/api/" becomes "inst/api". A base URL
          // with exactly two segments leaves "/", and substring(1, 0) then throws. With fewer than
          // two segments nextToken throws instead. Either way resolve returns null.
          substr = substr.substring(1, len-1);
          str = str.replace("__PATH__", substr);
      }
      if(str.contains("__INSTANCENAME__"))
      {
          preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
          String gurl = preferences.getString("gBaseURL", "");
          
          // second segment of the base URL
          StringTokenizer st = new StringTokenizer(gurl, "/");
          st.nextToken();
          String substr =st.nextToken();
          str = str.replace("__INSTANCENAME__", substr);
      }
      
      if(str.contains("__NUMREC__"))
      {
    	  try
          {
        	  preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
              // getInt throws if numrecord was saved with another type. In that case the catch
              // below sets the entire string, not just the token, to the literal __NUMREC__.
              int numrec = preferences.getInt("numrecord", 0);
              str = str.replace("__NUMREC__", ""+numrec);
          }
          catch(Exception e)
          {
              str = "__NUMREC__";
          }        
      }

      if(str.contains("__RANDOM__"))
      {
          int min = 0;
          int max = 100000000;
          Random r = new Random();
          int random = 0;
          // nextInt(100000001) plus 0 gives a value from 0 to 100000000 inclusive, drawn anew on
          // every call.
          random = r.nextInt(max + 1 - min) + min;
          str = str.replace("__RANDOM__", ""+random);
      }

      if(str.contains("__MACADDRESS__"))     
      {
          String MacAddr = MacAddressHelper.getInstance().getMacAddress();
          str = str.replace("__MACADDRESS__", MacAddr+"");
      }
      
      if(str.contains("__OS__"))
      	{
      		// A fixed value, read from no preference.
      		str = str.replace("__OS__", "ANDROID");
      	}
      	
      	if(str.contains("__OSVER__"))
      	{
      		StringBuilder builder = new StringBuilder();
            builder.append("android : ").append(android.os.Build.VERSION.RELEASE);

            // find the codename whose value matches the running SDK level
            Field[] fields = android.os.Build.VERSION_CODES.class.getFields();
            // Goes over every public field of VERSION_CODES. Each field whose int value equals
            // SDK_INT appends its name, giving text like "android : <release> : <NAME> :
            // sdk=<level>", with one such suffix per matching field.
            for (Field field : fields) {
                
                String fieldName = field.getName();
                int fieldValue = -1;

                try {
                    // The fields are static, so the object argument is ignored. A field that
                    // cannot be read as an int is logged and keeps -1, which never matches
                    // SDK_INT.
                    fieldValue = field.getInt(new Object());
                } catch (IllegalArgumentException e) {
            		LogUtil.logException(e);
                } catch (IllegalAccessException e) {
            		LogUtil.logException(e);
                } catch (NullPointerException e) {
            		LogUtil.logException(e);
                }

                if (fieldValue == android.os.Build.VERSION.SDK_INT) {
                    builder.append(" : ").append(fieldName).append(" : ");
                    builder.append("sdk=").append(fieldValue);
                }
            }
            // The built description replaces the whole input, and any text around __OSVER__ is
            // discarded.
            str = builder.toString();   		
      	}
      	
      	if(str.contains("__BLANK__"))
      	{
      		str = str.replace("__BLANK__", "");
      	}
      	
      	if(str.contains("__FILENAME__"))
      	{
      		preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
      		String filename = preferences.getString("fileName", "");
      		// The stored file name replaces the entire string, not only the token; __ERR_MSG__ and
      		// __ERR_CODE__ below work the same way.
      		str = filename;
      	}
      	
      	if(str.contains("__ERR_MSG__"))
      	{
      		preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
      		String errmsg = preferences.getString("__ERR_MSG__", "");
      		str = errmsg;
      	}
      	
      	if(str.contains("__ERR_CODE__"))
      	{
      		preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
      		String errcode = preferences.getString("__ERR_CODE__", "");
      		str = errcode;
      	}
      	
      	if(str.contains("__IMEI__"))
      	{
      		TelephonyManager telephonyManager = (TelephonyManager) AppExeMain.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
      		// Reads the device id through the telephony service of AppExeMain rather than AppMgr's
      		// context. Any exception here, for example one raised for a missing phone permission,
      		// makes resolve return null.
      		str = str.replace("__IMEI__", telephonyManager.getDeviceId());
      	}
      	
      	if(str.contains("__ROUTEDISTANCE__"))
      	{
      		preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            String distance = preferences.getString("distance", "");
            str = str.replace("__ROUTEDISTANCE__", distance);
      	}
      	
      	if(str.contains("__ROUTETIME__"))
      	{
      		preferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            // The route time comes from the duration preference.
            String distance = preferences.getString("duration", "");
            str = str.replace("__ROUTETIME__", distance);
      	}
      	String trimmed = str.trim();
        // If the trimmed input exactly names a variable, it is swapped for that variable's value
        // before the substring pass. The lookup uses the trimmed text, but when nothing matches
        // the untrimmed string is what flows on.
        if(variables.containsKey(trimmed))
        {
           str = variables.get(trimmed);
        }

      // Then every variable key still found inside the result is replaced, which covers keys that
      // appear within longer text.
      if(containsVariable(str))
      	{
      		str = replaceVariables(str);
      	}
      
     }
     catch(Exception exc)
     {
    	 LogUtil.logException(exc);
       return null;
     }

    return str;
}

/**
 * Walks the map once in HashMap order, which is unspecified, and replaces each key found in the
 * current string with its value. A replacement that brings in another key is only expanded if that
 * key is visited later, so the result can depend on iteration order.
 */
static String replaceVariables(String str)
{
    	Set<Entry<String, String>> set = variables.entrySet();
    	Iterator<Entry<String, String>> iterator = set.iterator();
    	while (iterator.hasNext()) 
    	{
    	   Entry<String, String> varTemp = iterator.next();
    	   if(str.contains(varTemp.getKey()))
    	   {
    		   LogUtil.debug("appVariables", varTemp.getKey()+"replaced :: "+variables.get(varTemp.getKey()));
    		   variables.get(varTemp.getKey());
    		   str = str.replace(varTemp.getKey(), variables.get(varTemp.getKey()));
    	   }
    	}
    	return str;
}

    /**
     * Covers the same token list as resolve, so a token added there needs a matching branch here.
     * The input is trimmed first. The bracketed form such as "[__NOW__]" matches in any letter
     * case, while the bare token must appear with exact case anywhere in the string. Null gives
     * false. If no token matches, the trimmed string still counts when it is a variable key or
     * contains one.
     */
    public static boolean isSubstitutable(String str)
    {
    	boolean flag = false;
    	if(str!=null)
    	{
    		str = str.trim();
	    	if(str.equalsIgnoreCase("[__NOW__]") || str.contains("__NOW__"))
	        {
	            flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__LAT__]") || str.contains("__LAT__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__LONG__]") || str.contains("__LONG__"))
	        {
	        	flag = true;
	        }
	       	else if(str.equalsIgnoreCase("[__GPSSPD__]") || str.contains("__GPSSPD__"))
	       	{
	           	flag = true;
	       	}
	       	else if(str.equalsIgnoreCase("[__ADDRESS__]") || str.contains("__ADDRESS__"))
	       	{
	       		flag = true;
	       	}
	       	else if(str.equalsIgnoreCase("[__PINCODE__]") || str.contains("__PINCODE__"))
	        {
	           	flag = true;
	        }else if(str.equalsIgnoreCase("[__GPSDATE__]") || str.contains("__GPSDATE__"))
	        {
	            flag = true;
	        }else if(str.equalsIgnoreCase("[__ALT__]") || str.contains("__ALT__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__BASEURL__]") || str.contains("__BASEURL__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__PROJECTID__]") || str.contains("__PROJECTID__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__PROJECTSTATE__]") || str.contains("__PROJECTSTATE__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__PATH__]") || str.contains("__PATH__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__INSTANCENAME__]") || str.contains("__INSTANCENAME__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__NUMREC__]") || str.contains("__NUMREC__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__OS__]") || str.contains("__OS__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__OSVER__]") || str.contains("__OSVER__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__CLIENTID__]") || str.contains("__CLIENTID__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__RANDOM__]") || str.contains("__RANDOM__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__DID__]") || str.contains("__DID__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__MACADDRESS__]")|| str.contains("__MACADDRESS__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__BLANK__]") || str.contains("__BLANK__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__FILENAME__]") || str.contains("__FILENAME__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__ERR_MSG__]") || str.contains("__ERR_MSG__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__ERR_CODE__]") || str.contains("__ERR_CODE__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__IMEI__]") || str.contains("__IMEI__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__APPVER__]") || str.contains("__APPVER__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__ROUTETIME__]") || str.contains("__ROUTETIME__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__ROUTEDISTANCE__]") || str.contains("__ROUTEDISTANCE__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__MAPZOOM__]") || str.contains("__MAPZOOM__"))
	        {
	        	flag = true;
	        }
	        else if(str.equalsIgnoreCase("[__ACCESS_TOKEN__]") || str.contains("__ACCESS_TOKEN__"))
	        {
	        	flag = true;
	        }else if(str.equalsIgnoreCase("[__STEPCOUNTER__]") || str.contains("__STEPCOUNTER__"))
            {
                flag = true;
            }

	        else
	        {
	           	if(PlaceholderResolver.variables.containsKey(str))
	           	{
	           		flag = true;
	           	}
	           	else if(PlaceholderResolver.containsVariable(str))
	           	{
				    flag = true;
			    }
    		}
    	}
    	return flag; 
    }
    
    public static int setVariable(String str, String value)
    {
    	int resp = -1;
    	// Only keys already in the map are updated, returning 1; an unknown key leaves the map
    	// unchanged and returns -1.
    	if(variables.containsKey(str))
    	{
    		variables.put(str, value);
    		resp = 1;
    	}
    	else
    	{
    		resp = -1;
    	}
    	return resp;
    }
}
