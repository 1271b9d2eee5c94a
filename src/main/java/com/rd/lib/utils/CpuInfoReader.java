/*
 * Works out the CPU family, ARM version and core count once and caches them in static fields for
 * the getters. readCpuAllInfo first tries the ABI list from getprop and parses /proc/cpuinfo only
 * when that list names neither ARM nor x86. The core count is filled in on both paths. Every flag
 * stays false and the count stays 0 until readCpuAllInfo has run, so it must be called before the
 * getters mean anything. getCpuName reads /proc/cpuinfo separately and touches no shared state.
 */
package com.rd.lib.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class CpuInfoReader {
	/**
	 * Set only by readCpuAllInfo and readAbilist; the getters below just return these cached
	 * values.
	 */
	private static boolean armCpu,x86Cpu;
	private static int cpuCoresCount;
	private static boolean armV7,armV8;
    
    public static boolean isSupportedCPU() {
        return isARMCPU() || isX86CPU();
    }
    
    public static boolean isARMCPU() {
        return armCpu;
    }
    
    public static boolean isX86CPU() {
        return x86Cpu;
    }
    
    public static int getCPUCoresCount() {
		return cpuCoresCount;
	}

	public static boolean isARMV7() {
		return armV7;
	}

	public static boolean isARMV8() {
		return armV8;
	}
	
	/**
	 * Returns the text after the first colon on the first line whose key contains "Hardware", up
	 * to any second colon and with its leading space kept. Returns an empty string when no such
	 * line exists and null when the file cannot be opened or read.
	 */
	public static String getCpuName() {
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader localBufferedReader = new BufferedReader(fr);
			String line = "";
			String result = "";

			while ((line = localBufferedReader.readLine()) != null) {
				String[] tmp = line.split(":");
				if (tmp.length > 1) {
					String key = tmp[0].trim();
					if (key.contains("Hardware")) {
						result = tmp[1];
						break;
					}
				}
			}
			localBufferedReader.close();
			fr.close();
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void readCpuAllInfo() {
		// Fall back to /proc/cpuinfo only when the ABI list gives no answer
		if(!readAbilist()) {
		    File file = new File("/proc/cpuinfo");
		    FileInputStream fis;
		    String line = "", key, value;
		    // A later duplicate key overwrites an earlier one, so when each core has its own
		    // block, the last block's values win.
		    Hashtable<String, String> hashtable = new Hashtable<String, String>();
		    try {
		        fis = new FileInputStream(file);
		        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		        while ((line = br.readLine()) != null) {
		            String[] array = line.split(":");
		            if (array.length > 1) {
		                key = array[0].trim();
		                // Only the segment between the first and second colon is kept, untrimmed,
		                // so the checks below match by substring.
		                value = array[1];
		                key = key.replace("\t", "");
		                hashtable.put(key, value);
		            }
		        }
		        fis.close();
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    value = "";

		    if (hashtable.containsKey("Processor") || hashtable.containsKey("model name")) {
		        if (hashtable.containsKey("Processor")) {
		            value = hashtable.get("Processor");
		        }
		        String processName = "";
		        if (null == value) {
		            value = "";
		        }
		        if (hashtable.containsKey("model name")) {
		        	processName = hashtable.get("model name");
		        }
		        armCpu = value.contains("ARM") || value.contains("AA")
		                || processName.contains("ARM") || processName.contains("AA");
		        if (armCpu) {
		            if (hashtable.containsKey("CPU architecture")) {
		                String archValue = hashtable.get("CPU architecture");
		                int cpuArch = 0;
		                try {
		                    // A non-numeric value leaves cpuArch at 0, so armV7 stays false; armV8
		                    // is never set on this path.
		                    cpuArch = Integer.parseInt(archValue.trim());
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		                if (cpuArch >= 7) {
		                    armV7 = true;
		                    if (value.contains("(v6l)")) {
		                        armV7 = false;
		                    }
		                }
		            }
		        }
		    }

		    if (hashtable.containsKey("flags") || hashtable.containsKey("vendor_id")) {
		        // A non-empty vendor_id decides alone, e.g. "GenuineIntel" sets x86Cpu; flags are
		        // tested for "sse" only when vendor_id is missing or empty.
		        value = hashtable.get("vendor_id");
		        if (TextUtils.isEmpty(value)) {
		            value = hashtable.get("flags");
		            if (!TextUtils.isEmpty(value)) {
		                x86Cpu = value.toLowerCase().contains("sse");
		            }
		        } else {
		            x86Cpu = value.toLowerCase().contains("intel");
		        }
		    }
		    hashtable.clear();
		}
		
		// Runs on both detection paths; older API levels count per-core sysfs directories instead.
		if (Build.VERSION.SDK_INT >= 17) {
            cpuCoresCount = Runtime.getRuntime().availableProcessors();
        } else {
        	cpuCoresCount = countCpuDirs();
        }
	}
	
	 private static int countCpuDirs() {
	        class CpuDirectoryFilter implements FilenameFilter {
	            @Override
	            public boolean accept(File dir, String filename) {
	                // Accepts names like cpu0 to cpu7 (giving 8) and rejects cpufreq or cpuidle,
	                // whose fourth character is not a digit.
	                return !filename.equals(".") && !filename.equals("..") 
	                    && dir.isDirectory() 
	                    && filename.startsWith("cpu")
	                    && filename.charAt(3) >= '0' && filename.charAt(3) <= '9';
	            }
	        }
	        File cpuDir = new File("/sys/devices/system/cpu/");
	        File[] cpus = cpuDir.listFiles(new CpuDirectoryFilter());
	        if (null != cpus && cpus.length > 0) {
	            return cpus.length;
	        }
	        // Reports one core when the listing fails or nothing matches.
	        return 1;
	    }

	private static boolean readAbilist() {
		try {
			Process process = Runtime.getRuntime().exec("getprop ro.product.cpu.abilist");
			InputStream inputStream = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			// Only the first output line is used; e.g. "arm64-v8a,armeabi-v7a" sets armCpu, armV7
			// and armV8 all true.
			String text = reader.readLine();
			boolean result = false;
			if (!TextUtils.isEmpty(text)) {
				text = text.toLowerCase();
				armCpu = text.contains("arm");
				if (armCpu) {
					armV7 = text.contains("v7");
					armV8 = text.contains("v8");
				} else {
					x86Cpu = text.contains("x86");
				}
				// A false result from empty output, an unrecognised list or an IOException makes
				// readCpuAllInfo fall back to /proc/cpuinfo; x86Cpu is not touched when "arm"
				// matched.
				result = armCpu || x86Cpu;
			}
			inputStream.close();
			reader.close();
			process.destroy();
			return result;
		} catch (IOException e) {
			return false;
		}
	}
}
