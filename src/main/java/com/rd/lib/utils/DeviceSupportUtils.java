/*
 * Decides per device whether two features are supported by matching the upper-cased build brand
 * and model against blacklists. Each feature has a fixed table of {brand, model fragment} rows
 * plus a runtime list that callers extend with add methods and empty with clear methods. Entries
 * are stored as one joined string and split back when checked. getImageReaderFormat turns the RGBX
 * check into a pixel format, and getDeviceID builds a digit string from build field lengths.
 */
package com.rd.lib.utils;

import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DeviceSupportUtils {
	
	/**
	 * Null until the first add; entries are brand and model joined by the "^!___.^" separator and
	 * persist until the matching clear method runs.
	 */
	private static ArrayList<String> unKeyFrameList, unRgbxList;
	/**
	 * Rows are upper case because they are compared against upper-cased build values.
	 */
	private static String[][] keyFrameBlacklist = { {"HUAWEI", "HUAWEI P6"}, {"HUAWEI", "NEXUS"}, {"HUAWEI", "ALE"}, 
													{"HUAWEI", "EVA"}, {"HUAWEI", "VIE"}, {"HUAWEI", "LON-AL"}, 
													{"HUAWEI", "MHA-AL"}, {"HONOR", "STF"}, {"HONOR", "DUK"},
													{"HONOR", "KNT"}, {"HONOR", "H60"}, {"HONOR", "FRD"},
													{"HONOR", "PRA"}, {"HUAWEI", "MT"}, {"HUAWEI", "NXT"}};
	private static String[][] rgbxBlacklist = { { "SAMSUNG", "N7100" } };
	
	/**
	 * Resets only the key-frame list; the RGBX list has its own clearUnRgbxList.
	 */
	public static void clear() {
		if(null != unKeyFrameList) {
			unKeyFrameList.clear();
			unKeyFrameList = null;
		}
	}
	
	public static void addUnSupportAllKeyFrameDevice(String brand, String model) {
		if(!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
		    if(null == unKeyFrameList) {
		        unKeyFrameList = new ArrayList<String>();
		    }
		    // The pair is stored unchanged, so only an upper-case brand and model can ever match.
		    unKeyFrameList.add(brand + "^!___.^" + model);
		}
	}
    
    public static boolean checkSupportAllKeyFrame() {
    	String hardware = Build.HARDWARE.toUpperCase(Locale.ROOT);
    	if(!TextUtils.isEmpty(hardware)) {
	    	// Any hardware name containing "HI" reports no support before either blacklist is
	    	// consulted.
	    	if(hardware.contains("HI")) {
	    		return false;
	    	}
    	}
        String brand = Build.BRAND.toUpperCase(Locale.ROOT);
        String model = Build.MODEL.toUpperCase(Locale.ROOT);
        boolean isSupport = true;
        if (null != keyFrameBlacklist) {
            int length = keyFrameBlacklist.length;
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    if (isExists(keyFrameBlacklist[i], brand, model)) {
                        isSupport = false;
                        break;
                    }
                }
                // The runtime list is checked only when no fixed row matched.
                if(isSupport && null != unKeyFrameList) {
                    int size = unKeyFrameList.size();
                    if (size > 0) {
                        String[] strings = null;
                        for (int i = 0; i < size; i++) {
                        	try {
                        		// Pattern.quote is needed because the separator contains the regex
                        		// metacharacters ^ and ., which split would otherwise treat as
                        		// anchors and wildcards.
                        		strings = unKeyFrameList.get(i).split(Pattern.quote("^!___.^"));
                        	} catch(Exception e) {};
                            if (isExists(strings, brand, model)) {
                                isSupport = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isSupport;
    }
    
    public static boolean isExists(String[] strings, String brand, String model) {
        if (null == strings) {
            return false;
        }
        // The brand must be equal, case included, while the model only has to contain the
        // fragment: a row {"B", "M1"} matches model "M1-20" and also "XM1".
        return strings[0].equals(brand) && model.contains(strings[1]);
    }
    
    public static String getDeviceID() {
        // After "35" the concatenation is string-based, so each length % 10 is appended as one
        // digit: a BOARD of length 12 adds "2". The result is always 15 characters.
        return "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }
    
    public static void clearUnRgbxList() {
    	if(null != unRgbxList) {
    		unRgbxList.clear();
    		unRgbxList = null;
    	}
    }
    
    public static void addUnSupportRgbxIRDevice(String brand, String model) {
    	if(!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
		    if(unRgbxList == null) {
		    	unRgbxList = new ArrayList<String>();
		    }
		    unRgbxList.add(brand + "^!___.^" + model);
    	}
	}
    
    private static boolean isRgbxSupported() {
        String brand = Build.BRAND.toUpperCase(Locale.ROOT);
        String model = Build.MODEL.toUpperCase(Locale.ROOT);
        // A device with an empty model or brand cannot match any row, so it is treated as
        // supported.
        if (TextUtils.isEmpty(model)) {
            return true;
        }
        if(TextUtils.isEmpty(brand)) {
        	return true;
        }
        if(null == rgbxBlacklist) {
        	return true;
        }
        int length = rgbxBlacklist.length;
        if (length > 0) {
            boolean isSupport = true;
            for (int i = 0; i < length; i++) {
                if (isExists(rgbxBlacklist[i], brand, model)) {
                    isSupport = false;
                    break;
                }
            }
            if(isSupport && null != unRgbxList) {
                int size = unRgbxList.size();
                if (size > 0) {
                    String[] strings = null;
                    for (int i = 0; i < size; i++) {
                    	try {
                    		strings = unRgbxList.get(i).split(Pattern.quote("^!___.^"));
                    	} catch(Exception e) {};
                        
                        if (isExists(strings, brand, model)) {
                            return false;
                        }
                    }
                }
            }
            return isSupport;
        }
        return true;
    }
    
    public static int getImageReaderFormat() {
    	// Blacklisted devices get RGBA_8888 instead of RGBX_8888.
    	return isRgbxSupported() ? PixelFormat.RGBX_8888 : PixelFormat.RGBA_8888;
    }
}
