/*
 * Converts between numbers, sizes and date strings. convertUnit(long) scales a byte count to
 * Bytes, KB, MB or GB. convertUnit(String) turns an "nGB" string back into bytes. The date methods
 * format a millisecond time or the current time with fixed patterns.
 */
package com.cyvato.android.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class UnitUtils {

    public UnitUtils() {
    }
    
    public static String convertTime( long aMilliSecond ) {
	Date aDate = new Date(aMilliSecond);
	SimpleDateFormat aSDF = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.TAIWAN);
	return aSDF.format(aDate);
    }
    
    public static String getTimeNow(){
    	SimpleDateFormat aSDF = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",Locale.TAIWAN);
    return aSDF.format(new Date());
    }

    public static String convertUnit(long aSize) {
        String[] unit = { "Bytes", "KB", "MB", "GB" };
        int i = 0;
        double aFree= aSize;
        
        // Divides by 1024 only while the result stays above 1, and stops at GB. For example, 1536
        // becomes 1.5 and gives "1 KB", and exactly 1024 stays "1024 Bytes".
        for ( i = 0; i < unit.length - 1; i++) {
            if (aFree / 1024 > 1) {
                aFree = aFree / 1024;
            } else {
                break;
            }
        }

        BigDecimal aBig = new BigDecimal(aFree);
        
        String aValue = null;
        // Bytes and KB are cut to whole numbers, and MB and GB keep two decimals. For example, 5
        // GiB gives "5.00 GB". Both round down.
        if( i <= 1 ) {
            aValue = "" + aBig.setScale(0, BigDecimal.ROUND_DOWN) + " "
                    + unit[i];
        } else {
            aValue = "" + aBig.setScale(2, BigDecimal.ROUND_DOWN) + " "
                    + unit[i];
        }
        
        return aValue;
    }
    
	public static boolean isNumeric(String str) {
		// The pattern is "*", so an empty string also counts as numeric.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}
	/**
	 * Returns the text after the last dash, or the whole string if there is no dash.
	 */
	public static String convertString(String aSize) {
		int index = aSize.lastIndexOf("-");
		return aSize.substring(index + 1, aSize.length());
	}

	public static long convertUnit(String aSize) {
		int index = aSize.lastIndexOf("G");

		long aNum = 0;

		// Only a string ending in "GB" is converted. For example, "2GB" gives 2147483648, and
		// anything else gives 0.
		if (index >= 0 && aSize.substring(index, aSize.length()).equals("GB")) {
			aNum = Long.parseLong(aSize.substring(0, index)) * 1024 * 1024 * 1024;
		}
		return aNum;
	}
}
